/*
 * Feeds chunked document-push frames straight into PushDocumentOverWebsocketExpression and records
 * what it hands on. Start frames become push requests, and only after a request is accepted do
 * metadata and chunks for that id count. The end frame delivers the joined bytes to documentReady.
 * A dynamic proxy stands in for the topic and keeps every frame sent through it.
 */
package com.mivotor.assist.sdk.agent.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Chunked push (4003 start, 4012 metadata, 4004 chunks, 4005 end): what reaches documentReady. */
@RunWith(RobolectricTestRunner.class)
public class PushDocumentOverWebsocketExpressionTest {

    private final Map<Integer, SharedItem> requested = new LinkedHashMap<>();
    private final Map<Integer, String> ready = new LinkedHashMap<>();
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * The proxy keeps each sendMessage payload and returns null for every other method.
     */
    private final AEDTopic topic = (AEDTopic) Proxy.newProxyInstance(AEDTopic.class.getClassLoader(),
            new Class<?>[] {AEDTopic.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendMessage")) {
                    sent.add((byte[]) args[0]);
                }
                return null;
            });
    private final PushDocumentOverWebsocketExpression expression = new PushDocumentOverWebsocketExpression(
            new PushDocumentOverWebsocketExpression.PushedDocumentReadyListener() {
                @Override
                public void documentReady(int id, byte[] data) {
                    // ISO-8859-1 maps each byte to one char, so bytes such as 0xff and 0x80
                    // compare exactly as strings.
                    ready.put(id, new String(data, StandardCharsets.ISO_8859_1));
                }

                @Override
                public void documentPushRequested(SharedItem sharedItem) {
                    requested.put(sharedItem.getId(), sharedItem);
                }
            });

    /**
     * A frame is a type, then an id, each written as an unsigned short, then the body. Every frame
     * must be reported as handled.
     */
    private void receive(int type, int id, String body) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(UnsignedShort.asBytes(type));
        message.writeBytes(UnsignedShort.asBytes(id));
        message.writeBytes(body.getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(expression.interpret(message.toByteArray(), null, topic));
    }

    @Test
    public void chunksOfAnAcceptedDocumentAreJoinedInOrderPerIdAndOthersAreDropped() {
        // This id is above 32767, so it checks that ids are read as unsigned.
        int big = 0x80ff;
        receive(4003, 1, "application/pdf");
        receive(4003, big, "image/png");
        // This chunk arrives before acceptance and is missing from the result.
        receive(4004, 1, "early ");
        requested.get(1).accept(topic);
        receive(4012, 1, "about the pdf");
        receive(4004, 1, "%PDF\u00ff\u0080");
        // The id that was never accepted gets no document, only its push request.
        receive(4004, big, "never accepted");
        receive(4004, 1, " end");
        receive(4005, 1, "");
        receive(4005, big, "");
        // The chunk after the end, and the second end, do not change or repeat the delivered
        // document.
        receive(4004, 1, "after the end");
        receive(4005, 1, "");

        assertEquals("image/png", requested.get(big).getContentType());
        assertEquals("about the pdf", requested.get(1).getMetadata());
        assertEquals(Map.of(1, "%PDF\u00ff\u0080 end"), ready);
        assertArrayEquals(new byte[] {(byte) 0xa6, 0x0f, 1, 0}, sent.get(0));
    }
}
