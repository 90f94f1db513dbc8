package com.mivotor.assist.sdk.permissions;

import java.util.Map;
import java.util.Set;

/**
 * Agent interface provides information on the agent. The underlying participant is not
 * exposed on this interface.
 */
public interface Agent {
    /**
     * Returns the agent unique id
     *
     * @return The agent unique id
     */
    public int getId();

    /**
     * Returns the agent's name
     *
     * @return The agent's name
     */
    public String getName();

    /**
     * Returns an unmodifiable Set of the view permission for this agent
     *
     * @return Permission set of the view permission for this agent
     */
    public Set<String> getViewablePermissions();

    /**
     * Returns an unmodifiable Set of the interactive permission for this agent
     *
     * @return Permission set of the interactive permission for this agent
     */
    public Set<String> getInteractivePermissions();

    /**
     * Returns the meta data associated with this agent
     *
     * @return The meta data associated with this agent
     */
    public Map getMetadata();
}
