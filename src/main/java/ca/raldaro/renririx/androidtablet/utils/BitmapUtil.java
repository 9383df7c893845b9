/*
 * Bitmap helpers for image display: a shared fallback bitmap loaded once from app resources, plus
 * transforms that mask, crop, centre-scale or shrink a source bitmap. The first three transforms
 * draw into a new ARGB_8888 bitmap through a Canvas and leave the caller's bitmap as it was; the
 * down-scaler may hand back the very object it was given.
 */
package ca.raldaro.renririx.androidtablet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renririx.androidtablet.R;

public class BitmapUtil {
	
	/**
	 * Null until initializeBitmapUtil has run, so that call must come first, with a Context that
	 * can reach the app resources.
	 */
	public static Bitmap DEFAULT_BITMAP;
	
	public static void initializeBitmapUtil(Context context)
	{
		DEFAULT_BITMAP = BitmapFactory.decodeResource(context.getResources(), R.drawable.v5_no_image);
	}
	
	/**
	 * The output is a square whose side is the shorter edge, with the source centred on it. A
	 * 200x100 source gives 100x100 and is drawn at x = (100 - 200) * 0.5 = -50, so only its middle
	 * 100 columns are kept.
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, int rad, int color)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w < h)
		{
			h = w;
		}
		else
		{
			w = h;
		}
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rectSrc = new Rect(0, 0, w, h);
		RectF rectDst = new RectF(rectSrc);
		paint.setAntiAlias(true);
		// The canvas starts fully transparent, so SRC_IN leaves nothing outside the rounded
		// rectangle and the corners stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// This rectangle is only a mask. Under SRC_IN the bitmap keeps its own colours wherever
		// the mask is, so only the alpha of color affects the result.
		canvas.drawRoundRect(rectDst, rad, rad, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (w - bitmap.getWidth()) * 0.5f, (h - bitmap.getHeight()) * 0.5f, paint);
		return output;
	}
	
	/**
	 * Copies the top-left w x h region unscaled. If the source is smaller, the rest of the output
	 * stays transparent.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int w, int h)
	{
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return output;
	}
	
	/**
	 * Scales so that the source's shorter edge fills the matching output edge, then draws the
	 * scaled image centred on (offsetX, offsetY). A 400x800 source with newW 100 gets s 0.25 and
	 * becomes 100x200; with offsets 50,50 it is drawn at (0, -50).
	 */
	public static Bitmap getBestCroppedBitmap(Bitmap bitmap, int newW, int newH, int offsetX, int offsetY)
	{
		int origW = bitmap.getWidth();
		int origH = bitmap.getHeight();
		float s = 0;
		
		if (origW < origH) {
			s = (float)newW / origW;
		} else {
			s = (float)newH / origH;
		}

		Bitmap output = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(s * origW), (int)(s * origH), true);
		canvas.drawBitmap(scaledBitmap, offsetX - scaledBitmap.getWidth() * 0.5f, offsetY - scaledBitmap.getHeight() * 0.5f, null);
		// At a scale of one, createScaledBitmap hands back the caller's own bitmap, which stays.
		if (scaledBitmap != bitmap)
			scaledBitmap.recycle();
		return output;
	}
	
	/**
	 * Checks only the longer edge: landscape sources against maxW, portrait or square ones against
	 * maxH, keeping the aspect ratio. A 1000x500 source with maxW 400 scales by 0.4 to 400x200,
	 * and maxH is not consulted. Scaling is unfiltered, and a source already within bounds is
	 * returned as the same object.
	 */
	public static Bitmap getDownScaledBitmap(Bitmap bitmap, int maxW, int maxH)
	{
		int origW = bitmap.getWidth();
		int origH = bitmap.getHeight();
		if (origW > origH) {
			if (origW > maxW) {
				float scale = (float)maxW / origW;
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(scale * origW), (int)(scale * origH), false);
			}
		} else {
			if (origH > maxH) {
				float scale = (float)maxH / origH;
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(scale * origW), (int)(scale * origH), false);
			}
		}
		return bitmap;
	}
}
