/*
 * Source-retained int constants for the stages of a download, spaced by ten from begin to fail.
 */
package com.sl.whale.ktv.record.status;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RecordDownloadStatus {
    int downloadBegin = 0;
    int downloading = 10;
    int downloadFinish = 20;
    int downloadFail = 30;
}
