/*
 * Stand-in for the Google Maps SDK (stubs/maps): the real SDK draws its map through the Google Play
 * services app, which no machine here has. Only the members that the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
