package tr.com.elrelix.etkinlik.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircularTextView extends TextView  {

	private float strokeWidth;

	private int appliedDiameter = -1;

	int solidColor, strokeColor;

	public CircularTextView(Context context) {
		super(context);
	}

	public CircularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Draws a stroke circle with a solid circle inside it behind the text.
	 */
	@Override
	public void draw(Canvas canvas) {

		Paint circle = new Paint();
		circle.setColor(solidColor);
		circle.setFlags(Paint.ANTI_ALIAS_FLAG);

		Paint stroke = new Paint();

		stroke.setColor(strokeColor);
		stroke.setFlags(Paint.ANTI_ALIAS_FLAG);

		int h = this.getHeight();
		int w = this.getWidth();

		int diameter = ((h > w) ? h : w);
		int radius = diameter / 2;

		if (diameter != appliedDiameter) {
			appliedDiameter = diameter;
			this.setHeight(diameter);
			this.setWidth(diameter);
		}

		canvas.drawCircle(radius, radius, radius, stroke);
		canvas.drawCircle(radius, radius, radius - strokeWidth, circle);

		super.draw(canvas);
	}

	/**
	 * Sets the stroke width for your circle. Default is 0
	 * 
	 * @param dp
	 *            the width of the stroke in dp
	 */
	public void setStrokeWidth(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		strokeWidth = (float) dp * scale;
	}

	/**
	 * Sets the stroke color for your circle.
	 * 
	 * @param color
	 *            a hex value in the form of "#FFFFFF"
	 */
	public void setStrokeColor(String color) {
		strokeColor = Color.parseColor(color);
	}

	/**
	 * Set the color of your Circle
	 * 
	 * @param color
	 *            the hex color of your circle (ie #FFFFFF)
	 */
	public void setSolidColor(String color) {
		solidColor = Color.parseColor(color);
	}

}
