/*
 * Shares a window's contents with a remote agent over a subtopic of a parent messaging topic, and
 * applies the agent's commands back onto local overlays. open or openPrivateTopic creates the
 * window subtopic, stores it under a lock, and wires this object and the caller's listener into
 * the listener cache; until that callback runs, getTopic returns null. Outgoing traffic is binary:
 * a two-byte message type followed by position, size or image fields. Incoming messages go through
 * a shared MessageInterpreter, whose expressions are added as mouse listeners register and as
 * annotation or spotlight subtopics open. Annotation subtopics are tracked by id, so clears and
 * reconnect replays reach each open one.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.impl.AssistAEDDelegatingListenerCache;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.commands.ClearDrawingCommand;
import com.mivotor.assist.sdk.agent.commands.DrawCommand;
import com.mivotor.assist.sdk.agent.commands.MouseDownCommand;
import com.mivotor.assist.sdk.agent.commands.MouseMoveCommand;
import com.mivotor.assist.sdk.agent.commands.MouseUpCommand;
import com.mivotor.assist.sdk.agent.commands.SpotlightCommand;
import com.mivotor.assist.sdk.agent.messages.DrawExpression;
import com.mivotor.assist.sdk.agent.messages.Expression;
import com.mivotor.assist.sdk.agent.messages.MouseDownExpression;
import com.mivotor.assist.sdk.agent.messages.MouseMoveExpression;
import com.mivotor.assist.sdk.agent.messages.MouseUpExpression;
import com.mivotor.assist.sdk.agent.messages.SetDrawingExpression;
import com.mivotor.assist.sdk.agent.messages.SpotlightExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AnnotationImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlayListener;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.document.handlers.PushDocumentHandler;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base implementation of the SharedWindow, this can be extended to create
 * SharedWindow implementations for the different mechanisms of sharing the
 * contents of a window.
 */
public abstract class AbstractSharedWindow implements SharedWindow, AEDPrivateTopicListener {

    /**
     * Values compared against the "type" metadata entry of subtopics in onSubtopicOpened,
     * onSubtopicClosed and onTopicReconnected.
     */
    private static final String ANNOTATION_TOPIC_NAME = "annotation";
    private static final String SPOTLIGHT_TOPIC_NAME = "spotlight";
    /**
     * Two-byte message type prefixes for the outgoing size and image messages built by
     * sendScreenSize and sendImageData.
     */
    private static final byte[] SCREEN_SIZE_CHANGED_MESSAGE_TYPE = UnsignedShort.asBytes(1001);
    private static final byte[] SCREEN_REPLICATION_MESSAGE_TYPE = UnsignedShort.asBytes(1003);
    /**
     * Tile size in pixels handed to ChunkedImageSender when it is created.
     */
    private static final int CHUNK_WIDTH = 40;
    private static final int CHUNK_HEIGHT = 40;
    private static final String TAG = "AbstractSharedWindow";
    private final AEDTopic parentTopic;
    /**
     * Guards windowTopic, which is written from the topic-opened callbacks and read through
     * getTopic from other callers.
     */
    private final Object windowTopicLock = new Object();
    private AEDTopic windowTopic;
    /**
     * One interpreter serves all incoming messages, so every expression registered here or by
     * subclasses applies to the window topic and to each joined subtopic.
     */
    private MessageInterpreter messageInterpreter = new MessageInterpreter();
    private final AssistAEDDelegatingListenerCache topicListenerCache = new AssistAEDDelegatingListenerCache();
    private int width = 0;
    private int height = 0;
    private ChunkedImageSender chunkedImageSender;
    /**
     * Read only when a ChunkedImageSender is built, so a new value takes effect only after
     * setChunkedImageScaleFactor discards the current sender.
     */
    private volatile int chunkedImageScaleFactor = 1;
    private AssistConfig config;
    private MouseUpCommand mouseUpCommand;
    private MouseDownCommand mouseDownCommand;
    private MouseMoveCommand mouseMoveCommand;
    private AEDTopicListener aedTopicListener;
    private final PushDocumentHandler pushDocumentHandler;
    protected AssistCore core;
    private boolean isInteractive;
    /**
     * Open annotation subtopics keyed by topic id: filled in setupAnnotationOverlay, emptied in
     * onSubtopicClosed, iterated by clearAnnotations.
     */
    private ConcurrentHashMap<Integer, AEDTopic> annotationTopics;
    /**
     * Creates a new {@link SharedWindow} derived from the given {@code parentTopic}.
     *
     * @param parentTopic The topic to derive the shared window from.
     */
    protected AbstractSharedWindow(final AEDTopic parentTopic, AssistCore core, AssistConfig config, boolean isInteractive) {
        this.parentTopic = parentTopic;
        this.core = core;
        this.config = config;
        this.isInteractive = isInteractive;
        annotationTopics = new ConcurrentHashMap<Integer, AEDTopic>();
        // The TopicData callback reads getTopic on each call, so the handler sees the window topic
        // once it opens even though the handler is built before any topic exists.
        this.pushDocumentHandler = new PushDocumentHandler(messageInterpreter, core, config, new PushDocumentHandler.TopicData() {
            @Override
            public AEDTopic getTopic() {
                return AbstractSharedWindow.this.getTopic();
            }
        });
    }

