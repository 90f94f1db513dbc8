package com.mivotor.assist.sdk.permissions;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.resources.ResourceHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches each view's permission marker, taken from its tag or inherited from the nearest tagged
 * ancestor, otherwise the default, against agents' permission sets.
 */
public class PermissionChecker {
    private static final String TAG = PermissionChecker.class.getSimpleName();
    private final int permissionId;

    public PermissionChecker (Context context) {
        // Resource id of the tag holding a view's permission marker string.
        permissionId = ResourceHelper.getId(context, Assist.PERMISSIONS_RES_ID_KEY);
    }

    /**
     * Builds a list of all the views which are not interactive or viewable by the set of agents passed in.
     * @param rootView
     * @param nonInteractiveViews
     * @param agents
     */
    public void getNonInteractiveViewsForAgents(ViewGroup rootView, List<View> nonInteractiveViews, List<Agent> agents) {
    	// With no agents both sets are null and match nothing, so only the root is reported.
    	Set<String> agentsIntersectingInteractivePermissions = intersectAgentsInteractivePermissions(agents);
    	Set<String> agentsIntersectingViewablePermissions = intersectAgentsViewablePermissions(agents);
    	final String inheritedPermission = AgentImpl.DEFAULT_PERMISSION;
    	getNonInteractiveViews(rootView, nonInteractiveViews, agentsIntersectingInteractivePermissions,
    			agentsIntersectingViewablePermissions, inheritedPermission);
    	
    }
    
    /**
    * A recursive method, starting at the root view this method will traverse the view hierarchy building up a
    * list of views that are not viewable or not interactive for the set of agents.
    * @param view
    * @param nonInteractiveViews
    * @param agentsIntersectingInteractivePermissions
    * @param agentsIntersectingViewablePermissions
    * @param inheritedPermission
    */
   private void getNonInteractiveViews(View view, List<View> nonInteractiveViews, Set<String> agentsIntersectingInteractivePermissions,
		   							   Set<String> agentsIntersectingViewablePermissions, String inheritedPermission) {
	   	   //If the view has the private tag set explicitly exclude the view and all of its children. 
	   	   	if(isPrivateTagSet(view)) {
	   	   		// Only the private view itself is listed; its descendants are not visited.
	   	   		nonInteractiveViews.add(view);
	   	   		return;
	   	   	}
	   	   	
	       // The tag must be a String or absent; any other type throws ClassCastException.
	       String permissionMarkerOnView = (String) view.getTag(permissionId);
	       // An explicit marker overrides the inherited one and passes down, e.g. a view tagged
	       // "x" makes its untagged children "x" too.
	       String permissionMarker = permissionMarkerOnView != null ? permissionMarkerOnView : inheritedPermission;
	              
	       // Not viewable: the view is listed and nothing below it is visited.
	       if (!permissionSetContainsPermissionMarker(agentsIntersectingViewablePermissions, permissionMarker)) {
	    	   nonInteractiveViews.add(view);
	    	   return;
	       }
	       
	       // Viewable but not interactive: listed, yet children are still visited because a child
	       // may carry an interactive marker.
	       if (!permissionSetContainsPermissionMarker(agentsIntersectingInteractivePermissions, permissionMarker)) {
	    	   nonInteractiveViews.add(view);
	       }
	       
	       if (view instanceof ViewGroup) {
	    	   ViewGroup viewGroup = (ViewGroup) view;
	    	   int childCount = viewGroup.getChildCount();
	    	   // Last child draws on top, so children are visited from topmost down.
	    	   for(int i = childCount - 1; i >= 0; i--) {
	    		   View childView = viewGroup.getChildAt(i);
	    		   getNonInteractiveViews(childView, nonInteractiveViews,
	    				   agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions,
	    				   permissionMarker);
	    	   }
	     }
   }

