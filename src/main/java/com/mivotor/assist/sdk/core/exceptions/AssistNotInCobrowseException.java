package com.mivotor.assist.sdk.core.exceptions;

/**
 * You must be in an active cobrowse session to call this method.
 */
public class AssistNotInCobrowseException extends AssistException {

    /**
     * A fixed serial version keeps serialized instances compatible while the fields stay the same.
     */
    private static final long serialVersionUID = -5298560617296353394L;

    /**
     * Exception for trying to affect a cobrowse when it is not running.
     *
     * @param msg Message about the context of the exception.
     */
    public AssistNotInCobrowseException(final String msg) {
        // Public constructor, so code outside this package can raise this subtype even though the
        // base constructors are package-private.
        super(msg);
    }
}
