/*
 * Keeps screen replication, input permissions and listener callbacks in step with agents joining
 * and leaving the screen-share topic. Topic events arrive through onParticipantJoined,
 * onParticipantLeft, onTopicReconnected and permissionChangedForParticipant. Join and leave act
 * only on agent participants of this window's own topic. Permissions on the screen-share topic are
 * mirrored onto the input topic through the input manager, so granting or revoking one also grants
 * or revokes the other. The cobrowse listener is called later on the main thread, while the agent
 * listener is called on whichever thread delivers the event.
 */
package com.mivotor.assist.sdk.window.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.impl.AEDPrivateTopicImpl;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.impl.AgentUtil;
import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.core.AssistAgentCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The screen-share window is always built as interactive (the constructor passes true upward).
 */
public class ScreenShareWindowImpl extends SharedWindowImpl implements ScreenShareWindow {

    private static final String TAG = ScreenShareWindowImpl.class.getSimpleName();
    /**
     * Called directly, on the event thread, for each agent join, leave and cobrowse request.
     */
    private final AssistAgentCobrowseListener cobrowseAgentListener;
    /**
     * May be null; both fire methods then skip the callback.
     */
    private AssistCobrowseListener cobrowseListener;

    private final AssistAEDScreenManager screenManager;
    private final AssistAEDInputManager inputManager;

    /**
     * Two-byte message bodies: the left type is sent while screen sharing is paused, the returned
     * type while it runs.
     */
    private static final byte[] ASSIST_LEFT_MESSAGE_TYPE = UnsignedShort.asBytes(8001);
    private static final byte[] ASSIST_RETURNED_MESSAGE_TYPE = UnsignedShort.asBytes(8002);

    public ScreenShareWindowImpl(AEDTopic parentTopic,
                                 AssistCore core,
                                 AssistConfig config,
                                 AssistAEDScreenManager screenManager,
                                 AssistAEDInputManager inputManager) {
        super(parentTopic, core, config, true);
        this.inputManager = inputManager;

        this.cobrowseListener = config.getCobrowseListener();
        this.cobrowseAgentListener = config.getAgentCobrowseListener();
        this.screenManager = screenManager;
    }

    @Override
    public List<Agent> getAgentsAllowedInCobrowse() {
        // Agents are taken from the parent topic's participants, but their permission is read on
        // the screen-share topic. Only agents with ALLOWED there are returned; REQUESTED, DENIED
        // and NONE are skipped.
        AEDPrivateTopic screenShareTopic = (AEDPrivateTopic) getTopic();
        List<Agent> agents = new ArrayList<>();

        if (screenShareTopic == null) {
            Log.e(TAG, "Topic does not currently exist");
            // An empty list, never null, when there is no topic yet.
            return agents;
        }

        AEDTopic rootTopic = screenShareTopic.getParent();
        Collection<AEDParticipant> participants = rootTopic.getParticipants();

        for (AEDParticipant participant : participants) {
            if (AgentUtil.isParticipantAnAgent(participant)) {
                if (screenShareTopic.getPermissionForParticipant(participant) == AEDTopicPermission.ALLOWED) {
                    final Agent agent = new AgentImpl(participant);
                    agents.add(agent);
                }
            }
        }

        return agents;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public void sendAssistAppLeftMessage() {
        // Locks on this so the left and returned sends cannot interleave with each other.
        synchronized (this) {
            getTopic().sendMessage(ASSIST_LEFT_MESSAGE_TYPE);
        }
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public void sendAssistAppReturnedMessage() {
        synchronized (this) {
            Log.v(TAG, "sending Assist Returned Message, topic: " + getTopic());
            getTopic().sendMessage(ASSIST_RETURNED_MESSAGE_TYPE);
        }
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
        Log.v(TAG, "particpantJoined: " + topic.getMetadata().get("type"));

        // Events for other topics or for non-agent participants are ignored.
        if (topic.getId() == getTopic().getId() &&
                AgentUtil.isParticipantAnAgent(participant)) {

            Log.i(TAG, "Participant joined cobrowse");

            screenManager.refresh();

            cobrowseAgentListener.agentJoinedCobrowse(new AgentImpl(participant));

            // The count includes the app itself. For example, the app plus the first agent gives
            // 2, so replication starts. A second agent makes 3 and does not restart it. Paused
            // sharing also blocks the start.
            boolean twoParticipantsInTopic = topic.getParticipants().size() == 2;
            if (twoParticipantsInTopic && !screenManager.isScreenSharingPaused()) {
                screenManager.startScreenReplication();
                screenManager.refreshOrOpenUIWindows(true);
            }

            // Input permission follows the join, so a joining agent can send input at once.
            inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.ALLOWED, participant);

            // Fires only for the first agent, when the agent count is exactly 1; later agents do
            // not fire the started callback again.
            if (participantIsOnlyAgentInTopic(topic)) {
                fireListenerCobrowsingStarted();
            }

            // Tells the agents whether sharing is paused right now, so a newly joined agent learns
            // the current state.
            if (screenManager.isScreenSharingPaused()) {
                sendAssistAppLeftMessage();
            } else {
                sendAssistAppReturnedMessage();
            }
        }
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        if (topic.getId() == getTopic().getId() &&
                AgentUtil.isParticipantAnAgent(participant)) {
            AEDPrivateTopic screenShareTopic = (AEDPrivateTopic) topic;
            // Both topics are reset to NONE, so an agent who rejoins starts without permission.
            screenShareTopic.updatePermissionForParticipant(AEDTopicPermission.NONE, participant);
            inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.NONE, participant);

            // When only the app remains, replication pauses and the stopped callback is queued
            // before the agent-left callback runs.
            if (noAgentsLeftInTopic(topic)) {
                screenManager.pauseScreenShareReplication();
                fireListenerCobrowsingStopped();
            }

            cobrowseAgentListener.agentLeftCobrowse(new AgentImpl(participant));
        }
    }

