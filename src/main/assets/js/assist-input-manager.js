/*
 * Form input in a WebView for the Assist SDK (InputtableWebViewWrapperImpl injects this file and
 * inputWrapper.js). The app calls:
 *   getInputElementsWhenLoaded()                 find the page's form elements once it has loaded
 *   updateElements({"screenId":n,"descriptors":[{"index":i,"value":"..."|"checked":b}]})
 *                                                the agent's values (dropped if screenId is stale)
 *   simulateMouseEvent(x, y, viewWidth, viewHeight, agentId)
 *                                                the agent's click, in the WebView's pixels
 * and hears back through the "inputElementsCallback" bridge:
 *   onNewInputElements('{"screenId":n,"descriptors":[...]}') or onNoInputElements(),
 *   onInputElementChanged('{"changed":descriptor}')  a value the user changed,
 *   onInputElementClicked('{"clicked":descriptor,"by":agentId}', x, y)
 *                                                the agent clicked a text field (its top left in
 *                                                the WebView's pixels); the field is not focused,
 *   onPageUnloaded()                             the page goes away (the scripts must be injected again).
 */
var assistInput = window.assistInput || {screenId: 0, elements: [], applying: false};
window.assistInput = assistInput;

function getInputElementsWhenLoaded() {
    if (!assistInput.unloadHooked) {
        assistInput.unloadHooked = true;
        window.addEventListener('pagehide', function () {
            inputElementsCallback.onPageUnloaded();
        });
    }
    if (document.readyState === 'complete') {
        scanInputElements();
    } else {
        window.addEventListener('load', scanInputElements);
    }
}

function scanInputElements() {
    var found = document.querySelectorAll('input, select, textarea');
    assistInput.elements = [];
    for (var i = 0; i < found.length; i++) {
        if (InputWrapper.typeOf(found[i]) !== null) {
            watchInputElement(found[i]);
            assistInput.elements.push(new InputWrapper(found[i], assistInput.elements.length));
        }
    }
    if (assistInput.elements.length === 0) {
        inputElementsCallback.onNoInputElements();
        return;
    }
    assistInput.screenId++;
    var descriptors = [];
    for (var j = 0; j < assistInput.elements.length; j++) {
        descriptors.push(assistInput.elements[j].getDescriptor());
    }
    inputElementsCallback.onNewInputElements(JSON.stringify({screenId: assistInput.screenId, descriptors: descriptors}));
}

/* Reports the user's changes of an element (once per element, whatever its index now is). */
function watchInputElement(element) {
    if (element.assistWatched) {
        return;
    }
    element.assistWatched = true;
    element.addEventListener('change', function () {
        var wrapper = assistInput.elements[element.assistIndex];
        if (!assistInput.applying && wrapper && wrapper.element === element) {
            inputElementsCallback.onInputElementChanged(JSON.stringify({changed: wrapper.getDescriptor()}));
        }
    });
}

function updateElements(update) {
    if (update.screenId !== assistInput.screenId) {
        return;
    }
    assistInput.applying = true;
    try {
        for (var i = 0; i < update.descriptors.length; i++) {
            var wrapper = assistInput.elements[update.descriptors[i].index];
            if (wrapper) {
                wrapper.setValue(update.descriptors[i]);
            }
        }
    } finally {
        assistInput.applying = false;
    }
}

function simulateMouseEvent(x, y, viewWidth, viewHeight, agentId) {
    // The WebView's pixels per CSS pixel, across and down.
    var scaleX = viewWidth / window.innerWidth;
    var scaleY = viewHeight / window.innerHeight;
    var target = document.elementFromPoint(x / scaleX, y / scaleY);
    if (!target) {
        return;
    }
    var wrapper = assistInput.elements[target.assistIndex];
    if (wrapper && wrapper.element === target && wrapper.isText()) {
        var rect = target.getBoundingClientRect();
        inputElementsCallback.onInputElementClicked(JSON.stringify({clicked: wrapper.getDescriptor(), by: agentId}),
            Math.round(rect.left * scaleX), Math.round(rect.top * scaleY));
        return;
    }
    var types = ['mousedown', 'mouseup', 'click'];
    for (var i = 0; i < types.length; i++) {
        target.dispatchEvent(new MouseEvent(types[i], {
            bubbles: true, cancelable: true, view: window, clientX: x / scaleX, clientY: y / scaleY
        }));
    }
}
