// Grows an edit box to its content, up to 500 pixels.
function setScrollHeight(editBox) {
    editBox.style.height = Math.min(editBox.scrollHeight, 500) + "px";
}
