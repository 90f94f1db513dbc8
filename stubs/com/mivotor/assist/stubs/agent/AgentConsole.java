/*
 * Stand-in for the agent's console. The real console (the agent's side of a cobrowse session,
 * served by the Assist server) can't be had, so this plain-Java program plays the agent over the
 * same AED protocol the SDK speaks, using the project's own com.mivotor.assist.aed classes over a
 * small Java-WebSocket transport (WebSocketAEDTransport). No android.* classes: it runs as a
 * `java` program and inside Robolectric tests.
 *
 * What it does: joins the session's root topic as an agent ({"role":"agent","name":...,
 * "permissions":{...}}), tracks and prints participants, finds the consumer's private screen-share
 * topic ({"type":"shared-window","interactive":true}) and input topic ({"type":"input"}), asks for
 * cobrowse (own permission REQUESTED on the screen-share topic) and joins once ALLOWED (the input
 * topic too once ALLOWED there), builds the shared screen and every other shared window (document
 * windows, call video window) from 1001/1003 into images, opens annotation/spotlight subtopics, and
 * sends draw, clear, spotlight, mouse, push, window and form-input messages. Whatever the consumer
 * sends is recorded and printed; an unknown type on the root topic prints as "message <type> on root".
 *
 * Program: java ... com.mivotor.assist.stubs.agent.AgentConsole host port topicId [agentName [sessionToken]]
 * then one command per line on standard input:
 *   participants                      list the session's participants
 *   topics                            list the known topics and shared windows
 *   cobrowse                          ask for cobrowse (joins the screen share once ALLOWED)
 *   uncobrowse                        leave the screen-share (and input) topic
 *   screen out.png                    write the shared screen to a PNG
 *   window topicId out.png            write another shared window (document, call video) to a PNG
 *   annotate [windowTopicId]          open an annotation subtopic (default: the screen share)
 *   draw PATH [#rrggbb width opacity] send 2002, e.g. draw M10 10 L200 200 #00ff00 4 0.5
 *   clear                             send 2001 on the annotation topic
 *   spotlight [windowTopicId]         open a spotlight subtopic
 *   spot x y                          send 9001
 *   down x y | move x y | up x y      send 3001 / 3004 / 3002 on the screen share
 *   click x y                         down, move, up at one point
 *   push id url                       send 4001 (push a document by URL)
 *   pushdata id contentType file [metadata]   send 4003 (+4012), then 4004 chunks and 4005 after 4006
 *   winmove topicId x y | winresize topicId w h | winclose topicId   send 1002 / 1001 / 1004
 *   input index value                 send 6002 {"index":n,"value":"..."} (value = rest of line)
 *   check index true|false            send 6002 {"index":n,"checked":...}
 *   messages [type]                   list recorded messages
 *   hangup                            placeholder: call mode is handled in-process (fcsdk stand-in)
 *   help | quit
 */
package com.mivotor.assist.stubs.agent;

