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
import android.support.v4.view.accessibility.f_2;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;
import app.ui.map.CityMapCenterListener;

import c0.k_2;

import j0.p_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lt.meldevan.busaivilnius.R;

import org.mapsforge.map.android.view.MapView;

public class CityMapActivity extends Activity {

	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	public static String mapFileName;
	public int mapVersion;
	public MapView mapView;
	public StopMarker selectedStop = null;
	public RelativeLayout stopInfoView;
	public static r.a_2 stopMarker, stopFocusMarker;
	public TransitDatabase database;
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
			try {
				if (path.exists() || path.mkdirs()) {
					AssetManager assets = getAssets();
					OutputStream os = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int nBytes;

					InputStream paf = assets.open(mapFileName);
					while ((nBytes = paf.read(buffer)) != -1) {
						os.write(buffer, 0, nBytes);
					}
					paf.close();
					os.flush();
					os.close();
					success = true;
				}
			} catch (IOException e) {
				// Any IOException, including a failure to open the asset, is reported as a lack of
				// free space.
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
			// bitmaps are built. onDestroy releases it through r.c_2.a().
			r.c_2.b = new r.c_2(application);
			setContentView(R.layout.actionbar_mapview);

			mapView = (MapView) findViewById(R.id.mapView);

			actionBar.setupTitle(getString(R.string.city_name), true);
			try {
				// enable touch and move controls
				this.mapView.setClickable(true);

				// enable scale bar
				this.mapView.getMapScaleBar().m = true;

				// enable zoom controls
				this.mapView.setBuiltInZoomControls(true);

				y.e cache;
				cache = u.b_2.a(this, this.mapView
						.getModel().a.n(), this.mapView.getModel().b
						.k());

				File file2 = new File(getApplicationContext().getFilesDir(),
						mapFileName);

				f0.b_2 mapFile = new f0.b_2(file2);

				k_2 mapDatabaseRenderer = new k_2(cache,
						mapFile, this.mapView.getModel().d, r.c_2.b);
				mapDatabaseRenderer.p = h0.a_2.OSMARENDER;
				mapDatabaseRenderer.n = new p_2(
						mapDatabaseRenderer.k, mapDatabaseRenderer.a,
						mapDatabaseRenderer.p);
				new Thread(mapDatabaseRenderer.n).start();
				// add the renderer layer to the map
				this.mapView.getLayerManager().d.a(mapDatabaseRenderer);

				// Centers the map on the midpoint of the map file's bounding box until a stop or
				// route overrides it.
				this.mapView
						.setCenter(new p.c_2(mapFile.e_2.a.a.c
								+ (mapFile.e_2.a.a.a - mapFile.e_2.a.a.c)
								/ 2, mapFile.e_2.a.a.d
								+ (mapFile.e_2.a.a.b - mapFile.e_2.a.a.d)
								/ 2));
				this.mapView.setZoomLevel((byte) 12);
				this.mapView.setZoomLevelMin((byte) 11);

				// limit the map to the bounding box of the map file
				d0.e mapViewPosition = this.mapView.getModel().d;
				synchronized (mapViewPosition) {
					// Keeps panning within the map file's bounds. The assignment is made under the
					// position lock, and i() is called after it is released.
					mapViewPosition.f = mapFile.e_2.a.a;
				}
				mapViewPosition.i();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// show the scale bar if the user has set it in preferences
				this.mapView.getMapScaleBar().m =
						prefs.getBoolean("map_display_scalebar", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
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
			this.mapView.b();
		}
		r.c_2.a();
		super.onDestroy();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// This runs on every gain of focus, not just once. Each time the intent still carries
		// stopID or routeID, the query is repeated and another marker layer is added.
		if (hasFocus) {
			stopInfoView = (RelativeLayout) findViewById(R.id.stopInfoView);
			// stop
			if (getIntent().hasExtra("stopID")) {

				String stopID = getIntent().getExtras().getString("stopID");

				database = new TransitDatabase(getApplicationContext());
				database.open2();

				Cursor c = database.database.query("tbl_stops", new String[] {
						"_id", "lat", "lng", "name", "street", "city" }, "sid=?",
						new String[] { stopID }, null, null, null);

				// Assumes the stop id exists. With no matching row, the reads below fail.
				c.moveToFirst();

				p.c_2 ll = new p.c_2(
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

				// The local variable hides the static stopFocusMarker, so a single-stop view
				// leaves the shared field untouched.
				r.a_2 stopFocusMarker;
				if (Build.VERSION.SDK_INT >= 21) {
					stopFocusMarker = r.c_2.b(f_2.f(this));
				} else {
					Drawable d = getResources().getDrawable(
							R.drawable.marker_stop_focus);
					stopFocusMarker = r.c_2.b(d);
				}

				a0.a_2 marker = new a0.a_2(ll, stopFocusMarker,
						-(stopFocusMarker.getHeight() / 2));
				mapView.getLayerManager().d.a(marker);

				mapView.setCenter(ll);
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
				int routeID = getIntent().getExtras().getInt("routeID");

				database = new TransitDatabase(getApplicationContext());
				database.open2();

				Cursor c = database.database.query(
						"tbl_routes",
						new String[] {"routestops"},
						"_id=?",
						new String[] {"" + routeID}, null, null, null);

				c.moveToFirst();
				String routeStops = c.getString(c
						.getColumnIndex("routestops"));
				// Drops the first character of the stored list before splitting on ';'. With
				// "x1;2;3" the text becomes "1','2','3", which sits inside the quotes of the IN
				// clause as three separate ids.
				routeStops = routeStops.substring(1, routeStops.length());
				c.close();
				routeStops = routeStops.replace(";", "','");
				c = database.database
						.rawQuery(
								"SELECT _id, lat, lng, name, street, city FROM tbl_stops WHERE sid IN('"
										+ routeStops + "') ORDER BY lat DESC",
								null);

				// All route stops share the static stopMarker and stopFocusMarker bitmaps, which
				// every StopMarker uses when swapping its image.
				x.a_2 markerLayer = new x.a_2();
				if (Build.VERSION.SDK_INT >= 21) {
					stopMarker = r.c_2.b(getDrawable(
							R.drawable.marker_stop));

					stopFocusMarker = r.c_2.b(
							getDrawable(R.drawable.marker_stop_focus));
				} else {
					Drawable d = getResources().getDrawable(
							R.drawable.marker_stop);
					stopMarker = r.c_2.b(d);

					d = getResources().getDrawable(R.drawable.marker_stop_focus);
					stopFocusMarker = r.c_2.b(d);
				}

				// Double.MIN_VALUE is the smallest positive double, not the most negative one, so
				// maxLat and maxLng start just above zero. A route lying entirely at negative
				// coordinates would keep that start value as its maximum.
				Double minLat = Double.MAX_VALUE, maxLat = Double.MIN_VALUE, minLng = Double.MAX_VALUE, maxLng = Double.MIN_VALUE;

				c.moveToFirst();

				// A do-while reads the first row without checking moveToFirst, so the route must
				// match at least one stop. An empty result fails on the first getDouble.
				do {
					p.c_2 ll = new p.c_2(
							c.getDouble(c.getColumnIndexOrThrow("lat")),
							c.getDouble(c.getColumnIndexOrThrow("lng")));

					String stopName = c.getString(c
							.getColumnIndexOrThrow("name"));
					String stopDetails = c.getString(c
							.getColumnIndexOrThrow("street"))
							+ ", "
							+ c.getString(c
									.getColumnIndexOrThrow("city"));

					maxLat = Math.max(ll.a, maxLat);
					minLat = Math.min(ll.a, minLat);
					maxLng = Math.max(ll.b, maxLng);
					minLng = Math.min(ll.b, minLng);

					StopMarker marker = new StopMarker(ll, stopMarker,
							-(stopMarker.getHeight() / 2),
							stopName, stopDetails);
					markerLayer.d.add(marker);

				} while (c.moveToNext());

				c.close();
				database.close();

				mapView.getLayerManager().d.a(markerLayer);

				// calculate and set bounding box
				final double minLatitude = minLat;
				final double minLongitude = minLng;
				final double maxLatitude = maxLat;
				final double maxLongitude = maxLng;

				j0.e.u(minLatitude);
				j0.e.v(minLongitude);
				j0.e.u(maxLatitude);
				j0.e.v(maxLongitude);

				// The two bounding-box checks can only fail if the coordinates are NaN, since the
				// min and max values were built from the same rows.
				if (minLatitude > maxLatitude) {
					throw new IllegalArgumentException("invalid latitude range: "
							+ minLatitude + " " + maxLatitude);
				} else if (minLongitude > maxLongitude) {
					throw new IllegalArgumentException("invalid longitude range: "
							+ minLongitude + " " + maxLongitude);
				}

				p.b_2 mapDim = mapView.getModel().c.j();
				byte zoomLevelMin = 0;
				long mapSize = j0.e.i(zoomLevelMin, mapView.getModel().a.n());

				// calculate the zoom level with x axis
				double pixelXMax = j0.e.m(maxLongitude, mapSize);
				double pixelXMin = j0.e.m(minLongitude, mapSize);
				double width = Math.abs(pixelXMax - pixelXMin);
				// Fits the box width into the view width in powers of two, based on pixel sizes at
				// zoom 0. A span of 64 pixels in a view 1024 wide gives -log2(64/1024) = 4.
				double zoomLevelFitHorizontal = -Math.log(width / mapDim.b) / Math.log(2);

				// calculate the zoom level with y axis
				double pixelYMax = j0.e.k(maxLatitude, mapSize);
				double pixelYMin = j0.e.k(minLatitude, mapSize);
				double height = Math.abs(pixelYMax - pixelYMin);
				double zoomLevelFitVertical = -Math.log(height / mapDim.a) / Math.log(2);

				// use the smaller zoom level
				double zoomLevel = Math.floor(Math.min(zoomLevelFitHorizontal, zoomLevelFitVertical));

				// Zoom levels below zero stay 0 and values above 127 are clamped to fit the byte.
				// A single stop gives a width of 0, which makes the fit infinite and so selects
				// 127.
				byte zoomLevelAux = 0;
				if (zoomLevel >= 0 && zoomLevel <= 127) {
					zoomLevelAux = (byte) zoomLevel;
				} else if (zoomLevel > 127) {
					zoomLevelAux = Byte.MAX_VALUE;
				}

				p.c_2 center = new p.c_2(minLatitude
						+ ((maxLatitude - minLatitude) / 2),
						minLongitude + ((maxLongitude - minLongitude) / 2));
				d0.e m = mapView.getModel().d;
				if (zoomLevelAux < 0) {
					throw new IllegalArgumentException("zoomLevel must not be negative: "
							+ zoomLevelAux);
				}

				// Center and zoom are set while holding the position lock, so a concurrent reader
				// never sees one without the other. i() runs after the lock is released.
				synchronized (m) {
					m.q(center.a, center.b);
					m.u(zoomLevelAux, true);
				}

				m.i();
			}
		}
	}

	/**
	 * A route stop marker that selects itself on tap. At most one stop is selected at a time, and
	 * it is tracked in selectedStop.
	 */
	public final class StopMarker extends a0.a_2 {
		private final String stopName;
		private final String stopDetails;

		public StopMarker(p.c_2 latlong, n.b_2 bitmap, int offset,
				String stopName, String stopDetails) {
			super(latlong, bitmap, offset);
			this.stopName = stopName;
			this.stopDetails = stopDetails;
		}

		@Override
		public final boolean i(p.c_2 tapLatLong, p.f_2 layerXY,
				p.f_2 tapXY) {
			boolean tapProcessed = false;
			int tapRadius = 20;
			boolean contains;

			// tap area around the marker, at least tapRadius scaled pixels wide
			p.f_2 markerPosition = mapView.getMapViewProjection().b(
					d());
			synchronized (this) {
				// The hit box is at least tapRadius scaled pixels in each direction, so small
				// icons remain easy to tap.
				double halfWidth = Math.max(
						a.l() * tapRadius, d.getWidth()) / 2;
				double halfHeight = Math.max(
						a.l() * tapRadius, d.getHeight()) / 2;

				// Adds the marker's own offsets so the hit box matches the bitmap as drawn, not
				// the bare coordinate.
				double left = markerPosition.a - halfWidth;
				left += this.e_2;
				double top = markerPosition.b - halfHeight;
				top += this.g;
				double right = markerPosition.a + halfWidth;
				right += this.e_2;
				double bottom = markerPosition.b + halfHeight;
				bottom += this.g;

				if (left > right) {
					throw new IllegalArgumentException("left: " + left + ", right: " + right);
				} else if (top > bottom) {
					throw new IllegalArgumentException("top: " + top + ", bottom: " + bottom);
				}
				contains = tapXY.a >= left && tapXY.a <= right
						&& tapXY.b >= top && tapXY.b <= bottom;
			}

			if (contains) {
				tapProcessed = true;

				if (selectedStop != null) {
					// a() is called on the shared bitmap before each m() swap. The same bitmap
					// objects get reused across markers, so this step comes first.
					stopMarker.a();
					selectedStop.m(stopMarker);
				}

				stopMarker.a();
				stopFocusMarker.a();
				this.m(stopFocusMarker);

				// Redraw once so the icon swap becomes visible.
				mapView.getLayerManager().f();

				selectedStop = this;
				stopInfoView.setVisibility(View.VISIBLE);

				TextView tvStopName = (TextView) findViewById(R.id.stopName);
				TextView tvStopDetails = (TextView) findViewById(R.id.stopDetails);

				tvStopName.setText(stopName);
				tvStopDetails.setText(stopDetails);
			} else if (selectedStop != null) {
				stopMarker.a();
				selectedStop.m(stopMarker);
				mapView.getLayerManager().f();

				stopInfoView.setVisibility(View.GONE);

				selectedStop = null;
			}

			return tapProcessed;
		}
	}
}
