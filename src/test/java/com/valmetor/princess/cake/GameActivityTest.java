/*
 * Drives GameActivity under Robolectric with a paused main looper, moving its clock by hand so
 * that the banner's posted load and its timed swaps run at set points. One test follows the banner
 * through load, resume, pause and destroy; the other cuts the network so that the load fails.
 */
package com.valmetor.princess.cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valmetor.xiaotiancai.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Moves the main looper's clock forward by millis and runs each task that falls due; idle(0)
	 * runs only what is already queued, such as the banner's load answer.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The content frame's first child is the banner, and the banner's first child is its current
	 * placeholder; a swap replaces that inner view, so comparing it by identity shows whether a
	 * swap happened.
	 */
	private static View placeholder(ViewGroup content) {
		return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void theBannerSitsAtTheBottomOfTheContentFrameAndFollowsTheScreen() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		idle(0);
		FrameLayout content = controller.get().findViewById(R.id.content);
		assertEquals(1, content.getChildCount());
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).gravity);
		View first = placeholder(content);
		assertTrue(first.isShown());
		assertEquals("广告", ((TextView) first).getText().toString());

		// The swap was queued 30 s after the load answered at idle(0), so this step reaches it.
		idle(30000);
		View second = placeholder(content);
		assertNotSame("a resumed banner swaps", first, second);

		controller.pause();
		idle(60000);
		assertSame("a paused banner stays", second, placeholder(content));

		controller.resume();
		idle(30000);
		assertNotSame("resume restarts it", second, placeholder(content));

		controller.pause().stop().destroy();
		assertEquals("destroy removes it", 0, content.getChildCount());
	}

	@Test
	public void aFailedBannerLoadLeavesTheFrameAsItWas() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle(0);
		assertEquals(0, ((FrameLayout) activity.findViewById(R.id.content)).getChildCount());
	}
}
