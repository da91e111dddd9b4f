package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Quantity entry for one catalog line, started for a result by ZakazActivity (request 1). Shows
 * the client, the good with its series, the price, stock and reserve. OK returns every extra it
 * was given with kolichestvo set, summa = cena × kolichestvo and reserv moved by the change; a
 * quantity of 0 (or an empty field) makes ZakazActivity remove the line. Cancel and back return no
 * data.
 */
public class InputActivity extends Activity {

	public EditText etQty;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		Intent in = getIntent();
		String good = in.getStringExtra("goodname");
		String seriesname = in.getStringExtra("seriesname");
		if (seriesname != null && !seriesname.isEmpty()) good += " (" + seriesname + ")";
		((TextView) findViewById(R.id.tvInputGood)).setText(in.getStringExtra("retailname") + "\n" + good);
		((TextView) findViewById(R.id.tvInputInfo)).setText(getString(R.string.input_cena) + in.getDoubleExtra("cena", 0.0)
				+ "\n" + getString(R.string.ostastokw) + in.getDoubleExtra("ostatok", 0.0) + " (" + in.getDoubleExtra("reserv", 0.0) + ")");
		etQty = (EditText) findViewById(R.id.etInputQty);
		double kol = in.getDoubleExtra("kolichestvo", 0.0);
		if (kol != 0.0) etQty.setText(Double.toString(kol));
	}

	public void butInputOk_Click(View v) {
		String s = etQty.getText().toString().trim().replace(',', '.');
		double kol;
		try {
			kol = s.isEmpty() ? 0.0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return;
		}
		Intent in = getIntent();
		Intent res = new Intent().putExtras(in);
		res.putExtra("kolichestvo", kol);
		res.putExtra("summa", in.getDoubleExtra("cena", 0.0) * kol);
		res.putExtra("reserv", in.getDoubleExtra("reserv", 0.0) - in.getDoubleExtra("kolichestvo", 0.0) + kol);
		setResult(RESULT_OK, res);
		finish();
	}

	public void butInputCancel_Click(View v) {
		finish();
	}
}
