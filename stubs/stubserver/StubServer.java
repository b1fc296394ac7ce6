package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's REST backend, which can't be had here: a plain JDK HTTP server on
 * 127.0.0.1 at a free port. Its state lives in memory ({@link StubState}), seeded from
 * {@code seed.json}; every answer is computed from the request and that state. API answers are
 * the backend's envelope {@code {"status","msg","result"}}; {@code /files/...} serves the media
 * the state names. Each area registers its endpoints in one line below.
 *
 * Tests and the start command use {@link #shared()} (one server for the JVM) and point the app's
 * {@code ApiClient.setBaseUrl} at {@link #url()}.
 */
public final class StubServer {

    /** An API endpoint: returns the {@code result} of a successful answer or throws {@link Fail}. */
    public interface Api {
        Object handle(Request req) throws Exception;
    }

    /** A failed answer: the status and message the client gets. */
    public static final class Fail extends RuntimeException {
        public final String status;

        public Fail(String status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static StubServer sShared;

    public final StubState state;
    private final HttpServer mServer;
    private final Map<String, Api> mApis = new ConcurrentHashMap<>();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());
    private final Gson mGson = new GsonBuilder().serializeNulls().create();

    public static synchronized StubServer shared() {
        if (sShared == null) {
            sShared = start();
        }
        return sShared;
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer() throws IOException {
        state = new StubState();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::dispatch);
        FilesApi.register(this);
        UserApi.register(this);
        SearchApi.register(this);
        KtvApi.register(this);
        HlsApi.register(this);
        MtopApi.register(this);
        ReportApi.register(this);
        FeedApi.register(this);
        SongChooseApi.register(this);
        DiscoverApi.register(this);
        UpsApi.register(this);
        MessageApi.register(this);
        ConfigApi.register(this);
        mServer.start();
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
        synchronized (StubServer.class) {
            if (sShared == this) {
                sShared = null;
            }
        }
    }

    /** Registers an API endpoint, answered for GET and POST alike. */
    public void api(String path, Api api) {
        mApis.put(path, api);
    }

    /** Registers a plain handler for every path under {@code prefix}. */
    public void raw(String prefix, HttpHandler handler) {
        mServer.createContext(prefix, handler);
    }

    public void log(String line) {
        mLog.add(line);
        System.out.println("[stub-server] " + line);
    }

    public List<String> logLines() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Api api = mApis.get(path);
        if (api == null) {
            send(exchange, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject body = new JsonObject();
        try {
            Request req = new Request(this, exchange);
            Object result;
            synchronized (state) {
                result = api.handle(req);
            }
            body.addProperty("status", "0");
            body.addProperty("msg", "");
            body.add("result", withUrls(mGson.toJsonTree(result)));
        } catch (Fail fail) {
            body.addProperty("status", fail.status);
            body.addProperty("msg", fail.getMessage());
        } catch (Exception e) {
            log(path + " failed: " + e);
            body.addProperty("status", "1");
            body.addProperty("msg", "服务器错误");
        }
        send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Turns each "/files/..." string of the answer into a full URL of this server. */
    private JsonElement withUrls(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), withUrls(entry.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(withUrls(item));
            }
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(url() + e.getAsString().substring(1));
        }
        return e;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** One request: its query and form parameters, and the user its token belongs to. */
    public static final class Request {
        public final String path;
        private final Map<String, String> mParams = new HashMap<>();
        private final byte[] mBody;
        private final String mToken;
        private final StubServer mServer;

        Request(StubServer server, HttpExchange exchange) throws IOException {
            mServer = server;
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            mBody = readAll(exchange.getRequestBody());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(mBody, StandardCharsets.UTF_8));
            }
            mToken = exchange.getRequestHeaders().getFirst("token");
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                mParams.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String str(String name, String def) {
            String v = mParams.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        /** A required parameter. */
        public String str(String name) {
            String v = mParams.get(name);
            if (v == null || v.isEmpty()) {
                throw new Fail("1", "缺少参数 " + name);
            }
            return v;
        }

        public long num(String name, long def) {
            String v = str(name, null);
            try {
                return v == null ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail("1", "参数错误 " + name);
            }
        }

        public long num(String name) {
            str(name);
            return num(name, 0);
        }

        /** The raw request body. */
        public byte[] body() {
            return mBody;
        }

        /** The id of the user whose token came with the request, or null. */
        public String userId() {
            return mToken == null ? null : mServer.state.userOfToken(mToken);
        }

        /** As {@link #userId()}, failing with "please log in" when there is none. */
        public String requireUser() {
            String id = userId();
            if (id == null) {
                throw new Fail("1001", "请先登录");
            }
            return id;
        }

        public StubServer server() {
            return mServer;
        }
    }
}
