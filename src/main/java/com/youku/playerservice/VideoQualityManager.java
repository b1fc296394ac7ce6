/*
 * Picks which bit stream of the current video to play when a new quality is requested, and drives
 * the switch on the owning BasePlayerImpl. changeVideoQuality is the entry point. It either swaps
 * the data source in place (smooth) or sets a new current stream and restarts playback with
 * stop/start (normal). Both paths choose the stream through getRealBitStream, which records the
 * quality it settled on in mChangeToQuality. onQualityChangeSuccess later reads that value to make
 * the matching stream current, then resets it to -1.
 */
package com.youku.playerservice;

import android.text.TextUtils;

import com.youku.player.util.Logger;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.QualityWeight;
import com.youku.playerservice.util.ListUtils;
import com.youku.playerservice.util.TLogUtil;
import com.youku.uplayer.LogTag;

import java.util.Iterator;
import java.util.List;

public class VideoQualityManager {

    /**
     * Quality chosen by the last getRealBitStream call that found a candidate, or -1 when none is
     * pending. It can differ from the requested quality when a nearest-weight stream was picked.
     */
    private int mChangeToQuality = -1;

    public final static int CHANGE_MODE_NORMAL = 1; // 普通切换清晰度，依靠IMediaPlayer框架的reset/setdataSource来做
    public final static int CHANGE_MODE_SMOOTH = 2; // 平滑切换清晰度
    private BasePlayerImpl mPlayer;

    public VideoQualityManager(BasePlayerImpl player) {
        this.mPlayer = player;
    }

    /**
     * Returns changeToQuality in both branches, whichever stream getRealBitStream actually picked.
     */
    public int swithCurrentStream(int currentQuality, int changeToQuality) {
        if (currentQuality == changeToQuality) {
            Logger.e(LogTag.TAG_PLAYER, "current = changeTo = " + currentQuality + " ,return");
            return changeToQuality;
        }
        BitStream bitStream = getRealBitStream(changeToQuality);
        mPlayer.getVideoInfo().setCurrentBitStream(bitStream);
        return changeToQuality;
    }

    public void changeVideoQuality(int newQuality, boolean smooth) {
        // 8: 加载中
        if (mPlayer.getCurrentState() == 8) {
            TLogUtil.playLog("player state is loading");
            smooth = false;
        }
        // 切换清晰度销毁掉控制台接口运行的
        mPlayer.getVideoInfo().setUpsControlStartClarity(false);
        int currentQuality = mPlayer.getVideoInfo().getCurrentQuality();
        if (smooth) {
            // Step 1: 修正BitStream
            mPlayer.onChangeVideoQuality(CHANGE_MODE_SMOOTH, currentQuality, newQuality);
            if (null != mPlayer.getVideoInfo()) {
                final String drmKey = mPlayer.getVideoInfo().getDrmKey();
                if (!TextUtils.isEmpty(drmKey)) {
                    mPlayer.setDrmKey(drmKey);
                } else {
                    // An empty key is cleared rather than kept, so the new stream does not inherit
                    // the previous key. The license URI below, by contrast, is only overwritten
                    // when non-empty.
                    mPlayer.setDrmKey(null);
                }
                final String drmLicenseUri = mPlayer.getVideoInfo().getDrmLicenseUri();
                if (!TextUtils.isEmpty(drmLicenseUri)) {
                    mPlayer.setDrmLicenseUri(drmLicenseUri);
                }
                mPlayer.setFMp4InHls(mPlayer.getVideoInfo().getFMp4InHls());
            } else {
                mPlayer.setDrmKey(null);
            }

            BitStream bitStream = getRealBitStream(newQuality);
            // The PWHdr config path is set only for a PWHdr target and reset to null otherwise, so
            // a previous stream's value does not carry over.
            if (null != bitStream && bitStream.isPWHdr()) {
                mPlayer.setTcConfigPath(mPlayer.getVideoInfo().mPwHdrConfigPath);
            } else {
                mPlayer.setTcConfigPath(null);
            }

            // Step 2: 切换到新的地址
            mPlayer.switchDataSource(bitStream);
            Logger.d(LogTag.TAG_PLAYER, "changeVideoQualitySmooth:" + newQuality);
        } else {
            // The current bit stream is replaced before stop/start so that the restart plays the
            // newly chosen stream.
            swithCurrentStream(currentQuality, newQuality);
            mPlayer.onChangeVideoQuality(CHANGE_MODE_NORMAL,
                                         currentQuality,
                                         newQuality);
            mPlayer.stop();
            mPlayer.start();
            mPlayer.onQualityChangeSuccess();
            Logger.d(LogTag.TAG_PLAYER, "changeVideoQualityByRestart:" + newQuality);
        }
    }

