/*
 * A checked exception that carries only a message.
 */
package com.draritia.android.utils;

/**
 * Raised when a session reply carries no token.
 */
public class TokenException extends Exception {

	public TokenException(String message) {
		super(message);
	}
}
