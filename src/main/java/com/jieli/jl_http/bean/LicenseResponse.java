package com.jieli.jl_http.bean;

/**
 * The licences the cloud holds for a device, one per voice platform.
 */
public class LicenseResponse {
    private String oldTreeLicense;
    private String turingLicense;
    private String deepBrainLicense;

    public String getOldTreeLicense() {
        return oldTreeLicense;
    }

    public String getTuringLicense() {
        return turingLicense;
    }

    public String getDeepBrainLicense() {
        return deepBrainLicense;
    }
}
