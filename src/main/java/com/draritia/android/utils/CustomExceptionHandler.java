/*
 * Logs the full stack trace of any uncaught exception, then passes it on to whichever handler was
 * the default when this one was built, so the platform's usual crash handling still happens.
 * installHandler checks the current default's type, so repeated calls do not chain several
 * instances.
 */
package com.draritia.android.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		Logger.debug("UEX", result.toString());
		printWriter.close();
		defaultUEH.uncaughtException(t, e);
	}

	public CustomExceptionHandler() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void installHandler() {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Logger.debug("RB", "CustomExceptionHandler installed");
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
	}
}
