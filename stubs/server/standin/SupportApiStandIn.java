// Stand-in for the game's support API server: the signed requests of the app's ApiClient (/api/log,
// /api/checkAdvertiserApp), checked against the app's API keys and kept in memory, the default user images
// (/getDefaultUserImage), the caller's country and region (/getGeoLocation, the connection's address looked up in the
// table stubs/server/geolocation.csv) and static pages (/getStaticContent, requestType R gives R.html from the pages
// folder, the app's own src/main/assets). The app reaches it at the AppConfig keys SupportApiHost/SupportApiPort
// through the JVM's hosts file and trust store (see README), never through an address in the code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * A single context on "/" hands every exchange to handle, which reads the parameters, picks a
 * branch by path and closes the exchange in all cases; an uncaught RuntimeException becomes a 500
 * JSON error. Signed requests are checked while holding the instance lock, so the signature check,
 * the replay set and the lists read by the synchronized getters change together. The reply is sent
 * after the lock is released, and the getters return copies. Call start after construction, and
 * stop to shut the server down at once.
 */
public class SupportApiStandIn {

    public static final int DefaultPort = 9443;

    /** Rows of address,countryCode,region after a header line. */
    private static final Path GeoLocationTable = Path.of("stubs/server/geolocation.csv");
    private static final Path StaticContentPages = Path.of("src/main/assets");

    private static final String Base58Alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private final HttpsServer server;
    private final ApiSignature apiSignature;
    private final Clock clock;

    // Guarded by this.
    private final List<Map<String, String>> acceptedRequests = new ArrayList<>();
    private final List<Map<String, String>> logEntries = new ArrayList<>();
    private final Set<String> usedSignatures = new HashSet<>();
    private int rejectedRequestCount;

    /**
     * Serves on the port with the key pair of the PKCS12 key store, checking signatures with the
     * given keys and timestamps against the clock.
     */
    public SupportApiStandIn(int port, String keyStorePath, String keyStorePassword, ApiSignature apiSignature, Clock clock) throws Exception {
        this.apiSignature = apiSignature;
        this.clock = clock;

        server = StandInHttp.createServer(port, keyStorePath, keyStorePassword);
        server.createContext("/", this::handle);
    }

