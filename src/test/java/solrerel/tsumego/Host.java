package solrerel.tsumego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppGrobals;
import tsumego.standin.GameServer;

/**
 * Plays Android's part for the tests and the start command: starts the stand-in game server,
 * launches the app from its manifest's launcher entry, creates each activity the app starts,
 * destroys the ones it finishes, lets time pass, and taps and types as a user would.
 */
public class Host
{
	/** The port that the app's HttpConnect_ServerUrl names. */
	public static final int PORT = 18080;

	public final GameServer server;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private Runnable onChange;

	public Host() throws Exception
	{
		ActivityTransitionExtra.getInstance().clearExtras();
		// Frames are drawn as the clock moves on, so endless animations can't hold the main thread.
		ShadowChoreographer.setPaused(true);
		server = new GameServer(PORT);
		server.start();
	}

	public void stop()
	{
		while (!stack.isEmpty())
		{
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		server.stop();
	}

	/** Called whenever what the screen shows changes. */
	public void onChange(Runnable listener) { onChange = listener; }

	public static Application app() { return RuntimeEnvironment.getApplication(); }

	/** Starts the app as the launcher does, and lets it run until it settles. */
	public Activity launch()
	{
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(intent);
		settle();
		return top();
	}

	/**
	 * A first launch as the user goes through it: the agreement, a new account with the given
	 * name, the success dialog and the login bonus. Ends on the title screen, or on the name
	 * screen's error dialog when the name is refused.
	 */
	public Activity firstLaunch(String name)
	{
		launch();
		// The fonts download off the main thread, which settle() does not wait for.
		until("the use agreement", () -> dialog() != null && dialog().findViewById(R.id.use_agreement_dialog_agree_btn) != null);
		settle();
		tap(R.id.use_agreement_dialog_agree_btn);
		tap(R.id.create_user_register_btn);
		type(R.id.register_input_name, name);
		tap(R.id.register_register_btn);
		if (dialog() == null || dialog().findViewById(R.id.register_success_ok_btn) == null) return top();
		tap(R.id.register_success_ok_btn);
		until("the title screen or the login bonus", () -> top() instanceof TitleActivity
				|| dialog() != null && dialog().findViewById(R.id.purchase_desc_pandacoin_purchase_btn) != null);
		if (dialog() != null) tap(R.id.purchase_desc_pandacoin_purchase_btn);
		untilTop(TitleActivity.class);
		return top();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent)
	{
		Activity previous = stack.isEmpty() ? null : top();
		if (previous != null && !previous.isFinishing()) stack.get(stack.size() - 1).pause();
		try
		{
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, intent).setup());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		if (previous != null && !previous.isFinishing()) stack.get(stack.size() - 2).stop();
	}

	public Activity top() { return stack.get(stack.size() - 1).get(); }

	/** Handles started and finished activities; true when anything changed. */
	private boolean lifecycle()
	{
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null)
		{
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName()))
			{
				browsed.add(next);
				continue;
			}
			start(next);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing()) continue;
			boolean wasTop = i == stack.size() - 1;
			if (wasTop) c.pause();
			stopAnimations(c.get().getWindow().getDecorView());
			if (wasTop || !c.get().isDestroyed()) c.stop().destroy();
			stack.remove(i);
			if (wasTop && !stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).restart().resume();
			changed = true;
		}
		return changed;
	}

	/** Intents handed to other apps (a browser, the store). */
	public final List<Intent> browsed = new ArrayList<>();
	private String shown = "";

	/** Runs the main thread and lets time pass in steps until nothing changes for a while. */
	public void settle()
	{
		int quiet = 0;
		for (int i = 0; i < 3000 && quiet < 20; i++)
		{
			step();
			// A download shows a progress dialog instead of the connecting indicator.
			boolean busy = !stack.isEmpty() && !top().isDestroyed()
					&& (((AppGrobals) app()).isServerConnecting() || dialog() instanceof ProgressDialog);
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Lets the app run until the condition holds, or fails after a minute of the app's time. */
	public void until(String what, BooleanSupplier condition)
	{
		for (int i = 0; i < 1200; i++)
		{
			if (condition.getAsBoolean()) return;
			step();
		}
		throw new AssertionError("timed out waiting for " + what + " on " + describe());
	}

	private void step()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		lifecycle();
		if (onChange == null || stack.isEmpty()) return;
		String now = describe();
		if (!now.equals(shown))
		{
			shown = now;
			onChange.run();
		}
	}

	/** The dialog shown on top, if any. */
	public Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public <T extends Activity> T top(Class<T> type)
	{
		return type.cast(top());
	}

	public void untilTop(Class<? extends Activity> type)
	{
		until(type.getSimpleName(), () -> !stack.isEmpty() && type.isInstance(top()) && dialog() == null
				&& !((AppGrobals) app()).isServerConnecting());
		settle();
	}

	/** Taps the view with the given id on the shown dialog, or else on the top activity. */
	public void tap(int id)
	{
		Dialog d = dialog();
		View v = d != null ? d.findViewById(id) : null;
		tap(v != null ? v : top().findViewById(id));
	}

	/** A finger down and up at the view's centre, delivered through its window. */
	public void tap(View v)
	{
		if (v == null) throw new AssertionError("no such view on " + describe());
		// A view just made visible gets its place and size at the next frame.
		for (int i = 0; i < 20 && v.getRootView().isLayoutRequested(); i++) step();
		tap(v, v.getWidth() / 2, v.getHeight() / 2);
	}

	public void back()
	{
		Dialog d = dialog();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (d != null)
		{
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		}
		else
		{
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
		settle();
	}

	public void type(int id, String text)
	{
		((TextView) top().findViewById(id)).setText(text);
		settle();
	}

	/** The texts the shown views of the top screen and its dialog hold, one line. */
	public String describe()
	{
		StringBuilder b = new StringBuilder();
		if (!stack.isEmpty())
		{
			b.append(top().getClass().getSimpleName()).append(":");
			texts(top().getWindow().getDecorView(), b);
		}
		Dialog d = dialog();
		if (d != null)
		{
			b.append(" | dialog ").append(d.getClass().getSimpleName()).append(":");
			texts(d.getWindow().getDecorView(), b);
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b)
	{
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView)
		{
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) b.append(" [").append(t.toString().trim().replace('\n', ' ')).append("]");
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
		}
	}

	/** A tap at (x, y) inside the view, delivered through the window it shows in. */
	public void tap(View v, int x, int y)
	{
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
		Dialog d = dialog();
		if (d != null && v.getRootView() == d.getWindow().getDecorView())
		{
			d.dispatchTouchEvent(down);
			d.dispatchTouchEvent(up);
		}
		else
		{
			top().dispatchTouchEvent(down);
			top().dispatchTouchEvent(up);
		}
		settle();
	}

	/** A gone window draws no more frames, so its views' animations stop, as on a device. */
	private static void stopAnimations(View v)
	{
		v.clearAnimation();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stopAnimations(((ViewGroup) v).getChildAt(i));
	}

	/** The user comes back from the app a browsed intent opened: the top screen was covered and shows again. */
	public void returnFromBrowser()
	{
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		settle();
	}

	/** Scrolls the top screen, as a user's swipe does, until the view with the given id shows. */
	public void scrollTo(int id)
	{
		View v = top().findViewById(id);
		v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
		settle();
	}
}
