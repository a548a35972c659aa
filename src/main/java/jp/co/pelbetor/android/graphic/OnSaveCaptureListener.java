package jp.co.pelbetor.android.graphic;

/**
 * {@link SaveCaptureJPEG} の保存完了通知
 */
public interface OnSaveCaptureListener {
	/**
	 * JPEGの保存後、トーストが消えた時に呼ばれる
	 */
	void OnSaveComplete();
}
