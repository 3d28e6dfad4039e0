/*
 * Downloads the transit data files and rebuilds the stop and route tables from them. onCreate
 * first checks for a connection, and only then shows the status dialog and starts DataUpdateTask
 * with the file names. The task's background step downloads each file whose ETag differs from the
 * stored one into the cache directory. It then parses stops.txt and routes.txt, each inside one
 * transaction that first clears its table, records the update time, and deletes the cached files.
 * Phase messages go through publishProgress to statusText, and onPostExecute shows the success
 * toast.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import lt.meldevan.busaivilnius.R;

import app.actionbar.TransitDatabase;

public class DataUpdateActivity extends Activity {	
	
	public static final int INITIAL_INDEX = 0;
	/**
	 * Order matters: doInBackground pairs files[i] with the i-th entry of update_file_etags, and
	 * the same names are deleted from the cache at the end.
	 */
	public final String[] fileNames = {"routes.txt", "stops.txt"};
	/**
	 * Set in onCreate only when a connection exists; onProgressUpdate writes into it.
	 */
	public TextView statusText;
	/**
	 * Opened and closed within doInBackground; its raw database carries the transactions and
	 * inserts.
	 */
	public TransitDatabase database;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean hasInternet = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available; with none, the activity ends
		// before any layout is set.
		hasInternet = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
		if (!hasInternet) {
			Toast.makeText(this, R.string.update_needs_internet, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.dialog_data_update);
		statusText = (TextView) findViewById(R.id.dialog_message);
		statusText.setText(R.string.update_downloading);
		// The names are passed as the task's varargs, so files in doInBackground is fileNames.
		DataUpdateTask task = new DataUpdateTask();
		task.execute(fileNames);
	}
	
	public final class DataUpdateTask extends AsyncTask<String, String, String> {
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public String doInBackground(String... files) {
			// A saved update_url preference overrides the built-in base URL; each file name is
			// appended to it with no separator added.
			String dataUrl = PreferenceManager.getDefaultSharedPreferences(DataUpdateActivity.this).getString("update_url", getResources().getString(R.string.update_url));
			// Indexed alongside files, so it needs at least as many entries as there are files.
			String fileTimestamps[] = getResources().getStringArray(R.array.update_file_etags);
			for (int i = 0; i < files.length; ++i) {
				try {
					URL url = new URL(dataUrl + files[i]);
					URLConnection conn = url.openConnection();
					// This connection is only used to read the headers; the body comes from a
					// second request through url.openStream().
					conn.connect();
					// On a matching ETag nothing is written; if no cached copy is left, opening it
					// below fails before the table is cleared, so that table keeps its rows.
					if (!fileTimestamps[i].equals(conn.getHeaderField("ETag"))) {
						InputStream input = new BufferedInputStream(url.openStream(), 8192);
						// Overwrites any earlier copy of the same name in the cache directory.
						OutputStream output = new FileOutputStream(getCacheDir() + "/" + files[i]);		
						byte data[] = new byte[1024];
						int count;
						// read returns -1 at end of stream; only the count bytes filled in each
						// 1024-byte chunk are written.
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						input.close();
					}
				} catch (Exception e) {
					Log.e("TransportActivity", e.getMessage());
					// The toast is posted to the UI thread because this code runs on the
					// background thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DataUpdateActivity.this, R.string.update_download_error, Toast.LENGTH_SHORT).show();
						}
					});
					// A failed download ends the update before any file is parsed, so the tables keep
					// their data; the cancel keeps the success message from showing.
					finish();
					cancel(false);
					return null;
				}
			}
			
			// Moves the status text to the database phase through onProgressUpdate on the UI
			// thread.
			publishProgress(getResources().getString(R.string.update_database));
			database = new TransitDatabase(DataUpdateActivity.this);
			database.open();
			
			// stops.txt: a header line with the column names, then one stop per line
			File stopsFile = new File(getCacheDir() + "/stops.txt");
			try {
				BufferedReader reader = new BufferedReader(new FileReader(stopsFile));
				HashMap<String, Integer> columns = new HashMap<String, Integer>();
				// Clearing and refilling share one transaction, so the delete and all inserts are
				// committed together.
				database.database.beginTransaction();
				database.database.delete("tbl_stops", null, null);
				// empty fields keep the value of the previous line
				String street = "";
				String name = "";
				String city = "";
				float lng = 0;
				float lat = 0;
				int lineNumber = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					// The first line maps each upper-cased column name to its index.
					if (lineNumber == 1) {
						String[] header = line.toUpperCase(Locale.US).split(";");
						for (int j = 0; j < header.length; j++) {
							columns.put(header[j], j);
						}
						// ID is forced to column 0, whatever the header calls the first column.
						columns.put("ID", 0);
						continue;
					}
					// Blank and one-character lines are skipped.
					if (line.length() <= 1) {
						continue;
					}
					// split drops trailing empty fields, hence the length checks before the
					// optional columns; for example "A1;;Main" gives three parts, so a NAME at
					// index 5 is not read and keeps the previous name.
					String[] parts = line.split(";");
					String sid = parts[columns.get("ID")];
					if (parts.length > columns.get("CITY")) {
						String value = parts[columns.get("CITY")];
						if (!value.equals("")) {
							// A literal 0 clears the field, while an empty field keeps the
							// previous line's value.
							city = value.equals("0") ? "" : value.trim();
						}
					}
					// the area is not stored
					if (parts.length > columns.get("AREA")) {
						String area = parts[columns.get("AREA")];
					}
					if (parts.length > columns.get("STREET")) {
						String value = parts[columns.get("STREET")];
						if (!value.equals("")) {
							street = value.equals("0") ? "" : value.trim();
						}
					}
					if (parts.length > columns.get("NAME")) {
						String value = parts[columns.get("NAME")];
						if (!value.equals("")) {
							name = value.equals("0") ? "" : value.trim();
						}
					}
					// Coordinates are stored as integers scaled by 100000; for example, 2528012
					// becomes 25.28012.
					// An empty or unreadable coordinate keeps the previous line's value.
					try {
						lng = Float.parseFloat(parts[columns.get("LNG")]) / 100000.0f;
					} catch (NumberFormatException e) {
					}
					try {
						lat = Float.parseFloat(parts[columns.get("LAT")]) / 100000.0f;
					} catch (NumberFormatException e) {
					}
					// Stops has no carry-over: a missing column gives an empty string.
					String stops = parts.length > columns.get("STOPS") ? parts[columns.get("STOPS")] : "";
					ContentValues values = new ContentValues(7);
					values.put("sid", sid);
					values.put("lat", lat);
					values.put("lng", lng);
					values.put("stops", stops);
					values.put("name", name);
					values.put("street", street);
					values.put("city", city);
					database.database.insert("tbl_stops", null, values);
				}
				// Marked successful only after every line is inserted; endTransaction then
				// commits.
				database.database.setTransactionSuccessful();
				database.database.endTransaction();
				reader.close();
			} catch (IOException e) {
				Log.e("DataBaseHelper", "Error reading stops.txt - " + e);
			}
			
			// routes.txt: a header line, then each route line is followed by a line with its times
			File routesFile = new File(getCacheDir() + "/routes.txt");
			try {
				BufferedReader reader = new BufferedReader(new FileReader(routesFile));
				// The transport stored for each route is its position in this list: bus is 1, tram
				// 5, and an unknown value gives -1.
				ArrayList<String> transportTypes = new ArrayList<String>(Arrays.asList(new String[] {"trol", "bus", "commercialbus", "nightbus",
						"minibus", "tram", "regionalbus", "train", "plane", "festal"}));
				HashMap<String, Integer> columns = new HashMap<String, Integer>();
				database.database.beginTransaction();
				database.database.delete("tbl_routes", null, null);
				// empty fields keep the value of the previous route
				String routeNum = "";
				String previousRouteName = "";
				String transport = "";
				String weekdays = "";
				String authority = "";
				int lineNumber = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					if (lineNumber == 1) {
						String[] header = line.toUpperCase(Locale.US).split(";");
						for (int j = 0; j < header.length; j++) {
							columns.put(header[j], j);
						}
						// ROUTENUM is forced to column 0.
						columns.put("ROUTENUM", 0);
					} else if (line.length() > 1) {
						// The -1 limit keeps trailing empty fields, unlike the stops parser, so an
						// empty last column is still present.
						String[] parts = line.split(";", -1);
						if (parts.length > columns.get("AUTHORITY")) {
							String value = parts[columns.get("AUTHORITY")];
							if (value.length() > 0) {
								authority = value.equals("0") ? "" : value.trim();
							}
						}
						// The times line is read only inside this branch, so a SpecialDates line
						// is taken as standing alone.
						if (!authority.equals("SpecialDates")) {
							if (parts.length > columns.get("ROUTENUM")) {
								String value = parts[columns.get("ROUTENUM")];
								if (value.length() > 0) {
									routeNum = value.equals("0") ? "" : value.trim();
								}
							}
							String routeName;
							// An absent or empty name reuses the previous inserted route's name;
							// unlike the other fields, a 0 is stored as it is.
							if (parts.length <= columns.get("ROUTENAME")
									|| (routeName = parts[columns.get("ROUTENAME")]).length() <= 0) {
								routeName = previousRouteName;
							}
							// city, operator, validity periods and special dates are not stored
							if (parts.length > columns.get("CITY")) {
								String routeCity = parts[columns.get("CITY")];
							}
							if (parts.length > columns.get("TRANSPORT")) {
								String value = parts[columns.get("TRANSPORT")];
								if (value.length() > 0) {
									transport = value.equals("0") ? "" : value.trim();
								}
							}
							if (parts.length > columns.get("OPERATOR")) {
								String operator = parts[columns.get("OPERATOR")];
							}
							if (parts.length > columns.get("VALIDITYPERIODS")) {
								String validityPeriods = parts[columns.get("VALIDITYPERIODS")];
							}
							if (parts.length > columns.get("SPECIALDATES")) {
								String specialDates = parts[columns.get("SPECIALDATES")];
							}
							if (parts.length > columns.get("WEEKDAYS")) {
								String value = parts[columns.get("WEEKDAYS")];
								if (value.length() > 0) {
									weekdays = value.equals("0") ? "" : value.trim();
								}
							}
							// ROUTESTOPS is read without a length check, so every route line must
							// reach that column.
							String[] stops = parts[columns.get("ROUTESTOPS")].split(",");
							String[] stopKinds = new String[stops.length];
							for (int j = 0; j < stops.length; j++) {
								String stop = stops[j];
								if (!stop.equals("")) {
									// A leading e marks kind 1 and x kind 2, and the prefix is
									// stripped: "e0104" becomes stop 0104 of kind 1.
									if (stop.substring(0, 1).equals("e")) {
										stopKinds[j] = "1";
										stops[j] = stop.substring(1);
									} else if (stop.substring(0, 1).equals("x")) {
										stopKinds[j] = "2";
										stops[j] = stop.substring(1);
									}
								}
							}
							// The line after each route line holds that route's times, stored as
							// it is; reading it here keeps the loop from treating it as a route.
							String times = reader.readLine();
							// ROUTETAG 0 maps to 0, a dash to 1, an empty field to empty, and any
							// other value to 3.
							String routeTag = "3";
							String tag = parts[columns.get("ROUTETAG")];
							if (tag.equals("0")) {
								routeTag = "0";
							} else if (tag.equals("-")) {
								routeTag = "1";
							} else if (tag.equals("")) {
								routeTag = "";
							}
							String routeType = parts[columns.get("ROUTETYPE")];
							int transportIndex = transportTypes.indexOf(transport);
							// Stops 0101 and e0102 become ";0101;0102;".
							String routeStops = ";" + TextUtils.join(";", stops) + ";";
							// a "z" in the weekdays marks a low-floor route
							String weekdayValue;
							String lowFloor;
							if (weekdays.contains("z")) {
								// For example "12345z" gives weekdays 12345 and lowfloor 1.
								weekdayValue = weekdays.replace("z", "");
								lowFloor = "1";
							} else {
								lowFloor = "0";
								weekdayValue = weekdays;
							}
							ContentValues values = new ContentValues();
							values.put("routenum", routeNum);
							values.put("transport", Integer.valueOf(transportIndex));
							values.put("routetag", routeTag);
							values.put("routetype", routeType);
							values.put("routename", routeName);
							values.put("weekdays", weekdayValue);
							values.put("lowfloor", lowFloor);
							values.put("routestops", routeStops);
							values.put("times", times);
							database.database.insert("tbl_routes", null, values);
							// Only names of inserted routes carry forward.
							previousRouteName = routeName;
						}
					}
				}
				database.database.setTransactionSuccessful();
				database.database.endTransaction();
				reader.close();
			} catch (IOException e) {
				Log.e("DataBaseHelper", "Error reading routes.txt - " + e);
			}
			
			// The update time is written to the info row with _id 1 in local time, as
			// year-month-day hours:minutes.
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			ContentValues info = new ContentValues();
			info.put("data_update", now.format("%Y-%m-%d %H:%M"));
			database.database.update("tbl_info", info, "_id=1", null);
			// VACUUM runs after both commits, outside any transaction, as SQLite requires,
			// compacting the file after the rebuild.
			database.database.execSQL("VACUUM");
			database.close();
			
			// Removes the downloaded copies, so a later run with unchanged ETags finds no cached
			// file to parse.
			for (int i = 0; i < fileNames.length; ++i) {
				File file = new File(getCacheDir() + "/" + fileNames[i]);
				file.delete();
			}
			
			finish();
			
			return null;
		}

		@Override
		public void onProgressUpdate(String... values) {
			// Shows the first published message.
			statusText.setText(values[0]);
		}
		
		@Override
		public void onPostExecute(String result) {
			Toast.makeText(DataUpdateActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
		}
	}
	
}
