package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.document.DataUriDocument;
import com.mivotor.assist.sdk.window.document.DataUriImage;
import com.mivotor.assist.sdk.window.document.DataUriPdf;
import com.mivotor.assist.sdk.window.document.UrlDocument;
import com.mivotor.assist.sdk.window.document.UrlImage;
import com.mivotor.assist.sdk.window.document.UrlPdf;
import com.mivotor.assist.sdk.window.document.WebLink;

/**
 * {@link DocumentFactory} class is responsible for returning a
 * {@link UrlDocument} by analysing the type of document the URL is pointing
 * towards. There are currently three different document types which this
 * factory can return:
 * <li>1. WebLinks<br>
 * <li>2. URL pointing towards an PDF<br>
 * <li>3. URL pointing towards an Image<br>
 */
public class DocumentFactory {
	/**
     * Get a {@link UrlDocument} from a given URL. In order to achieve this the
     * {@link DocumentFactory} analyses the extension of the URL.
     * 
     * @param documentSharedDocumentViewConstraints The dimensions and the
     *        position the document should have when rendered.
     * @param overlayManager A manager of overlays. This is used when creating
     *        an overlay for the shared document.
     * @param url The URL which should be accessed.
     * @return A {@link UrlDocument} from a given URL.
     */
    public static UrlDocument getDocumentFromURL(final AssistSharedDocumentViewConstraints documentSharedDocumentViewConstraints,
            final AssistOverlayManager overlayManager, final String url) {

        // PDF extensions are tested before image ones, and anything matching neither becomes a
        // WebLink. The match is a case-sensitive suffix test on the whole string, so a URL with a
        // query string or fragment after the extension, or an upper-case extension, falls through
        // to WebLink. A null url throws.
        if (endsWithOneOf(UrlPdf.EXTENSIONS, url)) {
            return new UrlPdf(overlayManager, documentSharedDocumentViewConstraints);
        } else if (endsWithOneOf(UrlImage.EXTENSIONS, url)) {
            return new UrlImage(overlayManager, documentSharedDocumentViewConstraints);
        }
        return new WebLink(overlayManager, documentSharedDocumentViewConstraints);
    }

    /**
     * Get a {@link DataUriDocument} for a given content type.
     * 
     * @param documentSharedDocumentViewConstraints The dimensions and the
     *        position the document should have when rendered.
     * @param overlayManager A manager of overlays. This is used when creating
     *        an overlay for the shared document.
     * @param contentType The content type of the document.
     * @return A {@link DataUriDocument} for the content type, or null if the
     *         content type is not supported.
     */
    public static DataUriDocument getDocumentFromContentType(final AssistSharedDocumentViewConstraints documentSharedDocumentViewConstraints,
            final AssistOverlayManager overlayManager, final String contentType) {

        // A null or unlisted contentType matches nothing, because equalsIgnoreCase(null) is false,
        // so the method returns null.
        if (isOneOf(DataUriPdf.CONTENT_TYPES, contentType)) {
            return new DataUriPdf(overlayManager, documentSharedDocumentViewConstraints);
        } else if (isOneOf(DataUriImage.CONTENT_TYPES, contentType)) {
            return new DataUriImage(overlayManager, documentSharedDocumentViewConstraints);
        }

        // Callers must handle null here, unlike getDocumentFromURL, which always returns a
        // document.
        return null;
    }

    /**
     * @return True if the <code>contentType</code> is one of those in
     *         <code>contentTypeMatches</code> (ignoring case); otherwise false.
     */
    private static boolean isOneOf(final String[] contentTypeMatches, final String contentType) {
        // Returns on the first match, so the order of the array does not change the result.
        for (final String contentTypeMatch : contentTypeMatches) {
            if (contentTypeMatch.equalsIgnoreCase(contentType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return True if the <code>extension</code> ends with any of the values in
     *         <code>extensionMatches</code>; otherwise false.
     */
    private static boolean endsWithOneOf(final String[] extensionMatches, final String extension) {
        for (final String extensionMatch : extensionMatches) {
            if (extension.endsWith(extensionMatch)) {
                return true;
            }
        }

        return false;
    }
}
