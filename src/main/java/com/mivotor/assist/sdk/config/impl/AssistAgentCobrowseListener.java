package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.permissions.Agent;

/**
 * Allows interaction with agents as they join or leave a session or cobrowse.
 * 
 * Note: this interface is set via a configuration builder
 */
public interface AssistAgentCobrowseListener {

    /**
     * Joining and leaving the session and joining and leaving cobrowse are reported through
     * separate callbacks for the same Agent.
     */
    void agentJoinedSession(Agent agent);

    void agentRequestedCobrowse(Agent agent);

    void agentJoinedCobrowse(Agent agent);

    void agentLeftCobrowse(Agent agent);
    
    void agentLeftSession(Agent agent);

}
