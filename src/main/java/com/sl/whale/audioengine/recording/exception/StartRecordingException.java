package com.sl.whale.audioengine.recording.exception;

public class StartRecordingException extends RecordingStudioException {
}
