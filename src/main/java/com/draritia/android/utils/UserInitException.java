/*
 * Carries the server's refusal text as a checked exception, so callers must catch or declare it.
 */
package com.draritia.android.utils;

/**
 * Raised when the server refuses a login or sign-up; the message is the server's error text.
 */
public class UserInitException extends Exception {

	public UserInitException(String message) {
		super(message);
	}
}
