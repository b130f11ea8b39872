// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
// The stand-in has no audio file decoder or mixer: every mixing and effect call fails (-1).
package org.webrtc.audio;

/**
 * Lifecycle, observer and all-effects calls do nothing, so this class never fires an
 * AudioMixObserver callback such as onAudioMixingFinish, and queries such as
 * getAudioMixingDuration return -1 rather than a length.
 */
public class RtcAudioMix {
    public void init() {
    }

    public void uninit() {
    }

    public void registerObserver(WebRtcAudioMixObserver observer) {
    }

    public void unregisterObserver() {
    }

    public void stopAudioMixing() {
    }

    public void setEffectsVolume(int volume) {
    }

    public void stopAllEffects() {
    }

    public void unloadAllEffects() {
    }

    public void pauseAllEffects() {
    }

    public void resumeAllEffects() {
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return -1;
    }

    public int pauseAudioMixing() {
        return -1;
    }

    public int resumeAudioMixing() {
        return -1;
    }

    public int adjustAudioMixingVolume(int volume) {
        return -1;
    }

    public int adjustAudioMixingPlayoutVolume(int volume) {
        return -1;
    }

    public int adjustAudioMixingPublishVolume(int volume) {
        return -1;
    }

    public int getAudioMixingDuration() {
        return -1;
    }

    public int getAudioMixingCurrentPosition() {
        return -1;
    }

    public int setAudioMixingPosition(int position) {
        return -1;
    }

    public int playEffect(int soundId, String filePath, boolean loopback, int pitch, int cycle) {
        return -1;
    }

    public int preloadEffect(int soundId, String filePath) {
        return -1;
    }

    public int getEffectVolume(int soundId) {
        return -1;
    }

    public int setVolumeOfEffect(int soundId, int volume) {
        return -1;
    }

    public int unloadEffect(int soundId) {
        return -1;
    }

    public int stopEffect(int soundId) {
        return -1;
    }

    public int pauseEffect(int soundId) {
        return -1;
    }

    public int resumeEffect(int soundId) {
        return -1;
    }
}
