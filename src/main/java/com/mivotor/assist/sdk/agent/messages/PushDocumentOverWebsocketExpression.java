package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;
import android.util.SparseArray;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * <p>Handles document push messages, where the pushed document is streamed over multiple messages:
 * a start message, any number of chunk and metadata messages, and an end message.</p>
 *
 */
public class PushDocumentOverWebsocketExpression extends AbstractExpression {

    /** The Constant TAG. */
    private static final String TAG = PushDocumentOverWebsocketExpression.class.getSimpleName();

    // Message types of the document push protocol
    private static int PUSH_DOCUMENT_START = 4003;

    /**
     * Types are compared against the value parseMessage extracts, so the four values here must
     * stay distinct from each other and from the types of other expressions.
     */
    private static int PUSH_DOCUMENT_CHUNK = 4004;

    private static int PUSH_DOCUMENT_METADATA = 4012;

    private static int PUSH_DOCUMENT_END = 4005;

    // Allow for multiple incoming & concurrent documents being sent via a mapping of id -> byte streams
    private final SparseArray<Container> documents = new SparseArray<Container>();

    /**
     * Listener to allow the upper layers of the SDK to process the pushed document
     *
     */
    public interface PushedDocumentReadyListener {

        /**
         * Called when all chunks of a pushed document have arrived.
         *
         * @param id the document id
         * @param data we pass on the byte array (parsed chunks) for that specific document when it has all been streamed
         */
        void documentReady(int id, byte[] data);

        /**
         * Called when a document is announced to be pushed, a signal to whatever is listening that documentReady() message may
         * subsequently be fired.
         *
         * @param sharedItem the announced document
         */
        void documentPushRequested(SharedItem sharedItem);

    }

    // We need to keep track of some data per-document ID to process chunk data
    private class Container {
        /**
         * The item is fixed once the document is announced. The stream becomes null after
         * cleanupStream, so callers check it before using it.
         */
        private final SharedItem item;
        private ByteArrayOutputStream documentBytes;

        Container(SharedItem item, ByteArrayOutputStream documentBytes) {
            this.item = item;
            this.documentBytes = documentBytes;
        }

        public SharedItem getSharedItem() {
            return item;
        }

        public ByteArrayOutputStream getStream() {
            return documentBytes;
        }

        public void cleanupStream() {
            if (documentBytes != null) {
                try {
                    documentBytes.flush();
                    documentBytes.close();
                }
                catch (IOException e) {
                    // no-op
                }
                finally {

                    // Remove reference to allow GC
                    documentBytes = null;
                }
            }
        }
    }

    // Document push messages carry the message type in bytes 0-1 and the document id in bytes 2-3
    private static boolean hasDocumentHeader(final byte[] data) {
        // Any message shorter than the four header bytes is dropped here, before bytes 2-3 are
        // read for the id.
        if (data == null || data.length < 4) {
            Log.e(TAG, "Document push message too short");
            return false;
        }
        return true;
    }

    // Convert the two-byte little-endian identifier to an id number
    private int getId(final byte[] docId) {
        // The mask undoes Java's signed bytes. Without it, 0xFF would widen to -1 and corrupt the
        // sum.
        final int firstByte = (0x000000FF & docId[0]);
        final int secondByte = (0x000000FF & docId[1]);
        // Example: bytes {0x34, 0x12} give 0x34 + (0x12 << 8) = 0x1234 = 4660. Ids range from 0 to
        // 65535.
        return firstByte + (secondByte << 8);
    }

    // Private listener instance
    private final PushedDocumentReadyListener listener;

    /**
     * Returns a new doc-pusher that allows us to push the document over multiple messages
     */
    public PushDocumentOverWebsocketExpression(PushedDocumentReadyListener listener) {
        // There is no single command, so the inherited execute() is never used. interpret
        // dispatches to the four command objects below.
        super(null); // no command
        this.listener = listener;
    }

    // Invoked when a doc push is announced. Bytes 2-3 hold the document id, the rest is the content type.
    private Command startCommand = new Command() {

        @Override
        public void execute(byte[] data, AEDParticipant participant, AEDTopic topic) {

            if (!hasDocumentHeader(data)) {
                return;
            }

            final byte[] docId = Arrays.copyOfRange(data, 2, 4);

            // A start message of exactly four bytes yields an empty content type.
            final byte[] ctBytes = Arrays.copyOfRange(data, 4, data.length);

            final int id = getId(docId);
            // The bytes are decoded with the platform default charset.
            final String contentType = new String(ctBytes);

            Log.i(TAG, "id: " + id);
            Log.i(TAG, "ct: " + contentType);

            // check for any existing container for this same ID and if so reset its byte stream
            final Container container = documents.get(id);
            // A repeated start for an id discards anything buffered so far. The put below then
            // replaces that container with a fresh one.
            if ( container != null && container.getStream() != null) {
                container.cleanupStream();
            }

            Log.i(TAG, "contenttype for pushed content: " + contentType);
            final ByteArrayOutputStream documentBytes = new ByteArrayOutputStream();

            // Maintain a record of the announced item
            final SharedItem item = new SharedItem(id, contentType);

            // Store this stream against this document's id
            documents.put(id, new Container(item, documentBytes));

            // Let the upper layers know that the doc push has been requested, with its ID and content type
            listener.documentPushRequested(item);
        }

    };

