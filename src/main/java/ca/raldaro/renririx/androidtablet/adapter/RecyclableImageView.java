package ca.raldaro.renririx.androidtablet.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws nothing while its bitmap has been recycled, so a freed icon is never
 * drawn.
 */
public class RecyclableImageView extends ImageView {

	private boolean isRecycled;

	public RecyclableImageView(Context context) {
		super(context);
	}

	public RecyclableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * invalidate() makes the view redraw at once with the new flag.
	 */
	public void setIsRecycled(boolean isRecycled) {
		this.isRecycled = isRecycled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skipping super.onDraw leaves the view blank instead of drawing the bitmap it still
		// holds.
		if (!isRecycled)
			super.onDraw(canvas);
	}
}
