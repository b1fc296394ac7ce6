/*
 * Records the requested video quality on the player, reports a track action for the switch, then
 * runs the quality through a chain of interceptors whose last step calls the player's own
 * changeVideoQuality. Interceptors registered through addChangeQualityInterceptor are copied into
 * a fresh list on every call, and the built-in final step is appended to that copy only. The final
 * step passes true as the second argument only when neither the player state nor either quality is
 * one of a fixed set of excluded values.
 */
package com.youku.player2.plugin.baseplayer;

import android.os.Bundle;

import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.api.IPlayerService;
import com.youku.player.util.Logger;
import com.youku.playerservice.Chain;
import com.youku.playerservice.Interceptor;
import com.youku.playerservice.Player;
import com.youku.playerservice.RealInterceptionChain;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.util.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoQualityManager implements IPlayerService {

    public static final int CHANGE_MODE_NORMAL = 1;
    public static final int CHANGE_MODE_SMOOTH = 2;

    private PlayerContext mPlayerContext;
    private Player mPlayer;

    /**
     * Filled only by addChangeQualityInterceptor; each changeVideoQuality call reads a copy of it.
     */
    private List<Interceptor<Integer>> mChangeChangeQualityInterceptors = new ArrayList<>();
    private boolean changingQuality;

    public VideoQualityManager(PlayerContext playerContext) {
        mPlayerContext = playerContext;
        mPlayer = playerContext.getPlayer();
    }

    public void changeVideoQuality(final int changeTo) {
        // 记录请求的清晰度
        mPlayer.getPlayVideoInfo().setRequestQuality(changeTo);
        // 获取当前清晰度
        final int current = mPlayer.getVideoInfo().getCurrentQuality();
        // Computed once, before the chain runs, so the final step always uses this value rather
        // than anything an earlier interceptor does with the chained value.
        final int changeToFinal = getRealVideoQuality(changeTo);
        // A current quality of 9 wins even when changeTo is also 9, so current 9 and changeTo 9
        // reports "shiftvideo". Otherwise changeTo 9 reports "shiftaudio", and every other pair
        // reports "shiftdown".
        if (current == 9) {
            mPlayer.getPlayerTrack().onAction("shiftvideo", new Bundle());
        } else if (changeTo == 9) {
            mPlayer.getPlayerTrack().onAction("shiftaudio", new Bundle());
        } else {
            mPlayer.getPlayerTrack().onAction("shiftdown", new Bundle());
        }
        // Copying keeps the appended final step out of the field, so repeated calls do not pile up
        // final steps; with two registered interceptors this list holds three.
        List<Interceptor<Integer>> interceptors = new ArrayList<>(mChangeChangeQualityInterceptors);
        interceptors.add(new Interceptor<Integer>() {
            @Override
            public void intercept(Chain<Integer> chain) {
                // The flag is true only if every test passes. For example, state 2, or changeTo
                // 99, or current 9 each gives false.
                if (//这些状态及清晰度下不做无缝切换
                        mPlayer.getCurrentState() != 2
                                && mPlayer.getCurrentState() != 9
                                && mPlayer.getCurrentState() != 4
                                && mPlayer.getCurrentState() != 10
                                && mPlayer.getCurrentState() != 11
                                && changeToFinal != 9 && changeToFinal != 99
                                && current != 9 && current != 99
                        ) {
                    mPlayer.changeVideoQuality(changeToFinal, true);
                } else {
                    mPlayer.changeVideoQuality(changeToFinal, false);
                }
            }
        });
        // The chain starts at index 0 and carries the raw changeTo, not changeToFinal.
        new RealInterceptionChain<Integer>(interceptors, 0, changeTo).proceed();
    }

    /**
     * 获取切换时实际使用的清晰度
     */
    public int getRealVideoQuality(int pos) {
        // Every path returns pos unchanged. For pos 3 the loop only stops early when a listed
        // stream of quality 3 has the same audio language as the current stream.
        int realQuality = pos;
        int current = mPlayer.getVideoInfo().getCurrentQuality();

        if (pos == 3) {
            List<BitStream> bitStreams = mPlayer.getVideoInfo().getBitStreamList();
            BitStream stream = mPlayer.getVideoInfo().getCurrentBitStream();
            // With no current stream or an empty list, the scan is skipped.
            if (stream != null && !ListUtils.isEmpty(bitStreams)) {
                for (BitStream bitStream : bitStreams) {
                    if (bitStream == null || bitStream.getQualityType() != pos) {
                        continue;
                    }

                    if (bitStream.getAudioLang().equals(stream.getAudioLang())) {
                        return realQuality;
                    }
                }
            }
        }
        // An equal current quality is only logged and does not stop the method.
        if (current == realQuality) {
            Logger.e("", "current = changeTo = " + current + " ,return");
        }

        return realQuality;
    }

    public void addChangeQualityInterceptor(Interceptor<Integer> interceptor) {
        // Interceptors added here stay in the list and take part in every later quality change.
        mChangeChangeQualityInterceptors.add(interceptor);
    }
}
