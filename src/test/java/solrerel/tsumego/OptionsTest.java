/*
 * Checks that each option switch writes its preference and that the app then acts on it: sound
 * volume, tap mode, timer display and push registration. Every test starts a new user with
 * firstLaunch and opens one option's description screen through open. It then taps the switch and
 * reads the default shared preferences or the app's own state. The host stops in finally.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import solrerel.tsumego.common.SoundEffectPlayer;

/** The options (J26-J29): a tap on a switch stores its setting, and the app acts on it. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	/** From the title screen, opens the option that the button names. */
	private static void open(Host host, int option)
	{
		// Skips the title button when the options list is already on top, so open can be called
		// again after return_prev_btn.
		if (!(host.top() instanceof OptionActivity)) host.tap(R.id.title_option_btn);
		host.untilTop(OptionActivity.class);
		host.tap(option);
		host.untilTop(OptionDescriptionActivity.class);
	}

	@Test
	public void volumeSwitchMutesTheSounds() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			open(host, R.id.option_volume_btn);
			// Showing the stored state (setInitChecked) stores nothing; the tap stores the new one.
			assertEquals(1f, prefs().getFloat("volume", -1), 0);
			host.tap(R.id.option_desc_volume_btn);
			assertEquals(0f, prefs().getFloat("volume", -1), 0);
			// Reads the private "sounds" SoundPool of the SoundEffectPlayer singleton by
			// reflection; if that field is renamed, getDeclaredField throws NoSuchFieldException.
			Field f = SoundEffectPlayer.class.getDeclaredField("sounds");
			f.setAccessible(true);
			ShadowSoundPool pool = shadowOf((SoundPool) f.get(SoundEffectPlayer.getInstance()));
			// The return tap plays button_tap, which gives a playback recorded after the mute.
			host.tap(R.id.return_prev_btn);
			List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.button_tap);
			// Only the last playback is checked, because earlier ones played at full volume; an
			// empty list would throw here.
			assertEquals(0f, played.get(played.size() - 1).leftVolume, 0);
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void tapAndTimerSettingsReachTheGame() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			open(host, R.id.option_tap_btn);
			host.tap(R.id.option_desc_tap_btn);
			host.tap(R.id.return_prev_btn);
			open(host, R.id.option_timelimit_btn);
			host.tap(R.id.option_desc_timelimit_btn);
			// Registration stored both as true, so each single switch tap turned one off.
			assertEquals(false, prefs().getBoolean("double_tap", true));
			assertEquals(false, prefs().getBoolean("show_timelimit", true));
			host.tap(R.id.return_top_btn);
			host.untilTop(TitleActivity.class);
			host.tap(R.id.title_playGo_btn);
			host.untilTop(LevelSelectActivity.class);
			host.tap(R.id.level_select_biginner_trial_btn);
			host.untilTop(PlayGoActivity.class);
			// With the timer setting off, the timer text stays invisible on the game screen.
			assertEquals(View.INVISIBLE, host.top().findViewById(R.id.playgo_timer_txt).getVisibility());
			// One tap on the empty point right of the white stone at (row 0, col 1) places a stone.
			ViewGroup board = (ViewGroup) host.top().findViewById(R.id.playgo_playboard);
			View white = board.findViewWithTag(new Point(1, 0));
			// Point tags are (x, y), so Point(1, 0) is column 1, row 0; a tap 1.5 stone widths
			// from its left edge lands in the centre of column 2.
			host.tap(white, white.getWidth() * 3 / 2, white.getHeight() / 2);
			// With double tap off, one tap is enough to place the stone.
			assertNotNull(board.findViewWithTag(new Point(2, 0)));
		}
		finally
		{
			host.stop();
		}
	}

	@Test
	public void pushSwitchUnregistersAndRegistersAgain() throws Exception
	{
		Host host = new Host();
		try
		{
			host.firstLaunch("taro");
			SharedPreferences gcm = Host.app().getSharedPreferences("GcmHelper", 0);
			open(host, R.id.option_notify_btn);
			host.tap(R.id.option_desc_notify_btn);
			assertEquals(false, prefs().getBoolean("push_notify", true));
			// Turning push off also cleared the stored registration id.
			assertEquals(null, gcm.getString("registrationId", null));
			// Offline the registration fails: its message shows and the switch goes back to off.
			ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// The network is kept so it can be put back before the third tap.
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			host.tap(R.id.option_desc_notify_btn);
			assertTrue(host.describe().contains(Host.app().getString(R.string.ServerError_GcmRegidtrationFailed)));
			host.tap(R.id.servererror_dialog_cancel_btn);
			// With the network restored, the next tap registers again and stores a new id.
			shadowOf(cm).setActiveNetworkInfo(network);
			host.tap(R.id.option_desc_notify_btn);
			assertEquals(true, prefs().getBoolean("push_notify", false));
			assertNotNull(gcm.getString("registrationId", null));
		}
		finally
		{
			host.stop();
		}
	}
}
