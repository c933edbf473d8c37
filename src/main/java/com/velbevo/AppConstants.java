/*
 * Shared constants for request signing, the bundle folder and bundle version checks.
 */
package com.velbevo;

public class AppConstants {
    public static final String REQUEST_KEY = "YOUR_REQUEST_KEY";    //http请求的key

    public static final String BUNDLE_FOLDER_NAME = "bundle";
    public static final int BUNDLE_VERSION_CODE = 5;
}
