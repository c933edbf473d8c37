package com.velbevo;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.velbevo.update.CheckUpdateService;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "VELBEVO";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(CheckUpdateService.getIntent(this));   //自动检查更新
    }
}
