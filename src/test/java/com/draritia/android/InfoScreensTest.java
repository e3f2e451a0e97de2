/*
 * Checks the Share, About and Shop drawer entries and the rate prompt on the activity that AppTest
 * starts. Share is verified through the chooser intent and by replaying the lifecycle and result
 * an external chooser causes. About and Shop are verified through the views they show. The rate
 * tests count launches with relaunch(), which destroys the activity and starts it again. LAUNCHES
 * is read from AppRater's private constant so the expected count follows the app's threshold.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_ABOUT;
import static com.draritia.android.utils.AppConstants.FRAGMENT_MAP;
import static com.draritia.android.utils.AppConstants.FRAGMENT_SHARE;
import static com.draritia.android.utils.AppConstants.FRAGMENT_SHOPIFY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.android.utils.AppRater;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Share, About, Shop and the rate prompt. */
public class InfoScreensTest extends AppTest {

	private static final int LAUNCHES = ReflectionHelpers.getStaticField(AppRater.class, "LAUNCHES_UNTIL_PROMPT");

	@Test
	public void shareStartsChooserAndReturnsToMap() {
		startMain();
		ListView drawer = activity.findViewById(R.id.left_drawer);
		selectDrawer(FRAGMENT_SHARE);
		// Share starts an activity for a result instead of showing a screen of its own.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Draritia https://play.google.com/store/apps/details?id=com.draritia.android",
				send.getStringExtra(Intent.EXTRA_TEXT));
		// The drawer keeps Share checked while the chooser covers the app.
		assertEquals(FRAGMENT_SHARE, drawer.getCheckedItemPosition());

		// the chooser covers the app, and the app comes back with its result
		controller.pause().stop().restart();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		controller.resume();
		idle(100);
		// Once the result arrives, the drawer selection falls back to the map and the map frame is
		// visible again.
		assertEquals(FRAGMENT_MAP, drawer.getCheckedItemPosition());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame_map).getVisibility());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		startMain();
		selectDrawer(FRAGMENT_ABOUT);
		assertEquals(View.GONE, activity.findViewById(R.id.content_frame_map).getVisibility());
		// The expected version comes from the package manager, so the test needs no change when
		// the version does.
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertNotNull(version);
		assertEquals("Draritia", ((TextView) activity.findViewById(R.id.aboutNameId)).getText().toString());
		assertEquals("Version " + version, ((TextView) activity.findViewById(R.id.aboutVersionId)).getText().toString());
	}

	@Test
	public void shopShowsShopPage() {
		startMain();
		selectDrawer(FRAGMENT_SHOPIFY);
		WebView shop = activity.findViewById(R.id.shopWebViewId);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame).getVisibility());
		assertEquals(activity.getString(R.string.shop_url), shadowOf(shop).getLastLoadedUrl());
	}

	/** Closes the running activity and launches the app again; the rate prompt if it shows. */
	private AlertDialog relaunch() {
		if (controller != null) {
			// Destroying the old activity first makes each call a complete new launch, which is
			// what the rate counter counts.
			controller.pause().stop().destroy();
		}
		// Without this reset, a prompt from an earlier launch could be returned as this launch's
		// prompt.
		ShadowAlertDialog.reset();
		startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns only a dialog that is showing, so a dismissed one counts as no prompt.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void launchesWithoutPrompt(int count) {
		for (int i = 0; i < count; i++) {
			assertNull("prompt at launch " + (i + 1), relaunch());
		}
	}

	private AlertDialog promptAtLaunch() {
		// With a threshold of N, launches 1 to N−1 must show nothing and launch N must show the
		// prompt.
		launchesWithoutPrompt(LAUNCHES - 1);
		AlertDialog prompt = relaunch();
		assertNotNull("no rate prompt", prompt);
		assertEquals("Rate Draritia", shadowOf(prompt).getTitle().toString());
		return prompt;
	}

	private void answer(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		idle(100);
	}

	@Test
	public void ratePromptOpensMarketAndNeverAsksAgain() {
		answer(promptAtLaunch(), DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.draritia.android", market.getDataString());
		// N+1 more launches is more than enough to reach the threshold again, so seeing no prompt
		// means it is never shown again.
		launchesWithoutPrompt(LAUNCHES + 1);
	}

	@Test
	public void ratePromptLaterAsksAgainAndNoThanksEndsIt() {
		// After the neutral answer, a second promptAtLaunch again needs N launches, which shows
		// the count started over. The negative answer then opens nothing and ends the prompts.
		answer(promptAtLaunch(), DialogInterface.BUTTON_NEUTRAL);
		answer(promptAtLaunch(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		launchesWithoutPrompt(LAUNCHES + 1);
	}
}
