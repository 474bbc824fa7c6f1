/*
 * Clips every draw to a circle centred in the view with a radius of half the shorter side.
 */
package tr.com.elrelix.etkinlik.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a circle.
 */
public class RoundedImageView extends ImageView {

	private final Path clipPath = new Path();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		// For a 200x100 view this gives centre (100, 50) and radius 50.
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// Saving and restoring keeps the circular clip off any later drawing on the canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
