/*
 * Click handler that recenters the activity's map view on the coordinate fixed at construction, so
 * every click makes the same move.
 */
package app.ui.map;

import android.view.View;

import lt.meldevan.busai.CityMapActivity;

import org.mapsforge.core.model.LatLong;

public final class CityMapCenterListener implements View.OnClickListener {
    public final CityMapActivity activity;
    public final LatLong point;

    public CityMapCenterListener(CityMapActivity activity, LatLong point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View view) {
        this.activity.mapView.setCenter(this.point);
    }
}
