/*
 * Tests start-up paths other than the first launch. Each test gets a new Host in @Before, which
 * @After stops. Each test first sets server state (version, stopped or started) or stored
 * preferences, then calls host.launch(), taps through the dialogs and checks host.describe(), the
 * preferences and host.server.requests. Each request is a map of parameters, and cmd names the
 * command. The request and cmds helpers read that list, and register creates an account over HTTP
 * before launch so that the launch is a returning one.
 */
package solrerel.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.dialog.UseAgreementDialog;

/** Start-up jobs beyond the first launch: version check, name screen, returning launch, server errors, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	/**
	 * Made anew for each test, so the server state and the screen stack never carry over between
	 * tests.
	 */
	private Host host;

	@Before
	public void start() throws Exception { host = new Host(); }

	@After
	public void stop() { host.stop(); }

	@Test
	public void newerServerVersionShowsTheUpdateDialogWhoseNoGoesOn()
	{
		host.server.serverVersion = "1.1";
		host.launch();
		assertTrue(host.describe(), host.describe().contains("[Version 1.1 is available. Please update the app.]"));
		// Declining the update lets start-up go on to the use agreement dialog.
		host.tap(R.id.version_check_cancel_btn);
		assertNotNull(host.describe(), host.dialog().findViewById(R.id.use_agreement_dialog_agree_btn));
	}

	/** The code has no message of its own for these: an empty name is not sent, and a change that makes the name too long or adds an emoji is undone. */
	@Test
	public void nameScreenSendsNoEmptyNameAndUndoesLongOrEmojiInput()
	{
		host.launch();
		host.tap(R.id.use_agreement_dialog_agree_btn);
		host.tap(R.id.create_user_register_btn);
		host.tap(R.id.register_register_btn);
		host.type(R.id.register_input_name, "taro");
		host.type(R.id.register_input_name, "taro\uD83D\uDE00");
		assertEquals("taro", name());
		host.type(R.id.register_input_name, "taro\u263A");
		assertEquals("taro", name());
		host.type(R.id.register_input_name, "abcdefghijklmnopqrst");
		host.type(R.id.register_input_name, "abcdefghijklmnopqrstu");
		// Twenty characters are kept, and typing a twenty-first undoes the change back to the
		// twenty.
		assertEquals("abcdefghijklmnopqrst", name());
		assertNull(host.describe(), host.dialog());
		// Neither the empty tap nor any edit sent a register request.
		assertFalse(cmds().contains("register"));
		host.tap(R.id.register_register_btn);
		// Once a non-empty name is tapped, the kept twenty-character name is what gets sent.
		assertEquals("abcdefghijklmnopqrst", request("register").get("username"));
	}

	@Test
	public void returningLaunchLogsInSendsStoredReceiptsAndBackExits() throws Exception
	{
		TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Fixed device and subscriber ids make the termkey checked below predictable.
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setSubscriberId("310260000000000");
		prefs().edit().putString("userkey", register("hana")).commit();
		// A coin purchase paid in an earlier run whose receipt never reached the server.
		Host.app().getSharedPreferences("purchaseObjects", 0).edit()
				.putString("purchaseObject_0", "sig{\"orderId\":\"1\",\"productId\":\"pandacoin_100\"}").commit();
		// The three title images fade in one after the other, a second each: seen from the moment the title screen shows.
		List<String> fades = new ArrayList<>();
		// The fades.isEmpty() guard makes the recording run once, the first time the title is on
		// top. Each step records which images show and then advances the main looper one second.
		host.onChange(() -> {
			if (!fades.isEmpty() || !(host.top() instanceof TitleActivity)) return;
			for (int i = 0; i < 3; i++, shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)))
				fades.add(shown(host.top(TitleActivity.class)));
		});
		host.launch();
		host.tap(R.id.purchase_desc_pandacoin_purchase_btn);
		host.untilTop(TitleActivity.class);
		TitleActivity title = host.top(TitleActivity.class);
		// One more image shows each second, in the order tsume, go, panda.
		assertEquals(List.of("VII", "VVI", "VVV"), fades);
		assertTrue(title.findViewById(R.id.title_anim_panda).getAnimation() instanceof AlphaAnimation);
		assertEquals("hana", ((TextView) title.findViewById(R.id.title_user_name)).getText().toString());
		// The 310 includes the 100 coins of the stored receipt that the launch sent.
		assertEquals("310", ((TextView) title.findViewById(R.id.title_user_coin)).getText().toString());
		// The receipt store is empty once the purchase has been sent.
		assertTrue(Host.app().getSharedPreferences("purchaseObjects", 0).getAll().isEmpty());
		// check_banner is filtered out by cmds, so the first five commands have a fixed order.
		assertEquals(List.of("register", "check_version", "login", "purchase_pandacoin", "assign_push_token"), cmds().subList(0, 5));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UseAgreementDialog));
		// The device key is made from the phone's ids, which Robolectric lets the app read.
		String mac = ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		// termkey is the MD5 of the device id, the subscriber id and the MAC address concatenated
		// in that order.
		assertEquals(AppUtils.md5("356938035643809310260000000000" + mac), request("login").get("termkey"));

		host.back();
		// Back on the title screen empties the stack and kills the process.
		assertTrue(host.describe(), host.stack.isEmpty());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theBusyIndicatorMadeAtStartHoldsNoScreen()
	{
		host.firstLaunch("taro");
		List<View> added = new ArrayList<>();
		((ViewGroup) host.top().findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			public void onChildViewAdded(View parent, View child) { added.add(child); }
			public void onChildViewRemoved(View parent, View child) {}
		});
		host.tap(R.id.title_usePanda_btn);
		// The first view added when the button is tapped is the busy indicator; its context is not
		// an Activity, so it keeps no screen alive.
		assertFalse(added.get(0).getContext() instanceof Activity);
	}

	@Test
	public void connectErrorRetrySendsTheSameRequestAndGoesOn() throws Exception
	{
		host.server.stop();
		host.launch();
		assertTrue(host.describe(), host.describe().contains(Host.app().getString(R.string.ServerError_ConnectError)));
		// The sequence number of the failed request is kept; after the server restarts, the retry
		// must send the same value.
		String sqn = prefs().getString("prev_sqn", null);
		host.tap(R.id.servererror_dialog_positive_btn_l);
		assertTrue(host.describe(), host.describe().contains(Host.app().getString(R.string.ServerError_ConnectError)));
		host.server.start();
		host.tap(R.id.servererror_dialog_positive_btn_l);
		assertEquals(sqn, request("check_version").get("sqn"));
		assertNotNull(host.describe(), host.dialog().findViewById(R.id.use_agreement_dialog_agree_btn));
	}

	@Test
	public void afterThreeRetriesOnlyExitIsOffered()
	{
		host.server.stop();
		host.launch();
		// Four taps on the dialog button use up the retries.
		for (int i = 0; i < 4; i++) host.tap(R.id.servererror_dialog_positive_btn_l);
		assertTrue(host.describe(), host.describe().contains(Host.app().getString(R.string.ServerError_UnexpectedError)));
		host.tap(R.id.servererror_dialog_positive_btn_l);
		assertTrue(host.describe(), host.stack.isEmpty());
	}

	@Test
	public void unknownUserKeyShowsTheServerErrorWhoseExitEndsTheApp()
	{
		// A user key the server does not know leads to the force-logout error.
		prefs().edit().putString("userkey", "U0").commit();
		host.launch();
		assertTrue(host.describe(), host.describe().contains(Host.app().getString(R.string.ServerError_ForceLogoutError)));
		host.tap(R.id.servererror_dialog_positive_btn_l);
		assertTrue(host.describe(), host.stack.isEmpty());
	}

	private static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(Host.app()); }

	private String name() { return ((TextView) host.top().findViewById(R.id.register_input_name)).getText().toString(); }

	private java.util.Map<String, String> request(String cmd)
	{
		// Returns the first request with that command; get() throws if no such request was made.
		return host.server.requests.stream().filter(q -> q.get("cmd").equals(cmd)).findFirst().get();
	}

	/** The commands the screens sent, in order; the banner timer's check_banner runs beside them. */
	private List<String> cmds()
	{
		return host.server.requests.stream().map(q -> q.get("cmd")).filter(c -> !c.equals("check_banner")).collect(Collectors.toList());
	}

	private static String shown(TitleActivity t)
	{
		String s = "";
		for (int id : new int[] { R.id.title_anim_tsume, R.id.title_anim_go, R.id.title_anim_panda })
			s += t.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "I";
		return s;
	}

	/** An account made on the server as an earlier install of the app made it; returns its user key. */
	private static String register(String name) throws Exception
	{
		// Registers directly on the local test server through its HTTP API, outside the app.
		try (InputStream in = new URL("http://127.0.0.1:" + Host.PORT + "/api?cmd=register&username=" + name).openStream())
		{
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// (?s) lets .* span line breaks, and the word characters after "userkey=" are kept. If
			// the reply has no such field, replaceAll returns the whole reply unchanged.
			return reply.replaceAll("(?s).*userkey=(\\w+).*", "$1");
		}
	}
}
