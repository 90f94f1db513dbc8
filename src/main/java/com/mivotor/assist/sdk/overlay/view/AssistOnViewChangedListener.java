package com.mivotor.assist.sdk.overlay.view;

import android.view.View;

/**
 * Receives view-tree changes; the scheduler delivers these on the main looper.
 */
public interface AssistOnViewChangedListener {
	/*
	 * Notifies listener of a change to the view tree
	 * @param viewChangedAt The root of the view tree
	 */
	abstract void onViewChanged(View viewChangedAt);
}
