/*
 * Empty implementations of every window and topic callback, so a subclass overrides only the
 * events it needs, as RootTopicListener and the screen-share open listener do. Any event not
 * overridden is dropped without a trace.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

/**
 * Window and topic listener that ignores every event; subclasses override the ones they need.
 */
public class AssistAEDListenerWrapper implements OnSharedWindowOpenedListener {

    @Override
    public void onOpened(SharedWindow sharedWindow) {
    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
    }

    @Override
    public void onSubtopicOpened(AEDTopic subtopic) {
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic subtopic) {
    }

    @Override
    public void onSubtopicClosed(AEDTopic subtopic) {
    }

    @Override
    public void onMessageReceived(byte[] message, AEDParticipant sender, AEDTopic topic) {
    }

    @Override
    public void onTopicReconnected(AEDTopic aTopic) {
    }
}
