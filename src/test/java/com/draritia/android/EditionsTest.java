/*
 * Runs the app as each edition by rewriting the application's package name before MainActivity is
 * built, then checks what that edition does. The free edition is driven through its locked
 * features to the upgrade popup; pro and elite are checked at their startup dialogs. Elite
 * accounts are made by buying through IabHelper and posting the receipt to elite_auth, so the
 * server must keep accounts between requests.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_AUGMENTED;
import static com.draritia.android.utils.AppConstants.FRAGMENT_NEARBY;
import static com.draritia.android.utils.AppConstants.FRAGMENT_SEARCH;
import static com.draritia.android.utils.AppConstants.FRAGMENT_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draritia.android.inapp.IabHelper;
import com.draritia.android.inapp.Purchase;
import com.draritia.android.utils.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The free, pro and elite editions, each tried as its own install. */
public class EditionsTest extends AppTest {

	private static final String ELITE_AUTH = "http://www.flight-service.example/APIv1/elite_auth";

	private void install(String suffix) {
		// Must run before the activity is built; the suffix after com.draritia.android picks the
		// edition the app runs as.
		RuntimeEnvironment.getApplication().getApplicationInfo().packageName = "com.draritia.android" + suffix;
	}

	/** The "no more free" popup is showing; its image opens the pro app's market page. */
	private void assertProOffered() {
		// The idle lets the popup finish showing before it is looked up.
		idle(100);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.popupImageId).performClick();
		// Tapping the image starts a market intent for the pro package and dismisses the popup.
		assertEquals("market://details?id=com.draritia.android.pro", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void freeEditionShowsAdsAndOffersProForLockedFunctions() {
		install(".free");
		startMain();
		TextView ad = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Ad", ad.getText().toString());
		// Each of these drawer rows shows the popup instead of its screen.
		for (int position : new int[] { FRAGMENT_NEARBY, FRAGMENT_AUGMENTED, FRAGMENT_SEARCH }) {
			selectDrawer(position);
			assertProOffered();
		}
		waitUntil("flights on the map", () -> !flightsOnMap().isEmpty());
		// Selecting a flight on the map is locked as well, so the test waits for markers and then
		// picks one.
		mapFragment().selectFlightById(flightsOnMap().iterator().next());
		assertProOffered();

		selectDrawer(FRAGMENT_SETTINGS);
		SettingsFrame settings = (SettingsFrame) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		CheckBoxPreference animation = (CheckBoxPreference) settings.findPreference("pref_allow_animation");
		// Calls the preference's own onClick to toggle it as a tap would.
		ReflectionHelpers.callInstanceMethod(animation, "onClick");
		// The toggle still takes effect, checked and with ALLOW_ANIMATION true, and the popup
		// follows.
		assertTrue(animation.isChecked());
		assertTrue(AppConstants.ALLOW_ANIMATION);
		assertProOffered();
	}

	@Test
	public void proEditionIsClosedWhenTheLicenceIsRefused() {
		install(".pro");
		// Built directly, because startMain would wait for the splash to close.
		activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		waitUntil("licence answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(refusal).getMessage().toString().contains("not licensed"));
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// Confirming the refusal finishes the activity.
		assertTrue(activity.isFinishing());
	}

	/** Starts the elite edition up to its logon dialog and fills it in. */
	private AlertDialog eliteLogon(String email, String password) {
		install(".elite");
		activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		// The logon dialog is the first AlertDialog this launch shows.
		waitUntil("logon dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog logon = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) logon.findViewById(R.id.logonEmail)).setText(email);
		((EditText) logon.findViewById(R.id.logonPass)).setText(password);
		return logon;
	}

	/** An account made elite as a subscriber's is: a purchase this test allows, sent with elite_auth. */
	private String subscribedAccount(String password) throws Exception {
		// nanoTime keeps the email unique across runs against the same server.
		String email = "subscriber" + System.nanoTime() + "@draritia.example";
		// Lets the purchase succeed, so the listener receives a Purchase.
		IabHelper.setStandInPurchaseAllowed(true);
		Purchase[] bought = new Purchase[1];
		new IabHelper(RuntimeEnvironment.getApplication(), null).launchPurchaseFlow(null, "inapp_subscription1_elite", 1,
				(result, purchase) -> bought[0] = purchase);
		waitUntil("purchase", () -> bought[0] != null);
		// The receipt is the purchase token and SKU, appended to the elite_auth form.
		String receipt = "&receipt=" + bought[0].getToken() + "&product_id=" + bought[0].getSku();
		assertTrue(post(ELITE_AUTH, "email=" + email + "&password=" + password + receipt).contains("\"success\":true"));
		return email;
	}

	@Test
	public void eliteEditionLetsEliteAccountsIn() throws Exception {
		AlertDialog logon = eliteLogon(subscribedAccount("sub123"), "sub123");
		// The splash stays up behind the logon dialog until an elite login succeeds.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.customSplashId).getVisibility());
		logon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("splash closed", () -> activity.findViewById(R.id.customSplashId).getVisibility() == View.GONE);
		assertFalse(logon.isShowing());
		// Once logged in as elite, the drawer no longer offers Login.
		assertFalse(visibleDrawerRows().contains("Login"));
	}

	@Test
	public void eliteEditionRefusesFreeAccountsAndClosesOnCancel() {
		AlertDialog logon = eliteLogon("free@draritia.example", "free123");
		logon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView error = logon.findViewById(R.id.loginError);
		waitUntil("refusal", () -> error.getVisibility() == View.VISIBLE);
		// A free account is refused in the dialog itself, and the dialog stays open for another
		// try.
		assertEquals("Your account is not Elite", error.getText().toString());
		assertTrue(logon.isShowing());

		logon.findViewById(R.id.logonResetPwdId).performClick();
		// The reset link opens a dialog whose custom view holds a WebView as its first child.
		WebView page = (WebView) ((android.view.ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/reset_password.php"));

		logon.cancel();
		idle(100);
		// Cancelling the logon finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eliteSubscriptionIsBoughtThroughBillingAndRegistered() throws Exception {
		String buyer = "buyer" + System.nanoTime() + "@draritia.example";
		AlertDialog logon = eliteLogon("free@draritia.example", "free123");
		// The neutral button opens SubscriptionActivity for a result.
		logon.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil("subscription screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SubscriptionActivity.class.getName(), started.intent.getComponent().getClassName());

		SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, started.intent).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(subscription).getNextStartedActivityForResult();
		assertEquals(9030, picker.requestCode);
		// Answers the account picker with the buyer's name under KEY_ACCOUNT_NAME, the way
		// AccountManager's chooser returns it.
		shadowOf(subscription).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, buyer));
		TextView status = subscription.findViewById(R.id.subTextId);
		Button monthly = subscription.findViewById(R.id.inappBuyMonthlyId);
		// The monthly button is enabled only after the billing query has answered.
		waitUntil("billing query", () -> monthly.isEnabled());
		assertEquals("Select subscription suitable for you", status.getText().toString());

		// Purchases are refused by default, so this attempt fails and the button is enabled again.
		monthly.performClick();
		waitUntil("purchase answer", () -> status.getText().toString().startsWith("Subscription not completed"));
		assertTrue(monthly.isEnabled());

		IabHelper.setStandInPurchaseAllowed(true);
		monthly.performClick();
		// After a successful purchase the button stays disabled.
		waitUntil("purchase", () -> !monthly.isEnabled());
		// free123 is the password typed into the logon dialog, so a successful login shows the app
		// registered the buyer with it.
		String auth = "email=" + buyer + "&password=free123&device_id=x&device_name=x&device_os=Android&device_version=35";
		// Polls the server until the buyer can log in, which shows the app posted the registration
		// after the purchase.
		waitUntil("registration", () -> {
			try {
				return post(ELITE_AUTH, auth).contains("\"success\":true");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// Hands SubscriptionActivity's result back to MainActivity, which fills the buyer's email
		// into the logon field.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(subscription).getResultIntent());
		assertEquals(buyer, ((EditText) logon.findViewById(R.id.logonEmail)).getText().toString());
	}
}
