// Helpers shared by the stand-in servers (they stand in for nothing themselves): the signature that the app's ApiClient
// puts on its requests, checked with the app's API keys (by default its placeholder key resources).
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ApiClient.executeSecureRequest adds apiPublicKey, requestTimestamp (epoch ms) and requestAction
 * (the lower-cased last path segment) to the parameters, then signs every parameter but
 * requestSignature: the names sorted, joined as "name=value" with ",", and signed with
 * HMAC-SHA256 keyed by the UTF-8 bytes of the MD5 hex (lower case) of the private key, written as
 * lower-case hex (the janoside Md5Hasher and HmacSha256Signer).
 */
public final class ApiSignature {

    /** How far a request's timestamp may be from the server's clock. */
    public static final long MaxClockSkewMillis = 15 * 60 * 1000;

    /** Where the app's key resources are, from the project root. */
    public static final String DefaultKeyResources = "src/main/res/values/android_api_keys.xml";

    private final String publicKey;
    private final String privateKey;

    public ApiSignature(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * The keys as ApiClient builds them from the string resources: segment 6 decrypted with
     * segments 5 down to 1 (x_data_aapuk_* for the public key, x_data_aapk_* for the private one).
     */
    public static ApiSignature fromAppResources(Path keyResources) throws Exception {
        Map<String, String> strings = readStringResources(keyResources);

        return new ApiSignature(keyFromSegments(strings, "x_data_aapuk_"), keyFromSegments(strings, "x_data_aapk_"));
    }

    public static ApiSignature fromAppResources() throws Exception {
        return fromAppResources(Path.of(DefaultKeyResources));
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * The requestSignature for the parameters (requestSignature itself is left out).
     */
    public String sign(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(parameters).entrySet()) {
            if (entry.getKey().equals("requestSignature")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }

        return hmacSha256Hex(sb.toString(), md5Hex(privateKey));
    }

    /**
     * Null when the request is signed as ApiClient signs it for this path, otherwise why not.
     */
    public String check(String path, Map<String, String> parameters, long nowMillis) {
        String signature = parameters.get("requestSignature");
        if (signature == null) {
            return "The request is not signed.";
        }

        if (!publicKey.equals(parameters.get("apiPublicKey"))) {
            return "Unknown API key.";
        }

        String expectedAction = path.substring(path.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.US);
        if (!expectedAction.equals(parameters.get("requestAction"))) {
            return "The request action does not match the path.";
        }

        long timestamp;
        try {
            timestamp = Long.parseLong(parameters.get("requestTimestamp"));
        } catch (NumberFormatException e) {
            return "The request has no valid timestamp.";
        }
        if (Math.abs(nowMillis - timestamp) > MaxClockSkewMillis) {
            return "The request timestamp is too far from the server's time.";
        }

        byte[] expected = sign(parameters).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            return "Invalid request signature.";
        }

        return null;
    }

    private static String keyFromSegments(Map<String, String> strings, String prefix) {
        String key = required(strings, prefix + 6);
        for (int i = 5; i >= 1; i--) {
            key = decrypt(required(strings, prefix + i), key);
        }
        return key;
    }

    /**
     * What the app's com.janoside.security.encryption.XorEncryptor does: it is a pass-through
     * (the project keeps no real key), so the data comes back unchanged.
     */
    private static String decrypt(String segment, String data) {
        return data;
    }

    private static String required(Map<String, String> strings, String name) {
        String value = strings.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No string resource " + name);
        }
        return value;
    }

    private static Map<String, String> readStringResources(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        Document document;
        try (var in = Files.newInputStream(file)) {
            document = factory.newDocumentBuilder().parse(in);
        }

        Map<String, String> strings = new HashMap<>();
        NodeList nodes = document.getElementsByTagName("string");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            // aapt trims an unquoted string's surrounding white space.
            strings.put(element.getAttribute("name"), element.getTextContent().trim());
        }
        return strings;
    }

    private static String md5Hex(String input) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha256Hex(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
