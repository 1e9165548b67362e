// Stand-in for com.aigestudio.wheelpicker.WheelPicker (WheelPicker library): a NumberPicker
// showing each item's toString(), with the data/position calls this app uses.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends NumberPicker, unlike the library's WheelPicker, which draws its own wheel on a plain
 * View; items show as String.valueOf text.
 */
public class WheelPicker extends NumberPicker {

    private List<?> data = new ArrayList<>();

    public WheelPicker(Context context) {
        super(context);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data != null ? data : new ArrayList<>();
        int size = this.data.size();
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(size - 1, 0));
        if (size > 0) {
            String[] values = new String[size];
            for (int i = 0; i < size; i++) {
                values[i] = String.valueOf(this.data.get(i));
            }
            setDisplayedValues(values);
        }
    }

    public int getSelectedItemPosition() {
        return getValue();
    }

    /** Selects the item at position, clamped to the data range. */
    public void setSelectedItemPosition(int position) {
        int max = Math.max(data.size() - 1, 0);
        setValue(Math.min(Math.max(position, 0), max));
    }

    public int getCurrentItemPosition() {
        return getValue();
    }
}
