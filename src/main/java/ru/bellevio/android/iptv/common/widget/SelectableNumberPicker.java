/*
 * Extends NumberPicker so it accepts key input only while selected, and switches its background
 * between the TV and normal drawables as selection changes.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.util.ViewUtils;

public class SelectableNumberPicker extends NumberPicker {
    public SelectableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public SelectableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateBackground();
    }

    /**
     * Called from both constructors and from setSelected, so the background always matches the
     * current selection state.
     */
    private void updateBackground() {
		setBackgroundResource(isSelected()
				? R.drawable.selectable_list_item_background_tv
				: R.drawable.selectable_list_item_background);
		ViewUtils.setupView(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false leaves an unselected picker's key events unhandled by it.
		if (!isSelected()) {
            return false;
        }
        super.dispatchKeyEvent(event);
        // A selected picker reports every key event as consumed, whatever super returned.
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateBackground();
    }
}
