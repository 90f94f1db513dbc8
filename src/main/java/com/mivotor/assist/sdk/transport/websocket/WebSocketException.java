/*
 * Checked exception that pairs a message, and optionally a cause, with an int close code that
 * getCode returns.
 */
package com.mivotor.assist.sdk.transport.websocket;

/**
 * A websocket failure or closure, with the close code that reports it.
 */
public class WebSocketException extends Exception {

    private static final long serialVersionUID = -6182373146453361466L;

    /**
     * WebSocketClient.connect uses 0 here when a connect times out with no underlying exception.
     */
    private final int code;

    public WebSocketException(int code, String message) {
        super(message);
        this.code = code;
    }

    public WebSocketException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
