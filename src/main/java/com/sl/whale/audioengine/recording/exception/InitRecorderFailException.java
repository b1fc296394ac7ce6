package com.sl.whale.audioengine.recording.exception;

public class InitRecorderFailException extends RecordingStudioException {
}
