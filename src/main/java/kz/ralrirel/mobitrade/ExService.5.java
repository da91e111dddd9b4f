package kz.ralrirel.mobitrade;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;

public class ExService extends Service
{
    public Context cont;
    public String devID;
    public String INFO_UPDATED = "com.basisterra.mobitrade.INFO_UPDATED";
    public final Uri URIrawquery;


    /**
     * Returning null makes this service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void sendPKO(int pk)
    {
        DateBuilder dateb = new DateBuilder();
        // pk is an int, so only digits can enter the SQL text.
        String sql = "SELECT * FROM pko WHERE _id = " + pk;
        Cursor c = this.getContentResolver().query(URIrawquery, null, sql, null, null);
        if (c.moveToFirst())
        {
            int idpko = c.getColumnIndex("idpko");
            int TS = c.getColumnIndex("targstatus");
            int gps = c.getColumnIndex("gps");
            int datein = c.getColumnIndex("datein");
            int datapko = c.getColumnIndex("datapko");
            int sumappko = c.getColumnIndex("summapko");
            JSONObject data = new JSONObject();
            try
            {
                data.put("position", c.getString(gps));
                data.put("docid", c.getString(idpko));
                // Both dates are read as ints from the row and formatted by DateBuilder before
                // sending.
                data.put("modtime", dateb.longToString(c.getInt(datein)));
                data.put("status", c.getString(TS));
                data.put("date", dateb.longToString(c.getInt(datapko)));
                // The sum goes out as a string, not a JSON number.
                data.put("sum", String.valueOf(c.getDouble(sumappko)));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            this.goToWS("putcash", "data", data.toString());
        }
        c.close();
    }

    private boolean goToWS(String ACTION)
    {
        Boolean res = true;

        // Without valid connection parameters, no network call is made. Listeners get INFO_UPDATED
        // with an empty status, and the method reports failure.
        if (!checkParameters(cont))
        {
            Intent bintent = new Intent(INFO_UPDATED);
            bintent.putExtra("infostatus", "");
            cont.sendBroadcast(bintent);
            return false;
        } else
        {
            // Index 0 is the SOAP namespace, index 3 the endpoint URL, and indexes 4 and 5 the
            // user name and password.
            String[] ws = (new NetInfo()).getWSAddress(cont);

            String NAMESPACE = ws[0];
            // For example, the action "putcash" yields the SOAP action namespace +
            // "#ralrirel:putcash".
            final String SOAP_ACTION = NAMESPACE + "#ralrirel:" + ACTION;

            HttpTransportSE ht = new HttpTransportBasicAuthSE(ws[3], ws[4], ws[5]);
            ht.debug = true;

            SoapObject request = new SoapObject("http://mt.tradesync.example", ACTION);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("swid");
            // This one-argument form takes the device id from MainActivity, while the
            // three-argument form uses this service's own field.
            pinfo.setValue(MainActivity.devID);
            request.addProperty(pinfo);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            try
            {
                ht.call(SOAP_ACTION, envelope);
                // The outcome is whatever parseLineWS makes of the response. Any exception is
                // recorded through BagReport and counts as failure.
                res = parseLineWS(envelope.getResponse().toString());
            } catch (Exception e1)
            {
                new BagReport().addReport(getApplicationContext(), "ExService", "goToWS:" + ACTION, "3762", e1.toString());
                e1.printStackTrace();
                res = false;
            }

        }

        return res;
    }

    private boolean getFromHS()
    {
        boolean result = true;

        if (!checkParameters(cont))
        {
            Intent bintent = new Intent(INFO_UPDATED);
            bintent.putExtra("infostatus", "");
            cont.sendBroadcast(bintent);
            return false;
        } else
        {
            String[] ws = (new NetInfo()).getWSAddress(cont);

            // the HTTP service sits beside the SOAP one, under "hs" instead of "ws"
            String NAMESPACE = ws[3].replace("ws", "hs");
            final String METHOD_NAME = "/getdata";

            JSONObject data = new JSONObject();
            try
            {
                data.put("id", devID);
                // Checked in order: 1 while initialisation is incomplete, 2 once it is done but
                // the archive is not, and 0 when both are done.
                if (!MainActivity.initComplete) data.put("firstinit", 1);
                else if (!MainActivity.initArchive) data.put("firstinit", 2);
                else data.put("firstinit", 0);
                // The stock date is sent only in mode 1.
                if (MainActivity.fmode == 1)
                    data.put("dateofstock", (new MTUtils()).getSystemParameterStr(cont, "dateofstock"));

                // newday is 1 when the stored "lastdaysync" differs from today's date, so the
                // server learns that the first exchange of a new day is taking place.
                int curdate = (int) (new DateBuilder()).getNowDate();
                int dsynch = (new MTUtils()).getSystemParameterInt(cont, "lastdaysync");
                if (dsynch != curdate) data.put("newday", 1);
                else data.put("newday", 0);

                data.put("mode", MainActivity.fmode);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            String post = data.toString();

            HttpURLConnection connection = null;

            try
            {
                // NO_WRAP keeps the Base64 text on one line, since a line break inside a header
                // value would split the header. For example, "u:p" gives "Basic dTpw".
                String authorizationString = "Basic " + Base64.encodeToString(
                        (ws[4] + ":" +
                                ws[5]).getBytes(), Base64.NO_WRAP);
                URL url = new URL(NAMESPACE + METHOD_NAME);

                connection  = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Authorization", authorizationString);

                OutputStream os = connection.getOutputStream();
                os.write(post.getBytes("UTF-8"));

                // For HTTP status 400 and above, getInputStream throws, so an error status ends in
                // the catch and the method returns false.
                InputStream in = connection.getInputStream();

                // The "\\A" delimiter makes the whole response body a single token. An empty body
                // has no token, so the response becomes "" instead of throwing.
                Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";

                result = parseLineWS(response);
            } catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
            finally
            {
                if(connection != null) connection.disconnect();
            }
        }

        return result;
    }

    private boolean sendToHS()
    {
        boolean result = true;

        if (!checkParameters(cont))
        {
            Intent bintent = new Intent(INFO_UPDATED);
            bintent.putExtra("infostatus", "");
            cont.sendBroadcast(bintent);
            return false;
        } else
        {
            String[] ws = (new NetInfo()).getWSAddress(cont);

            String NAMESPACE = ws[3].replace("ws", "hs");
            final String METHOD_NAME = "/senddata";

            JSONObject dataSend = new JSONObject();

            try
            {
                dataSend.put("id", devID);
                dataSend.put("mode", MainActivity.fmode);

                JSONArray confirm = getConfData();
                // Empty arrays are left out of the payload entirely rather than sent as [].
                if (confirm.length() > 0) dataSend.put("confirm", confirm);

                JSONArray needupdate = getNeededData();
                if (needupdate.length() > 0) dataSend.put("needupdate", needupdate);

                JSONArray orders = getOrders();
                if (orders.length() > 0) dataSend.put("orders", orders);

                JSONArray sales = getSales();
                if (sales.length() > 0) dataSend.put("sales", sales);

                if (!MainActivity.replID.isEmpty() && !MainActivity.replType.isEmpty()) {
                    JSONObject replace = new JSONObject();
                    replace.put("docid", MainActivity.replID);
                    replace.put("doctype", MainActivity.replType);
                    dataSend.put("replace", replace);
                    // The replace ids are cleared as soon as they are put into the payload, before
                    // the request is made, so they are sent at most once whatever the outcome.
                    MainActivity.replID = "";
                    MainActivity.replType = "";
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            String post = dataSend.toString();

            HttpURLConnection connection = null;

            try
            {
                String authorizationString = "Basic " + Base64.encodeToString(
                        (ws[4] + ":" +
                                ws[5]).getBytes(), Base64.NO_WRAP);
                URL url = new URL(NAMESPACE + METHOD_NAME);

                connection  = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Authorization", authorizationString);

                OutputStream os = connection.getOutputStream();
                os.write(post.getBytes("UTF-8"));

                InputStream in = connection.getInputStream();

                Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";

                result = parseLineWS(response);
            } catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
            finally
            {
                if(connection != null) connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Posts a payload built by the caller as it is. Unlike the no-argument form, it adds no "id"
     * or "mode" of its own.
     */
    public boolean sendToHS(JSONObject dataSend)
    {
        boolean result = true;

        if (!checkParameters(cont))
        {
            Intent bintent = new Intent(INFO_UPDATED);
            bintent.putExtra("infostatus", "");
            cont.sendBroadcast(bintent);
            return false;
        } else
        {
            String[] ws = (new NetInfo()).getWSAddress(cont);

            String NAMESPACE = ws[3].replace("ws", "hs");
            final String METHOD_NAME = "/senddata";

            String post = dataSend.toString();

            HttpURLConnection connection = null;

            try
            {
                String authorizationString = "Basic " + Base64.encodeToString(
                        (ws[4] + ":" +
                                ws[5]).getBytes(), Base64.NO_WRAP);
                URL url = new URL(NAMESPACE + METHOD_NAME);

                connection  = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Authorization", authorizationString);

                OutputStream os = connection.getOutputStream();
                os.write(post.getBytes("UTF-8"));

                InputStream in = connection.getInputStream();

                Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";

                result = parseLineWS(response);
            } catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
            finally
            {
                if(connection != null) connection.disconnect();
            }
        }

        return result;
    }

