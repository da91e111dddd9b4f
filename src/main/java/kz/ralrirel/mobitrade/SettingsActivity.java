package kz.ralrirel.mobitrade;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

/**
 * The settings (res/xml/preferences.xml) in the default preferences, which MyPreferences reads.
 * The territory is chosen among those in the database: names shown, codes (sid) stored.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		ArrayList<String> names = new ArrayList<String>(), codes = new ArrayList<String>();
		Cursor c = getContentResolver().query(MainActivity.URIrawquery, null,
				"SELECT name, sid FROM territory ORDER BY name", null, null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
			codes.add(c.getString(1));
		}
		c.close();
		ListPreference territory = (ListPreference) findPreference("territory");
		territory.setEntries(names.toArray(new String[0]));
		territory.setEntryValues(codes.toArray(new String[0]));
	}
}
