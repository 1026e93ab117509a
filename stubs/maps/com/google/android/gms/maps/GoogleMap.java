/*
 * Stand-in for the Google Maps SDK (stubs/maps): no tiles and no renderer. It keeps the markers and
 * the camera target, shows each marker as its icon in the map fragment's view (its title as content
 * description), and hands a tap on one to the marker-click listener.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {

    private final Map<Marker, MarkerOptions> mMarkers = new LinkedHashMap<Marker, MarkerOptions>();
    private OnMarkerClickListener mOnMarkerClickListener;
    private CameraPosition mCameraPosition;

    /**
     * The map fragment's view, null until the fragment has created it.
     */
    private ViewGroup mSurface;

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * No location layer is drawn here.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void clear() {
        mMarkers.clear();
        if (mSurface != null) {
            mSurface.removeAllViews();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        mMarkers.put(marker, options);
        if (mSurface != null) {
            show(marker, options);
        }
        return marker;
    }

    /**
     * Called by the map fragment with its new view: the markers added so far are shown in it.
     */
    void attach(ViewGroup surface) {
        mSurface = surface;
        for (Map.Entry<Marker, MarkerOptions> entry : mMarkers.entrySet()) {
            show(entry.getKey(), entry.getValue());
        }
    }

    private void show(final Marker marker, MarkerOptions options) {
        ImageView view = new ImageView(mSurface.getContext());
        view.setImageBitmap(options.getIcon().getBitmap());
        view.setContentDescription(options.getTitle());
        view.setTag(marker);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        mSurface.addView(view);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }
}
