/*
 * Deprecated abstract base that reports the player's position plus its own offset and, through a
 * timer task, posts that position to a Handler.
 */
package com.sl.whale.audioengine.preview;

import android.os.Handler;

import java.util.TimerTask;

@Deprecated
public abstract class RealTimeEchoPlayerController implements IPlayerController, RealTimeEchoPlayer.OnBufferingUpdateListener, RealTimeEchoPlayer.OnPreparedListener,  RealTimeEchoPlayer.PlayerStatusListener{
    private RealTimeEchoPlayer player;

    private Handler handler;

    public int offsetMillis;

    public int getCurrentPosition() {
        int result = 0;
        try {
            result = player.getPlaybackPosition()+offsetMillis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    class MusicTimerTask extends TimerTask {
        @Override
        public void run() {
            int currentPostion = getCurrentPosition();
            // A position of 0 is never posted, so nothing is sent before playback advances or
            // after a failed read.
            if(currentPostion != 0 && handler != null){
                handler.sendMessage(handler.obtainMessage(730, currentPostion, 0));
            }
        }
    }
}
