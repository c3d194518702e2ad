// Stand-in for the Log4a logging library (outside code that can't be had here): base appender that drops
// records below its level or refused by any interceptor, then calls doAppend.
package me.pqpo.librarylog4a.appender;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.librarylog4a.Level;
import me.pqpo.librarylog4a.LogData;
import me.pqpo.librarylog4a.interceptor.Interceptor;

public abstract class AbsAppender implements Appender {
    private int level = Level.VERBOSE;
    private final List<Interceptor> interceptors = new ArrayList<>();

    public void setLevel(int level) {
        this.level = level;
    }

    public void addInterceptor(List<Interceptor> list) {
        if (list != null) {
            interceptors.addAll(list);
        }
    }

    @Override
    public void append(int logLevel, String tag, String msg) {
        if (logLevel < level) {
            return;
        }
        LogData logData = new LogData(logLevel, tag, msg);
        for (Interceptor interceptor : interceptors) {
            if (!interceptor.intercept(logData)) {
                return;
            }
        }
        doAppend(logData.logLevel, logData.tag, logData.msg);
    }

    protected abstract void doAppend(int logLevel, String tag, String msg);

    @Override
    public void flush() {
    }

    @Override
    public void release() {
    }
}