    /**
     * The build's key store (target/standin/standin.p12, or the standin.keyStore property) and the
     * app's placeholder keys (src/main/res/values/android_api_keys.xml).
     */
    public SupportApiStandIn(int port) throws Exception {
        this(port, StandInHttp.defaultKeyStorePath(), StandInHttp.defaultKeyStorePassword(), ApiSignature.fromAppResources(), Clock.systemUTC());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every accepted signed request's parameters with "path" added, oldest first.
     */
    public synchronized List<Map<String, String>> getAcceptedRequests() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> request : acceptedRequests) {
            copy.add(new LinkedHashMap<>(request));
        }
        return copy;
    }

    /**
     * The accepted /api/log requests as {category, data}, the data decoded from its
     * "gzb58_" form (gzip, then Base58), oldest first.
     */
    public synchronized List<Map<String, String>> getLogEntries() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> entry : logEntries) {
            copy.add(new LinkedHashMap<>(entry));
        }
        return copy;
    }

    public synchronized int getRejectedRequestCount() {
        return rejectedRequestCount;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> parameters = StandInHttp.readParameters(exchange);

            if (path.equals("/getDefaultUserImage")) {
                serveDefaultUserImage(exchange, parameters);
            } else if (path.equals("/getGeoLocation")) {
                serveGeoLocation(exchange);
            } else if (path.equals("/getStaticContent")) {
                serveStaticContent(exchange, parameters);
            } else if (path.equals("/api/log") || path.equals("/api/checkAdvertiserApp")) {
                serveSignedRequest(exchange, path, parameters);
            } else {
                StandInHttp.sendJson(exchange, 404, StandInHttp.errorReply("Unknown endpoint " + path + "."));
            }
        } catch (RuntimeException e) {
            StandInHttp.sendJson(exchange, 500, StandInHttp.errorReply("Server error: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void serveSignedRequest(HttpExchange exchange, String path, Map<String, String> parameters) throws IOException {
        int status;
        Map<String, Object> reply = new LinkedHashMap<>();

        synchronized (this) {
            String rejection = apiSignature.check(path, parameters, clock.millis());
            if (rejection == null && !usedSignatures.add(parameters.get("requestSignature"))) {
                rejection = "The request was already received.";
            }

            String logData = null;
            if (rejection == null && path.equals("/api/log")) {
                try {
                    logData = decodeLogData(parameters.get("data"));
                } catch (IllegalArgumentException | IOException e) {
                    rejection = "The log data is not in the gzb58_ form: " + e.getMessage();
                }
                if (rejection == null && parameters.get("category") == null) {
                    rejection = "The log has no category.";
                }
            }

            if (rejection == null && path.equals("/api/checkAdvertiserApp") && parameters.get("googlePlayUniqueId") == null) {
                rejection = "No googlePlayUniqueId given.";
            }

            if (rejection != null) {
                rejectedRequestCount++;
                status = rejection.startsWith("Invalid request signature") || rejection.startsWith("Unknown API key") || rejection.startsWith("The request is not signed") ? 403 : 400;
                reply.put("errorMessage", rejection);
            } else {
                Map<String, String> accepted = new LinkedHashMap<>(parameters);
                accepted.put("path", path);
                acceptedRequests.add(accepted);

                if (logData != null) {
                    Map<String, String> entry = new LinkedHashMap<>();
                    entry.put("category", parameters.get("category"));
                    entry.put("data", logData);
                    logEntries.add(entry);
                }

                status = 200;
                reply.put("success", Boolean.TRUE);
            }
        }

        StandInHttp.sendJson(exchange, status, reply);
    }

    private void serveDefaultUserImage(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        long userId;
        int size;
        try {
            userId = Long.parseLong(parameters.get("imageUserId"));
            size = Integer.parseInt(parameters.get("size"));
        } catch (NumberFormatException e) {
            StandInHttp.sendJson(exchange, 400, StandInHttp.errorReply("imageUserId and size must be numbers."));
            return;
        }

        StandInHttp.send(exchange, 200, "image/png", StandInHttp.userImagePng(userId, size));
    }

    private void serveGeoLocation(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();

        for (String line : Files.readAllLines(GeoLocationTable, StandardCharsets.UTF_8)) {
            String[] row = line.split(",");
            if (row.length == 3 && row[0].trim().equals(address)) {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("countryCode", row[1].trim());
                reply.put("region", row[2].trim());
                StandInHttp.sendJson(exchange, 200, reply);
                return;
            }
        }

        StandInHttp.sendJson(exchange, 404, StandInHttp.errorReply("No geolocation for " + address + "."));
    }

    private void serveStaticContent(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        Path pages = StaticContentPages.toAbsolutePath().normalize();
        Path page = pages.resolve(parameters.get("requestType") + ".html").normalize();

        if (page.getParent().equals(pages) && Files.isRegularFile(page)) {
            StandInHttp.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
        } else {
            StandInHttp.sendJson(exchange, 404, StandInHttp.errorReply("Unknown requestType " + parameters.get("requestType") + "."));
        }
    }

    /**
     * The inverse of the janoside GzipBase58StringEncoder, after the "gzb58_" prefix.
     */
    static String decodeLogData(String data) throws IOException {
        if (data == null || !data.startsWith("gzb58_")) {
            throw new IllegalArgumentException("no gzb58_ prefix");
        }
        String base58 = data.substring("gzb58_".length());

        BigInteger number = BigInteger.ZERO;
        int leadingZeros = 0;
        boolean leading = true;
        for (char c : base58.toCharArray()) {
            int digit = Base58Alphabet.indexOf(c);
            if (digit < 0) {
                throw new IllegalArgumentException("'" + c + "' is not a Base58 digit");
            }
            if (leading && digit == 0) {
                leadingZeros++;
            } else {
                leading = false;
            }
            number = number.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }

        byte[] magnitude = number.signum() == 0 ? new byte[0] : number.toByteArray();
        int signByte = (magnitude.length > 0 && magnitude[0] == 0) ? 1 : 0;
        byte[] bytes = new byte[leadingZeros + magnitude.length - signByte];
        System.arraycopy(magnitude, signByte, bytes, leadingZeros, magnitude.length - signByte);

        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Arguments: [port, default 9443] [the app's key resources, default
     * src/main/res/values/android_api_keys.xml]; the key store comes from the standin.keyStore and
     * standin.keyStorePassword properties.
     */
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DefaultPort;
        Path keyResources = Path.of((args.length > 1) ? args[1] : ApiSignature.DefaultKeyResources);

        new SupportApiStandIn(port, StandInHttp.defaultKeyStorePath(), StandInHttp.defaultKeyStorePassword(),
                ApiSignature.fromAppResources(keyResources), Clock.systemUTC()).start();
        System.out.println("Support API stand-in on port " + port + " (keys from " + keyResources + ")");
    }
}
