package com.mivotor.assist.sdk.permissions;

import android.view.View;

/*
 * Simple view holder class in order to retain non-interactive status of a view (See
 * PermissionChecker.getZOrderedViewsAtLocation).
 */
public class InteractiveStatusViewHolder {

    private final View view;
    private final boolean interactive;

    /**
     * Pairs a view with whether the clicking agent may interact with it at the hit point.
     */
    public InteractiveStatusViewHolder(View view, boolean interactive){
        this.view = view;
        this.interactive = interactive;
    }

    public View getView(){
        return view;
    }

    public boolean getInteractive(){
        return interactive;
    }
}
