package com.mivotor.assist.sdk.call.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.call.overlay.AssistUIButtonsOverlay;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.impl.AssistDraggableOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.video.impl.CaptureableTouchableVideoSurfaceImpl;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class displays a popup window of the agent's remote video stream.
 */
public class AssistAgentVideoOverlayImpl extends AssistDraggableOverlay implements AssistAgentVideoOverlay, AssistUIButtonsOverlay {
    private static final String TAG = "AssistAgentVideoOvlImpl";

    private ProgressBar videoLoadingProgress;

    private ViewGroup contentView;
    private VideoSurface videoSurface;
    private VideoSurfaceListener videoSurfaceListener;
    private Context context;
    private AssistUIButtonListener listener;
    /**
     * Tracks only mute toggles made through this popup; it starts false whatever the actual call
     * state is.
     */
    private boolean allMuted = false;
    private boolean localVideoMuted;
    /**
     * These indices must match the order the items are added to the popup list in
     * getOverlayContent.
     */
    private static final int MUTE_BUTTON_INDEX = 0;
    private static final int VIDEO_BUTTON_INDEX = 1;
    private View menuButton;

    public AssistAgentVideoOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View parentView, VideoSurfaceListener videoSurfaceListener) {
        super(context, constraints, parentView, new Point(100,100));
        this.context = context;
        this.videoSurfaceListener = videoSurfaceListener;
    }

    @Override
    protected View getViewToResize() {
        // This is null until getOverlayContent() has created the surface.
        return videoSurface;
    }

    @Override
    public Bitmap getStaticImage() {

        // Get the top level view from the dialog
        View view = getOverlayContent();

        // The finally block turns the drawing cache off again even if building the bitmap throws.
        try {
            // Turn on drawing cache to allow a Bitmap of the dialog to be created
            view.setDrawingCacheEnabled(true);

            // Create a Bitmap from the top level view
            Bitmap image = Bitmap.createBitmap(view.getDrawingCache());

            // Get the layout from the dialog, this will hold the video
            ViewGroup videoContentView = (ViewGroup) contentView.findViewById(ResourceHelper.getId(context, "assist_video_content"));
            // Pixels are read from the bitmap origin using the video container's size. The
            // container must fit inside the overlay bitmap, or getPixels throws.
            int width = videoContentView.getWidth();
            int height = videoContentView.getHeight();

            // Create an array of ints based on the size of the layout
            int[] allPixels = new int[width * height];

            // Populate the pixel array based on the image and the location of the layout

            image.getPixels(allPixels, 0, width, 0, 0, width, height);

            // Iterate through all of the pixels of the array, if the value is 0 (transparent), make it opaque black
            for (int i = 0; i < allPixels.length; i++) {
                // Only fully transparent black (0) is replaced; partly transparent pixels keep
                // their alpha. 255 << 24 is 0xFF000000, which is opaque black in ARGB.
                if (allPixels[i] == 0) {
                    allPixels[i] = 255 << 24; // Pure black with full alpha
                }
            }

            // Write the updated pixels back to the image
            image.setPixels(allPixels, 0, width, 0, 0, width, height);

            return image;
        } finally {
            // Turn off drawing cache
            view.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public View getOverlayContent() {
        // Views are built lazily on the first call. videoSurface, menuButton and
        // videoLoadingProgress stay null until then.
        if (contentView == null) {
            // This is the layout that is shown when on a call
            contentView = (ViewGroup) LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "assist_video_popup"), null);
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);

            // Keep the screen on while the video is shown
            contentView.setKeepScreenOn(true);

            Point videoSize = AgentVideoSizeScaler.getVideoSize(context);
            videoSurface = new CaptureableTouchableVideoSurfaceImpl(context, videoSize, videoSurfaceListener);
            videoSurface.setBackgroundColor(Color.BLACK);

            ViewGroup videoContentView = (ViewGroup) contentView.findViewById(ResourceHelper.getId(context, "assist_video_content"));
            videoContentView.addView(videoSurface);

            final View endCallButton = contentView.findViewById(ResourceHelper.getId(context, "assist_video_end"));
            // Listeners for popup buttons
            endCallButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The overlay closes even when no listener is set; the listener is notified
                    // afterwards.
                    close(true);
                    if (listener != null) {
                        listener.onEndCallInitiated();
                    }
                }
            });

            menuButton = contentView.findViewById(ResourceHelper.getId(context, "assist_menu_button"));

            // One popup instance is reused. Its adapter is rebuilt on every show, so the video
            // icon reflects localVideoMuted at that moment.
            final ListPopupWindow popupWindow = new ListPopupWindow(context);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the popup is showing then we want the click to simply dismiss it, otherwise show it
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        // Create a list of the buttons we want in the popup window
                        List<HashMap<String, Object>> data = new ArrayList<>();

                        // Add the mute button for audio and video
                        HashMap<String, Object> muteButtons = new HashMap<>();
                        muteButtons.put("icon", ResourceHelper.getDrawableId(context, allMuted ? "assist_unmute_button" : "assist_mute_button"));

                        HashMap<String, Object> videoButtons = new HashMap<>();
                        Integer videoDrawableId;
                        // The icon shows the action a tap will perform: "on" while local video is
                        // muted. While all is muted it is the disabled icon, as in the
                        // MUTE_BUTTON_INDEX case.
                        if (localVideoMuted){
                            videoDrawableId = ResourceHelper.getDrawableId(context, allMuted ? "assist_video_on_disabled_button" : "assist_video_on_button");
                        } else {
                            videoDrawableId = ResourceHelper.getDrawableId(context, allMuted ? "assist_video_off_disabled_button" : "assist_video_off_button");
                        }
                        videoButtons.put("icon", videoDrawableId);

                        // The order here must match MUTE_BUTTON_INDEX (0) and VIDEO_BUTTON_INDEX
                        // (1).
                        data.add(muteButtons);
                        data.add(videoButtons);

                        // Create a simple adapter to convert all of the buttons into a drop down list
                        SimpleAdapter adapter = new SimpleAdapter(
                                context,
                                data,
                                ResourceHelper.getLayoutId(context, "assist_popup_context_button"),
                                new String[] {"icon"},
                                new int[] {ResourceHelper.getId(context, "assist_popup_button")}
                        );

                        // Set the background of the popup to be the drawable from the resources
                        Drawable background = context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "video_popup_background"));
                        popupWindow.setBackgroundDrawable(background);

                        // Show the popup as an extension of the menu button
                        popupWindow.setAnchorView(view);
                        popupWindow.setAdapter(adapter);
                        popupWindow.show();
                    }
                }
            });

            popupWindow.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch(position) {
                        case MUTE_BUTTON_INDEX:
                            if (listener != null) {
                                // Alert the handler of the event
                                listener.onMuteCallToggleInitiated();

                                // Find the button in the list to update
                                ImageView muteToggleButton = (ImageView) view.findViewById(ResourceHelper.getId(context, "assist_popup_button"));
                                // Find the other button so that it can also be locked
                                ImageView videoToggleButton = (ImageView) parent.getChildAt(VIDEO_BUTTON_INDEX).findViewById(ResourceHelper.getId(context, "assist_popup_button"));

                                // The state is flipped locally after notifying the listener. It
                                // does not change at all when no listener is set.
                                allMuted = !allMuted;

                                if (allMuted) {
                                    // Set mute button to a toggle off state
                                    muteToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_unmute_button"));
                                    // While everything is muted, the video item shows a disabled
                                    // icon to match the VIDEO_BUTTON_INDEX case ignoring taps.
                                    if (localVideoMuted) {
                                        videoToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_video_on_disabled_button"));
                                    } else {
                                        videoToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_video_off_disabled_button"));
                                    }
                                } else {
                                    // Set the button to a toggle on state
                                    muteToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_mute_button"));
                                    if (localVideoMuted) {
                                        videoToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_video_on_button"));
                                    } else {
                                        videoToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_video_off_button"));
                                    }
                                }
                            }
                            break;

                        case VIDEO_BUTTON_INDEX:
                            // Video toggles are ignored while all is muted, and the listener is
                            // not told.
                            if (allMuted) {
                                return;
                            }

                            // Alert the handler of the event
                            if (listener != null) {
                                listener.onMuteVideoToggleInitiated();
                            }

                            ImageView videoToggleButton = (ImageView) view.findViewById(ResourceHelper.getId(context, "assist_popup_button"));
                            // The icon is chosen from the state before the toggle. Unmuted video
                            // becomes muted, so the icon now offers to turn video back on.
                            if (!localVideoMuted) {
                                // Set button to a toggled state
                                videoToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_video_on_button"));
                            } else {
                                // Set button to an untoggled state
                                videoToggleButton.setImageResource(ResourceHelper.getDrawableId(context, "assist_video_off_button"));
                            }

                            // This flips even when no listener is set, so the local state can
                            // differ from the call's.
                            localVideoMuted = !localVideoMuted;
                            break;
                    }
                }
            });

            videoLoadingProgress = (ProgressBar) contentView.findViewById(ResourceHelper.getId(context, "assist_video_progress"));
        }

        return contentView;
    }

    @Override
    public void setVideoLoadingInProgress(boolean isInProgress) {
        // getOverlayContent() must have run first, or videoLoadingProgress is null.
        if (isInProgress) {
            videoLoadingProgress.setVisibility(View.VISIBLE);
        } else {
            videoLoadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public VideoSurface getVideoSurface() {
        return videoSurface;
    }

    /**
     * Method to assign a AssistUIButtonListener to the AssistAgentVideoOverlayImpl. The AssistUIButtonListener
     * must be set via this method to receive UIButton callbacks
     *
     * @param listener A listener implementation for receiving callbacks
     */
    public void setAssistAgentVideoListener(AssistUIButtonListener listener) {
        // Shares the same field as setUIButtonListener; whichever is called last wins.
        this.listener = listener;
    }

    @Override
    public void setUIButtonListener(AssistUIButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLocalVideoMuted(boolean localVideoMuted){
        // This only changes the stored flag, which popup items built later use. It does not notify
        // the listener or redraw an already open popup.
        this.localVideoMuted = localVideoMuted;
    }
}
