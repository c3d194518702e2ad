/*
 * Formats Log4a lines as a timestamp prefix plus short level, tag and message. The timestamp is
 * rebuilt at most about once a second, and one buffer is reused for every line.
 */
package app.logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.pqpo.librarylog4a.Level;
import me.pqpo.librarylog4a.formatter.Formatter;

//时间记录日志格式化类
public class TimestampLogFormatter implements Formatter {
    public SimpleDateFormat dateFormat = null;
    public StringBuffer buffer = null;
    public String cachedTime = null;
    /**
     * The buffer keeps the timestamp prefix in its first prefixLength chars, and appendLine cuts
     * it back to that length before adding each line.
     */
    public int prefixLength = 0;
    public Date lastUpdate;

    public TimestampLogFormatter(String format) {
        this.dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        this.buffer = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        // Seconds are zeroed but milliseconds are not; cachedTime stays null, so the first format
        // call still builds the prefix.
        cal.set(Calendar.SECOND, 0);
        this.lastUpdate = cal.getTime();
    }

    public final String appendLine(int type, String tag, String msg) {

        if (this.buffer.length() > prefixLength) {
            this.buffer.delete(prefixLength, this.buffer.length());
        }
        return this.buffer.append(Level.getShortLevelName(type)).append("/")
                .append(tag).append(": ").append(msg).append('\n').toString();
    }

    @Override
    public synchronized String format(int type, String tag, String msg) {
        //1s内不更新时间戳部分
        if (System.currentTimeMillis() - this.lastUpdate.getTime() <= 1000 && this.cachedTime != null) {
            return appendLine(type, tag, msg);
        }
        //更新一次cachedTime
        this.lastUpdate.setTime(System.currentTimeMillis());
        this.cachedTime = this.dateFormat.format(this.lastUpdate);
        if (this.buffer.length() > 0)
            this.buffer.delete(0, this.buffer.length());
        // The length includes the trailing space, so an 8-character time gives prefixLength 9.
        prefixLength = this.buffer.append(this.cachedTime).append(' ').length();
        return appendLine(type, tag, msg);
    }
}
