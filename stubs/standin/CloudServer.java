package standin;

import com.jieli.jl_http.converter.gson.GsonConverterFactory;
import com.jieli.jl_http.converter.string.StringConverterFactory;
import com.jieli.jl_http.util.Constant;
import com.jieli.jl_http.util.JL_MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Stand-in: the chip maker's cloud, which can't be had. A small HTTP server on 127.0.0.1 (the
 * JDK's own) that knows one api key pair, checks every request's key and the nonce built from it
 * as JL_MD5 builds it, always refuses the three licence calls, and answers the upgrade query from
 * its own list of files. Replies are {"status": ..., "message": ...}, status 0 for success.
 */
public final class CloudServer {
    /** platform, version, url, content of each upgrade file it holds. */
    private static final String[][] FILES = {
            {"Android", "1.1.0", "http://127.0.0.1/files/app-1.1.0.apk", "Lamp timers"},
            {"Android", "1.2.0", "http://127.0.0.1/files/app-1.2.0.apk", "Rhythm light"},
            {"firmware", "2.0.0", "http://127.0.0.1/files/lamp-2.0.0.buf", "Speaker firmware"},
    };

    private final HttpServer server;
    private final String apiKey;
    private final String secretKey;

    public CloudServer(String apiKey, String secretKey) throws IOException {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A Retrofit for HttpClient.newInstance, with the client's converters, aimed at this server. */
    public Retrofit retrofit() {
        return new Retrofit.Builder().baseUrl(url())
                .addConverterFactory(StringConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient())
                .build();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst(Constant.JL_HEADER_APPKEY);
        String nonce = exchange.getRequestHeaders().getFirst(Constant.JL_HEADER_NONCE);
        String timestamp = exchange.getRequestHeaders().getFirst(Constant.JL_HEADER_TIMESTAMP);
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (!apiKey.equals(key)) {
            reply = refuse(401, "unknown api key");
        } else if (timestamp == null || !JL_MD5.getJLNonce(apiKey, secretKey, timestamp).equals(nonce)) {
            reply = refuse(401, "bad nonce");
        } else if (path.endsWith("/upgrade/file")) {
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            reply = upgradeFiles(query.get("platform"), query.get("version"));
        } else if (path.startsWith("/license/")) {
            reply = refuse(403, "licence refused");
        } else {
            reply = refuse(404, "no such request");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String refuse(int status, String reason) {
        return "{\"status\":" + status + ",\"message\":\"" + reason + "\"}";
    }

    /** The files of the platform newer than the version asked. */
    private static String upgradeFiles(String platform, String version) {
        StringBuilder list = new StringBuilder();
        for (String[] f : FILES) {
            if (f[0].equals(platform) && newer(f[1], version)) {
                list.append(list.length() == 0 ? "" : ",").append("{\"platform\":\"").append(f[0])
                        .append("\",\"version\":\"").append(f[1]).append("\",\"url\":\"").append(f[2])
                        .append("\",\"content\":\"").append(f[3]).append("\"}");
            }
        }
        return "{\"status\":0,\"message\":[" + list + "]}";
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }
}
