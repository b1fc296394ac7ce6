package com.calbetra.ottsdkwrapper;

/**
 * OttLog under the name the segment cache's request side uses.
 */
public class SdkLog extends OttLog {
}
