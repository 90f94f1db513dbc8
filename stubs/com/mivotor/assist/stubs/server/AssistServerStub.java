/*
 * Stand-in for the Assist server: the real server (consumer login endpoint plus the websocket that
 * relays the AED topic protocol) can't be had, so this small plain-Java server takes its place on
 * one loopback port. Tests start it in-process (new AssistServerStub(0), start(), getPort(),
 * stop()); by hand it runs as
 *   java -cp <classes>:<nanohttpd, nanohttpd-websocket, json-simple jars>
 *        com.mivotor.assist.stubs.server.AssistServerStub [port, default 8080 [docs folder]]
 *
 * HTTP:
 *   POST   /assistserver/consumer?type=create&targetServer=..[&username=id][&uui=..]
 *          Content-Type application/json, body {"username":..,"password":..}
 *          -> 200 {"token":"<new>","address":"<username param, else a new id>"}
 *   DELETE /assistserver/consumer, header X-Token -> 200; the token is recorded and its topics close.
 *   GET    any path given to serveDocument(..) -> that document (for pushed relative URLs);
 *          else, with a docs folder (second program argument, serveFolder(..)), GET /a/b.pdf -> the
 *          file a/b.pdf under it, its content type from its suffix.
 * Websocket /assistserver/topic?appkey=..&topic=<session>&sessionId=<token>: the AED relay.
 *   One session per topic parameter; its root topic is id 0 in frames. Each connection is one
 *   participant (ids 1, 2, .. per session; the sender field of client frames is ignored, the
 *   connection says who sent). A new connection with the token of a participant whose connection
 *   has gone gets that participant back (same id, same known topics), so a reconnect rejoins.
 *   - ping [100,0,0,0,0,0] -> [200,0,0,0,0,0] (the client's interpreter drops unknown types).
 *   - join 10100: a private topic only for its owner and ALLOWED participants. The others joined
 *     get 10100 {"metadata":"<json string>"}; the joiner gets 10000 (topic list of the subtopics
 *     it already knows: the reconnect check), 15000 (participants joined, itself included), then
 *     the open frames of subtopics it does not know yet (10300/10310 with sender = owner) and its
 *     own permission on them. The 10000/15000 sender field is the joiner's own id (adopted).
 *   - open 10300 / 10310: new topic id; the opener owns and has joined it; 10300/10310 {"id","metadata"}
 *     to the opener and everyone joined to the parent.
 *   - permission 10500 [participant][code]: the owner sets anyone's, a participant its own to
 *     NONE/REQUESTED; told to the owner and the target (not to the sender). The owner taking
 *     ALLOWED away from a joined participant makes it leave the topic.
 *   - message 20100: to the other participants joined to the topic (the sender must be joined).
 *   - leave 10200: to the others joined; the owner leaving a subtopic closes it (10400 to every
 *     participant that knows it, subtopics first). Closing the connection = leaving every topic
 *     (subtopics first, root last); its topics stay open for a reconnect until its token logs out.
 * setSilent(true): frames are dropped unanswered and new websockets refused (503), open sockets
 * stay open; HTTP still answers. setRefuseLogins(true): logins get 403.
 */
