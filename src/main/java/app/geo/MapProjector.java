/*
 * Converts between geographic coordinates and pixel offsets inside a mapsforge MapView, using
 * Mercator pixel space at the current zoom level and the display's tile size. Both methods find
 * the world-pixel position of the view's top-left corner: they project the center position and
 * subtract half the view's width and height. They then add the screen offset to that corner, or
 * subtract the corner from a projected point. screenToGeo reads the frame buffer's position while
 * geoToScreen reads the view position, so the two are exact inverses only while those positions
 * agree.
 */
package app.geo;

import org.mapsforge.map.view.MapView;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;

import org.mapsforge.core.util.MercatorProjection;

public final class MapProjector {
    /**
     * Read on every call, so results follow the view's current size, zoom and center.
     */
    public final MapView mapView;

    public MapProjector(MapView map) {
        this.mapView = map;
    }

    // Converts a pixel offset on the view into coordinates, relative to the frame buffer's position.
    public final LatLong screenToGeo(double screenX, double screenY) {
        MapView map = this.mapView;
        // A view that is not yet laid out has zero width or height, so there is no screen frame to
        // measure against and null is returned.
        if (map.getWidth() <= 0 || map.getHeight() <= 0) {
            return null;
        }
        MapPosition mapPos = map.getModel().frameBufferModel.getMapPosition();
        if (mapPos == null) {
            return null;
        }
        int tileSize = map.getModel().displayModel.getTileSize();
        // Width of the whole world in pixels at this zoom; with 256-pixel tiles at zoom 10 it is
        // 256 × 2^10 = 262144.
        long mapSize = MercatorProjection.getMapSize(mapPos.zoomLevel, tileSize);
        LatLong latlong = mapPos.latLong;
        double pixelX = MercatorProjection.longitudeToPixelX(latlong.longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(latlong.latitude, mapSize);
        // Halving by shift; with a center pixel x of 1000 and a 480-pixel-wide view the left edge
        // is world pixel 760, so screen x 100 maps to world pixel 860.
        double leftX = pixelX - (map.getWidth() >> 1);
        double topY = pixelY - (map.getHeight() >> 1);
        // Any exception from the pixel-to-coordinate conversion gives null instead of reaching the
        // caller.
        try {
            return new LatLong(MercatorProjection.pixelYToLatitude(topY + screenY, mapSize),
                    MercatorProjection.pixelXToLongitude(leftX + screenX, mapSize));
        } catch (Exception ex) {
            return null;
        }
    }

    public final Point geoToScreen(LatLong pos) {
        if (pos == null) {
            return null;
        }
        MapView map = this.mapView;
        // The same zero-size guard as screenToGeo, so neither method divides the view when it has
        // no area.
        if (map.getWidth() <= 0 || map.getHeight() <= 0) {
            return null;
        }
        MapPosition mapPos = map.getModel().mapViewPosition.getMapPosition();
        int tileSize = map.getModel().displayModel.getTileSize();
        long mapSize = MercatorProjection.getMapSize(mapPos.zoomLevel, tileSize);
        LatLong latlong = mapPos.latLong;
        double pixelX = MercatorProjection.longitudeToPixelX(latlong.longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(latlong.latitude, mapSize);
        double leftX = pixelX - (map.getWidth() >> 1);
        double topY = pixelY - (map.getHeight() >> 1);
        // The casts truncate toward zero, so a point 0.7 pixels left of the view edge gives x 0,
        // not -1.
        return new Point((int) (MercatorProjection.longitudeToPixelX(pos.longitude, mapSize) - leftX),
                (int) (MercatorProjection.latitudeToPixelY(pos.latitude, mapSize) - topY));
    }
}