    @Override
    public void onTopicReconnected(AEDTopic topic) {
        Log.v(TAG, "Topic reconnected: " + topic.getId());
        // Replication restarts on every reconnect, whatever the participants are.
        screenManager.startScreenReplication();

        // The default agent listener is given the reconnected topic object, so it works with the
        // current topic.
        if (cobrowseAgentListener instanceof AssistAgentCobrowseListenerDefaultImpl && topic instanceof AEDPrivateTopic) {
            ((AssistAgentCobrowseListenerDefaultImpl) cobrowseAgentListener).setScreenShareTopic((AEDPrivateTopic) topic);
        }
    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission aedTopicPermission, AEDParticipant participant) {
        Log.d(TAG, "permissionChangedForParticipant: permission: " + aedTopicPermission.name());
        if (AgentUtil.isParticipantAnAgent(participant)) {
            // REQUESTED only informs the agent listener. ALLOWED mirrors onto the input topic.
            // DENIED and NONE both revoke input with NONE. Any other value is ignored.
            switch (aedTopicPermission){
                case REQUESTED:
                    cobrowseAgentListener.agentRequestedCobrowse(new AgentImpl(participant));
                    break;
                case ALLOWED:
                    inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.ALLOWED, participant);
                    break;
                case DENIED:
                case NONE:
                    inputManager.updateInputTopicPermissionForParticipant(AEDTopicPermission.NONE, participant);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void updatePermissionForAgent(AEDTopicPermission permission, AgentImpl agent) {
        // With no topic, the change is dropped and only logged.
        if (getTopic() != null) {
            ((AEDPrivateTopicImpl) getTopic()).updatePermissionForParticipant(permission, agent.getParticipant());
        } else {
            Log.e(TAG, "Cannot update permission for Agent - cobrowse topic does not exist");
        }
    }

    /**
     * Counts agents only, so the app participant does not affect the result.
     */
    private boolean participantIsOnlyAgentInTopic(AEDTopic topic) {
        return getAgentParticipantCount(topic.getParticipants()) == 1;
    }

    private int getAgentParticipantCount(Collection<AEDParticipant> participants) {
        int agentCount = 0;
        for (AEDParticipant participant : participants) {
            if (AgentUtil.isParticipantAnAgent(participant)) {
                agentCount++;
            }
        }

        return agentCount;
    }

    /**
     * Posting to the main looper runs onCobrowseActive on the UI thread. It runs after the current
     * handler returns, not inside the join handling.
     */
    private void fireListenerCobrowsingStarted() {
        if (cobrowseListener != null) {
            //Use the main thread's handler to switch thread:
            Handler handler = new Handler(Looper.getMainLooper());
            //post the message:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cobrowseListener.onCobrowseActive();
                }
            });
        }
    }

    /**
     * Counts every participant, not only agents: 1 gives true, 2 gives false.
     */
    private boolean noAgentsLeftInTopic(AEDTopic topic) {
        // Topic will contain at least one other participant which is the mobile application,
        // so a topic with no agents still contains one participant.
        return topic.getParticipants().size() <= 1;
    }

    /**
     * Like the started callback, onCobrowseInactive is queued on the main thread.
     */
    private void fireListenerCobrowsingStopped() {
        if (cobrowseListener != null) {
            //Use the main thread's handler to switch thread:
            Handler handler = new Handler(Looper.getMainLooper());
            //post the message:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cobrowseListener.onCobrowseInactive();
                }
            });
        }
    }
}
