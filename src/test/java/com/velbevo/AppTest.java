package com.velbevo;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevo.nativeModules.YXLModule;
import com.velbevo.update.CheckUpdateService;
import com.velbevo.utils.SPUtil;
import com.velbevo.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static boolean forced(Intent intent) {
        assertEquals(CheckUpdateService.class.getName(), intent.getComponent().getClassName());
        return intent.getBooleanExtra("force_check", false);
    }

    private static String shown(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private static String shownBundle() {
        return shown(Robolectric.setupActivity(MainActivity.class));
    }

    // the app starts, shows VELBEVO, registers YXLModule and starts the automatic check
    @Test
    public void startsMainActivityWithModuleAndAutomaticCheck() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity).startsWith("VELBEVO\n"));
        assertTrue(activity.getNativeModule("YXLModule") instanceof YXLModule);
        assertFalse(forced(nextStartedService()));
    }

    // JS's checkUpdate() starts a forced check
    @Test
    public void checkUpdateStartsForcedCheck() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        nextStartedService();
        ((YXLModule) activity.getNativeModule("YXLModule")).checkUpdate();
        assertTrue(forced(nextStartedService()));
    }

    // the downloaded bundle runs only when it is there and newer than the APK's
    @Test
    public void runsDownloadedBundleOnlyWhenThereAndNewer() throws Exception {
        String defaultBundle = "VELBEVO\nassets://index.android.bundle";
        SPUtil.writeBundleVersionCode(AppConstants.BUNDLE_VERSION_CODE + 1);
        assertEquals(defaultBundle, shownBundle());

        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bundle/index.android.bundle");
        bundle.getParentFile().mkdirs();
        assertTrue(bundle.createNewFile());
        assertEquals("VELBEVO\n" + bundle.getAbsolutePath(), shownBundle());

        SPUtil.writeBundleVersionCode(AppConstants.BUNDLE_VERSION_CODE);
        assertEquals(defaultBundle, shownBundle());
    }

    // stored settings keep their defaults until written
    @Test
    public void storedSettingsDefaultThenRoundTrip() {
        assertEquals(0, SPUtil.readBundleVersionCode());
        assertEquals(0, SPUtil.readAppLastCheckTime());
        assertEquals("", SPUtil.readClientId());
        SPUtil.writeBundleVersionCode(7);
        SPUtil.writeAppLastCheckTime(1L << 40);
        SPUtil.writeClientId("cid");
        assertEquals(7, SPUtil.readBundleVersionCode());
        assertEquals(1L << 40, SPUtil.readAppLastCheckTime());
        assertEquals("cid", SPUtil.readClientId());
    }

    // the WeChat pay callback opens, answers unpaid and closes
    @Test
    public void wxPayEntryAnswersUnpaidAndCloses() {
        WXPayEntryActivity activity = Robolectric.setupActivity(WXPayEntryActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
