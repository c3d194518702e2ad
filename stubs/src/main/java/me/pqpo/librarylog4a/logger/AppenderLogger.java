// Stand-in for the Log4a logging library (outside code that can't be had here): a Logger that passes
// every record to each of its appenders.
package me.pqpo.librarylog4a.logger;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.librarylog4a.Logger;
import me.pqpo.librarylog4a.appender.Appender;

public class AppenderLogger implements Logger {
    private final List<Appender> appenders;

    private AppenderLogger(List<Appender> appenders) {
        this.appenders = appenders;
    }

    @Override
    public void println(int level, String tag, String msg) {
        for (Appender appender : appenders) {
            appender.append(level, tag, msg);
        }
    }

    @Override
    public void flush() {
        for (Appender appender : appenders) {
            appender.flush();
        }
    }

    @Override
    public void release() {
        for (Appender appender : appenders) {
            appender.release();
        }
    }

    public static class Builder {
        private final List<Appender> appenders = new ArrayList<>();

        public Builder addAppender(Appender appender) {
            if (appender != null) {
                appenders.add(appender);
            }
            return this;
        }

        public AppenderLogger create() {
            return new AppenderLogger(new ArrayList<>(appenders));
        }
    }
}
