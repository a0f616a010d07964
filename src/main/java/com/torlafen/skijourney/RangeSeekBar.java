/*
 * Keeps two thumb positions as fractions from 0 to 1 of the span between the absolute min and max;
 * the setters and the touch tracking both clamp them so the min fraction never passes the max. A
 * touch down picks the nearer thumb, each move drags it, and an up or cancel releases it and
 * reports the range, converted back to the absolute min's number class. Drawing and hit-testing
 * share one mapping from fractions to pixels that keeps one thumb radius free at each end.
 */
package com.torlafen.skijourney;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute min and max. The thumbs are
 * dragged by touch; the min never passes the max. The listener is told the new range when a drag
 * ends. Values are of the class of the absolute min (Integer, Long, Short, Byte, Float or Double).
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called once per finished drag with values from normalizedToValue; the two setters never call
     * it.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /**
     * Kept only to choose the number class of reported values in normalizedToValue.
     */
    private final T absoluteMinValue;
    private final double absMin;
    private final double absMax;
    /**
     * Twelve density-independent pixels, so 24 px at density 2; it sets the end insets, the line
     * width and the thumb sizes.
     */
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Thumb positions as fractions of the bar, 0 at the absolute min and 1 at the absolute max.
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    /**
     * Stays NO_THUMB between gestures, so an up or cancel that no down began reports nothing.
     */
    private int pressedThumb = NO_THUMB;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current max: with the max at 0.5, a value at 0.8 puts the min at 0.5 too,
        // so when both ends move up the max must be set first.
        normalizedMin = Math.min(valueToNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(valueToNormalized(value), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar asks for 20 radii, 480 px at a 24 px radius; AT_MOST
        // and EXACTLY both take the given size.
        int width = (int) (thumbRadius * 20);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Three radii high unless the height is exact; an AT_MOST limit is not applied.
        int height = (int) (thumbRadius * 3);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);

        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        // The gray line runs between the inset ends, and the coloured line drawn over it marks the
        // selected range.
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawLine(minX, y, maxX, y, paint);
        // The thumb being dragged is drawn at full radius, the other at 80 percent.
        canvas.drawCircle(minX, y, pressedThumb == MIN_THUMB ? thumbRadius : thumbRadius * 0.8f, paint);
        canvas.drawCircle(maxX, y, pressedThumb == MAX_THUMB ? thumbRadius : thumbRadius * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float minDistance = Math.abs(x - normalizedToScreen(normalizedMin));
                float maxDistance = Math.abs(x - normalizedToScreen(normalizedMax));
                // When the thumbs lie on each other, the side touched tells which one moves.
                if (minDistance < maxDistance || (minDistance == maxDistance && x < normalizedToScreen(normalizedMin))) {
                    pressedThumb = MIN_THUMB;
                } else {
                    pressedThumb = MAX_THUMB;
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NO_THUMB) {
                    // The release point is applied before reporting, so the range told to the
                    // listener is where the finger left.
                    trackTouch(event);
                    pressedThumb = NO_THUMB;
                    invalidate();
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMin),
                                normalizedToValue(normalizedMax));
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // With width 500 and radius 24, x = 250 gives (250 - 24) / 452 = 0.5.
        double n = screenToNormalized(event.getX());
        if (pressedThumb == MIN_THUMB) {
            normalizedMin = Math.min(n, normalizedMax);
        } else if (pressedThumb == MAX_THUMB) {
            normalizedMax = Math.max(n, normalizedMin);
        }
        invalidate();
    }

    private double valueToNormalized(T value) {
        // A zero span would divide by zero, so every value then maps to the left end.
        if (absMax == absMin) {
            return 0;
        }
        // Values outside the absolute range are clamped: min 0, max 10 and value 15 give 1.
        return Math.max(0, Math.min(1, (value.doubleValue() - absMin) / (absMax - absMin)));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // With min 0 and max 10, a fraction of 0.46 gives 4.6, reported as 5 for Integer.
        double v = absMin + normalized * (absMax - absMin);
        Number n;
        if (absoluteMinValue instanceof Double) {
            n = v;
        } else if (absoluteMinValue instanceof Float) {
            n = (float) v;
        } else if (absoluteMinValue instanceof Long) {
            n = Math.round(v);
        } else if (absoluteMinValue instanceof Short) {
            n = (short) Math.round(v);
        } else if (absoluteMinValue instanceof Byte) {
            n = (byte) Math.round(v);
        } else {
            // Integer and any class not matched above become an int.
            n = (int) Math.round(v);
        }
        // The unchecked cast holds only when T is the absolute min's own class.
        return (T) n;
    }

    // The thumbs' centres keep one radius away from each end, so a thumb at an end is drawn whole.
    private float normalizedToScreen(double normalized) {
        // With width 500 and radius 24, fraction 0 maps to x = 24 and fraction 1 to x = 476.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or on a bar narrower than two radii, there is no track, so every touch
        // maps to 0.
        if (width <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (x - thumbRadius) / width));
    }
}
