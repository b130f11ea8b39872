/*
 * Declares the voice message calls a host makes after initWithConfig: recording then upload or
 * cancel, playing one or several voice ids, stopping, releasing, and reading the config and the
 * active state.
 */
package com.bytedance.ttgame.module.voice.api;

import android.app.Activity;

import com.bytedance.ttgame.framework.module.spi.IService;

import java.util.List;

/**
 * Service contract for voice messages; initWithConfig must precede every other call.
 */
public interface IVoiceMessageService extends IService {

    void initWithConfig(Activity activity, VoiceMessageConfig config);

    void play(String voiceId);

    void play(List<String> voiceIds);

    void stop();

    void beginRecord();

    void endRecordAndUpload();

    void cancelRecord();

    void release();

    VoiceMessageConfig getConfig();

    boolean isActive();
}
