package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnNetworkSpeedPerMinute {
    void onSpeedUpdate(int speed);
    void onNetWorkIncome(int income);
    void onNetWorkSpeed(Object obj);
}
