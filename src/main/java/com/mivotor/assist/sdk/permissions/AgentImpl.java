package com.mivotor.assist.sdk.permissions;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Agent backed by an AEDParticipant. The agent's name and its viewable and interactive
 * permissions are read from the participant's metadata, which must be present.
 */
public class AgentImpl implements Agent {
    private static final String TAG = AgentImpl.class.getName();

    //keys for meta data
    public static final String PERMISSIONS_MAP = "permissions";
    public static final String DEFAULT_PERMISSION = "default";
    public static final String VIEWABLE_SET = "viewable";
    public static final String INTERACTIVE_SET = "interactive";

    private final int id;
    private final String name;
    private final Map metaData;
    private final Set<String> viewablePermissions;
    private final Set<String> interactivePermissions;
    private final AEDParticipant participant;

    public AgentImpl(AEDParticipant participant){
        this.participant = participant;
        this.id = participant.getId();
        this.metaData = participant.getMetadata();

        // Metadata is required; without it construction fails with a RuntimeException.
        if(metaData == null){
            Log.e(TAG, "Error creating Agent - no AedMeta data for participant");
            throw new RuntimeException("Could not create Agent as AED2.metadata is missing from session descriptor");
        }

        // Name may be absent and then stays null; a non-String value throws ClassCastException.
        this.name = (String)metaData.get("name");

        // A missing permissions map gives both sets only the default permission.
        Map permissionsMap = (Map) metaData.get(PERMISSIONS_MAP);

        viewablePermissions = createPermissionSet(permissionsMap, VIEWABLE_SET);
        interactivePermissions = createPermissionSet(permissionsMap, INTERACTIVE_SET);
    }

    /**
     * Creates a HashSet<String> of permissions for the given set type. If the permission map is null
     * the set contains only the default permission; if the map has no list for the set type the set is empty.
     *
     * @param permissionMap - Map of permissions as found on the metadata
     * @param setType - The type of the set to return (viewable or interactive)
     * @return The permission set
     */
    private HashSet<String> createPermissionSet(Map permissionMap, String setType){
        if(permissionMap != null) {
            List permissionList = (List) permissionMap.get(setType);
            if (permissionList != null) {
                // Copies the list, so later changes to the metadata list don't reach this agent;
                // elements are not type-checked.
                return new HashSet<String>(permissionList);
            } else {
                return new HashSet<String>();
            }
        }else{
            return new HashSet<String>(Collections.singletonList(DEFAULT_PERMISSION));
        }
    }

    /* (non-Javadoc)
     * @see com.mivotor.assist.sdk.permissions.Agent#getId()
     */
    @Override
    public int getId(){
        return id;
    }

    /* (non-Javadoc)
     * @see com.mivotor.assist.sdk.permissions.Agent#getName()
     */
    @Override
    public String getName(){
        return name;
    }

    /* (non-Javadoc)
     * @see com.mivotor.assist.sdk.permissions.Agent#getViewablePermissions()
     */
    @Override
    public Set<String> getViewablePermissions() {

        // Read-only view of a set that is never changed after construction.
        return Collections.unmodifiableSet(viewablePermissions);
    }

    /* (non-Javadoc)
     * @see com.mivotor.assist.sdk.permissions.Agent#getInteractivePermissions()
     */
    @Override
    public Set<String> getInteractivePermissions() {
        return Collections.unmodifiableSet(interactivePermissions);
    }

    /* (non-Javadoc)
     * @see com.mivotor.assist.sdk.permissions.Agent#getMetadata()
     */
    @Override
    public Map getMetadata() {
        return Collections.unmodifiableMap(metaData);
    }

    /**
     * @return The underlying participant object associated with this agent
     */
    public AEDParticipant getParticipant(){
        return participant;
    }

    @Override
    public int hashCode(){
        int result = 17;
        result = 37 * result + (name != null ? name.hashCode() : 0);
        // Participant equality is by identity, and identical participants hash alike, so hashCode
        // stays consistent with equals.
        result = 37 * result + participant.hashCode();
        result = 37 * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj) return true;
        // Exact class match, so a subclass instance never equals an AgentImpl.
        if((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        // object must be AgentImpl at this point
        AgentImpl otherAgent = (AgentImpl) obj;

        // Participants are compared by reference, so agents built from distinct participant
        // objects are unequal even with the same id and name.
        return (name != null ? name.equals(otherAgent.getName()) : otherAgent.getName() == null) && (id == otherAgent.getId()) && (participant == otherAgent.getParticipant());
    }

    @Override
    public String toString(){
        return "Agent: id="+id+", name="+name;
    }

}
