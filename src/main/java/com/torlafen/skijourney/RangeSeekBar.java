package com.torlafen.skijourney;

import android.content.Context;
import android.view.View;

// SKELETON: to be written under its issue
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
    }

    public void setSelectedMinValue(T value) {
    }

    public void setSelectedMaxValue(T value) {
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
    }
}
