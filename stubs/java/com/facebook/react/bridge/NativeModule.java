// Stand-in for React Native's NativeModule (the engine can't run on the JVM): only what this app uses.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
