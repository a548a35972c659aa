package solrerel.tsumego;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
