/*
 * Runs TbsManager.initX5 through three states set on QbSdk's static fields: no kernel, a
 * downloaded kernel whose init fails, and an init that succeeds. The callback receives one boolean
 * per call. The results show that readiness follows the installed kernel, since the second call
 * reports true while initSucceeds is still false.
 */
package app.platform.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TbsManagerTest {
    @Test
    public void initX5ReportsWhetherTheKernelIsReady() {
        Context context = RuntimeEnvironment.getApplication();
        TbsManager tbs = TbsManager.INSTANCE;
        List<Boolean> heard = new ArrayList<>();
        QbSdk.installedVersion = 0;
        QbSdk.initSucceeds = false;
        tbs.initX5(context, heard::add);
        assertFalse(tbs.isInstalled(context));
        // The first call already turns on use_dexloader_service, even though no kernel is present
        // yet.
        assertEquals(true, QbSdk.settings.get("use_dexloader_service"));
        // finishDownload(110) installs a kernel, and isInstalled turns true.
        QbSdk.finishDownload(110);
        assertTrue(tbs.isInstalled(context));
        tbs.initX5(context, heard::add);
        tbs.setDownloadResult(0);
        QbSdk.initSucceeds = true;
        tbs.initX5(context, heard::add);
        assertEquals(Arrays.asList(false, true, true), heard);
        assertTrue(tbs.isInstalled(context));
    }
}
