/*
 * Holds the server's latest version data for both the app package (frame fields) and the
 * JavaScript bundle, parsed from the data object of the update response. It is Serializable so it
 * can travel in intent extras to the update dialog and both download services.
 */
package com.velbevo.update;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * 最新的版本的更新信息
 */
public class VersionInfoModel implements Serializable {
    //公共部分信息
    public String frameVersion;
    public String frameUpdateDescription;

    //外层壳版本信息
    public int frameVersionCode;
    public Date frameUpdateTime;
    public String frameMD5;
    public String frameDownloadUrl;

    //bundle版本信息
    public int bundleVersionCode;   //被使用的bundle的版本码
    public String bundleVersion;
    public Date bundleUpdateTime;
    public String bundleFileName;
    public String bundleMD5;
    public String bundleDownloadUrl;
    public String bundleUpdateDescription;

    /**
     * Uses the opt getters, so missing keys give empty strings, 0 codes and a Date at epoch 0
     * instead of throwing. For example, a missing frameVersionCode reads as 0 and fails the
     * newer-than-installed test for any positive installed code.
     */
    public VersionInfoModel(JSONObject data) {
        this.frameVersion = data.optString("frameVersion");
        this.frameVersionCode = data.optInt("frameVersionCode");
        this.frameUpdateTime = new Date(data.optLong("frameUpdateTime"));
        this.frameUpdateDescription = data.optString("frameUpdateDescription");
        this.frameMD5 = data.optString("frameMD5");
        this.frameDownloadUrl = data.optString("frameDownloadUrl");

        this.bundleVersion = data.optString("bundleVersion");
        this.bundleVersionCode = data.optInt("bundleVersionCode");
        this.bundleUpdateTime = new Date(data.optLong("bundleUpdateTime"));
        this.bundleUpdateDescription = data.optString("bundleUpdateDescription");
        this.bundleFileName = data.optString("bundleFileName");
        this.bundleMD5 = data.optString("bundleMD5");
        this.bundleDownloadUrl = data.optString("bundleDownloadUrl");
    }
}
