/*
 * Extends AnimationDrawable to report when playback ends. The constructor copies each frame and
 * its duration from a given drawable. start() then posts a task on a Handler that fires after the
 * sum of all frame durations, and that task calls the registered listener if one is set. The end
 * is inferred from elapsed time alone, measured over one pass of the frames.
 */
package solrerel.tsumego.common;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * AnimationDrawableを拡張したカスタムクラス。
 * AnimationDrawableにて終了を検知することができないのでこのクラスで検知する。
 */
public class CustomAnimationDrawable extends AnimationDrawable {
 
    private Handler animationHandler;
 
    /**
     * 終了処理のリスナー。
     */
    private OnAnimationFinishListener listener;
 
 
    public CustomAnimationDrawable(){
        this(null);
    }
 
    public CustomAnimationDrawable(AnimationDrawable animationDrawable) {
    	if (animationDrawable != null){
	        // 渡されたAnimationDrawableのフレームを自身に設定
	        for (int index =0; index < animationDrawable.getNumberOfFrames(); index++) {
	            this.addFrame(
	                    animationDrawable.getFrame(index),
	                    animationDrawable.getDuration(index)
	            );
	        }
    	}
    }
 
    public void setOnAnimationFinishListener(OnAnimationFinishListener listener){
        this.listener = listener;
    }
 
    private OnAnimationFinishListener getOnAnimationFinishListener(){
        return listener;
    }
 
    @Override
    public void start() {
        super.start();

        //　アニメーション終了タスクを指定時間後に実行させる
        animationHandler = new Handler();
        // For example, three frames of 100 ms fire the listener 300 ms after start. The Handler is
        // bound to the calling thread's Looper, so start must run on a thread that has one.
        animationHandler.postDelayed(new AnimationFinishTask(this), getTotalDuration_2());
    }
 
    /**
     * 全フレームの再生時間の合計値を取得。
     * @return 全フレームの再生時間の合計（ミリ秒）
     */
    public int getTotalDuration_2(){
    	int iDuration = 0;
 
        for (int index =0; index < this.getNumberOfFrames(); index++) {
        	iDuration += getDuration(index) ;
        }
        return iDuration ;
    }
 
    /*
    *  アニメーションの再生が終わったことを通知するリスナー。
    */
    public interface OnAnimationFinishListener{
        void onAnimationFinish(CustomAnimationDrawable target);
    } 

    /**
     * 終了処理のタスク。<br>
     */
    private class AnimationFinishTask implements Runnable{
    	// 終了を通知するアニメーションDrawable。このDrawableから終了処理のリスナーに通知する
        private CustomAnimationDrawable drawable;
 
        public AnimationFinishTask(CustomAnimationDrawable targetDrawable){
            this.drawable = targetDrawable;
        }
 
        @Override
        public void run() {
            // The listener is read when the task runs, so one set or cleared after start still
            // takes effect.
            if (drawable.getOnAnimationFinishListener() != null) {
                drawable.getOnAnimationFinishListener().onAnimationFinish(drawable);
            }
        }
    }
}
