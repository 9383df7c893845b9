package ca.raldaro.renririx.androidtablet.utils;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.WeakHashMap;

/**
 * Animates a view's layout width to a target; a new animation replaces the one running on the
 * same view, and a view already at the target is left alone. Also puts a list's empty view in
 * place.
 */
public class ViewUtil {

	/**
	 * Weak keys, so an entry here never keeps a discarded view alive.
	 */
	private static WeakHashMap<View, ValueAnimator> running = new WeakHashMap<View, ValueAnimator>();

	/**
	 * Both directions take the same path; the direction follows from the current width and the
	 * target.
	 */
	public static void expandWidth(View view, int width, int durationMs) {
		animateWidth(view, width, durationMs);
	}

	public static void collapseWidth(View view, int width, int durationMs) {
		animateWidth(view, width, durationMs);
	}

	/**
	 * Makes the layout the list's empty view, placed in the list's own frame so that it shows
	 * while the list is hidden. A list that has one keeps it.
	 */
	public static void setEmptyView(AdapterView<?> list, int layoutId) {
		// The parent must be a ViewGroup; inflating without attaching applies its layout params,
		// and addView then adds the view once.
		if (list.getEmptyView() == null) {
			ViewGroup frame = (ViewGroup) list.getParent();
			list.setEmptyView(LayoutInflater.from(list.getContext()).inflate(layoutId, frame, false));
			frame.addView(list.getEmptyView());
		}
	}

	private static void animateWidth(final View view, int width, int durationMs) {
		// Cancelled first so two animators never write params.width at once; the new one starts
		// where the old one stopped.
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
