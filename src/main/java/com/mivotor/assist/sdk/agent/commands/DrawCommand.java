/*
 * Turns a draw message into an Annotation and hands it to the drawing view. execute looks up the
 * sender's name, decodes the bytes after the two header bytes as UTF-8 XML and parses them on the
 * calling thread. It then posts the draw call to the main thread with that name and the topic id.
 * A parse error is logged and nothing is drawn.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.parser.AnnotationXmlParser;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public final class DrawCommand implements Command {

    private static final String TAG = DrawCommand.class.getSimpleName();

    private AnnotationDrawableView annotationView;
    /**
     * One parser is created per command and reused for every message it handles.
     */
    private AnnotationXmlParser annotationXmlParser;

    public DrawCommand(AnnotationDrawableView annotationView) {
        this.annotationView = annotationView;
        this.annotationXmlParser = new AnnotationXmlParser();
    }


    @Override
    public void execute(byte[] command, AEDParticipant source, final AEDTopic topic) {
        // Looked up before parsing. It may be null, and a null name is passed on unchanged as the
        // annotation source.
        final String agentName = getAgentName(source);
        try {
            // If parsing throws, execution jumps to the catch blocks and no draw is posted.
            final Annotation annotation = parseAnnotationFromXml(command);
            postAnnotationDrawToLooper(annotation, agentName, topic.getId());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Failed parsing Annotation XML", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed parsing Annotation XML", e);
        }
    }

    /**
     * The header bytes are not checked here. The first two bytes are simply skipped, on the basis
     * that the caller has already matched the message type.
     */
    private Annotation parseAnnotationFromXml(byte[] command) throws XmlPullParserException, IOException {
        String messagePayload = MessageParser.parseMessagePayloadAsString(command);
        return annotationXmlParser.parse(messagePayload);
    }

    private void postAnnotationDrawToLooper(final Annotation annotation, final String annotationSource, final int topicId) {
        // Only the view call runs on the main thread; the XML was already parsed on whichever
        // thread called execute.
        Handler drawHandler = new Handler(Looper.getMainLooper());
        drawHandler.post(new Runnable() {
            @Override
            public void run() {
                annotationView.drawNewAnnotation(annotation, annotationSource, topicId);
            }
        });
    }

    /**
     * Returns the participant's "name" metadata entry, or null when the participant, its metadata
     * or that entry is missing.
     */
    private String getAgentName(AEDParticipant participant) {
        if (participant == null) {
            return null;
        }

        Map metaData = participant.getMetadata();
        if (metaData == null) {
            return null;
        }

        return (String)metaData.get("name");
    }
}
