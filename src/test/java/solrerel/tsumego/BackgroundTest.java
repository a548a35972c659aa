/*
 * Robolectric tests that drive the app through Host and its local game server. Footer banners
 * rotate and open their links outside the app. A refresh whose first image is missing still
 * rotates and pairs links with the right images. Push messages become notifications only while the
 * push_notify preference is on, and their intents open LogoActivity. A locale-change broadcast
 * empties the activity stack. Each test creates its own Host and stops it in finally, so the
 * server and activities are torn down even when an assertion fails.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import solrerel.tsumego.common.BannerManager;
import solrerel.tsumego.gcm.utils.GcmIntentService;

/** The jobs that run in the background (J34-J36): banners, push messages, a locale change. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest
{
	@Test
	public void bannersShowInTurnAndOpenTheirLinks() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			// Opens four title-screen buttons in turn, checks that each screen keeps the footer
			// banner visible, then goes back and waits for TitleActivity again.
			for (int button : new int[] {R.id.title_playGo_btn, R.id.title_pandapremium_btn, R.id.title_help_btn, R.id.title_option_btn})
			{
				host.tap(button);
				assertEquals(View.VISIBLE, host.top().findViewById(R.id.footer_view).getVisibility());
				host.back();
				host.untilTop(TitleActivity.class);
			}
			ImageButton footer = (ImageButton) host.top().findViewById(R.id.footer_view);
			Drawable first = footer.getDrawable();
			host.tap(footer);
			// Waiting for a different drawable makes the second tap hit the next banner, so two
			// distinct links land in host.browsed.
			host.until("the next banner", () -> footer.getDrawable() != first);
			host.tap(footer);
			assertEquals(2, host.browsed.size());
			assertEquals(Intent.ACTION_VIEW, host.browsed.get(0).getAction());
			assertEquals("http://127.0.0.1:18080/home", host.browsed.get(0).getDataString());
			assertEquals("http://127.0.0.1:18080/contact", host.browsed.get(1).getDataString());
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void aRefreshWhoseFirstImageFailsKeepsTheShownTurnsAndTheLinksWithTheirImages() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			// Half an hour on, the banners are asked for again, and the first image is not found.
			host.server.missingBanner = 0;
			// postTask is a private field of BannerManager; reflection reaches it so the refresh
			// runs at once instead of on its timer.
			Field task = BannerManager.class.getDeclaredField("postTask");
			task.setAccessible(true);
			((TimerTask) task.get(BannerManager.getInstance())).run();
			// A count of two check_banner requests means the first launch's request and this
			// refresh have both reached the server.
			host.until("the banner request", () -> host.server.requests.stream().filter(q -> "check_banner".equals(q.get("cmd"))).count() == 2);
			ImageButton footer = (ImageButton) host.top().findViewById(R.id.footer_view);
			// Waiting through four changes of the shown drawable checks that rotation keeps going
			// after the refreshed set arrives.
			for (int i = 0; i < 4; i++)
			{
				Drawable shown = footer.getDrawable();
				host.until("the next banner", () -> footer.getDrawable() != shown);
			}
			host.tap(R.id.title_help_btn);
			host.back();
			host.untilTop(TitleActivity.class);
			// The first link recorded is the contact link, so the footer's link still matches the
			// banner whose image is shown.
			host.tap(R.id.footer_view);
			assertEquals("http://127.0.0.1:18080/contact", host.browsed.get(0).getDataString());
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void aPushMessageIsNotifiedWhilePushIsOn() throws Exception
	{
		Host host = new Host();
		try
		{
			NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
			push(host, "New problems are in");
			// Exactly one notification after one push while the preference is still on.
			assertEquals(1, shadowOf(nm).size());
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("New problems are in", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Sending the content intent and settling must leave LogoActivity on top.
			n.contentIntent.send();
			host.settle();
			assertTrue(host.top() instanceof LogoActivity);
			// commit() writes synchronously, so push notifications are off before the next message
			// arrives.
			PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("push_notify", false).commit();
			push(host, "Not shown");
			// Still one: the push sent with the preference off added no notification.
			assertEquals(1, shadowOf(nm).size());
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void theOlderOfTwoPushNotificationsStillOpensTheApp() throws Exception
	{
		Host host = new Host();
		try
		{
			NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
			// Ids are drawn at random; equal ones replace the older notification, so try again then.
			do
			{
				nm.cancelAll();
				push(host, "New problems are in");
				push(host, "A new set is out");
			}
			while (shadowOf(nm).getAllNotifications().size() < 2);
			// Only the older message's notification is opened; finding it by text works whatever
			// ids the two received.
			shadowOf(nm).getAllNotifications().stream()
					.filter(n -> "New problems are in".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
					.findFirst().get().contentIntent.send();
			host.settle();
			assertTrue(host.top() instanceof LogoActivity);
		}
		finally
		{
			host.stop();
		}
	}

	/** Delivers a push message as Play services does, and runs the service the receiver starts. */
	private static void push(Host host, String message)
	{
		// Mimics a delivery from Play services: the package name as category, the text under the
		// "message" extra. settle() lets the receiver run and record its service start.
		Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(Host.app().getPackageName()).putExtra("message", message));
		host.settle();
		// Robolectric records the started service without running it, so the service is built from
		// the recorded intent and given one start command.
		ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class,
				shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		// Waits until the service stops itself, then destroys it, so no live service carries over
		// to the next push.
		host.until("the service", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	@Test
	public void aLocaleChangeClosesTheApp() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			host.tap(R.id.title_option_btn);
			host.untilTop(OptionActivity.class);
			// Sent while OptionActivity is on top; after settling, Host's stack must be empty, so
			// every activity has finished.
			Host.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
			host.settle();
			assertTrue(host.stack.isEmpty());
		}
		finally
		{
			host.stop();
		}
	}
}
