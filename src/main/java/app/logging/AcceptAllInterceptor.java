/*
 * Log4a interceptor that lets every record through, because intercept returns true
 * unconditionally.
 */
package app.logging;

import me.pqpo.librarylog4a.LogData;
import me.pqpo.librarylog4a.interceptor.Interceptor;

/**
 * 接收所有日志的拦截器
 */
public final class AcceptAllInterceptor implements Interceptor {

    /**
     * 接受所有日志
     */
    @Override
    public boolean intercept(LogData logData) {
        return true;
    }
}
