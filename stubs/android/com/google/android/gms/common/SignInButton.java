// Stand-in for Google Play services: the Google sign-in button, written for this project.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public SignInButton(Context context) {
		super(context);
		setText("Sign in with Google");
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Sign in with Google");
	}
}
