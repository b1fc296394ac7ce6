package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Users and their works: SMS code and login, visitor login, profile, a user's works, delete,
 * privacy and duet settings of a work, follow, like.
 */
final class UserApi {
    private UserApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/UserLogin/SendSmsCode", req -> {
            String phone = req.str("phone");
            if (!phone.matches("1\\d{10}")) {
                throw new StubServer.Fail("1", "手机号格式错误");
            }
            String code = String.format("%06d", s.random.nextInt(1000000));
            s.smsCodes.put(phone, code);
            req.server().log("SMS code for " + phone + ": " + code);
            return Map.of("countDownTime", 60);
        });

        server.api("/v2/UserLogin/Login", req -> {
            String phone = req.str("phone");
            String code = req.str("code");
            if (!code.equals(s.smsCodes.get(phone))) {
                throw new StubServer.Fail("1", "验证码错误");
            }
            s.smsCodes.remove(phone);
            JsonObject user = StubState.find(s.users, "phone", phone);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("userid", String.valueOf(StubState.nextId(s.users, "userid")));
                user.addProperty("name", "用户" + phone.substring(7));
                user.addProperty("phone", phone);
                user.addProperty("headFile", "/files/avatar_" + user.get("userid").getAsString() + ".png");
                user.addProperty("level", "0");
                user.addProperty("desc", "");
                s.users.add(user);
            }
            String id = user.get("userid").getAsString();
            JsonObject o = Views.user(s, user, id);
            o.addProperty("token", s.newToken(id));
            return o;
        });

        server.api("/v2/UserLogin/VisiterLogin", req -> {
            // a device without an id gets a new visitor each time
            String device = req.str("deviceid", "");
            JsonObject visitor = s.visitors.get(device);
            if (visitor == null || device.isEmpty()) {
                visitor = new JsonObject();
                visitor.addProperty("userid", "v" + (s.visitors.size() + 1));
                visitor.addProperty("usertoken", Long.toHexString(s.random.nextLong()));
                s.visitors.put(device.isEmpty() ? visitor.get("userid").getAsString() : device, visitor);
            }
            return visitor;
        });

        server.api("/v2/UserLogin/GetUserInfo", req -> {
            String viewer = req.userId();
            String target = req.str("target_userid", viewer);
            return Views.user(s, StubState.get(s.users, "userid", target, "用户不存在"), viewer);
        });

        server.api("/v2/UserVideo/GetList_New", req -> {
            String viewer = req.userId();
            String target = req.str("target_userid", viewer);
            long start = req.num("start", 0);
            long length = req.num("length", 18);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject w : s.works) {
                if (w.get("user_id").getAsString().equals(target) && Views.visible(w, viewer)) {
                    mine.add(w);
                }
            }
            mine.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            JsonArray page = new JsonArray();
            for (int i = (int) start; i < mine.size() && i < start + length; i++) {
                page.add(Views.work(s, mine.get(i), viewer));
            }
            JsonObject o = new JsonObject();
            o.addProperty("recordsTotal", mine.size());
            o.add("works", page);
            return o;
        });

        server.api("/v2/UserVideo/GetAudioInfo", req -> {
            JsonObject work = StubState.get(s.works, "id", req.num("video_id"), "作品不存在");
            if (!Views.visible(work, req.userId())) {
                throw new StubServer.Fail("1", "作品不存在");
            }
            return Map.of("raw_audio", work.get("audio_url").getAsString());
        });

        server.api("/v2/UserVideo/DelVideo", req -> {
            s.works.remove(ownWork(s, req, req.num("video_id")));
            return Map.of();
        });

        server.api("/v2/UserVideo/UpdateVideoPrivacy", req -> {
            ownWork(s, req, req.num("video_id")).addProperty("isPrivate", req.num("Privacy") == 0 ? 0 : 1);
            return Map.of();
        });

        // video_ids 0 sets the user's duet limit for all works; a work id sets that work's
        server.api("/v2/UserVideo/SetChorusLimit", req -> {
            long type = req.num("type");
            long video = req.num("video_ids", 0);
            if (video == 0) {
                StubState.find(s.users, "userid", req.requireUser()).addProperty("chorusLimit", type);
            } else {
                ownWork(s, req, video).addProperty("userSetIsChorusBan", type);
            }
            return Map.of();
        });

        server.api("/v2/UserFollow/Follow", req -> {
            String me = req.requireUser();
            String target = req.str("target_userid");
            StubState.get(s.users, "userid", target, "用户不存在");
            if (target.equals(me)) {
                throw new StubServer.Fail("1", "不能关注自己");
            }
            if (req.num("flag") == 1) {
                s.follows.add(me + ">" + target);
            } else {
                s.follows.remove(me + ">" + target);
            }
            return Map.of();
        });

        server.api("/v2/UserVideo/Thumbup", req -> thumbup(s, req, true));
        server.api("/v2/UserVideo/CancelThumbup", req -> thumbup(s, req, false));
    }

    private static JsonObject ownWork(StubState s, StubServer.Request req, long id) {
        String me = req.requireUser();
        JsonObject work = StubState.get(s.works, "id", id, "作品不存在");
        if (!work.get("user_id").getAsString().equals(me)) {
            throw new StubServer.Fail("1", "只能修改自己的作品");
        }
        return work;
    }

    /** Likes or unlikes a work; a new like tells the work's owner in a message. */
    private static Object thumbup(StubState s, StubServer.Request req, boolean on) {
        String me = req.requireUser();
        long id = req.num("video_id");
        JsonObject work = StubState.get(s.works, "id", id, "作品不存在");
        if (on && s.thumbups.add(me + ">" + id) && !work.get("user_id").getAsString().equals(me)) {
            JsonObject msg = new JsonObject();
            msg.addProperty("id", StubState.nextId(s.messages, "id"));
            msg.addProperty("toUserId", work.get("user_id").getAsString());
            msg.addProperty("fromUserId", me);
            msg.addProperty("type", 2);
            msg.addProperty("workId", id);
            msg.addProperty("content", "");
            msg.addProperty("time", System.currentTimeMillis());
            msg.addProperty("read", false);
            s.messages.add(msg);
        } else if (!on) {
            s.thumbups.remove(me + ">" + id);
        }
        return Map.of("thumbupCount", s.thumbupCount(id));
    }
}
