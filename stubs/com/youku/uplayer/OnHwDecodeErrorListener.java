package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name; the player only passes it through. */
public interface OnHwDecodeErrorListener {
}
