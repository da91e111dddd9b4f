/*
 * Shows a report as HTML in a WebView, picking the report from the int extra "typeReport" (1 to 6;
 * 0 fetches nothing). onCreate sets up the view and a main-thread Handler, then fetches once. The
 * period button opens dialog 0, whose items go to selPeriodNach. That listener either sets the
 * shared fields nowDate and mode and fetches again, or opens dialog 1, a date picker whose
 * callback sets nowDate and fetches. GetDataFromServer posts JSON over HTTP on a new thread,
 * Base64-decodes the reply and passes the HTML to the Handler as message 0; GetDataFromServerWS
 * builds SOAP requests for the same six report types and delivers through the same Handler.
 */
package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Reports extends Activity {
    public WebView myWebView;
    ViewFlipper flipper;
    /**
     * Built in onCreate on the main thread, so messages sent from the worker threads are handled
     * where the WebView may be touched.
     */
    Handler handler;

    /**
     * Set to this activity in onCreate; the worker threads pass it to NetInfo.getWSAddress.
     */
    public Context cont;
    Animation animFlipInForward;
    Animation animFlipOutForward;
    Animation animFlipInBackward;
    Animation animFlipOutBackward;
    /**
     * Selects the request name and parameters, the dialog item list and the branch taken in
     * selPeriodNach; stays 0 when the extra is missing, and then GetDataFromServer returns at
     * once.
     */
    private int typeReport = 0;
    /**
     * Sent as the "date" parameter; dialog 1 parses its first eight characters as four year
     * digits, two month digits and two day digits, which is the layout onDateSet writes.
     */
    private String nowDate;
    /**
     * A digit string "0" to "3" chosen by the period dialog; only report types 3, 4 and 5 send it.
     */
    private String mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports);
        // Fixing the orientation means rotation does not recreate the activity, which would run
        // onCreate and fetch the report again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        cont = this;

        // Получим параметр запуска
        Intent i = getIntent();
        typeReport = i.getIntExtra("typeReport", 0);

        myWebView = (WebView) findViewById(R.id.webViewRep);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // Текущая дата
        nowDate = new DateBuilder().getNowDateOnly();
        // The first load sends today's date with mode "0". For the plan and payroll reports, later
        // choices send a start-of-month date instead.
        mode = "0";

        handler = new Handler() {
            public void handleMessage(Message msg) {
                // Message code 0 is the only one handled; the worker threads send only that code,
                // with the decoded HTML as obj.
                if (msg.what == 0) {
                    String content = (String) msg.obj;
                    myWebView.getSettings().setDefaultTextEncodingName("utf-8");
                    // The null base URL means the page has no origin for relative links; content
                    // is already a decoded String, so the charset argument only labels it.
                    myWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                }
            }
        };

        GetDataFromServer();
    }

    /**
     * which is the index of the tapped item in the list that onCreateDialog case 0 builds for the
     * same typeReport, so the two item orders must stay in step.
     */
    DialogInterface.OnClickListener selPeriodNach = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            // Plan report: index 0 uses getBeginOfMonth(getDateMinusMonth(-1)), index 1 the start
            // of the current date's month; mode is reset to "0" but this report does not send it.
            if (typeReport == 1) {  // Обработка диалога отчета План 1С
                switch (which) {
                    case 0:
                        mode = "0";
                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                        GetDataFromServer();
                        break;
                    case 1:
                        mode = "0";
                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                        GetDataFromServer();
                        break;
                }
            } else {

                // Debt report has a single refresh item, so any index refetches with nowDate and
                // mode unchanged.
                if (typeReport == 2) {
                    // Отчет Дебеторка: обновить
                    GetDataFromServer();
                } else {


                    // Обработка выода отчета продаж MobiTrade
                    if (typeReport == 3) {
                        // Eight items in two groups of four: indices 0 to 3 use modes "0"
                        // (month-start dates) and "1" (a single day), and indices 4 to 7 repeat
                        // that pattern with modes "2" and "3".
                        switch (which) {
                            case 0:
                                mode = "0";
                                nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                                GetDataFromServer();
                                break;
                            case 1:
                                mode = "0";
                                nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                                GetDataFromServer();
                                break;
                            case 2:
                                mode = "1";
                                nowDate = new DateBuilder().getNowDateOnly();
                                GetDataFromServer();
                                break;
                            // The mode is set before the picker opens; the fetch happens later in
                            // myCallBackDeliv. removeDialog drops any cached picker, so
                            // onCreateDialog builds a new one starting at the current nowDate.
                            case 3:
                                mode = "1";
                                removeDialog(1);
                                showDialog(1);
                                break;
                            case 4:
                                mode = "2";
                                nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                                GetDataFromServer();
                                break;
                            case 5:
                                mode = "2";
                                nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                                GetDataFromServer();
                                break;
                            case 6:
                                mode = "3";
                                nowDate = new DateBuilder().getNowDateOnly();
                                GetDataFromServer();
                                break;
                            case 7:
                                mode = "3";
                                removeDialog(1);
                                showDialog(1);
                                break;
                        }
                    } else {
                        // Обработка выода отчета удаленных
                        if (typeReport == 4) {
                            // The deleted-items report uses four items: two month-start choices
                            // with mode "0", then today or a picked day with mode "1".
                            switch (which) {
                                case 0:
                                    mode = "0";
                                    nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                                    GetDataFromServer();
                                    break;
                                case 1:
                                    mode = "0";
                                    nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                                    GetDataFromServer();
                                    break;
                                case 2:
                                    mode = "1";
                                    nowDate = new DateBuilder().getNowDateOnly();
                                    GetDataFromServer();
                                    break;
                                case 3:
                                    mode = "1";
                                    removeDialog(1);
                                    showDialog(1);
                                    break;
                            }
                        } else {

                            // Обработка выода отчета Касса ДДС
                            if (typeReport == 5) {
                                // The cash report uses the same four-item layout and mode values
                                // as type 4.
                                switch (which) {
                                    case 0:
                                        mode = "0";
                                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                                        GetDataFromServer();
                                        break;
                                    case 1:
                                        mode = "0";
                                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                                        GetDataFromServer();
                                        break;
                                    case 2:
                                        mode = "1";
                                        nowDate = new DateBuilder().getNowDateOnly();
                                        GetDataFromServer();
                                        break;
                                    case 3:
                                        mode = "1";
                                        removeDialog(1);
                                        showDialog(1);
                                        break;
                                }
                            } else {
                                // Обработка выода отчета Зарплатный проект

                                if (typeReport == 6) {
                                    // The payroll report offers only the two month-start choices;
                                    // any other index does nothing.
                                    switch (which) {
                                        case 0:
                                            mode = "0";
                                            nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                                            GetDataFromServer();
                                            break;
                                        case 1:
                                            mode = "0";
                                            nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                                            GetDataFromServer();
                                            break;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    };


    /**
     * Dispatches on the view id: the return button closes the activity, and the period button
     * opens dialog 0.
     */
    public void repClick(View v) {
        if (v.getId() == R.id.butReportReturn) {
            finish();
        }
        else if (v.getId() == R.id.butPeriodRep) {
            // Диалог выбора периода построения отчета
            removeDialog(0);
            showDialog(0);
        }
    }

    private void SwipeLeft(){
        flipper.setInAnimation(animFlipInBackward);
        flipper.setOutAnimation(animFlipOutBackward);
        flipper.showPrevious();
    }

    private void SwipeRight(){
        flipper.setInAnimation(animFlipInForward);
        flipper.setOutAnimation(animFlipOutForward);
        flipper.showNext();
    }


    /**
     * Builds one JSON request for the current typeReport, nowDate and mode, then fetches on a new
     * thread, because network calls are not allowed on the main thread. Each call starts its own
     * thread, so quick repeated choices can finish out of order; the last reply delivered is what
     * stays on screen.
     */
    private void GetDataFromServer(){

        if (typeReport==0) return;

        new Thread(new Runnable() {
            public void run() {

                // Element 3 is the service address, elements 4 and 5 are the Basic auth user and
                // password, and element 0 is used only by the SOAP variant.
                String[] wsServAddr = new NetInfo().getWSAddress(cont);

                // The "/ws/" path segment is swapped for "/hs/" and "/getdata" is appended, so
                // ".../ws/name" becomes ".../hs/name/getdata".
                String destAddr = wsServAddr[3].replace("/ws/", "/hs/") + "/getdata";
                JSONObject jsonCmdData = new JSONObject();
                try {
                    jsonCmdData.put("id", MainActivity.devID);

                    JSONObject jo = new JSONObject();

                    // For example, typeReport 3 gives a body of {"id": devID, "mode": fmode,
                    // "reports": {"name": "getreportsales", "date": nowDate, "mode": mode}}; type
                    // 2 sends only the name, and types 1 and 6 send no mode.
                    switch (typeReport) {
                        case 1: // План 1С
                            jo.put("name", "plan");
                            jo.put("date", nowDate);
                            break;
                        case 2: // Дебеторка
                            jo.put("name", "getreportdbt");
                            break;
                        case 3: // Отчет по продажам
                            jo.put("name", "getreportsales");
                            jo.put("date", nowDate);
                            jo.put("mode", mode);
                            break;
                        case 4: // Отчет по удаленным
                            jo.put("name", "delreport");
                            jo.put("date", nowDate);
                            jo.put("mode", mode);
                            break;
                        case 5: // Отчет по КассаДДС
                            jo.put("name", "getreportcash");
                            jo.put("date", nowDate);
                            jo.put("mode", mode);
                            break;
                        case 6: // Отчет по Зарплатные проекты
                            jo.put("name", "getreportjpaln");
                            jo.put("date", nowDate);
                            break;
                    }

                    jsonCmdData.put("mode", MainActivity.fmode);
                    jsonCmdData.put("reports", jo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String getDataJSON = jsonCmdData.toString();

                HttpURLConnection urlConnection = null;

                try {
                    // NO_WRAP keeps the Base64 output on one line, because a line break would
                    // corrupt the header value.
                    String basicAuth = "Basic " + Base64.encodeToString((wsServAddr[4] + ":" + wsServAddr[5]).getBytes(), Base64.NO_WRAP);

                    URL destURL = new URL(destAddr);
                    urlConnection = (HttpURLConnection) destURL.openConnection();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    urlConnection.setRequestProperty("Accept-Charset","UTF-8");
                    urlConnection.setRequestProperty("Authorization", basicAuth);

                    OutputStream os = urlConnection.getOutputStream();
                    os.write(getDataJSON.getBytes("UTF-8"));

                    // HttpURLConnection throws here for error statuses, and the outer catch then
                    // leaves the WebView unchanged.
                    InputStream response = urlConnection.getInputStream();
                    String content = "";
                    // The "\\A" delimiter makes the Scanner return the whole stream as one token;
                    // an empty body gives "" and no message is sent.
                    Scanner s = new Scanner(response).useDelimiter("\\A");
                    String input = s.hasNext() ? s.next() : "";
                    if (!input.isEmpty()) {
                        // The reply body is Base64 text of UTF-8 HTML; malformed Base64 throws
                        // IllegalArgumentException, which the outer catch absorbs.
                        byte[] dataDec = Base64.decode(input, Base64.DEFAULT);
                        try {
                            content = new String(dataDec, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Message msg = handler.obtainMessage(0, content);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success or failure, so the connection is released on both paths.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * SOAP form of the same fetch: the method name and the added properties depend on typeReport,
     * the reply is read as a single Base64 value, and the HTML goes to the same Handler as message
     * 0.
     */
    private void GetDataFromServerWS(){

        if (typeReport==0) return;


        new Thread(new Runnable() {
            public void run() {
                String method_name = "";

                // Some names differ from the JSON variant: the plan report calls "getreportplan"
                // rather than "plan", and deleted items call "getdelreport" rather than
                // "delreport".
                switch (typeReport) {
                    case 1: // План 1С
                        method_name = "getreportplan";
                        break;
                    case 2: // Дебеторка
                        method_name = "getreportdbt";
                        break;
                    case 3: // Отчет по продажам
                        method_name = "getreportsales";
                        break;
                    case 4: // Отчет по удаленным
                        method_name = "getdelreport";
                        break;
                    case 5: // Отчет по Касса ДДС
                        method_name = "getreportcash";
                        break;
                    case 6: // Отчет по Зарплатные проекты
                        method_name = "getreportjpaln";
                        break;
                }

                String content = "";
                String UNAMESPACE = "ralrirel";
                String METHOD_NAME = method_name;
                String NAMESPACE = "http://mt.vendor.example";

                String[] wsServAddr = new NetInfo().getWSAddress(cont);

                String URL = wsServAddr[3];

                // For example, a sales report gives wsServAddr[0] + "#ralrirel:getreportsales".
                String SOAP_ACTION = wsServAddr[0] + "#" + UNAMESPACE + ":" + METHOD_NAME;

                // Отправляем запрос на сервер приложения
                HttpTransportSE androidHttpTransport = new ExService.HttpTransportBasicAuthSE(URL, wsServAddr[4], wsServAddr[5]);
                // With debug on, the ksoap2 transport keeps the request and response dumps.
                androidHttpTransport.debug = true;
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                // "swid" is always the first property; the branches below append properties in the
                // order the service receives them.
                PropertyInfo p=new PropertyInfo();
                p.setName("swid");
                p.setValue(MainActivity.devID);
                request.addProperty(p);

                // Данные для Плана 1С
                if (typeReport==1) {

                    p=new PropertyInfo();
                    p.setName("date");
                    p.setValue(nowDate);
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("code");
                    p.setValue(MainActivity.terCode);
                    request.addProperty(p);
                }
                else if (typeReport==2) {
                    // Дебеторка: дополнительные параметры не нужны
                }
                else if (typeReport==3) {

                    p=new PropertyInfo();
                    p.setName("date");
                    p.setValue(nowDate);
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("mode");
                    p.setValue(mode);
                    request.addProperty(p);
                }
                else if (typeReport==4) {

                    // The deleted-items report sends a fixed code constant, followed by date and
                    // mode.
                    p=new PropertyInfo();
                    p.setName("code");
                    p.setValue("2758b8b0-9b26-11db-907b-0013d336a895");
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("date");
                    p.setValue(nowDate);
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("mode");
                    p.setValue(mode);
                    request.addProperty(p);


                }
                else if (typeReport==5) {

                    // The cash and payroll reports send an empty code; payroll omits mode.
                    p=new PropertyInfo();
                    p.setName("code");
                    p.setValue("");
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("date");
                    p.setValue(nowDate);
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("mode");
                    p.setValue(mode);
                    request.addProperty(p);
                }
                else if (typeReport==6) {

                    p=new PropertyInfo();
                    p.setName("code");
                    p.setValue("");
                    request.addProperty(p);

                    p=new PropertyInfo();
                    p.setName("date");
                    p.setValue(nowDate);
                    request.addProperty(p);
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // With implicitTypes set, ksoap2 writes the properties without type attributes.
                envelope.implicitTypes=true;

                envelope.setOutputSoapObject(request);
                String response;
                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // Any transport or SOAP fault leaves response empty, and the empty check below
                    // then skips the update.
                    response = envelope.getResponse().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    response = "";
                }

                if (!response.isEmpty()) {
                    byte[] dataDec = Base64.decode(response, Base64.DEFAULT);
                    try {
                        content = new String(dataDec, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Message msg = handler.obtainMessage(0, content);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }



    // Диалоги
    protected Dialog onCreateDialog(int id) {
        String[] nach;

        // Built up front with the custom theme; for id 0 it gets a title and items, and for ids
        // other than 0 and 1 it is returned empty.
        AlertDialog.Builder adb = new AlertDialog.Builder(this,R.style.ThemeDialogCustom);
        int year;
        int month;
        int day;

        switch (id) {
            case 0: // Формирование списка диалогов по типу отчета

                // Each list must keep the order that selPeriodNach expects for the same
                // typeReport; a typeReport outside 1 to 6 yields an empty dialog.
                switch (typeReport) {
                    case 1: // Диалог для отчета План продаж 1С
                        nach = new String[]{
                                getString(R.string.proshlyymesyac),
                                getString(R.string.etotmesyac)
                        };
                        adb.setTitle(R.string.vyborperiodaotcheta);
                        adb.setItems(nach, selPeriodNach);
                        break;
                    case 2: // Диалог Дебеторская задолженность
                        nach = new String[]{
                                getString(R.string.obnovit)
                        };
                        adb.setTitle(R.string.vyborperiodaotcheta);
                        adb.setItems(nach, selPeriodNach);
                        break;
                    case 3: // Диалог для отчета Отчет по продажам
                        nach = new String[]{
                                getString(R.string.proshlyymesyacpotovaru),
                                getString(R.string.etotmesyacpotovaru),
                                getString(R.string.segodnyapotovaru),
                                getString(R.string.odindenpotovaru),
                                getString(R.string.proshlyymesyacpopokupatelyu),
                                getString(R.string.etotmesyacpopokupatelyu),
                                getString(R.string.segodnyapopokupatelyu),
                                getString(R.string.odindenpopokupatelyu)
                        };
                        adb.setTitle(R.string.vyborperiodaotcheta);
                        adb.setItems(nach, selPeriodNach);
                        break;
                    case 4: // Диалог для отчета по удаленным
                        nach = new String[]{
                                getString(R.string.proshlyymesyac),
                                getString(R.string.etotmesyac),
                                getString(R.string.segodnya),
                                getString(R.string.odinden)
                        };
                        adb.setTitle(R.string.vyborperiodanachisleniya);
                        adb.setItems(nach, selPeriodNach);
                        break;
                    case 5: // Диалог для отчета Касса ДДС
                        nach = new String[]{
                                getString(R.string.proshlyymesyac),
                                getString(R.string.etotmesyac),
                                getString(R.string.segodnya),
                                getString(R.string.odinden)
                        };
                        adb.setTitle(R.string.vyborperiodaotcheta);
                        adb.setItems(nach, selPeriodNach);
                        break;
                    case 6: // Диалог для Зарплатные проекты
                        nach = new String[]{
                                getString(R.string.proshlyymesyac),
                                getString(R.string.etotmesyac)
                        };
                        adb.setTitle(R.string.vyborperiodaotcheta);
                        adb.setItems(nach, selPeriodNach);
                        break;
                }
                break;
            // Opens on the day held in nowDate, so after a pick, reopening shows that picked day.
            case 1: // Один день

                year = Integer.parseInt(nowDate.substring(0, 4));
                // Calendar and DatePickerDialog count months from 0, so a stored "03" opens the
                // picker on month index 2.
                month = Integer.parseInt(nowDate.substring(4, 6)) - 1;
                day = Integer.parseInt(nowDate.substring(6, 8));
                return new DatePickerDialog(this,R.style.ThemeDP, myCallBackDeliv, year, month, day);
        }

        return adb.create();
    }

    // Колбек выборы даты
    DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month,
                              int dayOfMonth) {
            int day;
            int intMon;
            String sd;

            Calendar selDate = Calendar.getInstance();
            // Only year, month and day are read back, so the seconds this call leaves untouched do
            // not matter.
            selDate.set(year, month, dayOfMonth, 0, 0);  // Выбирается 00-00-00 дня

            // Формируем полную дату
            sd=""+selDate.get(Calendar.YEAR);
            // Picker months are zero-based; for example, month 2 and day 7 become "03" and "07",
            // which are appended after the year.
            intMon=selDate.get(Calendar.MONTH)+1;
            if (intMon<10) {
                sd+="0"+Integer.toString(intMon);
            } else {
                sd+=Integer.toString(intMon);
            }

            day=selDate.get(Calendar.DATE);
            if(day<10){
                sd+="0"+Integer.toString(day);
            } else {
                sd+=Integer.toString(day);
            }

            // Four zeros are appended, giving twelve characters; dialog 1 reads only the first
            // eight.
            sd+="0000";
            nowDate=sd;
            GetDataFromServer();
        }
    };
}
