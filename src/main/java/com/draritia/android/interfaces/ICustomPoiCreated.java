/*
 * Callback that hands an implementer a view once that view has been created.
 */
package com.draritia.android.interfaces;

import android.view.View;

public interface ICustomPoiCreated {

	public void onPoiViewCreated(View viewCreated);
}
