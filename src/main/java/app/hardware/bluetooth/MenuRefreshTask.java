package app.hardware.bluetooth;

import com.lorratro.lib.hardware.bt.mileseey.DeviceScanActivity;

import java.util.TimerTask;

/**
 * As a TimerTask, run executes on the Timer's own thread, not on the UI thread.
 */
public class MenuRefreshTask extends TimerTask {

    public final DeviceScanActivity activity;

    public MenuRefreshTask(DeviceScanActivity activity) {
        this.activity = activity;
    }

    /**
     * Call the {@code invalidateOptionsMenu()} on the activity to replace the item in
     * the menu: this will trigger a callback to {@code onPrepareOptionsMenu}.
     */
    @Override
    public void run() {
        activity.invalidateOptionsMenu();
    }
}
