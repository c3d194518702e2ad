// Stand-in for the Log4a logging library (outside code that can't be had here): writes records to Logcat.
package me.pqpo.librarylog4a.appender;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.librarylog4a.Level;
import me.pqpo.librarylog4a.interceptor.Interceptor;

public class AndroidAppender extends AbsAppender {

    @Override
    protected void doAppend(int logLevel, String tag, String msg) {
        android.util.Log.println(logLevel, tag, String.valueOf(msg));
    }

    public static class Builder {
        private int level = Level.VERBOSE;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor != null) {
                interceptors.add(interceptor);
            }
            return this;
        }

        public AndroidAppender create() {
            AndroidAppender appender = new AndroidAppender();
            appender.setLevel(level);
            appender.addInterceptor(interceptors);
            return appender;
        }
    }
}
