package com.velbevo;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.velbevo.nativeModules.YXLPackage;
import com.velbevo.utils.SPUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private static final String BUNDLE_FILE_NAME = "index.android.bundle";
    private static MainApplication instance;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new YXLPackage());
        }

        //下载的bundle比apk自带的新时，运行下载的bundle
        @Override
        protected String getJSBundleFile() {
            File bundleFile = new File(getFilesDir(), AppConstants.BUNDLE_FOLDER_NAME + File.separator + BUNDLE_FILE_NAME);
            if (bundleFile.exists() && SPUtil.readBundleVersionCode() > AppConstants.BUNDLE_VERSION_CODE) {
                return bundleFile.getAbsolutePath();
            }
            return super.getJSBundleFile();
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
