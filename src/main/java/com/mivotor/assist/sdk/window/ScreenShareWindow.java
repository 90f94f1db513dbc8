package com.mivotor.assist.sdk.window;

import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;

import java.util.List;

/**
 * <p>
 * ScreenShareWindow permits controllers and agents in a call to see each other's
 * screen and the ability for the agent to view the user's screen
 * </p>
 *
 */
public interface ScreenShareWindow extends SharedWindow {


    /**
     * Send the AssistAppLeftMessage to agents on the call.
     * This message is used to inform agents that the app has left
     * the foreground and the DomRadar logic should be paused
     * The content of the message may depend on the type of window
     */
    public void sendAssistAppLeftMessage();

    /**
     * Send the AssistAppReturnedMessage to agents on the call.
     * This message is used to inform agents that the app has returned
     * the foreground and the DomRadar logic should be resumed
     * The content of the message may depend on the type of window
     */
    public void sendAssistAppReturnedMessage();

    /**
     * Returns List of Agents who are allowed to co-browse.
     */
    public List<Agent> getAgentsAllowedInCobrowse();

    /**
     * Updates allowed permission for agent.
     * Allows to switch off permission for the particular agent.
     */
    public void updatePermissionForAgent(AEDTopicPermission permission, AgentImpl agent);
}
