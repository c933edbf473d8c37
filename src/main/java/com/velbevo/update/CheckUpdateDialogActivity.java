/*
 * Shows a confirmation dialog for the newer app version carried in the launching intent. Choosing
 * update starts DownloadAndInstallApkService with the same version info and closes the activity.
 * Cancelling only closes it. CheckUpdateService launches it from a service context, so the intent
 * carries the new-task flag.
 */
package com.velbevo.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * 打开此Activity，用来显示一个更新的弹框，点击更新时，开启下载apk的Service
 */
public class CheckUpdateDialogActivity extends AppCompatActivity {
    private static final String KEY_DATA = "data";

    public static Intent getIntent(Context context, VersionInfoModel versionInfoModel) {
        Intent intent = new Intent(context, CheckUpdateDialogActivity.class);

        intent.putExtra(KEY_DATA, versionInfoModel);

        // Needed because the caller is a service, not an activity: starting an activity from a
        // non-activity context without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the intent must carry the model under KEY_DATA, as getIntent puts it,
        // because its description fills the dialog message.
        final VersionInfoModel versionInfo = (VersionInfoModel) getIntent().getSerializableExtra(KEY_DATA);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("发现新版本");
        alertDialogBuilder.setMessage(versionInfo.frameUpdateDescription);

        alertDialogBuilder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startService(DownloadAndInstallApkService.getIntent(getApplicationContext(), versionInfo));
                CheckUpdateDialogActivity.this.finish();
            }
        });
        alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CheckUpdateDialogActivity.this.finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Outside taps cannot dismiss the dialog, so the user picks one of the two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