    private void createVisitsFromOrders()
    {

    }

    /**
     * Adds one extra SOAP property after "swid": value is its name and var its content, as in
     * sendPKO's ("data", JSON text).
     */
    private boolean goToWS(String ACTION, String value, String var)
    {
        Boolean res = true;

        if (!checkParameters(cont))
        {
            Intent bintent = new Intent(INFO_UPDATED);
            bintent.putExtra("infostatus", "");
            cont.sendBroadcast(bintent);
            return false;
        } else
        {
            String[] ws = (new NetInfo()).getWSAddress(cont);

            String NAMESPACE = ws[0];
            final String SOAP_ACTION = NAMESPACE + "#ralrirel:" + ACTION;

            HttpTransportSE ht = new HttpTransportBasicAuthSE(ws[3], ws[4], ws[5]);
            ht.debug = true;

            SoapObject request = new SoapObject("http://mt.tradesync.example", ACTION);
            PropertyInfo pinfo = new PropertyInfo();
            pinfo.setName("swid");
            pinfo.setValue(devID);
            request.addProperty(pinfo);
            PropertyInfo prop = new PropertyInfo();
            prop.setName(value);
            prop.setValue(var);
            request.addProperty(prop);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            try
            {
                ht.call(SOAP_ACTION, envelope);
                res = parseLineWS(envelope.getResponse().toString());
            } catch (Exception e1)
            {
                new BagReport().addReport(getApplicationContext(), "ExService", "goToWS:" + ACTION, "3762", e1.toString());
                e1.printStackTrace();
                res = false;
            }

        }
        return res;
    }

