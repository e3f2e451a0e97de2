/*
 * Callback reporting which drawer item was selected, identified by its position.
 */
package com.draritia.android.interfaces;

public interface IDrawerItemSelect {
    void onItemSelected(int position);
}
