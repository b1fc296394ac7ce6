package com.sl.whale.audioengine.recording.exception;

public class InitPlayerFailException extends RecordingStudioException {
}
