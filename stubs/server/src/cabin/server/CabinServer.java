/*
 * A loopback test server with one public port: each connection's request line is read and the
 * connection is piped either to a Java-WebSocket broadcaster that speaks SockJS framing around
 * STOMP, or to a JDK HttpServer whose handle method answers every other path. HTTP answers are
 * built per request from the JSON files, theme, pages and assets in the data folder, with
 * "{server}" taken from the request's Host header. Tests change behaviour through the setters and
 * read back request counts, playback events and PA receipts. Crew endpoints publish STOMP MESSAGE
 * frames to whoever subscribed to the topics the configuration names. An optional HTTPS pairing
 * server keeps pairings in memory and moves them from pending to accepted, cancelled or unpaired
 * through crew.
 */
package cabin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands for the cabin content server the app talks to. It serves the catalogue in a data folder
 * (catalogue.json, media.json, theme/, pages/, webclient/) on a free loopback port and computes every answer
 * from the request and that folder. In the data's JSON, "{server}" stands for "http://" plus the
 * host the request was sent to.
 */
public class CabinServer {
    /**
     * Matched against the path after "/api/branding/", e.g. "tsc.theme.android.phone.hdpi.zip";
     * every tablet/phone and density pair gets the same zip, because themeZip ignores the name.
     */
    private static final String THEME_ZIP = "tsc\\.theme\\.android\\.(tablet|phone)\\.(ldpi|mdpi|hdpi|xhdpi|xxhdpi|xxxhdpi)\\.zip";

    /**
     * One mapper shared by all threads for reading the data files and writing every JSON answer
     * and STOMP body; Jackson's ObjectMapper may be shared once it is configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Types handled as series: in a collection they go under _embedded.mediacollections, their
     * self link uses /api/series/, and catalogueItem answers them only for a series/ request.
     */
    private static final List<String> SERIES = Arrays.asList("SingleEpisode", "BoxedEpisode");
    /** How the pairing server names itself in the URIs it hands out; the app's rewriter swaps in PairingDomain's port. */
    private static final String LINK = "https://link.cabin.example:11015";

