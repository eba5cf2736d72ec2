/*
 * Drives MainActivity, the launch screen, under Robolectric through consent, permissions, obb
 * extraction and the splash, and checks when the game activity starts and the app finishes. Each
 * test sets preferences, granted permissions, storage folders and the network before launching,
 * then moves the paused main looper forward by hand.
 */
package com.valmetor.princess.cake;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;
import com.valmetor.princess.cake.ad.provider.AdConfig;
import com.valmetor.xiaotiancai.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Names both the preferences file that holds the consent flag and the obb folder and file that
	 * the asset is extracted to.
	 */
	private static final String PACKAGE = "com.valmetor.xiaotiancai.doctor";
	/**
	 * Order counts: the request test expects entries 0 and 2, in this order, when only the storage
	 * permission is granted.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

	private final Context context = RuntimeEnvironment.getApplication();
	private final File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE);
	private final File target = new File(obbDir, "main.12." + PACKAGE + ".obb");

	@Before
	public void setUp() {
		// Makes AsyncTask work run on the calling thread, so an extraction the activity starts has
		// finished once the looper has been idled.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** A later launch: consent given before, and the permissions too when granted is true. */
	private void launchedBefore(boolean granted) {
		// A false show_privacy marks consent as given, which takes the launch past the welcome
		// screen.
		context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).edit().putBoolean("show_privacy", false).commit();
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		}
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper for millis, in steps, so that tasks posted on the way run on time. */
	private static void idle(long millis) {
		// With millis 0 only this first idle runs; with 500, five 100 ms steps follow it.
		shadowOf(Looper.getMainLooper()).idle();
		for (long time = 0; time < millis; time += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** What AdManager puts the splash into, above the launch layout. */
	private static ViewGroup adParent(Activity activity) {
		// The view under android.R.id.content holds the launch layout as its first child, and that
		// layout's second child is the splash container.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	/** Runs the launch screen to its end and counts the games it started. */
	private static int gamesStarted(Activity activity) {
		// 20 s covers the splash close, the fallback timer and the short wait before the game
		// starts, so no later start is missed.
		idle(20000);
		int games = 0;
		Intent intent;
		// Each call takes one intent off the recorded queue, so the loop drains it and counts only
		// starts of UnityPlayerActivity.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (new ComponentName(activity, UnityPlayerActivity.class).equals(intent.getComponent())) {
				games++;
			}
		}
		return games;
	}

	/**
	 * The obb bundled in the app's assets, used to check the extracted copy byte for byte and to
	 * size a same-length old file.
	 */
	private byte[] asset() throws Exception {
		return context.getAssets().open("main.obb").readAllBytes();
	}

	@Test
	public void firstLaunchShowsWelcomePrivacyLinksAndPermissionText() {
		MainActivity activity = launch();

		assertEquals("欢迎您使用Cake Game", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		Spanned privacy = (Spanned) ((TextView) activity.findViewById(R.id.privancy)).getText();
		URLSpan[] links = privacy.getSpans(0, privacy.length(), URLSpan.class);
		// The first span must cover the first bracketed title and carry AdConfig's privacy
		// address; the second covers the other title and carries the licence address.
		assertEquals("《隐私政策》", privacy.subSequence(privacy.getSpanStart(links[0]), privacy.getSpanEnd(links[0])).toString());
		assertEquals(AdConfig.GetPrivancy(), links[0].getURL());
		assertEquals("《用户协议》", privacy.subSequence(privacy.getSpanStart(links[1]), privacy.getSpanEnd(links[1])).toString());
		assertEquals(AdConfig.GetUserLicence(), links[1].getURL());
		assertTrue(((TextView) activity.findViewById(R.id.permission_txt)).getText().toString().contains("存储空间权限"));
		assertTrue(activity.findViewById(R.id.ok).isShown());
		assertTrue(activity.findViewById(R.id.cancel).isShown());
		assertFalse(activity.findViewById(R.id.loading).isShown());
	}

	@Test
	public void cancelClosesTheApp() {
		MainActivity activity = launch();
		activity.findViewById(R.id.cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(0, gamesStarted(activity));
	}

	@Test
	public void okStoresTheChoiceAndAsksForTheMissingPermissions() {
		MainActivity activity = launch();
		// Only the storage permission is granted, so the request made on ok must list the other
		// two.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.ok).performClick();

		// The getter's default is true, so false shows that ok wrote the flag.
		assertFalse(context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).getBoolean("show_privacy", true));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(0x400, request.requestCode);
		assertArrayEquals(new String[] {PERMISSIONS[0], PERMISSIONS[2]}, request.requestedPermissions);
	}

	@Test
	public void okWithAllPermissionsGrantedGoesStraightOn() {
		// Creates Android/obb but not the package folder, which the extraction must then create
		// itself before the game can start.
		obbDir.getParentFile().mkdirs();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		MainActivity activity = launch();
		activity.findViewById(R.id.ok).performClick();

		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(1, gamesStarted(activity));
	}

	@Test
	public void whateverTheAnswerTheObbAndTheSplashRunThenTheGameStartsOnce() throws Exception {
		obbDir.getParentFile().mkdirs();
		MainActivity activity = launch();
		activity.findViewById(R.id.ok).performClick();
		// Every result is -1, the denied value, yet the flow still goes on to extract the obb and
		// show the splash.
		activity.onRequestPermissionsResult(0x400, PERMISSIONS, new int[] {-1, -1, -1});
		idle(0);

		assertArrayEquals(asset(), Files.readAllBytes(target.toPath()));
		assertTrue(adParent(activity).getChildAt(0).isShown());
		assertEquals(1, gamesStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterLaunchesShowTheLoadingViewAndGoOn() {
		launchedBefore(false);
		MainActivity activity = launch();

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.permission).getVisibility());
		assertTrue(activity.findViewById(R.id.loading).isShown());
		assertEquals(0x400, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void aShownSplashCancelsTheTimerAndItsCloseEndsIt() throws Exception {
		obbDir.getParentFile().mkdirs();
		launchedBefore(true);
		MainActivity activity = launch();
		idle(0);

		assertEquals("广告", ((TextView) adParent(activity).getChildAt(0)).getText().toString());
		// Reads the private mHandler by reflection; the timer message, what 1, must be gone once
		// the ad has shown.
		Field handler = MainActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		assertFalse(((Handler) handler.get(activity)).hasMessages(1));
		// The splash closes itself 3 s after it appeared, which empties its container.
		idle(3000);
		assertEquals(0, adParent(activity).getChildCount());
		assertFalse("the game starts 500 ms later", activity.isFinishing());
		idle(500);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNoAdShownTheTimerEndsTheSplash() {
		obbDir.getParentFile().mkdirs();
		launchedBefore(true);
		// created but never on screen, so the loaded splash never shows
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		// With no show, the timer is the only way out: the game must start after 8 s but within
		// 8.5 s.
		idle(8000);
		assertFalse(activity.isFinishing());
		idle(500);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFailedAdLoadEndsTheSplashAtOnceAndTheTimerStartsNoSecondGame() {
		obbDir.getParentFile().mkdirs();
		launchedBefore(true);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		// The load fails on the first idle, so the container is empty and the game has started
		// well before any timer.
		idle(500);

		assertEquals(0, adParent(activity).getChildCount());
		assertTrue(activity.isFinishing());
		// gamesStarted runs 20 s more, past the point where the timer would fire, and a count of 1
		// shows that the timer starts no second game.
		assertEquals(1, gamesStarted(activity));
	}

	@Test
	public void anExistingTargetIsKept() throws Exception {
		obbDir.mkdirs();
		Files.write(target.toPath(), "old".getBytes());
		launchedBefore(true);
		launch();
		idle(0);

		assertEquals("old", new String(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void anOldObbOfTheSameSizeIsRenamedAndTheOthersDeleted() throws Exception {
		obbDir.mkdirs();
		// A file of the asset's length under an older version number is renamed to the target, and
		// the one of another size is removed.
		byte[] sameSize = new byte[asset().length];
		File old = new File(obbDir, "main.11." + PACKAGE + ".obb");
		Files.write(old.toPath(), sameSize);
		File other = new File(obbDir, "main.10." + PACKAGE + ".obb");
		Files.write(other.toPath(), new byte[1]);
		launchedBefore(true);
		launch();
		idle(0);

		assertArrayEquals(sameSize, Files.readAllBytes(target.toPath()));
		assertFalse(old.exists());
		assertFalse(other.exists());
	}

	@Test
	public void aFailedExtractionSaysSoAndClosesTheApp() {
		// no Android/obb folder on the external storage: the target can't be written
		launchedBefore(true);
		MainActivity activity = launch();
		idle(0);

		assertEquals("存储空间不够", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(0, gamesStarted(activity));
	}
}