import com.mivotor.assist.aed.AEDConnectionFactory;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.impl.AEDOperations;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The agent console stand-in; see the comment at the top of this file.
 * <p>
 * Threading: all protocol work happens on the websocket's own thread (under one lock); the
 * getters never block; the {@code await*}/{@link #waitFor} helpers poll with a timeout and run
 * the {@linkplain #setIdler idler} (e.g. {@code () -> shadowOf(getMainLooper()).idle()}) on every
 * turn, so a Robolectric test thread can wait while the SDK's main-looper work still runs.
 */
public class AgentConsole implements AutoCloseable {

    // Assist message types (inside AED 20100 messages)
    public static final int WINDOW_SIZE = 1001;
    public static final int WINDOW_MOVED = 1002;
    public static final int WINDOW_IMAGE = 1003;
    public static final int WINDOW_CLOSE = 1004;
    public static final int ANNOTATIONS_CLEARED = 2001;
    public static final int DRAW = 2002;
    public static final int MOUSE_DOWN = 3001;
    public static final int MOUSE_UP = 3002;
    public static final int MOUSE_MOVE = 3004;
    public static final int PUSH_URL = 4001;
    public static final int PUSH_START = 4003;
    public static final int PUSH_CHUNK = 4004;
    public static final int PUSH_END = 4005;
    public static final int PUSH_ACCEPTED = 4006;
    public static final int PUSH_REJECTED = 4007;
    public static final int PUSH_SHOWN = 4008;
    public static final int PUSH_FAILED = 4009;
    public static final int PUSH_METADATA = 4012;
    public static final int INPUT_ELEMENTS = 6001;
    public static final int INPUT_CHANGED = 6002;
    public static final int INPUT_CLICKED = 6004;
    public static final int APP_LEFT = 8001;
    public static final int APP_RETURNED = 8002;
    public static final int SPOTLIGHT = 9001;

    // AED frame types
    private static final int AED_PING = 100;
    private static final int AED_TOPIC_LIST = 10000;
    private static final int AED_JOIN = 10100;
    private static final int AED_LEAVE = 10200;
    private static final int AED_OPENED = 10300;
    private static final int AED_PRIVATE_OPENED = 10310;
    private static final int AED_CLOSED = 10400;
    private static final int AED_PERMISSION = 10500;
    private static final int AED_PARTICIPANTS = 15000;

    /** Topic kinds, as {@link Received#topicKind} and {@link WindowState#getKind()} give them. */
    public static final String ROOT = "root", SCREEN = "screen", INPUT = "input", DOCUMENT = "document",
            CALL_VIDEO = "call-video", WINDOW = "window", ANNOTATION = "annotation", SPOTLIGHT_TOPIC = "spotlight",
            OTHER = "topic";

    private static final int PUSH_CHUNK_SIZE = 32 * 1024;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final String host;
    private final int port;
    private final String sessionTopic;
    private volatile String agentName;
    private volatile String sessionToken = "agent-" + java.util.UUID.randomUUID();
    private volatile List<String> viewable;
    private volatile List<String> interactive;
    private volatile boolean autoJoin = true;
    private volatile boolean verbose;
    private volatile PrintStream out = System.out;
    private volatile Runnable idler;

    private final Object lock = new Object();
    private volatile WebSocketAEDTransport transport;
    private volatile AEDTopic root;
    private volatile int myId = -1;
    private volatile boolean connectionClosed;
    private volatile long lastFrameMillis;

    private final Map<Integer, AEDTopic> topics = new ConcurrentHashMap<>();
    private final Map<Integer, String> kinds = new ConcurrentHashMap<>();
    private final Map<Integer, AEDTopicPermission> myPermissions = new ConcurrentHashMap<>();
    private final Set<Integer> joined = ConcurrentHashMap.newKeySet();
    private final Set<Integer> othersJoined = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Integer, WindowState> windows = new ConcurrentHashMap<>();
    private volatile Integer screenTopicId;
    private volatile Integer inputTopicId;
    private volatile Integer annotationTopicId;
    private volatile Integer spotlightTopicId;
    private volatile boolean cobrowseWanted;
    private volatile boolean appInBackground;

    private final List<Received> messages = Collections.synchronizedList(new ArrayList<Received>());
    private volatile JSONObject lastInputElements;
    private volatile JSONObject lastInputChange;
    private volatile int lastScreenId = -1;
    private volatile int lastChangedScreenId = -1;
    private final Map<Integer, Push> pushes = new ConcurrentHashMap<>();
    private final ExecutorService pushSender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agent-console-push");
        t.setDaemon(true);
        return t;
    });

    private final TopicListener topicListener = new TopicListener();

    // ------------------------------------------------------------------ construction and setup

    /** An agent named "Agent" for the session whose topic (the consumer's correlation id) is given. */
    public AgentConsole(String host, int port, String topicId) {
        this(host, port, topicId, "Agent");
    }

    public AgentConsole(String host, int port, String topicId, String agentName) {
        this.host = host;
        this.port = port;
        this.sessionTopic = topicId;
        this.agentName = agentName;
    }

    public AgentConsole setAgentName(String name) {
        this.agentName = name;
        return this;
    }

    /**
     * The websocket's {@code sessionId}; default a fresh "agent-<uuid>" (the server stand-in takes
     * any, and gives a reconnecting token its old participant back).
     */
    public AgentConsole setSessionToken(String token) {
        this.sessionToken = token;
        return this;
    }

    /**
     * The agent's {@code permissions} metadata ({@code viewable}/{@code interactive} sets). Null
     * (the default) leaves {@code permissions} out, which the SDK reads as both sets "default".
     * Set before {@link #connect}.
     */
    public AgentConsole setPermissions(Collection<String> viewable, Collection<String> interactive) {
        this.viewable = viewable == null ? null : new ArrayList<>(viewable);
        this.interactive = interactive == null ? null : new ArrayList<>(interactive);
        return this;
    }

    /** Join the screen-share / input topics as soon as ALLOWED arrives (default true). */
    public AgentConsole setAutoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
        return this;
    }

    /** Print every image chunk and AED bookkeeping frame too. */
    public AgentConsole setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public AgentConsole setOut(PrintStream out) {
        this.out = out;
        return this;
    }

    /** Run on every turn of the wait helpers (e.g. idle Robolectric's main looper). */
    public AgentConsole setIdler(Runnable idler) {
        this.idler = idler;
        return this;
    }

    /**
     * Opens the websocket ({@code ws://host:port/assistserver/topic?appkey=<topic>&topic=<topic>&
     * sessionId=<token>}) through {@link AEDConnectionFactory#connectRootTopic}, joins the root topic
     * as an agent, and waits until the server has told it its participant id. Blocks the caller (it
     * needs the server only, never the SDK's main looper) for at most {@code timeoutMillis}.
     */
    public boolean connect(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        connectionClosed = false;
        AEDTransportFactory factory = new AEDTransportFactory() {
            @Override
            public AEDTransport createTransport() {
                WebSocketAEDTransport t = new WebSocketAEDTransport(lock, new Tap());
                transport = t;
                return t;
            }
        };
        OnAEDTopicOpenedListener<AEDTopic> opened = new OnAEDTopicOpenedListener<AEDTopic>() {
            @Override
            public void onTopicOpened(AEDTopic topic) {
                root = topic;
                topics.put(topic.getId(), topic);
                kinds.put(topic.getId(), ROOT);
                setListener(topic);
                joined.add(topic.getId());
                topic.join(agentMetadata());
                log("connected; joined the session as agent \"" + agentName + "\"");
            }
        };
        AEDConnectionFactory.connectRootTopic(sessionTopic, false, host, port, opened, factory,
                sessionToken, Math.max(1, timeoutMillis / 1000.0));
        WebSocketAEDTransport t = transport;
        if (t == null || !t.isOpen()) {
            log("could not connect to ws://" + host + ":" + port);
            return false;
        }
        boolean ok = waitFor(() -> myId != -1, Math.max(0, deadline - System.currentTimeMillis()));
        if (!ok) {
            log("connected, but the server sent no topic or participant list");
        }
        return ok;
    }

    public boolean isConnected() {
        WebSocketAEDTransport t = transport;
        return t != null && t.isOpen() && !connectionClosed;
    }

    /** This agent's participant id (-1 until the server has sent it). */
    public int getMyParticipantId() {
        return myId;
    }

    // ------------------------------------------------------------------ waiting

    /** Polls {@code condition} (running the idler each turn) until true or {@code millis} pass. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        return waitFor(condition, millis, idler);
    }

    public boolean waitFor(BooleanSupplier condition, long millis, Runnable eachTurn) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            if (eachTurn != null) {
                eachTurn.run();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits until this agent is a member of the screen-share topic. */
    public boolean awaitCobrowse(long millis) {
        return waitFor(this::isInCobrowse, millis);
    }

    /** Waits until the shared screen has a size and at least one decoded chunk. */
    public boolean awaitScreen(long millis) {
        return awaitScreenChunks(1, millis);
    }

    /** Waits until at least {@code count} chunks of the shared screen have been decoded in all. */
    public boolean awaitScreenChunks(int count, long millis) {
        return waitFor(() -> {
            WindowState s = getScreenWindow();
            return s != null && s.getChunkCount() >= count && s.getWidth() > 0;
        }, millis);
    }

    /** Waits until a message of {@code type} has been received (any topic). */
    public boolean awaitMessage(int type, long millis) {
        return awaitMessageCount(type, 1, millis);
    }

    public boolean awaitMessageCount(int type, int count, long millis) {
        return waitFor(() -> countMessages(type) >= count, millis);
    }

    public boolean awaitAnnotationReady(long millis) {
        return waitFor(this::isAnnotationReady, millis);
    }

    public boolean awaitSpotlightReady(long millis) {
        return waitFor(this::isSpotlightReady, millis);
    }

    // ------------------------------------------------------------------ participants and topics

    /** A participant of the session as the root topic knows it. */
    public static final class Participant {
        private final int id;
        private final Map<String, Object> metadata;
        private final boolean me;

        @SuppressWarnings("unchecked")
        Participant(AEDParticipant p) {
            this.id = p.getId();
            this.metadata = p.getMetadata() == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, Object>(p.getMetadata()));
            this.me = p.isMe();
        }

        public int getId() {
            return id;
        }

        public Map<String, Object> getMetadata() {
            return metadata;
        }

        public String getRole() {
            Object r = metadata.get("role");
            return r == null ? null : r.toString();
        }

        public String getName() {
            Object n = metadata.get("name");
            return n == null ? null : n.toString();
        }

        public boolean isMe() {
            return me;
        }

        @Override
        public String toString() {
            return id + " " + getRole() + (getName() != null ? " \"" + getName() + "\"" : "") + (me ? " (me)" : "");
        }
    }

    /** The session's participants (root topic), this agent included. */
    public List<Participant> getParticipants() {
        return participantsOf(root);
    }

    /** The participants of any known topic (e.g. the screen-share topic's id). */
    public List<Participant> getParticipants(int topicId) {
        return participantsOf(topics.get(topicId));
    }

    private List<Participant> participantsOf(AEDTopic topic) {
        List<Participant> list = new ArrayList<>();
        if (topic != null) {
            for (Object o : new ArrayList<Object>(topic.getParticipants())) {
                list.add(new Participant((AEDParticipant) o));
            }
        }
        list.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        return list;
    }

    /** The first participant whose role is "consumer", or null. */
    public Participant getConsumer() {
        for (Participant p : getParticipants()) {
            if ("consumer".equals(p.getRole())) {
                return p;
            }
        }
        return null;
    }

    public Integer getScreenShareTopicId() {
        return screenTopicId;
    }

    public Integer getInputTopicId() {
        return inputTopicId;
    }

    public Integer getAnnotationTopicId() {
        return annotationTopicId;
    }

    public Integer getSpotlightTopicId() {
        return spotlightTopicId;
    }

    /** Kind of a known topic (see the kind constants), or null. */
    public String getTopicKind(int topicId) {
        return kinds.get(topicId);
    }

    /** This agent's permission on a topic as last set by the server (NONE if never). */
    public AEDTopicPermission getMyPermission(int topicId) {
        AEDTopicPermission p = myPermissions.get(topicId);
        return p == null ? AEDTopicPermission.NONE : p;
    }

    /** This agent's permission on the screen-share topic (NONE before any). */
    public AEDTopicPermission getCobrowsePermission() {
        Integer id = screenTopicId;
        return id == null ? AEDTopicPermission.NONE : getMyPermission(id);
    }

    public boolean isInCobrowse() {
        Integer id = screenTopicId;
        return id != null && joined.contains(id);
    }

    public boolean isInInputTopic() {
        Integer id = inputTopicId;
        return id != null && joined.contains(id);
    }

    /** True after the consumer's 8001 (app left) until its 8002 (returned). */
    public boolean isAppInBackground() {
        return appInBackground;
    }

    // ------------------------------------------------------------------ shared windows

    /** One shared window (the screen share, a document window, the call video window...). */
    public static final class WindowState {
        private final int topicId;
        private final int parentTopicId;
        private final String kind;
        private final Map<String, Object> metadata;
        private int width = -1;
        private int height = -1;
        private int x;
        private int y;
        private boolean moved;
        private int chunks;
        private int badChunks;
        private boolean closed;
        private BufferedImage image;

        @SuppressWarnings("unchecked")
        WindowState(int topicId, int parentTopicId, String kind, Map<?, ?> metadata) {
            this.topicId = topicId;
            this.parentTopicId = parentTopicId;
            this.kind = kind;
            this.metadata = metadata == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, Object>((Map<String, Object>) metadata));
        }

        public int getTopicId() {
            return topicId;
        }

        public int getParentTopicId() {
            return parentTopicId;
        }

        /** SCREEN, DOCUMENT, CALL_VIDEO or WINDOW. */
        public String getKind() {
            return kind;
        }

        public Map<String, Object> getMetadata() {
            return metadata;
        }

        /** The document's shared item id (document windows), or null. */
        public Integer getSharedItemId() {
            Object o = metadata.get("sharedItemId");
            try {
                return o == null ? null : Integer.valueOf(o.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** Width from the last 1001 (-1 before any). */
        public synchronized int getWidth() {
            return width;
        }

        public synchronized int getHeight() {
            return height;
        }

        /** Position from the last 1002 (unsigned). */
        public synchronized int getX() {
            return x;
        }

        public synchronized int getY() {
            return y;
        }

        public synchronized boolean hasPosition() {
            return moved;
        }

        /** Image chunks (1003) decoded and drawn so far. */
        public synchronized int getChunkCount() {
            return chunks;
        }

        /** Image chunks whose bytes ImageIO could not decode. */
        public synchronized int getBadChunkCount() {
            return badChunks;
        }

        /** The topic was closed, or its owner left it (a window closed on the consumer's side). */
        public synchronized boolean isClosed() {
            return closed;
        }

        /** A copy of the picture so far (null before any size or chunk). */
        public synchronized BufferedImage getImage() {
            if (image == null) {
                return null;
            }
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            copy.setData(image.getData());
            return copy;
        }

        /** ARGB of one pixel of the picture (0 outside it or before any). */
        public synchronized int getPixel(int px, int py) {
            if (image == null || px < 0 || py < 0 || px >= image.getWidth() || py >= image.getHeight()) {
                return 0;
            }
            return image.getRGB(px, py);
        }

        public boolean writePng(File file) throws IOException {
            BufferedImage copy = getImage();
            if (copy == null) {
                return false;
            }
            return ImageIO.write(copy, "png", file);
        }

        synchronized void setSize(int w, int h) {
            width = w;
            height = h;
            if (w <= 0 || h <= 0) {
                return;
            }
            if (image == null || image.getWidth() != w || image.getHeight() != h) {
                BufferedImage n = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                if (image != null) {
                    Graphics2D g = n.createGraphics();
                    g.drawImage(image, 0, 0, null);
                    g.dispose();
                }
                image = n;
            }
        }

        synchronized void setPosition(int nx, int ny) {
            x = nx;
            y = ny;
            moved = true;
        }

        synchronized void setClosed() {
            closed = true;
        }

        /**
         * Draws a chunk: its bytes (PNG or JPEG, whatever the type field says) decoded and scaled,
         * nearest neighbour, into the rectangle (x, y, w, h) of the full-size picture.
         */
        synchronized boolean drawChunk(int cx, int cy, int cw, int ch, byte[] bytes) {
            BufferedImage chunk;
            try {
                chunk = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException | RuntimeException e) {
                chunk = null;
            }
            if (chunk == null || cw <= 0 || ch <= 0) {
                badChunks++;
                return false;
            }
            if (width <= 0 || height <= 0) {
                // No 1001 yet: grow to fit
                int nw = Math.max(image == null ? 0 : image.getWidth(), cx + cw);
                int nh = Math.max(image == null ? 0 : image.getHeight(), cy + ch);
                if (image == null || nw != image.getWidth() || nh != image.getHeight()) {
                    BufferedImage n = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
                    if (image != null) {
                        Graphics2D g = n.createGraphics();
                        g.drawImage(image, 0, 0, null);
                        g.dispose();
                    }
                    image = n;
                }
            }
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setComposite(AlphaComposite.Src);
            g.drawImage(chunk, cx, cy, cw, ch, null);
            g.dispose();
            chunks++;
            return true;
        }

        @Override
        public synchronized String toString() {
            return "topic " + topicId + " " + kind + " " + width + "x" + height + (moved ? " at " + x + "," + y : "")
                    + ", " + chunks + " chunks" + (badChunks > 0 ? " (" + badChunks + " undecodable)" : "")
                    + (closed ? ", closed" : "") + " " + JSONValue.toJSONString(metadata);
        }
    }

    /** The screen-share window (null before the topic is known). */
    public WindowState getScreenWindow() {
        Integer id = screenTopicId;
        return id == null ? null : windows.get(id);
    }

    /** A copy of the shared screen so far, or null. Coordinates are full-scale screen pixels. */
    public BufferedImage getScreen() {
        WindowState s = getScreenWindow();
        return s == null ? null : s.getImage();
    }

    public int getScreenWidth() {
        WindowState s = getScreenWindow();
        return s == null ? -1 : s.getWidth();
    }

    public int getScreenHeight() {
        WindowState s = getScreenWindow();
        return s == null ? -1 : s.getHeight();
    }

    public int getScreenChunkCount() {
        WindowState s = getScreenWindow();
        return s == null ? 0 : s.getChunkCount();
    }

    public boolean writeScreenPng(File file) throws IOException {
        WindowState s = getScreenWindow();
        return s != null && s.writePng(file);
    }

    /** Every shared window seen (screen share first, then by topic id), closed ones included. */
    public List<WindowState> getWindows() {
        List<WindowState> list = new ArrayList<>(new TreeMap<>(windows).values());
        list.sort((a, b) -> SCREEN.equals(a.getKind()) ? -1 : SCREEN.equals(b.getKind()) ? 1
                : Integer.compare(a.getTopicId(), b.getTopicId()));
        return list;
    }

    public WindowState getWindow(int topicId) {
        return windows.get(topicId);
    }

    /** Document windows (shared-window subtopics carrying sharedItemId/closeable), closed ones included. */
    public List<WindowState> getDocumentWindows() {
        List<WindowState> list = new ArrayList<>();
        for (WindowState w : getWindows()) {
            if (DOCUMENT.equals(w.getKind())) {
                list.add(w);
            }
        }
        return list;
    }

    /** The newest document window still open, or null. */
    public WindowState getOpenDocumentWindow() {
        WindowState found = null;
        for (WindowState w : getDocumentWindows()) {
            if (!w.isClosed()) {
                found = w;
            }
        }
        return found;
    }

    public BufferedImage getWindowImage(int topicId) {
        WindowState w = windows.get(topicId);
        return w == null ? null : w.getImage();
    }

    public boolean writeWindowPng(int topicId, File file) throws IOException {
        WindowState w = windows.get(topicId);
        return w != null && w.writePng(file);
    }

    // ------------------------------------------------------------------ received messages

    /** One Assist message received (any topic). {@link #body} is everything after the type. */
    public static final class Received {
        public final long time;
        public final int type;
        public final int topicId;
        public final String topicKind;
        public final int senderId;
        private final byte[] body;

        Received(int type, int topicId, String topicKind, int senderId, byte[] body) {
            this.time = System.currentTimeMillis();
            this.type = type;
            this.topicId = topicId;
            this.topicKind = topicKind;
            this.senderId = senderId;
            this.body = body;
        }

        /** The bytes after the 2-byte type (for 1003 only the 10-byte header is kept). */
        public byte[] body() {
            return body.clone();
        }

        /** Unsigned little-endian u16 at {@code offset} of the body. */
        public int u16(int offset) {
            return (body[offset] & 0xff) | (body[offset + 1] & 0xff) << 8;
        }

        /** Signed little-endian 16-bit value at {@code offset} of the body. */
        public int s16(int offset) {
            return (short) u16(offset);
        }

        /** The body from {@code offset} as UTF-8 text. */
        public String text(int offset) {
            return offset >= body.length ? "" : new String(body, offset, body.length - offset, StandardCharsets.UTF_8);
        }

        /** The body from {@code offset} parsed by json-simple (JSONObject/JSONArray), or null. */
        public Object json(int offset) {
            return JSONValue.parse(text(offset));
        }

        @Override
        public String toString() {
            return type + " on " + topicKind + " topic " + topicId + " from " + senderId + ": " + describe(this);
        }
    }

    public List<Received> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public List<Received> getMessages(int type) {
        List<Received> list = new ArrayList<>();
        synchronized (messages) {
            for (Received r : messages) {
                if (r.type == type) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** Messages received on the root topic (e.g. the consumer's end-support message). */
    public List<Received> getRootMessages() {
        List<Received> list = new ArrayList<>();
        synchronized (messages) {
            for (Received r : messages) {
                if (ROOT.equals(r.topicKind)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public Received getLastMessage(int type) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).type == type) {
                    return messages.get(i);
                }
            }
        }
        return null;
    }

    public int countMessages(int type) {
        int n = 0;
        synchronized (messages) {
            for (Received r : messages) {
                if (r.type == type) {
                    n++;
                }
            }
        }
        return n;
    }

    public void clearMessages() {
        messages.clear();
    }

    /** The last 6001 payload ({"screenId":n,"descriptors":[...]}), or null. */
    public JSONObject getLastInputElements() {
        return lastInputElements;
    }

    /** The last 6002 the consumer sent, or null. */
    public JSONObject getLastInputChange() {
        return lastInputChange;
    }

    /** The descriptor with {@code index} in the last 6001 (or, failing that, the last 6002), or null. */
    public JSONObject getInputDescriptor(int index) {
        for (JSONObject o : new JSONObject[] {lastInputChange, lastInputElements}) {
            if (o != null && o.get("descriptors") instanceof List) {
                for (Object d : (List<?>) o.get("descriptors")) {
                    if (d instanceof Map && ((Map<?, ?>) d).get("index") instanceof Number
                            && ((Number) ((Map<?, ?>) d).get("index")).intValue() == index) {
                        return (JSONObject) d;
                    }
                }
            }
        }
        return null;
    }

    /** The screenId 6002 will carry: the last 6001's (else the last 6002's, else 0). */
    public int getCurrentScreenId() {
        if (lastScreenId >= 0) {
            return lastScreenId;
        }
        return lastChangedScreenId >= 0 ? lastChangedScreenId : 0;
    }

    /** State of a push by id: requested, accepted, rejected, sent, shown, failed (null if unknown). */
    public String getPushState(int id) {
        Push p = pushes.get(id);
        return p == null ? null : p.state;
    }

    // ------------------------------------------------------------------ actions

    /**
     * Asks for cobrowse: sets this agent's permission REQUESTED on the screen-share topic (now, or
     * as soon as the topic is known). The topic is joined when ALLOWED arrives.
     */
    public void requestCobrowse() {
        cobrowseWanted = true;
        Integer id = screenTopicId;
        if (id == null) {
            log("no screen-share topic yet; will ask for cobrowse when the consumer opens it");
            return;
        }
        if (joined.contains(id)) {
            log("already in cobrowse");
            return;
        }
        if (getMyPermission(id) == AEDTopicPermission.ALLOWED) {
            joinTopic(id);
            return;
        }
        sendOwnPermission(id, AEDTopicPermission.REQUESTED);
    }

    /** Leaves the screen-share topic (and the input topic): the agent stops cobrowsing. */
    public void leaveCobrowse() {
        cobrowseWanted = false;
        Integer in = inputTopicId;
        if (in != null) {
            leaveTopic(in);
        }
        Integer id = screenTopicId;
        if (id != null) {
            leaveTopic(id);
        }
    }

    /** Joins a known topic as this agent (e.g. a window topic the console did not auto-join). */
    public boolean joinTopic(int topicId) {
        AEDTopic t = topics.get(topicId);
        if (t == null) {
            log("no topic " + topicId);
            return false;
        }
        if (!joined.add(topicId)) {
            return true;
        }
        synchronized (lock) {
            setListener(t);
            t.join(agentMetadata());
        }
        log("joined topic " + topicId + " (" + kinds.get(topicId) + ")");
        return true;
    }

    public boolean leaveTopic(int topicId) {
        AEDTopic t = topics.get(topicId);
        if (t == null || topicId == 0 || !joined.remove(topicId)) {
            return false;
        }
        synchronized (lock) {
            t.leave(null);
        }
        log("left topic " + topicId + " (" + kinds.get(topicId) + ")");
        return true;
    }

    /** Opens an {"type":"annotation"} subtopic under the screen-share topic. */
    public boolean openAnnotation() {
        Integer id = screenTopicId;
        return id != null && openAnnotation(id);
    }

    /** Opens an {"type":"annotation"} subtopic under any shared-window topic. */
    public boolean openAnnotation(int windowTopicId) {
        return openOverlayTopic(windowTopicId, ANNOTATION);
    }

    /** Opens a {"type":"spotlight"} subtopic under the screen-share topic. */
    public boolean openSpotlight() {
        Integer id = screenTopicId;
        return id != null && openSpotlight(id);
    }

    public boolean openSpotlight(int windowTopicId) {
        return openOverlayTopic(windowTopicId, SPOTLIGHT_TOPIC);
    }

    /** The annotation topic is open and someone else (the consumer) has joined it. */
    public boolean isAnnotationReady() {
        Integer id = annotationTopicId;
        return id != null && othersJoined.contains(id);
    }

    public boolean isSpotlightReady() {
        Integer id = spotlightTopicId;
        return id != null && othersJoined.contains(id);
    }

    /** Sends 2002 {@code <path d=".." stroke=".." stroke-width=".." stroke-opacity=".."/>}. */
    public boolean draw(String pathData, String stroke, String strokeWidth, String strokeOpacity) {
        String xml = "<path d=\"" + xmlEscape(pathData) + "\" stroke=\"" + xmlEscape(stroke)
                + "\" stroke-width=\"" + xmlEscape(strokeWidth) + "\" stroke-opacity=\"" + xmlEscape(strokeOpacity) + "\"/>";
        return drawXml(xml);
    }

    /** Sends 2002 with the given annotation XML (root element {@code path}), UTF-8. */
    public boolean drawXml(String pathXml) {
        return sendOn(annotationTopicId, ANNOTATION, message(DRAW, pathXml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends 2001 (clear) on the annotation topic. */
    public boolean clearAnnotations() {
        return sendOn(annotationTopicId, ANNOTATION, message(ANNOTATIONS_CLEARED));
    }

    /** Sends 9001 [x][y] (signed) on the spotlight topic. */
    public boolean spotlight(int x, int y) {
        return sendOn(spotlightTopicId, SPOTLIGHT_TOPIC, message(SPOTLIGHT, s16(x), s16(y)));
    }

    /** 3001 [x][y] (signed, screen px below the status bar = the picture's coordinates). */
    public boolean mouseDown(int x, int y) {
        return sendOn(screenTopicId, SCREEN, message(MOUSE_DOWN, s16(x), s16(y)));
    }

    public boolean mouseMove(int x, int y) {
        return sendOn(screenTopicId, SCREEN, message(MOUSE_MOVE, s16(x), s16(y)));
    }

    public boolean mouseUp(int x, int y) {
        return sendOn(screenTopicId, SCREEN, message(MOUSE_UP, s16(x), s16(y)));
    }

    /** Down, move, up at one point. */
    public boolean click(int x, int y) {
        return mouseDown(x, y) & mouseMove(x, y) & mouseUp(x, y);
    }

    /** Mouse down/move/up on another window's topic (e.g. a document window). */
    public boolean mouse(int windowTopicId, int type, int x, int y) {
        return sendOn(windowTopicId, kinds.get(windowTopicId), message(type, s16(x), s16(y)));
    }

    /** Sends 4001 [id][URL] on the screen-share topic. */
    public boolean pushUrl(int id, String url) {
        Push p = new Push(id, "url", null, null);
        pushes.put(id, p);
        return sendOn(screenTopicId, SCREEN, message(PUSH_URL, u16(id), url.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Pushes bytes over the websocket: 4003 [id][content type], 4012 [id][metadata] if metadata is
     * not null, then, once the consumer's 4006 for this id arrives, 4004 [id][bytes] chunks and 4005
     * [id] from a background thread. Returns at once; see {@link #getPushState}.
     */
    public boolean pushData(int id, String contentType, byte[] data, String metadata) {
        Push p = new Push(id, contentType, data, metadata);
        pushes.put(id, p);
        boolean ok = sendOn(screenTopicId, SCREEN, message(PUSH_START, u16(id), contentType.getBytes(StandardCharsets.UTF_8)));
        if (ok && metadata != null) {
            ok = sendOn(screenTopicId, SCREEN, message(PUSH_METADATA, u16(id), metadata.getBytes(StandardCharsets.UTF_8)));
        }
        return ok;
    }

    /** 1002 [x][y] (unsigned) on a window topic. */
    public boolean moveWindow(int windowTopicId, int x, int y) {
        return sendOn(windowTopicId, "window", message(WINDOW_MOVED, u16(x), u16(y)));
    }

    /** 1001 [w][h] on a (resizeable) window topic. */
    public boolean resizeWindow(int windowTopicId, int w, int h) {
        return sendOn(windowTopicId, "window", message(WINDOW_SIZE, u16(w), u16(h)));
    }

    /** 1004 on a (closeable) window topic. */
    public boolean closeWindow(int windowTopicId) {
        return sendOn(windowTopicId, "window", message(WINDOW_CLOSE));
    }

    /** 6002 {"screenId":current,"descriptors":[{"index":n,"value":"..."}]} on the input topic. */
    @SuppressWarnings("unchecked")
    public boolean sendInput(int index, String value) {
        JSONObject d = new JSONObject();
        d.put("index", index);
        d.put("value", value);
        JSONArray a = new JSONArray();
        a.add(d);
        return sendInputDescriptors(a);
    }

    /** 6002 {"screenId":current,"descriptors":[{"index":n,"checked":b}]} on the input topic. */
    @SuppressWarnings("unchecked")
    public boolean sendChecked(int index, boolean checked) {
        JSONObject d = new JSONObject();
        d.put("index", index);
        d.put("checked", checked);
        JSONArray a = new JSONArray();
        a.add(d);
        return sendInputDescriptors(a);
    }

    /** 6002 with these descriptors and the current screenId. */
    @SuppressWarnings("unchecked")
    public boolean sendInputDescriptors(List<?> descriptors) {
        JSONObject o = new JSONObject();
        o.put("screenId", getCurrentScreenId());
        JSONArray a = new JSONArray();
        a.addAll(descriptors);
        o.put("descriptors", a);
        return sendOn(inputTopicId, INPUT, message(INPUT_CHANGED, o.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends any Assist message (type + body) on any known topic. */
    public boolean sendRaw(int topicId, int type, byte[] body) {
        return sendOn(topicId, kinds.get(topicId), message(type, body == null ? new byte[0] : body));
    }

    /**
     * Placeholder: in call mode the agent's hang-up is the com.mivotor.fcsdk stand-in's business
     * (tests end the call in-process), so this only says so.
     */
    public void hangup() {
        log("hangup: call mode is handled in-process (the com.mivotor.fcsdk stand-in ends the call); nothing sent");
    }

    /** Leaves the joined subtopics, then the session (which closes the websocket). */
    public void leave() {
        List<Integer> ids = new ArrayList<>(joined);
        Collections.sort(ids, Collections.reverseOrder());
        for (Integer id : ids) {
            if (id != 0) {
                leaveTopic(id);
            }
        }
        AEDTopic r = root;
        if (r != null && joined.remove(0)) {
            synchronized (lock) {
                r.leave(null);
            }
            log("left the session");
        }
        disconnect();
    }

    /** Closes the websocket at once, without leaving any topic. */
    public void disconnect() {
        WebSocketAEDTransport t = transport;
        if (t != null) {
            t.close();
            t.awaitClosed(2000);
        }
        connectionClosed = true;
    }

    @Override
    public void close() {
        if (isConnected()) {
            leave();
        } else {
            disconnect();
        }
        pushSender.shutdownNow();
    }

    // ------------------------------------------------------------------ internals: sending

    private boolean openOverlayTopic(int parentTopicId, final String type) {
        AEDTopic parent = topics.get(parentTopicId);
        if (parent == null) {
            log("no topic " + parentTopicId + " to open a " + type + " topic under");
            return false;
        }
        JSONObject md = new JSONObject();
        putJson(md, "type", type);
        synchronized (lock) {
            parent.openSubtopic(md, new OnAEDTopicOpenedListener<AEDTopic>() {
                @Override
                public void onTopicOpened(AEDTopic topic) {
                    if (ANNOTATION.equals(type)) {
                        annotationTopicId = topic.getId();
                    } else {
                        spotlightTopicId = topic.getId();
                    }
                    joined.add(topic.getId());
                    onTopicSeen(topic);
                    for (Object o : topic.getParticipants()) {
                        if (!((AEDParticipant) o).isMe()) {
                            othersJoined.add(topic.getId());
                        }
                    }
                }
            });
        }
        return true;
    }

    private boolean sendOn(Integer topicId, String what, byte[] message) {
        AEDTopic t = topicId == null ? null : topics.get(topicId);
        if (t == null) {
            log("no " + what + " topic: message " + UnsignedShort.asInteger(message[0], message[1]) + " not sent");
            return false;
        }
        if (!joined.contains(topicId)) {
            log("(not a member of topic " + topicId + " yet; sending anyway)");
        }
        synchronized (lock) {
            t.sendMessage(message);
        }
        if (verbose) {
            log("sent " + UnsignedShort.asInteger(message[0], message[1]) + " on topic " + topicId);
        }
        return true;
    }

    private void sendOwnPermission(int topicId, AEDTopicPermission permission) {
        WebSocketAEDTransport t = transport;
        if (t == null || myId < 0) {
            log("not connected: permission not sent");
            return;
        }
        synchronized (lock) {
            // The topic may be a plain AEDTopicImpl (topics from a topic list are), so the
            // permission frame goes through AEDOperations directly.
            new AEDOperations(t, myId).updatePermission(topicId, permission);
        }
        log("asked for " + permission + " on topic " + topicId + " (" + kinds.get(topicId) + ")");
    }

    @SuppressWarnings("unchecked")
    private JSONObject agentMetadata() {
        JSONObject md = new JSONObject();
        md.put("role", "agent");
        md.put("name", agentName);
        if (viewable != null || interactive != null) {
            JSONObject perms = new JSONObject();
            JSONArray v = new JSONArray();
            if (viewable != null) {
                v.addAll(viewable);
            }
            JSONArray i = new JSONArray();
            if (interactive != null) {
                i.addAll(interactive);
            }
            perms.put("viewable", v);
            perms.put("interactive", i);
            md.put("permissions", perms);
        }
        return md;
    }

    @SuppressWarnings("unchecked")
    private static void putJson(JSONObject o, String k, Object v) {
        o.put(k, v);
    }

    private static byte[] u16(int v) {
        if (v < 0 || v > 0xffff) {
            throw new IllegalArgumentException("not an unsigned 16-bit value: " + v);
        }
        return UnsignedShort.asBytes(v);
    }

    private static byte[] s16(int v) {
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
            throw new IllegalArgumentException("not a signed 16-bit value: " + v);
        }
        return UnsignedShort.asBytes(v & 0xffff);
    }

    private static byte[] message(int type, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(UnsignedShort.asBytes(type), 0, 2);
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    private static String xmlEscape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setListener(AEDTopic topic) {
        topic.setListener(topicListener);
    }

    // ------------------------------------------------------------------ internals: receiving

    private static boolean truthy(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(o);
    }

    private String classify(AEDTopic t) {
        Map<?, ?> md = t.getMetadata();
        Object type = md == null ? null : md.get("type");
        AEDTopic parent = t.getParent();
        boolean underRoot = parent != null && parent.getParent() == null;
        if ("shared-window".equals(type)) {
            if (underRoot && truthy(md.get("interactive"))) {
                return SCREEN;
            }
            if (md.containsKey("sharedItemId") || md.containsKey("closeable")) {
                return DOCUMENT;
            }
            if (!truthy(md.get("interactive")) && truthy(md.get("moveable"))) {
                return CALL_VIDEO;
            }
            return WINDOW;
        }
        if ("input".equals(type) && underRoot) {
            return INPUT;
        }
        if (ANNOTATION.equals(type)) {
            return ANNOTATION;
        }
        if (SPOTLIGHT_TOPIC.equals(type)) {
            return SPOTLIGHT_TOPIC;
        }
        return OTHER;
    }

    /** A topic became known (opened, listed, or opened by this console). */
    private void onTopicSeen(AEDTopic t) {
        int id = t.getId();
        String kind = classify(t);
        boolean isNew = topics.put(id, t) == null;
        kinds.put(id, kind);
        setListener(t);
        if (!isNew) {
            return;
        }
        int parentId = t.getParent() == null ? -1 : t.getParent().getId();
        log("topic " + id + " (" + kind + ") opened under topic " + parentId + ": " + JSONValue.toJSONString(t.getMetadata()));
        switch (kind) {
            case SCREEN:
                screenTopicId = id;
                windows.put(id, new WindowState(id, parentId, SCREEN, t.getMetadata()));
                if (getMyPermission(id) == AEDTopicPermission.ALLOWED && autoJoin) {
                    joinTopic(id);
                } else if (cobrowseWanted) {
                    sendOwnPermission(id, AEDTopicPermission.REQUESTED);
                }
                break;
            case INPUT:
                inputTopicId = id;
                if (getMyPermission(id) == AEDTopicPermission.ALLOWED && autoJoin) {
                    joinTopic(id);
                }
                break;
            case DOCUMENT:
            case CALL_VIDEO:
            case WINDOW:
                windows.put(id, new WindowState(id, parentId, kind, t.getMetadata()));
                joinTopic(id);
                break;
            default:
                break;
        }
    }

    private void onTopicClosed(int id) {
        String kind = kinds.get(id);
        topics.remove(id);
        joined.remove(id);
        WindowState w = windows.get(id);
        if (w != null) {
            w.setClosed();
        }
        if (Integer.valueOf(id).equals(screenTopicId)) {
            log("the screen-share topic closed");
        }
        if (Integer.valueOf(id).equals(annotationTopicId)) {
            annotationTopicId = null;
        }
        if (Integer.valueOf(id).equals(spotlightTopicId)) {
            spotlightTopicId = null;
        }
        log("topic " + id + " (" + kind + ") closed");
    }

    private void onPermission(int topicId, byte[] payload) {
        if (payload.length < 4) {
            return;
        }
        int target = UnsignedShort.asInteger(payload[0], payload[1]);
        AEDTopicPermission p = AEDTopicPermission.getPermissionByCode(UnsignedShort.asInteger(payload[2], payload[3]));
        String kind = kinds.get(topicId);
        if (target != myId) {
            log("permission " + p + " for participant " + target + " on topic " + topicId + " (" + kind + ")");
            return;
        }
        if (p == null) {
            return;
        }
        AEDTopicPermission before = myPermissions.put(topicId, p);
        log("my permission on topic " + topicId + " (" + kind + ") is now " + p);
        if (p == AEDTopicPermission.ALLOWED && before != AEDTopicPermission.ALLOWED && autoJoin
                && (SCREEN.equals(kind) || INPUT.equals(kind))) {
            if (SCREEN.equals(kind)) {
                log("cobrowse allowed");
            }
            joinTopic(topicId);
        }
        if (p == AEDTopicPermission.DENIED && SCREEN.equals(kind)) {
            log("cobrowse denied");
            cobrowseWanted = false;
        }
        if (p != AEDTopicPermission.ALLOWED && (SCREEN.equals(kind) || INPUT.equals(kind)) && joined.remove(topicId)) {
            // the server makes a participant whose ALLOWED is taken away leave, without telling it
            log("no longer a member of topic " + topicId + " (" + kind + ")");
        }
    }

    private void onAssistMessage(byte[] msg, AEDParticipant sender, AEDTopic topic) {
        if (msg.length < 2) {
            return;
        }
        int type = UnsignedShort.asInteger(msg[0], msg[1]);
        int tid = topic.getId();
        String kind = kinds.get(tid);
        if (kind == null) {
            kind = classify(topic);
        }
        int from = sender == null ? -1 : sender.getId();
        byte[] body = Arrays.copyOfRange(msg, 2, type == WINDOW_IMAGE ? Math.min(msg.length, 12) : msg.length);
        Received r = new Received(type, tid, kind, from, body);

        if (ROOT.equals(kind)) {
            messages.add(r);
            log("message " + type + " on root (" + body.length + " bytes from " + from + ")");
            return;
        }
        try {
            switch (type) {
                case WINDOW_SIZE:
                    window(topic, kind).setSize(r.u16(0), r.u16(2));
                    break;
                case WINDOW_MOVED:
                    window(topic, kind).setPosition(r.u16(0), r.u16(2));
                    break;
                case WINDOW_IMAGE:
                    if (msg.length >= 12) {
                        window(topic, kind).drawChunk(r.u16(0), r.u16(2), r.u16(4), r.u16(6),
                                Arrays.copyOfRange(msg, 12, msg.length));
                    }
                    break;
                case PUSH_ACCEPTED:
                case PUSH_REJECTED:
                case PUSH_SHOWN:
                case PUSH_FAILED:
                    onPushAnswer(type, r.u16(0));
                    break;
                case INPUT_ELEMENTS: {
                    Object o = r.json(0);
                    if (o instanceof JSONObject) {
                        lastInputElements = (JSONObject) o;
                        Object s = ((JSONObject) o).get("screenId");
                        if (s instanceof Number) {
                            lastScreenId = ((Number) s).intValue();
                        }
                    }
                    break;
                }
                case INPUT_CHANGED: {
                    Object o = r.json(0);
                    if (o instanceof JSONObject) {
                        lastInputChange = (JSONObject) o;
                        Object s = ((JSONObject) o).get("screenId");
                        if (s instanceof Number) {
                            lastChangedScreenId = ((Number) s).intValue();
                        }
                    }
                    break;
                }
                case APP_LEFT:
                    appInBackground = true;
                    break;
                case APP_RETURNED:
                    appInBackground = false;
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            log("malformed message " + type + " on topic " + tid + ": " + e);
        }
        messages.add(r);
        if (type != WINDOW_IMAGE || verbose) {
            log(r.toString());
        }
    }

    private WindowState window(AEDTopic topic, String kind) {
        WindowState w = windows.get(topic.getId());
        if (w == null) {
            String k = SCREEN.equals(kind) || DOCUMENT.equals(kind) || CALL_VIDEO.equals(kind) ? kind : WINDOW;
            w = new WindowState(topic.getId(), topic.getParent() == null ? -1 : topic.getParent().getId(), k, topic.getMetadata());
            WindowState prev = windows.putIfAbsent(topic.getId(), w);
            if (prev != null) {
                w = prev;
            }
        }
        return w;
    }

    private static final class Push {
        final int id;
        final String contentType;
        final byte[] data;
        final String metadata;
        volatile String state = "requested";

        Push(int id, String contentType, byte[] data, String metadata) {
            this.id = id;
            this.contentType = contentType;
            this.data = data;
            this.metadata = metadata;
        }
    }

    private void onPushAnswer(int type, int id) {
        Push p = pushes.get(id);
        switch (type) {
            case PUSH_ACCEPTED:
                if (p != null) {
                    p.state = "accepted";
                    if (p.data != null) {
                        pushSender.execute(() -> sendPushData(p));
                    }
                }
                break;
            case PUSH_REJECTED:
                if (p != null) {
                    p.state = "rejected";
                }
                break;
            case PUSH_SHOWN:
                if (p != null) {
                    p.state = "shown";
                }
                break;
            case PUSH_FAILED:
                if (p != null) {
                    p.state = "failed";
                }
                break;
            default:
                break;
        }
    }

    private void sendPushData(Push p) {
        int chunks = 0;
        for (int off = 0; off < p.data.length; off += PUSH_CHUNK_SIZE) {
            byte[] part = Arrays.copyOfRange(p.data, off, Math.min(p.data.length, off + PUSH_CHUNK_SIZE));
            if (!sendOn(screenTopicId, SCREEN, message(PUSH_CHUNK, u16(p.id), part))) {
                return;
            }
            chunks++;
        }
        sendOn(screenTopicId, SCREEN, message(PUSH_END, u16(p.id)));
        if ("accepted".equals(p.state)) {
            p.state = "sent";
        }
        log("pushed document " + p.id + ": " + p.data.length + " bytes in " + chunks + " chunks, then 4005");
    }

    static String describe(Received r) {
        try {
            switch (r.type) {
                case WINDOW_SIZE:
                    return "window size " + r.u16(0) + "x" + r.u16(2);
                case WINDOW_MOVED:
                    return "window moved to " + r.u16(0) + "," + r.u16(2);
                case WINDOW_IMAGE:
                    return "image chunk at " + r.u16(0) + "," + r.u16(2) + " size " + r.u16(4) + "x" + r.u16(6)
                            + " type " + r.u16(8);
                case WINDOW_CLOSE:
                    return "window close";
                case ANNOTATIONS_CLEARED:
                    return r.body.length == 0 ? "annotations cleared" : "annotations: " + r.text(0);
                case DRAW:
                    return "draw " + r.text(0);
                case MOUSE_DOWN:
                case MOUSE_UP:
                case MOUSE_MOVE:
                case SPOTLIGHT:
                    return "at " + r.s16(0) + "," + r.s16(2);
                case PUSH_ACCEPTED:
                    return "document " + r.u16(0) + " accepted";
                case PUSH_REJECTED:
                    return "document " + r.u16(0) + " rejected";
                case PUSH_SHOWN:
                    return "document " + r.u16(0) + " shown";
                case PUSH_FAILED:
                    return "document " + r.u16(0) + " failed";
                case INPUT_ELEMENTS:
                    return "input elements " + r.text(0);
                case INPUT_CHANGED:
                    return "input changed " + r.text(0);
                case INPUT_CLICKED:
                    return "input clicked at " + r.s16(0) + "," + r.s16(2) + " " + r.text(4);
                case APP_LEFT:
                    return "app left (cobrowse paused)";
                case APP_RETURNED:
                    return "app returned";
                default:
                    return r.body.length + " bytes";
            }
        } catch (RuntimeException e) {
            return "malformed (" + r.body.length + " bytes)";
        }
    }

    private void printParticipantList(int topicId, byte[] payload) {
        Object parsed = JSONValue.parse(new String(payload, StandardCharsets.UTF_8));
        if (!(parsed instanceof List)) {
            log("participant list for topic " + topicId + ": " + new String(payload, StandardCharsets.UTF_8));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : (List<?>) parsed) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<?, ?> e = (Map<?, ?>) o;
            Object md = e.get("metadata");
            Object mdObj = md instanceof String ? JSONValue.parse((String) md) : md;
            String role = mdObj instanceof Map ? String.valueOf(((Map<?, ?>) mdObj).get("role")) : "?";
            Object name = mdObj instanceof Map ? ((Map<?, ?>) mdObj).get("name") : null;
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.get("id")).append(' ').append(role);
            if (name != null) {
                sb.append(" \"").append(name).append('"');
            }
            if (e.get("id") instanceof Number && ((Number) e.get("id")).intValue() == myId) {
                sb.append(" (me)");
            }
        }
        log("participants of topic " + topicId + " (" + kinds.get(topicId) + "): [" + sb + "]");
    }

    /** Frames the console reads itself, after the AED classes have handled them. */
    private final class Tap implements WebSocketAEDTransport.FrameTap {
        @Override
        public void afterFrame(byte[] frame) {
            lastFrameMillis = System.currentTimeMillis();
            int type = UnsignedShort.asInteger(frame[0], frame[1]);
            int topic = UnsignedShort.asInteger(frame[2], frame[3]);
            int sender = UnsignedShort.asInteger(frame[4], frame[5]);
            byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);
            switch (type) {
                case AED_PING:
                    break;
                case AED_TOPIC_LIST:
                    myId = sender;
                    if (verbose) {
                        log("topic list for topic " + topic + ": " + new String(payload, StandardCharsets.UTF_8));
                    }
                    break;
                case AED_PARTICIPANTS:
                    if (myId == -1) {
                        myId = sender;
                    }
                    printParticipantList(topic, payload);
                    break;
                case AED_JOIN:
                    if (sender != myId) {
                        log("participant " + sender + " joined topic " + topic + " (" + kinds.get(topic) + ")"
                                + (payload.length > 0 ? " " + new String(payload, StandardCharsets.UTF_8) : ""));
                        othersJoined.add(topic);
                    }
                    break;
                case AED_LEAVE: {
                    log("participant " + sender + " left topic " + topic + " (" + kinds.get(topic) + ")");
                    WindowState w = windows.get(topic);
                    if (w != null && sender != myId && !SCREEN.equals(w.getKind()) && sender == consumerId()) {
                        w.setClosed();
                    }
                    break;
                }
                case AED_OPENED:
                case AED_PRIVATE_OPENED:
                    if (verbose) {
                        log("topic opened under " + topic + " by " + sender + ": " + new String(payload, StandardCharsets.UTF_8));
                    }
                    break;
                case AED_CLOSED:
                    if (kinds.containsKey(topic) && topics.containsKey(topic)) {
                        // the AED classes did not report it (e.g. a topic whose parent is unknown)
                        onTopicClosed(topic);
                    }
                    break;
                case AED_PERMISSION:
                    onPermission(topic, payload);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTransportClosed(int code, String reason, boolean remote) {
            connectionClosed = true;
            log("connection closed (" + code + (reason == null || reason.isEmpty() ? "" : " " + reason) + ")");
        }

        @Override
        public void onTransportError(Exception e) {
            AgentConsole.this.log("websocket error: " + e);
        }

        @Override
        public void log(String line) {
            AgentConsole.this.log(line);
        }
    }

    /** Windows are the consumer's: its leaving one means the window closed on its side. */
    private int consumerId() {
        Participant c = getConsumer();
        return c == null ? -1 : c.getId();
    }

    /** One listener for every topic the console knows. */
    private final class TopicListener implements AEDPrivateTopicListener {
        @Override
        public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
            if (participant != null && !participant.isMe()) {
                othersJoined.add(topic.getId());
            }
        }

        @Override
        public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        }

        @Override
        public void onSubtopicOpened(AEDTopic subtopic) {
            onTopicSeen(subtopic);
        }

        @Override
        public void onPrivateSubtopicOpened(AEDTopic subtopic) {
            onTopicSeen(subtopic);
        }

        @Override
        public void onSubtopicClosed(AEDTopic subtopic) {
            onTopicClosed(subtopic.getId());
        }

        @Override
        public void onMessageReceived(byte[] message, AEDParticipant sender, AEDTopic topic) {
            onAssistMessage(message, sender, topic);
        }

        @Override
        public void onTopicReconnected(AEDTopic topic) {
            log("topic " + topic.getId() + " reconnected");
        }

        @Override
        public void permissionChangedForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
            // read from the raw 10500 frames instead (topics from a topic list are not private here)
        }
    }

    // ------------------------------------------------------------------ output

    void log(String line) {
        PrintStream o = out;
        if (o != null) {
            o.println("[agent] " + line);
            o.flush();
        }
    }

    // ------------------------------------------------------------------ program

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AgentConsole host port topicId [agentName [sessionToken]]");
            System.exit(2);
        }
        AgentConsole console = new AgentConsole(args[0], Integer.parseInt(args[1]), args[2],
                args.length > 3 ? args[3] : "Agent");
        if (args.length > 4) {
            console.setSessionToken(args[4]);
        }
        if (!console.connect(15_000)) {
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!console.command(line)) {
                    break;
                }
            } catch (RuntimeException | IOException e) {
                console.log("error: " + e);
            }
        }
        console.close();
        System.exit(0);
    }

    /** Runs one typed command (see the top of this file); false for quit. */
    public boolean command(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        String cmd = w[0].toLowerCase();
        switch (cmd) {
            case "quit":
            case "exit":
                return false;
            case "help":
                log("commands: participants, topics, cobrowse, uncobrowse, screen FILE, window TOPIC FILE, "
                        + "annotate [TOPIC], draw PATH [#rrggbb width opacity], clear, spotlight [TOPIC], spot X Y, "
                        + "down|move|up|click X Y, push ID URL, pushdata ID TYPE FILE [METADATA], winmove TOPIC X Y, "
                        + "winresize TOPIC W H, winclose TOPIC, input INDEX VALUE, check INDEX true|false, "
                        + "messages [TYPE], hangup, quit");
                break;
            case "participants":
                for (Participant p : getParticipants()) {
                    log("  " + p);
                }
                break;
            case "topics":
                for (Map.Entry<Integer, String> e : new TreeMap<>(kinds).entrySet()) {
                    AEDTopic t = topics.get(e.getKey());
                    log("  topic " + e.getKey() + " " + e.getValue() + (t == null ? " (closed)" : "")
                            + (joined.contains(e.getKey()) ? " (joined)" : "")
                            + " my permission " + getMyPermission(e.getKey())
                            + (t != null ? " " + JSONValue.toJSONString(t.getMetadata()) : ""));
                }
                for (WindowState s : getWindows()) {
                    log("  window " + s);
                }
                break;
            case "cobrowse":
                requestCobrowse();
                break;
            case "uncobrowse":
                leaveCobrowse();
                break;
            case "screen": {
                File f = new File(w.length > 1 ? w[1] : "screen.png");
                if (writeScreenPng(f)) {
                    log("wrote " + f + " (" + getScreenWidth() + "x" + getScreenHeight() + ", " + getScreenChunkCount() + " chunks)");
                } else {
                    log("no screen yet");
                }
                break;
            }
            case "window": {
                int id = Integer.parseInt(w[1]);
                File f = new File(w.length > 2 ? w[2] : "window-" + id + ".png");
                log(writeWindowPng(id, f) ? "wrote " + f + " (" + getWindow(id) + ")" : "no picture for topic " + id);
                break;
            }
            case "annotate":
                if (w.length > 1 ? openAnnotation(Integer.parseInt(w[1])) : openAnnotation()) {
                    log(awaitAnnotationReady(10_000) ? "annotation topic " + annotationTopicId + " ready"
                            : "annotation topic not joined by the consumer (yet)");
                } else {
                    log("no screen-share topic");
                }
                break;
            case "spotlight":
                if (w.length > 1 ? openSpotlight(Integer.parseInt(w[1])) : openSpotlight()) {
                    log(awaitSpotlightReady(10_000) ? "spotlight topic " + spotlightTopicId + " ready"
                            : "spotlight topic not joined by the consumer (yet)");
                } else {
                    log("no screen-share topic");
                }
                break;
            case "draw": {
                List<String> t = new ArrayList<>(Arrays.asList(w).subList(1, w.length));
                String stroke = "#ff0000", width = "4", opacity = "1";
                if (t.size() >= 4 && t.get(t.size() - 3).startsWith("#")) {
                    opacity = t.remove(t.size() - 1);
                    width = t.remove(t.size() - 1);
                    stroke = t.remove(t.size() - 1);
                }
                draw(String.join(" ", t), stroke, width, opacity);
                break;
            }
            case "clear":
                clearAnnotations();
                break;
            case "spot":
                spotlight(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "down":
                mouseDown(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "move":
                mouseMove(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "up":
                mouseUp(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "click":
                click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "push":
                pushUrl(Integer.parseInt(w[1]), w[2]);
                break;
            case "pushdata": {
                byte[] data = Files.readAllBytes(new File(w[3]).toPath());
                String metadata = w.length > 4 ? line.trim().split("\\s+", 5)[4] : null;
                pushData(Integer.parseInt(w[1]), w[2], data, metadata);
                log("offered document " + w[1] + " (" + data.length + " bytes); chunks follow the consumer's 4006");
                break;
            }
            case "winmove":
                moveWindow(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "winresize":
                resizeWindow(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "winclose":
                closeWindow(Integer.parseInt(w[1]));
                break;
            case "input": {
                String[] parts = line.trim().split("\\s+", 3);
                sendInput(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
                break;
            }
            case "check":
                sendChecked(Integer.parseInt(w[1]), w.length < 3 || Boolean.parseBoolean(w[2]));
                break;
            case "messages": {
                List<Received> list = w.length > 1 ? getMessages(Integer.parseInt(w[1])) : getMessages();
                Map<Integer, Integer> counts = new LinkedHashMap<>();
                for (Received r : list) {
                    if (r.type == WINDOW_IMAGE && w.length == 1) {
                        counts.merge(r.topicId, 1, Integer::sum);
                    } else {
                        log("  " + r);
                    }
                }
                for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                    log("  1003 x" + e.getValue() + " on topic " + e.getKey());
                }
                break;
            }
            case "hangup":
                hangup();
                break;
            default:
                log("unknown command: " + cmd + " (try help)");
                break;
        }
        return true;
    }
}
