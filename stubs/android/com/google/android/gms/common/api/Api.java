// Stand-in for Google Play services: names an API a client can use, written for this project.
package com.google.android.gms.common.api;

public final class Api {
}
