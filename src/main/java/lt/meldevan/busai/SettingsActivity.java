package lt.meldevan.busai;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import lt.meldevan.busaivilnius.R;

/**
 * The settings screen: language, the map's scale bar and the data update entry, as
 * xml/preferences.xml lists them.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the preferences are added, so they are built after the language is applied.
		HomeActivity.applyLanguage(this);
		addPreferencesFromResource(R.xml.preferences);
	}

}
