/*
 * Eagerly built singleton that maps a RecordingImplType to a player backend. ANDROID_PLATFORM and
 * every unmatched type get a new AudioTrackPlayerServiceImpl on each call. Both Oboe types return
 * the shared OboeRecorderServiceImpl instance after initialising it with the context and an audio
 * API code.
 */
package com.sl.whale.audioengine.recording.service.factory;

import android.content.Context;

import com.sl.whale.audioengine.audiorecorder.OboeRecorderServiceImpl;
import com.sl.whale.audioengine.recording.RecordingImplType;
import com.sl.whale.audioengine.recording.service.PlayerService;
import com.sl.whale.audioengine.recording.service.impl.player.common.AudioTrackPlayerServiceImpl;

public class PlayerServiceFactory {

    private static PlayerServiceFactory instance = new PlayerServiceFactory();

    private PlayerServiceFactory() {
    }

    public static PlayerServiceFactory getInstance() {
        return instance;
    }

    public PlayerService createPlayerService(Context context, RecordingImplType recordingImplType) {
        PlayerService playerService;
        // A null recordingImplType throws NullPointerException at the switch.
        switch (recordingImplType) {
            case ANDROID_PLATFORM:
                playerService = new AudioTrackPlayerServiceImpl();
                break;
            case OBOE_OPENSLES:
                // This is the same object RecorderServiceFactory returns for these types, so
                // recorder and player are one instance, and it is initialised again on each call.
                playerService = OboeRecorderServiceImpl.getInstance();
                ((OboeRecorderServiceImpl) playerService).init(context);
                ((OboeRecorderServiceImpl) playerService).setAudioApi(1);
                break;
            case OBOE_AAUDIO:
                playerService = OboeRecorderServiceImpl.getInstance();
                ((OboeRecorderServiceImpl) playerService).init(context);
                ((OboeRecorderServiceImpl) playerService).setAudioApi(2);
                break;
            default:
                playerService = new AudioTrackPlayerServiceImpl();
                break;
        }
        return playerService;
    }
}
