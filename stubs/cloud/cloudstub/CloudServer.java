/*
 * Stand-in for the vendor's cloud service (sign-in and upload of readings), which cannot be had
 * here. It computes every answer from the request:
 *   POST /SDK/v1/getSDKAuth  checks the access key and the request's signature, then issues a token,
 *                            its expiry (epoch seconds) and a 16-character AES session key.
 *   POST /SDK/v1/sendData    checks the token and the signature, decrypts msgData with the token's
 *                            session key and prints each reading.
 * Start: java stubs/cloud/cloudstub/CloudServer.java <port> <accessKey> <secretKey>
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    private static final long TOKEN_LIFETIME_SECONDS = 7200;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final String accessKey;
    private final String secretKey;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** token -> {session key, expiry in epoch seconds} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final List<String> readings = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        CloudServer cloud = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("cloud stand-in on http://localhost:" + cloud.getPort() + "/SDK/v1/");
    }

    public static CloudServer start(int port, String accessKey, String secretKey) throws IOException {
        return new CloudServer(port, accessKey, secretKey);
    }

    private CloudServer(int port, String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/SDK/v1/getSDKAuth", exchange -> answer(exchange, auth(body(exchange))));
        server.createContext("/SDK/v1/sendData", exchange -> answer(exchange, sendData(body(exchange))));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every reading decrypted so far, as the JSON object that the library sent. */
    public List<String> getReadings() {
        return readings;
    }

    public void stop() {
        server.stop(0);
    }

    private String auth(String request) {
        if (!accessKey.equals(field(request, "accessKey"))) {
            return status("01", "unknown access key");
        }
        if (!signatureValid(request, "timeStamp", "randomNumber", "deviceId", "deviceType", "accessKey", "phoneId")) {
            return status("02", "bad signature");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        StringBuilder sessionKey = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sessionKey.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        String expire = String.valueOf(System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS);
        sessions.put(token, new String[]{sessionKey.toString(), expire});
        return "{\"statusCode\":\"00\",\"accessToken\":\"" + token + "\",\"accessTokenExpire\":\"" + expire
                + "\",\"sessionKey\":\"" + sessionKey + "\"}";
    }

    private String sendData(String request) {
        String[] session = sessions.get(String.valueOf(field(request, "accessToken")));
        if (!accessKey.equals(field(request, "accessKey")) || session == null
                || Long.parseLong(session[1]) < System.currentTimeMillis() / 1000) {
            return status("03", "unknown or expired token");
        }
        if (!signatureValid(request, "timeStamp", "randomNumber", "accessToken", "accessKey", "phoneId")) {
            return status("02", "bad signature");
        }
        String body;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session[0].getBytes(StandardCharsets.UTF_8), "AES"));
            body = new String(cipher.doFinal(Base64.getDecoder().decode(field(request, "msgData"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return status("04", "msgData does not decrypt: " + e);
        }
        Matcher datas = Pattern.compile("\\{[^{}]*\\}").matcher(body.substring(body.indexOf('[') + 1));
        List<String> got = new ArrayList<>();
        while (datas.find()) {
            got.add(datas.group());
        }
        if (!String.valueOf(got.size()).equals(field(body, "glucoseDataCount"))) {
            return status("05", "glucoseDataCount does not match the readings");
        }
        for (String reading : got) {
            System.out.println("reading: " + reading);
        }
        readings.addAll(got);
        return status("00", "ok");
    }

    /** The signature is HMAC-SHA256 under the secret key of the named values, sorted and joined. */
    private boolean signatureValid(String request, String... names) {
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = field(request, names[i]);
            if (values[i] == null) {
                return false;
            }
        }
        Arrays.sort(values);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(String.join("", values).getBytes(StandardCharsets.UTF_8)));
            return expected.equals(field(request, "signature"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The string value of the first member of that name in a JSON text, unescaped. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String status(String code, String message) {
        return "{\"statusCode\":\"" + code + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
