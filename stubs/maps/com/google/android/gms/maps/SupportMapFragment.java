/*
 * Stand-in for the Google Maps SDK (stubs/maps): a support Fragment whose view lays the map's markers
 * out plainly, each at its place inside the markers' bounding box, with no tiles and no projection.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        mMap.attach(surface);
        return surface;
    }

    /**
     * Calls back on the main thread once the map is ready, as the real one does.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * Places each marker view (tagged with its Marker) by longitude across and latitude down.
     */
    static class MapSurface extends ViewGroup {

        MapSurface(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
            for (int i = 0; i < getChildCount(); i++) {
                LatLng position = ((Marker) getChildAt(i).getTag()).getPosition();
                minLat = Math.min(minLat, position.latitude);
                maxLat = Math.max(maxLat, position.latitude);
                minLng = Math.min(minLng, position.longitude);
                maxLng = Math.max(maxLng, position.longitude);
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LatLng position = ((Marker) child.getTag()).getPosition();
                double across = maxLng > minLng ? (position.longitude - minLng) / (maxLng - minLng) : 0.5;
                double down = maxLat > minLat ? (maxLat - position.latitude) / (maxLat - minLat) : 0.5;
                int x = (int) (across * (r - l - child.getMeasuredWidth()));
                int y = (int) (down * (b - t - child.getMeasuredHeight()));
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }
}
