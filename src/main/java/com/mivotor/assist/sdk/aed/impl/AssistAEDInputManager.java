/*
 * Tracks the native Android input views and WebView form elements on the current screen, gives
 * each an integer id, and shares their JSON descriptors with cobrowsing agents over a private
 * "input" subtopic of the root topic. Scan messages arriving at a Messenger start background
 * polls. Each poll refreshes the WebViews and rebuilds the native element map, then sends an
 * elements-on-page message when the set changes or a populated message when a descriptor differs
 * from the last one recorded. An agent joining or a topic reconnect clears the caches and rescans.
 * Incoming populated messages from participants are applied to elements by id. Every message is a
 * two-byte type prefix followed by JSON text.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.ignore.IgnoredViewUtilities;
import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.input.OnElementChangedListener;
import com.mivotor.assist.sdk.input.WebInputElement;
import com.mivotor.assist.sdk.input.impl.InputElementCreator;
import com.mivotor.assist.sdk.input.impl.WebViewInputElement;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps manage input elements in Assist.
 *
 */
public class AssistAEDInputManager implements AssistInternalListener, AEDPrivateTopicListener, OnElementChangedListener {

    private static final String TAG = AssistAEDInputManager.class.getName();

    /**
     * Each type code is turned into bytes by UnsignedShort, and indices 0 and 1 of the result form
     * the prefix of outgoing messages. Incoming messages are matched against the same two bytes.
     */
    private static final byte[] INPUT_ELEMENTS_ON_PAGE_MESSAGE_TYPE = UnsignedShort.asBytes(6001);
    private static final byte[] INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE =  UnsignedShort.asBytes(6002);
    private static final byte[] INPUT_ELEMENT_CLICKED_MESSAGE_TYPE =  UnsignedShort.asBytes(6004);

    /**
     * The resource string id looked up under this name is the View tag key under which a native
     * view stores its element id. Later polls use it to recognise views they have already scanned.
     */
    public static final String INPUT_ELEMENT_ID_TAG_KEY = "input_element_id_tag";
    private AEDTopic rootTopic;
    /**
     * Stays null until the subtopic-opened callback runs. It is not cleared on leave, so other
     * code checks isJoined as well as null.
     */
    private AEDPrivateTopic inputTopic;
    private AssistCore core;
    /**
     * Native element ids start at 10000 and only grow. Clearing the caches does not reset the
     * counter, so a rescanned view gets a fresh id.
     */
    private AtomicInteger nextInputElementId = new AtomicInteger(10000);
    /**
     * Bumped each time a WebView reports elements while the topic is joined. It is sent in every
     * payload, and incoming updates carrying another screen id are rejected.
     */
    private AtomicInteger androidScreenId = new AtomicInteger(0);
    /**
     * Skip-list maps iterate in ascending id order. That order is the order of descriptors in
     * payloads and decides which element counts as "next" in clickNextInputElement.
     */
    private Map<Integer, InputElement> webInputElements = new ConcurrentSkipListMap<Integer, InputElement>();
    private Map<Integer, InputElement> nativeInputElements = new ConcurrentSkipListMap<Integer, InputElement>();
    /**
     * The last descriptor sent or recorded for each id, used as the baseline for change detection.
     * clearLocalInputElementScanCache leaves it untouched.
     */
    private Map<Integer, JSONObject> inputElementDescriptors = new ConcurrentHashMap<Integer, JSONObject>();
    /**
     * A WebView present here has already been wrapped and queued for listener setup, so a later
     * scan skips it.
     */
    private Map<WebView, InputtableWebViewWrapper> webViews = new ConcurrentHashMap<WebView, InputtableWebViewWrapper>();
    /**
     * The web elements each WebView produced, so that a new report from that WebView can first
     * remove its old elements from webInputElements.
     */
    private final Map<WebView, List<InputElement>> webViewInputElementMap =  new ConcurrentHashMap<WebView, List<InputElement>>();
    private WebViewInputElementsListenerManager webViewListenerManager;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AssistAEDScreenManager screenManager;
    /**
     * Created on the UI thread in the constructor. It is added to the service on attach and on
     * return, and removed when the application is left, which stops the scan messages.
     */
    private Messenger inputMessenger;
    private AssistServiceController assistService;
    private PermissionChecker permissionChecker;
    private final AssistConfig config;

