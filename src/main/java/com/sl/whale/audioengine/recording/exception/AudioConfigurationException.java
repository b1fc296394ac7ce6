package com.sl.whale.audioengine.recording.exception;

public class AudioConfigurationException extends RecordingStudioException {
}
