/*
 * Robolectric tests for SaveCaptureJPEG. The first captures a laid-out view to a cache file and
 * checks its leading bytes and decoded size. It then requires the listener to fire only after the
 * toast's view has left its window. The second runs a capture before the view is attached and
 * expects a later capture on the same instance to still write a file of the view's size. The
 * TextToast shadow gives text toasts a view, so the toast-removal path can be driven.
 */
package jp.co.pelbetor.android.graphic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = SaveCaptureJPEGTest.TextToast.class)
public class SaveCaptureJPEGTest
{
	/** Robolectric's text toast has no view; on a device an app of target SDK 22 gets one. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast
	{
		/**
		 * Builds the toast through ShadowToast, then attaches a TextView with the same text as its
		 * view, so getView() is not null later.
		 */
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration)
		{
			Toast toast = ShadowToast.makeText(context, text, duration);
			TextView view = new TextView(context);
			view.setText(text);
			toast.setView(view);
			return toast;
		}
	}

	@Test
	public void writesAJpegOfTheViewAndReportsWhenItsToastIsGone() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		view.setText("capture");
		view.setBackgroundColor(Color.RED);
		activity.setContentView(view);
		// Running the main looper lets the content view be measured and laid out, so it has a size
		// before the capture.
		shadowOf(Looper.getMainLooper()).idle();
		File file = new File(activity.getCacheDir(), "capture.jpg");
		// A one-element array, because the lambda can only capture effectively final locals.
		boolean[] done = { false };
		SaveCaptureJPEG capture = new SaveCaptureJPEG(activity, view, file);
		capture.setOnSaveCaptureListener(() -> done[0] = true);
		capture.run();

		// The file is read right after run() returns, so the test expects the write to be complete
		// by then.
		byte[] jpeg = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), size);
		// inJustDecodeBounds reads only the dimensions; comparing "WxH" strings shows both numbers
		// when the check fails.
		assertEquals(view.getWidth() + "x" + view.getHeight(), size.outWidth + "x" + size.outHeight);

		// The system shows the toast's view in a window and takes it away when the toast ends.
		View toast = ShadowToast.getLatestToast().getView();
		// Adding the toast view to a window and then removing it stands in for the system; the
		// listener must stay silent while the view is attached.
		activity.getWindowManager().addView(toast, new WindowManager.LayoutParams());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(done[0]);
		activity.getWindowManager().removeView(toast);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done[0]);
	}

	@Test
	public void aCaptureBeforeLayoutFailsAndTheNextOneStillSaves() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		view.setText("capture");
		File file = new File(activity.getCacheDir(), "capture.jpg");
		SaveCaptureJPEG capture = new SaveCaptureJPEG(activity, view, file);
		// The view is not attached or measured yet; this call only has to return without throwing.
		capture.run();
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		// After layout the same instance runs again, so state left by the first attempt must not
		// stop this save.
		capture.run();
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), size);
		assertEquals(view.getWidth() + "x" + view.getHeight(), size.outWidth + "x" + size.outHeight);
	}
}
