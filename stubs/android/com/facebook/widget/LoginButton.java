// Stand-in for the Facebook Android SDK: the Facebook login button, written for this project.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

/**
 * Unlike the SDK's button, clicking it starts no login.
 */
public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
		setText("Log in with Facebook");
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
	}

	/** The stand-in user grants every permission. */
	public void setReadPermissions(List<String> permissions) {
	}
}
