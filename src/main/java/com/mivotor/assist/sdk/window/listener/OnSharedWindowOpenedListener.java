/*
 * Callback handed the opened shared window; it also receives private-topic events through
 * AEDPrivateTopicListener.
 */
package com.mivotor.assist.sdk.window.listener;

import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.sdk.window.SharedWindow;

public interface OnSharedWindowOpenedListener extends AEDPrivateTopicListener {
    void onOpened(SharedWindow sharedWindow);
}
