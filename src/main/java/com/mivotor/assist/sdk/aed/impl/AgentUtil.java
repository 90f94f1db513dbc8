/*
 * Helpers that pick out agents among topic participants by the role in their metadata.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;

import java.util.Collection;
import java.util.Map;

/**
 * Agents are the participants whose metadata gives the role "agent".
 */
public final class AgentUtil {

    private static final String ROLE = "role";
    private static final String AGENT_ROLE = "agent";

    private AgentUtil() {}

    public static boolean isParticipantAnAgent(AEDParticipant participant) {
        Map metadata = participant.getMetadata();
        // Null metadata, a missing role, or any role other than "agent" all give false.
        return metadata != null && AGENT_ROLE.equals(metadata.get(ROLE));
    }

    /**
     * An empty topic gives false; returns at the first agent found.
     */
    public static boolean isAnyAgentInTopic(AEDTopic topic) {
        Collection<AEDParticipant> participants = topic.getParticipants();
        for (AEDParticipant participant : participants) {
            if (isParticipantAnAgent(participant)) {
                return true;
            }
        }
        return false;
    }

    public static AgentImpl getAgentImpl(Agent agent) {
        // Plain cast; an Agent of any other class throws ClassCastException.
        return (AgentImpl) agent;
    }
}
