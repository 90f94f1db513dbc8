/*
 * Filters a list of views or view holders, dropping those marked to be ignored by a String tag
 * stored on the view under a resource-id key. removeIgnoredViews resolves that key once, then
 * walks the list and asks getTag for each entry's tag. The list must allow removal through its
 * iterator, or the first match throws.
 */
package com.mivotor.assist.sdk.ignore;

import android.content.Context;
import android.view.View;

import com.mivotor.assist.sdk.permissions.InteractiveStatusViewHolder;
import com.mivotor.assist.sdk.resources.ResourceHelper;

import java.util.Iterator;
import java.util.List;

public class IgnoredViewUtilities {

    /**
     * Matched with contains, so tag text that holds this marker anywhere, not only as the whole
     * tag, counts as ignored.
     */
    private static String IGNORE_TAG = "ASSIST-IGNORE-TAG";
    /**
     * Resource name looked up to get the key under which each view keeps its ignore tag.
     */
    private static String IGNORE_RES_ID_KEY = "assist_ignore";

    /**
     * Removes entries in place, through the iterator, when their tag text contains IGNORE_TAG;
     * untagged entries stay. Each entry must be a View or an InteractiveStatusViewHolder, and its
     * tag a String, or the casts throw.
     */
    public static void removeIgnoredViews(final List<?> list, final Context context) {
        final Iterator<?> listIterator = list.iterator();
        // Looked up once per call, since the same key serves every entry in the list.
        final int ignoreTagId = ResourceHelper.getId(context, IGNORE_RES_ID_KEY);
        while (listIterator.hasNext()) {
            final String tag = getTag(listIterator.next(), ignoreTagId);
            // An entry with no tag under this key gives null and stays in the list.
            if (tag != null && tag.contains(IGNORE_TAG)) {
                listIterator.remove();
            }
        }
    }

    private static String getTag(final Object listObj, final int ignoreTagId) {
        // A holder wraps a view rather than being one, so its tag is read from the wrapped view.
        if (listObj instanceof InteractiveStatusViewHolder) {
            return (String) ((InteractiveStatusViewHolder) listObj).getView().getTag(ignoreTagId);
        } else {
            return (String) ((View) listObj).getTag(ignoreTagId);
        }
    }
}
