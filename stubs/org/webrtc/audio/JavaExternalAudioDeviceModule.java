// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
// Pushed 16-bit PCM becomes the device's input level; pulled playout is silence.
package org.webrtc.audio;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * Builder settings are dropped; a push sets the level from the loudest little-endian sample: bytes
 * 0x00,0x80 give 32768/32767, clamped to 1.0.
 */
public class JavaExternalAudioDeviceModule {
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setSampleRate(int sampleRate) {
            return this;
        }

        public Builder setRecordChannelNum(int channels) {
            return this;
        }

        public Builder setPlayoutChannelNum(int channels) {
            return this;
        }

        public Builder setAudioDeviceObserver(AudioDeviceObserver observer) {
            return this;
        }

        public JavaExternalAudioDeviceModule createExternalAudioDeviceModule() {
            return new JavaExternalAudioDeviceModule();
        }
    }

    public boolean pushExternalAudioFrame(byte[] data, int lengthInByte) {
        int peak = 0;
        for (int i = 0; i + 1 < lengthInByte; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
        }
        PeerConnectionFactory.setAudioInputLevel(peak / 32767.0);
        return true;
    }

    public boolean pullExternalAudioFrame(byte[] data, int lengthInByte) {
        java.util.Arrays.fill(data, 0, lengthInByte, (byte) 0);
        return true;
    }
}
