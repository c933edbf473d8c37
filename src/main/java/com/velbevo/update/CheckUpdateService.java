/*
 * Runs one update check per intent on the IntentService worker thread. Unless forced, it returns
 * early when the last recorded check was under 30 minutes ago; otherwise it sends a signed GET to
 * the update endpoint. A frameVersionCode above the installed versionCode opens the update dialog.
 * Otherwise a bundle code above both the constant and the stored value starts
 * DownloadBundleService. The check time is stored only after a success status, and toasts appear
 * only for forced checks.
 */
package com.velbevo.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.velbevo.AppConstants;
import com.velbevo.api.StatusCode;
import com.velbevo.api.URLs;
import com.velbevo.utils.MD5Util;
import com.velbevo.utils.SPUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 根据服务器返回的版本信息，决定是否下载最新的版本.
 */
public class CheckUpdateService extends IntentService {
    public static final String NAME = "CheckUpdateService";

    /**
     * Created lazily on the first toast and reused for later ones.
     */
    private Handler mHandler = null;
    /**
     * 30 minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
     */
    private static final long CHECK_UPDATE_INTERVAL = 1000 * 60 * 30;
    private static final String KEY_FORCE_CHECK = "force_check";    //表示是否是用户手动点击了检查更新的按钮。
    //如果是，则即使服务器没有返回新的版本信息，也会弹出消息提醒用户当前已经是最新版
    //如果为否，则如果服务器没有新的版本信息，则不会提醒

    public CheckUpdateService() {       //必须有一个默认的无参构造函数
        super(NAME);
    }

    /**
     * Automatic check used when the main activity is created; subject to the 30-minute throttle.
     */
    public static Intent getIntent(Context context) {
        return getIntent(context, false);
    }

    public static Intent getIntent(Context context, boolean forceCheck) {
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.putExtra(KEY_FORCE_CHECK, forceCheck);

        return intent;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent is treated as an automatic, throttled check.
        boolean forceCheck = false;
        if (intent != null) {
            forceCheck = intent.getBooleanExtra(KEY_FORCE_CHECK, false);

        }
        if (!forceCheck) {
            // Example: last check at t and now t + 20 minutes gives t + 30 min > now, so the check
            // is skipped; at t + 31 minutes it proceeds.
            long lastTimeCheckUpdate = SPUtil.readAppLastCheckTime();
            //防止更新检查太 频繁，必须间隔30分钟以上
            if (lastTimeCheckUpdate + CHECK_UPDATE_INTERVAL > System.currentTimeMillis()) {
                return;
            }
        }

        // The sign is the MD5 of the params plus the key, so the query reads
        // timestamp=T&sign=MD5("timestamp=T&key=KEY"); the key itself is not placed in the URL.
        String paramsString = "timestamp=" + System.currentTimeMillis();
        String signString = MD5Util.MD5(paramsString + "&key=" + AppConstants.REQUEST_KEY);
        paramsString = paramsString + "&sign=" + signString;

        // A blocking execute call is used because onHandleIntent already runs off the main thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                            .get()
                            .url(URLs.CHECK_UPDATE + "?" + paramsString)
                            .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    JSONObject result = new JSONObject(body.string());
                    JSONObject status = result.getJSONObject("status");
                    // Only this status code counts as success. Any other sends the server's msg to
                    // a toast, but only on a forced check.
                    if (StatusCode.STATUS_SUCCESS.equals(status.optString("code"))) {
                        JSONObject data = result.getJSONObject("data");
                        VersionInfoModel versionInfoModel = new VersionInfoModel(data);

                        // The installed app's versionCode from PackageManager. Comparing it with
                        // frameVersionCode decides between a full APK update and a bundle update.
                        int currentVersionCode = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionCode;

                        // Example: server 6 and installed 5 opens the dialog; server 5 or lower
                        // falls through to the bundle check.
                        if (versionInfoModel.frameVersionCode > currentVersionCode) {
                            //检查到了新版本。弹框让用户选择是否要下载、安装新版本
                            startActivity(CheckUpdateDialogActivity.getIntent(this, versionInfoModel));
                        } else {
                            if (forceCheck) {   //用户手动触发的更新检查
                                showToast("已经是最新版");
                            }

                            // The server bundle must beat both the constant and the code stored
                            // after the last successful bundle unzip. For example, server 7,
                            // constant 5 and stored 6 trigger a download; stored 7 does not.
                            int localBundleVersionCode = SPUtil.readBundleVersionCode();
                            if (versionInfoModel.bundleVersionCode > AppConstants.BUNDLE_VERSION_CODE &&
                                    versionInfoModel.bundleVersionCode > localBundleVersionCode) {
                                startService(DownloadBundleService.getIntent(getApplicationContext(), versionInfoModel));   //下载bundle的zip包
                            }
                        }

                        // Recorded after any success status, including when a dialog or download
                        // was started, so the next automatic check waits 30 minutes.
                        SPUtil.writeAppLastCheckTime(System.currentTimeMillis());
                    } else {
                        if (forceCheck) {   //用户手动触发的更新检查
                            showToast(status.optString("msg"));
                        }
                    }
                }
            }
            // Closed for non-2xx responses as well as successful ones.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Network, JSON and package lookup failures all land here; only a forced check tells
            // the user.
            if (forceCheck) {   //用户手动触发的更新检查
                showToast("检查更新失败，请重试");
            }
        }
    }

    /**
     * Posts the toast to the main looper rather than showing it from the worker thread that runs
     * onHandleIntent.
     */
    private void showToast(String msg) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
