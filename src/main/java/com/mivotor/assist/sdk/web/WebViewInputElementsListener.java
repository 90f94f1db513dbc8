package com.mivotor.assist.sdk.web;

/**
 * Allows events to be received from the web page for lifecycle or input element interactions.
 */
public interface WebViewInputElementsListener {
    /**
     * Triggered when we have analysed the input elements and found some.
     *
     * @param inputElementsJSON The JSON describing the input elements.
     */
    void onNewInputElements(String inputElementsJSON);

    /**
     * Triggered when an input element has been clicked.
     */
    void onInputElementClicked(String clickedElementJSON, int x, int y);

    /**
     * Triggered when an input element has been changed.
     */
    void onInputElementChanged(String changedElementJSON);

    /**
     * Triggered when we have analysed the input elements but no elements were
     * found.
     */
    void onNoInputElements();

    /**
     * Triggered when the page being monitored is unloaded.
     */
    void onPageUnloaded();
}
