package com.mivotor.assist.sdk.resources;

import android.content.Context;

/**
 * Holds logic to find resources programatically from labelled string identifiers.
 *
 */
public class ResourceHelper {
    /**
     * To be called where labelled drawable resources are to be used.
     *
     * @param context especially required for resource lookup. Must be passed in.
     * @param name of the drawable to be loaded.
     * @return the id of the resource.
     */
    public static int getDrawableId(Context context, String name) {
        // Each public getter differs only in the type passed on, so a name that exists only under
        // another type gives 0.
        return getResource(context, name, "drawable");
    }

    /**
     * To be called where layout resources are to be used.
     *
     * @param context especially required for resource lookup. Must be passed in.
     * @param name of the layout to be inflated
     * @return the id of the resource.
     */
    public static int getLayoutId(Context context, String name) {
        return getResource(context, name, "layout");
    }

    /**
     * To be called to assign labelled identifiers to layout resources.
     *
     * @param context especially required for resource lookup. Must be passed in.
     * @param name of the layout resource identifier.
     * @return the id of the resource.
     */
    public static int getId(Context context, String name) {
        return getResource(context, name, "id");
    }

    /**
     * To be called where resources of type String are to be used.
     *
     * @param context especially required for resource lookup. Must be passed in.
     * @param name of the string resource to be used.
     * @return the id of the resource.
     */
    public static int getStringId(Context context, String name) {
        return getResource(context, name, "string");
    }

    /**
     * Performs lookup of the specified resource name
     *
     * @param context especially required for resource lookup. Must be passed in.
     * @param name of the resource to be used.
     * @param type of the resource.
     * @return the id of the resource.
     */
    private static int getResource(Context context, String name, String type) {
        // The name is looked up in the application's own package. getIdentifier returns 0 when no
        // resource of that name and type exists, and callers get that 0 unchanged.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
