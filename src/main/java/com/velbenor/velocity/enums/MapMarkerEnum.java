package com.velbenor.velocity.enums;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.StationsActivity;

/**
 * Define the different station bitmap apply on the station representation in a map
 */
public enum MapMarkerEnum {
    /**
     * Every constant's bitmap is loaded and scaled when the enum class is first used, and then
     * kept for the life of the process.
     */
    STATION_FULL(R.drawable.station_full),
    STATION_EMPTY(R.drawable.station_empty),
    STATION_CLOSED(R.drawable.station_closed),
    STATION_06(R.drawable.station_06),
    STATION_12(R.drawable.station_12),
    STATION_18(R.drawable.station_18),
    STATION_25(R.drawable.station_25),
    STATION_31(R.drawable.station_31),
    STATION_37(R.drawable.station_37),
    STATION_43(R.drawable.station_43),
    STATION_50(R.drawable.station_50),
    STATION_56(R.drawable.station_56),
    STATION_62(R.drawable.station_62),
    STATION_68(R.drawable.station_68),
    STATION_75(R.drawable.station_75),
    STATION_81(R.drawable.station_81),
    STATION_87(R.drawable.station_87),
    STATION_93(R.drawable.station_93);

    /**
     * The Bitmap instance of the current enum
     */
    private Bitmap marker = null;

    /**
     * Constructor of MapMarkerEnum
     * Retrieve the image from the project resources and create
     * the marker bitmap in the defined size.
     *
     * @param drawableResId the resId of the associated image
     */
    private MapMarkerEnum(int drawableResId) {
        // Resources come from StationsActivity's static context, so that context must already be
        // set before any constant is first touched.
        Resources resources = StationsActivity.getContext().getResources();

        //Compute image size
        int pxWitdh =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, resources.getDisplayMetrics());
        // The 32 x 53 dp marker size is converted at the screen density and truncated, e.g. 64 x
        // 106 px at density 2.0.
        int pxHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, resources.getDisplayMetrics());

        //Get the image from resid
        BitmapDrawable d = (BitmapDrawable) resources.getDrawable(drawableResId);
        // The filter flag is false, so scaling is nearest-neighbour and unfiltered.
        marker = Bitmap.createScaledBitmap(d.getBitmap(), pxWitdh, pxHeight, false);

    }

    /**
     * Retrieve the Bitmap instance of the current enum
     * @return the bitmap corresponding to the marker of the maps station
     * the marker is used to represent the station in the google map api
     */
    public BitmapDescriptor getMarker() {
        // Each call wraps the same shared bitmap in a new descriptor.
        return BitmapDescriptorFactory.fromBitmap(marker);
    }
}
