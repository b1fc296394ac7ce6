/*
 * Source-retained int constants for recording states; init is negative, and the rest rise from 200
 * to 300.
 */
package com.sl.whale.ktv.record.status;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 录音状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface RecordStatus {
    int init = -100;


    int recordInit = 200;
    int recording = 240;
    int recordFinish = 260;
    int recordStop = 280;
    int recordPause = 300;

}
