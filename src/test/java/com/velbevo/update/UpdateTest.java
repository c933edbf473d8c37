package com.velbevo.update;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.velbevo.AppConstants;
import com.velbevo.utils.SPUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
        System.setProperty("velbevo.server", "http://127.0.0.1:" + server.getPort());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static RecordedRequest check(boolean force, String answer) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(answer));
        Robolectric.buildIntentService(CheckUpdateService.class, CheckUpdateService.getIntent(app(), force)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    private static String versions(int frameVersionCode, int bundleVersionCode) {
        return "{\"status\":{\"code\":\"30001\"},\"data\":{\"frameVersionCode\":" + frameVersionCode
                + ",\"frameUpdateDescription\":\"修复问题\",\"bundleVersionCode\":" + bundleVersionCode + "}}";
    }

    private static <T> T await(Supplier<T> result) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    // a newer frame opens the dialog with the model; the request is signed; the check time is stored
    @Test
    public void newerFrameOpensDialog() throws Exception {
        HttpUrl url = check(false, versions(2, 6)).getRequestUrl();
        assertEquals("/api/v1/anon/update/checkUpdate", url.encodedPath());
        String signed = "timestamp=" + url.queryParameter("timestamp") + "&key=" + AppConstants.REQUEST_KEY;
        assertEquals(ByteString.encodeUtf8(signed).md5().hex(), url.queryParameter("sign").toLowerCase());

        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(CheckUpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(2, ((VersionInfoModel) dialog.getSerializableExtra("data")).frameVersionCode);
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(SPUtil.readAppLastCheckTime() > System.currentTimeMillis() - 60000);
    }

    // the same frame with a newer bundle starts the bundle download once; a forced check says it is up to date
    @Test
    public void newerBundleStartsBundleDownload() throws Exception {
        check(true, versions(1, AppConstants.BUNDLE_VERSION_CODE + 1));
        assertEquals("已经是最新版", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadBundleService.class.getName(), download.getComponent().getClassName());

        SPUtil.writeBundleVersionCode(AppConstants.BUNDLE_VERSION_CODE + 1);
        check(true, versions(1, AppConstants.BUNDLE_VERSION_CODE + 1));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    // an automatic check within 30 minutes of the last one asks nothing
    @Test
    public void automaticCheckWithinThirtyMinutesDoesNothing() {
        SPUtil.writeAppLastCheckTime(System.currentTimeMillis() - 29 * 60 * 1000);
        int before = server.getRequestCount();
        Robolectric.buildIntentService(CheckUpdateService.class, CheckUpdateService.getIntent(app())).create().handleIntent();
        assertEquals(before, server.getRequestCount());
    }

    // a forced check that gets another status code toasts the server's msg
    @Test
    public void forcedCheckToastsServerMessage() throws Exception {
        check(true, "{\"status\":{\"code\":\"30002\",\"msg\":\"签名错误\"}}");
        assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // 更新 starts the APK download with the model and closes; 取消 only closes
    @Test
    public void dialogUpdateStartsApkDownloadAndCancelCloses() throws Exception {
        VersionInfoModel model = new VersionInfoModel(new JSONObject(versions(2, 0)).getJSONObject("data"));
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            CheckUpdateDialogActivity activity = Robolectric.buildActivity(CheckUpdateDialogActivity.class,
                    CheckUpdateDialogActivity.getIntent(app(), model)).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("修复问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            Intent download = shadowOf(app()).getNextStartedService();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(DownloadAndInstallApkService.class.getName(), download.getComponent().getClassName());
                VersionInfoModel sent = (VersionInfoModel) download.getSerializableExtra(DownloadAndInstallApkService.KEY_VERSION_INFO);
                assertEquals(2, sent.frameVersionCode);
            } else {
                assertNull(download);
            }
        }
    }

    private static File downloadApk(String md5) throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().writeUtf8("apk")));
        VersionInfoModel model = new VersionInfoModel(new JSONObject().put("frameVersion", "1.1").put("frameVersionCode", 2)
                .put("frameMD5", md5).put("frameDownloadUrl", server.url("/app.apk").toString()));
        Robolectric.buildService(DownloadAndInstallApkService.class, DownloadAndInstallApkService.getIntent(app(), model))
                .create().startCommand(0, 1);
        return new File(app().getExternalCacheDir(), "YXL_V1.1_2.apk");
    }

    // a matching MD5 opens the installer on the FileProvider's content URI
    @Test
    public void verifiedApkOpensInstaller() throws Exception {
        File apk = downloadApk(ByteString.encodeUtf8("apk").md5().hex().toUpperCase());
        Intent install = await(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.velbevo.fileProvider", install.getData().getAuthority());
        assertTrue(apk.exists());
    }

    // a wrong MD5 toasts and leaves no file
    @Test
    public void corruptApkIsDeleted() throws Exception {
        File apk = downloadApk("0123");
        assertEquals("安装包校验失败，无法安装，请重试", await(ShadowToast::getTextOfLatestToast));
        assertFalse(apk.exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static File bundleDir() {
        return new File(app().getFilesDir(), AppConstants.BUNDLE_FOLDER_NAME);
    }

    private static void downloadBundle(boolean rightMD5) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"index.android.bundle", "../outside.js"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        String md5 = rightMD5 ? ByteString.of(bytes.toByteArray()).md5().hex() : "0123";
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        assertTrue(bundleDir().mkdirs());
        assertTrue(new File(bundleDir(), "old.js").createNewFile());
        File zipFile = new File(app().getExternalCacheDir(), "bundle_6.zip");
        assertTrue(zipFile.createNewFile());  //下载结束时被删除

        VersionInfoModel model = new VersionInfoModel(new JSONObject().put("bundleVersionCode", 6).put("bundleFileName", "bundle_6.zip")
                .put("bundleMD5", md5).put("bundleDownloadUrl", server.url("/bundle_6.zip").toString()));
        Robolectric.buildService(DownloadBundleService.class, DownloadBundleService.getIntent(app(), model)).create().startCommand(0, 1);
        await(() -> !zipFile.exists());
    }

    // a matching MD5 replaces files/bundle with the zip's files (none outside it) and stores the version
    @Test
    public void verifiedBundleIsUnzippedAndStored() throws Exception {
        downloadBundle(true);
        File bundle = new File(bundleDir(), "index.android.bundle");
        assertEquals("index.android.bundle", new String(Files.readAllBytes(bundle.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(bundleDir(), "old.js").exists());
        assertFalse(new File(app().getFilesDir(), "outside.js").exists());
        assertEquals(6, SPUtil.readBundleVersionCode());
    }

    // a wrong MD5 unzips nothing and stores nothing
    @Test
    public void corruptBundleChangesNothing() throws Exception {
        downloadBundle(false);
        assertTrue(new File(bundleDir(), "old.js").exists());
        assertFalse(new File(bundleDir(), "index.android.bundle").exists());
        assertEquals(0, SPUtil.readBundleVersionCode());
    }
}