    protected AEDTopic getParentTopic() {
        return parentTopic;
    }

    public PushDocumentHandler getPushDocumentHandler() {
        return this.pushDocumentHandler;
    }

    /**
     * Lets subclasses add message types to the same interpreter that dispatches all incoming
     * messages.
     */
    protected void addSupportedMessage(Expression expression) {
        messageInterpreter.addMessageExpression(expression);
    }

    @Override
    public void openPrivateTopic(final OnSharedWindowOpenedListener listener, Map<Integer, AEDTopicPermission> participantPermissions) {
        parentTopic.openPrivateSubtopic(getMetadata(),
                new OnAEDTopicOpenedListener() {
                    @Override
                    public void onTopicOpened(final AEDTopic subtopic) {
                        Log.v(TAG, "Shared Window topic opened: " + subtopic.getMetadata().get("type"));
                        synchronized (windowTopicLock) {
                            windowTopic = subtopic;
                        }

                        // Setup listener system based on new subtopic
                        topicListenerCache.removeListeners();
                        topicListenerCache.addListener(AbstractSharedWindow.this);
                        topicListenerCache.addListener(listener);
                        // The topic is set after the listeners are added, so both are in place
                        // when the cache binds to the subtopic.
                        topicListenerCache.setTopic(subtopic);

                        // Called last, after windowTopic is set, so the listener can use getTopic
                        // and send through this window straight away.
                        listener.onOpened(AbstractSharedWindow.this);
                    }
                }, participantPermissions);
    }

    @Override
    public void open(final OnSharedWindowOpenedListener listener) {
        parentTopic.openSubtopic(getMetadata(),
                new OnAEDTopicOpenedListener() {
                    @Override
                    public void onTopicOpened(final AEDTopic subtopic) {
                        Log.v(TAG, "Shared Window topic opened: " + subtopic.getMetadata().get("type"));
                        synchronized (windowTopicLock) {
                            windowTopic = subtopic;
                        }

                        // Setup listener system based on new subtopic
                        topicListenerCache.addListener(AbstractSharedWindow.this);
                        topicListenerCache.addListener(listener);
                        topicListenerCache.setTopic(subtopic);

                        listener.onOpened(AbstractSharedWindow.this);
                    }
                });
    }

    @Override
    public void close() {
        // Leaving is skipped when the window was never opened, since windowTopic is still null
        // then.
        if (getTopic() != null) {
            getTopic().leave(null);
        }
    }

    @Override
    public void sendImageChunked(Bitmap image) {
        sendImageChunked(image, false);
    }

    @Override
    public void sendImageChunked(Bitmap image, boolean forceRefresh) {
        // The sender is created on first use; see getChunkedImageSender.
        getChunkedImageSender().sendImage(image, forceRefresh);
    }

    @Override
    public void sendImageData(byte[] rawImage, int x, int y, int chunkWidth, int chunkHeight, WindowImageType imageType) {
        byte[] constructed = new byte[12];

        constructed[0] = SCREEN_REPLICATION_MESSAGE_TYPE[0];
        constructed[1] = SCREEN_REPLICATION_MESSAGE_TYPE[1];

        byte[] posX = UnsignedShort.asBytes(x);
        byte[] posY = UnsignedShort.asBytes(y);
        constructed[2] = posX[0];
        constructed[3] = posX[1];
        constructed[4] = posY[0];
        constructed[5] = posY[1];

        byte[] originalWidth = UnsignedShort.asBytes(chunkWidth);
        byte[] originalHeight = UnsignedShort.asBytes(chunkHeight);
        constructed[6] = originalWidth[0];
        constructed[7] = originalWidth[1];
        constructed[8] = originalHeight[0];
        constructed[9] = originalHeight[1];

        constructed[10] = imageType.getId()[0];
        constructed[11] = imageType.getId()[1];

        byte[] data = new byte[constructed.length + rawImage.length];
        System.arraycopy(constructed, 0, data, 0, constructed.length);
        System.arraycopy(rawImage, 0, data, constructed.length, rawImage.length);

        // Needs the window topic to be open; getTopic returns null before that.
        getTopic().sendMessage(data);
    }

