/*
 * Carries the rejected content type beside the message, so a handler can report which type failed
 * without parsing the message text.
 */
package com.mivotor.assist.sdk.core.exceptions;

/**
 * The content type of a shared document is not one that can be displayed.
 */
public class AssistInvalidContentTypeException extends AssistException {

    private static final long serialVersionUID = 2417350925361146087L;

    /**
     * Stored as passed, with no check, so it is null whenever the caller passes null.
     */
    private final String contentType;

    public AssistInvalidContentTypeException(final String message, final String contentType) {
        super(message);
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
