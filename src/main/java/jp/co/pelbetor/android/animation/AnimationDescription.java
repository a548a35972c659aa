/*
 * Holds one step for SequentialAnimationsRunner: the views to animate and a duration in
 * milliseconds, with describe() supplying the Animation. Both setters return this so a step can be
 * built in one chained expression.
 */
package jp.co.pelbetor.android.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * SequentialAnimationsRunnerで再生する1段分のアニメーション定義
 */
public abstract class AnimationDescription {
	/**
	 * Starts as an empty array, so a step given no targets animates nothing and only waits out its
	 * duration.
	 */
	View[] targets = new View[0];
	long duration;

	/**
	 * 対象Viewごとに呼ばれ、新しいAnimationを返す
	 */
	protected abstract Animation describe();

	public AnimationDescription targetViews(View... views) {
		this.targets = views;
		return this;
	}

	public AnimationDescription duration(long ms) {
		this.duration = ms;
		return this;
	}
}
