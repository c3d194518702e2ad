// Stand-in for the Log4a logging library (outside code that can't be had here): a sink for log records.
package me.pqpo.librarylog4a;

public interface Logger {
    void println(int level, String tag, String msg);

    void flush();

    void release();
}
