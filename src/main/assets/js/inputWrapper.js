/*
 * One form element of the page as the Assist SDK sees it: its descriptor (the same keys as the
 * app's own widgets give: index, type "text" | "checkbox" | "radio" | "select", label, then value
 * or checked, radioGroup for radios, options for selects) and the agent's values applied to it.
 * Injected after assist-input-manager.js, which finds the elements and talks to the app.
 */
var InputWrapper = function (element, index) {
    this.element = element;
    this.index = index;
    element.assistIndex = index;
};

/* Input types the agent fills in as text; passwords, buttons, files and hidden fields are left out. */
InputWrapper.TEXT_TYPES = ['text', 'email', 'number', 'tel', 'url', 'search', 'date', 'time',
    'datetime-local', 'month', 'week'];

/* The descriptor type of an element, or null if the agent may not fill it in. */
InputWrapper.typeOf = function (element) {
    var tag = element.tagName.toLowerCase();
    if (tag === 'textarea') {
        return 'text';
    }
    if (tag === 'select') {
        return 'select';
    }
    var type = (element.getAttribute('type') || 'text').toLowerCase();
    if (type === 'checkbox' || type === 'radio') {
        return type;
    }
    return InputWrapper.TEXT_TYPES.indexOf(type) >= 0 ? 'text' : null;
};

/* The text of the element's <label>, else its aria-label, placeholder or name. */
InputWrapper.labelOf = function (element) {
    var label = element.id ? document.querySelector('label[for="' + element.id + '"]') : null;
    if (!label && element.closest) {
        label = element.closest('label');
    }
    if (label) {
        return label.textContent.trim();
    }
    return element.getAttribute('aria-label') || element.getAttribute('placeholder') || element.name || '';
};

InputWrapper.prototype.getType = function () {
    return InputWrapper.typeOf(this.element);
};

InputWrapper.prototype.isText = function () {
    return this.getType() === 'text';
};

InputWrapper.prototype.getDescriptor = function () {
    var element = this.element;
    var descriptor = {index: this.index, type: this.getType(), label: InputWrapper.labelOf(element)};
    if (descriptor.type === 'checkbox' || descriptor.type === 'radio') {
        descriptor.checked = element.checked;
    } else {
        descriptor.value = element.value;
    }
    if (descriptor.type === 'radio') {
        descriptor.radioGroup = element.name;
    }
    if (descriptor.type === 'select') {
        descriptor.options = [];
        for (var i = 0; i < element.options.length; i++) {
            descriptor.options.push({label: element.options[i].text, value: element.options[i].value});
        }
    }
    return descriptor;
};

/* Applies an agent's descriptor ({"index":n,"value":"..."} or {"index":n,"checked":b}) and tells the page's own scripts. */
InputWrapper.prototype.setValue = function (descriptor) {
    if (descriptor.checked !== undefined) {
        this.element.checked = descriptor.checked;
    }
    if (descriptor.value !== undefined) {
        this.element.value = descriptor.value;
    }
    this.element.dispatchEvent(new Event('input', {bubbles: true}));
    this.element.dispatchEvent(new Event('change', {bubbles: true}));
};
