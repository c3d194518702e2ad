// Stand-in for the Log4a logging library (outside code that can't be had here): a log output target.
package me.pqpo.librarylog4a.appender;

public interface Appender {
    void append(int level, String tag, String msg);

    void flush();

    void release();
}
