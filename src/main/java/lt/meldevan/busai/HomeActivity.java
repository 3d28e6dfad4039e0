/*
 * Builds the home screen and holds the language switch that the other screens share. onCreate
 * applies the saved language, then sets up the action bar with a logo and an info button. The info
 * button opens an about dialog that combines string resources, the package version name and the
 * one-row info table of the transit database. Each menu button starts its own screen with request
 * code 0. applyLanguage is static so that every activity can call it before inflating its layout.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;
import app.ui.map.NoOpDialogClickListener;

import lt.meldevan.busaivilnius.R;

public class HomeActivity extends Activity {

	public TransitDatabase database;
	public final ActionBarHelper actionBar = new ActionBarHelper(this);

	/**
	 * Reads the "language" preference, where the default "c" means follow the device language. It
	 * then sets that locale as the JVM default and writes it into this context's resource
	 * configuration. It must run before setContentView, because strings and layouts picked
	 * afterwards come from the updated configuration.
	 */
	public static void applyLanguage(Context c) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String lang = prefs.getString("language", "c");

		if (lang.equals("c")) { // Use system language
			// Resources.getSystem() reports the device configuration rather than this app's, so
			// "c" keeps tracking the device language even after an earlier call changed the app
			// locale.
			lang = Resources.getSystem().getConfiguration().locale.getLanguage();
		}

		// Change app language
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		// The new Configuration sets only its locale field before it is passed to
		// updateConfiguration.
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = locale;
		c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
	}

	public static final int DEFAULT_FLAGS;
    static {
        DEFAULT_FLAGS = 0;
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView so that the layout and title below resolve in the chosen
		// language.
		applyLanguage(this);

		setContentView(R.layout.activity_home);

		actionBar.setupTitle(getResources().getString(R.string.app_name), false);
		View actionBarView = actionBar.getActionBar();
		// The action bar view can be null, in which case the logo step is skipped.
		if (actionBarView != null) {
			TextView t = (TextView) actionBarView.findViewById(R.id.actionbar_title);
			// Twelve pixels of padding separate the logo drawable from the title text.
			t.setCompoundDrawablePadding(12);
			t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ab_logo, 0, 0, 0);
		}

		actionBar.addActionButton(R.drawable.ic_title_info, R.string.app_name, new View.OnClickListener() {
			public void onClick(View v) {
				PackageInfo pinfo;
				// Needs the version name for the dialog title; if the package lookup fails, the
				// click does nothing at all.
				try {
					pinfo = getPackageManager().getPackageInfo(
							getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) { return; }

				// Each click opens a new database connection and closes it after one query, so no
				// connection stays open while the dialog is showing.
				database = new TransitDatabase(HomeActivity.this);
				database.open();
				String dat_update = "";
				String dat_provider = "";
				// Get db info
				Cursor c = database.database.query("tbl_info", new String[] {
						"data_provider", "data_update" }, null, null, null, null,
						null);
				// Only the first row of tbl_info is read. If the table is empty, both values stay
				// "" and the dialog shows them blank.
				if(c.getCount() > 0) {
				c.moveToFirst();
				dat_provider = c.getString(c.getColumnIndexOrThrow("data_provider"));
				dat_update = c.getString(c.getColumnIndexOrThrow("data_update"));
				}
				c.close();
				
				database.close();

				// The text is built as HTML so Html.fromHtml can render the bold notice, line
				// breaks and link. The link only becomes tappable through the movement method set
				// after show().
				Spanned about_msg = Html.fromHtml(
						getString(R.string.about_description) +
						"<br /><br /><strong>" + getString(R.string.not_government_entity) + "</strong>" +
						"<br /><br />" + getString(R.string.privacy_policy) + ": " +
						"<a href='https://timetable-app.example/privacy-policy.html'>https://timetable-app.example/privacy-policy.html</a>" +
						"<br /><br />" + getString(R.string.developer) + ": Sample Studio" +
						"<br /><br />" + getString(R.string.timetable_updated) + " " + dat_update +
						"<br /><br />" + getString(R.string.timetable_info) + ": " + dat_provider +
						"<br /><br />" + getString(R.string.data_source) + " (https://www.transitwiki.org/TransitWiki/index.php?title=Publicly-accessible_public_transportation_data)"
				);

				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(HomeActivity.this)
						.create();
				alertDialog.setTitle(getApplicationContext().getString(
						R.string.app_name)
						+ " "
						+ pinfo.versionName);
				alertDialog.setMessage(about_msg);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.close),
						new NoOpDialogClickListener());
				alertDialog.show();
				// The message TextView exists only once show() has built the dialog, so these two
				// calls must stay after it.
				TextView textView = (TextView) alertDialog
						.findViewById(android.R.id.message);
				textView.setTextSize(14);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});

		// home menu
		findViewById(R.id.home_btn_transport).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goTransports = new Intent(v.getContext(), TransportActivity.class);
				startActivityForResult(goTransports, 0);
			}
		});

		findViewById(R.id.home_btn_stops).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goStops = new Intent(v.getContext(), StopsActivity.class);
				startActivityForResult(goStops, 0);
			}
		});

		findViewById(R.id.home_btn_settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goPreferences = new Intent(v.getContext(), SettingsActivity.class);
				startActivityForResult(goPreferences, 0);
			}
		});

		findViewById(R.id.home_btn_favorites).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goFavourites = new Intent(v.getContext(), FavoritesActivity.class);
				startActivityForResult(goFavourites, 0);
			}
		});

		findViewById(R.id.home_btn_fastest_route).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goFastestRoute = new Intent(v.getContext(), FastestRouteActivity.class);
				startActivityForResult(goFastestRoute, 0);
			}
		});

		findViewById(R.id.home_btn_map).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goMap = new Intent(v.getContext(), CityMapActivity.class);
				startActivityForResult(goMap, 0);
			}
		});

		// card{City} button handler
		if (getString(R.string.city_filename).equals("vilnius")) {
			findViewById(R.id.home_btn_empty).setVisibility(View.GONE);
			final View home_btn_card_vilnius = findViewById(R.id.home_btn_card_vilnius);
			home_btn_card_vilnius.setVisibility(View.VISIBLE);
			home_btn_card_vilnius.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent goTransCard = new Intent(v.getContext(), CardVilniusActivity.class);
					startActivityForResult(goTransCard, 0);
				}
			});
		}
	}
}
