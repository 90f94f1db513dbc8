/*
 * Declares two ways to share a document into a cobrowse session, by URL or from an input stream,
 * each with a MIME type and a listener. Both declare exceptions for not being in cobrowse and for
 * an invalid content type.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;

import java.io.InputStream;
import java.net.URL;

public interface AssistDocumentShareManager {

    void shareDocumentUrl(final URL documentUrl, final String contentMimeType, final AssistSharedDocumentListener
            listener) throws AssistNotInCobrowseException,
            AssistInvalidContentTypeException;

    void shareDocument(final InputStream fileInputStream,
                       final String contentMimeType,
                       final AssistSharedDocumentListener listener)
            throws AssistNotInCobrowseException, AssistInvalidContentTypeException;
}
