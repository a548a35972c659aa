/*
 * Callback whose exec() SequentialAnimationsRunner calls once, after its last step's delay has
 * passed.
 */
package jp.co.pelbetor.android.animation;

/**
 * SequentialAnimationsRunnerの全アニメーション終了時の処理
 */
public abstract class AnimationsFinishListener {
	protected abstract void exec();
}
