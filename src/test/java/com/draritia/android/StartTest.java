/*
 * Starts MainActivity once and checks the drawer rows in order, that the map fragment is added
 * with its map ready, and that the action bar is showing.
 */
package com.draritia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startsWithDrawerAndMap() {
		startMain();
		assertEquals(Arrays.asList("Login", "Nearby Aircraft", "SkyView", "Share", "Feedback", "Settings",
				"Coverage Area", "About", "Shop"), visibleDrawerRows());
		assertTrue(mapFragment().isAdded());
		assertTrue(mapFragment().isMapReady());
		assertTrue(activity.getActionBar().isShowing());
	}
}
