// Stand-in for the Google+ API: account calls on a signed-in client, written for this project.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

	void clearDefaultAccount(GoogleApiClient client);

	String getAccountName(GoogleApiClient client);
}
