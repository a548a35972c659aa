package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solrerel.tsumego.common.AppGrobals;

/**
 * The start command and the launcher job: the stand-in server starts, the host starts the app
 * from its launcher, a new user (-Dtsumego.user=NAME) goes through the startup chain to the title
 * screen, and each screen change is printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void firstLaunchReachesTheTitleScreen() throws Exception
	{
		String name = System.getProperty("tsumego.user");
		boolean started = name != null;
		Host host = new Host();
		if (started) host.onChange(() -> System.out.println(host.describe()));
		try
		{
			host.firstLaunch(started ? name : "taro");
			if (started && name.isEmpty()) return;
			TitleActivity title = host.top(TitleActivity.class);
			assertEquals(started ? name : "taro", text(title, R.id.title_user_name));
			// 200 coins for a new account and 10 with the day's login bonus ticket.
			assertEquals("210", text(title, R.id.title_user_coin));
			assertEquals("1", text(title, R.id.title_user_ticket));
			assertEquals("15kyu", text(title, R.id.title_user_rank));
			// The locale's Noto typeface from the font download is applied.
			Typeface noto = ((AppGrobals) Host.app()).getTypeface();
			assertNotNull(noto);
			assertSame(noto, ((TextView) title.findViewById(R.id.title_user_name)).getTypeface());
			// Registration stored the defaults, and the push token reached the server.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(title);
			assertTrue(prefs.getBoolean("double_tap", false) && prefs.getBoolean("show_timelimit", false));
			assertEquals(1.0f, prefs.getFloat("volume", 0), 0);
			String token = title.getSharedPreferences("GcmHelper", 0).getString("registrationId", null);
			assertNotNull(token);
			assertTrue(host.server.requests.stream().anyMatch(q -> "assign_push_token".equals(q.get("cmd")) && token.equals(q.get("push_token"))));
		}
		finally
		{
			host.stop();
		}
	}

	private static String text(TitleActivity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
