/*
 * Carries the required app id and optional reporting settings for the room service;
 * RtcService.init rejects a config whose app id is empty and passes the whole object to
 * RtcManager.
 */
package com.bytedance.ttgame.module.rtc.api;

public class RtcConfig {
    private String mRtcAppId;
    /**
     * Defaults of 200 and 3 apply unless the setters below change them; each setter returns this,
     * so calls can be chained after the constructor.
     */
    private int volumeIndicationInternal = 200;
    private int volumeIndicationSmooth = 3;
    private boolean qualityIndication = false;
    private boolean defaultMuteAllRemote = false;

    public RtcConfig(String rtcAppId) {
        mRtcAppId = rtcAppId;
    }

    public String getRtcAppId() {
        return mRtcAppId;
    }

    public int getVolumeIndicationInternal() {
        return volumeIndicationInternal;
    }

    public RtcConfig setVolumeIndicationInternal(int interval) {
        this.volumeIndicationInternal = interval;
        return this;
    }

    public int getVolumeIndicationSmooth() {
        return volumeIndicationSmooth;
    }

    public RtcConfig setVolumeIndicationSmooth(int smooth) {
        this.volumeIndicationSmooth = smooth;
        return this;
    }

    public boolean isQualityIndication() {
        return qualityIndication;
    }

    public RtcConfig setQualityIndication(boolean report) {
        this.qualityIndication = report;
        return this;
    }

    public boolean isDefaultMuteAllRemote() {
        return defaultMuteAllRemote;
    }

    public RtcConfig setDefaultMuteAllRemote(boolean defaultMuteAllRemote) {
        this.defaultMuteAllRemote = defaultMuteAllRemote;
        return this;
    }
}
