/*
 * Lets several AEDTopicListeners share one topic: setTopic installs this object as the topic's
 * only listener, and each callback is passed on to every added listener in turn. The list is
 * copy-on-write, so a listener may be added or the list cleared while a callback is being
 * delivered; that delivery goes on over the list as it was when it began. Clearing leaves this
 * object installed on the topic, so later events still arrive but reach no one.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single listener of a topic: hands every callback on to its listeners, in the order they
 * were added.
 */
public class AssistAEDDelegatingListenerCache implements AEDPrivateTopicListener {

    private final List<AEDTopicListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(AEDTopicListener listener) {
        // No duplicate check: a listener added twice is called twice per event.
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    @SuppressWarnings("unchecked")
    public void setTopic(AEDTopic topic) {
        // Replaces whatever listener the topic had, so listeners must be added here rather than on
        // the topic.
        topic.setListener(this);
    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
        for (AEDTopicListener listener : listeners) {
            // Only listeners that also implement the private-topic interface can take permission
            // changes; the others are skipped.
            if (listener instanceof AEDPrivateTopicListener) {
                ((AEDPrivateTopicListener) listener).permissionChangedForParticipant(permission, participant);
            }
        }
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onParticipantJoined(participant, topic);
        }
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onParticipantLeft(participant, topic);
        }
    }

    @Override
    public void onSubtopicOpened(AEDTopic subtopic) {
        for (AEDTopicListener listener : listeners) {
            listener.onSubtopicOpened(subtopic);
        }
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic subtopic) {
        for (AEDTopicListener listener : listeners) {
            listener.onPrivateSubtopicOpened(subtopic);
        }
    }

    @Override
    public void onSubtopicClosed(AEDTopic subtopic) {
        for (AEDTopicListener listener : listeners) {
            listener.onSubtopicClosed(subtopic);
        }
    }

    @Override
    public void onMessageReceived(byte[] message, AEDParticipant sender, AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onMessageReceived(message, sender, topic);
        }
    }

    @Override
    public void onTopicReconnected(AEDTopic aTopic) {
        for (AEDTopicListener listener : listeners) {
            listener.onTopicReconnected(aTopic);
        }
    }
}
