/*
 * Downloads the new APK into the external cache directory through an asynchronous OkHttp call and
 * shows progress in an ongoing notification. When the stream ends, the file's MD5 is compared with
 * frameMD5. A match launches the system installer with the file and then kills the app process; a
 * mismatch deletes the file. Failures become toasts through toastHandler on the main thread. The
 * inProgress flag makes the service ignore new start commands while a download runs.
 */
package com.velbevo.update;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.velbevo.MainApplication;
import com.velbevo.R;
import com.velbevo.utils.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//从服务器下载apk文件，校验文件的完整性后，引导用户进行安装
public class DownloadAndInstallApkService extends Service {
    public static final String KEY_VERSION_INFO = "version_info";
    /**
     * Fixed ID, so each progress update replaces the same notification and cancel removes it.
     */
    private static final int NOTIFY_ID = 999;
    /**
     * Set in onStartCommand; cleared in onFailure and in the finally block of onResponse, so a
     * later start can retry.
     */
    private boolean inProgress = false;     //防止重复启动
    /**
     * Last percentage posted. A notification is rebuilt only when the integer percent changes, so
     * there are at most about 101 updates per download rather than one per chunk.
     */
    private int lastProgress = 0;

    public static Intent getIntent(Context context, VersionInfoModel versionInfoModel) {
        Intent intent = new Intent(context, DownloadAndInstallApkService.class);
        Bundle data = new Bundle();
        data.putSerializable(KEY_VERSION_INFO, versionInfoModel);

        intent.putExtras(data);

        return intent;
    }

    /**
     * Obtained in onCreate, which runs before any onStartCommand uses it.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //防止重复启动。当第一次下载完成后，设置为false
        if (!inProgress) {
            inProgress = true;
            // The intent must be built by getIntent so its extras hold the model under
            // KEY_VERSION_INFO.
            VersionInfoModel versionInfo = (VersionInfoModel) intent.getExtras().getSerializable(KEY_VERSION_INFO);

            if (versionInfo != null) {
                final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
                notifyBuilder.setContentTitle("正在下载最新版易享练");
                notifyBuilder.setSmallIcon(R.drawable.ic_stat_download);
                notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                notifyBuilder.setAutoCancel(false);
                // Ongoing and not auto-cancelled, so the user cannot swipe the progress away; it
                // is cancelled explicitly when the download ends or fails.
                notifyBuilder.setOngoing(true);
                notifyBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notifyBuilder.setTicker("正在下载最新版易享练");
                //在外存的缓存目录上存储文件
                String downloadDic = getApplicationContext().getExternalCacheDir() + File.separator;
                final File dir = new File(downloadDic);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Example: frameVersion 2.1.0 with code 6 gives YXL_V2.1.0_6.apk, so each version
                // gets its own file name.
                String fileName = "YXL_V" + versionInfo.frameVersion + "_" + versionInfo.frameVersionCode + ".apk";
                final File downloadFile = new File(dir, fileName);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(versionInfo.frameDownloadUrl)
                        .build();
                // enqueue runs the callbacks on an OkHttp background thread, so onStartCommand
                // returns at once and user feedback goes through toastHandler.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Clears the guard, removes the progress notification and deletes any
                        // partly written file before stopping the service.
                        inProgress = false;
                        mNotificationManager.cancel(NOTIFY_ID);
                        Message myMessage = toastHandler.obtainMessage();
                        myMessage.obj = "安装包下载失败，请重试";
                        toastHandler.sendMessage(myMessage);
                        downloadFile.delete();
                        stopSelf();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream is = response.body().byteStream();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(downloadFile);
                            byte[] buffer = new byte[2048];
                            int len = -1;
                            long sum = 0;
                            // OkHttp reports -1 here when the length is unknown.
                            long total = response.body().contentLength();
                            while ((len = is.read(buffer)) != -1) {
                                sum += len;
                                fos.write(buffer, 0, len);
                                // Example: 512,000 of 2,048,000 bytes gives 0.25 * 100 = 25.
                                int curProgress = total > 0 ? (int)(sum * 1.0f / total * 100) : 0;  //服务器未给出长度时不显示进度
                                if (curProgress != lastProgress) {
                                    notifyBuilder.setContentText("已下载 " + curProgress + " %");
                                    notifyBuilder.setProgress(100, curProgress, false);
                                    mNotificationManager.notify(NOTIFY_ID, notifyBuilder.build());
                                    lastProgress = curProgress;
                                }
                            }
                            fos.flush();

                            // installApk runs inside the try block, so when it kills the process
                            // the finally block below does not run.
                            installApk(downloadFile, versionInfo.frameMD5);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Read or write errors mid-stream land here; the incomplete file is
                            // deleted so no partial APK stays in the cache.
                            Message myMessage = toastHandler.obtainMessage();
                            myMessage.obj = "安装包下载失败，请重试";
                            toastHandler.sendMessage(myMessage);
                            downloadFile.delete();
                        } finally {
                            // Runs after a completed download, an MD5 mismatch or an I/O error. It
                            // clears the guard, removes the notification and stops the service.
                            inProgress = false;
                            mNotificationManager.cancel(NOTIFY_ID);
                            stopSelf();
                            response.close();
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                });
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * MD5 is the server's frameMD5. The comparison ignores case, so upper- and lowercase hex
     * digests both match.
     */
    private void installApk(File apkFile, String MD5) {
        boolean isValidApk = MD5.equalsIgnoreCase(MD5Util.MD5(apkFile));
        if (!isValidApk) {
            Message myMessage = toastHandler.obtainMessage();
            myMessage.obj = "安装包校验失败，无法安装，请重试";
            toastHandler.sendMessage(myMessage);
            // A mismatching file is deleted so the next attempt downloads it afresh.
            apkFile.delete();
        } else {
            try {
                // The authority must match a FileProvider declared with this package-name suffix;
                // otherwise getUriForFile throws and the catch below only logs.
                String authority = getApplicationContext().getPackageName() + ".fileProvider";
                Uri uri = FileProvider.getUriForFile(this, authority, apkFile);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                }else{
                    uri = Uri.fromFile(apkFile);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                // The process is killed right after the installer activity is started, so the
                // service's own cleanup never runs on this path.
                startActivity(intent);

                //无论安装是否会取消，都杀掉当前进程
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * Bound to the main looper so toasts requested from OkHttp callback threads show on the UI
     * thread; msg.obj must be a String.
     */
    Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            Toast.makeText(MainApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
        }
    };
}
