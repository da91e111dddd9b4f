/*
 * Fetches an HTML report from a SOAP web service and shows it in a WebView, for either a single
 * day or a whole month. GetDataFromServer runs the call on a new thread, Base64-decodes the reply
 * into UTF-8 text and posts it to handler h, which loads it on the UI thread. The period button
 * opens a list dialog, and the one-day choice opens a date picker. Each choice sets mode and
 * nowDate, relabels the button through updateButton and starts a new fetch. The fetch thread reads
 * mode and nowDate when it builds the request.
 */
package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ShowReportActivity extends Activity {

	/**
	 * "0" asks for a month starting at nowDate and "1" for one day; updateButton picks the button
	 * label format from this value.
	 */
	private String mode;
	/**
	 * Read as yyyyMMdd from its first eight characters by onCreateDialog; the date picker stores
	 * yyyyMMdd followed by "0000".
	 */
	private String nowDate;
	public Button exchButton, exchButtonColor, perButton;
	private Context cont;
	Handler h;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_reports);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		cont = this;
		mode = "1";
		nowDate = new DateBuilder().getNowDateOnly();
		final WebView  myWebView = (WebView) findViewById(R.id.webViewRep);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		exchButton = (Button) findViewById(R.id.butSDocUpdBlack001);
		// Both fields hold the same Button, so in each handler case the second setVisibility call
		// is the one that decides the result.
		exchButtonColor = exchButton;
		perButton = (Button) findViewById(R.id.butPeriod);
		updateButton();
		// Built on the UI thread, so handleMessage runs there; the worker thread must post through
		// it because the WebView may only be touched from the UI thread. Message 0 carries the
		// decoded HTML in obj.
		h = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {

				case 0:
					String data = (String) msg.obj;
					showReport(myWebView, data);
					exchButtonColor.setVisibility(View.GONE);
					exchButton.setVisibility(View.VISIBLE);
					break;
				case 1:
					exchButtonColor.setVisibility(View.VISIBLE);
					exchButton.setVisibility(View.GONE);
					break;

				}
			}
		};
		// The first load uses mode "1" with today's date, the same request as the "today" menu
		// choice.
		GetDataFromServer();
	}

	// получить отчет с сервера
	private void GetDataFromServer() {
		new Thread(new Runnable() {
			public void run() {

				String response = "";

				// Element 0 is the endpoint URL; elements 3 to 5 go to the transport constructor.
				String[] wsAdres = new NetInfo().getWSAddress(cont);

				String url = wsAdres[0];
				String namespace = "http://mt.tradeapp.example";
				String method = "getdelreport";
				// The action is the endpoint URL followed by "#ralrirel:getdelreport".
				String soapAction = url + "#ralrirel:" + method;
				HttpTransportSE ht = new ExService.HttpTransportBasicAuthSE(
						wsAdres[3], wsAdres[4], wsAdres[5]);
				// With debug on, ksoap2 keeps the raw request and response text on the transport.
				ht.debug = true;

				SoapObject request = new SoapObject(namespace, method);

				PropertyInfo piSwid = new PropertyInfo();
				piSwid.setName("swid");
				piSwid.setValue(MainActivity.devID);
				request.addProperty(piSwid);

				PropertyInfo piCode = new PropertyInfo();
				piCode.setName("code");
				String org = "2758b8b0-9b26-11db-907b-0013d336a895";
				piCode.setValue(org);
				request.addProperty(piCode);

				PropertyInfo piDate = new PropertyInfo();
				piDate.setName("date");
				piDate.setValue(nowDate);
				request.addProperty(piDate);

				PropertyInfo piMode = new PropertyInfo();
				piMode.setName("mode");
				piMode.setValue(mode);
				request.addProperty(piMode);
			

				SoapSerializationEnvelope en = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// implicitTypes stops ksoap2 from writing xsi:type attributes on the four string
				// properties.
				en.implicitTypes = true;
				en.setOutputSoapObject(request);

				// Any failure in the call leaves response empty, so nothing is posted and the
				// WebView keeps the previous report.
				try {
					ht.call(soapAction, en);
					response = en.getResponse().toString();

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!response.isEmpty()) {
					// ответ приходит в Base64
					String htmlreport = "";
					// The service returns the report as Base64 text; decoding gives the raw bytes,
					// which are then read as UTF-8.
					byte[] data = Base64.decode(response, Base64.DEFAULT);
					try {
						// UTF-8 is always supported, so the catch is not reached in practice; if
						// it were, an empty string would still be posted.
						htmlreport= new String(data, "UTF-8");
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// obtainMessage reuses a pooled Message; what 0 routes it to the branch that
					// calls showReport.
					Message msg = h.obtainMessage(0, htmlreport);
					h.sendMessage(msg);

				}
						

			}
		}).start();
	}

	// вывод отчета в WebView
	private void showReport(WebView myWebView ,String html) {
					
		myWebView.getSettings().setDefaultTextEncodingName("utf-8"); 
		// A null base URL makes the page load as about:blank. The encoding is passed explicitly so
		// non-ASCII text in the report renders correctly.
		myWebView.loadDataWithBaseURL(null, html, "text/html","UTF-8",null);
		
	
	}

	// обновить отчет
	public void butSDocUpd_click(View v) {
		GetDataFromServer();
	}

	public void butPeriod_click(View v) {
		// removeDialog drops the cached dialog, so onCreateDialog builds it again on each click.
		removeDialog(0);
		showDialog(0);
	}

	/**
	 * Id 0 builds the period list and id 1 a date picker set to nowDate; any other id yields an
	 * empty AlertDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			String[] pn = {getString(R.string.proshlyymesyac),
					getString(R.string.etotmesyac),
					getString(R.string.Segodnya),getString(R.string.odinden)};
			// заголовок
			adb.setTitle(R.string.vyborperiodanachisleniya);
			adb.setItems(pn, selPeriodNach);
			return adb.create();
		case 1:
			// установим текущую дату
			int year = Integer.parseInt(nowDate.substring(0, 4));
			// DatePickerDialog counts months from zero, so an MM of "03" opens the picker on month
			// index 2.
			int month = Integer.parseInt(nowDate.substring(4, 6)) - 1;
			int day = Integer.parseInt(nowDate.substring(6, 8));
			return new DatePickerDialog(this, myCallBackDeliv,
					year, month, day);
		}
		return adb.create();
	}

	/**
	 * The which index follows the order of the pn array: 0 previous month, 1 this month, 2 today,
	 * 3 pick a single day.
	 */
	DialogInterface.OnClickListener selPeriodNach = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// выбран прошлый месяц
				mode = "0";
				nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder()
						.getDateMinusMonth(-1));
				updateButton();
				GetDataFromServer();
				break;
			case 1:
				// выбран этот месяц
				mode = "0";
				nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder()
						.getNowDateOnly());
				updateButton();
				GetDataFromServer();
				break;
			case 2:
				// выбран текущий день
				mode = "1";				
				nowDate = new DateBuilder().getNowDateOnly();
				updateButton();
				GetDataFromServer();
				break;
			case 3:
				// выбор одного дня
				removeDialog(1);
				// This choice makes no request itself; myCallBackDeliv fetches once a date is set.
				showDialog(1);
				break;
			}
		}
	};

	DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

			Calendar c = Calendar.getInstance();
			// Zero-based month in, Calendar.MONTH out, then +1. For example, picker month 2 and
			// day 5 give "03" and "05" after zero-padding, so the result is the year followed by
			// "0305".
			c.set(year, month, dayOfMonth, 0, 0);
			String date = c.get(Calendar.YEAR) + "";
			int monthNumber = c.get(Calendar.MONTH);
			monthNumber = monthNumber + 1;
			String yearMonth = "";
			if (monthNumber < 10) {
				yearMonth = date + "0" + Integer.toString(monthNumber);
			} else {
				yearMonth = date + Integer.toString(monthNumber);
			}
			int day = c.get(Calendar.DAY_OF_MONTH);
			if (day < 10) {
				date = yearMonth + "0" + Integer.toString(day);
			} else {
				date = yearMonth + Integer.toString(day);
			}
			// The "0000" suffix makes a 12-character string; onCreateDialog reads only the first
			// eight.
			date += "0000";
			nowDate = date;
			mode = "1";
			updateButton();
			GetDataFromServer();

		}
	};

	/**
	 * Any mode other than "0" or "1" leaves the button text unchanged.
	 */
	private void updateButton() {

		if (mode.equals("0")) {
			perButton.setText(new DateBuilder().getMonthAndYear(nowDate, cont));
		} else if (mode.equals("1")) {
			perButton.setText(new DateBuilder().getDateAndMonthAndYear(nowDate, cont));
		}

	}

}
