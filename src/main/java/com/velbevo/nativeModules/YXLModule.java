/*
 * Exposes a native module named YXLModule to React Native JavaScript. Its checkUpdate call starts
 * the update-check service in forced mode, so results are reported even when no newer version
 * exists.
 */
package com.velbevo.nativeModules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.velbevo.update.CheckUpdateService;

public class YXLModule extends ReactContextBaseJavaModule {
    private static final String NAME = "YXLModule";
    private ReactApplicationContext mContext;

    public YXLModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void checkUpdate() {
        // Forced mode skips the 30-minute throttle in CheckUpdateService.
        mContext.startService(CheckUpdateService.getIntent(mContext, true));
    }
}
