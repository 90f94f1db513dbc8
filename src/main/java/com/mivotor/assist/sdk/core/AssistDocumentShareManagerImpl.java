package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.aed.impl.AgentUtil;
import com.mivotor.assist.sdk.aed.impl.AssistAEDManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.document.handlers.DataUriHandler;
import com.mivotor.assist.sdk.window.document.handlers.LocalSharedItem;
import com.mivotor.assist.sdk.window.document.handlers.PushDocumentHandler;
import com.mivotor.assist.sdk.window.document.handlers.UrlHandler;
import com.mivotor.assist.sdk.window.impl.AbstractSharedWindow;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Access to all document-sharing methods.
 */
class AssistDocumentShareManagerImpl implements AssistDocumentShareManager {

    // region Fields

    private final Object lock = new Object();

    private AssistAEDManager aedManager;

    // endregion Fields

    // region Constructor

    public AssistDocumentShareManagerImpl() {
    }
    // endregion Constructor

    // region Getters and Setters

    /**
     * Get the Agent Engagement Directive Manager
     *
     * @return the Agent Engagement Directive Manager, currently responsible for handling anything
     * related to AEDs, including the Shared Document Window.
     */
    public AssistAEDManager getAedManager() {
        // The field is copied under the lock, so a read sees the latest value written by
        // setAedManager or destroy on another thread.
        AssistAEDManager am;
        synchronized (lock) {
            am = aedManager;
        }

        return am;
    }

    /**
     * Set the Agent Engagement Directive Manager
     *
     * @param aedManager the Agent Engagement Directive Manager, currently responsible for handling
     * anything related to AEDs, including the Shared Document Window.
     */
    public void setAedManager(final AssistAEDManager aedManager) {
        synchronized (lock) {
            this.aedManager = aedManager;

        }
    }

    // endregion Getters and Setters

    // region Lifetime

    /**
     * Tidy up internal references
     */
    public void destroy() {
        // After this, isDocumentShareable returns false, so both share methods throw
        // AssistNotInCobrowseException until a manager is set again.
        synchronized (lock) {
            aedManager = null;
        }
    }

    // endregion Lifetime

    // region Assist SDK API Methods

    @Override
    public void shareDocument(final InputStream stream, final String contentMimeType, final AssistSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        loadAndShareDocument(stream, contentMimeType, listener);
    }

    @Override
    public void shareDocumentUrl(final URL url, final String contentMimeType, final AssistSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        loadAndShareDocument(url, contentMimeType, listener);
    }

    // endregion Assist SDK API Methods

    // region Private Methods

    private boolean isDocumentShareable() {
        // Sharing needs the whole chain to be non-null, a joined topic and at least one agent in
        // that topic. Any null link gives false instead of throwing.
        final AssistAEDManager aedManager = getAedManager();
        if (aedManager != null) {
            final AssistAEDScreenManager aedScreenManager = aedManager.getAedScreenManager();
            if (aedScreenManager != null) {
                final ScreenShareWindow screenShareWindow = aedScreenManager.getScreenShareWindow();
                if (screenShareWindow != null) {
                    if (screenShareWindow.getTopic() != null && screenShareWindow.getTopic().isJoined() && AgentUtil.isAnyAgentInTopic(screenShareWindow.getTopic())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void loadAndShareDocument(final URL url, final String contentMimeType, final AssistBaseSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {

        // The manager is read once, so a destroy() after the check can't make it null here.
        final AssistAEDManager aedManager = getAedManager();
        if (aedManager == null || !isDocumentShareable()) {
            throw new AssistNotInCobrowseException("Not in cobrowse");
        }


        final AssistAEDScreenManager aedScreenManager = aedManager.getAedScreenManager();

        final AbstractSharedWindow abstractSharedWindow = (AbstractSharedWindow) aedScreenManager.getScreenShareWindow();
        final PushDocumentHandler pushDocumentHandler = abstractSharedWindow.getPushDocumentHandler();
        final UrlHandler urlHandler = pushDocumentHandler.getUrlHandler();
        urlHandler.handleLocalUrlDocument(url.toString(), new LocalSharedItem(contentMimeType), listener);
    }

    /**
     * The stream is consumed on a background thread, and it is closed there after a complete read.
     * The caller should not read it after this call.
     */
    private void loadAndShareDocument(final InputStream inputStream, final String contentMimeType, final AssistBaseSharedDocumentListener listener) throws AssistNotInCobrowseException, AssistInvalidContentTypeException {
        // The manager is read once, so a destroy() after the check can't make it null here.
        final AssistAEDManager aedManager = getAedManager();
        if (aedManager == null || !isDocumentShareable()) {
            throw new AssistNotInCobrowseException("Not in cobrowse");
        }

        final AssistAEDScreenManager aedScreenManager = aedManager.getAedScreenManager();
        final AbstractSharedWindow abstractSharedWindow = (AbstractSharedWindow) aedScreenManager.getScreenShareWindow();
        final PushDocumentHandler pushDocumentHandler = abstractSharedWindow.getPushDocumentHandler();
        final DataUriHandler dataUriHandler = pushDocumentHandler.getDataUriHandler();
        // The item is registered with the handler first. Its bytes arrive later through
        // documentReady, or handleError is called if the read fails.
        dataUriHandler.handleLocalDataUriDocument(new LocalSharedItem(contentMimeType), listener);

        // Reading happens off the calling thread, so this method returns before the document is
        // loaded.
        final Thread byteReader = new Thread(new Runnable() {
            @Override
            public void run() {
                // The stream is read in 64 KiB chunks and the whole document is held in memory.
                // For example, a 1 MiB stream takes 16 full reads.
                final int BUFFER_SIZE = 65536;
                final byte[] buffer = new byte[BUFFER_SIZE];
                final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                byte[] contents = null;

                try {
                    final BufferedInputStream in = new BufferedInputStream(inputStream);
                    int size = 0;
                    // read the whole stream into the byte buffer
                    while ((size = in.read(buffer)) >= 0) {
                        byteBuffer.write(buffer, 0, size);
                    }
                    contents = byteBuffer.toByteArray();
                    in.close();
                    byteBuffer.close();
                } catch (IOException ioException) {
                    // On a read failure, only handleError is called and documentReady never runs.
                    // The stream is closed here too, as after a complete read.
                    try {
                        inputStream.close();
                    } catch (IOException closeException) {
                        // Nothing more to release.
                    }
                    dataUriHandler.handleError();
                    return;
                }

                dataUriHandler.documentReady(-1, contents);
            }
        });
        byteReader.start();
    }

    // endregion Private Methods
}