    /**
     * Starts from the current stream and scans the list. It returns at once on an exact quality
     * match; otherwise it keeps the stream whose weight is nearest the target. A null current
     * stream or an empty list returns the current stream, which may be null. Because bestBitStream
     * is reassigned during the scan, later candidates are checked against the latest pick's audio
     * language and VR type, not the original current stream's.
     */
    private BitStream getRealBitStream(int targetQuality) {

        List<BitStream> bitStreamList = mPlayer.getVideoInfo().getBitStreamList();
        BitStream bestBitStream = mPlayer.getVideoInfo().getCurrentBitStream();
        // 权重差距，权重差距最小的
        int gap = QualityWeight.QUALITY_WEIGHT_MAX_GAP;
        if (bestBitStream == null || ListUtils.isEmpty(bitStreamList)) {
            return bestBitStream;
        }

        // 遍历列表
        for (BitStream bitStream : bitStreamList) {
            if (bitStream == null) {
                continue;
            }
            // 清晰度9单独处理，只接受完全匹配
            if (targetQuality == 9) {
                if (bitStream.getQualityType() == targetQuality
                        && (TextUtils.isEmpty(bestBitStream.getAudioLang())
                        || bitStream.getAudioLang().equals(bestBitStream.getAudioLang())
                )) {
                    bestBitStream = bitStream;
                    mChangeToQuality = targetQuality;
                    return bestBitStream;
                }
            } else {
                // A candidate passes this audio filter when the reference stream has no language
                // or has the language "default", or when both languages are equal.
                if (TextUtils.isEmpty(bestBitStream.getAudioLang()) ||
                        bestBitStream.getAudioLang().equals("default") ||
                        bitStream.getAudioLang().equals(bestBitStream.getAudioLang())) {
                    if (bitStream.getQualityType() == targetQuality) {
                        //如果是同一清晰度下的太阳眼，跟以前的太阳眼相比，新的只有更小或相等的参数时，播放原太阳眼
                        if (bestBitStream.getQualityType() == bitStream.getQualityType() && bitStream.getmVrType() <= bestBitStream.getmVrType()) {
                            return bestBitStream;
                        }
                        bestBitStream = bitStream;
                        mChangeToQuality = targetQuality;
                        return bestBitStream;
                    } else {
                        int weight = QualityWeight.getQualityWeight(bitStream.getQualityType()).weight;
                        int targetWeight = QualityWeight.getQualityWeight(targetQuality).weight;
                        // The test is <= and gap shrinks to each accepted distance. So when two
                        // streams lie the same distance from the target, the later one in the list
                        // wins.
                        if (Math.abs(weight - targetWeight) <= gap) {
                            if (bestBitStream.getQualityType() == bitStream.getQualityType() && bitStream.getmVrType() <= bestBitStream.getmVrType()) {
                                continue;
                            }
                            gap = Math.abs(weight - targetWeight);
                            bestBitStream = bitStream;
                            mChangeToQuality = bitStream.getQualityType();
                        }
                    }
                }
            }
        }

        return bestBitStream;
    }

    /**
     * Makes current the first stream whose quality equals mChangeToQuality and whose audio
     * language equals the current one's, then resets the marker. If nothing matches, the current
     * stream stays and the marker is left set.
     */
    public void onQualityChangeSuccess() {
        List<BitStream> bitStreamList = mPlayer.getVideoInfo().getBitStreamList();
        BitStream currentBitStream = mPlayer.getVideoInfo().getCurrentBitStream();
        if (currentBitStream == null || ListUtils.isEmpty(bitStreamList)) {
            return;
        }
        for (BitStream bitStream : bitStreamList) {
            if (bitStream != null) {
                int quality = bitStream.getQualityType();
                if (quality == mChangeToQuality &&
                        bitStream.getAudioLang().equals(currentBitStream.getAudioLang())) {
                    mPlayer.getVideoInfo().setCurrentBitStream(bitStream);
                    mChangeToQuality = -1;
                    break;
                }
            }
        }
    }
}
