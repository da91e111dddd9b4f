/*
 * Queries a SOAP web service's "checksales" operation about one document and acts on the answer,
 * in two Runnables meant for a worker thread: the outer one is owned by a SaleDocsActivity, the
 * nested one by a StoreDocsActivity. Each first calls the owner's checkParameters and, on failure,
 * broadcasts INFO_UPDATED with an empty "infostatus" and stops. Otherwise it sends the device id
 * as "swid" and sFind as "docid" over basic-auth transport and parses the reply text as JSON.
 * Status 1 queues and starts a StandardExchange. Status 2 shows dialog 15 and a toast of the
 * server comment on the UI thread.
 */
package kz.ralrirel.mobitrade;

import android.content.Intent;
import android.widget.Toast;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The owner supplies the Context in its cont field, the checkParameters gate and dialog 15. sFind
 * goes to the service as "docid" exactly as given.
 */
class CheckSalesRunnable implements Runnable {
    final SaleDocsActivity owner;
    final String sFind;

    CheckSalesRunnable(SaleDocsActivity owner, final String sFind) {
        this.owner = owner;
        this.sFind = sFind;
    }

    @Override
    public void run() {
        if (!owner.checkParameters(owner.cont)) {
            Intent intent = new Intent("com.basisterra.mobitrade.INFO_UPDATED");
            intent.putExtra("infostatus", "");
            owner.cont.sendBroadcast(intent);
            return;
        }
        // Only four entries of the returned array are read: index 0 is the endpoint URL, and
        // indexes 3, 4 and 5 are handed to the basic-auth transport.
        String[] netctx = new NetInfo().getWSAddress(owner.cont);
        String NAMESPACE = "http://mt.vendor.example";
        String METHOD_NAME = "checksales";
        String URL = netctx[0];
        // The SOAP action is the endpoint URL followed by "#ralrirel:" and the method name, so it
        // follows whatever address is configured.
        String SOAP_ACTION = URL+"#ralrirel:"+METHOD_NAME;
        HttpTransportSE httpTransport = new ExService.HttpTransportBasicAuthSE(netctx[3], netctx[4], netctx[5]);
        httpTransport.debug = true;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo pi = new PropertyInfo();
        pi.setName("swid");
        pi.setValue(MainActivity.devID);
        request.addProperty(pi);
        pi = new PropertyInfo();
        pi.setName("docid");
        pi.setValue(sFind);
        request.addProperty(pi);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With implicitTypes set, ksoap2 leaves type attributes off the serialized properties, so
        // both values go out as plain elements.
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        try {
            httpTransport.call(SOAP_ACTION, envelope);
            // The response text must be a JSON object, or the constructor below throws and the
            // catch only prints the trace.
            String resultRequestSOAP = envelope.getResponse().toString();
            JSONObject resultJSONObject = new JSONObject(resultRequestSOAP);
            // A missing or JSON-null "checksales" member ends the run quietly, as do status values
            // other than 1 and 2. A missing "status" member throws into the catch.
            if (!resultJSONObject.isNull("checksales")) {
                JSONObject jo = resultJSONObject.getJSONObject("checksales");
                int stat = jo.getInt("status");
                if (stat == 1) {
                    RunExchange rex = new RunExchange();
                    // The exchange task is queued and then started on the same RunExchange
                    // instance, with the territory taken from MainActivity.terCode.
                    rex.addQuenie(owner.cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                    rex.startNextTask(owner.cont);
                }
                if (stat == 2) {
                    // prompt dialog, on the main thread: this runs on a worker
                    final String note = jo.getString("comment");
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog discards any cached dialog 15, so showDialog builds it
                            // again through the owner's onCreateDialog.
                            owner.removeDialog(15);
                            owner.showDialog(15);
                            Toast.makeText(owner.cont, note, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }catch (Exception ex) {
            // Network, SOAP and JSON failures all end here with only a printed trace. The owner
            // gets no broadcast or message.
            ex.printStackTrace();
        }
    }

    /**
     * Same request and status handling as the outer run, but the SOAP namespace is a different
     * literal, and dialog 15 and the toast go to a StoreDocsActivity.
     */
    static class ForStoreDocs implements Runnable {
        final String sFind;
        final StoreDocsActivity owner;


        ForStoreDocs(StoreDocsActivity newOwner, String newSFind) {
            owner=newOwner;
            sFind=newSFind;
        }

        @Override
        public void run() {
            if (owner.checkParameters(owner.cont)==false){
                Intent intentInfo = new Intent("com.basisterra.mobitrade.INFO_UPDATED");
                intentInfo.putExtra("infostatus", "");
                owner.cont.sendBroadcast(intentInfo);
                return;
            }
            NetInfo nr = new NetInfo();
            String[] wsAddress =nr.getWSAddress(owner.cont);
            String SOAP_ACTION = wsAddress[0]+"#ralrirel:checksales";
            HttpTransportSE transport =new ExService.HttpTransportBasicAuthSE(wsAddress[3], wsAddress[4], wsAddress[5]);
            transport.debug = true;
            SoapObject request = new SoapObject("http://mt.service.example", "checksales");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("swid");
            pi.setValue(MainActivity.devID);
            request.addProperty(pi);
            pi = new PropertyInfo();
            pi.setName("docid");
            pi.setValue(sFind);
            request.addProperty(pi);
            SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(
                    SoapSerializationEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            JSONObject json = null;String s;
            int status=0;
            try {
                transport.call(SOAP_ACTION, envelope);
                Object response = envelope.getResponse();
                s = response.toString();
                json = new JSONObject(s);
                if (!json.isNull("checksales")){
                    JSONObject jo = json.getJSONObject("checksales");
                    status = jo.getInt("status");
                        if (status==1) {
                            // дергаем обмен
                            new RunExchange().addQuenie(owner.cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
                            new RunExchange().startNextTask(owner.cont);
                        }
                        if (status==2) {
                            // требуется замена экспедитора (on the main thread: this runs on a worker)
                            final String comment = jo.getString("comment");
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
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
