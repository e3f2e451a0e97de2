// Stand-in for Google Play services: names an OAuth scope, written for this project.
package com.google.android.gms.common.api;

public final class Scope {
}
