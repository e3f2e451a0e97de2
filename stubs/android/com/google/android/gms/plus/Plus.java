// Stand-in for the Google+ API: its API token, login scope and account calls, written for this project.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api();

	public static final Scope SCOPE_PLUS_LOGIN = new Scope();

	public static final Account AccountApi = new Account() {
		@Override
		public void clearDefaultAccount(GoogleApiClient client) {
			client.clearDefaultAccount();
		}

		@Override
		public String getAccountName(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient must be connected.");
			}
			return client.getAccountName();
		}
	};

	private Plus() {
	}
}
