/*
 * Robolectric tests that drive the account dialogs from the navigation drawer and the settings
 * screen against the FlightServer that AppTest starts. Each test starts MainActivity, types into
 * dialog fields and clicks buttons. It then polls with waitUntil, because server replies arrive
 * from other threads. Results are checked through the static AppConstants.USER_ACCOUNT_TYPE, the
 * drawer's first row, stored AppSettings and direct POSTs to the auth endpoint.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_COVERAGE;
import static com.draritia.android.utils.AppConstants.FRAGMENT_FEEDBACK;
import static com.draritia.android.utils.AppConstants.FRAGMENT_LOGIN;
import static com.draritia.android.utils.AppConstants.FRAGMENT_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppConstants.AccountTypeEnum;
import com.draritia.android.utils.AppSettings;
import com.facebook.Session;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, sign-up, logout, social sign-in, the settings account entry, feedback and coverage. */
public class AccountTest extends AppTest {

	/**
	 * Shared by every test in the class; together with nanoTime it keeps emails unique across runs
	 * against the same server, which refuses a sign-up for an email it already has.
	 */
	private static int serial;

	private static String uniqueEmail(String name) {
		// uniqueEmail("new") gives new1.<nanoTime>@test.example on the first call.
		return name + (++serial) + "." + System.nanoTime() + "@test.example";
	}

