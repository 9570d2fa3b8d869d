// Stand-in for the colour-picker library's ColorPickerDialogBuilder: an AlertDialog holding a ColorPickerView.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
	private final AlertDialog.Builder mBuilder;
	private final ColorPickerView mPickerView;

	private ColorPickerDialogBuilder(Context context) {
		mBuilder = new AlertDialog.Builder(context);
		mPickerView = new ColorPickerView(context);
		FrameLayout frame = new FrameLayout(context);
		int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
		frame.setPadding(padding, padding, padding, 0);
		frame.addView(mPickerView);
		mBuilder.setView(frame);
	}

	public static ColorPickerDialogBuilder with(Context context) {
		return new ColorPickerDialogBuilder(context);
	}

	public ColorPickerDialogBuilder setTitle(String title) {
		mBuilder.setTitle(title);
		return this;
	}

	public ColorPickerDialogBuilder initialColor(int initialColor) {
		mPickerView.setInitialColor(initialColor);
		return this;
	}

	/** The swatch grid has one shape, whatever the wheel type. */
	public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
		return this;
	}

	/** The number of hues across the grid. */
	public ColorPickerDialogBuilder density(int density) {
		mPickerView.setDensity(density);
		return this;
	}

	public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
		mPickerView.addOnColorSelectedListener(listener);
		return this;
	}

	public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener onClickListener) {
		mBuilder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int selectedColor = mPickerView.getSelectedColor();
				onClickListener.onClick(dialog, selectedColor, new Integer[] { selectedColor });
			}
		});
		return this;
	}

	public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setNegativeButton(text, onClickListener);
		return this;
	}

	public AlertDialog build() {
		return mBuilder.create();
	}
}