	/*
	 * Recurses the view hierarchy, building a list of InteractiveStatusViewHolders containing views and whether they are
	 * interactive at a given point for selected agent. Views are added to the list in Z order and via post order traversal.
	 * 
	 * @param rootView The root view to be traversed
	 * @param interactiveStatusViewHolders A list to populate with InteractiveStatusViewHolders
	 * @param agents All agents
	 * @param x X location
	 * @param y Y location
	 * @param layoutPanOffsetY Programmatic pan offset of the view root (to accomodate tab bars being shown)
	 * @param agentSource Agent which performed the button click
	 * 
	 * @return void
	 */
	public void getZOrderedViewsAtLocation(ViewGroup rootView, List<InteractiveStatusViewHolder> interactiveStatusViewHolders,
			List<Agent> agents, int x, int y, int layoutPanOffsetY, Agent agentSource) {
		Log.d(TAG, "getZOrderedViewsAtLocation: x: " + x + " y: " + y);
		Set<String> agentsIntersectingViewablePermissions = intersectAgentsViewablePermissions(agents);
		// Interaction uses only the clicking agent's permissions, while viewability must be shared
		// by all agents.
		Set<String> sourceAgentInteractivePermissions = agentSource.getInteractivePermissions();

		getViewsAtLocation(rootView, interactiveStatusViewHolders, sourceAgentInteractivePermissions,
				agentsIntersectingViewablePermissions, AgentImpl.DEFAULT_PERMISSION, true, x, y, layoutPanOffsetY);
	}

	/*
	 * DFS traverse of view hierarchy, adds each view at a given point to an InteractiveStatusViewHolder list.
	 * Views are added in Z order and via post-order traversal. A view is added to the list via addViewToList(...)
	 * which determines the interactive status of a view for a specific agent passed in by getZOrderedViewsAtLocation()
	 * 
	 * @param view Root view to be traversed
	 * @param interactiveStatusViewHolders List to populate with InteractiveStatusViewHolders
	 * @param agentsIntersectingInteractivePermissions Interactive permissions to check against
	 * @param agentsIntersectingViewablePermissions Viewable permissions shared by all agents
	 * @param inheritedPermission Permission marker inherited from the parent view
	 * @param isViewable Viewable status
	 * @param x X location
	 * @param y Y location
	 * @param layoutPanOffsetY Programmatic pan offset of the parent layout (to accomodate tab bars being shown)
	 * 
	 * @return void
	 */
	private void getViewsAtLocation(View view, List<InteractiveStatusViewHolder> interactiveStatusViewHolders,
			Set<String> agentsIntersectingInteractivePermissions, Set<String> agentsIntersectingViewablePermissions,
			String inheritedPermission, boolean isViewable, int x, int y, int layoutPanOffsetY) {

		// Subtrees not containing the point are pruned, so a child lying outside its parent's
		// bounds is never reached.
		if (!isPointInsideView(view, x, y, layoutPanOffsetY)) {
			return;
		}

		String permissionMarkerOnView = (String) view.getTag(permissionId);
		String permissionMarker = permissionMarkerOnView != null ? permissionMarkerOnView : inheritedPermission;

		// Once false, isViewable stays false for all descendants, so a private or hidden ancestor
		// makes everything below non-interactive.
		if(isPrivateTagSet(view) ||
				!permissionSetContainsPermissionMarker(agentsIntersectingViewablePermissions, permissionMarker)) {

			isViewable = false;
		}

		if(view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int childCount = viewGroup.getChildCount();

			// Topmost children first, and the parent is added after its children, so nearer views
			// come earlier.
			for (int i = childCount - 1; i >= 0; i--) {
				View childView = viewGroup.getChildAt(i);
				getViewsAtLocation(childView, interactiveStatusViewHolders,
						agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions,
						permissionMarker, isViewable, x, y, layoutPanOffsetY);
			}
		}

		addViewToList(view, interactiveStatusViewHolders, agentsIntersectingInteractivePermissions,
				permissionMarker, isViewable);
	}

	/*
	 * Determines if the given (X, Y) location is inside of the view
	 * 
	 * @param view View to check
	 * @param x X location to check
	 * @param y Y location to check
	 * @param layoutPanOffsetY Pan offset of the parent layout
	 * 
	 * @return pointInsideView True/False determining if the given (X, Y) location is inside of the view
	 */
	private boolean isPointInsideView(View view, int x, int y, int layoutPanOffsetY) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		
		int viewX = location[0];
		// The pan offset shifts the view's screen Y before the test.
		int viewY = location[1] + layoutPanOffsetY;

