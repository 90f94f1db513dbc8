package com.mivotor.assist.sdk.window;

import android.graphics.Bitmap;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

import java.util.Map;

/**
 * The Agent will be able to see all the changes made to the SharedScreen. You can add an image to a given position and
 * size to the SharedScreen.
 *
 */
public interface SharedWindow {
    /**
     * Open the window.
     *
     * @param listener to each openning
     */
    void open(OnSharedWindowOpenedListener listener);

    /**
     * Open the window on a private topic.
     *
     * @param listener    to each openning.
     * @param permissions map with permissions and its owners.
     */
    void openPrivateTopic(OnSharedWindowOpenedListener listener,
                          Map<Integer, AEDTopicPermission> permissions);

    /**
     * Closes a SharedWindow. Once closed, the window should never be reopened.
     * If a window is unintentionally closed then create a new one in the controller.
     * This should only be called by the controller.
     *
     */
    void close();

    /**
     * Sets the size for the window. The window is set to a size in pixels.
     * This method is designed to ensure that any co-ordinates that come in are scaled to the correct value by
     * the Assist SDK
     *
     * @param width  in px
     * @param height in px
     */
    void setSize(int width, int height);

    /**
     * Send the given bitmap to the AV. This will also work if a square part of the bitmap
     * updates. An image median will be send instead of the whole image. This provides a
     * simple implementation of a range when a predefined location on the screen changes.
     *
     * @param image a bitmap to be sent
     */
    public void sendImageChunked(Bitmap image);

    /**
     * Send the given bitmap to the AV. This will also work if a square part of the bitmap
     * updates. An image median will be send instead of the whole image. This provides a
     * simple implementation of a range when a predefined location on the screen changes.
     *
     * @param image     a bitmap to be sent
     * @param sendFull  should the full image or just the visible part be sent via the socket
     */
    public void sendImageChunked(Bitmap image, boolean sendFull);

    /**
     * Set the scaling factor of the bitmap to the AV. This defines how much the image has been scaled
     * down when compared to the actual image. All coordinates get scaled accordingly.
     *
     * @param factor the scaling factor to be used used available options BitmapScale.FACTOR_1, BitmapScale.FACTOR_2 and BitmapScale.FACTOR_4
     */
    public void setChunkedImageScaleFactor(int factor);

    /**
     * Will set a bitmap data image is sent instead of the usual image median
     * The scaling factor will change to match the parameter value.
     *
     * @param imageData raw image data
     * @param offsetX   the x offset where the image should be shown
     * @param offsetY   the y offset where the image should be shown
     * @param width     the initial width of the image
     * @param height    the initial height of the image
     * @param imageType the WindowImageType that the image<br/>
     *                  should be scaled to use.
     */
    void sendImageData(byte[] imageData, int offsetX, int offsetY, int width, int height, WindowImageType imageType);

    /**
     * Will set a bitmap data image is sent instead of the usual image median
     * The scaling factor will change to match the parameter value.
     *
     * @param image     the Bitmap being sent
     * @param offsetX   the x offset where the image should be shown
     * @param offsetY   the y offset where the image should be shown
     * @param width     the initial width of the image
     * @param height    the initial height of the image
     * @param imageType the WindowImageType that the image
     *                  should be scaled to use.
     */
    void sendImageData(Bitmap image, int offsetX, int offsetY, int width, int height, WindowImageType imageType);

    /**
     * Register an OnMouseEventListener to be notified when an agent moves their mouse and touch remotely.
     *
     * @param listener the listener object you are registering
     */
    public void addOnAgentMouseEventListener(OnMouseEventListener listener);

    /**
     * @return the metadata for this window.
     */
    Map getMetadata();

    /**
     * @return the AED topic for this window.
     */
    AEDTopic getTopic();

    /**
     * @return the width of this window.
     */
    int getWidth();

    /**
     * @return the height of this window.
     */
    int getHeight();

    /**
     * Will clear all annotations from the remote side.
     */
    public void clearAnnotations();

    /**
     * Will set AEDTopicListner that handles AEDListneer events.
     *
     * @param aedTopicListener
     */
    void setAEDTopicListener(AEDTopicListener aedTopicListener);
}
