/*
 * Plays registered steps one after another on the main looper. start() hides every target view of
 * every step, then run(index) shows and animates the current step's views. run then posts itself
 * for index + 1 after that step's duration. Past the last step, the finish listener runs if one is
 * set. Steps added after start() are still reached, because the list size is read on every run
 * call.
 */
package jp.co.pelbetor.android.animation;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 登録したアニメーションを順番に1つずつ再生し、最後に終了リスナーを実行する。
 * 対象Viewは開始時に非表示にし、自分の番で表示する。
 */
public class SequentialAnimationsRunner {
	private final ArrayList<AnimationDescription> descriptions = new ArrayList<AnimationDescription>();
	private AnimationsFinishListener finishListener;
	private final Handler handler;

	public SequentialAnimationsRunner(Context context) {
		this.handler = new Handler(context.getMainLooper());
	}

	public SequentialAnimationsRunner add(AnimationDescription... descriptions) {
		this.descriptions.addAll(Arrays.asList(descriptions));
		return this;
	}

	public SequentialAnimationsRunner onFinish(AnimationsFinishListener listener) {
		this.finishListener = listener;
		return this;
	}

	/**
	 * All targets are hidden before the first step, so views of later steps stay invisible until
	 * their turn comes.
	 */
	public void start() {
		for (AnimationDescription description : descriptions) {
			for (View view : description.targets) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		run(0);
	}

	private void run(final int index) {
		// With no steps, start() reaches this at once and the listener runs synchronously inside
		// start().
		if (index >= descriptions.size()) {
			if (finishListener != null) {
				finishListener.exec();
			}
			return;
		}
		AnimationDescription description = descriptions.get(index);
		// describe() is called once per view, so each view gets its own Animation object with the
		// step's duration.
		for (View view : description.targets) {
			Animation animation = description.describe();
			animation.setDuration(description.duration);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
		}
		// 再生時間が過ぎたら次のアニメーションへ
		handler.postDelayed(new Runnable() {
			public void run() {
				SequentialAnimationsRunner.this.run(index + 1);
			}
		}, description.duration);
	}
}
