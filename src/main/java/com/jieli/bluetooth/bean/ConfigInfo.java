/*
 * Holds mutable settings: a speech recognition and TTS platform code, a semantic-understanding
 * platform code that starts at 2, a TTS voice type and a version string with a preset default,
 * each passed through its getter and setter unchanged.
 */
package com.jieli.bluetooth.bean;

/**
 * 配置信息
 */
public class ConfigInfo {


    /**
     * 语音识别和TTS合成平台
     */
    private int asrAndTtsPlatform;
    /**
     * 语义理解平台
     */
    private int nlpPlatform = 2;
    /**
     * tts发声人类型
     */
    private int ttsType;

    /**
     * 版本信息
     */
    private String version = "AI_SoundBox_V2.1.2";


    public int getAsrAndTtsPlatform() {
        return asrAndTtsPlatform;
    }

    public void setAsrAndTtsPlatform(int asrAndTtsPlatform) {
        this.asrAndTtsPlatform = asrAndTtsPlatform;
    }

    public int getNlpPlatform() {
        return nlpPlatform;
    }

    public void setNlpPlatform(int nlpPlatform) {
        this.nlpPlatform = nlpPlatform;
    }

    public int getTtsType() {
        return ttsType;
    }

    public void setTtsType(int ttsType) {
        this.ttsType = ttsType;
    }

    public String getVersion() {
        return version;
    }

    /**
     * No check is made; a null argument replaces the preset version and getVersion then returns
     * null.
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
