// Stand-in for the Log4a logging library (outside code that can't be had here): formats records and appends
// them as UTF-8 text to a log file, buffering in memory up to bufferSize chars. The buffer file path is only
// kept, and compression is not done.
package me.pqpo.librarylog4a.appender;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.pqpo.librarylog4a.Level;
import me.pqpo.librarylog4a.formatter.Formatter;
import me.pqpo.librarylog4a.interceptor.Interceptor;

public class FileAppender extends AbsAppender {
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private final String logFilePath;
    private final String bufferFilePath;
    private final Formatter formatter;
    private final int bufferSize;
    private final StringBuilder buffer = new StringBuilder();
    private boolean released;

    private FileAppender(Builder builder) {
        this.logFilePath = builder.logFilePath;
        this.bufferFilePath = builder.bufferFilePath;
        this.formatter = builder.formatter != null ? builder.formatter : new Formatter() {
            @Override
            public String format(int logLevel, String tag, String msg) {
                return tag + ": " + msg + "\n";
            }
        };
        this.bufferSize = builder.bufferSize > 0 ? builder.bufferSize : DEFAULT_BUFFER_SIZE;
        setLevel(builder.level);
        addInterceptor(builder.interceptors);
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public String getBufferFilePath() {
        return bufferFilePath;
    }

    @Override
    protected synchronized void doAppend(int logLevel, String tag, String msg) {
        if (released) {
            return;
        }
        buffer.append(formatter.format(logLevel, tag, msg));
        if (buffer.length() >= bufferSize) {
            writeBuffer();
        }
    }

    @Override
    public synchronized void flush() {
        writeBuffer();
    }

    @Override
    public synchronized void release() {
        writeBuffer();
        released = true;
    }

    /**
     * Text reaches the file only when the buffer fills or on flush or release, so a crash loses
     * what is held in memory, unlike Log4a's mmap buffer file, which survives it.
     */
    private void writeBuffer() {
        if (buffer.length() == 0 || logFilePath == null) {
            return;
        }
        File file = new File(logFilePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            android.util.Log.e("Log4a", "write log file failed: " + e.getMessage());
        }
    }

    public static class Builder {
        private final Context context;
        private String logFilePath;
        private String bufferFilePath;
        private Formatter formatter;
        private int bufferSize = DEFAULT_BUFFER_SIZE;
        private boolean compress;
        private int level = Level.VERBOSE;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLogFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            return this;
        }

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

        public Builder setBufferFilePath(String bufferFilePath) {
            this.bufferFilePath = bufferFilePath;
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public FileAppender create() {
            if (logFilePath == null) {
                throw new IllegalArgumentException("logFilePath must be set");
            }
            return new FileAppender(this);
        }
    }
}
