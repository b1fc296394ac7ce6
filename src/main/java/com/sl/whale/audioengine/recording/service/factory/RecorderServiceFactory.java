/*
 * Eagerly built singleton that maps a RecordingImplType to a recorder backend. Every branch
 * returns a shared instance from getInstance rather than a new object, so repeated calls give the
 * same recorder for a type.
 */
package com.sl.whale.audioengine.recording.service.factory;

import android.content.Context;

import com.sl.whale.audioengine.audiorecorder.OboeRecorderServiceImpl;
import com.sl.whale.audioengine.recording.RecordingImplType;
import com.sl.whale.audioengine.recording.service.RecorderService;
import com.sl.whale.audioengine.recording.service.impl.recorder.common.AudioRecordRecorderServiceImpl;
import com.sl.whale.audioengine.recording.service.impl.recorder.opensles.OpenSLEchoRecorderServiceImpl;

public class RecorderServiceFactory {

    private static RecorderServiceFactory instance = new RecorderServiceFactory();

    private RecorderServiceFactory() {
    }

    public static RecorderServiceFactory getInstance() {
        return instance;
    }

    public RecorderService createRecorderService(Context context, RecordingImplType recordingImplType) {
        RecorderService recorderService;
        // A null recordingImplType throws NullPointerException at the switch.
        switch (recordingImplType) {
            case ANDROID_PLATFORM:
                recorderService = AudioRecordRecorderServiceImpl.getInstance();
                break;
            case OBOE_OPENSLES:
                recorderService = OboeRecorderServiceImpl.getInstance();
                ((OboeRecorderServiceImpl) recorderService).init(context);
                // API code 1 for OBOE_OPENSLES and 2 for OBOE_AAUDIO are the same values
                // PlayerServiceFactory sets on this shared object.
                recorderService.setAudioApi(1);
                break;
            case OBOE_AAUDIO:
                recorderService = OboeRecorderServiceImpl.getInstance();
                ((OboeRecorderServiceImpl) recorderService).init(context);
                recorderService.setAudioApi(2);
                break;
            // This type has its own recorder here but no player branch; the player factory gives
            // it the AudioTrack player through its default.
            case NATIVE_OPENSLES:
                recorderService = OpenSLEchoRecorderServiceImpl.getInstance();
                break;
            default:
                recorderService = AudioRecordRecorderServiceImpl.getInstance();
                break;
        }
        return recorderService;
    }
}
