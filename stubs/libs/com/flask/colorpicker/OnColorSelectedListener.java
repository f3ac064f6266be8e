// Stand-in for the colour picker library's OnColorSelectedListener, written from
// ShowDetailActivity's call (onColorSelected(int)); not the real library.
package com.flask.colorpicker;

public interface OnColorSelectedListener {

    /** Called with the colour (0xAARRGGBB, opaque) the user picked on the wheel. */
    void onColorSelected(int selectedColor);
}