    private boolean getDebet(String dateUpdate)
    {
        return true;
    }

    private boolean getStocksForAllTerritories()
    {
        return true;
    }

    public boolean callWSIM()
    {
        final String METHOD_NAME = "read";
        final String SOAP_ACTION = "http://im.tradesync.example" + "#im:" + METHOD_NAME;

        // The IM service takes its address and credentials from string resources, not from
        // NetInfo's parameters.
        HttpTransportSE ht = new HttpTransportBasicAuthSE(getString(R.string.im_url), getString(R.string.im_username), getString(R.string.im_password));
        ht.debug = true;

        SoapObject request = new SoapObject("http://im.tradesync.example", METHOD_NAME);
        PropertyInfo pinfo = new PropertyInfo();
        pinfo.setName("swid");
        pinfo.setValue(devID);
        request.addProperty(pinfo);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        try
        {
            ht.call(SOAP_ACTION, envelope);
            return parseLineWS(envelope.getResponse().toString());
        } catch (Exception e)
        {
            // Failures are only logged, and the caller sees false.
            Log.e("Mess", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public boolean confMessage(String aid)
    {
        final String METHOD_NAME = "conf";
        final String SOAP_ACTION = "http://im.tradesync.example" + "#im:" + METHOD_NAME;

        HttpTransportSE ht = new HttpTransportBasicAuthSE(getString(R.string.im_url), getString(R.string.im_username), getString(R.string.im_password));
        ht.debug = true;

        SoapObject request = new SoapObject("http://im.tradesync.example", METHOD_NAME);
        PropertyInfo pinfo = new PropertyInfo();
        pinfo.setName("swid");
        pinfo.setValue(devID);
        request.addProperty(pinfo);
        PropertyInfo pinf2 = new PropertyInfo();
        pinf2.setName("mesid");
        // Identifies which message is being confirmed.
        pinf2.setValue(aid);
        request.addProperty(pinf2);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        try
        {
            ht.call(SOAP_ACTION, envelope);
            return parseLineWS(envelope.getResponse().toString());
        } catch (Exception e)
        {
            Log.e("Mess", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    private void SendLogs()
    {
        String scriptManual = "SELECT * FROM log";
        Cursor c = getContentResolver().query(URIrawquery, null, scriptManual, null, null);
        if (c.moveToFirst())
        {
            // Rows are sent one at a time in cursor order, each as its own SOAP call.
            int dateid = c.getColumnIndex("data");
            int classid = c.getColumnIndex("class");
            int module = c.getColumnIndex("module");
            int position = c.getColumnIndex("position");
            int bag = c.getColumnIndex("bag");
            c.getColumnIndex("_id");

            boolean isOk = true;

            do
            {
                DateBuilder dateb = new DateBuilder();
                String result = callWSBag(dateb.longToString(c.getInt(dateid)), c.getString(classid), c.getString(module), c.getString(position), c
                        .getString(bag));

                // Only the reply "0" counts as accepted. A failed call returns "", which also
                // keeps the log.
                if (!result.equals("0")) isOk = false;
            } while (c.moveToNext());

            // the local log is cleared only when every entry was accepted
            if (isOk)
            {
                Uri cpb = Uri.parse("content://com.provider.mobitrade/log");
                getContentResolver().delete(cpb, null, null);
            }
        }

    }

    public String callWSBag(String dateb, String classb, String module, String position, String bag)
    {
        String response = "";

        String NAMESPACE = "http://lic.tradesync.example:24888/license/ws/mtlic";
        final String METHOD_NAME = "bagcollector";
        final String SOAP_ACTION = "http://lic.tradesync.example" + "#mtlic:" + METHOD_NAME;

        // The log collector is called with a plain transport, so no Authorization header is sent.
        HttpTransportSE ht = new HttpTransportSE(NAMESPACE);
        ht.debug = true;

        SoapObject request = new SoapObject("http://lic.tradesync.example", METHOD_NAME);
        PropertyInfo pinfo = new PropertyInfo();
        pinfo.setName("time");
        pinfo.setValue(dateb);
        request.addProperty(pinfo);
        PropertyInfo pinf2 = new PropertyInfo();
        pinf2.setName("mac");
        pinf2.setValue(MainActivity.MACWIFI);
        request.addProperty(pinf2);
        PropertyInfo pinf3 = new PropertyInfo();
        pinf3.setName("imei");
        pinf3.setValue(MainActivity.IMEI);
        request.addProperty(pinf3);
        PropertyInfo pinf4 = new PropertyInfo();
        pinf4.setName("swid");
        pinf4.setValue(MainActivity.devID);
        request.addProperty(pinf4);
        PropertyInfo pinf5 = new PropertyInfo();
        pinf5.setName("class");
        pinf5.setValue(classb);
        request.addProperty(pinf5);
        PropertyInfo pinf6 = new PropertyInfo();
        pinf6.setName("module");
        pinf6.setValue(module);
        request.addProperty(pinf6);
        PropertyInfo pinf7 = new PropertyInfo();
        pinf7.setName("position");
        pinf7.setValue(position);
        request.addProperty(pinf7);
        PropertyInfo pinf8 = new PropertyInfo();
        pinf8.setName("bag");
        pinf8.setValue(bag);
        request.addProperty(pinf8);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        try
        {
            ht.call(SOAP_ACTION, envelope);
            response = envelope.getResponse().toString();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returns "" when the call throws, which callers cannot tell apart from an empty reply.
        return response;
    }

    private void sendNotification()
    {

        Intent intent = new Intent(this, Messages.class);
        // CLEAR_TOP brings an existing Messages screen to the top instead of stacking a new one
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once. Request code 0 means each call
        // reuses the same slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_ic_notification).setContentTitle
                (getString(R.string.app_name)).setContentText(getString(R.string.haveNewNotes)).setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Holds one stock quantity for a store code and a nomenclature code.
     */
    class StocksData
    {
        double gty;
        String storeCode;
        String nomCode;

        StocksData(String store, String nom, double g)
        {
            storeCode = store;
            nomCode = nom;
            gty = g;
        }
    }

    class FFilter implements FilenameFilter
    {

        public boolean accept(File dir, String name)
        {
            // Matches "_doc" anywhere in the file name, not only as a suffix.
            if (name.contains("_doc")) return true;
            else return false;
        }

    }

    /**
     * SOAP transport that adds HTTP Basic authentication to every request it opens.
     */
    public static class HttpTransportBasicAuthSE extends HttpTransportSE
    {
        private String username;
        private String password;

        public HttpTransportBasicAuthSE(String url, String username, String password)
        {
            // 900000 ms is a 15-minute timeout, applied to every SOAP call made through this
            // class.
            super(url, 900000);
            this.username = username;
            this.password = password;
        }

        @Override
        public ServiceConnection getServiceConnection() throws IOException
        {
            // Every SOAP call asks the transport for a fresh connection, so overriding this
            // attaches the Authorization header to each request rather than only the first.
            ServiceConnectionSE retVal = new ServiceConnectionSE(url);
            addBasicAuthentication(retVal);
            return retVal;
        }

        protected void addBasicAuthentication(ServiceConnection connection) throws IOException
        {
            // If either credential is null, no header is added and the request goes out without
            // authentication.
            if (username != null && password != null)
            {
                StringBuffer buf = new StringBuffer(username);
                buf.append(':').append(password);

                byte[] raw = buf.toString().getBytes();
                // The bytes of "user:pass" are taken before the buffer is reset, so the same
                // buffer can then hold "Basic " followed by their Base64 form.
                buf.setLength(0);
                buf.append("Basic ");
                org.kobjects.base64.Base64.encode(raw, 0, raw.length, buf);
                connection.setRequestProperty("Authorization", buf.toString());
            }
        }
    }
}
