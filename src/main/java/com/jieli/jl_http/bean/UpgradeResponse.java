/*
 * Getter-only holder for one upgrade file's platform, version, url and content; each stays null
 * until filled from outside, such as by JSON.
 */
package com.jieli.jl_http.bean;

/**
 * One upgrade file in the cloud's list.
 */
public class UpgradeResponse {
    private String platform;
    private String version;
    private String url;
    private String content;

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