package com.mivotor.assist.stubs.server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class AssistServerStub extends NanoWSD {

    public static final String CONSUMER_PATH = "/assistserver/consumer";
    public static final String TOPIC_PATH = "/assistserver/topic";

    static final int PING = 100, PONG = 200, TOPIC_LIST = 10000, PARTICIPANT_LIST = 15000,
            JOIN = 10100, LEAVE = 10200, OPEN = 10300, OPEN_PRIVATE = 10310, CLOSE = 10400,
            PERMISSION = 10500, MESSAGE = 20100;
    static final int NONE = 0, REQUESTED = 1, ALLOWED = 2, DENIED = 3;

    /** Guards all relay state (sessions, topics, participants); frames are sent while holding it. */
    private final Object lock = new Object();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    private final List<String> loggedOutTokens = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> documents = new ConcurrentHashMap<>();
    private volatile boolean refuseLogins;
    private volatile boolean silent;
    private volatile Path docsFolder;

    private final int port;

    /**
     * Listens on the loopback address once started; port 0 picks a free port now (getPort()), and
     * the port and the relay state stay the same across stop() and a later start().
     */
    public AssistServerStub(int port) {
        this(port == 0 ? freePort() : port, true);
    }

    private AssistServerStub(int port, boolean resolved) {
        super(InetAddress.getLoopbackAddress().getHostAddress(), port);
        this.port = port;
    }

    static {
        // NanoHTTPD logs a SEVERE stack trace for every websocket that stop() cuts; errors of
        // this server's own handlers are printed by the handlers themselves.
        Logger.getLogger(NanoHTTPD.class.getName()).setLevel(Level.OFF);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        AssistServerStub server = new AssistServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.serveFolder(args.length > 1 ? new File(args[1]) : null);
        server.start();
        log("listening on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        Thread.currentThread().join();
    }

    /** Starts serving on daemon threads with no socket read timeout (clients ping every 10 s). */
    @Override
    public void start() {
        try {
            start(0, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return port;
    }

    public void setRefuseLogins(boolean refuse) {
        refuseLogins = refuse;
    }

    /** Silent: incoming frames (pings too) are dropped unanswered, new websockets get 503. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    /** Tokens sent in X-Token by logout requests, in order. */
    public List<String> getLoggedOutTokens() {
        return new ArrayList<>(loggedOutTokens);
    }

    /** Token -> address of every successful login. */
    public Map<String, String> getIssuedTokens() {
        return new HashMap<>(issuedTokens);
    }

    /** Serves body on GET path (e.g. "/docs/a.png"), for documents pushed by relative URL. */
    public void serveDocument(String path, String contentType, byte[] body) {
        documents.put(path, new Object[] {contentType, body.clone()});
    }

    /** Serves the files under folder (null: none) on GET of their relative paths. */
    public void serveFolder(File folder) {
        docsFolder = folder == null ? null : folder.toPath().toAbsolutePath().normalize();
    }

    /** Participant id -> root metadata JSON of the participants connected to a session. */
    public Map<Integer, String> getParticipants(String session) {
        Map<Integer, String> result = new LinkedHashMap<>();
        synchronized (lock) {
            Session s = sessions.get(session);
            if (s != null) {
                for (Participant p : s.participants.values()) {
                    if (p.conn != null) {
                        result.put(p.id, p.metadata);
                    }
                }
            }
        }
        return result;
    }

    /** Root metadata JSON of the participants joined to a topic of a session (0 = root). */
    public List<String> getJoinedMetadata(String session, int topicId) {
        List<String> result = new ArrayList<>();
        synchronized (lock) {
            Session s = sessions.get(session);
            Topic t = s == null ? null : s.topics.get(topicId);
            if (t != null) {
                for (int id : t.joined) {
                    result.add(s.participants.get(id).metadata);
                }
            }
        }
        return result;
    }

    /** Topic id -> metadata JSON of the open subtopics of a session (root excluded). */
    public Map<Integer, String> getOpenTopics(String session) {
        Map<Integer, String> result = new LinkedHashMap<>();
        synchronized (lock) {
            Session s = sessions.get(session);
            if (s != null) {
                for (Topic t : s.topics.values()) {
                    if (t.id != 0) {
                        result.put(t.id, t.metadata);
                    }
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public Response serve(IHTTPSession session) {
        if (!isWebsocketRequested(session)) {
            return serveHttp(session);
        }
        if (!TOPIC_PATH.equals(session.getUri()) || param(session, "topic") == null) {
            return text(Response.Status.NOT_FOUND, "no such websocket");
        }
        if (silent) {
            return text(Response.Status.SERVICE_UNAVAILABLE, "silent");
        }
        return super.serve(session);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            return answerHttp(session);
        } catch (RuntimeException e) {
            log("error answering " + session.getMethod() + " " + session.getUri() + ": " + e);
            e.printStackTrace(System.out);
            return text(Response.Status.INTERNAL_ERROR, e.toString());
        }
    }

    private Response answerHttp(IHTTPSession session) {
        String uri = session.getUri();
        if (CONSUMER_PATH.equals(uri) && session.getMethod() == Method.POST) {
            return login(session);
        }
        if (CONSUMER_PATH.equals(uri) && session.getMethod() == Method.DELETE) {
            return logout(session);
        }
        Object[] doc = documents.get(uri);
        Path file = docsFolder == null ? null : docsFolder.resolve(uri.substring(1)).normalize();
        if (doc == null && file != null && file.startsWith(docsFolder) && Files.isRegularFile(file)) {
            try {
                doc = new Object[] {getMimeTypeForFile(uri), Files.readAllBytes(file)};
            } catch (IOException e) {
                return text(Response.Status.INTERNAL_ERROR, "unreadable " + uri);
            }
        }
        if (doc != null && session.getMethod() == Method.GET) {
            byte[] body = (byte[]) doc[1];
            return newFixedLengthResponse(Response.Status.OK, (String) doc[0],
                    new ByteArrayInputStream(body), body.length);
        }
        return text(Response.Status.NOT_FOUND, "not found");
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    private Response login(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return text(Response.Status.BAD_REQUEST, "unreadable body");
        }
        String contentType = session.getHeaders().get("content-type");
        Object body = files.get("postData") == null ? null : JSONValue.parse(files.get("postData"));
        if (!"create".equals(param(session, "type")) || param(session, "targetServer") == null
                || contentType == null || !contentType.startsWith("application/json")
                || !(body instanceof JSONObject) || !((JSONObject) body).containsKey("username")
                || !((JSONObject) body).containsKey("password")) {
            log("login rejected: bad request " + session.getUri() + "?" + session.getQueryParameterString());
            return text(Response.Status.BAD_REQUEST, "bad login request");
        }
        if (refuseLogins) {
            log("login refused");
            return text(Response.Status.FORBIDDEN, "login refused");
        }
        String username = param(session, "username");
        String address = username != null && !username.isEmpty() ? username
                : "consumer-" + UUID.randomUUID().toString().substring(0, 8);
        String token = UUID.randomUUID().toString();
        issuedTokens.put(token, address);
        JSONObject answer = new JSONObject();
        answer.put("token", token);
        answer.put("address", address);
        log("login: address=" + address + " token=" + token);
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toJSONString());
    }

    private Response logout(IHTTPSession session) {
        String token = session.getHeaders().get("x-token");
        if (token == null) {
            return text(Response.Status.BAD_REQUEST, "X-Token missing");
        }
        loggedOutTokens.add(token);
        log("logout: token=" + token);
        synchronized (lock) {
            for (Session s : sessions.values()) {
                s.endToken(token);
            }
        }
        return text(Response.Status.OK, "");
    }

    private static Response text(Response.Status status, String text) {
        return newFixedLengthResponse(status, "text/plain", text);
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static void log(String line) {
        System.out.println("[AssistServerStub] " + line);
    }

    // ---------------------------------------------------------------- websocket

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Connection(handshake);
    }

    private final class Connection extends WebSocket {
        private final String sessionName;
        private final String token;
        private Session session;
        private Participant me;

        Connection(IHTTPSession handshake) {
            super(handshake);
            sessionName = param(handshake, "topic");
            token = param(handshake, "sessionId");
        }

        @Override
        protected void onOpen() {
            synchronized (lock) {
                session = sessions.computeIfAbsent(sessionName, Session::new);
                me = session.attach(token, this);
            }
            log("connect: session=" + sessionName + " participant=" + me.id + " token=" + token);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
            synchronized (lock) {
                if (me == null || me.conn != this) {
                    return;
                }
                session.detach(me);
            }
            log("disconnect: session=" + sessionName + " participant=" + me.id);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            byte[] data = frame.getBinaryPayload();
            if (silent || data == null || data.length < 6) {
                return;
            }
            synchronized (lock) {
                try {
                    if (me != null && me.conn == this) {
                        session.handle(me, data);
                    }
                } catch (RuntimeException e) {
                    log("error handling a frame from " + me.id + ": " + e);
                    e.printStackTrace(System.out);
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }

        void sendQuietly(byte[] frame) {
            try {
                send(frame);
            } catch (IOException | RuntimeException e) {
                // the socket is going; its onClose tidies up
            }
        }
    }

    private static final class Participant {
        final int id;
        String token;
        String metadata = "{}";
        Connection conn;
        /** Topic ids this participant's client has been told about (it has them in its tree). */
        final Set<Integer> known = new HashSet<>(Arrays.asList(0));

        Participant(int id, String token) {
            this.id = id;
            this.token = token;
        }

        void send(byte[] frame) {
            if (conn != null) {
                conn.sendQuietly(frame);
            }
        }
    }

    private static final class Topic {
        final int id;
        final Topic parent;
        final int owner;
        final String metadata;
        final boolean isPrivate;
        final Map<Integer, Integer> permissions = new HashMap<>();
        final Set<Integer> joined = new LinkedHashSet<>();
        final List<Topic> children = new ArrayList<>();

        Topic(int id, Topic parent, int owner, String metadata, boolean isPrivate) {
            this.id = id;
            this.parent = parent;
            this.owner = owner;
            this.metadata = metadata;
            this.isPrivate = isPrivate;
        }

        int depth() {
            return parent == null ? 0 : parent.depth() + 1;
        }
    }

    /** One AED session (the websocket topic parameter); all methods run holding the lock. */
    private static final class Session {
        final String name;
        final Map<Integer, Topic> topics = new LinkedHashMap<>();
        final Map<Integer, Participant> participants = new LinkedHashMap<>();
        int nextTopicId = 1;
        int nextParticipantId = 1;

        Session(String name) {
            this.name = name;
            topics.put(0, new Topic(0, null, 0, "{\"type\":\"root\"}", false));
        }

        Participant attach(String token, Connection conn) {
            Participant p = null;
            for (Participant q : participants.values()) {
                if (q.conn == null && token != null && token.equals(q.token)) {
                    p = q;
                    break;
                }
            }
            if (p == null) {
                p = new Participant(nextParticipantId++, token);
                participants.put(p.id, p);
            }
            p.conn = conn;
            return p;
        }

        void detach(Participant p) {
            leaveAll(p);
            p.conn = null;
        }

        void handle(Participant p, byte[] data) {
            int type = u16(data, 0);
            Topic t = topics.get(u16(data, 2));
            byte[] payload = Arrays.copyOfRange(data, 6, data.length);
            if (type == PING) {
                p.send(frame(PONG, 0, 0, null));
                return;
            }
            if (t == null) {
                log("ignored type " + type + " from " + p.id + " for unknown topic " + u16(data, 2));
                return;
            }
            switch (type) {
                case JOIN:
                    join(p, t, payload.length == 0 ? null : utf8(payload, 0));
                    break;
                case LEAVE:
                    if (t.id == 0) {
                        leaveAll(p);
                    } else {
                        leave(p, t, true);
                    }
                    break;
                case OPEN:
                    open(p, t, false, utf8(payload, 0), new LinkedHashMap<>());
                    break;
                case OPEN_PRIVATE:
                    int n = payload.length < 2 ? -1 : u16(payload, 0);
                    if (n < 0 || payload.length < 2 + 4 * n) {
                        log("ignored short 10310 from " + p.id);
                        return;
                    }
                    Map<Integer, Integer> permissions = new LinkedHashMap<>();
                    for (int i = 0; i < n; i++) {
                        permissions.put(u16(payload, 2 + 4 * i), u16(payload, 4 + 4 * i));
                    }
                    open(p, t, true, utf8(payload, 2 + 4 * n), permissions);
                    break;
                case PERMISSION:
                    if (payload.length >= 4) {
                        permission(p, t, u16(payload, 0), u16(payload, 2));
                    }
                    break;
                case MESSAGE:
                    if (!t.joined.contains(p.id)) {
                        log("dropped 20100 from " + p.id + ": not joined to topic " + t.id);
                        return;
                    }
                    sendToJoined(t, p.id, frame(MESSAGE, t.id, p.id, payload));
                    break;
                default:
                    log("ignored type " + type + " from " + p.id);
            }
        }

        void join(Participant p, Topic t, String joinMetadata) {
            if (t.isPrivate && p.id != t.owner && permission(t, p.id) != ALLOWED) {
                log("refused join of private topic " + t.id + " by " + p.id);
                return;
            }
            String metadata = objectOr(joinMetadata, null);
            if (t.id == 0 && metadata != null) {
                p.metadata = metadata;
            }
            if (t.joined.add(p.id)) {
                JSONObject joinDesc = new JSONObject();
                joinDesc.put("metadata", metadata != null ? metadata : p.metadata);
                sendToJoined(t, p.id, frame(JOIN, t.id, p.id, bytes(joinDesc.toJSONString())));
            }
            JSONArray topicList = new JSONArray();
            for (Topic c : t.children) {
                if (p.known.contains(c.id)) {
                    JSONObject desc = new JSONObject();
                    desc.put("id", c.id);
                    desc.put("owner", c.owner);
                    desc.put("metadata", JSONValue.parse(c.metadata));
                    topicList.add(desc);
                }
            }
            p.send(frame(TOPIC_LIST, t.id, p.id, bytes(topicList.toJSONString())));
            JSONArray participantList = new JSONArray();
            for (int id : t.joined) {
                JSONObject desc = new JSONObject();
                desc.put("id", id);
                desc.put("metadata", participants.get(id).metadata);
                participantList.add(desc);
            }
            p.send(frame(PARTICIPANT_LIST, t.id, p.id, bytes(participantList.toJSONString())));
            for (Topic c : t.children) {
                if (!p.known.contains(c.id)) {
                    tellOpened(p, c);
                }
            }
        }

        void leave(Participant p, Topic t, boolean explicit) {
            if (t.joined.remove(p.id)) {
                sendToJoined(t, p.id, frame(LEAVE, t.id, p.id, null));
            }
            if (explicit && t.owner == p.id && t.id != 0) {
                close(t);
            }
        }

        /** Subtopics first, root last, so no client hears of a participant it has forgotten. */
        void leaveAll(Participant p) {
            List<Topic> joined = new ArrayList<>();
            for (Topic t : topics.values()) {
                if (t.joined.contains(p.id)) {
                    joined.add(t);
                }
            }
            joined.sort((a, b) -> b.depth() - a.depth());
            for (Topic t : joined) {
                leave(p, t, false);
            }
        }

        void open(Participant p, Topic parent, boolean isPrivate, String metadata,
                Map<Integer, Integer> permissions) {
            Topic c = new Topic(nextTopicId++, parent, p.id, objectOr(metadata, "{}"), isPrivate);
            for (Map.Entry<Integer, Integer> e : permissions.entrySet()) {
                if (e.getValue() != NONE) {
                    c.permissions.put(e.getKey(), e.getValue());
                }
            }
            c.joined.add(p.id);
            topics.put(c.id, c);
            parent.children.add(c);
            Set<Integer> told = new LinkedHashSet<>(parent.joined);
            told.add(p.id);
            for (int id : told) {
                tellOpened(participants.get(id), c);
            }
        }

        /** The open frame of c (sender = its owner), then the receiver's own permission on it. */
        void tellOpened(Participant r, Topic c) {
            if (r.conn == null) {
                return;
            }
            r.known.add(c.id);
            r.send(frame(c.isPrivate ? OPEN_PRIVATE : OPEN, c.parent.id, c.owner,
                    bytes("{\"id\":" + c.id + ",\"metadata\":" + c.metadata + "}")));
            Integer code = c.permissions.get(r.id);
            if (c.isPrivate && code != null && r.id != c.owner) {
                r.send(frame(PERMISSION, c.id, c.owner, permissionPayload(r.id, code)));
            }
        }

        void permission(Participant p, Topic t, int target, int code) {
            boolean byOwner = p.id == t.owner;
            if (!t.isPrivate || code > DENIED
                    || !(byOwner || (target == p.id && (code == NONE || code == REQUESTED)))) {
                log("refused permission " + code + " for " + target + " on topic " + t.id + " by " + p.id);
                return;
            }
            if (code == NONE) {
                t.permissions.remove(target);
            } else {
                t.permissions.put(target, code);
            }
            for (int id : new LinkedHashSet<>(Arrays.asList(t.owner, target))) {
                Participant r = participants.get(id);
                if (r != null && id != p.id && r.known.contains(t.id)) {
                    r.send(frame(PERMISSION, t.id, p.id, permissionPayload(target, code)));
                }
            }
            Participant targetParticipant = participants.get(target);
            if (byOwner && code != ALLOWED && target != t.owner && targetParticipant != null) {
                leave(targetParticipant, t, false);
            }
        }

        /** Closes t and its subtopics (deepest first): 10400 to every participant that knows it. */
        void close(Topic t) {
            for (Topic c : new ArrayList<>(t.children)) {
                close(c);
            }
            for (Participant r : participants.values()) {
                if (r.known.remove(t.id)) {
                    r.send(frame(CLOSE, t.id, t.owner, null));
                }
            }
            topics.remove(t.id);
            t.parent.children.remove(t);
        }

        /** Logout: the token's topics close and a new connection with it is a new participant. */
        void endToken(String token) {
            for (Participant p : participants.values()) {
                if (token.equals(p.token)) {
                    for (Topic t : new ArrayList<>(topics.values())) {
                        if (t.owner == p.id && t.id != 0 && topics.containsKey(t.id)) {
                            close(t);
                        }
                    }
                    p.token = null;
                }
            }
        }

        int permission(Topic t, int participant) {
            Integer code = t.permissions.get(participant);
            return code == null ? NONE : code;
        }

        void sendToJoined(Topic t, int except, byte[] frame) {
            for (int id : t.joined) {
                if (id != except) {
                    participants.get(id).send(frame);
                }
            }
        }
    }

    // ---------------------------------------------------------------- frames

    static byte[] frame(int type, int topic, int sender, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[6 + length];
        put16(frame, 0, type);
        put16(frame, 2, topic);
        put16(frame, 4, sender);
        if (payload != null) {
            System.arraycopy(payload, 0, frame, 6, length);
        }
        return frame;
    }

    static byte[] permissionPayload(int participant, int code) {
        byte[] payload = new byte[4];
        put16(payload, 0, participant);
        put16(payload, 2, code);
        return payload;
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    static void put16(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String utf8(byte[] b, int offset) {
        return new String(b, offset, b.length - offset, StandardCharsets.UTF_8);
    }

    /** text if it is a JSON object, else fallback. */
    static String objectOr(String text, String fallback) {
        Object parsed = text == null || text.trim().isEmpty() ? null : JSONValue.parse(text);
        return parsed instanceof JSONObject ? text : fallback;
    }
}
