/*
 * STAND-IN for the bar's server (an Odoo server with the bar's module), which these machines lack.
 * HTTPS on 127.0.0.1:443 (MockWebServer) with a certificate for IP 127.0.0.1 made when it starts,
 * answering only what the app calls. Its users, database, PWA and release are settings.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONException;
import org.json.JSONObject;

public final class BarServer {
    /** A release offered at /horeca/releases/version.json, with its APK file. */
    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final String releaseNotes;
        public final String apkName;
        public final byte[] apk;

        public Release(int versionCode, String versionName, String releaseNotes, String apkName, byte[] apk) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.releaseNotes = releaseNotes;
            this.apkName = apkName;
            this.apk = apk;
        }
    }

    /** Login to password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public volatile String database = "garvalio";
    public volatile boolean hasPwa = true;
    /** null: the server has no release. */
    public volatile Release release;

    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1").duration(1, TimeUnit.DAYS).build();
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();

    public void start() throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (JSONException e) {
                    return new MockResponse.Builder().code(400).body(String.valueOf(e.getMessage())).build();
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** The device trusts this server's certificate, and no other. */
    public void trustOnThisDevice() {
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getUrl().encodedPath();
        boolean post = "POST".equals(request.getMethod());
        Release offered = release;
        if (!post && path.equals("/horeca_base/static/pwa/index.html")) {
            return hasPwa ? text(200, "text/html", "<!doctype html><title>Comandero</title><div id=app></div>")
                    : text(404, "text/plain", "Not Found");
        }
        if (!post && path.equals("/web/webclient/version_info")) {
            return json(new JSONObject().put("server_version", "17.0"));
        }
        if (post && path.equals("/horeca/comandero/whoami")) {
            return json(rpc().put("result", new JSONObject().put("db", database)));
        }
        if (post && path.equals("/web/session/authenticate")) {
            return authenticate(new JSONObject(request.getBody() == null ? "{}" : request.getBody().utf8()));
        }
        if (!post && path.equals("/horeca/releases/version.json") && offered != null) {
            return json(new JSONObject().put("versionCode", offered.versionCode)
                    .put("versionName", offered.versionName).put("releaseNotes", offered.releaseNotes));
        }
        if (!post && offered != null && path.equals("/horeca/releases/" + offered.apkName)) {
            return new MockResponse.Builder().code(200)
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .body(new Buffer().write(offered.apk)).build();
        }
        return text(404, "text/plain", "Not Found");
    }

    private MockResponse authenticate(JSONObject call) throws JSONException {
        JSONObject params = call.optJSONObject("params");
        String login = params == null ? "" : params.optString("login");
        String password = params == null ? null : params.optString("password");
        boolean right = params != null && database.equals(params.optString("db"))
                && password != null && password.equals(users.get(login));
        if (!right) {
            return json(rpc().put("error", new JSONObject().put("code", 200).put("message", "Odoo Server Error")
                    .put("data", new JSONObject().put("name", "odoo.exceptions.AccessDenied")
                            .put("message", "Access Denied"))));
        }
        byte[] id = new byte[20];
        random.nextBytes(id);
        StringBuilder sessionId = new StringBuilder();
        for (byte b : id) {
            sessionId.append(String.format("%02x", b));
        }
        // Odoo gives the user's record id as uid and the user's name as name. Here the uid runs
        // from 2 to 1001, taken from the login's hash, and the name is the login itself.
        int uid = 2 + Math.floorMod(login.hashCode(), 1000);
        MockResponse.Builder answer = new MockResponse.Builder().code(200)
                .setHeader("Content-Type", "application/json")
                // Spelled exactly so: GarvalioSession looks the header up by this name.
                .addHeader("Set-Cookie", "session_id=" + sessionId + "; Path=/; HttpOnly; Secure")
                .body(rpc().put("result", new JSONObject().put("uid", uid).put("name", login)
                        .put("db", database)).toString());
        return answer.build();
    }

    private static JSONObject rpc() throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL);
    }

    private static MockResponse json(JSONObject body) {
        return text(200, "application/json", body.toString());
    }

    private static MockResponse text(int code, String type, String body) {
        return new MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build();
    }
}
