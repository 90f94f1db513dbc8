/*
 * Lists the shared document kinds, each with its content type and whether its window can be
 * resized.
 */
package com.mivotor.assist.sdk.window.impl;

public enum DocumentType {

    IMAGE(true, "image/jpeg"),
    PDF(false, "application/pdf"),
    WEB_LINK(false, "url");

    private final boolean resizeable;
    private final String type;

    private DocumentType(boolean resizeable, String type) {
        this.resizeable = resizeable;
        this.type = type;
    }

    public boolean isResizeable() {
        return resizeable;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Only the image and PDF types are recognised; any other string, including the web link's
     * "url", gives null, and a null argument throws.
     */
    static DocumentType from(String type) {

        if (type.equals("image/jpeg")) {
            return DocumentType.IMAGE;
        }
        else if(type.equals("application/pdf")) {
            return DocumentType.PDF;
        }

        return null;
    }
}
