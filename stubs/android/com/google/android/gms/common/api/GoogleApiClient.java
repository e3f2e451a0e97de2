// Stand-in for Google Play services: a client that signs in with a Google account on the device, written for this project.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() signs in with the default account if one was chosen, else with the device's first
 * "com.google" account; with none it fails with SIGN_IN_REQUIRED and no resolution. Outcomes
 * are posted to the main looper.
 */
public class GoogleApiClient {

	private static final String TAG = "GoogleApiClientStandIn";
	private static final String ACCOUNT_TYPE = "com.google";

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting;
	private volatile boolean connected;
	private volatile String defaultAccount;
	private volatile String accountName;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(this::finishConnect);
	}

	/** Drops the connection and any pending outcome; the default account is kept. */
	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
		connecting = false;
		connected = false;
		accountName = null;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * Stand-in hook for Plus.AccountApi: the signed-in account's name, null while not connected.
	 */
	public String getAccountName() {
		return connected ? accountName : null;
	}

	/**
	 * Stand-in hook for Plus.AccountApi: forgets the default account, so the next connect picks
	 * from the device's accounts again.
	 */
	public void clearDefaultAccount() {
		defaultAccount = null;
	}

	private void finishConnect() {
		connecting = false;
		String chosen = defaultAccount;
		if (chosen == null) {
			Account[] accounts = googleAccounts();
			if (accounts.length > 0) {
				chosen = accounts[0].name;
			}
		}
		if (chosen == null) {
			Log.i(TAG, "no Google account on the device");
			ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
			for (OnConnectionFailedListener listener : failedListeners) {
				listener.onConnectionFailed(result);
			}
			return;
		}
		defaultAccount = chosen;
		accountName = chosen;
		connected = true;
		for (ConnectionCallbacks callbacks : connectionCallbacks) {
			callbacks.onConnected(null);
		}
	}

	private Account[] googleAccounts() {
		try {
			return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		} catch (SecurityException e) {
			Log.w(TAG, "accounts not readable: " + e.getMessage());
			return new Account[0];
		}
	}

	public static final class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/** The stand-in offers every API and scope. */
		public Builder addApi(Api api) {
			return this;
		}

		/**
		 * The scope is ignored here, as if it were always granted.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
