// Stand-in for React Native's ReactNativeHost (the engine can't run on the JVM): only what this app uses.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();

    /** The bundle file to run; null runs the APK's own bundle. */
    protected String getJSBundleFile() {
        return null;
    }
}
