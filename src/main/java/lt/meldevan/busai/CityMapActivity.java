/*
 * Shows an offline mapsforge map of the city and, depending on the launching intent, one stop or
 * every stop of a route on it. onCreate copies the map file from the app's assets to internal
 * storage when it is absent or when the stored "mapVersion" preference differs from the resource
 * value, then builds a tile renderer layer centred on the file's bounds. If the copy fails, it
 * shows an error dialog instead. Markers are added on the first window focus, which needs the
 * mapView that onCreate set. StopMarker taps swap the static stopMarker and stopFocusMarker
 * bitmaps, and those are assigned only when a route is shown.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;
import app.ui.map.CityMapCenterListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lt.meldevan.busaivilnius.R;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class CityMapActivity extends Activity {

	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	/**
	 * Set in onCreate from a string resource plus ".map"; the same name is used for the asset and
	 * for the copy in the app's files directory.
	 */
	public static String mapFileName;
	/**
	 * Compared with the "mapVersion" preference to decide whether the stored map file is stale.
	 */
	public int mapVersion;
	public MapView mapView;
	/**
	 * The route marker currently drawn with the focus bitmap, or null when none is selected.
	 */
	public StopMarker selectedStop = null;
	/**
	 * Stays null until the first window focus with a map, so it also marks that the markers were
	 * already added.
	 */
	public RelativeLayout stopInfoView;
	/**
	 * Shared by every StopMarker; assigned only in the route branch of onWindowFocusChanged.
	 */
	public static Bitmap stopMarker, stopFocusMarker;
	public TransitDatabase database;
	/**
	 * Shown in the error dialog; replaced by not_enough_free_space when the copy throws an
	 * IOException.
	 */
	public int errorMessageId = R.string.map_error;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HomeActivity.applyLanguage(this);

		mapFileName = getResources().getString(R.string.city_filename) + ".map";
		mapVersion = getResources().getInteger(R.integer.map_version);

		// Copy map file
		boolean success = false;

		File path = getApplicationContext().getFilesDir();
		File file = new File(path, mapFileName);

		// we need to check the map version to see if we need to copy a new
		// map file
		if (!file.exists()
				|| (PreferenceManager.getDefaultSharedPreferences(this).getInt("mapVersion", 0) != mapVersion)) {
			// The copy runs when the file is missing or the stored version differs; a
			// never-written preference reads as 0, so raising map_version forces a fresh copy on
			// the next launch.
			try {
				// If the directory is missing and cannot be created, success stays false and the
				// dialog shows the default map_error.
				if (path.exists() || path.mkdirs()) {
					AssetManager assets = getAssets();
					OutputStream os = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int nBytes;

					InputStream input = assets.open(mapFileName);
					// read returns -1 at end of stream, and only nBytes are written, so a final
					// partial chunk is not padded with stale buffer bytes.
					while ((nBytes = input.read(buffer)) != -1) {
						os.write(buffer, 0, nBytes);
					}
					input.close();
					os.flush();
					os.close();
					success = true;
					// The version is stored only after a complete copy, so a copy that throws
					// partway leaves the old value and is retried on the next launch.
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mapVersion", mapVersion).commit();
				}
			} catch (IOException e) {
				// Any IOException, including one from opening the asset, is reported as lack of
				// free space; other exceptions keep map_error.
				errorMessageId = R.string.not_enough_free_space;
			} catch (Exception e) {
				// unexpected error
			}
		} else {
			success = true;
		}

		if (success) {
			Application application = getApplication();
			// This has to be created before the layout inflates the MapView and before any marker
			// bitmaps are built. onDestroy releases its resource bitmaps.
			AndroidGraphicFactory.createInstance(application);
			setContentView(R.layout.actionbar_mapview);

			mapView = (MapView) findViewById(R.id.mapView);

			actionBar.setupTitle(getString(R.string.city_name), true);
			// Exceptions while configuring the map are only printed; the activity stays open with
			// whatever was set before the failure.
			try {
				// enable touch and move controls
				this.mapView.setClickable(true);

				// enable scale bar
				this.mapView.getMapScaleBar().setVisible(true);

				// enable zoom controls
				this.mapView.setBuiltInZoomControls(true);

				TileCache cache;
				// The cache uses the display's tile size, a screen ratio of 1 and the frame
				// buffer's overdraw factor.
				cache = AndroidUtil.createTileCache(this, "mapcache", this.mapView
						.getModel().displayModel.getTileSize(), 1f, this.mapView.getModel().frameBufferModel
						.getOverdrawFactor());

				MapFile mapFile = new MapFile(file);

				TileRendererLayer mapDatabaseRenderer = new TileRendererLayer(cache,
						mapFile, this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
				mapDatabaseRenderer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
				// add the renderer layer to the map
				this.mapView.getLayerManager().getLayers().add(mapDatabaseRenderer);

				// Centre is the midpoint of the file's bounding box; for latitudes 54.5 to 54.9
				// this gives 54.7.
				this.mapView
						.setCenter(new LatLong(mapFile.boundingBox().minLatitude
								+ (mapFile.boundingBox().maxLatitude - mapFile.boundingBox().minLatitude)
								/ 2, mapFile.boundingBox().minLongitude
								+ (mapFile.boundingBox().maxLongitude - mapFile.boundingBox().minLongitude)
								/ 2));
				this.mapView.setZoomLevel((byte) 12);
				// The user cannot zoom out below level 11, one level under the starting 12.
				this.mapView.setZoomLevelMin((byte) 11);

				// limit the map to the bounding box of the map file
				IMapViewPosition mapViewPosition = this.mapView.getModel().mapViewPosition;
				// Keeps panning within the map file's bounds.
				mapViewPosition.setMapLimit(mapFile.boundingBox());

				// This overrides the setVisible(true) above; with the default false the scale bar
				// is hidden unless the preference is set.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// show the scale bar if the user has set it in preferences
				this.mapView.getMapScaleBar().setVisible(
						prefs.getBoolean("map_display_scalebar", false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The dialog's only button closes the activity.
			new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(errorMessageId)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialogInterface, int i) {
									finish();
								}
							}).show();
		}
	}

	@Override
	public final void onDestroy() {
		// the map view is not created when copying the map file failed
		if (this.mapView != null) {
			this.mapView.destroyAll();
		}
		// Clears the graphic factory's cached resource bitmaps, even when no map view was built.
		AndroidGraphicFactory.clearResourceMemoryCache();
		super.onDestroy();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The markers are added on the first gain of focus only, which sets stopInfoView; there is
		// no map to add them to when copying the map file failed.
		if (hasFocus && mapView != null && stopInfoView == null) {
			stopInfoView = (RelativeLayout) findViewById(R.id.stopInfoView);
			// stop
			if (getIntent().hasExtra("stopID")) {

				// Only the first row matching this sid is read.
				String stopID = getIntent().getExtras().getString("stopID");

				database = new TransitDatabase(getApplicationContext());
				database.open();

				Cursor c = database.database.query("tbl_stops", new String[] {
						"_id", "lat", "lng", "name", "street", "city" }, "sid=?",
						new String[] { stopID }, null, null, null);

				c.moveToFirst();

				LatLong ll = new LatLong(
						c.getDouble(c.getColumnIndexOrThrow("lat")),
						c.getDouble(c.getColumnIndexOrThrow("lng")));

				String stopName = c.getString(c
						.getColumnIndexOrThrow("name"));
				String stopDetails = c.getString(c
						.getColumnIndexOrThrow("street"))
						+ ", "
						+ c.getString(c
								.getColumnIndexOrThrow("city"));

				c.close();
				database.close();

				// This local shadows the static field of the same name, so showing a single stop
				// leaves the bitmaps shared by StopMarker unset.
				Bitmap stopFocusMarker;
				// Context.getDrawable(int) exists from API 21; older versions go through
				// Resources.getDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					stopFocusMarker = AndroidGraphicFactory.convertToBitmap(getDrawable(R.drawable.marker_stop_focus));
				} else {
					Drawable d = getResources().getDrawable(
							R.drawable.marker_stop_focus);
					stopFocusMarker = AndroidGraphicFactory.convertToBitmap(d);
				}

				// The negative vertical offset of half the bitmap height lifts the image so its
				// bottom edge sits on the stop; a 40 px bitmap is moved up 20 px.
				Marker marker = new Marker(ll, stopFocusMarker, 0,
						-(stopFocusMarker.getHeight() / 2));
				mapView.getLayerManager().getLayers().add(marker);

				mapView.setCenter(ll);
				// Zooms closer than the default 12 so the single stop is seen in detail.
				mapView.setZoomLevel((byte) 15);

				findViewById(R.id.stopIcon).setOnClickListener(new CityMapCenterListener(this, ll));

				stopInfoView.setVisibility(View.VISIBLE);

				TextView tvStopName = (TextView) findViewById(R.id.stopName);
				TextView tvStopDetails = (TextView) findViewById(R.id.stopDetails);

				tvStopName.setText(stopName);
				tvStopDetails.setText(stopDetails);
			}

			// route
			if (getIntent().hasExtra("routeID")) {
				// Both extras may be present; this branch runs second, so its centre and zoom
				// replace those set for the stop.
				int routeID = getIntent().getExtras().getInt("routeID");

				database = new TransitDatabase(getApplicationContext());
				database.open();

				Cursor c = database.database.query(
						"tbl_routes",
						new String[] {"routestops"},
						"_id=?",
						new String[] {"" + routeID}, null, null, null);

				c.moveToFirst();
				String routeStops = c.getString(c
						.getColumnIndex("routestops"));
				// Drops the first character and then turns separators into quote-comma-quote, so
				// ";12;34" becomes "12;34" and then "12','34", giving IN('12','34').
				routeStops = routeStops.substring(1, routeStops.length());
				c.close();
				routeStops = routeStops.replace(";", "','");
				// Rows come northmost first, and the markers are added to the group in that order.
				c = database.database
						.rawQuery(
								"SELECT _id, lat, lng, name, street, city FROM tbl_stops WHERE sid IN('"
										+ routeStops + "') ORDER BY lat DESC",
								null);

				GroupLayer markerLayer = new GroupLayer();
				// These static bitmaps are the ones StopMarker.onTap swaps between on selection.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					stopMarker = AndroidGraphicFactory.convertToBitmap(getDrawable(
							R.drawable.marker_stop));

					stopFocusMarker = AndroidGraphicFactory.convertToBitmap(
							getDrawable(R.drawable.marker_stop_focus));
				} else {
					Drawable d = getResources().getDrawable(
							R.drawable.marker_stop);
					stopMarker = AndroidGraphicFactory.convertToBitmap(d);

					d = getResources().getDrawable(R.drawable.marker_stop_focus);
					stopFocusMarker = AndroidGraphicFactory.convertToBitmap(d);
				}

				// Running bounds of all stops on the route; each minimum starts at
				// Double.MAX_VALUE, so the first stop replaces it.
				Double minLat = Double.MAX_VALUE, maxLat = Double.MIN_VALUE, minLng = Double.MAX_VALUE, maxLng = Double.MIN_VALUE;

				c.moveToFirst();

				// The do-while handles the row placed by moveToFirst before moveToNext advances.
				do {
					LatLong ll = new LatLong(
							c.getDouble(c.getColumnIndexOrThrow("lat")),
							c.getDouble(c.getColumnIndexOrThrow("lng")));

					String stopName = c.getString(c
							.getColumnIndexOrThrow("name"));
					String stopDetails = c.getString(c
							.getColumnIndexOrThrow("street"))
							+ ", "
							+ c.getString(c
									.getColumnIndexOrThrow("city"));

					maxLat = Math.max(ll.latitude, maxLat);
					minLat = Math.min(ll.latitude, minLat);
					maxLng = Math.max(ll.longitude, maxLng);
					minLng = Math.min(ll.longitude, minLng);

					StopMarker marker = new StopMarker(ll, stopMarker,
							-(stopMarker.getHeight() / 2),
							stopName, stopDetails);
					markerLayer.layers.add(marker);

				} while (c.moveToNext());

				c.close();
				database.close();

				// All route markers are added as one layer in a single call.
				mapView.getLayerManager().getLayers().add(markerLayer);

				// calculate and set bounding box
				final double minLatitude = minLat;
				final double minLongitude = minLng;
				final double maxLatitude = maxLat;
				final double maxLongitude = maxLng;

				// Each validate call throws IllegalArgumentException for a value outside the valid
				// range.
				LatLongUtils.validateLatitude(minLatitude);
				LatLongUtils.validateLongitude(minLongitude);
				LatLongUtils.validateLatitude(maxLatitude);
				LatLongUtils.validateLongitude(maxLongitude);

				if (minLatitude > maxLatitude) {
					throw new IllegalArgumentException("invalid latitude range: "
							+ minLatitude + " " + maxLatitude);
				} else if (minLongitude > maxLongitude) {
					throw new IllegalArgumentException("invalid longitude range: "
							+ minLongitude + " " + maxLongitude);
				}

				Dimension mapDim = mapView.getModel().mapViewDimension.getDimension();
				byte zoomLevelMin = 0;
				// At zoom 0 the whole world is one tile wide, so pixel distances here double with
				// each zoom level.
				long mapSize = MercatorProjection.getMapSize(zoomLevelMin, mapView.getModel().displayModel.getTileSize());

				// calculate the zoom level with x axis
				double pixelXMax = MercatorProjection.longitudeToPixelX(maxLongitude, mapSize);
				double pixelXMin = MercatorProjection.longitudeToPixelX(minLongitude, mapSize);
				double width = Math.abs(pixelXMax - pixelXMin);
				// The span is width·2^z pixels at zoom z, so it fits the view when z =
				// log2(viewWidth/width); a 2 px span and a 1024 px view give 9.
				double zoomLevelFitHorizontal = -Math.log(width / mapDim.width) / Math.log(2);

				// calculate the zoom level with y axis
				double pixelYMax = MercatorProjection.latitudeToPixelY(maxLatitude, mapSize);
				double pixelYMin = MercatorProjection.latitudeToPixelY(minLatitude, mapSize);
				double height = Math.abs(pixelYMax - pixelYMin);
				double zoomLevelFitVertical = -Math.log(height / mapDim.height) / Math.log(2);

				// use the smaller zoom level
				double zoomLevel = Math.floor(Math.min(zoomLevelFitHorizontal, zoomLevelFitVertical));

				byte zoomLevelAux = 0;
				// Negative or NaN results leave 0; one stop gives a zero span, an infinite level
				// and so 127.
				if (zoomLevel >= 0 && zoomLevel <= 127) {
					zoomLevelAux = (byte) zoomLevel;
				} else if (zoomLevel > 127) {
					zoomLevelAux = Byte.MAX_VALUE;
				}

				LatLong center = new LatLong(minLatitude
						+ ((maxLatitude - minLatitude) / 2),
						minLongitude + ((maxLongitude - minLongitude) / 2));
				IMapViewPosition m = mapView.getModel().mapViewPosition;
				if (zoomLevelAux < 0) {
					throw new IllegalArgumentException("zoomLevel must not be negative: "
							+ zoomLevelAux);
				}

				// Center and zoom are set while holding the position lock, so a concurrent reader
				// never sees one without the other.
				synchronized (m) {
					m.setCenter(center);
					// The second argument requests an animated zoom.
					m.setZoomLevel(zoomLevelAux, true);
				}
			}
		}
	}

	/**
	 * Route stop marker that reads the activity's mapView, selectedStop and stopInfoView, and
	 * swaps the shared static bitmaps on taps.
	 */
	public final class StopMarker extends Marker {
		private final String stopName;
		private final String stopDetails;

		public StopMarker(LatLong latlong, Bitmap bitmap, int offset,
				String stopName, String stopDetails) {
			super(latlong, bitmap, 0, offset);
			this.stopName = stopName;
			this.stopDetails = stopDetails;
		}

		@Override
		public final boolean onTap(LatLong tapLatLong, Point layerXY,
				Point tapXY) {
			boolean tapProcessed = false;
			// The hit box is at least 20 scaled pixels per side; at scale factor 2 with a 30 px
			// bitmap it is 40 px wide.
			int tapRadius = 20;
			boolean contains;

			// tap area around the marker, at least tapRadius scaled pixels wide
			Point markerPosition = mapView.getMapViewProjection().toPixels(
					getPosition());
			synchronized (this) {
				double halfWidth = Math.max(
						displayModel.getScaleFactor() * tapRadius, getBitmap().getWidth()) / 2;
				double halfHeight = Math.max(
						displayModel.getScaleFactor() * tapRadius, getBitmap().getHeight()) / 2;

				double left = markerPosition.x - halfWidth;
				// Adding the marker's offsets makes the hit box follow the bitmap where it is
				// drawn, not the raw position.
				left += getHorizontalOffset();
				double top = markerPosition.y - halfHeight;
				top += getVerticalOffset();
				double right = markerPosition.x + halfWidth;
				right += getHorizontalOffset();
				double bottom = markerPosition.y + halfHeight;
				bottom += getVerticalOffset();

				if (left > right) {
					throw new IllegalArgumentException("left: " + left + ", right: " + right);
				} else if (top > bottom) {
					throw new IllegalArgumentException("top: " + top + ", bottom: " + bottom);
				}
				contains = tapXY.x >= left && tapXY.x <= right
						&& tapXY.y >= top && tapXY.y <= bottom;
			}

			// A hit marks this marker as selected, restores the plain bitmap on any previous
			// selection and fills the info panel with this stop.
			if (contains) {
				tapProcessed = true;

				if (selectedStop != null) {
					// incrementRefCount() is called on the shared bitmap before each setBitmap() swap. The same bitmap
					// objects get reused across markers, so this step comes first.
					stopMarker.incrementRefCount();
					selectedStop.setBitmap(stopMarker);
				}

				stopMarker.incrementRefCount();
				stopFocusMarker.incrementRefCount();
				this.setBitmap(stopFocusMarker);

				mapView.getLayerManager().redrawLayers();

				selectedStop = this;
				stopInfoView.setVisibility(View.VISIBLE);

				TextView tvStopName = (TextView) findViewById(R.id.stopName);
				TextView tvStopDetails = (TextView) findViewById(R.id.stopDetails);

				tvStopName.setText(stopName);
				tvStopDetails.setText(stopDetails);
			} else if (selectedStop != null) {
				stopMarker.incrementRefCount();
				selectedStop.setBitmap(stopMarker);
				mapView.getLayerManager().redrawLayers();

				stopInfoView.setVisibility(View.GONE);

				selectedStop = null;
			}

			return tapProcessed;
		}
	}
}
