// Stand-in for the range-seek-bar library's RangeSeekBar: a bar over a value range with two thumbs
// (selected minimum and maximum) that the user drags.
package com.yahoo.mobile.client.android.util.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar<T extends Number> extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private double absoluteMin = 0;
    private double absoluteMax = 100;
    private double selectedMin = 0;
    private double selectedMax = 100;
    private boolean integers = true;
    private boolean draggingMin;

    public RangeSeekBar(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min.doubleValue();
        absoluteMax = max.doubleValue();
        integers = min instanceof Integer || min instanceof Long || min instanceof Short || min instanceof Byte;
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        selectedMin = Math.max(absoluteMin, Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(absoluteMax, Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    private float radius() {
        return 10 * density;
    }

    private float toX(double value) {
        double span = absoluteMax - absoluteMin;
        double part = span == 0 ? 0 : (value - absoluteMin) / span;
        return (float) (radius() + part * (getWidth() - 2 * radius()));
    }

    private double toValue(float x) {
        double part = (x - radius()) / (getWidth() - 2 * radius());
        double value = absoluteMin + Math.max(0, Math.min(1, part)) * (absoluteMax - absoluteMin);
        return integers ? Math.round(value) : value;
    }

    private String label(double value) {
        return integers ? String.valueOf(Math.round(value)) : String.format("%.2f", value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (48 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.65f;
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius(), y, getWidth() - radius(), y, paint);
        paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        canvas.drawCircle(toX(selectedMin), y, radius(), paint);
        canvas.drawCircle(toX(selectedMax), y, radius(), paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        float textY = y - radius() - 4 * density;
        canvas.drawText(label(selectedMin), toX(selectedMin), textY, paint);
        canvas.drawText(label(selectedMax), toX(selectedMax), textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger (on a tie, the one on the finger's side).
                float toMin = Math.abs(x - toX(selectedMin));
                float toMax = Math.abs(x - toX(selectedMax));
                // Any touch moves the nearer thumb to the finger here, while the library's bar
                // only drags a thumb that the finger lands on.
                draggingMin = toMin < toMax || (toMin == toMax && x < toX(selectedMin));
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                double value = toValue(x);
                if (draggingMin) {
                    selectedMin = Math.min(value, selectedMax);
                } else {
                    selectedMax = Math.max(value, selectedMin);
                }
                invalidate();
                // No listener is told of new values here, while the library's bar reports them
                // through its OnRangeSeekBarChangeListener.
                return true;
            default:
                return true;
        }
    }
}
