package com.youku.player2.plugin.baseplayer;

import android.media.MediaPlayer;
import android.os.Message;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.youku.kubus.Event;
import com.youku.mediaplayer.IMediaPlayer;
import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.config.PluginConfig;
import com.youku.oneplayer.plugin.AbsPlugin;
import com.youku.player2.plugin.baseplayer.resize.ViewResizer;
import com.youku.playerservice.BasePlayerImpl;
import com.youku.playerservice.SimplePlayerEventListener;
import com.youku.playerservice.statistics.PlayerTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * The player itself: builds the BasePlayerImpl of a player context with its statistics and
 * data-source processor, puts its surface into the container view with a resizer, and posts the
 * player's events on the context's event bus as kubus://player/notification/... events.
 */
public class PlayerCorePlugin extends AbsPlugin {
    private static final String NOTIFICATION = "kubus://player/notification/";

    public PlayerCorePlugin(PlayerContext playerContext, PluginConfig config) {
        super(playerContext, config);
        BasePlayerImpl player = new BasePlayerImpl(playerContext.getContext(), playerContext.getPlayerConfig());
        player.setPlayerTrack(new PlayerTrack(playerContext.getContext(), player));
        player.setDataSourceProcessor(new YoukuDataSourceProcessor());
        playerContext.setPlayer(player);

        SurfaceView surfaceView = new SurfaceView(playerContext.getContext());
        playerContext.getPlayerContainerView().addView(surfaceView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.addSurfaceCallback(surfaceView);
        new ViewResizer(playerContext, surfaceView);

        EventBridge bridge = new EventBridge();
        player.addPlayEventListener(bridge);
        player.addPlayStatisticListener(bridge);
    }

    private void post(String name, Map<String, Object> data) {
        Event event = new Event(NOTIFICATION + name);
        event.data = data;
        mPlayerContext.getEventBus().post(event);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private class EventBridge extends SimplePlayerEventListener {
        @Override
        public void onRealVideoStart() {
            post("on_real_video_start", null);
        }

        @Override
        public void onStart() {
            post("on_player_start", null);
        }

        @Override
        public void onPause() {
            post("on_player_pause", null);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            post("on_player_completion", null);
        }

        @Override
        public void onStartLoading() {
            post("on_loading_start", null);
        }

        @Override
        public void onEndLoading(Object obj) {
            post("on_loading_end", null);
        }

        @Override
        public boolean onError(IMediaPlayer mp, Message msg) {
            post("on_player_error", map("what", msg.what, "extra", msg.arg1));
            return false;
        }

        @Override
        public void onCurrentPositionUpdate(int currentPosition, int duration) {
            post("on_current_position_change", map("currentPosition", currentPosition, "duration", duration));
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            post("on_video_size_change", map("width", width, "height", height));
        }

        @Override
        public void onInfo(int what, int extra, int arg, Object obj, long time) {
            post("on_player_info", map("what", what, "extra", extra, "obj", obj));
        }
    }
}
