/*
 * Asks a web service whether a scanned sale document needs attention, and reacts to the answer on
 * behalf of a StoreDocActivity. run first checks the owner's connection settings, then sends a
 * SOAP 1.1 "checksales" request carrying the device id and the document id. It parses the response
 * text as JSON and reads checksales.status from it. Status 1 queues and starts a standard
 * exchange. Status 2 posts dialog 15 and a toast to the owner's UI thread.
 */
package kz.ralrirel.mobitrade;

import android.content.Intent;
import android.widget.Toast;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

class CheckSalesTask implements Runnable {
    /**
     * Activity whose context, checkParameters and runOnUiThread the task uses; it must outlive the
     * call so the UI post at the end still has a live window.
     */
    final StoreDocActivity owner;
    /**
     * Document id sent unchanged as the "docid" property.
     */
    final String  sFind;
    CheckSalesTask(StoreDocActivity _owner, String _sFind){
        owner = _owner;
        sFind = _sFind;
    }
    @Override
    public void run() {
        // When no internet server is configured or the device is offline, an empty info status is
        // broadcast and no request is made.
        if (!owner.checkParameters(owner.cont)) {
            Intent intent = new Intent("com.basisterra.mobitrade.INFO_UPDATED");
            intent.putExtra("infostatus", "");
            owner.cont.sendBroadcast(intent);
            return;
        }

        // Entries 0, 3, 4 and 5 of the NetInfo array supply the site URL, service URL, user and
        // password.
        String[] wsAddress = new NetInfo().getWSAddress(owner.cont);
        String siteurl = wsAddress[0];
        String serviceUrl = wsAddress[3];
        String user = wsAddress[4];
        String password = wsAddress[5];
        String url = siteurl + "#ralrirel:checksales";
        String MethodName = "checksales";

        // The transport is built with the user and password, so the call goes out with HTTP basic
        // authentication.
        ExService.HttpTransportBasicAuthSE ht = new ExService.HttpTransportBasicAuthSE(serviceUrl, user, password);

        ht.debug = true;
        SoapObject request = new SoapObject("http://mt.vendor.example", MethodName);

        PropertyInfo swid = new PropertyInfo();
        swid.setName("swid");
        swid.setValue(MainActivity.devID);
        request.addProperty(swid);

        PropertyInfo docid = new PropertyInfo();
        docid.setName("docid");
        docid.setValue(sFind);
        request.addProperty(docid);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // With implicitTypes set, ksoap2 writes the properties without xsi:type attributes.
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);

        try {
            ht.call(url, envelope);
            // The response is expected to be JSON text; anything else makes the JSONObject
            // constructor throw, which is caught below.
            String sresponse = envelope.getResponse().toString();
            JSONObject reply = new JSONObject(sresponse);
            // Status 1 queues a standard exchange. Status 2 shows dialog 15 and toasts "comment".
            // Other statuses are ignored, and errors are only printed.
            if (!reply.isNull("checksales")) {
                JSONObject checkSales = reply.getJSONObject("checksales");
                // A reply without an int "status" throws here and ends in the catch, so neither
                // branch runs.
                int status = checkSales.getInt("status");
                if (status==1) {
                    new RunExchange().addQuenie(owner.cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                    new RunExchange().startNextTask(owner.cont);
                }
                if (status==2) {
                    // dialogs and toasts belong to the main thread, and this runs on a worker
                    final String comment = checkSales.getString("comment");
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            owner.removeDialog(15);
                            owner.showDialog(15);
                            Toast.makeText(owner.cont, comment, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Failures are only printed; unlike RepDevAgent, no toast broadcast tells the user.
            e.printStackTrace();
        }
    }
}