    /**
     * The Messenger's handler is built inside runOnUiThread so it binds to the main looper. Off
     * the UI thread this is posted, and inputMessenger stays null until the runnable runs.
     */
    public AssistAEDInputManager(AEDTopic rootTopic, AssistAEDScreenManager screenManager,
            WebViewInputElementsListenerManager webViewListenerManager, AssistCore core,
            PermissionChecker permissionChecker, AssistConfig config) {

        this.rootTopic = rootTopic;
        this.core = core;
        this.webViewListenerManager = webViewListenerManager;
        this.screenManager = screenManager;
        this.permissionChecker = permissionChecker;
        this.config = config;

        core.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputMessenger = new Messenger(new InputElementScanHandler());
            }
        });
    }

    /**
     * Registers for activity and application callbacks, then starts the asynchronous open of the
     * input subtopic.
     */
    public void initialise() {
        Log.i(TAG, "initialising " + TAG);
        core.addInternalListener(this);
        openInputTopic();
    }

    /**
     * Opening is asynchronous. The callback stores the subtopic, routes its messages and
     * participant events to this manager, and grants ALLOWED to each agent currently allowed in
     * cobrowse. It runs again on activity change and when web elements appear while the topic is
     * not joined.
     */
    public void openInputTopic() {
        Log.v(TAG, "openInputTopic");
        rootTopic.openPrivateSubtopic(Collections.singletonMap("type", "input"),
                new OnAEDTopicOpenedListener<AEDPrivateTopic>() {
                    public void onTopicOpened(AEDPrivateTopic subtopic) {
                        AssistAEDInputManager.this.inputTopic = subtopic;
                        AssistAEDInputManager.this.inputTopic.setListener(AssistAEDInputManager.this);
                        List<Agent> allowedAgents = AssistAEDInputManager.this.screenManager.getAgentsAllowedInCobrowse();
                        for (Agent agent : allowedAgents) {
                            subtopic.updatePermissionForParticipant(AEDTopicPermission.ALLOWED, AgentUtil.getAgentImpl(agent).getParticipant());
                        }
                        Log.d(TAG, "onTopicOpened: inputTopic");
                    }}, Collections.EMPTY_MAP);
    }

    @Override
    public void onApplicationLeft() {
        leaveInputTopic();
        if (assistService != null) {
            assistService.removeMessenger(inputMessenger);
        }

        clearLocalInputElementScanCache();
    }

    public void updateInputTopicPermissionForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
        if (inputTopic != null) {
            inputTopic.updatePermissionForParticipant(permission, participant);
        }
    }

    /**
     * Resets every tracked wrapper, not only the WebView whose page unloaded.
     */
    private void resetWebViewJavascriptInjected() {
        for (InputtableWebViewWrapper webViewWrapper : webViews.values()) {
            webViewWrapper.resetJavascriptInjected();
        }
    }

    @Override
    public void onApplicationReturned() {
        if (assistService != null) {
            assistService.addMessenger(inputMessenger);
        }
    }

    /**
     * Does nothing unless the topic is open and joined, so repeated calls are harmless.
     */
    public void leaveInputTopic(){
        if (inputTopic != null && inputTopic.isJoined()) {
            Log.v(TAG, "leaveInputTopic");
            inputTopic.leave(null);
        }
    }

    @Override
    public void onActivityChanged(Activity newActivity) {
        Log.v(TAG, "onActivityChanged");
        leaveInputTopic();
        clearLocalInputElementScanCache();
        openInputTopic();
    }

    /**
     * The registration is posted to the main looper. If the constructor also posted the messenger
     * creation there, the queue runs that first, since it was queued earlier.
     */
    public void attachToService(AssistServiceController service) {
        assistService = service;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                assistService.addMessenger(inputMessenger);
            }
        });
    }

    /**
     * Ids, the screen id and the descriptor baselines survive this call. The next scan therefore
     * hands out new ids.
     */
    public void clearLocalInputElementScanCache() {
        webInputElements.clear();
        nativeInputElements.clear();
        webViewListenerManager.clearWebViewListeners();
        webViews.clear();
        webViewInputElementMap.clear();
        InputElementCreator.clearRadioMap();
    }

    /**
     * Full rescan run after the caches are cleared. Each input view gets a new id and a tag, and
     * each WebView is handed to scanWebViewInputElements. Web elements arrive later through the
     * WebView listener, so this message usually describes native elements only.
     */
    private void scanForInputElements() {
        Log.d(TAG, "scanForInputElements - ENTRY");

        List<View> views = new ArrayList<View>();
        ViewGroup rootView = (ViewGroup) ScreenHelper.getContentView(core.getCurrentActivity());

        // Fills views with the interactive views that the agents allowed in cobrowse may use.
        // Ignored views are removed right after.
        permissionChecker.getInteractiveViews(rootView, views, screenManager.getAgentsAllowedInCobrowse());

        IgnoredViewUtilities.removeIgnoredViews(views, core.getApplicationContext());

        // Views are visited from last to first.
        for (int i = views.size()-1; i >= 0; i--) {
            View view = views.get(i);

            if (isInputView(view)) {
                int id = nextInputElementId.getAndIncrement();
                // createFromView may return null; such a view is neither tagged nor tracked.
                InputElement inputView = InputElementCreator.createFromView(id, view);

                if (inputView != null) {
                    view.setTag(ResourceHelper.getStringId(core.getApplicationContext(), INPUT_ELEMENT_ID_TAG_KEY), id);
                    nativeInputElements.put(id, inputView);
                    Log.v(TAG, "InputView scanned is: " + inputView.getClass().getSimpleName());
                    inputView.setOnElementChangedListener(this);

                }
            } else if (view instanceof WebView) {
                scanWebViewInputElements((WebView) view);
            }
        }

        // Nothing is sent when neither map holds an element.
        if ((webInputElements.size() > 0) || nativeInputElements.size() > 0) {
            sendInputElementsMessage(generateInputElementsPayload());
        }
    }

    /**
     * Sets up each WebView once. The wrapper is stored at once, before the UI-thread post runs, so
     * a second scan in between still sees it and returns early.
     */
    private void scanWebViewInputElements(final WebView webView) {
        Log.v(TAG, "scanWebViewInputElements");
        InputtableWebViewWrapper inputWebView = webViews.get(webView);
        if (inputWebView != null) {
            Log.v(TAG, "WebView exsits so not re adding it");
            return;
        }

        // Its a WebView and we havent seen it before
        final InputtableWebViewWrapperImpl webViewWrapper = new InputtableWebViewWrapperImpl(webView, webViewListenerManager, core.getCurrentActivity());
        webViews.put(webView, webViewWrapper);

        // Listener registration and the first refresh run on the main thread, the listener once
        // the WebView is known (a WebView shown after the session started is not yet).
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                webViewListenerManager.addSupportedWebView(webView);
                webViewWrapper.addInputElementListener(new WebViewInputElementsListenerImpl(webView, webViewWrapper));
                webViewWrapper.refresh();
            }
        });
    }

    /**
     * Builds {"screenId":n,"descriptors":[...]} with web descriptors first, then native ones in id
     * order. As a side effect it records each descriptor as the new baseline, so the next change
     * check compares against what was sent. Null native descriptors are skipped. On a
     * JSONException the partly filled object is returned.
     */
    private JSONObject generateInputElementsPayload() {
        JSONObject jsonPayload = new JSONObject();
        try {

            JSONArray descriptors = new JSONArray();

            for (InputElement inputElement : webInputElements.values()) {
                JSONObject descriptor = inputElement.getDescriptor();
                inputElementDescriptors.put(inputElement.getId(), descriptor);
                descriptors.put(inputElement.getDescriptor());
            }

            for (InputElement nativeElement : nativeInputElements.values()) {
                JSONObject descriptor = nativeElement.getDescriptor();
                if (descriptor != null) {
                    inputElementDescriptors.put(nativeElement.getId(), descriptor);
                    descriptors.put(nativeElement.getDescriptor());
                }
            }

            jsonPayload.put("screenId", androidScreenId.get());
            jsonPayload.put("descriptors", descriptors);

            Log.d(TAG, "InputElements =" + jsonPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPayload;
    }


    /**
     * Asks every tracked wrapper to refresh. New web elements then come back through
     * onNewInputElements.
     */
    private synchronized void refreshWebViewInputElements() {
        for (InputtableWebViewWrapper webViewWrapper : webViews.values()) {
            webViewWrapper.refresh();
        }
    }

    /**
     * Poll run on a background thread. It rebuilds the native map, reusing elements whose view tag
     * still points to a known id, and swaps the map in with an on-page message when the set
     * differs. Then it checks both collections for changed descriptors.
     */
    private synchronized void checkForInputElementValueChanges() {
        Map<Integer, InputElement> newNativeInputs = new ConcurrentSkipListMap<Integer, InputElement>();
        List<View> views = new ArrayList<View>();
        ViewGroup rootView = (ViewGroup) ScreenHelper.getContentView(core.getCurrentActivity());

        permissionChecker.getInteractiveViews(rootView, views, screenManager.getAgentsAllowedInCobrowse());

        IgnoredViewUtilities.removeIgnoredViews(views, core.getApplicationContext());

        int inputTag = ResourceHelper.getStringId(core.getApplicationContext(), INPUT_ELEMENT_ID_TAG_KEY);
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);

            if (isInputView(view)) {
                handleFoundNativeInput(newNativeInputs, inputTag, view);
            }
        }

        // The swap happens before the descriptor check, so the check below runs against the new
        // native elements.
        if (nativeInputElementsHaveChanged(newNativeInputs)) {
            nativeInputElements = newNativeInputs;
            newNativeInputs = null;
            sendInputElementsMessage(generateInputElementsPayload());
        }

        checkForInputElementChanges(webInputElements.values());
        checkForInputElementChanges(nativeInputElements.values());
    }

    /**
     * Returns true when a new id is missing from the old map or the sizes differ. For example, old
     * {10000, 10001} and new {10000, 10002} have equal sizes, but 10002 is not in the old map, so
     * the result is true. A pure removal shows up through the size test.
     */
    private boolean nativeInputElementsHaveChanged(Map<Integer, InputElement> newNativeInputs) {
        return haveAnyNativeElementsBeenRemoved(newNativeInputs) || nativeInputElements.size() != newNativeInputs.size();
    }

    /**
     * Returns true when any id in the new map is absent from the current nativeInputElements. It
     * scans every entry rather than stopping at the first hit.
     */
    private boolean haveAnyNativeElementsBeenRemoved(Map<Integer, InputElement> newNativeInputs) {
        boolean inputElementRemoved = false;
        for (Map.Entry<Integer, InputElement> nativeInput : newNativeInputs.entrySet()) {
            if (!nativeInputElements.containsKey(nativeInput.getKey())) {
                Log.d(TAG, "InputElement removed");
                inputElementRemoved = true;
            }
        }
        return inputElementRemoved;
    }

    /**
     * A view with no tag, or with a tag for an id no longer tracked (for example after a cache
     * clear), gets a new id and a new tag. A view whose tag matches a tracked element reuses that
     * element.
     */
    private void handleFoundNativeInput(Map<Integer, InputElement> newNativeInputs, int inputTag, View view) {
        Integer id = (Integer) view.getTag(inputTag);
        if (id == null) {
            tagAndAddNewNativeInputToMap(newNativeInputs, view);
        } else {
            InputElement inputElement = nativeInputElements.get(id);
            if (inputElement != null) {
                newNativeInputs.put(id, inputElement);

            } else {
                tagAndAddNewNativeInputToMap(newNativeInputs, view);
            }
        }
    }

    /**
     * Draws a new id even when createFromView returns null, so ids can skip numbers.
     */
    private void tagAndAddNewNativeInputToMap(Map<Integer, InputElement> newNativeInputs, View view) {
        int newInputId = nextInputElementId.getAndIncrement();
        InputElement inputView = InputElementCreator.createFromView(newInputId, view);

        if (inputView != null) {
            view.setTag(ResourceHelper.getStringId(core.getApplicationContext(), INPUT_ELEMENT_ID_TAG_KEY), newInputId);
            inputView.setOnElementChangedListener(this);
            newNativeInputs.put(newInputId, inputView);
        }
    }

    /**
     * Compares descriptors by their JSON text, and a missing baseline counts as a change. The
     * first difference sends the full payload, which also refreshes every baseline, and then
     * stops. So each call sends at most one populated message, and the same change is not reported
     * twice.
     */
    private void checkForInputElementChanges(Collection<InputElement> inputElements) {
        for (InputElement element : inputElements) {

            JSONObject originalDescriptor = inputElementDescriptors.get(element.getId());
            JSONObject newDescriptor = element.getDescriptor();

            if (newDescriptor != null && (originalDescriptor == null || !originalDescriptor.toString().equals(newDescriptor.toString()))) {
                sendInputElementsPopulatedMessage(generateInputElementsPayload());
                break;
            }
        }
    }

    /**
     * Plain EditTexts, radio buttons, checkboxes and spinners count as inputs. Password EditTexts
     * are excluded, so they are never tracked or sent.
     */
    private boolean isInputView(View view) {

        if (view instanceof EditText) {

            EditText editText = (EditText) view;

            boolean isPassword = isPasswordEditText(editText);

            return !isPassword;

        } else {
            return (view instanceof RadioButton || view instanceof CheckBox || view instanceof Spinner);
        }
    }

    /*
     * Text (plain, visible and web) and number password input types count as passwords.
     */
    private boolean isPasswordEditText(EditText editText) {
        // Masking keeps only the class and variation bits and drops flags. For example,
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS reduces
        // to a value that matches the first check.
        int inputType = editText.getInputType();
        final int variation =
                inputType & (InputType.TYPE_MASK_CLASS
                        | InputType.TYPE_MASK_VARIATION);

        if (variation
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            return true;
        }

        if (variation
                == (InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            return true;
        }

        if (variation
                == (InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
            return true;
        }

        if (variation
                == (InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            return true;
        }

        return false;

    }

    /**
     * Frames a message as the two type bytes followed by the JSON text, encoded with the platform
     * default charset. It is sent only when the topic has at least two participants. Otherwise the
     * message is dropped without retry, although baselines were already updated while building the
     * payload.
     */
    private void sendMessageWithPayload(byte[] messageType, JSONObject messagePayload) {

        byte [] prefix = new byte[2];
        prefix[0] = messageType[0];
        prefix[1] = messageType[1];

        byte[] payloadAsBytes = messagePayload.toString().getBytes();

        byte[] message = new byte[prefix.length + payloadAsBytes.length];
        System.arraycopy(prefix, 0, message, 0, prefix.length);
        System.arraycopy(payloadAsBytes, 0, message, prefix.length, payloadAsBytes.length);

        // A topic not yet open, or a null participant list, counts as zero.
        int numberOfParticipants = inputTopic == null || inputTopic.getParticipants() == null ? 0 :inputTopic.getParticipants().size();
        Log.d(TAG, "sendMessageWithPayload: particpants in inputTopic "+ numberOfParticipants);

        if (numberOfParticipants > 1) {
            Log.d(TAG, "sendMessageWithPayload: ");
            sendMessage(message);
        }
    }

    /**
     * Assumes inputTopic is non-null. Callers reach it only after the participant count test.
     */
    private void sendMessage(byte[] message) {
        inputTopic.sendMessage(message);
    }


    private void sendInputElementsMessage(JSONObject elementsPayload) {
        Log.d(TAG, "sendInputElementsMessage: ");
        sendMessageWithPayload(INPUT_ELEMENTS_ON_PAGE_MESSAGE_TYPE, elementsPayload);
    }

    private void sendInputElementsPopulatedMessage(JSONObject elementsPayload) {
        sendMessageWithPayload(INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE, elementsPayload);
    }

    /**
     * Uses a six-byte prefix: the type, then x and y as unsigned shorts, then the descriptor JSON.
     * Unlike sendMessageWithPayload, it does not check the participant count or whether inputTopic
     * is null.
     */
    public void sendInputElementClickedMessage(InputElement inputElement, int clickedById) {
        Log.d(TAG, "sendInputElementClickedMessage " + inputElement);
        byte [] prefix = new byte[6];
        prefix[0] = INPUT_ELEMENT_CLICKED_MESSAGE_TYPE[0];
        prefix[1] = INPUT_ELEMENT_CLICKED_MESSAGE_TYPE[1];

        // Y is adjusted by the status bar height and the keyboard pan offset
        Point location = inputElement.getLocationOnScreen();
        // For example, an element at y=500 with a 60-pixel status bar and a pan offset of 0 is
        // sent as y=440.
        int offsetY = location.y - ScreenHelper.getStatusBarHeight(core.getCurrentActivity())
                + core.getKeyboardAdjustPanYOffset();

        byte [] x = UnsignedShort.asBytes(location.x);
        byte [] y = UnsignedShort.asBytes(offsetY);

        prefix[2] = x[0];
        prefix[3] = x[1];
        prefix[4] = y[0];
        prefix[5] = y[1];

        try {

            JSONObject viewDescriptor = getViewClickedDescriptor(inputElement, clickedById);

            Log.d(TAG, "Clicked InputElement " + viewDescriptor);

            byte[] descriptorAsBytes = viewDescriptor.toString().getBytes();
            byte[] payload = new byte[prefix.length + descriptorAsBytes.length];
            System.arraycopy(prefix, 0, payload, 0, prefix.length);
            System.arraycopy(descriptorAsBytes, 0, payload, prefix.length, descriptorAsBytes.length);

            inputTopic.sendMessage(payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Web elements send their own descriptor. Native ones are wrapped as
     * {"screenId":n,"clicked":descriptor,"by":clickedById}.
     */
    private JSONObject getViewClickedDescriptor(InputElement element, int clickedById) throws JSONException {
        JSONObject viewDescriptor;
        if (element instanceof WebInputElement) {
            viewDescriptor = element.getDescriptor();
        } else {
            viewDescriptor = new JSONObject();
            viewDescriptor.put("screenId", androidScreenId.get());
            viewDescriptor.put("clicked", element.getDescriptor());
            viewDescriptor.put("by", clickedById);
        }
        return viewDescriptor;
    }

    /**
     * Looks in web elements first, then native ones. The two id ranges are assumed not to overlap.
     */
    public InputElement getInputElement(Integer id) {
        InputElement inputView = webInputElements.get(id);

        if (inputView == null) {
            inputView = nativeInputElements.get(id);
        }
        return inputView;
    }

    /**
     * Only populated messages are handled; other types are ignored. The message must carry the
     * current screen id, and each descriptor's "index" selects the element to update.
     */
    @Override
    public void onMessageReceived(byte[] message, AEDParticipant participant, AEDTopic topic) {


        if (message[0] == INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE[0] && message[1] == INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE[1]) {
            byte[] payload = Arrays.copyOfRange(message, 2, message.length);
            try {
                JSONObject payloadJSON = new JSONObject(new String (payload));
                int screenId = payloadJSON.getInt("screenId");

                if (screenId != androidScreenId.get()) {
                    Log.w(TAG, "Received input element update with invalid screen id");
                } else {

                    JSONArray updatedElements = payloadJSON.getJSONArray("descriptors");

                    for (int i = 0; i < updatedElements.length(); i++) {
                        JSONObject element = updatedElements.getJSONObject(i);
                        int index = element.getInt("index");

                        InputElement view = getInputElement(index);

                        if (view != null) {

                            view.valueChangedRemotely(element, payloadJSON);

                            // Auto-advance happens only when exactly one element was updated and
                            // it asked for clickNext.
                            if (updatedElements.length() == 1 && element.has("clickNext") && element.getBoolean("clickNext")) {
                                sendClickEventForNextElement(view, participant.getId());
                            }

                        } else {
                            Log.w(TAG, "Received input element update with id that is not recognised");
                        }
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks for the next element among web elements, then among native ones. Since the current
     * element is found in only one collection, the next element always comes from that same
     * collection.
     */
    private void sendClickEventForNextElement(InputElement currentElement, int clickedById) {
        Collection<InputElement> webElements = webInputElements.values();

        boolean nextElementIsWebViewElement = clickNextInputElement(currentElement, webElements, clickedById);

        if (!nextElementIsWebViewElement) {
            Collection<InputElement> nativeElements = nativeInputElements.values();
            clickNextInputElement(currentElement, nativeElements, clickedById);
        }
    }

    /**
     * Finds the current element by identity, then clicks the first clickable element after it in
     * id order. For example, with 10000 current, 10001 not clickable and 10002 clickable, 10002 is
     * clicked. Returns false if the current element is absent or nothing after it is clickable.
     */
    private boolean clickNextInputElement(InputElement currentElement, Collection<InputElement> elements, int clickedById) {
        boolean foundCurrentElement = false;
        for (InputElement element : elements) {

            if (element == currentElement) {
                foundCurrentElement = true;
                continue;
            }

            if (foundCurrentElement) {
                if (element.isClickable()) {
                    sendInputElementClickedMessage(element, clickedById);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onParticipantJoined(AEDParticipant newParticipant, AEDTopic topic) {
        Log.v(TAG, "onParticipantJoined: topic:"+topic.getId()+", inputTopic"+inputTopic.getId());
        Log.v(TAG, "topic == inputTopic="+(topic == inputTopic));
        Log.v(TAG, "participant is agent="+AgentUtil.isParticipantAnAgent(newParticipant));

        // Only an agent joining the input topic triggers a rescan, so the newcomer receives the
        // full element list.
        if (topic == inputTopic && AgentUtil.isParticipantAnAgent(newParticipant)) {
            refreshInputElements();
        }
    }

    /**
     * Skipped while screen sharing is paused. Otherwise the caches are cleared and rebuilt, so the
     * new scan hands out new ids.
     */
    private synchronized void refreshInputElements() {
        if (screenManager.isScreenSharingPaused()) {
            return;
        }

        Log.d(TAG, "refreshInputElements: ");
        clearLocalInputElementScanCache();
        scanForInputElements();
    }


    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        // A departing agent's permission on the topic is reset to NONE.
        if(AgentUtil.isParticipantAnAgent(participant)) {
            ((AEDPrivateTopic)topic).updatePermissionForParticipant(AEDTopicPermission.NONE, participant);
        }
    }

    @Override
    public void onSubtopicClosed(AEDTopic topic) {

    }

    @Override
    public void onSubtopicOpened(AEDTopic topic) {

    }

    public InputtableWebViewWrapper getInputtableWebViewWrapper(WebView webView) {
        return webViews.get(webView);
    }


    /**
     * Bound to the main looper because it is created inside runOnUiThread.
     */
    @SuppressLint("HandlerLeak")
    private class InputElementScanHandler extends Handler{
        public void handleMessage(Message msg){
            // Each scan message starts a new background thread; the check itself is synchronized,
            // so overlapping scans run it one at a time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (screenManager.isScreenSharingPaused()) {
                        return;
                    }

                    View contentView = ScreenHelper.getContentView(core.getCurrentActivity());

                    // The poll casts the content view to ViewGroup, so it runs only when that cast
                    // holds.
                    if (contentView instanceof ViewGroup) {
                        refreshWebViewInputElements();
                        checkForInputElementValueChanges();
                    }
                }
            }).start();
        }
    }

    /**
     * One listener per WebView. It turns that WebView's reports into web elements, clicks and
     * value changes.
     */
    private final class WebViewInputElementsListenerImpl implements WebViewInputElementsListener {
        private final WebView webView;
        private final InputtableWebViewWrapperImpl webViewWrapper;

        private WebViewInputElementsListenerImpl(WebView webView,
                InputtableWebViewWrapperImpl webViewWrapper) {
            this.webView = webView;
            this.webViewWrapper = webViewWrapper;
        }

        /**
         * Replaces this WebView's elements with those in the report and sets the reported screen
         * id on the wrapper. The size tests below count web elements from all WebViews. While
         * joined it bumps the screen id and sends, or leaves the topic if there are none; while
         * not joined it opens the topic when elements exist.
         */
        @Override
        public synchronized void onNewInputElements(String inputElementsJSON) {
            Log.d(TAG, "onNewInputElements - ENTRY");
            try {
                List<InputElement> elements = webViewInputElementMap.get(webView);
                if (elements == null || elements.size() == 0) {
                    elements = Collections.synchronizedList(new ArrayList<InputElement>());
                    webViewInputElementMap.put(webView, elements);
                } else {
                    for (InputElement element : elements) {
                        webInputElements.remove(element.getId());
                    }
                    elements.clear();
                }

                JSONObject elementData = new JSONObject(inputElementsJSON);
                int screenId = elementData.getInt("screenId");
                webViewWrapper.setScreenId(screenId);

                JSONArray webDescriptors = elementData.getJSONArray("descriptors");
                if (webDescriptors == null) {
                    Log.e(TAG, "No descriptors found");
                    return;
                }

                // Descriptors that createFromWebDescriptor cannot turn into an element are
                // skipped.
                for(int i=0; i < webDescriptors.length(); i++){
                    String descriptor = webDescriptors.getString(i);
                    InputElement webElement =
                        InputElementCreator.createFromWebDescriptor(webViewWrapper, descriptor);
                    if(webElement != null) {
                        webInputElements.put(webElement.getId(), webElement);
                        elements.add(webElement);
                        webElement.setOnElementChangedListener(AssistAEDInputManager.this);
                    }
                }

                Log.v(TAG, "scan inputTopic="+inputTopic);
                Log.v(TAG, "inputTopic joined: "+(inputTopic != null && inputTopic.isJoined()));

                if (inputTopic != null && inputTopic.isJoined()) {
                    if (webInputElements.size() > 0) {
                        androidScreenId.incrementAndGet();
                        sendInputElementsMessage(generateInputElementsPayload());
                    } else {
                        leaveInputTopic();
                    }
                } else {
                    if (webInputElements.size() > 0) {
                        openInputTopic();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * x and y are relative to the WebView and are shifted by its screen position. For example,
         * a click at (30,40) in a WebView at (0,200) becomes (30,240). The id -1 passed as the
         * clicker is used for clicks that come from a WebView.
         */
        @Override
        public void onInputElementClicked(String clickedElementDescriptor,
                        int x, int y) {
            Log.i(TAG, "Webview input element clicked: " + clickedElementDescriptor);

            // Send this click to Assist
            int[] location = new int[2];
            webView.getLocationOnScreen(location);

            final int webviewX = x + location[0];
            final int webviewY = y + location[1];

            try {
                WebInputElement element = new WebViewInputElement(webViewWrapper, clickedElementDescriptor, webviewX, webviewY);
                JSONObject descriptor = element.getDescriptor();
                if (descriptor != null) {
                    element.getDescriptor().put("screenId", androidScreenId.get());
                    sendInputElementClickedMessage(element, -1);
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error sending clicked webView input element", e);
            }
        }

        /**
         * Expects {"changed":{"index":n,...}}. A missing key throws and is logged, and nothing is
         * sent.
         */
        @Override
        public void onInputElementChanged(String clickedElementDescriptor) {
            try {
                JSONObject json = new JSONObject(clickedElementDescriptor);
                JSONObject changed = json.getJSONObject("changed");
                int index = changed.getInt("index");
                // A negative or unknown index updates no element, but the populated payload is still
                // sent.
                if(index >= 0) {
                    WebInputElement element = (WebInputElement) webInputElements.get(index);
                    if (element != null) {
                        element.updateDescriptor(changed.toString(), true);
                    }
                }
                sendInputElementsPopulatedMessage(generateInputElementsPayload());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageUnloaded() {
            Log.d(TAG, "onPageUnloaded");
            resetWebViewJavascriptInjected();
        }

        @Override
        public void onNoInputElements() {
            Log.d(TAG, "onNoInputElements");
            leaveInputTopic();
        }
    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission aedTopicPermission, AEDParticipant aedParticipant) {

    }

    @Override
    public void onInputElementValueChanged(InputElement element, boolean originatedLocally) {
        // Recording the descriptor after each value change keeps the baseline current, so the next
        // poll does not report the same change again. An element without a descriptor has none.
        JSONObject descriptor = element.getDescriptor();
        if (descriptor != null) {
            inputElementDescriptors.put(element.getId(), descriptor);
        }
    }

    @Override
    public void onTopicReconnected(AEDTopic topic) {
        refreshInputElements();
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic topic) {

    }
}
