// Stand-in for Play services' API handle: a plain marker, used only as the type of LocationServices.API.
package com.google.android.gms.common.api;

public class Api {
}