    /**
     * The files here are read again on each request, so edits to the data take effect without a
     * restart.
     */
    private final File dataDir;
    /**
     * The internal HTTP server on its own loopback port; clients reach it only through front,
     * which forwards the raw bytes.
     */
    private final HttpServer http;
    /**
     * Runs the HTTP and HTTPS exchanges, the accept loop and two pipe tasks per forwarded
     * connection; daemon threads keep a server that was never stopped from holding the JVM open.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cabin-server");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed "METHOD path" with the path but no query; handle, pairing and a STOMP SEND to
     * /pa/receipt all count here.
     */
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * "" means no password; otherwise the 32-digit lowercase MD5 hex of the plain text, answered
     * as password_hash.
     */
    private volatile String passwordHash = "";
    private volatile boolean ready = true;
    private volatile String latestAppVersion = "2.0.69";
    private volatile String[] apiVersions = {"1.0", "2.0", "2.1"};
    private volatile String currentLanguage;
    private volatile String lastConfigurationBody;
    private volatile boolean homePages = true;
    /**
     * Every opaque_user_id handed out. expireSessions copies them into expired, so ids issued
     * afterwards are not refused.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> expired = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> playbackEvents = new CopyOnWriteArrayList<Map<String, Object>>();
    /**
     * Used only when above 0; otherwise the configuration keeps the data's
     * player_heartbeat_duration.
     */
    private volatile int playerHeartbeat;
    private volatile boolean tokensFailing;
    private volatile boolean emptyTokens;
    private volatile boolean pdfDownloadsFail;
    private volatile String latePaths;
    private volatile long lateMs;
    /**
     * The public port: port() and host() report it, and clients send both HTTP and the broadcast
     * websocket to it.
     */
    private final ServerSocket front;
    private final Broadcaster broadcaster;
    /**
     * Sends the SockJS heartbeat frame "h" to every broadcast connection, first after 25 seconds
     * and then every 25 seconds.
     */
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cabin-server-heartbeat");
        t.setDaemon(true);
        return t;
    });
    private final List<Map<String, Object>> paReceipts = new CopyOnWriteArrayList<Map<String, Object>>();
    /**
     * Running message-id for every MESSAGE frame across all connections and topics, starting at 1.
     */
    private final AtomicInteger messageIds = new AtomicInteger();
    private volatile boolean decompression;
    private volatile boolean paInterrupt;
    /**
     * "" while PA is off; while on, the zones query value, or "-1" when none was given.
     */
    private volatile String paZones = "";
    /**
     * null uses the catalogue's pa_zones_topic; once set, it wins both in configuration answers
     * and in topic().
     */
    private volatile String paZonesTopic;
    /**
     * Page name (the path after "/pages/") to {status, delayMs}; a page without an entry is served
     * from its file without delay.
     */
    private final Map<String, long[]> pageAnswers = new ConcurrentHashMap<String, long[]>();
    /**
     * null until startPairing; the pairing part listens here directly, not behind front.
     */
    private HttpsServer https;
    /**
     * Keyed by the 8-character id cut from a random UUID; several pairings may share a code, since
     * each POST /pairings adds one.
     */
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<String, Pairing>();

    /** A pairing asked for with a code: pending until the seat accepts or cancels it, then unpaired. */
    private static class Pairing {
        String id;
        String token;
        String code;
        String seatId;
        String seatZone;
        /**
         * Changed by crew on other threads than the pairing requests that read it, hence volatile;
         * the values are pending, accepted, cancelled and unpaired.
         */
        volatile String state = "pending";
    }

    /**
     * The order matters: http must listen and the broadcaster must have started before route can
     * ask for their ports, so the constructor waits up to 5 seconds for onStart; front opens only
     * after both.
     */
    private CabinServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        broadcaster = new Broadcaster();
        broadcaster.start();
        try {
            // Java-WebSocket knows the bound port of a port-0 server only after it starts, which
            // is why route must not run before this.
            broadcaster.started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(this::accept);
        heartbeat.scheduleAtFixedRate(() -> {
            for (WebSocket c : broadcaster.getConnections()) {
                c.send("h");
            }
        }, 25, 25, TimeUnit.SECONDS);
    }

    /** Starts on a free loopback port with the data folder stubs/server/data of the working directory. */
    public static CabinServer start() throws IOException {
        // The path is relative to the working directory.
        return start(new File("stubs/server/data"));
    }

    public static CabinServer start(File dataDir) throws IOException {
        return new CabinServer(dataDir);
    }

    /** Starts the server (data folder: the first argument, else the default) and prints its host. */
    public static void main(String[] args) throws IOException {
        System.out.println((args.length > 0 ? start(new File(args[0])) : start()).host());
    }

    /**
     * The front port, not the internal HTTP or broadcaster port.
     */
    public int port() { return front.getLocalPort(); }

    /** The app's host string: host[:port][/path] without scheme. */
    public String host() {
        return "127.0.0.1:" + port() + "/api";
    }

    /**
     * Starts the pairing part on its own HTTPS port with the pinned certificate and its key. Called
     * inside a test (not before the class): the TLS context takes the security providers in place then.
     */
    public synchronized void startPairing() throws Exception {
        // Idempotent: a second call leaves the running HTTPS server in place.
        if (https == null) {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(pairingTls()));
            https.setExecutor(pool);
            https.createContext("/", this::pairing);
            https.start();
        }
    }

    /** rave.config's PairingDomain for the pairing part, or null while it doesn't run. */
    public String pairingDomain() {
        // The host name is the one LINK uses; only the port is the real HTTPS port.
        return https == null ? null : "link.cabin.example:" + https.getAddress().getPort();
    }

    /**
     * The cabin crew's side: "accept" or "cancel" the pending pairing of a code, or "unpair" a seat.
     * True when that pairing is now in the state asked for.
     */
    public boolean crew(String action, String codeOrSeat) {
        // Any action but "accept" or "cancel" aims at "unpaired". E.g. accept of code "123456"
        // moves a pending pairing to accepted and gives true; a repeat finds it accepted already
        // and still gives true; cancel after that changes nothing and gives false unless another
        // pairing with that code is still pending.
        String target = action.equals("accept") ? "accepted" : action.equals("cancel") ? "cancelled" : "unpaired";
        for (Pairing p : pairings.values()) {
            // unpair looks up by seat and skips pending pairings; accept and cancel look up by
            // code in any state.
            if (action.equals("unpair") ? codeOrSeat.equals(p.seatId) && !p.state.equals("pending") : codeOrSeat.equals(p.code)) {
                // Only the expected state moves: pending for accept or cancel, accepted for
                // unpair.
                if (p.state.equals(action.equals("unpair") ? "accepted" : "pending")) {
                    p.state = target;
                }
                // Returns at the first matching pairing now in the target state, so an
                // already-unpaired seat also gives true.
                if (p.state.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closing front first makes accept throw and its loop end; shutdownNow at the end interrupts
     * the pipe tasks and any request still sleeping in handle.
     */
    public void stop() {
        try {
            front.close();
            broadcaster.stop(500);
        } catch (IOException | InterruptedException e) {
            // stopping anyway
        }
        heartbeat.shutdownNow();
        if (https != null) {
            https.stop(0);
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** The requests on the public port: the SockJS websocket transport goes to the broadcaster, the rest to HTTP. */
    private void accept() {
        // Ends when accept throws, as it does once stop has closed front.
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> route(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The request line is read one byte at a time up to its newline, so no byte after it is taken
     * from the stream; that line is written to the chosen back end first and everything else is
     * piped through unchanged.
     */
    private void route(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                line.write(b);
                if (b == '\n') {
                    break;
                }
            }
            // ISO-8859-1 maps each byte to one char. Only GETs under /api/broadcast/ (the SockJS
            // websocket transport) go to the broadcaster.
            boolean socket = line.toString("ISO-8859-1").startsWith("GET /api/broadcast/");
            try (Socket back = new Socket("127.0.0.1", socket ? broadcaster.getPort() : http.getAddress().getPort())) {
                back.getOutputStream().write(line.toByteArray());
                // The client-to-server direction runs on a pool thread while this thread copies
                // the answer back; leaving the try closes both sockets once the answer side ends.
                pool.execute(() -> pipe(in, back));
                pipe(back.getInputStream(), c);
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    /**
     * Copies until end of stream; shutdownOutput then passes the half-close on, so the other side
     * sees the end while the reverse direction can still run.
     */
    private static void pipe(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
                to.getOutputStream().flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** The broadcaster: SockJS's websocket transport carrying STOMP; subscriptions by id per connection. */
    private final class Broadcaster extends WebSocketServer {
        /**
         * Counted down by onStart; the constructor waits on it.
         */
        final CountDownLatch started = new CountDownLatch(1);

        Broadcaster() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Per connection: subscription id to destination. A ConcurrentHashMap, because publish
            // and subscribers read it on HTTP threads while STOMP frames change it on the
            // websocket thread.
            conn.setAttachment(new ConcurrentHashMap<String, String>());
            // The SockJS open frame, sent before any STOMP traffic.
            conn.send("o");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                // A SockJS client frame is a JSON array of strings, each one STOMP frame; text
                // that is not JSON makes readTree throw and the message is dropped.
                for (JsonNode frame : JSON.readTree(message)) {
                    stomp(conn, frame.asText());
                }
            } catch (IOException e) {
                // not SockJS
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
        }
    }

    /** One STOMP frame: headers split at their first colon, the body up to the NUL; SUBSCRIBE may come before CONNECT. */
    private void stomp(WebSocket conn, String frame) throws IOException {
        // E.g. "SUBSCRIBE\nid:sub-0\ndestination:/topic/x\n\n\0" is cut at the NUL, the head
        // splits into the command and two headers, and the body is "".
        int nul = frame.indexOf('\0');
        frame = nul < 0 ? frame : frame.substring(0, nul);
        int split = frame.indexOf("\n\n");
        String[] head = (split < 0 ? frame : frame.substring(0, split)).split("\n");
        String body = split < 0 ? "" : frame.substring(split + 2);
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            if (colon > 0) {
                // putIfAbsent keeps the first of a repeated header; a value keeps everything after
                // the first colon, so "destination:/a:b" gives "/a:b".
                headers.putIfAbsent(head[i].substring(0, colon), head[i].substring(colon + 1));
            }
        }
        Map<String, String> subscriptions = conn.getAttachment();
        switch (head[0]) {
            case "CONNECT":
            case "STOMP":
                // heart-beat 0,0 turns off STOMP heartbeats; the SockJS "h" frames keep the
                // connection alive.
                conn.send(sockJs("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n"));
                break;
            case "SUBSCRIBE":
                // A SUBSCRIBE without destination is stored as "", which publish never matches.
                subscriptions.put(headers.get("id"), headers.getOrDefault("destination", ""));
                break;
            case "UNSUBSCRIBE":
                subscriptions.remove(headers.get("id"));
                break;
            case "SEND":
                if ("/pa/receipt".equals(headers.get("destination"))) {
                    // The count rises before the body is parsed, so a body that is not JSON still
                    // counts, then throws and is dropped in onMessage.
                    counts.computeIfAbsent("SEND /pa/receipt", k -> new AtomicInteger()).incrementAndGet();
                    paReceipts.add(JSON.readValue(body, Map.class));
                }
                break;
            case "DISCONNECT":
                subscriptions.clear();
                break;
            default:
                break;
        }
    }

    /** A SockJS message frame holding one STOMP frame; JSON escapes its newlines and the closing NUL. */
    private static String sockJs(String stomp) throws IOException {
        return "a" + JSON.writeValueAsString(new String[] {stomp + "\0"});
    }

    /** Sends the body as a MESSAGE to every subscription of the topic; how many got it. */
    private int publish(String topic, Map<String, Object> body) throws IOException {
        // The body is serialised once; content-length counts its UTF-8 bytes, not chars.
        String json = JSON.writeValueAsString(body);
        int n = 0;
        for (WebSocket conn : broadcaster.getConnections()) {
            for (Map.Entry<String, String> subscription : conn.<Map<String, String>>getAttachment().entrySet()) {
                // Each matching subscription gets its own frame with its own id, so a connection
                // subscribed twice receives two; an empty topic, as topic() gives for a key the
                // configuration lacks, reaches nobody and returns 0.
                if (!topic.isEmpty() && topic.equals(subscription.getValue())) {
                    n++;
                    conn.send(sockJs("MESSAGE\ndestination:" + topic + "\ncontent-type:application/json\nsubscription:"
                            + subscription.getKey() + "\nmessage-id:" + messageIds.incrementAndGet()
                            + "\ncontent-length:" + json.getBytes(UTF_8).length + "\n\n" + json));
                }
            }
        }
        return n;
    }

    /** How many subscriptions the broadcaster holds for the topic. */
    public int subscribers(String topic) {
        int n = 0;
        for (WebSocket conn : broadcaster.getConnections()) {
            // A connection not yet through onOpen has no attachment and counts 0.
            n += conn.<Map<String, String>>getAttachment() == null ? 0 : Collections.frequency(conn.<Map<String, String>>getAttachment().values(), topic);
        }
        return n;
    }

    /** Closes the broadcaster's connections, as a broadcaster that restarts does. */
    public void closeBroadcasts() {
        // Subscriptions live in each connection's attachment, so they disappear with it and the
        // app must subscribe again.
        for (WebSocket conn : broadcaster.getConnections()) {
            conn.close();
        }
    }

    /** The PA receipts the app sent (opaque_user_id, time_ms_received), oldest first. */
    public List<Map<String, Object>> paReceipts() { return new ArrayList<Map<String, Object>>(paReceipts); }

    /** pa_zones_topic of the configuration from now on: zonal announcements go there. */
    public void setPaZonesTopic(String topic) { paZonesTopic = topic; }

    /** The service state as the status link and the status topics give it. */
    private Map<String, Object> status(HttpExchange ex) throws IOException {
        // pa_zones is added only when announcements go to the zones topic, i.e. when a zones topic
        // is configured (or both it and the service topic are empty).
        Map<String, Object> status = map("status", ready ? "READY" : "NOT_READY", "decompression", decompression, "pa_interrupt", paInterrupt);
        if (paTopic(ex).equals(topic(ex, "pa_zones_topic"))) {
            status.put("pa_zones", paZones);
        }
        return status;
    }

    @SuppressWarnings("unchecked")
    private String topic(HttpExchange ex, String key) throws IOException {
        // Reads and parses catalogue.json on each call; a key the configuration lacks gives "".
        if (key.equals("pa_zones_topic") && paZonesTopic != null) {
            return paZonesTopic;
        }
        Object topic = ((Map<String, Object>) catalogue(ex).get("configuration")).get(key);
        return topic == null ? "" : (String) topic;
    }

    /** Where announcements go: the zones topic when the configuration names one, else the service topic. */
    private String paTopic(HttpExchange ex) throws IOException {
        String zones = topic(ex, "pa_zones_topic");
        return zones.isEmpty() ? topic(ex, "service_interruption_topic") : zones;
    }

    /**
     * The cabin crew's panel: pa?state=on|off[&zones=..], decompression?state=on|off,
     * deactivation?seconds=N, service?state=interrupted|ready, flightinfo?ttd=M&dtd=D&cpd=C. Each
     * becomes the MESSAGE the app subscribes to; the answer is how many subscriptions got it.
     */
    private void crew(HttpExchange ex, String action) throws IOException {
        // E.g. POST /crew/flightinfo?ttd=90&dtd=700&cpd=1200 publishes
        // {"timeToDestination":90,"distanceToDestination":700,"cityPairDistance":1200} and answers
        // the number of subscriptions reached as text, e.g. "2". A missing number makes parseInt
        // throw, which handle answers with 500.
        String topic;
        Map<String, Object> body;
        if (action.equals("pa")) {
            paInterrupt = "on".equals(query(ex, "state"));
            // pa=off clears the zones; pa=on without zones publishes "-1".
            paZones = paInterrupt ? String.valueOf(query(ex, "zones") == null ? "-1" : query(ex, "zones")) : "";
            topic = paTopic(ex);
            body = status(ex);
        } else if (action.equals("decompression")) {
            decompression = "on".equals(query(ex, "state"));
            topic = topic(ex, "decompression_topic");
            body = status(ex);
        } else if (action.equals("service")) {
            // Any state other than "ready", including a missing one, makes the service NOT_READY.
            ready = "ready".equals(query(ex, "state"));
            topic = paTopic(ex);
            body = status(ex);
        } else if (action.equals("deactivation")) {
            topic = topic(ex, "deactivation_topic");
            body = map("duration", Integer.parseInt(query(ex, "seconds")));
        } else if (action.equals("flightinfo")) {
            topic = topic(ex, "flight_info_topic");
            body = map("timeToDestination", Integer.parseInt(query(ex, "ttd")), "distanceToDestination",
                    Integer.parseInt(query(ex, "dtd")), "cityPairDistance", Integer.parseInt(query(ex, "cpd")));
        } else {
            text(ex, 404, "");
            return;
        }
        text(ex, 200, String.valueOf(publish(topic, body)));
    }

    /** The password the app must be given; null or "" for none. */
    public void setPassword(String plain) {
        // Stored as lowercase MD5 hex; the plain text is not kept.
        passwordHash = plain == null || plain.isEmpty() ? "" : md5Hex(plain);
    }

    /** false makes the configuration's status "NOT_READY" (service not available). */
    public void setReady(boolean ready) { this.ready = ready; }

    /** The version answered by /apps/version.txt. */
    public void setLatestAppVersion(String version) { latestAppVersion = version; }

    /** The versions answered by /api/versions. */
    public void setApiVersions(String... versions) { apiVersions = versions; }

    /** false serves the theme with a home.json that has no pages, so the app shows no home slider. */
    public void setHomePages(boolean homePages) { this.homePages = homePages; }

    /**
     * Ends the sessions given out so far: collections, media and series asked for with one of their
     * opaque user ids (X-Authorization) answer 401 until the app fetches a configuration again and
     * uses the new id it gets.
     */
    public void expireSessions() { expired.addAll(sessions); }

    /** Seconds the configuration gives as player_heartbeat_duration; 0 keeps the data's value. */
    public void setPlayerHeartbeat(int seconds) { playerHeartbeat = seconds; }

    /** true makes every token request answer 503. */
    public void setTokensFailing(boolean failing) { tokensFailing = failing; }

    /** true answers every token with an empty "token". */
    public void setEmptyTokens(boolean empty) { emptyTokens = empty; }

    /** true makes GET of a PDF answer 503 while HEAD still answers 200: a transfer that fails after the check. */
    public void setPdfDownloadsFail(boolean fail) { pdfDownloadsFail = fail; }

    /**
     * From now on pages/name answers (HEAD and GET) after delayMs, with that status (0: as its file
     * has it): a page that comes late, or one the server doesn't have.
     */
    public void setPageAnswer(String name, int status, long delayMs) { pageAnswers.put(name, new long[] {status, delayMs}); }

    /** From now on every request whose path starts with pathPrefix is answered delayMs late: a slow server. */
    public void setLateAnswers(String pathPrefix, long delayMs) {
        // lateMs is written before latePaths, so a request thread that reads the new prefix (both
        // volatile) also sees the new delay.
        lateMs = delayMs;
        latePaths = pathPrefix;
    }

    /** The playback events posted so far, oldest first, as the app sent them. */
    public List<Map<String, Object>> playbackEvents() { return new ArrayList<Map<String, Object>>(playbackEvents); }

    /** How many playback events with this state (the AnalyticsEvent code) came for the asset. */
    public int playbackEventCount(String assetId, int state) {
        // Compares state as an Integer; playerState keeps only events whose state Jackson parsed
        // as Integer, so equals works on them.
        int n = 0;
        for (Map<String, Object> event : playbackEvents) {
            if (assetId.equals(event.get("asset_id")) && Integer.valueOf(state).equals(event.get("state"))) {
                n++;
            }
        }
        return n;
    }

    /** The language last accepted by /api/languagechange, or null. */
    public String currentLanguage() { return currentLanguage; }

    /** The body of the last POST /api/configuration, or null. */
    public String lastConfigurationBody() { return lastConfigurationBody; }

    /** How many requests came for e.g. "POST /api/configuration". */
    public int requestCount(String methodAndPath) {
        // The key must match exactly, e.g. "GET /api/versions", without a query.
        AtomicInteger n = counts.get(methodAndPath);
        return n == null ? 0 : n.get();
    }

    /**
     * Branches are tried in order and the first match answers. A RuntimeException in any of them
     * becomes a 500 whose body is the exception text; an interrupt during a delay returns without
     * answering.
     */
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        // Counted before any delay or dispatch, so late, failed and 404 requests count too.
        counts.computeIfAbsent(method + " " + path, k -> new AtomicInteger()).incrementAndGet();
        try {
            // The delay applies to every path under the prefix, pages and crew included.
            if (latePaths != null && path.startsWith(latePaths)) {
                Thread.sleep(lateMs);
            }
            if (path.equals("/api/versions")) {
                json(ex, map("supported_versions", Arrays.asList(apiVersions)));
            } else if (path.equals("/api/configuration")) {
                configuration(ex);
            } else if (path.equals("/api/languagechange") && method.equals("POST")) {
                languageChange(ex);
            } else if (path.startsWith("/api/branding/") && path.substring(14).matches(THEME_ZIP)) {
                send(ex, 200, "application/zip", themeZip(ex));
            } else if (path.equals("/apps/version.txt")) {
                text(ex, 200, latestAppVersion);
            } else if (path.startsWith("/webclient/")) {
                // substring(11) drops "/webclient/"; the bare folder serves index.html.
                file(ex, "webclient", path.equals("/webclient/") ? "index.html" : path.substring(11));
            } else if (path.equals("/api/servicestatus")) {
                json(ex, status(ex));
            } else if (path.matches("/crew/(pa|decompression|deactivation|service|flightinfo)") && method.equals("POST")) {
                // substring(6) drops "/crew/".
                crew(ex, path.substring(6));
            } else if (path.matches("/crew/(pairings/[^/]+/(accept|cancel)|seats/[^/]+/unpair)") && method.equals("POST")) {
                // "/crew/pairings/123456/accept" splits to ["", "crew", "pairings", "123456",
                // "accept"], so p[4] is the action and p[3] the code; for "/crew/seats/12A/unpair"
                // p[3] is the seat.
                String[] p = path.split("/");
                text(ex, crew(p[4], p[3]) ? 204 : 404, "");
            } else if (path.startsWith("/pages/")) {
                // With no entry, {0, 0}: no wait, and the page's file is served.
                long[] answer = pageAnswers.getOrDefault(path.substring(7), new long[2]);
                try {
                    Thread.sleep(answer[1]);
                } catch (InterruptedException e) {
                    return;
                }
                if (answer[0] > 0) {
                    text(ex, (int) answer[0], "");
                } else {
                    file(ex, "pages", path.substring(7));
                }
            } else if (path.matches("/api/(collections|media|series)/[^/]+")) {
                String[] p = path.split("/");
                // A missing header becomes "null", which is never in expired; unknown ids pass,
                // only expired ones get 401.
                if (expired.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Authorization")))) {
                    text(ex, 401, "session expired");
                } else {
                    catalogueItem(ex, p[2], p[3]);
                }
            } else if (path.startsWith("/api/tokens/")) {
                token(ex, path.substring(12));
            } else if (path.equals("/api/playerstate")) {
                playerState(ex);
            } else if (path.startsWith("/api/assets/")) {
                // The id is the text between "/api/assets/" and the last dot, e.g. "a1" for
                // "/api/assets/a1.mp4"; a path without a dot makes substring throw and is answered
                // 500.
                Map<String, Object> asset = asset(ex, path.substring(12, path.lastIndexOf('.')));
                // Only GET of a .pdf fails, so a HEAD check before the download still succeeds.
                if (pdfDownloadsFail && method.equals("GET") && path.endsWith(".pdf")) {
                    text(ex, 503, "");
                } else {
                    // An unknown asset or one without "file" gives the name "", which names the
                    // assets folder itself; file() sees no regular file and answers 404.
                    file(ex, "assets", asset == null || !asset.containsKey("file") ? "" : (String) asset.get("file"));
                }
            } else if (path.matches("/api/images/[0-9a-fA-F]{6}-[0-9]{1,4}x[0-9]{1,4}\\.png")) {
                // E.g. "/api/images/ff8800-120x180.png" gives "ff8800-120x180", split into
                // ["ff8800", "120", "180"]; hex digits contain no 'x', so the split is
                // unambiguous, and the regex caps each side at 9999.
                String[] p = path.substring(12, path.length() - 4).split("[-x]"); // rrggbb, width, height
                send(ex, 200, "image/png", png(Integer.parseInt(p[0], 16), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            } else {
                text(ex, 404, "");
            }
        } catch (RuntimeException e) {
            text(ex, 500, String.valueOf(e));
        } catch (InterruptedException e) {
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private void configuration(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            // GET answers the same way; only POST records a body.
            lastConfigurationBody = body(ex);
        }
        Map<String, Object> cat = catalogue(ex);
        String defaultLanguage = (String) cat.get("default_language");
        String asked = query(ex, "language");
        // A known language in the query wins; an unknown one gives the default; with no query, the
        // last language accepted by languagechange, else the default.
        String lang = asked == null ? (currentLanguage != null ? currentLanguage : defaultLanguage)
                : hasLanguage(cat, asked) ? asked : defaultLanguage;

        // Each configuration request hands out a new opaque id; expireSessions refuses only ids
        // issued before it.
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        // Inserted first, so the catalogue's configuration put in below can override any of these
        // keys.
        Map<String, Object> out = map("status", ready ? "READY" : "NOT_READY", "password_hash", passwordHash,
                "opaque_user_id", session,
                "current_language", lang, "default_language", defaultLanguage,
                "available_languages", cat.get("languages"));
        List<Object> menu = new ArrayList<Object>();
        for (Object o : (List<?>) cat.get("menu_items")) {
            Map<?, ?> item = (Map<?, ?>) o;
            // display_order is the 1-based position in the answer; additional_data is "" when the
            // data has none.
            Map<String, Object> m = map("type", item.get("type"), "text", translate(item.get("text"), lang, defaultLanguage),
                    "view", item.get("view"), "display_order", menu.size() + 1, "menu_item_id", item.get("id"),
                    "additional_data", item.containsKey("additional_data") ? item.get("additional_data") : "");
            if (item.containsKey("image_layout")) {
                m.put("image_layout", item.get("image_layout"));
            }
            if (item.containsKey("genres")) { // display_order of genres: the data's, else 1, 2, ... in data order
                List<Object> genres = new ArrayList<Object>();
                for (Object g : (List<?>) item.get("genres")) {
                    Map<?, ?> genre = (Map<?, ?>) g;
                    genres.add(map("name", translate(genre.get("name"), lang, defaultLanguage), "display_order",
                            genre.containsKey("display_order") ? genre.get("display_order") : genres.size() + 1, "_links", itemsLink(genre.get("items"))));
                }
                m.put("genres", genres);
            }
            if (item.containsKey("items")) {
                m.put("_links", itemsLink(item.get("items")));
            }
            menu.add(m);
        }
        out.put("menu_items", menu);
        // The order matters: the data's configuration overrides the base fields, then the set
        // zones topic and heartbeat override the data, and _links is written last.
        out.putAll((Map<String, Object>) cat.get("configuration"));
        if (paZonesTopic != null) {
            out.put("pa_zones_topic", paZonesTopic);
        }
        if (playerHeartbeat > 0) {
            out.put("player_heartbeat_duration", playerHeartbeat);
        }
        // Built from the request's Host, so links point back to the port the app used.
        String api = server(ex) + "/api/";
        out.put("_links", map("branding", map("href", api + "branding"),
                "servicestatus", map("href", api + "servicestatus"), "playerstate", map("href", api + "playerstate")));
        json(ex, out);
    }

    /** 202 when the server has the language asked for, else 400. */
    private void languageChange(HttpExchange ex) throws IOException {
        Object language;
        try {
            // A body that is not JSON counts as no language and gives 400, as does a non-string
            // value.
            language = JSON.readValue(body(ex), Map.class).get("language");
        } catch (IOException e) {
            language = null;
        }
        boolean known = language instanceof String && hasLanguage(catalogue(ex), (String) language);
        if (known) {
            // Remembered for later configuration requests that give no language.
            currentLanguage = (String) language;
        }
        text(ex, known ? 202 : 400, "");
    }

    /** The theme folder zipped, with each folder's entry before the files in it. */
    private byte[] themeZip(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, new File(dataDir, "theme"), "", server(ex));
        zip.close();
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private void addToZip(ZipOutputStream zip, File dir, String prefix, String server) throws IOException {
        // listFiles order is unspecified, so sorting makes the entry order stable; a missing theme
        // folder makes listFiles return null and the NullPointerException becomes a 500.
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName() + (f.isDirectory() ? "/" : "");
            // A folder's entry is written before recursing, so it precedes its files in the zip.
            zip.putNextEntry(new ZipEntry(name));
            if (f.isDirectory()) {
                zip.closeEntry();
                addToZip(zip, f, name, server);
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                if (name.endsWith(".json")) {
                    // Only .json files get "{server}" replaced; other files go in byte for byte.
                    String json = new String(data, UTF_8).replace("{server}", server);
                    // Matches only the top-level home.json, since nested names carry their folder
                    // prefix; its pages become an empty list after the replacement.
                    if (name.equals("home.json") && !homePages) {
                        Map<String, Object> home = JSON.readValue(json, Map.class);
                        home.put("pages", new ArrayList<Object>());
                        json = JSON.writeValueAsString(home);
                    }
                    data = json.getBytes(UTF_8);
                }
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    /** A file of the data folder: whole, or the byte range a "Range: bytes=from-to" header asks for (206). */
    private void file(HttpExchange ex, String folder, String name) throws IOException {
        File f = new File(new File(dataDir, folder), name);
        // Names containing ".." are refused with 404 before anything is read.
        if (name.contains("..") || !f.isFile()) {
            text(ex, 404, "");
            return;
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".wav") ? "audio/wav" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // A missing Range header becomes "null", which fails the match and gets the whole file
        // with 200; only a single "from-" or "from-to" range is honoured, so a suffix range such
        // as "bytes=-500" also gets the whole file.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) {
            send(ex, 200, type, data);
            return;
        }
        int from = Integer.parseInt(range.group(1));
        // E.g. for 1000 bytes, "bytes=100-" gives 100 to 999 and "bytes=0-4999" is clipped to 0 to
        // 999.
        int to = range.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(range.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            text(ex, 416, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        // to is inclusive, hence to + 1; "bytes 100-999/1000" sends 900 bytes.
        send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private Map<String, Object> catalogue(HttpExchange ex) throws IOException {
        return data(ex, "catalogue.json");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> data(HttpExchange ex, String name) throws IOException {
        // "{server}" is replaced in the raw text before parsing, so it works inside any string
        // value; the file is read and parsed on each call.
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), UTF_8);
        return JSON.readValue(text.replace("{server}", server(ex)), Map.class);
    }

    /**
     * collections/name: the items of media.json whose "in" names it, in data order, under
     * _embedded.medias (series under _embedded.mediacollections); media/id (an item or an episode)
     * and series/id: that item.
     */
    @SuppressWarnings("unchecked")
    private void catalogueItem(HttpExchange ex, String kind, String key) throws IOException {
        String server = server(ex);
        List<Object> medias = new ArrayList<Object>();
        List<Object> series = new ArrayList<Object>();
        for (Object o : (List<?>) data(ex, "media.json").get("items")) {
            Map<String, Object> item = (Map<String, Object>) o;
            if (kind.equals("collections")) {
                // Every item whose "in" list names the collection is collected, in the data's
                // order.
                if (((List<?>) item.get("in")).contains(key)) {
                    (SERIES.contains(item.get("type")) ? series : medias).add(media(item, null, server));
                }
                continue;
            }
            List<Object> candidates = new ArrayList<Object>(Collections.singletonList(item));
            candidates.addAll((List<?>) item.getOrDefault("episodes", Collections.emptyList()));
            for (Object c : candidates) {
                Map<String, Object> m = (Map<String, Object>) c;
                // media_id goes through String.valueOf, so numeric ids match the path text; a
                // series type matches only a series/ request and any other type only a media/
                // request.
                if (key.equals(String.valueOf(m.get("media_id")))
                        && kind.equals(SERIES.contains(m.get("type")) ? "series" : "media")) {
                    // Passing the top-level item's colour lets an episode without its own colour
                    // take its parent's.
                    json(ex, media(m, (String) item.get("colour"), server));
                    return;
                }
            }
        }
        // Also reached for a media/ or series/ key that matched nothing, since a match returns
        // from the loop.
        if (medias.isEmpty() && series.isEmpty()) {
            text(ex, 404, "");
            return;
        }
        // Insertion order puts medias before mediacollections; an empty list is left out.
        Map<String, Object> embedded = new LinkedHashMap<String, Object>();
        if (!medias.isEmpty()) {
            embedded.put("medias", medias);
        }
        if (!series.isEmpty()) {
            embedded.put("mediacollections", series);
        }
        json(ex, map("_embedded", embedded));
    }

    /**
     * An item as the app reads it (in a collection, as Media or as SeriesCollectionMedia): its data,
     * less "in" and "colour", with images in its colour, play and token links per asset, its
     * episodes the same way, total_media_items and _links.self.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> media(Map<String, Object> data, String parentColour, String server) {
        // A shallow copy of the freshly parsed data; nested asset maps are changed in place, which
        // lasts only for this request, since the data is parsed again each time.
        Map<String, Object> m = new LinkedHashMap<String, Object>(data);
        m.remove("in");
        String colour = m.containsKey("colour") ? (String) m.remove("colour") : parentColour;
        // E.g. colour "ff8800" gives ".../api/images/ff8800-120x180.png", which handle serves as a
        // generated PNG; an item with no colour anywhere gives "null-...", which that path does
        // not match, so the image answers 404.
        String image = server + "/api/images/" + colour;
        List<Object> images = new ArrayList<Object>(Arrays.asList(
                map("type", "thumbnail", "href", image + "-120x180.png"),
                map("type", "poster", "href", image + "-240x360.png")));
        if ("ARTICLE".equals(m.get("type"))) {
            // The caption moves from the item onto the article image.
            images.add(map("type", "article", "href", image + "-320x180.png", "caption", m.remove("caption"), "height", 180));
        }
        m.put("images", images);
        for (Object a : (List<?>) m.getOrDefault("assets", Collections.emptyList())) {
            Map<String, Object> asset = (Map<String, Object>) a;
            asset.remove("file");
            // putIfAbsent keeps a play_url from the data; otherwise e.g. asset a1 with encode mp4
            // gives ".../api/assets/a1.mp4", which handle maps back to the asset.
            asset.putIfAbsent("play_url", server + "/api/assets/" + asset.get("asset_id") + "." + asset.get("encode"));
            // Always replaced, whatever the data holds.
            asset.put("token_url", server + "/api/tokens/" + asset.get("asset_id"));
        }
        if (m.containsKey("episodes")) {
            List<Object> episodes = new ArrayList<Object>();
            for (Object e : (List<?>) m.get("episodes")) {
                episodes.add(media((Map<String, Object>) e, colour, server));
            }
            m.put("episodes", episodes);
            m.put("total_media_items", episodes.size());
        }
        m.put("_links", map("self", map("href", server + (SERIES.contains(m.get("type")) ? "/api/series/" : "/api/media/") + m.get("media_id"))));
        return m;
    }

    /** The pairing server: configuration, pairings by code, their status, seats and unpairing. */
    @SuppressWarnings("unchecked")
    private void pairing(HttpExchange ex) throws IOException {
        // Counted in the same map as plain HTTP, keyed "METHOD path".
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        counts.computeIfAbsent(method + " " + path, k -> new AtomicInteger()).incrementAndGet();
        Map<String, Object> data = data(ex, "pairing.json");
        Object poll = data.get("poll_frequency_ms");
        String[] p = path.split("/");
        // Compared exactly with the pairing token, so the header must hold the bare token.
        String token = ex.getRequestHeaders().getFirst("Authorization");
        try {
            if (path.equals("/configuration")) {
                json(ex, map("api_version", 1));
            } else if (path.equals("/pairings") && method.equals("POST")) {
                Object code = JSON.readValue(body(ex), Map.class).get("pairing_code");
                // String.valueOf lets a numeric pairing_code in the body match the code keys of
                // pairing.json.
                Map<String, Object> seat = (Map<String, Object>) ((Map<?, ?>) data.get("codes")).get(String.valueOf(code));
                if (seat == null) {
                    send(ex, 404, "application/json", JSON.writeValueAsBytes(map("responseCode", 404, "reason", "unknown pairing code")));
                    return;
                }
                Pairing pairing = new Pairing();
                pairing.id = UUID.randomUUID().toString().substring(0, 8);
                pairing.token = UUID.randomUUID().toString();
                pairing.code = String.valueOf(code);
                pairing.seatId = (String) seat.get("seat_id");
                pairing.seatZone = (String) seat.get("seat_zone");
                pairings.put(pairing.id, pairing);
                // The status URI names LINK's host and port, not this HTTPS port.
                send(ex, 201, "application/json", JSON.writeValueAsBytes(map("token", pairing.token,
                        "status_uri", LINK + "/pairings/" + pairing.id + "/status", "poll_frequency_ms", poll)));
            } else if (path.matches("/pairings/[^/]+/status")) {
                // p[2] is the pairing id; a wrong token gets the same 404 as an unknown id.
                Pairing pairing = pairings.get(p[2]);
                if (pairing == null || !pairing.token.equals(token)) {
                    send(ex, 404, "application/json", JSON.writeValueAsBytes(map("reason", "unknown pairing")));
                } else if (pairing.state.equals("pending")) {
                    json(ex, map("status", "pending"));
                } else if (pairing.state.equals("accepted")) {
                    json(ex, map("seat_uri", LINK + "/seats/" + pairing.seatId, "poll_frequency_ms", poll));
                } else {
                    // cancelled and unpaired both answer 410 with the state as reason.
                    send(ex, 410, "application/json", JSON.writeValueAsBytes(map("reason", pairing.state)));
                }
            } else if (path.matches("/seats/[^/]+")) {
                for (Pairing pairing : pairings.values()) {
                    // Needs an accepted pairing for that seat whose token matches; anything else
                    // answers 200 with is_paired false.
                    if (pairing.seatId.equals(p[2]) && pairing.state.equals("accepted") && pairing.token.equals(token)) {
                        json(ex, map("is_paired", true, "seat_id", pairing.seatId, "seat_zone", pairing.seatZone,
                                "virtual_pcu_uri", "http://127.0.0.1:" + port() + "/pages/vpcu.html?seat=" + pairing.seatId));
                        return;
                    }
                }
                json(ex, map("is_paired", false));
            } else if (path.matches("/pairings/[^/]+/unpair") && method.equals("POST")) {
                // The segment is handed to crew as a seat id, where unpair compares it with
                // seatId, and the answer is {} whatever the outcome.
                crew("unpair", p[2]);
                json(ex, map());
            } else {
                send(ex, 404, "application/json", "{}".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            text(ex, 500, String.valueOf(e));
        }
    }

    /** The pinned certificate of the app's assets with its key, for the pairing port. */
    private static SSLContext pairingTls() throws Exception {
        Certificate certificate;
        // Both PEM paths are relative to the working directory.
        try (InputStream in = new FileInputStream("src/main/assets/star_rave_zii_aero.pem")) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String pem = new String(Files.readAllBytes(new File("stubs/server/pairing-key.pem").toPath()), UTF_8);
        // Drops the armour lines; the MIME decoder skips the line breaks, and the bytes are read
        // as a PKCS#8 EC key.
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        // An in-memory key store only carries the key and certificate to the KeyManagerFactory;
        // the password just has to match on both sides.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        char[] password = "cabin".toCharArray();
        store.setKeyEntry("link", key, password, new Certificate[] {certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // null trust managers and random source give the platform defaults; no client certificate
        // is asked for.
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** The asset of media.json (of an item or an episode) with this asset_id, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asset(HttpExchange ex, String assetId) throws IOException {
        // Returns the first asset with that id in item order, an item's own assets before its
        // episodes'.
        for (Object o : (List<?>) data(ex, "media.json").get("items")) {
            Map<String, Object> item = (Map<String, Object>) o;
            List<Object> medias = new ArrayList<Object>(Collections.singletonList(item));
            medias.addAll((List<?>) item.getOrDefault("episodes", Collections.emptyList()));
            for (Object m : medias) {
                for (Object a : (List<?>) ((Map<String, Object>) m).getOrDefault("assets", Collections.emptyList())) {
                    if (assetId.equals(((Map<?, ?>) a).get("asset_id"))) {
                        return (Map<String, Object>) a;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The TokenModel of an asset: a DivX asset gets an opaque token, its ticket and the streaming
     * server's link; any other video asset gets its stream's URL as token, which is what the native
     * player opens. An asset the catalogue doesn't have answers 404.
     */
    private void token(HttpExchange ex, String assetId) throws IOException {
        Map<String, Object> asset = asset(ex, assetId);
        // An unknown asset gets 404 even while tokens fail; only a known one gets 503.
        if (asset == null || tokensFailing) {
            send(ex, asset == null ? 404 : 503, "application/json; charset=utf-8",
                    JSON.writeValueAsBytes(map("error", "no token for asset " + assetId)));
            return;
        }
        String server = server(ex);
        // A DivX token is the MD5 hex of "token:" plus the id, so the same asset gets the same
        // token each time; other encodes get their stream URL.
        String token = emptyTokens ? "" : "divx".equals(asset.get("encode")) ? md5Hex("token:" + assetId)
                : server + "/api/assets/" + assetId + "." + asset.get("encode");
        json(ex, map("token", token, "ticket", "ticket-" + assetId, "_links", map(
                "self", map("href", server + ex.getRequestURI()), "server", map("href", server + "/api/dps"))));
    }

    /** POST keeps a playback event and answers 202 (400 without asset_id and state); GET lists them. */
    @SuppressWarnings("unchecked")
    private void playerState(HttpExchange ex) throws IOException {
        // Any method but POST, HEAD included, gets the list of events.
        if (!ex.getRequestMethod().equals("POST")) {
            json(ex, playbackEvents);
            return;
        }
        Map<String, Object> event;
        try {
            event = JSON.readValue(body(ex), Map.class);
        } catch (IOException e) {
            event = null;
        }
        // state must parse as Integer: 3.0 becomes a Double and a number beyond int range a Long,
        // and both get 400.
        boolean valid = event != null && event.get("asset_id") != null && event.get("state") instanceof Integer;
        if (valid) {
            playbackEvents.add(event);
        }
        text(ex, valid ? 202 : 400, "");
    }

    /** A width x height PNG of one colour (0xRRGGBB): 8-bit RGB, no filter. */
    private static byte[] png(int rgb, int width, int height) throws IOException {
        // Each row is a filter byte 0 (none) then the RGB triple per pixel; e.g. width 2 and
        // 0xff8800 give [0, ff, 88, 00, ff, 88, 00].
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format that IDAT needs; closing it finishes the
        // stream before the bytes are used.
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(header);
        d.writeInt(width);
        d.writeInt(height);
        // Bit depth 8, colour type 2 (truecolour RGB), then compression, filter and interlace
        // methods 0.
        d.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Each chunk is its data length, the type, the data and a CRC over type plus data, all
     * big-endian; the int cast keeps the CRC's low 32 bits.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * Compares with the api_language of each entry in the catalogue's languages list.
     */
    private static boolean hasLanguage(Map<String, Object> cat, String apiLanguage) {
        for (Object l : (List<?>) cat.get("languages")) {
            if (apiLanguage.equals(((Map<?, ?>) l).get("api_language"))) {
                return true;
            }
        }
        return false;
    }

    /** A text is a plain string or a map by api language; a missing language gives the default one. */
    private static Object translate(Object value, String lang, String defaultLanguage) {
        Map<?, ?> texts = value instanceof Map ? (Map<?, ?>) value : null;
        // E.g. {"en":"Movies","fr":"Films"} with lang "de" and default "en" gives "Movies"; if the
        // default is missing as well, null.
        return texts == null ? value : texts.containsKey(lang) ? texts.get(lang) : texts.get(defaultLanguage);
    }

    private static Map<String, Object> itemsLink(Object href) {
        return map("items", map("href", href));
    }

    /**
     * Keys at even positions, values after them; insertion order makes the JSON fields follow the
     * argument order.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return m;
    }

    /** "http://" plus the host the request was sent to. */
    private String server(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        // The first pair with that name wins; names are not decoded, values are URL-decoded, and a
        // name without "=" gives "".
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            }
        }
        return null;
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to end of stream; the body is decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), UTF_8);
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    /** HEAD gets the status and headers of GET, without a body. */
    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // HEAD or an empty body sends no body; for HEAD the Content-Length of the body a GET would
        // get is set by hand.
        boolean noBody = ex.getRequestMethod().equals("HEAD") || body.length == 0;
        if (noBody && body.length > 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        // A length of -1 tells HttpServer that no body follows.
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
        // Closing ends the exchange so the connection can take the next request.
        ex.close();
    }

    private static String md5Hex(String plain) {
        try {
            // %032x pads to 32 lowercase digits when the digest starts with zero bits; signum 1
            // keeps the number positive. MD5 is required on every Java platform, so the catch is
            // not expected to run.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(plain.getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
