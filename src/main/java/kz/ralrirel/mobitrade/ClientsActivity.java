package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Client picker, started for a result by ZakazyActivity (request 1) and ZakazActivity (request 2)
 * with long "datazakaza" and int "dayfilter" (0 all clients, else a weekday of the route). Lists
 * the clients of MainActivity.terCode one group level at a time through the provider's "retails"
 * query: a tap on a group opens it, back goes up a level. With a dayfilter only the clients on
 * that route day are listed. A tap on a client returns its "sid" and "retailname"; leaving from the
 * top level returns no data.
 */
public class ClientsActivity extends Activity {

	public ArrayList<ListData> aList = new ArrayList<ListData>();
	public ArrayList<String> names = new ArrayList<String>();
	// Group sids opened from the top level, whose clients have the parent "" the office sends.
	public ArrayList<String> path = new ArrayList<String>();
	public ArrayAdapter<String> adapter;
	public long datazakaza;
	public int dayfilter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clients);
		datazakaza = getIntent().getLongExtra("datazakaza", new DateBuilder().getDate(this));
		dayfilter = getIntent().getIntExtra("dayfilter", 0);
		ListView lv = (ListView) findViewById(R.id.lvClients);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListData ld = aList.get(position);
				if (ld.retailgroup == 1) {
					path.add(ld.sid);
					fill();
				} else {
					setResult(RESULT_OK, new Intent().putExtra("sid", ld.sid).putExtra("retailname", ld.retailname));
					finish();
				}
			}
		});
		fill();
	}

	public void onBackPressed() {
		if (path.isEmpty()) super.onBackPressed();
		else {
			path.remove(path.size() - 1);
			fill();
		}
	}

	/**
	 * Reads the children of the current group. Hidden (deleted) clients are left out, and with a
	 * dayfilter so are clients not on the route that day (fstdays 0). faktDay is the age in days of
	 * the oldest debt on the order date.
	 */
	public void fill() {
		String ter = MainActivity.terCode;
		String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
		aList.clear();
		names.clear();
		Cursor c = getContentResolver().query(Uri.parse("content://com.provider.mobitrade/retails"), null, null,
				new String[]{ter, ter, ter, ter, String.valueOf(dayfilter), parent}, null);
		if (c.moveToFirst()) {
			do {
				int isgroup = c.getInt(c.getColumnIndex("retailgroups"));
				int fstdays = c.getInt(c.getColumnIndex("fstdays"));
				if (c.getInt(c.getColumnIndex("hide")) == 1 || (isgroup == 0 && dayfilter != 0 && fstdays == 0)) continue;
				long maxdt = c.getLong(c.getColumnIndex("maxdt"));
				ListData ld = new ListData(c.getString(c.getColumnIndex("retailname")), c.getString(c.getColumnIndex("retailcode")),
						c.getString(c.getColumnIndex("retailaddres")), c.getString(c.getColumnIndex("sid")),
						c.getInt(c.getColumnIndex("day")), c.getInt(c.getColumnIndex("docum")),
						maxdt == 0 ? 0 : (int) ((datazakaza - maxdt) / 86400), c.getInt(c.getColumnIndex("doc")),
						isgroup, 0, fstdays, 0, c.getInt(c.getColumnIndex("regnom")), "", 0);
				aList.add(ld);
				String s = (isgroup == 1 ? "[+] " : "") + ld.retailname;
				if (ld.retailaddres != null && !ld.retailaddres.isEmpty()) s += "\n" + ld.retailaddres;
				if (ld.faktDoc > 0) s += "\nДолгов: " + ld.faktDoc + ", дней: " + ld.faktDay;
				names.add(s);
			} while (c.moveToNext());
		}
		c.close();
		adapter.notifyDataSetChanged();
	}
}
