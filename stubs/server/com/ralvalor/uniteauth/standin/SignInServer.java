// Stand-in for the real sign-in server, which can't be had here: it answers the client's
// UnitAuthApi calls (data/UnitAuthApi.java) over HTTPS on loopback, from the apps, users and cards
// in its data directory (stubs/server/data) and the challenges, sessions and authorizeIds it issued.
package com.ralvalor.uniteauth.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers JSON requests under /uas/ over HTTPS on the loopback address. Every reply has status 200
 * and an isSuccess flag, with info holding either the answer or the errCode and desc of a thrown
 * Fail. Apps, users and cards are read once from JSON arrays keyed by appId, name and sn, and a
 * missing file gives an empty map. A login must first fetch /uas/challenge, because /uas/login
 * removes that challenge and requires its index to match, so each challenge serves only one
 * attempt. A password login passes for any known user name whose Base64 pwd decodes to 64 bytes,
 * and a card login must carry an SM2 signature over the challenge that verifies against the card's
 * hex public key. Each successful login records a session, renewed to 30 minutes from then on each
 * /uas/authcode, and an authorizeId that /uas/login/authorize maps back to the user.
 */
public class SignInServer {
    /** server.p12 in the data directory: the certificate and private key for localhost. */
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final long SESSION_MS = 30 * 60 * 1000L;
    private static final int EXPIRES_IN = 300;

    private record Session(String user, long until) {}

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> apps, users, cards;
    private final Map<String, Integer> challenges = new ConcurrentHashMap<>();
    private final AtomicInteger challengeIndex = new AtomicInteger();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> authorizeIds = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public SignInServer(int port) throws Exception {
        this(port, new File("stubs/server/data"));
    }

    public SignInServer(int port, File dataDir) throws Exception {
        apps = load(new File(dataDir, "apps.json"), "appId");
        users = load(new File(dataDir, "users.json"), "name");
        cards = load(new File(dataDir, "cards.json"), "sn");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/uas/", this::handle);
    }