	/** Taps a drawer row and returns the dialog it shows. */
	private AlertDialog drawerDialog(int position) {
		// selectDrawer idles the main looper, so the dialog is already shown when
		// getLatestAlertDialog reads it.
		selectDrawer(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets posted work run, such as the dialog closing or the next dialog opening.
		idle(100);
	}

	private void tap(AlertDialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle(100);
	}

	private static String shownError(AlertDialog dialog) {
		TextView error = dialog.findViewById(R.id.loginErrorId);
		// Returns null while the label is hidden, so tests can poll for a non-null value as the
		// sign that a reply arrived.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
	}

	private static CharSequence fieldError(AlertDialog dialog, int id) {
		// getError holds the message that the form's own validation set on that field.
		return ((EditText) dialog.findViewById(id)).getError();
	}

	/** From the login dialog, Sign up: the create-account dialog. */
	private AlertDialog openSignUp() {
		AlertDialog login = drawerDialog(FRAGMENT_LOGIN);
		// The login dialog's neutral button leads to sign-up; the login dialog must close and the
		// newest dialog must be the create form.
		click(login, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(login.isShowing());
		assertEquals("Create", create.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return create;
	}

	private static boolean serverAccepts(String email, String password) throws Exception {
		// Asks the server directly whether the credentials log in; URL-encoding keeps characters
		// such as + and & in a password from breaking the form body.
		return new JSONObject(post("http://accounts.example/APIv1/auth", "u=" + URLEncoder.encode(email, "UTF-8")
				+ "&p=" + URLEncoder.encode(password, "UTF-8"))).getBoolean("success");
	}

	@Test
	public void loginShowsServerErrorThenLogsInAndOut() {
		startMain();
		AlertDialog login = drawerDialog(FRAGMENT_LOGIN);
		type(login, R.id.loginEmailId, "free@draritia.example");
		type(login, R.id.loginPasswordId, "wrong");
		click(login, DialogInterface.BUTTON_POSITIVE);
		// After a wrong password the dialog stays open and shows the server's text, which reaches
		// it asynchronously.
		waitUntil("login error", () -> shownError(login) != null);
		assertEquals("Wrong email or password", shownError(login));
		assertTrue(login.isShowing());

		// A retry in the same dialog succeeds, so a failed attempt doesn't block the next one.
		type(login, R.id.loginPasswordId, "free123");
		click(login, DialogInterface.BUTTON_POSITIVE);
		waitUntil("login dialog closed", () -> !login.isShowing());
		assertEquals(AccountTypeEnum.AT_FREE, AppConstants.USER_ACCOUNT_TYPE);
		// The drawer's first row switches between Login and Logout with the account state.
		assertEquals("Logout", visibleDrawerRows().get(0));
		AppSettings settings = new AppSettings(activity);
		assertEquals("free@draritia.example", settings.getLoginEmail());
		assertEquals("free123", settings.getLoginPassword());

		// When logged in, the same drawer row opens a confirmation instead of the login form.
		AlertDialog logout = drawerDialog(FRAGMENT_LOGIN);
		assertEquals("Do you really want to logout?", shadowOf(logout).getMessage().toString());
		click(logout, DialogInterface.BUTTON_POSITIVE);
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("Login", visibleDrawerRows().get(0));
		// Only the stored password is asserted cleared; the email isn't checked here.
		assertNull(new AppSettings(activity).getLoginPassword());
	}

	@Test
	public void signUpChecksPasswordsCreatesAccountOnceAndItLogsIn() throws Exception {
		String email = uniqueEmail("new");
		startMain();
		AlertDialog create = openSignUp();
		type(create, R.id.loginEmailId, email);
		type(create, R.id.loginPasswordId, "pw+1&2");
		type(create, R.id.loginPasswordConfirmId, "pw2");
		click(create, DialogInterface.BUTTON_POSITIVE);
		// The mismatch is caught without waiting, and serverAccepts confirms that nothing reached
		// the server.
		assertEquals("Password not match", shownError(create));
		assertFalse(serverAccepts(email, "pw+1&2"));

		type(create, R.id.loginPasswordConfirmId, "pw+1&2");
		click(create, DialogInterface.BUTTON_POSITIVE);
		waitUntil("account created", () -> !create.isShowing());
		// The server account has the password exactly as typed, with + and & kept intact.
		assertTrue(serverAccepts(email, "pw+1&2"));
		assertEquals(AccountTypeEnum.AT_FREE, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("Logout", visibleDrawerRows().get(0));
		assertEquals(email, new AppSettings(activity).getLoginEmail());
		// Logs out through the confirmation, so the next sign-up starts from a guest state.
		click(drawerDialog(FRAGMENT_LOGIN), DialogInterface.BUTTON_POSITIVE);

		// the same email again: the server's refusal is shown and nobody is logged in
		AlertDialog again = openSignUp();
		type(again, R.id.loginEmailId, email);
		type(again, R.id.loginPasswordId, "other");
		type(again, R.id.loginPasswordConfirmId, "other");
		click(again, DialogInterface.BUTTON_POSITIVE);
		waitUntil("sign-up refused", () -> shownError(again) != null);
		assertEquals("An account with this email already exists", shownError(again));
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		// cancel closes the refused form, so the login dialog opened next is the latest one.
		again.cancel();

		// The first password still works, so the refused second sign-up left the account
		// unchanged.
		AlertDialog login = drawerDialog(FRAGMENT_LOGIN);
		type(login, R.id.loginEmailId, email);
		type(login, R.id.loginPasswordId, "pw+1&2");
		click(login, DialogInterface.BUTTON_POSITIVE);
		waitUntil("logged in", () -> !login.isShowing());
		assertEquals(AccountTypeEnum.AT_FREE, AppConstants.USER_ACCOUNT_TYPE);
	}

	@Test
	public void googleAccountSignsUpAndLogsInAfterLoginError() throws Exception {
		String google = uniqueEmail("google");
		// Puts a Google account on the shadow AccountManager; the later serverAccepts check shows
		// the app signed up with this account's name.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(google, "com.google"));
		startMain();
		AlertDialog create = openSignUp();
		tap(create, R.id.sign_in_button);
		waitUntil("social sign-up sent", () -> !create.isShowing());
		// Social sign-up registers the account email with the fixed MainActivity.SOCIAL_PASSWORD.
		assertTrue(serverAccepts(google, MainActivity.SOCIAL_PASSWORD));

		AlertDialog login = drawerDialog(FRAGMENT_LOGIN);
		// In the plain login dialog the Google button stays hidden until a login fails.
		assertEquals(View.GONE, login.findViewById(R.id.sign_in_button).getVisibility());
		type(login, R.id.loginEmailId, "free@draritia.example");
		type(login, R.id.loginPasswordId, "wrong");
		click(login, DialogInterface.BUTTON_POSITIVE);
		waitUntil("Google button after error", () -> login.findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE);
		// The Google login ignores the typed credentials and uses the Google account that now
		// exists on the server.
		tap(login, R.id.sign_in_button);
		waitUntil("Google login", () -> !login.isShowing());
		assertEquals(AccountTypeEnum.AT_FREE, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("Logout", visibleDrawerRows().get(0));
	}

	@Test
	public void facebookUserSignsUp() throws Exception {
		String facebook = uniqueEmail("facebook");
		// Gives the Facebook session a user email; AppTest resets it to null before each test.
		Session.setStandInUser(facebook);
		startMain();
		AlertDialog create = openSignUp();
		tap(create, R.id.authButton);
		waitUntil("social sign-up sent", () -> !create.isShowing());
		assertTrue(serverAccepts(facebook, MainActivity.SOCIAL_PASSWORD));
	}

	@Test
	public void socialSignInWithoutUserSendsNothing() throws Exception {
		startMain();
		AlertDialog create = openSignUp();
		tap(create, R.id.sign_in_button);
		tap(create, R.id.authButton);
		// With no condition to wait on, 20 rounds give any background request 2 s of looper time
		// and 400 ms of real time to show itself.
		for (int i = 0; i < 20; i++) {
			idle(100);
			Thread.sleep(20);
		}
		// a request would have shown the progress dialog over the form
		assertSame(create, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(create.isShowing());
		// No error either, so neither button reached the server.
		assertNull(shownError(create));
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
	}

	@Test
	public void settingsAccountEntryLinksAndUnlinks() {
		startMain();
		selectDrawer(FRAGMENT_SETTINGS);
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		DialogPreference entry = (DialogPreference) settings.findPreference(AppSettings.PREF_LOGIN_DIALOG);
		ListView list = settings.getView().findViewById(android.R.id.list);
		// Finds the entry's row in the list, so the click goes through the same path as a user's
		// tap.
		int row = 0;
		while (list.getAdapter().getItem(row) != entry) {
			row++;
		}
		assertEquals("Not linked", entry.getSummary().toString());

		list.performItemClick(null, row, row);
		AlertDialog link = (AlertDialog) entry.getDialog();
		// While not linked, the entry's dialog offers Link.
		assertEquals("Link", link.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		type(link, R.id.loginEmailId, "free@draritia.example");
		type(link, R.id.loginPasswordId, "wrong");
		click(link, DialogInterface.BUTTON_POSITIVE);
		waitUntil("link error", () -> shownError(link) != null);
		assertEquals("Wrong email or password", shownError(link));
		type(link, R.id.loginPasswordId, "free123");
		click(link, DialogInterface.BUTTON_POSITIVE);
		waitUntil("linked", () -> !link.isShowing());
		assertEquals(AccountTypeEnum.AT_FREE, AppConstants.USER_ACCOUNT_TYPE);
		// The entry's summary follows the account type.
		assertEquals("Free Account", entry.getSummary().toString());
		assertEquals("free123", new AppSettings(activity).getLoginPassword());

		list.performItemClick(null, row, row);
		AlertDialog unlink = (AlertDialog) entry.getDialog();
		// While linked, the same entry offers Unlink, and it takes effect without waiting for any
		// reply.
		assertEquals("Unlink", unlink.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(unlink, DialogInterface.BUTTON_POSITIVE);
		assertFalse(unlink.isShowing());
		assertEquals(AccountTypeEnum.AT_NOT_LINKED, AppConstants.USER_ACCOUNT_TYPE);
		assertEquals("Not linked", entry.getSummary().toString());
		assertNull(new AppSettings(activity).getLoginPassword());

		// closed with back while the link request runs: the late reply still links
		list.performItemClick(null, row, row);
		AlertDialog closed = (AlertDialog) entry.getDialog();
		type(closed, R.id.loginPasswordId, "free123");
		// The click starts the request and cancel closes the dialog at once, before any reply can
		// be handled.
		closed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		closed.cancel();
		waitUntil("linked after close", () -> AppConstants.USER_ACCOUNT_TYPE == AccountTypeEnum.AT_FREE);
		// The extra idle lets the work that follows the account change finish before the stored
		// password is read.
		idle(100);
		assertEquals("free123", new AppSettings(activity).getLoginPassword());

		// opened again and closed with back: the stored value stays
		boolean stored = entry.getSharedPreferences().getBoolean(AppSettings.PREF_LOGIN_DIALOG, true);
		list.performItemClick(null, row, row);
		entry.getDialog().cancel();
		idle(100);
		assertEquals(stored, entry.getSharedPreferences().getBoolean(AppSettings.PREF_LOGIN_DIALOG, true));
	}

	@Test
	public void feedbackRefusesEmptyFieldsThenSendsAndThanks() {
		startMain();
		AlertDialog form = drawerDialog(FRAGMENT_FEEDBACK);
		// Fields are checked in the order name, email, comment; each click reports only the first
		// empty one and keeps the form open.
		click(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter your name", fieldError(form, R.id.feedbackNameId).toString());
		type(form, R.id.feedbackNameId, "Ann");
		click(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter your email", fieldError(form, R.id.feedbackEmailId).toString());
		type(form, R.id.feedbackEmailId, "ann@test.example");
		click(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter your comment", fieldError(form, R.id.feedbackCommentId).toString());
		assertTrue(form.isShowing());

		type(form, R.id.feedbackCommentId, "Fine app");
		click(form, DialogInterface.BUTTON_POSITIVE);
		// The toast appears only after the send finishes on another thread, so it is polled for.
		waitUntil("thanks", () -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isShowing());
	}

	@Test
	public void coverageAsksGuestToLoginThenSends() {
		startMain();
		AlertDialog ask = drawerDialog(FRAGMENT_COVERAGE);
		// As a guest, the coverage row asks for a login first; its positive button opens the login
		// dialog.
		assertEquals("To use this option you have to login first", shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign up", login.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		type(login, R.id.loginEmailId, "free@draritia.example");
		type(login, R.id.loginPasswordId, "free123");
		click(login, DialogInterface.BUTTON_POSITIVE);
		waitUntil("logged in", () -> !login.isShowing());

		// Once logged in, the same row opens the request form.
		AlertDialog form = drawerDialog(FRAGMENT_COVERAGE);
		click(form, DialogInterface.BUTTON_POSITIVE);
		// Only the name error is asserted for the empty form; city and country are then filled
		// before sending.
		assertEquals("Please enter your name", fieldError(form, R.id.coverageNameId).toString());
		type(form, R.id.coverageNameId, "Eli");
		type(form, R.id.coverageCityId, "Leeds");
		type(form, R.id.coverageCountryId, "United Kingdom");
		click(form, DialogInterface.BUTTON_POSITIVE);
		waitUntil("coverage sent", () -> !form.isShowing());
		assertEquals("Coverage request sent, thank you!", ShadowToast.getTextOfLatestToast());
	}
}
