/*
 * Decides whether agents in a session may see the shared screen. An agent's request goes, on the
 * UI thread, to the supplied AssistCobrowseAuthListener, or to a built-in one that shows an
 * allow/reject dialog, and the answer comes back through the shared event object. Accepting grants
 * ALLOWED on the screen-share topic to every agent participant and sets a flag that lets later
 * requests and newly joined agents in without asking. setScreenShareTopic must have been called
 * for accept or reject to change any topic permission.
 */
package com.mivotor.assist.sdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.aed.impl.AgentUtil;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.resources.ResourceHelper;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssistAgentCobrowseListenerDefaultImpl implements AssistAgentCobrowseListener {

    public static final String TAG = AssistAgentCobrowseListenerDefaultImpl.class.getSimpleName();
    /**
     * Guards screenShareTopic so that replacing it and walking its participants never overlap.
     */
    private final Object lock = new Object();
    private final AssistCobrowseAuthListener cobrowseAuthListener;
    /**
     * Set while a request dialog is pending. compareAndSet ensures only one default dialog is open
     * at a time. Accept and reject both clear it, and so does leaving the dialog unanswered (back
     * button or a touch outside), so the next request asks again.
     */
    private AtomicBoolean handlingScreenShareRequest = new AtomicBoolean(false);
    /**
     * Set to true on the first accept and never cleared in this class; while true,
     * agentRequestedCobrowse and agentJoinedSession let agents in without asking.
     */
    private AtomicBoolean isCobrowseAuthorised = new AtomicBoolean(false);
    private final AssistCore core;
    private AEDPrivateTopic screenShareTopic;
    /**
     * One event object is handed to whichever auth listener is used and to the dialog from
     * showDialog; its methods route the user's answer to the all-agents allow or disallow path.
     */
    private final AssistCobrowseAuthEvent event = new AssistCobrowseAuthEvent() {
        @Override
        public void rejectCobrowse() {
            disallowAllAgentsIntoCobrowse();
        }

        @Override
        public void acceptCobrowse() {
            allowAllAgentsIntoCobrowse();
        }
    };

    public AssistAgentCobrowseListenerDefaultImpl(AssistCobrowseAuthListener cobrowseAuthListener, AssistCore core) {
        // A null listener selects the built-in dialog; compareAndSet lets only the first of
        // overlapping requests open one, and the rest are dropped until the flag clears.
        this.cobrowseAuthListener = cobrowseAuthListener != null ? cobrowseAuthListener : new AssistCobrowseAuthListener() {
            @Override
            public void onCobrowseRequested(AssistCobrowseAuthEvent event) {
                if (handlingScreenShareRequest.compareAndSet(false, true)) {
                    createScreenShareRequestDialog(event).show();
                }
            }
        };

        this.core = core;
    }

    /**
     * Only the built-in listener sets the pending flag, so with a custom listener this shows
     * nothing.
     */
    void showDialog() {
        if (handlingScreenShareRequest.get()) {
            createScreenShareRequestDialog(event).show();
        }
    }

    public void setScreenShareTopic(AEDPrivateTopic topic) {
        synchronized (lock) {
            screenShareTopic = topic;

        }
    }

    @Override
    public void agentJoinedSession(Agent agent) {
        Log.d(TAG, "agentJoinedSession: " + agent.getId());
        if (isCobrowseAuthorised.get()) {
            core.allowCobrowseForAgent(agent);
        }
    }

    @Override
    public void agentRequestedCobrowse(final Agent agent) {
        Log.d(TAG, "agentRequestedCobrowse: " + agent.getId());

        // Until the user has accepted once, each request goes to the auth listener, posted to the
        // current activity's UI thread because the default listener builds a dialog there.
        if (!isCobrowseAuthorised.get()) {
            core.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cobrowseAuthListener.onCobrowseRequested(event);
                }
            });

        } else {
            // Already authorised: grants ALLOWED again, which also reaches agents that joined
            // since the last grant.
            allowAllAgentsIntoCobrowse();
        }
    }

    private void disallowAllAgentsIntoCobrowse() {
        // Cleared even when no topic is set, so a later request can ask again.
        handlingScreenShareRequest.set(false);

        synchronized (lock) {
            if (screenShareTopic != null) {
                // Participants come from the topic's parent; only those AgentUtil reports as
                // agents are changed.
                Collection<AEDParticipant> participants = screenShareTopic.getParent().getParticipants();
                for (AEDParticipant participant : participants) {
                    if (AgentUtil.isParticipantAnAgent(participant)) {
                        // Each agent gets DENIED and then NONE, so NONE is the last permission
                        // sent.
                        screenShareTopic.updatePermissionForParticipant(AEDTopicPermission.DENIED, participant);
                        screenShareTopic.updatePermissionForParticipant(AEDTopicPermission.NONE, participant);
                    }
                }
            }
        }
    }

    private void allowAllAgentsIntoCobrowse() {
        Log.d(TAG, "allowAllAgentsIntoCobrowse: ");

        // Set before the topic check, so even with no topic yet, later joins and requests count as
        // authorised.
        isCobrowseAuthorised.set(true);
        handlingScreenShareRequest.set(false);

        synchronized (lock) {
            if (screenShareTopic != null) {
                Collection<AEDParticipant> participants = screenShareTopic.getParent().getParticipants();
                for (AEDParticipant participant : participants) {
                    if (AgentUtil.isParticipantAnAgent(participant)) {
                        screenShareTopic.updatePermissionForParticipant(AEDTopicPermission.ALLOWED, participant);
                    }
                }
            }
        }
    }

    private AlertDialog createScreenShareRequestDialog(final AssistCobrowseAuthEvent event) {
        // Texts are looked up by resource name through the application context, while the dialog
        // is built on the current activity.
        Context context = core.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(core.getCurrentActivity());
        String requestScreenShareMessage = context.getResources().getString(ResourceHelper.getStringId(context, "request_screen_share_message"));
        String allowScreenShareButtonText = context.getResources().getString(ResourceHelper.getStringId(context, "allow_screen_share_button_text"));
        String rejectScreenShareButtonText = context.getResources().getString(ResourceHelper.getStringId(context, "reject_screen_share_button_text"));

        builder.setMessage(requestScreenShareMessage)
                .setPositiveButton(allowScreenShareButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        event.acceptCobrowse();
                    }
                })
                .setNegativeButton(rejectScreenShareButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        event.rejectCobrowse();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        handlingScreenShareRequest.set(false);
                    }
                });
        return builder.create();
    }

    /**
     * These remaining callbacks only log and change no state.
     */
    @Override
    public void agentJoinedCobrowse(Agent agent) {
        Log.d(TAG, "Agent joined cobrowse: " + agent.getId());
    }

    @Override
    public void agentLeftCobrowse(Agent agent) {
        Log.d(TAG, "agentLeftCobrowse: agentId: " + agent.getId());
    }

    @Override
    public void agentLeftSession(Agent agent) {
        Log.d(TAG, "Agent left session: " + agent.getId());
    }

}
