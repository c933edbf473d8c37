/*
 * Downloads a bundle zip named by bundleFileName into the external cache and checks its MD5
 * against bundleMD5. On a match, it extracts the zip's entries into the bundle folder under the
 * internal files directory. The stored bundle version code is written only after a successful
 * unzip, and CheckUpdateService compares against it on later checks. The downloaded zip is deleted
 * after a failed call and in the finally block of every response. No notification or toast is
 * shown.
 */
package com.velbevo.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.velbevo.AppConstants;
import com.velbevo.utils.FileUtil;
import com.velbevo.utils.MD5Util;
import com.velbevo.utils.SPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//下载bundle的zip，在本地用来存储rn端打包的js和asset文件
public class DownloadBundleService extends Service {
    public static final String KEY_VERSION_INFO = "version_info";

    /**
     * Ignores start commands while a download runs; reset on failure and in the response's finally
     * block.
     */
    private boolean inProgress = false;     //防止重复启动
    private int lastProgress = 0;

    public static Intent getIntent(Context context, VersionInfoModel versionInfoModel) {
        Intent intent = new Intent(context, DownloadBundleService.class);
        Bundle data = new Bundle();
        data.putSerializable(KEY_VERSION_INFO, versionInfoModel);

        intent.putExtras(data);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //防止重复启动。当第一次下载完成后，设置为false
        if (!inProgress) {
            inProgress = true;
            // The intent must come from getIntent so its extras hold the model.
            VersionInfoModel versionInfo = (VersionInfoModel) intent.getExtras().getSerializable(KEY_VERSION_INFO);

            if (versionInfo != null) {
                //在外存的缓存目录上存储文件
                String downloadDic = getApplicationContext().getExternalCacheDir() + File.separator;
                final File dir = new File(downloadDic);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Cache file named by the server's bundleFileName inside the external cache
                // directory.
                final File downloadFile = new File(dir, versionInfo.bundleFileName);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(versionInfo.bundleDownloadUrl)
                        .build();
                // Callbacks run on an OkHttp thread, so onStartCommand returns immediately.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        inProgress = false;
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
                            long total = response.body().contentLength();
                            while ((len = is.read(buffer)) != -1) {
                                sum += len;
                                fos.write(buffer, 0, len);
                                int curProgress = (int)(sum * 1.0f / total * 100);
                                if (curProgress != lastProgress) {
                                    lastProgress = curProgress;
                                }
                            }
                            fos.flush();
                            // Returns false on an MD5 mismatch, leaving the stored bundle version
                            // unchanged so a later check can retry. Unzip errors throw and are
                            // caught below.
                            if (unzipBundle(downloadFile, versionInfo.bundleMD5)) {
                                //更新SP中的bundle版本信息
                                SPUtil.writeBundleVersionCode(versionInfo.bundleVersionCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Deletes the zip in every case: after extraction it is no longer
                            // needed, and after a failure a partial file is not kept.
                            inProgress = false;
                            downloadFile.delete();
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
     * Calls FileUtil.deleteFolderFile on the target before extracting, and again if extraction
     * throws, before rethrowing to onResponse. Returns whether the MD5 matched.
     */
    private boolean unzipBundle(File zipFile, String MD5) throws Exception {
        // On a mismatch no folder operation happens, so the current bundle folder is left as it
        // was.
        boolean isValidZip = MD5.equalsIgnoreCase(MD5Util.MD5(zipFile));
        if (isValidZip) {
            // The extraction target is in internal app storage, not the external cache where the
            // zip was downloaded.
            String unzipTargetPath = getApplicationContext().getFilesDir() + File.separator + AppConstants.BUNDLE_FOLDER_NAME;
            FileUtil.deleteFolderFile(unzipTargetPath, false);
            try {
                unzip(zipFile, unzipTargetPath);    //解压zip文件，在本地生成bundle文件夹
            } catch (Exception e) {
                FileUtil.deleteFolderFile(unzipTargetPath, false);  //解压失败时删除不完整的bundle，改用apk自带的bundle
                throw e;
            }
        }
        return isValidZip;
    }

    /**
     * Writes each zip entry to its relative path under unzipFilePath, streaming file contents
     * through a 1 KB buffer.
     */
    private void unzip(File zipFile, String unzipFilePath) throws Exception {
        File unzipFileDir = new File(unzipFilePath);
        if (!unzipFileDir.exists()) {
            unzipFileDir.mkdirs();
        }
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        ZipFile zip = new ZipFile(zipFile);

        for(Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();){
            ZipEntry entry = entries.nextElement();
            // Entry names are zip-relative paths, e.g. assets/img.png becomes
            // <target>/assets/img.png.
            String unzipFileName = unzipFilePath + File.separator + entry.getName();

            // Canonical paths resolve '..' and symlinks, so ../x.js resolves to the target's
            // parent and fails the prefix test. The trailing separator stops a sibling such as
            // bundle2 from matching bundle.
            File file = new File(unzipFileName);
            //跳过解压目标目录之外的条目
            if (!file.getCanonicalPath().startsWith(unzipFileDir.getCanonicalPath() + File.separator)) {
                continue;
            }
            // Zip directory entries end in '/' and become empty directories; every other entry is
            // copied to a file.
            if (unzipFileName.endsWith("/")) {
                if (!file.exists()) {
                    file.mkdir();
                }
            } else {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unzipFileName));
                BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
                int count = -1;
                while ((count = bis.read(buffer, 0, bufferSize)) != -1) {
                    bos.write(buffer, 0, count);
                }
                bos.flush();
                bos.close();
                bis.close();
            }
        }
        // Closed after the loop; an exception mid-loop propagates to unzipBundle.
        zip.close();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }
}
