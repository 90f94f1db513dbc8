/*
 * RelativeLayout that keeps the view-changed listener it is given and, when given one, switches on
 * its own drawing.
 */
package com.mivotor.assist.sdk.overlay.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public class AssistRelativeLayout extends RelativeLayout implements AssistDrawCallbackView{


    private int lastAction;
    private AssistOnViewChangedListener listener;

    public AssistRelativeLayout(Context context) {
        super(context);
        lastAction = -1;
    }

    public AssistRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastAction = -1;
    }

    public AssistRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lastAction = -1;
    }

    @Override
    public void setOnViewChangedListener(AssistOnViewChangedListener listener) {
        // ViewGroups skip onDraw by default, so this flag is cleared to let the framework call
        // this layout's onDraw whenever it draws a frame.
        setWillNotDraw(false);
        this.listener = listener;
    }
    
    @Override
    public void update() {
    	
    }
}
