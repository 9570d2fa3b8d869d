// Stand-in for the colour-picker library's OnColorSelectedListener (com.flask.colorpicker is not served).
package com.flask.colorpicker;

public interface OnColorSelectedListener {
	void onColorSelected(int selectedColor);
}
