/*
 * Checks how DocumentFactory picks a document class. getDocumentFromURL goes by the URL's ending,
 * and getDocumentFromContentType goes by the content type, returning null when no class fits. Both
 * factories are called with null for their first two arguments, so the choice is made without
 * them.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivotor.assist.sdk.window.document.DataUriImage;
import com.mivotor.assist.sdk.window.document.DataUriPdf;
import com.mivotor.assist.sdk.window.document.UrlImage;
import com.mivotor.assist.sdk.window.document.UrlPdf;
import com.mivotor.assist.sdk.window.document.WebLink;

import org.junit.Test;

/** The document chosen for a pushed URL (by its suffix) and for pushed bytes (by content type). */
public class DocumentFactoryTest {

    private static Class<?> forUrl(String url) {
        // This helper dereferences the result, so every URL case must yield some document.
        return DocumentFactory.getDocumentFromURL(null, null, url).getClass();
    }

    private static Class<?> forContentType(String contentType) {
        Object document = DocumentFactory.getDocumentFromContentType(null, null, contentType);
        return document == null ? null : document.getClass();
    }

    @Test
    public void urlSuffixChoosesPdfImageOrWebPage() {
        assertEquals(UrlPdf.class, forUrl("http://h/docs/a.pdf"));
        assertEquals(UrlImage.class, forUrl("/docs/a.png"));
        assertEquals(UrlImage.class, forUrl("/a.jpg"));
        assertEquals(UrlImage.class, forUrl("/a.jpeg"));
        assertEquals(UrlImage.class, forUrl("/a.gif"));
        // Only the last suffix counts: ".pdf.html" ends in .html, and a query string after ".png"
        // hides the suffix. Both therefore fall back to WebLink, as does a URL ending in "/".
        assertEquals(WebLink.class, forUrl("http://h/a.pdf.html"));
        assertEquals(WebLink.class, forUrl("http://h/a.png?size=2"));
        assertEquals(WebLink.class, forUrl("http://h/"));
    }

    @Test
    public void contentTypeChoosesPdfOrImageAndNothingElse() {
        assertEquals(DataUriPdf.class, forContentType("application/pdf"));
        assertEquals(DataUriImage.class, forContentType("image/png"));
        // Upper-case "IMAGE/JPEG" still gives an image, so the comparison ignores case.
        assertEquals(DataUriImage.class, forContentType("IMAGE/JPEG"));
        assertEquals(DataUriImage.class, forContentType("image/gif"));
        // Unlike URLs, whose unknown endings become web pages, any other content type gives null.
        assertNull(forContentType("text/html"));
        assertNull(forContentType("url"));
    }
}
