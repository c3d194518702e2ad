// Stand-in for the Log4a logging library (outside code that can't be had here): record filter.
package me.pqpo.librarylog4a.interceptor;

import me.pqpo.librarylog4a.LogData;

public interface Interceptor {
    /** Returns true to keep the record, false to drop it. */
    boolean intercept(LogData logData);
}
