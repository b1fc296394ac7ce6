package com.sl.whale.audioengine.recording.exception;

/**
 * Base of the recording studio's failures: configuring, starting or initialising a service.
 */
public class RecordingStudioException extends Exception {
}
