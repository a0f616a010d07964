/*
 * Custom view that plots one journey over time, either altitude or speed, with a left axis
 * labelled with the minimum and maximum values. The constructor reads the colors from the
 * SkiGraphView styled attributes, and onSizeChanged caches the padding. Until initSkiData supplies
 * a journey, only the legend and the axes are drawn. onDraw maps each sampled track point's time
 * to x and its value to y inside the padded area, then marks the end point of each segment with a
 * vertical line. setMode switches the plotted quantity, and updateGraph redraws.
 */
package com.torlafen.skijourney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SkiGraphView extends View {

    public enum MODE {ALTITUDE, SPEED}

    public static String TAG = "SkiGraphView";
    private MODE plotMode;
    private Paint gridPaint;
    private Paint plotLinePaint;
    private Paint fineGridPaint;
    private Paint bkTextPaint;
    private int padLeft = 0;
    private int padRight = 0;
    private int padTop = 0;
    private int padBottom = 0;
    /**
     * Chooses the legend text and the label units: metric labels use metres and speed times 3.6,
     * and the others use feet and speed times 2.25.
     */
    private Boolean isMetric = true;
    private int plotLineColor;
    private int mainGridColor;
    private int fineGridColor;
    private int bkTextColor;
    /**
     * Set by initSkiData; while it is false, onDraw skips the plot and segment lines.
     */
    private boolean isDrawable;
    private Journey journey;

    public SkiGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Colors are read by index 0 to 3. The three line colors default to opaque black and the
        // legend text to light grey, and the finally block recycles the array even if a read
        // fails.
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SkiGraphView, 0, 0);
        gridPaint = new Paint();
        plotLinePaint = new Paint();
        fineGridPaint = new Paint();
        bkTextPaint = new Paint();

        try {
            plotLineColor = array.getInteger(0, 0xFF000000);
            mainGridColor = array.getInteger(1, 0xFF000000);
            fineGridColor = array.getInteger(2, 0xFF000000);
            bkTextColor = array.getInteger(3, 0xFFcccccc);
        } finally {
            array.recycle();
        }
    }

    /**
     * A null journey keeps the previous journey and mode, but the units and the drawable flag are
     * still updated.
     */
    public void initSkiData(SkiGraphView.MODE mode, Journey selectedJourney, Boolean IsMetric) {
        isMetric = IsMetric;
        if(selectedJourney != null){
            journey = selectedJourney;
            plotMode = mode;
        }
        isDrawable = true;
    }

    public void setMode(SkiGraphView.MODE mode){
        plotMode = mode;
    }

    /**
     * invalidate schedules onDraw, and requestLayout also asks for a new measure pass.
     */
    public void updateGraph(){
        invalidate();
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onDraw relies on these cached values rather than reading the padding itself.
        padLeft = getPaddingLeft();
        padRight = getPaddingRight();
        padTop = getPaddingTop();
        padBottom = getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        String txtMin ="";
        String txtMax ="";
        String txtLegend ="";

        float scale = getResources().getDisplayMetrics().density;
        // Reserves 30dp left of the plot for the min and max labels, which are right-aligned
        // indicatorMargin before the vertical axis.
        float graphLeft = 30f * scale;
        float indicatorMargin = 6f * scale;
        float indicatorTextSize = 14f * scale;

        float left = padLeft + graphLeft;
        float top = padTop;
        // right is the plot width, not a coordinate: the view width minus the right padding, left
        // padding and label space.
        double right = viewWidth-(padRight+left);
        // bottom is the plot height; a 400 px view with 10 px top and bottom padding gives 380.
        double bottom = viewHeight-(padTop+padBottom);

        float strokeWidth = (2f * scale);
        gridPaint.setColor(mainGridColor);
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeCap(Paint.Cap.SQUARE);
        gridPaint.setTextSize(indicatorTextSize);
        gridPaint.setTextAlign(Paint.Align.RIGHT);

        bkTextPaint.setColor(bkTextColor);
        bkTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Legend text is half the plot height, right-aligned at the right padding with its
        // baseline at mid height, so it sits large behind the plot.
        bkTextPaint.setTextSize( (float)bottom / 2f);
        bkTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        if(isMetric){
            if(plotMode == MODE.ALTITUDE){
                txtLegend = getContext().getString(R.string.graph_altitude);
            }
            if(plotMode == MODE.SPEED){
                txtLegend = getContext().getString(R.string.graph_speed);
            }
        } else {
            if(plotMode == MODE.ALTITUDE){
                txtLegend = "altitude (ft)";
            }
            if(plotMode == MODE.SPEED){
                txtLegend = "speed (mph)";
            }
        }
        // Drawn before the plot, so the line and the axes paint over it.
        canvas.drawText(txtLegend, viewWidth - padRight, (float)(bottom / 2.0), bkTextPaint);

        // Plotting needs a last location and at least three track points; otherwise only the
        // legend and axes appear.
        if(isDrawable && journey != null && journey.getLastSkiLocation() != null && journey.Tracks.size() > 2) {
            plotLinePaint.setColor(plotLineColor);
            plotLinePaint.setStrokeWidth(strokeWidth);
            plotLinePaint.setAntiAlias(true);

            // xStep is time per pixel. A duration of 3,600,000 over a 600 px width with 4 px
            // strokes gives 3,600,000 / 592, about 6081 per pixel.
            double time = journey.getLastSkiLocation().Time - journey.StartTime;
            double xStep = time / ( right - 2f * strokeWidth);
            if(plotMode == MODE.ALTITUDE){
                double minAltitude = journey.MinAltitude;
                double maxAltitude = journey.MaxAltitude;

                if(isMetric){
                    txtMin = String.format("%.0f", minAltitude);
                    txtMax = String.format("%.0f", maxAltitude);
                } else {
                    txtMin = String.format("%.0f", minAltitude * 3.28084);
                    txtMax = String.format("%.0f", maxAltitude * 3.28084);
                }

                // yRange is at least 1, so a flat journey still gives a nonzero step. yStep is
                // floored at 0.1, so a small range cannot stretch past that scale; for example, a
                // 200 range over 372 usable pixels gives about 0.54.
                double yRange = 1f;
                if( maxAltitude - minAltitude > yRange){
                    yRange = Math.abs(maxAltitude - minAltitude);
                }
                double yStep = yRange / ( bottom - 2f * strokeWidth);
                if(yStep < 0.1){
                    yStep = 0.1;
                }

                float oldX = 0;
                float oldY = 0;

                // Above 600 points, every n-th point is drawn, where n is the integer quotient of
                // the size by 300; 1,000 points give n = 3.
                int nbStep = 1;
                if(journey.Tracks.size() > 600){
                    nbStep = Math.round(journey.Tracks.size() / 300);
                }

                for(int ii= 0; ii < journey.Tracks.size(); ii += nbStep){
                    SkiLocation skiTrk = journey.Tracks.get(ii);
                    float x = left + strokeWidth + (float) ((skiTrk.Time - journey.StartTime) / xStep);
                    // Screen y grows downward, so the height above the minimum altitude is
                    // subtracted from the bottom edge, inset by the stroke width.
                    float y = viewHeight - padBottom - strokeWidth - (float) ( (skiTrk.Altitude - journey.MinAltitude) / yStep );
                    // The first point only sets the start; each later sampled point is joined to
                    // the one before it.
                    if(ii > 0) canvas.drawLine(oldX, oldY, x, y, plotLinePaint);
                    oldX = x;
                    oldY = y;
                }
            }

            if(plotMode == MODE.SPEED){
                // Speed is scaled from zero rather than from a recorded minimum, so the min label
                // is always 0.
                double minSpeed = 0f;
                double maxSpeed = journey.MaxSpeed;
                if(isMetric){
                    txtMax = String.format("%.0f", maxSpeed * 3.6 );
                } else {
                    txtMax = String.format("%.0f", maxSpeed * 2.25);
                }
                txtMin = String.format("0");

                double yRange = maxSpeed - minSpeed;
                float oldX = 0;
                float oldY = 0;
                double yStep = yRange / ( bottom - 2f * strokeWidth);
                if(yStep < 0.1){
                    yStep = 0.1;
                }

                // Above 1,000 points, the step is the integer quotient of the size by 500; 2,600
                // points give a step of 5.
                int nbStep = 1;
                if(journey.Tracks.size() > 1000){
                    nbStep = Math.round(journey.Tracks.size() / 500);
                }

                for(int ii= 0; ii < journey.Tracks.size(); ii += nbStep){
                    SkiLocation skiTrk = journey.Tracks.get(ii);
                    float x = left + strokeWidth + (float) ((skiTrk.Time - journey.StartTime) / xStep);
                    float y = 0;
                    if(skiTrk.Speed != 0) y = (float) (skiTrk.Speed / yStep);
                    y = viewHeight - padBottom - strokeWidth - y;
                    if(ii > 0) canvas.drawLine(oldX, oldY, x, y, plotLinePaint);
                    oldX = x;
                    oldY = y;
                }
            }

            fineGridPaint.setStrokeWidth(strokeWidth / 2f);
            fineGridPaint.setColor(fineGridColor);

            // Segment marks are drawn only for journeys with more than 12 points. Each one is a
            // thin full-height line at the time of the segment's end point, placed with the same
            // xStep as the plot.
            if(journey.Tracks.size() > 12) {
                for (int jj = 0; jj < journey.Segments.size(); jj++) {
                    float startY = viewHeight - padBottom;
                    float endY = padTop;
                    SkiLocation skiTrk = journey.Tracks.get(journey.Segments.get(jj).EndPtIndex);
                    float x = left + strokeWidth + (float) ((skiTrk.Time - journey.StartTime) / xStep);
                    canvas.drawLine(x, startY, x, endY, fineGridPaint);
                }
            }
        }

        // The axes and labels are drawn last and on every pass, so with no data they still appear
        // and the labels are empty strings.
        canvas.drawLine(left, viewHeight-padBottom, viewWidth-padRight, viewHeight-padBottom, gridPaint);
        canvas.drawLine(left, top, left, viewHeight-padBottom, gridPaint);
        canvas.drawText(txtMax, left - indicatorMargin, top + indicatorTextSize, gridPaint);
        canvas.drawText(txtMin, left - indicatorMargin, viewHeight-padBottom, gridPaint);
    }
}