    // Invoked after the start command to deliver each chunk.
    private Command chunkCommand = new Command() {

        @Override
        public synchronized void execute(byte[] data, AEDParticipant participant, AEDTopic topic) {

            if (!hasDocumentHeader(data)) {
                return;
            }

            final byte[] docId = Arrays.copyOfRange(data, 2, 4);
            final byte[] payload = Arrays.copyOfRange(data, 4, data.length);

            final int id = getId(docId);

            final Container container = documents.get(id);

            // Chunks for an id with no start, or for one already ended or failed, are logged and
            // dropped.
            if ( container == null ) {

                // Chunk without a corresponding push announcement
                Log.e(TAG, "Chunk received for null container");
                return;
            }

            final SharedItem item = container.getSharedItem();

            // Chunks are written only once the item is accepted. Chunks that arrive earlier are
            // dropped, not held for later.
            if (item != null && item.isAccepted()) {

                final ByteArrayOutputStream documentBytes = container.getStream();

                try {
                    // If writing fails, the id is forgotten, so later chunks and the end message
                    // for it find no container and produce no callback.
                    documentBytes.write(payload);
                }
                catch (Exception e) {
                    Log.e(TAG, "Could not write bytes to stream for document push");
                    // Un-persist document
                    documents.remove(id);
                    container.cleanupStream();
                }
            }
        }

    };

    // Invoked to tell us about the metadata of the document that is being pushed
    private Command metadataCommand = new Command() {

        @Override
        public void execute(byte[] data, AEDParticipant participant, AEDTopic topic) {

            if (!hasDocumentHeader(data)) {
                return;
            }

            final byte[] docId = Arrays.copyOfRange(data, 2, 4);
            final byte[] metadata = Arrays.copyOfRange(data, 4, data.length);

            final int id = getId(docId);

            final Container container = documents.get(id);

            if ( container == null ) {

                Log.e(TAG, "Metadata command for null container");
                return;
            }

            final SharedItem item = container.getSharedItem();
            // Metadata may arrive any time between start and end. A later message overwrites an
            // earlier one.
            if (item != null) {
                // The bytes are decoded with the platform default charset.
                item.setMetadata(new String(metadata));
            }
        }

    };

    // Invoked by Agent to signal that document push is complete
    private Command endCommand = new Command() {

        @Override
        public void execute(byte[] data, AEDParticipant participant, AEDTopic topic) {

            if (!hasDocumentHeader(data)) {
                return;
            }

            final byte[] docId = Arrays.copyOfRange(data, 2, 4);

            final int id = getId(docId);

            final Container container = documents.get(id);

            if ( container == null ) {

                Log.e(TAG, "End command for null container");
                return;
            }

            // If the item was never accepted, nothing was buffered. The entry is dropped without
            // calling documentReady.
            final SharedItem item = container.getSharedItem();

            // No push occurred
            if (item == null || !item.isAccepted()) {

                // We don't need to keep the stream open for longer than is required
                container.cleanupStream();

                // No need to store about the arriving doc any more since it's being rejected
                documents.remove(id);

                return;
            }

            // Some docs have been sent, flush and finish
            try {

                final ByteArrayOutputStream documentBytes = container.getStream();

                // Get bytes for callback
                documentBytes.flush();
                // toByteArray returns a copy, so the array handed to the listener stays valid
                // after the stream is cleaned up below.
                final byte[] bytes = documentBytes.toByteArray();


                // Do callback
                listener.documentReady(id, bytes);

            }
            catch (IOException e) {
                // On failure documentReady is not called, but the finally block still forgets the
                // id.
                Log.e(TAG, "Couldn't get byte data from content buffer", e);
            }
            finally {

                // Close the container's stream since we won't be needing it any longer
                container.cleanupStream();

                // We don't need to keep track of this doc any longer
                documents.remove(id);
            }
        }

    };

    /**@{inheritDoc}**/
    @Override
    public boolean interpret(byte[] data, AEDParticipant participant, AEDTopic topic) {

        // A message of any of the four types counts as handled, even if its command then drops it
        // as malformed or unknown.
        final Message message = parseMessage(data);
        if (message.getType() == PUSH_DOCUMENT_START) {
            // For setup document start
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_START + "] - delegating to command object...");
            startCommand.execute(data, participant, topic);
            return true;
        }
        if (message.getType() == PUSH_DOCUMENT_CHUNK) {
            // For bytes that arrive after doc setup is completed
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_CHUNK + "] - delegating to command object...");
            chunkCommand.execute(data, participant, topic);
            return true;
        }
        if (message.getType() == PUSH_DOCUMENT_METADATA ) {
            // For meta-data of the pushed document
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_METADATA + "] - delegating to command object...");
            metadataCommand.execute(data, participant, topic);
            return true;
        }
        if (message.getType() == PUSH_DOCUMENT_END ) {
            // For signalling the end of a doc
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_END + "] - delegating to command object...");
            endCommand.execute(data, participant, topic);
            return true;
        }

        // Not a document push message - we'll let others handle it
        return false;
    }

    //------- equals / hashCode ------//

    /**@{inheritDoc}**/
    @Override
    public boolean equals(Object o) {
        // Equality depends only on the simple class name, so instances compare equal whatever
        // listener or document state they hold.
        return TAG.equals(o.getClass().getSimpleName());
    }

    /**@{inheritDoc}**/
    @Override
    public int hashCode() {
        // This hash matches equals: it is derived from the same class name.
        return TAG.hashCode();
    }

}
