/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access tokens: JWTs signed HS256 whose payload carries userId. make() writes one, check() gives the
 * AUTHEN status code the client's AuthenHandler knows (0 = good).
 */
public final class Tokens {

    public static final int MISSING = 1;
    public static final int UNDECODABLE = 2;
    public static final int BAD_FORMAT = 3;
    public static final int NOT_HS256 = 4;
    public static final int EXPIRED = 6;
    public static final int NO_USER_ID = 7;
    public static final int BAD_SIGNATURE = 10;

    private Tokens() {
    }

    /**
     * A token for userId that expires expirySeconds from now (a negative value gives an expired one).
     * extraClaims (may be null) go into the payload as well, e.g. displayName, chatAgent, projectId.
     */
    public static String make(String secret, String userId, long expirySeconds, JSONObject extraClaims) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject();
            if (extraClaims != null) {
                for (Iterator<String> keys = extraClaims.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    payload.put(key, extraClaims.get(key));
                }
            }
            payload.put("userId", userId);
            payload.put("iat", now);
            payload.put("exp", now + expirySeconds);
            String signed = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString())
                    + "." + encode(payload.toString());
            return signed + "." + sign(secret, signed);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The AUTHEN status of a token: 1 missing, 3 not three parts, 2 a part that is not Base64 JSON,
     * 4 not HS256, 10 bad signature, 6 expired, 7 no userId, else 0.
     */
    public static int check(String secret, String token) {
        if (token == null || token.isEmpty()) {
            return MISSING;
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return BAD_FORMAT;
        }
        JSONObject header = decode(parts[0]);
        JSONObject payload = decode(parts[1]);
        if (header == null || payload == null) {
            return UNDECODABLE;
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return NOT_HS256;
        }
        byte[] expected = sign(secret, parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[2].replace('+', '-').replace('/', '_').replace("=", "")
                .getBytes(StandardCharsets.US_ASCII))) {
            return BAD_SIGNATURE;
        }
        if (payload.has("exp") && payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            return EXPIRED;
        }
        if (payload.optString("userId").isEmpty()) {
            return NO_USER_ID;
        }
        return 0;
    }

    /**
     * The payload of a token, or null when it cannot be read.
     */
    public static JSONObject claims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        return parts.length == 3 ? decode(parts[1]) : null;
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject decode(String part) {
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(part.replace('+', '-').replace('/', '_'));
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException ex) {
            return null;
        }
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
        } catch (java.security.GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Prints a token: {@code java server.Tokens <secret> <userId> [expirySeconds] [extra claims JSON]}.
     */
    public static void main(String[] args) throws JSONException {
        if (args.length < 2) {
            System.err.println("usage: server.Tokens <secret> <userId> [expirySeconds] [extraClaimsJson]");
            System.exit(2);
        }
        long expiry = args.length > 2 ? Long.parseLong(args[2]) : 24 * 3600;
        System.out.println(make(args[0], args[1], expiry, args.length > 3 ? new JSONObject(args[3]) : null));
    }
}
