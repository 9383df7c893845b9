package ca.raldaro.renririx.androidtablet.utils;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * Animates a view's layout width to a target; a new animation replaces the one running on the
 * same view, and a view already at the target is left alone.
 */
public class ViewUtil {

	private static WeakHashMap<View, ValueAnimator> running = new WeakHashMap<View, ValueAnimator>();

	public static void expandWidth(View view, int width, int durationMs) {
		animateWidth(view, width, durationMs);
	}

	public static void collapseWidth(View view, int width, int durationMs) {
		animateWidth(view, width, durationMs);
	}

	private static void animateWidth(final View view, int width, int durationMs) {
		ValueAnimator previous = running.remove(view);
		if (previous != null)
			previous.cancel();

		final ViewGroup.LayoutParams params = view.getLayoutParams();
		// An unmeasured view reports 0; a width set as MATCH_PARENT or WRAP_CONTENT is negative.
		int from = params.width >= 0 ? params.width : view.getWidth();
		if (from == width || params.width == width)
			return;

		ValueAnimator animator = ValueAnimator.ofInt(from, width);
		animator.setDuration(durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				params.width = (Integer) animation.getAnimatedValue();
				view.setLayoutParams(params);
			}
		});
		running.put(view, animator);
		animator.start();
	}
}
