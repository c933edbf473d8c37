// Stand-in for React Native's ReactApplication (the engine can't run on the JVM): only what this app uses.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
