// Stand-in for the Log4a logging library (outside code that can't be had here): turns a record into text.
package me.pqpo.librarylog4a.formatter;

public interface Formatter {
    String format(int logLevel, String tag, String msg);
}