    public SignInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port, default 18443] [data directory, default stubs/server/data]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        new SignInServer(port, new File(args.length > 1 ? args[1] : "stubs/server/data")).start();
        System.out.println("Stand-in sign-in server on https://localhost:" + port);
    }

    private static Map<String, JsonObject> load(File file, String key) throws Exception {
        Map<String, JsonObject> map = new HashMap<>();
        if (file.exists()) {
            for (JsonElement e : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
            }
        }
        return map;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        JsonObject out = new JsonObject();
        try {
            JsonObject in = "POST".equals(ex.getRequestMethod())
                    ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            out.add("info", answer(ex.getRequestURI().getPath(), in));
            out.addProperty("isSuccess", true);
        } catch (Fail f) {
            JsonObject err = new JsonObject();
            err.addProperty("errCode", f.code);
            err.addProperty("desc", f.getMessage());
            out.add("info", err);
            out.addProperty("isSuccess", false);
        }
        byte[] body = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JsonObject answer(String path, JsonObject in) {
        String[] p = path.split("/");
        if (path.equals("/uas/challenge")) {
            JsonObject out = new JsonObject();
            String challenge = token(16);
            int index = challengeIndex.incrementAndGet();
            challenges.put(challenge, index);
            out.addProperty("challengeStr", challenge);
            out.addProperty("index", index);
            return out;
        } else if (path.equals("/uas/authmode")) {
            return authMode(checkApp(in));
        } else if (path.equals("/uas/authcode")) {
            checkApp(in);
            Session session = sessions.get(str(in, "sessionId"));
            if (session == null || session.until() < System.currentTimeMillis()) {
                sessions.remove(str(in, "sessionId"));
                throw new Fail(16919, "session expired or unknown");
            }
            sessions.put(str(in, "sessionId"), new Session(session.user(), System.currentTimeMillis() + SESSION_MS));
            JsonObject out = new JsonObject();
            out.addProperty("code", token(16));
            out.addProperty("state", str(in, "state"));
            out.addProperty("expires_in", EXPIRES_IN);
            return out;
        } else if (path.equals("/uas/login")) {
            checkApp(in);
            Integer index = challenges.remove(str(in, "challenge"));
            if (index == null || !index.toString().equals(str(in, "index"))) {
                throw new Fail(16900, "challenge invalid");
            }
            return "1".equals(str(in, "authMode")) ? cardLogin(in) : passwordLogin(in);
        } else if (path.equals("/uas/login/authorize")) {
            checkApp(in);
            String user = authorizeIds.get(str(in, "authorizeId"));
            if (user == null) {
                throw new Fail(16929, "invalid_authorize_id");
            }
            return loginAnswer(in, users.get(user), str(in, "authorizeId"));
        } else if (p.length == 5 && p[2].equals("apps") && p[4].equals("authmode")) {
            return authMode(app(p[3]));
        } else if (p.length == 5 && p[2].equals("apps") && p[4].equals("pkgsign")) {
            JsonObject app = app(p[3]);
            if (!str(app, "appPackageName").equals(str(in, "pkgName"))) {
                throw new Fail(16898, "package name mismatch");
            }
            if (!str(app, "appCertFingerprint").equals(str(in, "pkgSign"))) {
                throw new Fail(16899, "certificate fingerprint mismatch");
            }
            return new JsonObject();
        }
        throw new Fail(16387, "unknown request " + path);
    }

    private JsonObject passwordLogin(JsonObject in) {
        JsonObject user = users.get(str(in, "uname"));
        byte[] pwd;
        try {
            pwd = Base64.getDecoder().decode(str(in, "pwd"));
        } catch (IllegalArgumentException e) {
            pwd = new byte[0];
        }
        // One block of UserPwdEncryptUtil's 512-bit RSA key; its private half isn't here to decrypt it.
        if (user == null || pwd.length != 64) {
            throw new Fail(16916, "wrong user name or password");
        }
        return loginAnswer(in, user, token(16));
    }

    private JsonObject cardLogin(JsonObject in) {
        JsonObject card = cards.get(str(in, "sn"));
        if (card == null) {
            throw new Fail(16918, "card unknown");
        }
        if (!str(in, "uname").isEmpty() && !str(in, "uname").equals(str(card, "user"))) {
            throw new Fail(16917, "card of another user");
        }
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ECPublicKeyParameters(x9.getCurve().decodePoint(Hex.decode(str(card, "publicKey"))),
                new ECDomainParameters(x9)));
        byte[] challenge = str(in, "challenge").getBytes(StandardCharsets.UTF_8);
        signer.update(challenge, 0, challenge.length);
        boolean verified;
        try {
            verified = signer.verifySignature(Base64.getDecoder().decode(str(in, "signature")));
        } catch (IllegalArgumentException e) {
            verified = false;
        }
        if (!verified) {
            throw new Fail(16902, "signature verification failed");
        }
        JsonObject out = loginAnswer(in, users.get(str(card, "user")), token(16));
        out.addProperty("sn", str(card, "sn"));
        return out;
    }

    /** A code (or, for response_type token, an access and id token) and the user's fields. */
    private JsonObject loginAnswer(JsonObject in, JsonObject user, String authorizeId) {
        JsonObject out = new JsonObject();
        if ("token".equals(str(in, "response_type"))) {
            out.addProperty("access_token", token(32));
            out.addProperty("id_token", token(32));
        } else {
            out.addProperty("code", token(16));
        }
        out.addProperty("state", str(in, "state"));
        out.addProperty("expires_in", EXPIRES_IN);
        out.addProperty("sub", str(user, "sub"));
        out.addProperty("userName", str(user, "name"));
        out.addProperty("nickname", str(user, "nickname"));
        out.add("idpId", user.get("idpId"));
        String sessionId = token(16);
        sessions.put(sessionId, new Session(str(user, "name"), System.currentTimeMillis() + SESSION_MS));
        authorizeIds.put(authorizeId, str(user, "name"));
        out.addProperty("sessionId", sessionId);
        out.addProperty("authorizeId", authorizeId);
        return out;
    }

    /** The app of appId (a binder call) or of client_id with the link's redirect_uri and response_type. */
    private JsonObject checkApp(JsonObject in) {
        boolean link = in.has("client_id");
        JsonObject app = app(str(in, link ? "client_id" : "appId"));
        if (link && !str(in, "redirect_uri").equals(str(app, "redirectUri"))) {
            throw new Fail(16920, "redirect_uri mismatch");
        }
        if (link && !str(in, "response_type").matches("code|token")) {
            throw new Fail(16928, "response_type mismatch");
        }
        if (!"openid".equals(str(in, "scope"))) {
            throw new Fail(16921, "invalid scope");
        }
        return app;
    }

    private JsonObject app(String appId) {
        JsonObject app = apps.get(appId);
        if (app == null) {
            throw new Fail(16897, "app not registered");
        }
        return app;
    }

    private static JsonObject authMode(JsonObject app) {
        JsonObject out = app.deepCopy();
        out.remove("appId");
        out.remove("redirectUri");
        return out;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Hex.toHexString(b);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
