package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.UpsLoadCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;

public class UploadHelper {

    /**
     * The play-info request: which stream of a video to play.
     */
    public static class PlayInfoRequest implements IMTOPDataObject {
        public String API_NAME = "mtop.ott.video.getPlayInfo";
        public String VERSION = "1.0";
        public boolean NEED_ECODE = false;
        public String vid;
        public String quality;
    }

    /**
     * Looks up the playlist URL of each "vid_quality_type" entry through the gateway, on a
     * background thread, and hands the callback the URLs found, keyed by vid; entries the gateway
     * does not know are left out.
     */
    public void uploadFiles(final List<String> filesList, final UpsLoadCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> urls = new HashMap<String, String>();
                for (String entry : filesList) {
                    String[] parts = entry.split("_");
                    PlayInfoRequest request = new PlayInfoRequest();
                    request.vid = parts[0];
                    request.quality = parts.length > 1 ? parts[1] : "";
                    MtopResponse response = Mtop.instance("INNER", AppContext.context).build(request, null).syncRequest();
                    if (response.isApiSuccess() && response.getDataJsonObject() != null) {
                        String url = response.getDataJsonObject().optString("m3u8Url", "");
                        if (url.length() > 0) {
                            urls.put(request.vid, url);
                        }
                    }
                }
                if (callback != null) {
                    callback.upsLoad(urls);
                }
            }
        }, "ups-load");
        t.setDaemon(true);
        t.start();
    }
}
