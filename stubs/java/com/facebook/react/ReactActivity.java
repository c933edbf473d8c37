// Stand-in for React Native's ReactActivity: its JS engine, bridge and renderer can't run on the JVM.
// It does the host's part: it creates the native modules of the host's packages, reachable by name as
// JS reaches them, and shows a plain view naming the main component and the bundle it would run.
package com.facebook.react;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

public abstract class ReactActivity extends AppCompatActivity {
    private static final String DEFAULT_BUNDLE = "assets://index.android.bundle";
    private final Map<String, NativeModule> mNativeModules = new HashMap<>();

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        ReactApplicationContext reactContext = new ReactApplicationContext(this);
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                mNativeModules.put(module.getName(), module);
            }
        }
        String bundleFile = host.getJSBundleFile();
        TextView view = new TextView(this);
        view.setText(getMainComponentName() + "\n" + (bundleFile != null ? bundleFile : DEFAULT_BUNDLE));
        setContentView(view);
    }

    /** The native module that JS reaches as NativeModules[name]. */
    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }
}
