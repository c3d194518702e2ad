/*
 * Polls a hardware-status request every 30 seconds on a background thread and passes the
 * low-battery and low-memory flags to a weakly held listener. ListenerRunnable is the loop; status
 * keeps the last successful reading and starts from a default HardwareStatus. The public running,
 * stopped and pollThread fields are shared with the code that drives the thread.
 */
package app.hardware;

import app.cloud.request.ScanApiClient;
import app.logging.UclLog;

import com.lorratro.lib.api.callback.DeviceHardwareStatusListener;
import com.lorratro.lib.hardware.HardwareStatus;
import com.lorratro.lib.http.consts.HttpResult;

import java.lang.ref.WeakReference;

public class HardwareStatusMonitor {

    /**
     * Cleared once the poll loop ends, whether by interrupt or by any other exception.
     */
    public boolean running = false;

    /**
     * Held weakly so that this monitor does not keep the listener alive. Once the listener is
     * collected, callbacks are skipped.
     */
    public WeakReference<DeviceHardwareStatusListener> listenerRef;

    public HardwareStatus status = new HardwareStatus();

    /**
     * Pauses the requests while the thread keeps sleeping and looping.
     */
    public boolean stopped = false;

    public ScanApiClient statusApi = new ScanApiClient();

    public Thread pollThread;

    public class ListenerRunnable implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    // stopped时暂停查询，线程继续运行
                    if (!stopped) {
                        HttpResult<HardwareStatus> res = statusApi.getHardwareStatus();
                        if (res.getResult()) {
                            // After a failed request the previous status is kept and reported
                            // again.
                            status = res.getData();
                        }
                        boolean lowBattery = status.lowBattery;
                        boolean lowMemory = status.lowMemory;

                        DeviceHardwareStatusListener listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null)
                            listener.onStateCallBack(lowBattery, lowMemory);
                    }

                    // The thread also sleeps while paused, so an interrupt during any sleep ends
                    // the loop.
                    Thread.sleep(30000L); // 30s查询一次
                }
            } catch (InterruptedException e) {
                UclLog.info("HardwareStatus", "[ListenerRunnable] InterruptedException");
                e.printStackTrace();
            } catch (Exception e) {
                UclLog.error("HardwareStatus", "[ListenerRunnable] error:"+e.getMessage());
                e.printStackTrace();
            }
            running = false;
        }
    }


}