		// Strict bounds: edges count as outside, e.g. a view at x 0 with width 100 matches x 1 to
		// 99.
		return(x > viewX && x < (viewX + view.getWidth()) &&
				y > viewY && y < (viewY + view.getHeight()));
	}

	/*
	 * Determines the interactive status of a view for an agent (passed in by callee), adds the permutation to
	 * an InteractiveStatusViewHolder
	 * 
	 * @param view
	 * @param interactiveStatusViewHolders
	 * @param agentsIntersectingInteractivePermissions
	 * @param permissionMarker
	 * @param isViewable
	 * 
	 * @return void
	 */
	private void addViewToList(View view, List<InteractiveStatusViewHolder> interactiveStatusViewHolders,
			Set<String> agentsIntersectingInteractivePermissions, String permissionMarker, boolean isViewable) {
		boolean interactiveToAgent = false;

		// A non-viewable view is never interactive, whatever its marker.
		if(isViewable && permissionSetContainsPermissionMarker(agentsIntersectingInteractivePermissions, permissionMarker))
			interactiveToAgent = true;

		interactiveStatusViewHolders.add(new InteractiveStatusViewHolder(view, interactiveToAgent));
	}

    /**
     * Asks for a list of views, returning the actual views taking into account the views permission marker and the
     * permissions associated with the given agent.
     *
     * The given interactiveViews list is populated with the views that are interactive (derived as included in an agents
     * set of interactive permissions) to the given set of agents.
     *
     * @param rootView - The view to source view from recursively
     * @param interactiveViews - The list to which all interactive views will be added
     * @param agents - The given agents
     *
     */
    public void getInteractiveViews(ViewGroup rootView, List<View> interactiveViews, List<Agent> agents){
    	// With no agents both sets are null, so nothing is added.
    	Set<String> agentsIntersectingInteractivePermissions = intersectAgentsInteractivePermissions(agents);
    	Set<String> agentsIntersectingViewablePermissions = intersectAgentsViewablePermissions(agents);
    	final String inheritedPermission = AgentImpl.DEFAULT_PERMISSION;
    	getInteractiveViews(rootView, interactiveViews, agentsIntersectingInteractivePermissions,
    			agentsIntersectingViewablePermissions, inheritedPermission);
    }
    /**
     * A recursive method, starting at the root view this method will traverse the view hierarchy building up a
     * list of views that are viewable and interactive by a set of agents. To build these lists two permission sets
     * are created, one for interactive permissions and one for viewable permissions. An intersection of the permission sets,
     * containing only the permissions that all the agents share, is then passed into this method.
     *
     * @param view - View from which interactive views will be traversed
     * @param interactiveViews - List to return all views interactive to all agents in
     * @param agentsIntersectingInteractivePermissions - permission set representing the intersection of all interactive permission for agents
     * @param agentsIntersectingViewablePermissions - permission set representing the intersection of all viewable permissions for agents
     * @param inheritedPermission - the derived permission, either from views ancestors which have a set permission or the default permission
     */
    public void getInteractiveViews(View view, List<View> interactiveViews,
    									Set<String> agentsIntersectingInteractivePermissions, Set<String> agentsIntersectingViewablePermissions, String inheritedPermission){
    	//If the view has the private tag set explicitly exclude the view and all of its children.
    	if(isPrivateTagSet(view)) {
    		// Private views and their descendants are never added.
    		return;
    	}
    	String permissionMarkerOnView = (String) view.getTag(permissionId);
    	String permissionMarker = permissionMarkerOnView != null ? permissionMarkerOnView : inheritedPermission;
    	    	
    	// Not viewable: nothing in this subtree is added.
    	if (!permissionSetContainsPermissionMarker(agentsIntersectingViewablePermissions, permissionMarker)) {
    		return;
    	}
    	
    	// Added before its children, so the list is pre-order with topmost siblings first.
    	if (permissionSetContainsPermissionMarker(agentsIntersectingInteractivePermissions, permissionMarker))
    		interactiveViews.add(view);
    	
    	if (view instanceof ViewGroup) {
    		ViewGroup viewGroup = (ViewGroup) view;
    		int childCount = viewGroup.getChildCount();
    		for(int i = childCount - 1; i >= 0; i--) {
    			View childView = viewGroup.getChildAt(i);
    			getInteractiveViews(childView, interactiveViews,
    					agentsIntersectingInteractivePermissions, agentsIntersectingViewablePermissions,
    					permissionMarker);
    		}
    	}
    }
    
    /**
    *  Creates a permission set that shows only the permissions shared by all agents for a given action ("interactive")
    *
    * @param agents - involved in the session
    *
    * @return thePermissions - PermissionSet of permissions which are interactive to all users.
    */
    public Set<String> intersectAgentsInteractivePermissions(List<Agent> agents) {
        // Starts from a copy of the first agent's set, leaving the agent's read-only set
        // untouched, then narrows it, e.g. {a,b} and {b,c} give {b}; null when agents is empty.
        boolean firstAgentPermissionSet = true;
        Set<String> agentsPerms = null;
        for (Agent agent : agents) {
            Set<String> agentPermissions = agent.getInteractivePermissions();
            if (firstAgentPermissionSet) {
                agentsPerms = new HashSet<String>(agentPermissions);
                firstAgentPermissionSet = false;
            } else {
                agentsPerms.retainAll(agentPermissions);
            }
        }
        return agentsPerms;
    }
    
    /**
     *  Creates a permission set that shows only the permissions shared by all agents for a given view ("viewable")
     *
     * @param agents - involved in the session
     *
     * @return thePermissions - PermissionSet of permissions which are viewable by all users.
     */
     public Set<String> intersectAgentsViewablePermissions(List<Agent> agents) {
         // Same as the interactive case: copy of the first set narrowed by each next one; null
         // when agents is empty.
         boolean firstAgentPermissionSet = true;
         Set<String> agentsViewablePerms = null;
         for (Agent agent : agents) {
             Set<String> agentPermissions = agent.getViewablePermissions();
             if (firstAgentPermissionSet) {
            	 agentsViewablePerms = new HashSet<String>(agentPermissions);
                 firstAgentPermissionSet = false;
             } else {
            	 agentsViewablePerms.retainAll(agentPermissions);
             }
         }
         return agentsViewablePerms;
     }
    
    private boolean isPermissionMarkerSet(String permissionMarker) {
    	return permissionMarker != null && !permissionMarker.isEmpty();
    }

    /**
     * Returns a boolean based on whether a permission tag is within a given set of permissions.
     *
     * @param view The view to search for a permission marker.
     * @param permissionSet Set of permissions to search.
     * @return True, if permission marker within the permissionSet.
     */
    public boolean isPermissionMarkerInPermissionSet(View view, Set<String> permissionSet){
        String permissionMarker = (String) view.getTag(permissionId);
        boolean isPermissionMarkerSet =isPermissionMarkerSet(permissionMarker);

        // An empty or missing tag counts as unset and falls back to the default permission;
        // ancestors' markers are not consulted here.
        if(isPermissionMarkerSet && !permissionSetContainsPermissionMarker(permissionSet, permissionMarker))
            return false;
        if(!isPermissionMarkerSet && !permissionSetContainsPermissionMarker(permissionSet, AgentImpl.DEFAULT_PERMISSION))
            return false;
        return true;
    }
    
    private boolean permissionSetContainsPermissionMarker(Set<String> permissionSet, String permissionMarker) {
    	if(permissionSet != null) {
        	for(String permission : permissionSet) {
        		// Case-insensitive, so "Default" matches "default"; a null set or null marker
        		// matches nothing.
        		if(permission.equalsIgnoreCase(permissionMarker))
        			return true;
        	}
        }
    	return false;
    }
    
    public static boolean isPrivateTagSet(View view) {
    	final Object viewTag = view.getTag(Assist.PRIVATE_VIEW_TAG);
    	// (Object)false boxes to Boolean.FALSE and is compared by reference; any other non-null
    	// tag marks the view private.
    	return viewTag != null && viewTag != (Object)false;
	}
}