    @Override
    public void sendImageData(Bitmap chunk, int x, int y, int chunkWidth, int chunkHeight, WindowImageType imageType) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 has no effect on the output bytes.
        chunk.compress(Bitmap.CompressFormat.PNG, 90, bos);

        byte[] chunkedImageBytes = bos.toByteArray();
        try {
            // The stream's bytes have already been copied out, so a failure here is only logged
            // and the tile is still sent.
            bos.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close tmp byte stream buffer when creating screenshot chunk", e);
        }

        sendImageData(chunkedImageBytes, x, y, chunkWidth, chunkHeight, imageType);
    }

    @Override
    public void addOnAgentMouseEventListener(OnMouseEventListener mouseEventListener) {
        if (mouseDownCommand == null) {
            mouseDownCommand = new MouseDownCommand(mouseEventListener);
            mouseUpCommand = new MouseUpCommand(mouseEventListener);
            mouseMoveCommand = new MouseMoveCommand(mouseEventListener);

            messageInterpreter.addMessageExpression(new MouseDownExpression(mouseDownCommand));
            messageInterpreter.addMessageExpression(new MouseUpExpression(mouseUpCommand));
            messageInterpreter.addMessageExpression(new MouseMoveExpression(mouseMoveCommand));
        } else {
            mouseDownCommand.addMouseEventListener(mouseEventListener);
            mouseUpCommand.addMouseEventListener(mouseEventListener);
            mouseMoveCommand.addMouseEventListener(mouseEventListener);
        }
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        sendScreenSize();
    }

    @Override
    public Map getMetadata() {
        Map<String, Object> metadata = new HashMap<String, Object>();

        metadata.put("type", "shared-window");
        metadata.put("interactive", isInteractive);

        return metadata;
    }

    @Override
    public AEDTopic getTopic() {
        synchronized (windowTopicLock) {
            return windowTopic;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * {@inheritDoc}
     *
     * @param aedTopicListener {@inheritDoc}
     */
    @Override
    public void setAEDTopicListener(final AEDTopicListener aedTopicListener) {
        this.aedTopicListener = aedTopicListener;
    }

    /* AED Pass-through methods to allow for setting AEDTopicListener */

    @Override
    public void onMessageReceived(final byte[] contents, final AEDParticipant sender,
                               final AEDTopic topic) {

        messageInterpreter.interpretAgentCommand(contents, sender, topic);

        if (aedTopicListener != null) {
            aedTopicListener.onMessageReceived(contents, sender, topic);
        }
    }

    @Override
    public void onParticipantJoined(final AEDParticipant participant,
                                    final AEDTopic topic) {
        if (aedTopicListener != null) {
            aedTopicListener.onParticipantJoined(participant, topic);
        }
    }

    @Override
    public void onParticipantLeft(final AEDParticipant participant,
                                  final AEDTopic topic) {
        if (aedTopicListener != null) {
            aedTopicListener.onParticipantLeft(participant, topic);
        }
    }

    @Override
    public void onSubtopicClosed(AEDTopic topic) {
        if (aedTopicListener != null) {
            aedTopicListener.onSubtopicClosed(topic);
        }

        if (ANNOTATION_TOPIC_NAME.equals(topic.getMetadata().get("type"))) {
            annotationTopics.remove(topic.getId());
        }
    }


    @Override
    public void onSubtopicOpened(AEDTopic subtopic) {
        String subTopicType = (String) subtopic.getMetadata().get("type");
        Log.v(TAG, "onSubtopicOpened: " + subTopicType);
        if (ANNOTATION_TOPIC_NAME.equals(subTopicType)) {
            setupAnnotationOverlay(subtopic);
            // Sends the size stored by setSize, which is 0 by 0 if setSize has not been called
            // yet.
            sendScreenSize();
        } else if (SPOTLIGHT_TOPIC_NAME.equals(subTopicType)) {
            setupSpotlightOverlay();
            sendScreenSize();
        }
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("role", "consumer");
        subtopic.join(metadata);

        subtopic.setListener(this);

        if (aedTopicListener != null) {
            aedTopicListener.onSubtopicOpened(subtopic);
        }
    }

    /**
     * Registers the subtopic, links the overlay's clear action back to clearAnnotations, adds the
     * draw and clear expressions, and hands the context to a client listener if the configuration
     * supplies one.
     */
    private void setupAnnotationOverlay(AEDTopic subtopic) {
		annotationTopics.put(subtopic.getId(), subtopic);
        AssistAnnotationOverlay annotationOverlay = core.getOverlayManager().getAnnotationsOverlay();

        setupAnnotationOverlayListener(annotationOverlay);
        AnnotationContextImpl annotationContext = new AnnotationContextImpl(annotationOverlay);
        AnnotationDrawableView  annotationView = annotationOverlay.getAnnotationView();
        setupDrawingExpressions(annotationOverlay);
        setupAssistAnnotationListener(annotationOverlay, annotationView, annotationContext);

        messageInterpreter.addMessageExpression(new DrawExpression(new DrawCommand(annotationView)));
        messageInterpreter.addMessageExpression(new SetDrawingExpression(new ClearDrawingCommand(annotationOverlay)));
    }

    /**
     * When the overlay reports that annotations were cleared, the clear message is sent on every
     * tracked annotation subtopic.
     */
    private void setupAnnotationOverlayListener(AssistAnnotationOverlay annotationOverlay) {
        annotationOverlay.setAnnotationListener(new AssistAnnotationOverlayListener() {
            @Override
            public void onAnnotationsCleared() {
                clearAnnotations();
            }
        });
    }

    private void setupAssistAnnotationListener(AssistAnnotationOverlay annotationOverlay,
                                               AnnotationDrawableView annotationView,
                                               AnnotationContextImpl annotationContext) {
        // All three calls are skipped when the configuration has no annotation listener.
        AssistAnnotationListener clientAssistAnnotationListener = config.getAnnotationListener();
        if (clientAssistAnnotationListener != null) {

            annotationView.setAssistAnnotationListener(clientAssistAnnotationListener);
            clientAssistAnnotationListener.annotationContextInitialised(annotationContext);
            annotationOverlay.setAnnotationContext(annotationContext, clientAssistAnnotationListener);
        }
    }

    private void setupDrawingExpressions(AssistAnnotationOverlay annotationOverlay) {
        // Both expressions are built from the annotation view and overlay of the overlay passed
        // in.
        messageInterpreter.addMessageExpression(new DrawExpression(new DrawCommand(annotationOverlay.getAnnotationView())));
        messageInterpreter.addMessageExpression(new SetDrawingExpression(new ClearDrawingCommand(annotationOverlay)));
    }

    private void setupSpotlightOverlay() {
        AssistSpotlightOverlay spotlightOverlay = core.getOverlayManager().getSpotlightOverlay();
        messageInterpreter.addMessageExpression(new SpotlightExpression(new SpotlightCommand(spotlightOverlay)));
    }

    /**
     * Builds the sender lazily with the current scale factor and, when an overlay manager exists,
     * its annotation overlay. Setting a new scale factor nulls the field so the next call builds a
     * fresh sender.
     */
    private ChunkedImageSender getChunkedImageSender() {
        if (chunkedImageSender == null) {
            AssistAnnotationOverlay annotationOverlay = null;
            final AssistOverlayManager overlayManager = core.getOverlayManager();
            if (overlayManager != null) {
                annotationOverlay = overlayManager.getAnnotationsOverlay();
            }

            chunkedImageSender = new ChunkedImageSender(this, CHUNK_WIDTH, CHUNK_HEIGHT, chunkedImageScaleFactor, annotationOverlay);

            // Each screen update clears every annotation, but only when the annotation overlay has
            // clearing on screen change enabled.
            chunkedImageSender.setOnScreenUpdateListener(new OnScreenUpdateListener() {
                @Override
                public void onScreenUpdate() {
                    Log.v(TAG, "clear Annotations");
                    if (overlayManager.getAnnotationsOverlay().isClearAnnotationOnScreenChangeEnabled()) {
                        overlayManager.getAnnotationsOverlay().clearAllAnnotations();
                    }
                }
            });
        }

        return chunkedImageSender;
    }

    /**
     * Builds a 6-byte message: type 1001 in bytes 0-1, then the stored width and height as two
     * bytes each, and sends it on the window topic.
     */
    private void sendScreenSize() {
        byte[] message = new byte[6];

        message[0] = SCREEN_SIZE_CHANGED_MESSAGE_TYPE[0];
        message[1] = SCREEN_SIZE_CHANGED_MESSAGE_TYPE[1];

        byte[] width = UnsignedShort.asBytes(this.width);
        byte[] height = UnsignedShort.asBytes(this.height);

        message[2] = width[0];
        message[3] = width[1];
        message[4] = height[0];
        message[5] = height[1];

        getTopic().sendMessage(message);
    }

    @Override
    public void setChunkedImageScaleFactor(int scaleFactor) {
        // The scale factor is stored first, so the sender rebuilt on next use picks up the new
        // value.
        this.chunkedImageScaleFactor = scaleFactor;
        chunkedImageSender = null; // Force recreation on next use
    }

    public void onAnnotationsCleared() {
        clearAnnotations();
    }

    @Override
    public void clearAnnotations() {
        // Sends a message made only of the set-drawing type to each tracked annotation subtopic;
        // if none are open, nothing is sent.
        for (Map.Entry<Integer, AEDTopic> topic : annotationTopics.entrySet()) {
            byte[] message = UnsignedShort.asBytes(SetDrawingExpression.SET_DRAWING_TYPE);
            topic.getValue().sendMessage(message);
        }
    }

    /**
     * The page is passed to the push document handler, which sends through the window topic from
     * TopicData.
     */
    public void displayWebPage(String url) {
        core.getAssistServiceClass();
        this.pushDocumentHandler.displayWebPage(url);
    }

    @Override
    public void onTopicReconnected(AEDTopic topic) {
        String topicType = (String) topic.getMetadata().get("type");
        Log.v(TAG, "AbstractSharedWindow onSubtopicReconnected: " + topicType);

        if (ANNOTATION_TOPIC_NAME.equals(topicType)) {
            Log.v(TAG, "Sending annotations to agent on topic: " + topic.getId());
            sendAnnotationsToAgent(topic);
        } else if ("shared-window".equals(topicType)) {
            core.getOverlayManager().clearAdditionalOverlays();
        }
    }

    /**
     * With no annotations, a single bare set-drawing type message is sent. Otherwise each list
     * becomes its own message: the type bytes followed by the UTF-8 of that list's SVG paths
     * joined with no separator. For example, paths "M0 0" and "L1 1" are sent as the type bytes
     * plus "M0 0L1 1".
     */
    public void sendAnnotationsToAgent(AEDTopic topic) {
        Map<Integer, List<Annotation>> annotations = core.getOverlayManager().getAnnotationsOverlay().getAnnotationView().getAnnotations();
        byte[] messageType = UnsignedShort.asBytes(SetDrawingExpression.SET_DRAWING_TYPE);

        if (annotations.isEmpty()) {
            Log.v(TAG, "sending message empty annos");
            topic.sendMessage(messageType);
        } else {
            StringBuilder annotationPathBuilder = new StringBuilder();
            for (List<Annotation> annoList : annotations.values()) {
                // Each list's message holds only that list's paths.
                annotationPathBuilder.setLength(0);
                for (int j = 0, annSize = annoList.size(); j < annSize; j++) {
                    // Each entry is cast to AnnotationImpl to read its SVG path, so every entry in
                    // the map must be that type.
                    AnnotationImpl annotation = (AnnotationImpl) annoList.get(j);
                    String annoPath = annotation.getSvgXmlPath();
                    annotationPathBuilder.append(annoPath);
                }
                Log.v(TAG, "Annotation path: " + annotationPathBuilder.toString());
                byte[] annBytes;
                try {
                    // Every Java platform supports UTF-8, so the catch branch does not run in
                    // practice.
                    annBytes = annotationPathBuilder.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // this should not happen
                    throw new RuntimeException("Exception decoding String to UTF-8");
                }
                byte[] annoMessage = new byte[messageType.length + annBytes.length];
                System.arraycopy(messageType, 0, annoMessage, 0, messageType.length);
                System.arraycopy(annBytes, 0, annoMessage, messageType.length, annBytes.length);
                topic.sendMessage(annoMessage);
            }
        }
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic topic) {

    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission aedTopicPermission, AEDParticipant aedParticipant) {

    }

}
