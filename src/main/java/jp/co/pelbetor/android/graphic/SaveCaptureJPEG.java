/*
 * A Runnable that copies a view's drawing cache into a JPEG file, asks the media scanner to index
 * it, and shows a toast naming the path. The listener and the busy flag are handled when the
 * toast's view leaves the window, so with the lock on, a second run is ignored until that toast is
 * gone or the capture has failed.
 */
package jp.co.pelbetor.android.graphic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveCaptureJPEG implements Runnable {
	private Activity mActivity;
	private View mView;
	private File mFilePath;
	private int mQuality;
	private OnSaveCaptureListener mListener;
	/**
	 * Set at the start of a run and cleared either in the failure branch or when the toast frame
	 * detaches.
	 */
	private boolean mIsRunning;
	private boolean mIsRunningLock;

	public SaveCaptureJPEG(Activity activity, View view, File filePath) {
		this.mActivity = activity;
		this.mView = view;
		this.mFilePath = filePath;

		this.initParam();
	}

	/**
	 * 初期値設定
	 */
	private void initParam(){
		mQuality = 100;
		mIsRunning = false;
		// The lock is on by default, so overlapping runs are skipped unless setRunningLock(false)
		// is called.
		mIsRunningLock = true;
	}

	public void setOnSaveCaptureListener(OnSaveCaptureListener listener){
		this.mListener = listener;
	}

	public void setView(View view){
		this.mView = view;
	}

	public void setFilePath(File filePath){
		this.mFilePath = filePath;
	}

	/**
	 * 処理中スレッドの実行をロックする。
	 * 処理実行中はJPEGの保存処理はされない。
	 */
	public void setRunningLock(boolean isLock){
		this.mIsRunningLock = isLock;
	}

	/**
	 * JPEGの出力品位を設定する。
	 * 0 ~ 100の間。
	 * 高いほうが品位は良い。
	 * (100が最高)
	 *
	 * @param quality
	 */
	public void setQuality(int quality){
		this.mQuality = quality;
	}

	@Override
	public void run() {
		// スレッドの実行中は
		// 実行をロックする設定なら、何もせずに終了。
		if (this.mIsRunningLock) {
			// With the lock off this check is skipped and runs may overlap.
			if (this.mIsRunning) {
				return;
			}
		}

		// This stays true until the toast's frame detaches or the capture fails: a write error,
		// or no drawing cache while the view is not laid out or too large.
		this.mIsRunning = true;
		FileOutputStream fos = null;
		try {

			// The file is opened before the view is captured, so a capture failure can still leave
			// a file at this path.
			fos = new FileOutputStream(mFilePath);

			mView.setDrawingCacheEnabled(true);
			// White fills any transparent area of the cache, since JPEG holds no alpha channel.
			mView.setDrawingCacheBackgroundColor(Color.WHITE);
			Bitmap bmp = Bitmap.createBitmap(mView.getDrawingCache());
			bmp.compress(Bitmap.CompressFormat.JPEG, this.mQuality, fos);

			fos.flush();

			// A null callback means nothing is told when scanning ends; the save is reported by
			// the toast instead.
			MediaScannerConnection.scanFile(mActivity.getApplicationContext(), new String[] { mFilePath.getPath() }, new String[] { "image/jpeg" },
					null);

			final Toast toast = Toast.makeText(mActivity.getApplicationContext(), "キャプチャ画像を保存しました。\n(" + mFilePath.getPath() + ")",
					Toast.LENGTH_SHORT);

			// Toastが終了したタイミングでリスナーを
			// 呼ぶように以下のようにする。
			new FrameLayout(mActivity){
				{
					// Wrapping the toast's view in this frame means the frame is detached from the
					// window when the toast closes, which is what fires onDetachedFromWindow
					// below.
					addView(toast.getView());
					// toastをフレームレイアウトの子にする。
					// これでtoast.getView()がフレームレイアウトを
					// 返すようになるが使わない。
					toast.setView(this);
				}
				@Override
				public void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					if (SaveCaptureJPEG.this.mListener != null) {
						SaveCaptureJPEG.this.mListener.OnSaveComplete();
					}
					// Cleared only after the listener call, so a run started from the listener
					// itself is still skipped while the lock is on.
					SaveCaptureJPEG.this.mIsRunning = false;
				}
			};
			toast.show();
		} catch (IOException | RuntimeException e) {
			Toast.makeText(mView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			this.mIsRunning = false;
		} finally {
			// Runs on success and failure alike, releasing the drawing cache after the bitmap has
			// been compressed.
			mView.setDrawingCacheEnabled(false);

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
