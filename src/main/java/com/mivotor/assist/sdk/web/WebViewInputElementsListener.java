package com.mivotor.assist.sdk.web;

/**
 * Allows events to be received from the web page for lifecycle or input element interactions.
 */
public interface WebViewInputElementsListener {
    /**
     * Triggered when we have analysed the input elements and found some.
     *
     * @param objectId The JSON describing the input elements.
     */
    void onNewInputElements(String objectId);

    /**
     * Triggered when an input element has been clicked.
     */
    void onInputElementClicked(String objectId, int x, int y);

    /**
     * Triggered when an input element has been changed.
     */
    void onInputElementChanged(String objectId);

    /**
     * Triggered when we have analysed the input elements but no elements were
     * found.
     */
    void onNoInputElements();

    /**
     * Triggered when the page beign monitored is unloaded.
     */
    void onPageUnloaded();
}
