/*
 * Runs one exchange command per start intent on worker threads and keeps a local content-provider
 * database in step with a remote server. onStartCommand reads the command and its parameters from
 * the intent extras and, depending on exMode and the command, starts a thread that calls SOAP
 * actions (goToWS), HTTP JSON endpoints (getFromHS, sendToHS) or local routines. Every server
 * reply goes through parseLineWS, which upserts each JSON section into a content provider and
 * fills the shared MainActivity lists: cfData holds rows to confirm and nData holds references to
 * request. checkDB then looks for references that point at nothing and queues them in nData, so
 * the next sendToHS asks for them. Worker threads post codes to Handler h on the main thread;
 * HANDLER_STOP_SENDING records exchange times, broadcasts status changes and stops the service.
 * Most paths end by passing the task id idTs to RunExchange.setTaskFinished.
 */
package kz.ralrirel.mobitrade;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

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

/**
 * The fields below hold values from the most recent start intent. Worker threads started by
 * earlier starts read the same fields when they run, so every start overwrites what those threads
 * see.
 */
public class ExService extends Service {
    /**
     * Built in onCreate. Because it is created there, it delivers to the main thread. Worker
     * threads post the HANDLER_* codes to it to change the exchange status and to stop the
     * service.
     */
    Handler h;

    /**
     * gsmName is rebuilt in onStartCommand as operator name plus operator code in brackets. For
     * example, name "Net" and code "12345" give "Net(12345)".
     */
    public String gsmName = "", deviceID;

    /**
     * Message codes understood by h. START_READING sets the exchange status. START_SENDING uploads
     * local documents and then posts STOP_SENDING. The other three codes end the run.
     */
    private static final int HANDLER_START_READING = 1;
    private static final int HANDLER_START_SENDING = 2;
    private static final int HANDLER_STOP_SENDING = 3;
    private static final int HANDLER_STOP_UPDATE = 4;
    private static final int HANDLER_BAD_PARAMETERS = 5;

    public Context cont;
    /**
     * par1 to par3 come from extras Parameter1 to Parameter3 and default to 0. idTs comes from
     * "taskID" and defaults to -1; it is the id later passed to setTaskFinished.
     */
    public int par1, par2, par3, idTs;
    /**
     * par4 defaults to "". Several commands pass it to the server as the "docid" argument, for
     * example getorders, getsales5 and delorder.
     */
    public String par4, par5;
    public String devID;

    SharedPreferences mSettings;
    /**
     * mode comes from the "exMode" extra and picks the branch in onStartCommand. nomZakaza comes
     * from "zakID". Both default to 0.
     */
    public int mode = 0, nomZakaza = 0;
    public String command;
    /**
     * Taken from the "expdate" extra. A missing or zero value is replaced by DateBuilder.getNow().
     */
    public long expdate = 0L;

    /**
     * parseLineWS raises these flags while it reads replies. needUpdateCash makes
     * getDataFromOffice repeat cashgetdoc. needUpdateIerarh makes checkDB rebuild the nomgroup
     * table. needUpdateClients and needUpdateNomenclature are set when a batch reports sizeismax
     * "1".
     */
    public boolean needUpdateIerarh = false, needUpdateClients = false, needUpdateClientsList = false, needUpdateNomenclature = false,  needUpdatePrices = false, needUpdateStocks = false, needUpdateSales = false, needUpdateCash = false, needStandardExchange = false;
    public String ACTION_LOAD = "com.basisterra.mobitrade.ACTION_LOAD";
    public String SAVED_DOCUMENT = "com.basisterra.mobitrade.SAVED_DOCUMENT";
    public String EXSTATUS_CHANGED = "com.basisterra.mobitrade.EXSTATUS_CHANGED";
    public String QUENIED_CHANGED = "com.basisterra.mobitrade.QUENIED_CHANGED";
    public String LICENSE_UPDATED = "com.basisterra.mobitrade.LICENSE_UPDATED";
    // Действия широковещательных оповещений о статусе и сообщениях
    public String INFO_UPDATED = "com.basisterra.mobitrade.INFO_UPDATED";
    /**
     * sayToast sends this action with the text in the "message" extra. INFO_UPDATED carries its
     * text in "infostatus" instead, and an empty string clears the status line.
     */
    public String TOAST_UPDATED = "com.basisterra.mobitrade.TOAST_UPDATED";
    /**
     * parseLineWS builds its progress intents from the same literal action, with "progress" and
     * "max" extras.
     */
    public final String PROGRESS_BAR = "com.basisterra.mobitrade.PROGRESS_BAR";
    /**
     * Queries on this URI pass their selection as a whole SQL statement. The special words "Begin"
     * and "Comit" are used to open and commit a transaction around bulk inserts.
     */
    public final Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");
    public final String NAMESPACE = "http://mt.vendor.example";
    public int textSizeInOrder = 0;
    int tabCnt = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Keeps the service as the Context used by the handler and by every worker thread started
        // from onStartCommand.
        cont = this;

        MTUtils mtUtils = new MTUtils();
        // If the stored "devid" parameter is empty, a random UUID becomes devID for this instance.
        // The preferences "id", "zakazolddeep" and "showbadiin" are then written. goToWS(action,
        // name, value), callWSIM and confMessage send this value as "swid".
        devID = mtUtils.getSystemParameterStr(cont, "devid");
        if (devID.equals("")) {
            devID = UUID.randomUUID().toString();
            MyPreferences myPreferences = new MyPreferences();

            myPreferences.setString(this, "id", devID);

            myPreferences.setString(this, "zakazolddeep", "0");
            myPreferences.setBoolean(this, "showbadiin", true);
        }

        MyPreferences myPreferences = new MyPreferences();
        myPreferences.getInt(cont, "mestodev", 0);

        LogUtil.log("Service is startedRun read task...", "ExService", "onCreate", 0);
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread. Messages from worker threads are therefore handled one at a time, in the
        // order they were posted.
        h = new Handler() {
            public void handleMessage(Message msg) {
                long now = 0;
                switch (msg.what) {
                    // Marks the exchange as running. The code that posts this message starts the
                    // real work only after posting it.
                    case HANDLER_START_READING:
                        MTUtils mtUtils = new MTUtils();
                        mtUtils.exchageSetStatus(cont,true);
                        break;
                    // Sending runs on its own thread so the main thread is not blocked by network
                    // calls. If the preference "update" is true, sendDataToOffice is skipped.
                    // STOP_SENDING is posted in either case, so the service still records the run
                    // and stops.
                    case HANDLER_START_SENDING:
                       new Thread(new Runnable() {
                            public void run() {
                                {
                                    boolean update = new MyPreferences().getBoolean(cont, "update", false);
                                    if (!update) {
                                        sendDataToOffice();
                                    }
                                }
                                h.sendEmptyMessage(HANDLER_STOP_SENDING);
                            }
                        }).start();
                        break;
                    // End of a normal run. lastexchange is stored from DateBuilder.getNow(), while
                    // extimeprev is stored from the Calendar clock in milliseconds. The two values
                    // therefore come from different sources.
                    case HANDLER_STOP_SENDING:
                        MyPreferences myPreferences2 = new MyPreferences();

                        now = new DateBuilder().getNow();
                        myPreferences2.setLong(cont, "lastexchange", now);

                        // exflag is cleared and two broadcasts tell listeners that document
                        // statuses and exchange state may have changed.
                        myPreferences2.setString(cont, "exflag", "");

                        now = Calendar.getInstance().getTimeInMillis();
                        myPreferences2.setLong(cont, "extimeprev", now);

                        Intent intent = new Intent("com.basisterra.mobitrade.DOCSTATUS_UPDATE");
                        sendBroadcast(intent);

                        intent = new Intent("com.basisterra.mobitrade.EXSTATUS_CHANGED");
                        sendBroadcast(intent);

                        MTUtils mtUtils1 = new MTUtils();
                        mtUtils1.exchageSetStatus(cont,false);

                        sayStatus("");

                        // stopSelf() with no start id stops the whole service, not just the start
                        // that posted this message.
                        stopSelf();
                        break;
                    // Ends a run without recording exchange times: the status line is cleared, the
                    // exchange flag is reset and the service stops.
                    case HANDLER_STOP_UPDATE:
                        sayStatus("");

                        MTUtils mtUtils3 = new MTUtils();
                        mtUtils3.exchageSetStatus(cont,false);

                        stopSelf();
                        break;
                    // Posted when checkParameters fails, that is when no server address is set or
                    // the device is offline. The service stops without recording an exchange.
                    case HANDLER_BAD_PARAMETERS:
                        sayStatus("");

                        MTUtils mtUtils4 = new MTUtils();
                        mtUtils4.exchageSetStatus(cont,false);

                        stopSelf();
                        break;
                }
            }
        };
    }


    @Override
    public int onStartCommand(Intent intent, int flag, int idStart) {
        LogUtil.log("Start exchange");

       // A null intent comes when the system restarts the service after its process was killed.
       // The default return of onStartCommand asks for such restarts. Nothing is done in that
       // case.
       if (intent == null)
            return super.onStartCommand(intent, flag, idStart);

        // From here on the intent must carry an extras bundle; getExtras() is called with no null
        // check.
        expdate = intent.getExtras().getLong("expdate", 0L);
        if(expdate == 0L)
            expdate =  new DateBuilder().getNow();
        // If the "command" extra is missing it becomes "", which no branch matches. The final else
        // then reports the task finished at once.
        command = intent.getExtras().getString("command", "");
        idTs = intent.getExtras().getInt("taskID", -1);

        par1 = intent.getExtras().getInt("Parameter1", 0);
        par2 = intent.getExtras().getInt("Parameter2", 0);
        par3 = intent.getExtras().getInt("Parameter3", 0);

        par4 = intent.getExtras().getString("Parameter4", "");
        par5 = intent.getExtras().getString("Parameter5", "");

        deviceID = "Made in China";

        // Reads the network operator name and code to build gsmName.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        gsmName = telMgr.getNetworkOperatorName() + "(" + telMgr.getNetworkOperator() + ")";

        // mode 0 dispatches on command. Modes 2 and 3 only post a status text. Mode 4 runs a
        // license check and then stops the service. Any other value does nothing.
        mode = intent.getIntExtra("exMode", 0);
        nomZakaza = intent.getIntExtra("zakID", 0);

        // Each recognised command runs on a new thread, so onStartCommand returns at once. Most
        // branches end by passing idTs to setTaskFinished.
        if (mode == 0) {
            // Asks the server for the document in par4. The task is reported finished only when
            // goToWS succeeds; on failure only a toast is broadcast.
            if (command.equals("LoadArchive")) {
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.zagruzkaarkhiva));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        if (!goToWS("getorders", "docid", par4)) {
                            sayToast(getString(R.string.oshibkazagruzkiarkhiva));
                        } else {
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }
                }).start();
            } else if (command.equals("UpdateDebts")) {
                // Adds a "dbts" request for the current territory to nData. sendToHS sends it
                // under "needupdate", and the dbts section of the reply reloads that territory's
                // debts.
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.zarguzkadolgov));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        MainActivity.nData.add(new NeededData("dbts", MainActivity.terCode));
                        sendToHS();
                        checkDB();

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("UpdateOrder")) {
                // Same flow as LoadArchive: getorders with par4 as docid. checkDB runs and the
                // task is finished only on success.
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.obnovleniyezakaza));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        if (!goToWS("getorders", "docid", par4)) {
                            sayToast(getString(R.string.oshibkaobnovleniyazakaza));
                        } else {
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }
                }).start();
            } else if (command.equals("UpdatePKO")) {
                // Only runs when MainActivity.fmode is 2. In any other mode nothing happens and
                // the task is not reported finished.
                if (MainActivity.fmode == 2) {
                    Intent i = new Intent(INFO_UPDATED);
                    i.putExtra("infostatus", getString(R.string.obnovleniyepko));
                    cont.sendBroadcast(i);

                    new Thread(new Runnable() {
                        public void run() {
                            // checkDB and setTaskFinished run whether or not the cashgetdoc call
                            // succeeded.
                            if (!goToWS("cashgetdoc")) {
                                sayToast(getString(R.string.oshibkaobnovleniyapko));
                            }
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                }
            } else if (command.equals("UpdateSales")) {
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.obnovleniyerealizacii));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        // Reloads the document in par4 with getsales5. The task is finished even
                        // after a failure.
                        if (!goToWS("getsales5", "docid", par4)) {
                            sayToast(getString(R.string.oshibkaobnovleniyarealizacii));
                        }
                        checkDB();

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("UpdateStocks")) {
                // Only runs when fmode is 1. Unlike the other branches, the status broadcast
                // happens inside the worker thread.
                if (MainActivity.fmode == 1) {
                    new Thread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(INFO_UPDATED);
                            i.putExtra("infostatus", getString(R.string.obnovleniyeostatkov));
                            cont.sendBroadcast(i);

                            // Calls getstocksforterritory once for every territory whose mode is
                            // 1. It returns false if any one call failed.
                            if (!getStocksForAllTerritories()) {
                                sayToast(getString(R.string.oshibkaobnovleniyaostatkov));
                            }
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                }
            } else if (command.equals("UpdatePrice")) {
                // Only runs when fmode is 1. Prices are reloaded with the getprices action.
                if (MainActivity.fmode == 1) {
                    Intent i = new Intent(INFO_UPDATED);
                    i.putExtra("infostatus", getString(R.string.obnovleniyecen));
                    cont.sendBroadcast(i);

                    new Thread(new Runnable() {
                        public void run() {
                            if (!goToWS("getprices")) {
                                sayToast(getString(R.string.oshibkaobnovleniyacen));
                            }
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                }
            } else if (command.equals("UpdateClients")) {
                // Only runs when fmode is 1. Clients are reloaded with the getclients action.
                if (MainActivity.fmode == 1) {
                    Intent i = new Intent(INFO_UPDATED);
                    i.putExtra("infostatus", getString(R.string.zagruskaspravochnikapokupateli));
                    cont.sendBroadcast(i);

                    new Thread(new Runnable() {
                        public void run() {
                            if (!goToWS("getclients")) {
                                sayToast(getString(R.string.oshibkaobnovleniyapokupateley));
                            }
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                }
            } else if (command.equals("DeleteOrder")) {
                // Asks the server to delete the document in par4. The task is finished even if the
                // call fails.
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.udaleniyezakaza2));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        if (!goToWS("delorder", "docid", par4)) {
                            sayToast(getString(R.string.oshibkaudaleniyazakaza));
                        }
                        checkDB();

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("SendOrder")) {
                // Runs the full getdata and senddata cycle rather than sending a single order; any
                // pending orders go out in the senddata body built by getOrders.
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.otpravkazakaza));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        getDataFromOffice();

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("SendPKO")) {
                // Sends every pko row whose targstatus is set and not 0, one SOAP putcash call per
                // row.
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.otpravkapko));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        sendPKOs(false);

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("Digest_territory")) {
                // no action for this command
                } else if (command.equals("Digest_spcons")) {
                    // parseLineWS queues this command when a digest names table "spcons". Only
                    // runs when fmode is 1, and the task is reported finished only when getspcons
                    // succeeds.
                    if (MainActivity.fmode == 1) {
                        Intent i = new Intent(INFO_UPDATED);
                        i.putExtra("infostatus", getString(R.string.obnovleniyespravochnikakonsignaciya));
                        cont.sendBroadcast(i);

                        new Thread(new Runnable() {
                            public void run() {
                                if (!goToWS("getspcons")) {
                                    sayToast(getString(R.string.oshibkaobnovleniyakonsignacii));
                                } else {

                                    RunExchange runExchange = new RunExchange();
                                    runExchange.setTaskFinished(cont, idTs);
                                }
                            }
                        }).start();
                    }
                } else if (command.equals("Digest_specprice") || command.equals("Digest_retailmar")) {
                    // no action for these commands
                } else if (command.equals("CheckDB")) {
                    // Runs only the local consistency pass. It makes no server call, but it may
                    // queue references in nData.
                    new Thread(new Runnable() {
                        public void run() {
                            LogUtil.log("or id " + par4);
                            sayStatus(getString(R.string.itetkontrildannykh));
                            checkDB();

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();

                } else if (command.equals("UpdateSW")) {
                    // Downloads the installer with a plain GET into the app's external "Download"
                    // folder, replacing any earlier file. The installer is started only if
                    // hasSameSigner accepts the file; otherwise the file is deleted.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                URL url = new URL("http://vendor.example/ver3/MobiTRADE.apk");
                                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                c.setRequestMethod("GET");
                                c.setDoOutput(true);
                                c.connect();

                                File outputFile = cont.getExternalFilesDir("Download");
                                File file = new File(outputFile, "MobiTRADE.apk");

                                FileOutputStream fos = new FileOutputStream(file);
                                InputStream is = c.getInputStream();

                                // Copies the response in 1024-byte chunks until read() returns -1,
                                // which marks the end of the stream.
                                byte[] buffer = new byte[1024];
                                int len1 = 0;
                                while ((len1 = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len1);
                                }
                                fos.close();
                                is.close();

                                if (hasSameSigner(file)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The file is in app-private storage, so it is shared through
                                    // FileProvider and the installer gets
                                    // FLAG_GRANT_READ_URI_PERMISSION. FLAG_ACTIVITY_NEW_TASK is
                                    // needed because the activity is started from a Service
                                    // context.
                                    intent.setDataAndType(FileProvider.getUriForFile(cont, "kz.ralrirel.mobitrade.files", file), "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } else {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Reached after success and after any caught exception, so the task is
                            // always reported finished.
                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();

                } else if (command.equals("StandardExchange")) {
                    // Order of steps: mark the exchange as running; check the license if it is
                    // stale; reload debts if they are stale; then, if parameters are valid, run
                    // getDataFromOffice and post START_SENDING, which uploads documents and stops
                    // the service. If parameters are not valid, BAD_PARAMETERS stops the service
                    // instead.
                    new Thread(new Runnable() {
                        public void run() {
                            h.sendEmptyMessage(HANDLER_START_READING);

                            long val = new MTUtils().getSystemParameterLong(cont, "lastupdatelic");
                            // 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours. The stored
                            // "lastupdatelic" value is compared as milliseconds since the epoch.
                            if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - val > 1000 * 60 * 60 * 3) {
                                LicControl licControl = new LicControl();
                                licControl.CheckLicense(cont);
                            }

                            if (MainActivity.fmode != 3) {
                                long lastupdate = new MTUtils().getSystemParameterLong(cont, "lastupdatedbt");

                                // The same three-hour limit written as a literal. "lastupdatedbt"
                                // is written in milliseconds by parseLineWS after a dbtrep or dbts
                                // section, so debts are requested at most once in three hours.
                                if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - lastupdate > 10800000)
                                    getDebtForAllTerritories();
                            }

                            if (checkParameters(cont)) {
                                getDataFromOffice();
                                h.sendEmptyMessage(HANDLER_START_SENDING);

                            } else {
                                h.sendEmptyMessage(HANDLER_BAD_PARAMETERS);
                            }

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                } else if (command.equals("ReadMessage")) {
                    // getMessage calls the message server's "read" action. The messages section of
                    // the reply stores each message and confirms it.
                    Log.i("MobiTRADE", "Start ReadMessage");
                    new Thread(new Runnable() {
                        public void run() {
                            getMessage();
                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                } else if (command.equals("ReqPrice")) {
                    // Same opening as StandardExchange, but license staleness is read from the
                    // preference "liclastupdate" rather than from the system parameter
                    // "lastupdatelic".
                    new Thread(new Runnable() {
                        public void run() {
                            h.sendEmptyMessage(ExService.this.HANDLER_START_READING);
                            long val = new MyPreferences().getLong(cont, "liclastupdate", 0L);
                            if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - val > 10800000) {

                                LicControl licControl = new LicControl();
                                licControl.CheckLicense(cont);
                            }

                            if (checkParameters(cont)) {
                                // Requests prices with reqdata, name "prices". The reply is
                                // applied by parseLineWS before START_SENDING uploads local
                                // documents.
                                goToWS("reqdata", "name", "prices");
                                h.sendEmptyMessage(ExService.this.HANDLER_START_SENDING);
                            } else {
                                h.sendEmptyMessage(ExService.this.HANDLER_BAD_PARAMETERS);
                            }

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                } else if (command.equals("ReqStock")) {
                    // No reqdata call is made here. With valid parameters the thread goes straight
                    // to START_SENDING.
                    new Thread(new Runnable() {
                        public void run() {
                            h.sendEmptyMessage(ExService.this.HANDLER_START_READING);

                            long val = new MyPreferences().getLong(cont, "liclastupdate", 0L);
                            if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - val > 10800000) {
                                LicControl licControl = new LicControl();
                                licControl.CheckLicense(cont);
                            }

                            if (checkParameters(cont)) {
                                h.sendEmptyMessage(ExService.this.HANDLER_START_SENDING);
                            } else {
                                h.sendEmptyMessage(ExService.this.HANDLER_BAD_PARAMETERS);
                            }

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                } else {
                    // Any other command, including "", is reported finished straight away so the
                    // queue can move on.
                    RunExchange runExchange = new RunExchange();
                    runExchange.setTaskFinished(cont, idTs);

                }

            } else if (mode == 2) {
                // Modes 2 and 3 only post a status line. They start no thread, report no task and
                // do not stop the service.
                sayStatus(getString(R.string.idetdannykh));
            } else if (mode == 3) {
                sayStatus(getString(R.string.idetphrmirovaniyefaila));
            } else if (mode == 4) {
                // Mode 4 checks the license and then posts STOP_SENDING, which records exchange
                // times and stops the service.
                new Thread(new Runnable() {
                    public void run() {
                        h.sendEmptyMessage(HANDLER_START_READING);

                        LicControl licControl = new LicControl();
                        licControl.CheckLicense(cont);

                        h.sendEmptyMessage(HANDLER_STOP_SENDING);
                    }
                }).start();
            }
        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flag, idStart);
    }

    public void onDestoy() {
        super.onDestroy();
    }

    /**
     * Accepts the downloaded package only if its package name matches this app and its set of
     * signing certificates equals the installed app's set. An unreadable archive or a missing or
     * empty signature list on either side gives false.
     */
    private boolean hasSameSigner(File apk) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a file it cannot parse, such as a truncated
            // download. That case and empty signature arrays are rejected before any comparison.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0)
                return false;
            if (!getPackageName().equals(archive.packageName))
                return false;
            // Both signature arrays are compared as sets, so certificate order and duplicates do
            // not matter. For example, {A,B} matches {B,A}, but {A} does not match {A,B}.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    // Parses a JSON sync response and writes its sections into the local content providers.
    private boolean parseLineWS(String line) {
        // The progress bar is reset to 0 of 100 at the start of every reply, so each batch
        // restarts the bar.
        Intent progressIntent = new Intent("com.basisterra.mobitrade.PROGRESS_BAR");
        Intent infintt = new Intent(INFO_UPDATED);
        DateBuilder db = new DateBuilder();
        // A boxed Integer 0, reused wherever ContentValues needs an Integer zero.
        Integer zero = 0;
        progressIntent.putExtra("progress", 0);
        progressIntent.putExtra("max", 100);
        sendBroadcast(progressIntent);
        Cursor nCur;
        ContentValues cv;
        ContentResolver resolver = getContentResolver();

        try {
            // The reply must be one JSON object. Sections are read in a fixed order. A missing
            // required key or a bad number in any section throws, and the catch at the end returns
            // false. Sections already written stay in the database.
            JSONObject obj = new JSONObject(line);  //основной объект
            // A reply carrying a "swid" other than MainActivity.devID is refused before anything
            // is written.
            if (obj.isNull("swid") == false) {
                String msgInfo = obj.getString("swid");
                if (!msgInfo.equals(MainActivity.devID)) {
                    return false;
                }
            }

            // Stores the agent code and name. When "api" is absent or null, the API version
            // becomes 0, and it is saved as parameter "API".
            if (obj.isNull("info") == false) {
                JSONObject msgInfo = obj.getJSONObject("info");
                String agentcode = msgInfo.getString("agentCode");
                String agentname = msgInfo.getString("agentName");
                if (!msgInfo.isNull("api")) {
                    MainActivity.apiVersion = msgInfo.getInt("api");
                } else {
                    MainActivity.apiVersion = 0;
                }
                new MTUtils().setSystemParameter(cont, "usercode", agentcode);
                new MTUtils().setSystemParameter(cont, "username", agentname);
                MTUtils mtutil = new MTUtils();
                mtutil.setSystemParameter(cont, "API", MainActivity.apiVersion);

            }

            // Each digest entry queues a task named "Digest_" plus its table. For example, table
            // "spcons" becomes "Digest_spcons", which onStartCommand handles. Digests are ignored
            // when fmode is 2.
            if (obj.isNull("digest") == false && MainActivity.fmode != 2) {
                JSONArray digest = obj.getJSONArray("digest");
                for (int i = 0; i < digest.length(); i++) {
                    JSONObject digline = digest.getJSONObject(i);
                    String table = digline.getString("table");
                    RunExchange runexh = new RunExchange();
                    runexh.addQuenie(cont, "", "Digest_" + table, MainActivity.terCode, 0, 0, 0, "", "");
                }
            }

            // "size" is given as a string and parsed. If it is absent, 500 is used. A value that
            // does not parse throws and ends the whole reply with false.
            if (obj.isNull("clients") == false) {
                int cllsize = 500;
                if (obj.isNull("size") == false) {
                    cllsize = Integer.parseInt(obj.getString("size"));
                }
                //вставку клиентов выполняем в одной транзакции
                try {
                    // Sends "Begin" through the raw-query provider so all client inserts share one
                    // transaction. Errors here are ignored and the inserts still run.
                    nCur = resolver.query(URIrawquery, null, "Begin", null, null);
                    nCur.close();
                } catch (Exception ex) {
                }

                JSONArray rlist = obj.getJSONArray("clients");
                int prc = 0;
                int val = 0;
                for (int i = 0; i < rlist.length(); i++) {
                    JSONObject jArr = rlist.getJSONObject(i);
                    // Every received client is added to cfData under "retail", so the next
                    // sendToHS confirms it to the server.
                    MainActivity.cfData.add(new ConfirmData("retail", jArr.getString("uuid")));
                    String rcode = jArr.getString("uuid");
                    String cd = jArr.getString("code");
                    String name = jArr.getString("name");
                    String adr = jArr.getString("address");
                    String ua = jArr.getString("parentuuid");
                    Integer isg = jArr.getInt("isgroup");
                    Integer areb = jArr.getInt("deleted");
                    String regnom = jArr.getString("regnom");
                    String place = "";
                    if (jArr.isNull("position") == false) {
                        place = jArr.getString("position");
                    }
                    String comment = "";
                    if (jArr.isNull("comment") == false) {
                        comment = jArr.getString("comment");
                    }
                    String category = "";
                    if (jArr.isNull("category") == false) {
                        category = jArr.getString("category");
                    }
                    int noncash = 0;
                    if (jArr.isNull("noncash") == false) {
                        noncash = jArr.getInt("noncash");
                    }
                    // The percentage is i / length * 100, rounded down. A broadcast goes out only
                    // when it changes. For example, 400 rows give 0,0,0,0,1,... so at most 100
                    // broadcasts. With 4 rows the values are 0, 25, 50, 75; 100 is never reached
                    // inside the loop.
                    prc = (int) ((i / (double) rlist.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка клиентов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        progressIntent.putExtra("progress", val);
                        progressIntent.putExtra("max", 100);
                        sendBroadcast(progressIntent);
                    }
                    Retails.insertRetail(cont, cd, name, adr, ua, isg, areb, regnom, rcode, place, comment, category, noncash);
                }
                if (obj.isNull("sizeismax") == false) {
                    if (obj.getString("sizeismax").equals("1")) needUpdateClients = true;
                }
                // Adds the batch size rather than the number of rows actually received.
                MainActivity.longOperRetails += cllsize;

                try {
                    nCur = resolver.query(URIrawquery, null, "Comit", null, null);
                    nCur.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Routes are replaced completely: the retailmar table is emptied and refilled. Each
            // row carries a client code, a territory code and seven flags d1 to d7.
            if (obj.isNull("cllist_v2") == false) {
                Uri cllt = Uri.parse("content://com.provider.mobitrade/retailmar");
                resolver.delete(cllt, null, null);
                JSONArray rlist = obj.getJSONArray("cllist_v2");
                int prc = 0;
                int val = 0;
                for (int i = 0; i < rlist.length(); i++) {
                    prc = (int) ((i / (double) rlist.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка маршрутов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        progressIntent.putExtra("progress", val);
                        progressIntent.putExtra("max", 100);
                        sendBroadcast(progressIntent);
                    }
                    JSONObject jArr = rlist.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("retail", jArr.getString("clcode"));
                    cv.put("territory", jArr.getString("tpcode"));
                    cv.put("day1", jArr.getInt("d1"));
                    cv.put("day2", jArr.getInt("d2"));
                    cv.put("day3", jArr.getInt("d3"));
                    cv.put("day4", jArr.getInt("d4"));
                    cv.put("day5", jArr.getInt("d5"));
                    cv.put("day6", jArr.getInt("d6"));
                    cv.put("day7", jArr.getInt("d7"));
                    resolver.insert(cllt, cv);
                }
            }


            // The targets table is emptied and refilled. The "period" string becomes datevizit
            // through DateBuilder.stringToLong.
            if (obj.isNull("fastreports") == false) {
                Uri plt = Uri.parse("content://com.provider.mobitrade/targets");
                cont.getContentResolver().delete(plt, null, null);
                JSONArray plist = obj.getJSONArray("fastreports");
                for (int i = 0; i < plist.length(); i++) {
                    JSONObject jArr = plist.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("territory", jArr.getString("territory"));
                    cv.put("datevizit", new DateBuilder().stringToLong(jArr.getString("period")));
                    cv.put("planqty", jArr.getLong("planqty"));
                    cv.put("planpack", jArr.getLong("planpack"));
                    cv.put("plansum", jArr.getLong("plansum"));
                    cv.put("salqty", jArr.getLong("salqty"));
                    cv.put("salpack", jArr.getLong("salpack"));
                    cv.put("salsum", jArr.getLong("salsum"));
                    cv.put("workdays", jArr.getInt("workdays"));
                    cont.getContentResolver().insert(plt, cv);
                }
            }


            // Messages are upserted by idmess, and dateofcreate is set to the time of receipt.
            // confMessage sends a confirmation for each message and passes its reply back into
            // parseLineWS. MESSAGES_UPDATED is broadcast even for an empty array, but a
            // notification only when at least one message was stored.
            if (obj.isNull("messages") == false) {
                Uri mess = Uri.parse("content://com.provider.mobitrade/imess");
                JSONArray mlist = obj.getJSONArray("messages");
                boolean isnew = false;
                for (int i = 0; i < mlist.length(); i++) {
                    JSONObject jArr = mlist.getJSONObject(i);
                    String name = jArr.getString("name");
                    String uuid = jArr.getString("uuid");
                    // The "type" value is not used, but getString still throws if the key is
                    // absent.
                    jArr.getString("type");
                    String message = jArr.getString("message");
                    Cursor dc = resolver.query(mess, null, "idmess = ?", new String[]{uuid}, null);
                    cv = new ContentValues();
                    cv.put("sender", name);
                    cv.put("idmess", uuid);
                    cv.put("dateofcreate", new DateBuilder().getNow());
                    cv.put("messagecontent", message);
                    if (dc.moveToFirst()) {
                        resolver.update(mess, cv, "idmess = ?", new String[]{uuid});
                    } else {
                        resolver.insert(mess, cv);
                    }
                    dc.close();
                    confMessage(uuid);
                    isnew = true;
                }
                sendBroadcast(new Intent("com.basisterra.mobitrade.MESSAGES_UPDATED"));
                if (isnew) sendNotification();
            }

            // Series are upserted by sid. expdate is always written as 0, and defective comes from
            // the reply.
            if (obj.isNull("series") == false) {
                Uri seri = Uri.parse("content://com.provider.mobitrade/series");
                JSONArray serlist = obj.getJSONArray("series");
                for (int i = 0; i < serlist.length(); i++) {
                    JSONObject ser = serlist.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("sid", ser.getString("ser"));
                    cv.put("name", ser.getString("name"));
                    cv.put("expdate", zero);
                    cv.put("defective", ser.getInt("defective"));
                    Cursor dc = resolver.query(seri, null, "sid = ?", new String[]{ser.getString("ser")}, null);
                    if (dc.moveToFirst()) {
                        resolver.update(seri, cv, "sid = ?", new String[]{ser.getString("ser")});
                    } else {
                        resolver.insert(seri, cv);
                    }
                    dc.close();
                }
            }

            // A "full" stock mode first sets ostatok and reserv to zero on every row, so rows
            // missing from the batch end at zero. Other modes change only the rows listed.
            if (obj.isNull("stocks") == false) {

                infintt.putExtra("infostatus", "Загрузка остатков...");
                cont.sendBroadcast(infintt);

                JSONObject stuct = obj.getJSONObject("stocks");
                String mode = stuct.getString("stockmode");
                Uri stlt = Uri.parse("content://com.provider.mobitrade/ostatki");
                if (mode.equals("full")) {
                    cv = new ContentValues();
                    cv.put("ostatok", zero);
                    cv.put("reserv", zero);
                    cont.getContentResolver().update(stlt, cv, null, null);
                }

                JSONArray stocks = stuct.getJSONArray("stock");
                int prcts = 0;
                int val = 0;
                for (int i = 0; i < stocks.length(); i++) {
                    prcts = (int) ((i / (double) stocks.length()) * 100);
                    if (val != prcts) {
                        infintt.putExtra("infostatus", "Загрузка остатков (" + String.valueOf(prcts) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prcts;
                        progressIntent.putExtra("progress", val);
                        progressIntent.putExtra("max", 100);
                        sendBroadcast(progressIntent);
                    }
                    JSONObject nom = stocks.getJSONObject(i);
                    String store = nom.getString("str");
                    String good = nom.getString("nom");
                    String ser = nom.getString("ser");
                    double qty = nom.getDouble("qty");
                    // The per-row "date" is not stored, but it must be present or the section
                    // fails.
                    nom.getString("date");

                    cv = new ContentValues();
                    cv.put("good", good);
                    cv.put("store", store);
                    cv.put("series", ser);
                    cv.put("ostatok", qty);
                    cv.put("reserv", 0.0);

                    // Each row is updated if a matching store, good and series row is found, and
                    // inserted otherwise. reserv is reset to 0.0 on both paths.
                    Cursor dc = resolver.query(stlt, null, "store = ? AND good = ? AND (series = ? OR series = null)", new String[]{store, good, ser}, null);
                    if (dc.moveToFirst()) {
                        resolver.update(stlt, cv, "store = ? AND good = ? AND (series = ? OR series = null)", new String[]{store, good, ser});
                    } else {
                        resolver.insert(stlt, cv);
                    }
                    dc.close();
                }
                // The batch date is kept as "dateofstock", and getFromHS sends it back when fmode
                // is 1.
                String dateos = stuct.getString("dateofstock");
                new MTUtils().setSystemParameter(cont, "dateofstock", dateos);
            }

            if (obj.isNull("nomenclature") == false) {
                JSONArray nmtable = obj.getJSONArray("nomenclature");

                infintt.putExtra("infostatus", "Загрузка товаров...");
                cont.sendBroadcast(infintt);

                int prc, val = 0;
                // The default batch size is 500, replaced by "size" when present. It is only added
                // to longOperGoods and is not compared with the number of rows.
                int nomcount = 500;
                if (obj.isNull("size") == false) {
                    nomcount = Integer.parseInt(obj.getString("size"));
                }
                for (int i = 0; i < nmtable.length(); i++) {
                    prc = (int) ((i / (double) nmtable.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка товаров (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        progressIntent.putExtra("progress", val);
                        progressIntent.putExtra("max", 100);
                        sendBroadcast(progressIntent);
                    }
                    JSONObject nom = nmtable.getJSONObject(i);
                    // Every good is added to cfData under "good" before it is written, so it is
                    // confirmed even if insertNomenclature leaves the row unchanged.
                    MainActivity.cfData.add(new ConfirmData("good", nom.getString("uuid")));
                    String uid = nom.getString("uuid");
                    String cod = nom.getString("code");
                    String na_me = nom.getString("name");
                    String edize = nom.getString("unit");
                    String artic = nom.getString("article");
                    String barcod = nom.getString("barcode");
                    String oid = nom.getString("parentuuid").trim();
                    String crc32s = nom.getString("crc32");
                    Integer isgr = nom.getInt("isgroup");
                    // A blank parent becomes the all-zero UUID that getIerarhy starts its walk
                    // from, so parentless groups end up at the top level of nomgroup.
                    if (oid.length() == 0)
                        oid = "00000000-0000-0000-0000-000000000000";
                    Integer useseri = nom.getInt("useseries");
                    // insertNomenclature inserts a new sid and updates an existing one only when
                    // the stored crc32 differs from the new one.
                    insertNomenclature(cod, na_me, oid, edize, isgr, artic, barcod, uid, useseri, crc32s);
                }
                if (obj.isNull("sizeismax") == false) {
                    if (obj.getString("sizeismax").equals("1")) {
                        needUpdateNomenclature = true;
                    }
                }
                // The status text appends the running total of goods. A failure while building or
                // sending it is logged and does not fail the section.
                MainActivity.longOperGoods += nomcount;
                try {
                    infintt.putExtra("infostatus", getString(R.string.zagruzkaspravochnikatovary) + MainActivity.longOperGoods + ")");
                    cont.sendBroadcast(infintt);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Deletes all debts for each listed territory. This section comes before dbtrep, so a
            // reply carrying both replaces those territories' debts.
            if (obj.isNull("dbtter") == false) {
                Uri debts = Uri.parse("content://com.provider.mobitrade/debts");

                JSONArray tedata = obj.getJSONArray("dbtter");
                for (int i = 0; i < tedata.length(); i++) {
                    JSONObject territory = tedata.getJSONObject(i);
                    String tcode = territory.getString("tcode");
                    resolver.delete(debts, "territory = ?", new String[]{tcode});
                }
            }

            // Inserts debt rows without checking for duplicates. The earlier deletion in dbtter is
            // what keeps rows from doubling.
            if (obj.isNull("dbtrep") == false) {
                Uri debts = Uri.parse("content://com.provider.mobitrade/debts");
                JSONArray dbdata = obj.getJSONArray("dbtrep");
                for (int i = 0; i < dbdata.length(); i++) {
                    JSONObject debt = dbdata.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("retail", debt.getString("clcode"));
                    cv.put("docnum", debt.getString("dnum"));
                    cv.put("did", debt.getString("did"));
                    cv.put("docdate", db.stringToLong(debt.getString("ddate")));
                    cv.put("begindebt", debt.getDouble("dsum"));
                    cv.put("debt", debt.getDouble("dbsum"));
                    cv.put("user", debt.getString("ucode"));
                    cv.put("territory", debt.getString("tcode"));
                    resolver.insert(debts, cv);
                }
                // Stored in milliseconds. StandardExchange compares it with the three-hour limit.
                long cal = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
                new MTUtils().setSystemParameter(cont, "lastupdatedbt", cal);
            }

            // Full reload: debts are deleted for every territory in "territoryes", then "data" is
            // inserted if present. A territory listed with no data ends up with no debts, and
            // lastupdatedbt is still updated.
            if (obj.isNull("dbts") == false) {
                JSONObject deblines = obj.getJSONObject("dbts");
                Uri debts = Uri.parse("content://com.provider.mobitrade/debts");
                //блок полной загрузки
                JSONArray debter = deblines.getJSONArray("territoryes");
                for (int i = 0; i < debter.length(); i++) {
                    JSONObject dtr = debter.getJSONObject(i);
                    String wtt = dtr.getString("tcode");
                    resolver.delete(debts, "territory = ?", new String[]{wtt});
                }
                if (deblines.isNull("data") == false) {
                    JSONArray dbdata = deblines.getJSONArray("data");
                    for (int i = 0; i < dbdata.length(); i++) {
                        JSONObject debt = dbdata.getJSONObject(i);
                        cv = new ContentValues();
                        cv.put("retail", debt.getString("clcode"));
                        cv.put("docnum", debt.getString("dnum"));
                        cv.put("did", debt.getString("did"));
                        cv.put("docdate", db.stringToLong(debt.getString("ddate")));
                        cv.put("begindebt", debt.getDouble("dsum"));
                        cv.put("debt", debt.getDouble("dbsum"));
                        cv.put("user", debt.getString("ucode"));
                        cv.put("territory", debt.getString("tcode"));
                        resolver.insert(debts, cv);
                    }
                }
                long cal = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
                new MTUtils().setSystemParameter(cont, "lastupdatedbt", cal);
            }
            // Special prices are replaced completely. "base" is stored as prioritet.
            if (obj.isNull("specprice") == false) {
                JSONArray spln = obj.getJSONArray("specprice");
                Uri spc = Uri.parse("content://com.provider.mobitrade/specprice");
                resolver.delete(spc, null, null);
                for (int i = 0; i < spln.length(); i++) {
                    JSONObject spl = spln.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("territory", spl.getString("tcode"));
                    cv.put("price", spl.getString("pcode"));
                    cv.put("retail", spl.getString("rcode"));
                    cv.put("prioritet", spl.getInt("base"));
                    resolver.insert(spc, cv);
                }
            }

            // Territories are upserted by sid. mode is always "1", so every received territory is
            // included by getDebtForAllTerritories and getStocksForAllTerritories, which select
            // rows with mode = 1.
            if (obj.isNull("territory") == false) {

                JSONArray trerows = obj.getJSONArray("territory");
                Uri tert = Uri.parse("content://com.provider.mobitrade/territory");
                for (int i = 0; i < trerows.length(); i++) {
                    JSONObject terr = trerows.getJSONObject(i);
                    Cursor dc = resolver.query(tert, null, "sid = ?", new String[]{terr.getString("uuid")}, null);

                    MainActivity.cfData.add(new ConfirmData("territory", terr.getString("uuid")));

                    cv = new ContentValues();
                    cv.put("sid", terr.getString("uuid"));
                    cv.put("code", terr.getString("code"));
                    cv.put("name", terr.getString("name"));
                    cv.put("store", terr.getString("storecode"));
                    cv.put("mode", "1");
                    cv.put("user", terr.getString("usercode"));
                    cv.put("sv", terr.getString("svcode"));
                    cv.put("gprice", terr.getString("gprice"));

                    if (dc.moveToFirst()) {
                        resolver.update(tert, cv, "sid = ?", new String[]{terr.getString("uuid")});
                    } else {
                        resolver.insert(tert, cv);
                    }
                    dc.close();
                }
            }

            // Price lists are upserted by sid. Only code and name are refreshed.
            if (obj.isNull("pricelists") == false) {

                JSONArray prilists = obj.getJSONArray("pricelists");
                Uri prli = Uri.parse("content://com.provider.mobitrade/pricelist");
                for (int i = 0; i < prilists.length(); i++) {
                    JSONObject pli = prilists.getJSONObject(i);
                    Cursor dc = resolver.query(prli, null, "sid = ?", new String[]{pli.getString("uuid")}, null);
                    cv = new ContentValues();
                    cv.put("code", pli.getString("code"));
                    cv.put("name", pli.getString("name"));
                    cv.put("sid", pli.getString("uuid"));
                    if (dc.moveToFirst()) {
                        resolver.update(prli, cv, "sid = ?", new String[]{pli.getString("uuid")});
                    } else {
                        resolver.insert(prli, cv);
                    }
                    dc.close();
                }
            }

            // Prices are upserted by price list and good. acreate 0 marks rows from the server,
            // while checkDB inserts placeholder prices with acreate 1.
            if (obj.isNull("prices") == false) {
                JSONArray nmtable = obj.getJSONArray("prices");

                infintt.putExtra("infostatus", "Загрузка цен");
                cont.sendBroadcast(infintt);

                Uri pricet = Uri.parse("content://com.provider.mobitrade/price");
                int prc, val = 0;
                for (int i = 0; i < nmtable.length(); i++) {
                    prc = (int) ((i / (double) nmtable.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка цен (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        progressIntent.putExtra("progress", val);
                        progressIntent.putExtra("max", 100);
                        sendBroadcast(progressIntent);
                    }
                    JSONObject price = nmtable.getJSONObject(i);
                    String pc = price.getString("pcode");
                    String gc = price.getString("gcode");
                    double pval = price.getDouble("price");
                    Cursor dc = resolver.query(pricet, null, "price = ? AND good = ?", new String[]{pc, gc}, null);

                    // The confirmation uses the price row's own "id", not the list or good code.
                    MainActivity.cfData.add(new ConfirmData("price", price.getString("id")));

                    cv = new ContentValues();
                    cv.put("price", pc);
                    cv.put("good", gc);
                    cv.put("value", pval);
                    cv.put("acreate", zero);

                    if (dc.moveToFirst()) {
                        resolver.update(pricet, cv, "price = ? AND good = ?", new String[]{pc, gc});
                    } else {
                        resolver.insert(pricet, cv);
                    }
                    dc.close();
                }
            }

            // Entries without docid, status and comment are skipped. Status 0 with a 36-character
            // id (the length of a UUID string) sets status 5. Any other case writes only the
            // result text. targstatus is cleared in both cases.
            if (obj.isNull("salesconf") == false) {
                JSONArray saleConfs = obj.getJSONArray("salesconf");
                for (int i = 0; i < saleConfs.length(); i++) {
                    JSONObject rdoc = saleConfs.getJSONObject(i);
                    if (!rdoc.isNull("docid") && !rdoc.isNull("status") && !rdoc.isNull("comment")) {
                        String rid = rdoc.getString("docid").trim();
                        String comm = rdoc.getString("comment").trim();
                        int stat = rdoc.getInt("status");
                        if (stat == 0 && rid.length() == 36) {
                            Uri dcs = Uri.parse("content://com.provider.mobitrade/saledocs");
                            cv = new ContentValues();
                            cv.put("targstatus", zero);
                            cv.put("status", 5);
                            cv.put("result", comm);
                            resolver.update(dcs, cv, "iddoc = ?", new String[]{rid});
                        } else {
                            Uri dcs = Uri.parse("content://com.provider.mobitrade/saledocs");
                            cv = new ContentValues();
                            cv.put("result", comm);
                            cv.put("targstatus", zero);
                            resolver.update(dcs, cv, "iddoc = ?", new String[]{rid});
                        }
                    }
                }
            }

            // Sale documents are upserted by iddoc. debtdoc starts equal to the document sum and
            // quickpaydoc at 0; a payments section in the same reply overrides them.
            if (obj.isNull("sales") == false) {
                JSONArray sales = obj.getJSONArray("sales");
                int prc, val = 0;

                for (int pit = 0; pit < sales.length(); pit++) {
                    prc = (int) ((pit / (double) sales.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка документов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);
                        val = prc;
                    }
                    JSONObject psale = sales.getJSONObject(pit);

                    Cursor dc = resolver.query(URIrawquery, null, "SELECT iddoc FROM saledocs WHERE iddoc = ?", new String[]{psale.getString("docid")}, null);

                    cv = new ContentValues();
                    cv.put("iddoc", psale.getString("docid"));
                    cv.put("nomberdoc", psale.getString("number"));
                    cv.put("datedoc", db.stringToLong(psale.getString("data")));
                    cv.put("orderdoc", psale.getString("order"));
                    cv.put("retail", psale.getString("rid"));
                    cv.put("price", psale.getString("pid"));
                    cv.put("territory", psale.getString("tid"));
                    cv.put("store", psale.getString("sid"));
                    cv.put("firststore", psale.getString("firstsid"));
                    cv.put("summadoc", psale.getDouble("sum"));
                    cv.put("cons", psale.getString("cons"));
                    cv.put("osnzakaz", psale.getString("masterid"));
                    cv.put("status", psale.getInt("statusV2"));
                    cv.put("targstatus", zero);
                    String backtype = psale.getString("backtype");
                    // An empty backtype is stored as "0" so later checks such as backtype <> 0
                    // treat it as no return.
                    if (backtype.isEmpty()) backtype = "0";
                    cv.put("backtype", backtype);
                    cv.put("debtdoc", psale.getDouble("sum"));
                    cv.put("quickpaydoc", 0.0);
                    cv.put("payform", psale.getString("payfrm"));
                    cv.put("partbackenable", psale.getInt("partbackenable"));
                    cv.put("gps", psale.getString("place"));

                    Uri lt = Uri.parse("content://com.provider.mobitrade/saledocs");
                    if (!dc.moveToFirst()) {
                        resolver.insert(lt, cv);
                    } else {
                        resolver.update(lt, cv, "iddoc = ?", new String[]{psale.getString("docid")});
                    }
                    dc.close();

                    MainActivity.cfData.add(new ConfirmData("sales", psale.getString("docid")));
                }
            }

            // Payments only update sale documents that already exist; unknown docids are ignored.
            // Because payments come after sales, a new document in the same reply is already
            // there.
            if (obj.isNull("payments") == false) {
                JSONArray payments = obj.getJSONArray("payments");
                for (int pit = 0; pit < payments.length(); pit++) {
                    JSONObject payment = payments.getJSONObject(pit);
                    Cursor dc = resolver.query(URIrawquery, null, "SELECT iddoc FROM saledocs WHERE iddoc = ?", new String[]{payment.getString("docid")}, null);
                    if (dc.moveToFirst()) {
                        cv = new ContentValues();
                        cv.put("debtdoc", payment.getDouble("sum"));
                        cv.put("quickpaydoc", payment.getDouble("sumquickpay"));
                        Uri lt = Uri.parse("content://com.provider.mobitrade/saledocs");
                        resolver.update(lt, cv, "iddoc = ?", new String[]{payment.getString("docid")});
                    }
                    dc.close();
                }
            }


            // Sets the server's status on each local document, clears targstatus so it is not sent
            // again, and stores "result" only when the key is present.
            if (obj.isNull("baddocs") == false) {
                Uri lt = Uri.parse("content://com.provider.mobitrade/documents");
                JSONArray badlines = obj.getJSONArray("baddocs");
                for (int i = 0; i < badlines.length(); i++) {
                    JSONObject item = badlines.getJSONObject(i);
                    cv = new ContentValues();
                    cv.put("status", item.getInt("status"));
                    cv.put("targstatus", zero);
                    if (item.has("result")) {
                        cv.put("result", item.getString("result"));
                    }
                    resolver.update(lt, cv, "docid = ?", new String[]{item.getString("docid")});
                }
            }

            // For each order: find or create its visit in vcln, upsert the document by docid, then
            // replace its lines in doccontents. Each order is added to cfData under "order".
            if (obj.isNull("orders") == false) {
                Uri lt = Uri.parse("content://com.provider.mobitrade/documents");
                JSONArray orders = obj.getJSONArray("orders");
                int val = 0;
                int prc;

                for (int ordit = 0; ordit < orders.length(); ordit++) {
                    JSONObject order = orders.getJSONObject(ordit);
                    prc = (int) ((ordit / (double) orders.length()) * 100);
                    if (val != prc) {
                        infintt.putExtra("infostatus", "Загрузка заказов (" + String.valueOf(prc) + ")%");
                        cont.sendBroadcast(infintt);

                        val = prc;
                        progressIntent.putExtra("progress", val);
                        progressIntent.putExtra("max", 100);
                        sendBroadcast(progressIntent);
                    }
                    // Start and end times default to the order's "data" date. The optional
                    // "datein" and "dateout" override them.
                    long begintime = db.stringToLong(order.getString("data"));
                    long outtime = db.stringToLong(order.getString("data")); //значения по умолчанию
                    if (order.isNull("datein") == false) begintime = db.stringToLong(order.getString("datein"));
                    if (order.isNull("dateout") == false) outtime = db.stringToLong(order.getString("dateout"));
                    String rid = order.getString("rid");
                    String territory = order.getString("tid");

                    int valcode = -1;
                    Uri cln = Uri.parse("content://com.provider.mobitrade/vcln");
                    Cursor dc;
                    // With no idvisit, the visit is matched by client, territory and a datein
                    // within the calendar day of begintime. With an idvisit, only that id is used.
                    if (order.isNull("idvisit")) {
                        String beginofday = String.valueOf(db.getBeginOfDay(begintime));
                        String endofday = String.valueOf(db.getEndOfDay(begintime));
                        dc = resolver.query(cln, null, "retail = ? AND territory = ? AND datein >= ? AND datein <= ?", new String[]{rid, territory, beginofday, endofday}, null);
                    } else {
                        dc = resolver.query(cln, null, "idvisit = ?", new String[]{order.getString("idvisit")}, null);
                    }


                    if (dc.moveToFirst()) {
                        valcode = dc.getInt(dc.getColumnIndex("_id"));
                        // An existing visit is only widened. For example, a visit from 10:00 to
                        // 10:30 and an order from 09:50 to 10:20 give a new datein of 09:50, and
                        // dateout stays at 10:30.
                        int cldatein = dc.getInt(dc.getColumnIndex("datein"));
                        int cldateout = dc.getInt(dc.getColumnIndex("dateout"));
                        if (cldatein > begintime) {
                            cv = new ContentValues();
                            cv.put("datein", begintime);
                            resolver.update(cln, cv, "_id = " + valcode, null);

                        }
                        if (cldateout < outtime) {
                            cv = new ContentValues();
                            cv.put("dateout", outtime);
                            resolver.update(cln, cv, "_id = " + valcode, null);

                        }
                    } else {
                        cv = new ContentValues();
                        cv.put("retail", rid);
                        cv.put("territory", territory);
                        cv.put("datein", begintime);
                        cv.put("dateout", outtime);
                        cv.put("date", db.getBeginOfDay(begintime));
                        // unplanned is 1 minus RetailInRoute, so a client outside the route on
                        // that day gives 1.
                        cv.put("unplanned", 1 - Retails.RetailInRoute(cont, territory, rid, begintime));
                        if (order.isNull("idvisit")) {
                            UUID uuid = UUID.randomUUID();
                            String randomUUIDString = uuid.toString();
                            cv.put("idvisit", randomUUIDString);
                        } else {
                            cv.put("idvisit", order.getString("idvisit"));
                        }

                        Uri cUri = resolver.insert(cln, cv);
                        // The new visit's _id is read from the last path segment of the URI
                        // returned by insert.
                        valcode = Integer.parseInt(cUri.getLastPathSegment());
                    }
                    dc.close();

                    // The document is upserted by docid. Optional keys absent from the reply are
                    // written as 0 or "", except comment, which is left unchanged.
                    dc = resolver.query(lt, null, "docid = ?", new String[]{order.getString("docid")}, null);
                    cv = new ContentValues();
                    cv.put("retail", rid);
                    cv.put("price", order.getString("pid"));
                    cv.put("territory", territory);
                    cv.put("store", order.getString("sid"));
                    cv.put("docid", order.getString("docid"));
                    cv.put("nomerzakaza", order.getString("number"));
                    cv.put("datazakaza", db.stringToLong(order.getString("datedelivery")));
                    cv.put("summazakaza", order.getDouble("sum"));
                    cv.put("cons", order.getString("cons"));
                    cv.put("schetfactura", order.getString("inv"));
                    cv.put("promo", order.getString("promocode"));
                    cv.put("osnzakaz", order.getString("masterid"));
                    cv.put("status", order.getInt("status"));
                    cv.put("targstatus", zero);
                    cv.put("visit", valcode);
                    cv.put("datein", begintime);
                    cv.put("dateout", outtime);
                    if (order.has("promochecked")) {
                        cv.put("checked", order.getInt("promochecked"));
                    } else {
                        cv.put("checked", zero);
                    }
                    if (order.has("dscsum")) {
                        cv.put("summaskidki", order.getDouble("dscsum"));
                    } else {
                        cv.put("summaskidki", zero);
                    }
                    if (order.has("basesum")) {
                        cv.put("summabezskidki", order.getDouble("basesum"));
                    } else {
                        cv.put("summabezskidki", zero);
                    }
                    if (order.has("comment")) {
                        cv.put("comment", order.getString("comment"));
                    }
                    if (order.has("delivdate")) {
                        cv.put("delivdate", db.stringToLong(order.getString("delivdate")));
                    } else {
                        cv.put("delivdate", zero);
                    }
                    if (order.has("delivnom")) {
                        cv.put("delivnom", order.getString("delivnom"));
                    } else {
                        cv.put("delivnom", "");
                    }

                    if (order.has("dsc")) {
                        cv.put("allowdiscount", order.getInt("dsc"));
                    } else {
                        cv.put("allowdiscount", zero);
                    }
                    if (order.has("place")) {
                        cv.put("geogps", order.getString("place"));
                    } else {
                        cv.put("geogps", "");
                    }
                    if (order.has("outofroute")) {
                        cv.put("outofroute", order.getInt("outofroute"));
                    } else {
                        cv.put("outofroute", zero);
                    }

                    if (!dc.moveToFirst()) {
                        resolver.insert(lt, cv);
                    } else {
                        resolver.update(lt, cv, "docid = ?", new String[]{order.getString("docid")});
                    }
                    dc.close();

                    // The document's _id is looked up again after the upsert so new rows are
                    // found. If none is found it stays -1: the delete then matches nothing and no
                    // lines are inserted.
                    dc = resolver.query(URIrawquery, null, "Select _id From vizits WHERE docid = ?", new String[]{order.getString("docid")}, null);
                    int zakazcode = -1;
                    if (dc.moveToFirst()) {
                        zakazcode = dc.getInt(dc.getColumnIndex("_id"));
                    }
                    dc.close();
                    cln = Uri.parse("content://com.provider.mobitrade/doccontents");
                    // Old lines are always deleted before the new ones are inserted, so an order
                    // without "goods" ends up with no lines.
                    resolver.delete(cln, "zakazcode=" + zakazcode, null);

                    if (!order.isNull("goods")) {
                        if (zakazcode >= 0) {
                            JSONArray items = order.getJSONArray("goods");
                            for (int goodit = 0; goodit < items.length(); goodit++) {
                                JSONObject good = items.getJSONObject(goodit);
                                cv = new ContentValues();
                                cv.put("zakazcode", zakazcode);
                                cv.put("good", good.getString("nom"));
                                cv.put("series", good.getString("ser"));
                                cv.put("territory", order.getString("tid"));
                                cv.put("zakaz", good.getDouble("qty"));
                                cv.put("price", good.getDouble("prs"));
                                if (good.has("dsc")) {
                                    cv.put("discount", good.getDouble("dsc"));
                                } else {
                                    cv.put("discount", 0d);
                                }
                                resolver.insert(cln, cv);
                            }
                        }
                    }
                    MainActivity.cfData.add(new ConfirmData("order", order.getString("docid")));
                }
            }

            // Store documents are upserted by iddoc. territory is always blank. An existing
            // document keeps its _id and its old lines are deleted; a new one is queried again to
            // learn its _id.
            if (obj.isNull("storedocs") == false) {
                Uri lt = Uri.parse("content://com.provider.mobitrade/storedocs");
                Uri lps = Uri.parse("content://com.provider.mobitrade/storedocsdata");

                JSONArray storeDocs = obj.getJSONArray("storedocs");

                infintt.putExtra("infostatus", "Загрузка заказов (" + String.valueOf(storeDocs.length()) + ")");
                cont.sendBroadcast(infintt);

                for (int pit = 0; pit < storeDocs.length(); pit++) {
                    JSONObject storeDoc = storeDocs.getJSONObject(pit);
                    String storedocid = storeDoc.getString("docid");
                    String number = storeDoc.getString("number");
                    long datedoc = db.stringToLong(storeDoc.getString("data"));
                    String sst = storeDoc.getString("ssender");
                    String ssr = storeDoc.getString("sreceiver");
                    int status = storeDoc.getInt("status");
                    int totalqty = storeDoc.getInt("qty");

                    Cursor dc = resolver.query(MainActivity.URIrawquery, null, "Select _id From storedocs WHERE iddoc = ?", new String[]{storedocid}, null);

                    cv = new ContentValues();
                    cv.put("nomberdoc", number);
                    cv.put("datedoc", datedoc);
                    cv.put("iddoc", storedocid);
                    cv.put("territory", "");
                    cv.put("storesender", sst);
                    cv.put("storereciver", ssr);
                    cv.put("totalqty", totalqty);
                    cv.put("status", status);

                    int stcode = 0;
                    if (dc.moveToFirst()) {
                        resolver.update(lt, cv, "iddoc = ?", new String[]{storedocid});
                        // The _id is read from the cursor taken before the update. An update does
                        // not change _id, so it is still valid.
                        stcode = dc.getInt(dc.getColumnIndex("_id"));
                        //чистим старые данные
                        resolver.delete(lps, "storedocid = " + stcode, null);

                    } else {
                        resolver.insert(lt, cv);

                        //если не были найдены и вставлены по новой, то найти в базе
                        nCur = resolver.query(MainActivity.URIrawquery, null, "Select _id From storedocs WHERE iddoc = ?", new String[]{storedocid}, null);
                        if (nCur.moveToFirst()) {
                            stcode = nCur.getInt(nCur.getColumnIndex("_id"));
                        }
                        nCur.close();
                    }
                    if (!storeDoc.isNull("goods")) {
                        JSONArray items = storeDoc.getJSONArray("goods");
                        for (int goodit = 0; goodit < items.length(); goodit++) {
                            JSONObject part = items.getJSONObject(goodit);
                            cv = new ContentValues();
                            cv.put("storedocid", stcode);
                            cv.put("pos", part.getInt("number"));
                            cv.put("good", part.getString("good"));
                            cv.put("qty", part.getInt("qty"));
                            // qtyalt starts equal to qty and selected starts at 0 for every line.
                            cv.put("qtyalt", part.getInt("qty"));
                            cv.put("selected", zero);
                            resolver.insert(lps, cv);
                        }
                    }
                    dc.close();

                    MainActivity.cfData.add(new ConfirmData("storedoc", storedocid));
                }
            }

            // A single confirmation object. If firstid and secondid are different 36-character
            // ids, the local document is renamed from firstid to secondid. Documents whose
            // osnzakaz pointed at firstid are repointed, and firstid then holds secondid.
            if (obj.isNull("orderconf") == false) {
                JSONObject orderConf = obj.getJSONObject("orderconf");
                if (!orderConf.isNull("firstid") && !orderConf.isNull("secondid") && !orderConf.isNull("status") && !orderConf.isNull("comment")) {
                    String firstid = orderConf.getString("firstid").trim();
                    String secondid = orderConf.getString("secondid").trim();
                    String comm = orderConf.getString("comment").trim();
                    int stat = orderConf.getInt("status");

                    if (firstid.length() == 36 && secondid.length() == 36 && !firstid.equals(secondid)) {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/documents");
                        cv = new ContentValues();
                        cv.put("docid", secondid);
                        resolver.update(tdoc, cv, "docid = ?", new String[]{firstid});
                        cv.clear();
                        cv.put("osnzakaz", secondid);
                        resolver.update(tdoc, cv, "osnzakaz = ?", new String[]{firstid});
                        firstid = secondid;
                    }

                    // Confirmed orders (status 0) get status 5, a stock update for the document,
                    // and a queued UpdateOrder. Any other status only updates result on firstid
                    // (secondid once renamed above) and queues a full UpdateStocks.
                    if (stat == 0 && secondid.length() == 36) {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/documents");
                        cv = new ContentValues();
                        cv.put("targstatus", zero);
                        cv.put("status", 5);
                        cv.put("result", comm);
                        resolver.update(tdoc, cv, "docid = ?", new String[]{secondid});
                        // updateStock deletes reservations not linked to a visit in status 0, and
                        // UpdateOrder is then queued to fetch the confirmed document.
                        updateStock(secondid);
                        RunExchange runexh = new RunExchange();
                        runexh.addQuenie(cont, "", "UpdateOrder", MainActivity.terCode, 0, 0, 0, secondid, "");
                        cont.sendBroadcast(new Intent(QUENIED_CHANGED));
                    } else {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/documents");
                        cv = new ContentValues();
                        cv.put("result", comm);
                        cv.put("targstatus", zero);
                        resolver.update(tdoc, cv, "docid = ?", new String[]{firstid});
                        //ставим в очередь пересчет остатков
                        RunExchange runexh = new RunExchange();
                        runexh.addQuenie(cont, "", "UpdateStocks", MainActivity.terCode, 0, 0, 0, "", "");
                        cont.sendBroadcast(new Intent(QUENIED_CHANGED));
                    }
                }
            }

            // Needs docid, status and comment, and a 36-character docid. Status is copied only for
            // 1, 2 or 3, so for example 0 leaves the stored status unchanged. result is written
            // and UpdatePKO is queued for the document in every case.
            if (obj.isNull("cashconf") == false) {
                JSONObject cashConf = obj.getJSONObject("cashconf");
                if (!cashConf.isNull("docid") && !cashConf.isNull("status") && !cashConf.isNull("comment")) {
                    String docid = cashConf.getString("docid").trim();
                    String comm = cashConf.getString("comment").trim();
                    int stat = cashConf.getInt("status");
                    if (docid.length() == 36) {
                        Uri tdoc = Uri.parse("content://com.provider.mobitrade/pko");
                        cv = new ContentValues();
                        cv.put("targstatus", zero);
                        if (stat == 1 || stat == 2 || stat == 3) {
                            cv.put("status", stat);
                        }
                        cv.put("result", comm);
                        resolver.update(tdoc, cv, "idpko = ?", new String[]{docid});
                        RunExchange runexh = new RunExchange();
                        runexh.addQuenie(cont, "", "UpdatePKO", MainActivity.terCode, 0, 0, 0, docid, "");
                        cont.sendBroadcast(new Intent(QUENIED_CHANGED));
                    }
                }
            }

            // The table is reloaded only when the reply's crc32 differs from the stored
            // "crc_spdate". For example, stored 1234 and received 1234 skip the section. The new
            // value is stored after the rows are inserted.
            if (obj.isNull("spdate_v2") == false) {
                JSONObject section = obj.getJSONObject("spdate_v2");
                int storedCrc = new MTUtils().getSystemParameterInt(cont, "crc_spdate");
                int newCrc = section.getInt("crc32");
                if (storedCrc != newCrc) {
                    Uri spdate = Uri.parse("content://com.provider.mobitrade/specdate");
                    resolver.delete(spdate, null, null);
                    JSONArray rows = section.getJSONArray("data");
                    for (int pit = 0; pit < rows.length(); pit++) {
                        JSONObject row = rows.getJSONObject(pit);
                        cv = new ContentValues();
                        cv.put("datenow", db.stringToLong(row.getString("datecol")));
                        cv.put("dateneed", db.stringToLong(row.getString("datedel")));
                        cv.put("prioritet", row.getInt("primary"));
                        resolver.insert(spdate, cv);
                    }
                    new MTUtils().setSystemParameter(cont, "crc_spdate", section.getInt("crc32"));
                }
            }

            // Same crc32 guard as spdate_v2, with parameter "crc_spcons" and table spiskons.
            if (obj.isNull("spcons_v2") == false) {
                JSONObject section = obj.getJSONObject("spcons_v2");
                int storedCrc = new MTUtils().getSystemParameterInt(cont, "crc_spcons");
                int newCrc = section.getInt("crc32");
                if (storedCrc != newCrc) {
                    Uri spdate = Uri.parse("content://com.provider.mobitrade/spiskons");
                    resolver.delete(spdate, null, null);
                    JSONArray rows = section.getJSONArray("data");
                    for (int pit = 0; pit < rows.length(); pit++) {
                        JSONObject row = rows.getJSONObject(pit);
                        cv = new ContentValues();
                        cv.put("retail", row.getString("rcode"));
                        cv.put("territory", row.getString("tcode"));
                        cv.put("dateset", db.stringToLong(row.getString("dset")));
                        cv.put("datestart", db.stringToLong(row.getString("din")));
                        cv.put("datestop", db.stringToLong(row.getString("dout")));
                        cv.put("day", row.getInt("day"));
                        cv.put("docum", row.getInt("doc"));
                        resolver.insert(spdate, cv);
                    }
                    new MTUtils().setSystemParameter(cont, "crc_spcons", section.getInt("crc32"));
                }
            }

            // The goods of each promotion are replaced, deleted by uuid for any territory. The
            // header is upserted by uuid and territory code, and the promotion is added to cfData.
            if (obj.isNull("promo") == false) {
                JSONArray promos = obj.getJSONArray("promo");

                Uri promot = Uri.parse("content://com.provider.mobitrade/promoakcii");
                Uri promoit = Uri.parse("content://com.provider.mobitrade/akciigoods");

                for (int i = 0; i < promos.length(); i++) {
                    JSONObject promo = promos.getJSONObject(i);
                    Cursor dc = resolver.query(promot, null, "sid = ? AND territory = ?", new String[]{promo.getString("uuid"), promo.getString("tcode")}, null);
                    resolver.delete(promoit, "idakcii = ?", new String[]{promo.getString("uuid")});
                    if (promo.isNull("goods") == false) {
                        JSONArray promoits = promo.getJSONArray("goods");
                        for (int pit = 0; pit < promoits.length(); pit++) {
                            JSONObject promoi = promoits.getJSONObject(pit);
                            cv = new ContentValues();
                            cv.put("idakcii", promo.getString("uuid"));
                            cv.put("gcode", promoi.getString("gcode"));
                            resolver.insert(promoit, cv);
                        }
                    }

                    cv = new ContentValues();
                    cv.put("code", promo.getString("code"));
                    cv.put("name", promo.getString("name"));
                    cv.put("territory", promo.getString("tcode"));
                    cv.put("datestart", db.stringToLong(promo.getString("din")));
                    cv.put("datestop", db.stringToLong(promo.getString("dout")));
                    cv.put("sid", promo.getString("uuid"));

                    if (dc.moveToFirst()) {
                        resolver.update(promot, cv, "sid = ? AND territory = ? ", new String[]{promo.getString("uuid"), promo.getString("tcode")});
                    } else {
                        resolver.insert(promot, cv);
                    }
                    dc.close();

                    MainActivity.cfData.add(new ConfirmData("promo", promo.getString("uuid")));
                }
            }


            // Stores are upserted into sklad by sid and added to cfData under "stores".
            if (obj.isNull("stores") == false) {

                JSONArray secs = obj.getJSONArray("stores");
                Uri sklt = Uri.parse("content://com.provider.mobitrade/sklad");
                for (int i = 0; i < secs.length(); i++) {
                    JSONObject sec = secs.getJSONObject(i);
                    Cursor dc = resolver.query(sklt, null, "sid = ?", new String[]{sec.getString("uuid")}, null);

                    MainActivity.cfData.add(new ConfirmData("stores", sec.getString("uuid")));

                    cv = new ContentValues();
                    cv.put("code", sec.getString("code"));
                    cv.put("name", sec.getString("name"));
                    cv.put("user", sec.getString("user"));
                    cv.put("sid", sec.getString("uuid"));
                    cv.put("seriable", sec.getInt("seriable"));
                    if (dc.moveToFirst()) {
                        resolver.update(sklt, cv, "sid = ?", new String[]{sec.getString("uuid")});
                    } else {
                        resolver.insert(sklt, cv);
                    }
                    dc.close();
                }
            }

            // Users are upserted by sid. optInt gives 0 when "region" or "mode" is absent, where
            // getInt would throw.
            if (obj.isNull("users") == false) {

                JSONArray secs = obj.getJSONArray("users");
                Uri sklt = Uri.parse("content://com.provider.mobitrade/users");
                for (int i = 0; i < secs.length(); i++) {
                    JSONObject sec = secs.getJSONObject(i);
                    Cursor dc = resolver.query(sklt, null, "sid = ?", new String[]{sec.getString("uuid")}, null);
                    cv = new ContentValues();
                    cv.put("code", sec.getString("code"));
                    cv.put("name", sec.getString("name"));
                    cv.put("sid", sec.getString("uuid"));
                    cv.put("region", sec.optInt("region"));
                    cv.put("mode", sec.optInt("mode"));
                    if (dc.moveToFirst()) {
                        resolver.update(sklt, cv, "sid = ?", new String[]{sec.getString("uuid")});
                    } else {
                        resolver.insert(sklt, cv);
                    }
                    dc.close();
                }
            }

            // Cash desks are upserted by their code, stored as kid.
            if (obj.isNull("kassy") == false) {
                Uri cashor = Uri.parse("content://com.provider.mobitrade/kassy");
                JSONArray casses = obj.getJSONArray("kassy");
                String code;
                String nuame;
                for (int i = 0; i < casses.length(); i++) {
                    JSONObject cas = casses.getJSONObject(i);
                    code = cas.getString("code");
                    nuame = cas.getString("name");
                    Cursor dc = resolver.query(cashor, null, "kid = ? ", new String[]{code}, null);
                    cv = new ContentValues();
                    cv.put("kid", code);
                    cv.put("name", nuame);
                    if (dc.moveToFirst()) {
                        resolver.update(cashor, cv, "kid = ? ", new String[]{code});
                    } else {
                        resolver.insert(cashor, cv);
                    }
                    dc.close();
                }
            }


            // Cash documents are upserted into pko by idpko. sizeismax "1" sets needUpdateCash,
            // which makes getDataFromOffice call cashgetdoc again.
            if (obj.isNull("cash") == false) {
                LogUtil.log("jsT Orders");
                Uri pko = Uri.parse("content://com.provider.mobitrade/pko");
                int cllsize = 500;
                if (obj.isNull("size") == false) {
                    cllsize = Integer.parseInt(obj.getString("size"));
                }
                if (obj.isNull("sizeismax") == false) {
                    if (obj.getString("sizeismax").equals("1")) {
                        needUpdateCash = true;
                    }
                }
                int tmpmax = cllsize;
                JSONArray paymnets = obj.getJSONArray("cash");
                int j = 0;
                for (int i = 0; i < paymnets.length(); i++) {
                    JSONObject payment = paymnets.getJSONObject(i);
                    Cursor dc = resolver.query(pko, null, "idpko = ?", new String[]{payment.getString("docid")}, null);
                    cv = new ContentValues();
                    cv.put("idpko", payment.getString("docid"));
                    cv.put("nomerpko", payment.getString("number"));
                    cv.put("datapko", db.stringToLong(payment.getString("date")));
                    cv.put("retail", payment.getString("rid"));
                    cv.put("territory", payment.getString("tid"));
                    cv.put("kassa", payment.getString("kid"));
                    cv.put("summapko", payment.getDouble("sum"));
                    cv.put("status", payment.getInt("status"));
                    cv.put("result", "");
                    cv.put("osdocid", payment.getString("osdocid"));
                    cv.put("osdocnom", payment.getString("osdocnom"));
                    cv.put("osdocdata", db.stringToLong(payment.getString("osdocdate")));
                    cv.put("osdogovor", "");
                    if (dc.moveToFirst()) {

                        resolver.update(pko, cv, "idpko = ?", new String[]{payment.getString("docid")});
                    } else {
                        resolver.insert(pko, cv);
                    }
                    dc.close();
                    j++;
                    // The progress maximum starts at the batch size (500 by default) and grows by
                    // 100 whenever the count passes it. For example, at row 501 the maximum
                    // becomes 600.
                    if (j > tmpmax) {
                        tmpmax += 100;
                    }
                    progressIntent.putExtra("progress", j);
                    progressIntent.putExtra("max", tmpmax);
                    sendBroadcast(progressIntent);
                    MainActivity.cfData.add(new ConfirmData("cash", payment.getString("docid")));
                }
            }


            // 1 marks initialisation complete. 2 and 3 also mark the archive loaded. getFromHS
            // sends firstinit 1 until the first flag is set, 2 until the second is set, and 0
            // after that.
            if (obj.isNull("firstinit") == false) {
                int fi = obj.getInt("firstinit");
                if (fi == 1) {
                    MainActivity.initComplete = true;
                    new MTUtils().setSystemParameter(cont, "initialization_complete", true);
                } else if (fi == 2) {
                    MainActivity.initComplete = true;
                    new MTUtils().setSystemParameter(cont, "initialization_complete", true);
                    MainActivity.initArchive = true;
                    new MTUtils().setSystemParameter(cont, "initialization_archive", true);
                } else if (fi == 3) {
                    MainActivity.initComplete = true;
                    new MTUtils().setSystemParameter(cont, "initialization_complete", true);
                    MainActivity.initArchive = true;
                    new MTUtils().setSystemParameter(cont, "initialization_archive", true);
                }
            }


            if (obj.isNull("newday") == false) {
                // The server echoes the newday value that getFromHS sent when "lastdaysync"
                // differed from today. Storing today here makes the next request send 0.
                int etd = obj.getInt("newday");
                if (etd == 1) {
                    int today = (int) new DateBuilder().getNowDate();
                    int maxdifference = 259200;
                    Uri opz = Uri.parse("content://com.provider.mobitrade/saledocs");
                    // The narrower cutoff removes transfer-like documents (store differs from
                    // firststore) older than today − 259200. The second delete then removes every
                    // document older than today − 432000. Both compare datedoc with the value from
                    // getNowDate cast to int.
                    resolver.delete(opz, "store <> firststore AND datedoc < " + (today - maxdifference), null);
                    maxdifference = 432000;
                    resolver.delete(opz, "datedoc < " + (today - maxdifference), null);
                    new MTUtils().setSystemParameter(cont, "lastdaysync", today);
                }
            }

            // A single "saledoc" or "order" object ends parsing with the result of its insert. In
            // that case the "store" section below is not read, and "order" is read only when no
            // "saledoc" is present.
            if (obj.isNull("saledoc") == false) {
                JSONObject jact = obj.getJSONObject("saledoc");
                return insertSales(jact);
            }

            if (obj.isNull("order") == false) {
                JSONObject jact = obj.getJSONObject("order");
                return insertOrder(jact);
            }

            if (obj.isNull("store") == false) {
                JSONObject jact = obj.getJSONObject("store");
                insertStore(jact);
            }



        } catch (JSONException e) {
            // Any exception gives false. Rows written by earlier sections are kept.
            e.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Broadcasts INFO_UPDATED with the text as "infostatus". An empty string clears the status
     * line.
     */
    private void sayStatus(String msg) {
    /* Посылаем оповещения */
        Intent di = new Intent(INFO_UPDATED);
        di.putExtra("infostatus", msg);
        cont.sendBroadcast(di);
    }

    /**
     * Broadcasts TOAST_UPDATED with the text as "message".
     */
    private void sayToast(String msg) {
    /* Посылаем оповещения */
        Intent di = new Intent(TOAST_UPDATED);
        di.putExtra("message", msg);
        cont.sendBroadcast(di);
    }

    private boolean getTerritoryForUser() {
        // Calls the getterritoryforuser action; parseLineWS applies the reply and its result is
        // returned.
        return goToWS("getterritoryforuser");
    }





//----------------------------------------------------------------------------------------------------------------------
    private void insertStore(JSONObject jsonstore) throws JSONException {
        // Upserts a store into sklad keyed by code, not by sid, with user taken from "usercode".
        Uri uri = Uri.parse("content://com.provider.mobitrade/sklad");
        Cursor cst = getContentResolver().query(uri, null, "code = ?", new String[]{jsonstore.getString("code")}, null);
        LogUtil.log("resp1 insert Skald2");
        ContentValues cv = new ContentValues();

        cv.put("code", jsonstore.getString("code"));
        cv.put("name", jsonstore.getString("name"));
        cv.put("user", jsonstore.getString("usercode"));


        if (cst.moveToFirst()) {
            getContentResolver().update(uri, cv, "code = ?", new String[]{jsonstore.getString("code")});
            LogUtil.log("resp1 insert Skald30");
        } else {
            getContentResolver().insert(uri, cv);
            LogUtil.log("resp1 insert Skald31");
        }
        LogUtil.log("resp1 insert Skald3");
        cst.close();
    }

//-----------------------------------------------------------------------------------------------------
    private void insertNomenclature(String code, String name, String parent, String unit, int isgroup,
                                    String artikul, String barcode, String sid, int series, String crc32) {

        {

            // An empty parent becomes the all-zero UUID, except for the code "mtgroot". Callers in
            // parseLineWS have already replaced blank parents, so this matters for other callers.
            parent = parent.equals("") && !code.equals("mtgroot") ? "00000000-0000-0000-0000-000000000000" : parent;
            ContentValues cv = new ContentValues();
            cv.put("sid", sid);
            cv.put("name", name);
            cv.put("code", code);
            cv.put("parent", parent);
            cv.put("unit", unit);
            cv.put("artikul", artikul);
            cv.put("barcode", barcode);
            cv.put("isgroup", isgroup);
            cv.put("series", series);
            cv.put("crc32", crc32);
            Uri uri = Uri.parse("content://com.provider.mobitrade/nomenclature");
            Cursor cursor = getContentResolver().query(uri, null, "sid = ?", new String[]{sid}, null);
            // A new sid is inserted. An existing row is rewritten only when its stored crc32 is
            // not null and differs from the new one, so an unchanged checksum skips the write.
            if (cursor.getCount() == 0) {
                getContentResolver().insert(uri, cv);
            } else {
                cursor.moveToFirst();
                String crc32a = cursor.getString(cursor.getColumnIndex("crc32"));

                if ((crc32a != null) && (!crc32a.equals(crc32))) {
                    getContentResolver().update(uri, cv, "sid = ?", new String[]{sid});

                }
            }
            cursor.close();

            // Set on every call, even when nothing was written, so checkDB rebuilds the group
            // hierarchy after any nomenclature batch.
            needUpdateIerarh = true;
        }
    }

//------------------------------------------------------------------------------------------
    public void insertPriceList(String pricecode, String pricename, String osnovnoi) {

        ContentValues cv = new ContentValues();
        cv.put("pricecode", pricecode);
        cv.put("pricename", pricename);
        // The non-short-circuit | evaluates every test. "1", the localised R.string.da, "yes" and
        // "true" (the last three in any case) all count as 1; anything else is 0.
        if (osnovnoi.equals("1") | osnovnoi.equalsIgnoreCase(getString(R.string.da))
                | osnovnoi.equalsIgnoreCase("yes") | osnovnoi.equalsIgnoreCase("true"))
            cv.put("osnovnoi", 1);
        else
            cv.put("osnovnoi", 0);
        Uri uri = Uri.parse("content://com.provider.mobitrade/pricelist");
        // Upsert keyed by pricecode. An existing row is updated through its own /pricelist/<_id>
        // URI.
        Cursor cursor = getContentResolver().query(uri, null, "pricecode = ?", new String[]{pricecode}, null);
        if (cursor.getCount() == 0) {
            getContentResolver().insert(uri, cv);
        } else {
            cursor.moveToFirst();
            uri = Uri.parse("content://com.provider.mobitrade/pricelist/" + cursor.getInt(cursor.getColumnIndex("_id")));
            getContentResolver().update(uri, cv, null, null);
        }


        cursor.close();
    }

//----------------------------------------------------------------------------------------------------------------------

    public void updateReserv() {
        Uri uri = Uri.parse("content://com.provider.mobitrade/reserv");
        // Keeps only reservations whose zakazcode belongs to a visit in status 1 or 2; all others
        // are deleted.
        getContentResolver().delete(uri, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 1 OR  vizits.status = 2)", null);
    }

    //----------------------------------------------------------------------------------------------------------------------
    private void checkDB() {

        Intent di = new Intent(INFO_UPDATED);
        di.putExtra("infostatus", getString(R.string.idetkontroldannykh));
        cont.sendBroadcast(di);

        // Visits are created for local orders first, so those orders are already linked when the
        // reference checks below run.
        createVisitsFromOrders();

        // Collects territory, client, store and user codes used in saledocs, pko, debts, vizits,
        // retailmar, retails and territory that are missing from their master tables. UNION
        // removes duplicates, and the retailmar part is capped at 300 rows.
        Cursor cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT  elm, tablename "
                + "FROM (SELECT territory AS elm, 'territory' AS tablename FROM saledocs "
                + "WHERE territory not in (SELECT sid FROM territory) "
                + "UNION SELECT territory AS elm, 'territory' AS tablename FROM pko "
                + "WHERE territory not in (SELECT sid FROM territory) "
                + "UNION SELECT territory AS elm, 'territory' AS tablename FROM debts "
                + "WHERE territory not in (SELECT sid FROM territory) "
                + "UNION SELECT territory AS elm, 'territory' AS tablename FROM vizits "
                + "WHERE territory not in (SELECT sid FROM territory) "

                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM pko "
                + "WHERE retail not in (SELECT sid FROM retails) "

                + "UNION SELECT elm, tablename FROM (SELECT retail AS elm, 'retail' AS tablename "
                + "FROM retailmar WHERE retail not in (SELECT sid FROM retails) LIMIT 300) "

                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM debts "
                + "WHERE retail not in (SELECT sid FROM retails) "
                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM vizits "
                + "WHERE retail not in (SELECT sid FROM retails) "
                + "UNION SELECT retail AS elm, 'retail' AS tablename FROM saledocs "
                + "WHERE retail not in (SELECT sid FROM retails) "
                + "UNION SELECT parent AS elm, 'retail' AS tablename FROM retails "
                + "WHERE parent not in (SELECT sid FROM retails) "

                + "UNION SELECT store AS elm, 'store' AS tablename FROM saledocs "
                + "WHERE store not in (SELECT sid FROM stores) "
                + "UNION SELECT user AS elm, 'user' AS tablename FROM territory "
                + "WHERE user not in (SELECT sid FROM users) "
                + "UNION SELECT store AS elm, 'store' AS tablename FROM territory "
                + "WHERE store not in (SELECT sid FROM stores))", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("elm");
            int elmTablename = cursor.getColumnIndex("tablename");
            do {
                // Only values 36 characters long after trimming are requested, so blank or short
                // codes are skipped.
                if (cursor.getString(elmIndex).trim().length() == 36)
                    MainActivity.nData.add(new NeededData(cursor.getString(elmTablename), cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();

// Заполнение идентификаторов заказов.

        Uri oneDocUri = Uri.parse("content://com.provider.mobitrade/rawquery");
        // For documents with a head order set (osnzakaz) and promozakaz still 0, the head is found
        // by docid and its _id is stored in promozakaz. A head that is not found leaves the row as
        // it was.
        Cursor cVizits = getContentResolver().query(oneDocUri, null, "SELECT * FROM vizits WHERE promozakaz = 0 "
                + "and (osnzakaz not null and osnzakaz <> '')", null, null);
        if (cVizits.moveToFirst()) {
            int idZakaz = cVizits.getColumnIndex("_id");
            do {
                oneDocUri = Uri.parse("content://com.provider.mobitrade/rawquery");
                Cursor cVizitsOsn = getContentResolver().query(oneDocUri, null,
                        "SELECT * FROM vizits WHERE docid = ?",
                        new String[]{cVizits.getString(cVizits.getColumnIndex("osnzakaz"))}, null);
                if (cVizitsOsn.moveToFirst()) {
                    oneDocUri = Uri.parse("content://com.provider.mobitrade/documents/"
                            + cVizits.getInt(idZakaz));
                    ContentValues cv = new ContentValues();
                    cv.put("promozakaz", cVizitsOsn.getInt(cVizitsOsn.getColumnIndex("_id")));
                    getContentResolver().update(oneDocUri, cv, null, null);
                }
                cVizitsOsn.close();
            } while (cVizits.moveToNext());
        }
        cVizits.close();


        // Price list references are checked in every mode except 3: the base price lists of
        // territories and the lists used by documents, sales and special prices.
        if (MainActivity.fmode != 3) {
            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT gprice FROM territory "
                    + "WHERE gprice not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("gprice");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM vizits "
                    + "WHERE price not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("price");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM saledocs "
                    + "WHERE price not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("price");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM specprice "
                    + "WHERE price not in (SELECT sid FROM pricelist)", null, null);
            if (cursor.moveToFirst()) {
                int elmIndex = cursor.getColumnIndex("price");
                do {
                    MainActivity.nData.add(new NeededData("pricelist", cursor.getString(elmIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT user FROM debts "
                + "WHERE user not in (SELECT sid FROM users)", null, null);
        if (cursor.moveToFirst()) {
            do {
                MainActivity.nData.add(new NeededData("user",
                        cursor.getString(cursor.getColumnIndex("user"))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Goods referenced by stock, store-document lines and order lines but missing from
        // nomenclature are requested, up to 200 per source in each pass.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM "
                + "ostatki WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("good");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM "
                + "storedocsdata WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("good");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();


        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM "
                + "zakaz WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (cursor.moveToFirst()) {
            int elmIndex = cursor.getColumnIndex("good");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(elmIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Group parents that are not yet loaded are requested too. Empty parents are excluded by
        // the parent <> '' test.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT parent FROM "
                + "nomenclature WHERE parent not in (SELECT sid FROM nomenclature) AND parent <> ''", null, null);
        if (cursor.moveToFirst()) {
            int parent = cursor.getColumnIndex("parent");
            do {
                MainActivity.nData.add(new NeededData("goods", cursor.getString(parent)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Every good with no stock row gets a zero row for every store in sklad. For example, 3
        // goods and 4 stores give 12 inserts, so later stock queries find a row.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT sid FROM "
                + "nomenclature WHERE sid not in (SELECT good FROM ostatki)", null, null);
        ArrayList<String> goodsWithoutStock = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            int elm2Index = cursor.getColumnIndex("sid");
            do {
                goodsWithoutStock.add(cursor.getString(elm2Index));
            } while (cursor.moveToNext());
        }
        cursor.close();


        ArrayList<String> storeSids = new ArrayList<String>();
        Uri suri = Uri.parse("content://com.provider.mobitrade/sklad");
        cursor = getContentResolver().query(suri, null, null, null, null);
        if (cursor.moveToFirst()) {
            int elm2Index = cursor.getColumnIndex("sid");
            do {
                storeSids.add(cursor.getString(elm2Index));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (int q = 0; q < goodsWithoutStock.size(); q++) {
            for (int w = 0; w < storeSids.size(); w++) {
                Uri insuri = Uri.parse("content://com.provider.mobitrade/ostatki");
                ContentValues cvo = new ContentValues();
                cvo.put("good", goodsWithoutStock.get(q));
                cvo.put("store", storeSids.get(w));
                cvo.put("ostatok", Double.parseDouble("0"));
                cvo.put("reserv", 0);
                getContentResolver().insert(insuri, cvo);
            }
        }


//----------------------------------------------------------------------------------------
        LogUtil.log("zpc Start test");

        // For each price list except the all-zero UUID, every nomenclature item without a price in
        // that list gets value 0 with acreate 1, which marks it as a local placeholder.
        Uri pruri = Uri.parse("content://com.provider.mobitrade/price");
        cursor = getContentResolver().query(URIrawquery, null, "SELECT sid FROM pricelist WHERE sid <> ?", new String[]{"00000000-0000-0000-0000-000000000000"}, null);
        if (cursor.moveToFirst()) {
            int elm3Index = cursor.getColumnIndex("sid");
            do {
                LogUtil.log("zpc " + cursor.getString(elm3Index));
                Cursor cursor1 = getContentResolver().query(URIrawquery, null, "SELECT sid FROM nomenclature WHERE not sid in " +
                        "(SELECT good FROM price WHERE price = ?) AND sid <> ?", new String[]{cursor.getString(elm3Index), "00000000-0000-0000-0000-000000000000"}, null);
                if (cursor1.moveToFirst()) {
                    int elm4Index = cursor1.getColumnIndex("sid");
                    do {
                        LogUtil.log("zpc nom " + cursor1.getString(elm4Index));
                        ContentValues cpv = new ContentValues();
                        cpv.put("price", cursor.getString(elm3Index));
                        cpv.put("good", cursor1.getString(elm4Index));
                        cpv.put("value", (double) 0);
                        cpv.put("acreate", 1);
                        getContentResolver().insert(pruri, cpv);

                    } while (cursor1.moveToNext());
                }
                cursor1.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The nomgroup table is rebuilt inside one transaction: emptied, then filled by a
        // depth-first walk from the root at level 0.
        if (needUpdateIerarh) {
            try {
                getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
            } catch (Exception ignored) {
            }
            Uri imjuri = Uri.parse("content://com.provider.mobitrade/nomgroup");
            getContentResolver().delete(imjuri, null, null);
            getIerarhy("00000000-0000-0000-0000-000000000000", 0);
            try {
                getContentResolver().query(URIrawquery, null, "Comit", null, null).close();
            } catch (Exception ignored) {
            }
        }

// Удаляем старые документы со статусом, отличным от 1001.
        Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
        // A sale dated before today is deleted unless its status is 1001, or its moddate is 0 or
        // today or later. A null moddate allows deletion.
        getContentResolver().delete(uri, "status <> 1001 AND datedoc < " + new DateBuilder().getNowDate()
                + " AND (moddate is null OR (moddate <> 0 AND moddate <"
                + new DateBuilder().getNowDate() + "))", null);
        // Clears the status line that was set at the start of the pass.
        di.putExtra("infostatus", "");
        cont.sendBroadcast(di);
    }

//----------------------------------------------------------------------------------------------




    private void getClientByID(String id) {
        // Each of these helpers calls one SOAP action with a single named argument, for example
        // getclientbyid with "id". The reply is applied by parseLineWS and its result is
        // discarded.
        goToWS("getclientbyid", "id", id);
    }

    private void getStoreByCode(String id) {
        goToWS("getstorebyid", "id", id);
    }

    private void getUserByCode(String id) {
        goToWS("getuserbyid", "id", id);
    }

    private void getNomenclatureByID(String id) {
        goToWS("getnomenclaturebyid", "id", id);
    }

    private void getPriceTypeByCode(String id) {
        goToWS("gettp", "code", id);
    }

    private void getPriceByCode(String id) {
        goToWS("getprice", "code", id);
    }

//---------------------------------------------------------------------------------------
    public void getIerarhy(String parent, int gklvl) {

        // The level is raised on entry, so children of the root get level 1 and their own children
        // get level 2.
        gklvl++;
        sayStatus(getString(R.string.obnovleniyeiyerarkhii));
        String groupSid;

        // Visits group rows under the given parent sorted by name and recurses into each one. Rows
        // whose own sid is the all-zero UUID are not stored, but their children are still walked.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.provider.mobitrade/nomenclature"), null, "parent = ? AND isgroup = 1", new String[]{parent}, "name");
        if (cursor.moveToFirst()) {
            do {
                int elmIndex = cursor.getColumnIndex("name");
                int elm2Index = cursor.getColumnIndex("sid");

                groupSid = cursor.getString(elm2Index);
                if (!groupSid.equals("00000000-0000-0000-0000-000000000000")) {
                    String p = parent;
                    // Groups directly under the root are stored with an empty parent and
                    // gruppaotkryta 1. Deeper groups get 0, and all totals start at 0.
                    if (p.equals("00000000-0000-0000-0000-000000000000"))
                        p = "";
                    ContentValues cv = new ContentValues();
                    cv.put("sid", cursor.getString(elm2Index));
                    cv.put("code", cursor.getString(elm2Index));
                    cv.put("name", cursor.getString(elmIndex));
                    cv.put("parent", p);
                    cv.put("uroven", gklvl);
                    cv.put("havestock", 0);
                    if (p.equals(""))
                        cv.put("gruppaotkryta", 1);
                    else
                        cv.put("gruppaotkryta", 0);
                    cv.put("ostatok", 0);
                    cv.put("rezerv", 0);
                    cv.put("price", 0);
                    cv.put("zakaz", 0);
                    cv.put("summa", 0);
                    Uri uri = Uri.parse("content://com.provider.mobitrade/nomgroup");
                    getContentResolver().insert(uri, cv);
                }
                getIerarhy(cursor.getString(elm2Index), gklvl);
            } while (cursor.moveToNext());
        }
        cursor.close();

    }

    //--------------------------------------------------------------------------------------------------
    private void getMessage() {
        try {
            // Exceptions from the message server are logged and not rethrown, so the ReadMessage
            // thread still reports its task finished.
            callWSIM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


//==================================================================================================
    private void getDataFromOffice() {
        // The per-run counters are reset before a full exchange. fmode 3000 returns before
        // anything is cleared or sent.
        MainActivity.longOperPrices = 0;
        MainActivity.longOperStocks = 0;
        MainActivity.longOperGoods = 0;
        MainActivity.longOperRetails = 0;
        new MyPreferences().getBoolean(cont, "firsttime", true);

        if (MainActivity.fmode == 3000) {
            return;
        }

        // Both lists are cleared first, so the confirm and needupdate arrays in the following
        // sendToHS cover only this pass's getdata reply and checkDB scan.
        MainActivity.cfData.clear();
        MainActivity.nData.clear();
        // Order of steps: fetch with getdata, check references, then post senddata with the
        // confirmations, requests and local documents. A failed getdata skips everything else and
        // shows a server error.
        if (getFromHS()) {

            sayStatus(getString(R.string.idetkontroldannykh));
            checkDB();
            sayStatus("");
            if (!sendToHS()) {
                sayToast("Ошибка отправки данных");
                return;
            }
            if (MainActivity.fmode == 2) {
                sayStatus(getString(R.string.zagruzkapko));
                if (!goToWS("cashgetdoc"))
                    sayToast(getString(R.string.oshibkaobmenapko));
                if (needUpdateCash) {

                    // The flag is cleared before each call, so the loop repeats only while each
                    // new cash batch reports sizeismax "1".
                    do {
                        needUpdateCash = false;
                        if (!goToWS("cashgetdoc"))
                            sayToast(getString(R.string.oshibkaobmenapko));


                    } while (needUpdateCash);
                }
            }
        } else {
            sayToast(getString(R.string.oshibkaservera));
        }

    }

    /**
     * Keeps the limit at no more than 200. A stored 0 is reset to 200. A lower limit gets a start
     * time and returns to 200 once more than 600 DateBuilder.getNow() units have passed; for
     * example, a limit of 50 set at t reads 200 at t+601.
     */
    private int getDocLimit() {
        int k = new MTUtils().getSystemParameterInt(cont, "lastdoclimit");
        if (k == 0) {
            new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
            new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
            k = 200;
        }
        if (k < 200) {
            long l = new MTUtils().getSystemParameterLong(cont, "lastdoclimittime");
            if (l == 0) {
                l = new DateBuilder().getNow();
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", l);
            }
            if (new DateBuilder().getNow() - l > 600) {
                new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
                k = 200;
            }
        }
        return Math.min(200, k);

    }

    /**
     * Builds one single-key object per confirmation. For example, ("retail", "abc") becomes
     * {"retail":"abc"}. An empty list gives [].
     */
    public JSONArray getConfData() {
        JSONArray ja = new JSONArray();
        if (MainActivity.cfData.size() > 0) {
            for (int i = 0; i < MainActivity.cfData.size(); i++) {
                JSONObject o = new JSONObject();
                try {
                    o.put(MainActivity.cfData.get(i).table, MainActivity.cfData.get(i).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(o);
            }
        }
        return ja;
    }




    /**
     * Same shape as getConfData, but entries whose code is the all-zero UUID are left out.
     */
    public JSONArray getNeededData()
    {
        int i;
        JSONObject jo;
        JSONArray ja;
        ja = new JSONArray();
        if(MainActivity.nData.size()>0) {
            for(i=0;i< MainActivity.nData.size();i++)
            {
                jo = new JSONObject();
                try {
                    if(MainActivity.nData.get(i).code.equals("00000000-0000-0000-0000-000000000000")) continue;
                    jo.put(MainActivity.nData.get(i).table,MainActivity.nData.get(i).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(jo);
            }
        }
        return ja;
    }

    public void checkOldSales()
    {
        String sql;
        // Selects sales dated before today that have status 2 or a non-zero backtype. Their ids
        // are sent as {"reqsales":[{"code":id},...]} in the docid argument of getsalesaln. No call
        // is made when there are none.
        sql = "SELECT iddoc FROM saledocs WHERE datedoc < "+new DateBuilder().getNowDate()+
                " and (status = 2 or backtype <> 0) ";
        String vId;
        Cursor cursor = getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null);
        int idxId;
        JSONArray ja;

        try {
            if (cursor.moveToFirst()) {
                JSONObject jo;
                ja = new JSONArray();
                idxId = cursor.getColumnIndex("iddoc");
                do {
                    jo = new JSONObject();
                    vId = cursor.getString(idxId);
                    jo.put("code",vId);
                    ja.put(jo);
                } while (cursor.moveToNext());
                jo = new JSONObject();
                jo.put("reqsales",ja);
                goToWS("getsalesaln", "docid", jo.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    private boolean getStocks(String terrCode) {
        // Asks for one territory's stock; parseLineWS applies the reply.
        return goToWS("getstocksforterritory","code",terrCode);
    }

    private boolean getDebtForAllTerritories() {
        String sql;
        boolean result;

        result = true;


        // For each distinct territory with mode 1, getDebet makes a separate HTTP round trip. A
        // failure makes the result false but does not stop the loop.
        sql = "SELECT distinct sid FROM territory WHERE mode = 1";
        String terrCode;
        Cursor c = getContentResolver().query(URIrawquery, null, sql, null, null);
        int idxSid;

        if (c.moveToFirst()) {

            idxSid = c.getColumnIndex("sid");

            do {
                terrCode = c.getString(idxSid);
                if(!getDebet(terrCode)) result = false;
            } while (c.moveToNext());

        }
        c.close();

        return result;
    }

    private boolean checkParameters(Context context) {
        boolean res;
        res = true;

        // The exchange needs a non-blank "inetserver0" address and an online network; either
        // missing gives false before any request.
        if (new MyPreferences().getString(context, "inetserver0").trim().length() == 0) return false;

        if (!(new NetInfo().isOnline(context))) return false;

        return res;

    }

    /**
     * Applies a single order object. It updates the documents row whose vizits _id matches docid,
     * or inserts a new one when none is found (id 0).
     */
    private boolean insertOrder(JSONObject jo) {
        Uri uroot = Uri.parse("content://com.provider.mobitrade/documents");
        Uri uri;
        ContentValues cv;
        boolean res;
        res = true;
        String sql;
        int id;
        try {
            sql = "SELECT _id FROM vizits WHERE docid = ?";
            Cursor c = getContentResolver().query(URIrawquery, null, sql, new String[]{jo.getString("docid")}, null);
            LogUtil.log("resp1 New order");
            if (c.moveToFirst()) {
                int idxID = c.getColumnIndex("_id");
                id = c.getInt(idxID);
            } else {
                id = 0;
            }
            c.close();

            cv = new ContentValues();
            cv.put("docid", jo.getString("docid"));
            cv.put("promo", jo.getString("promocode"));
            cv.put("promozakaz", 0);
            cv.put("checked", jo.getString("promochecked"));
            cv.put("datazakaza", jo.getString("datedelivery"));
            cv.put("territory", jo.getString("territory"));
            cv.put("retail", jo.getString("clientcode"));
            // parseInt and parseDouble throw NumberFormatException, which is not caught here. It
            // reaches parseLineWS's general catch, so the reply returns false.
            cv.put("schetfactura", Integer.parseInt(jo.getString("invoice")));
            cv.put("summazakaza", Double.parseDouble(jo.getString("sum")));
            cv.put("nomerzakaza", jo.getString("number"));
            cv.put("datein", jo.getString("date"));
            cv.put("status", Integer.parseInt(jo.getString("stat")));
            cv.put("osnzakaz", jo.getString("masterid"));
            cv.put("price", jo.getString("top"));
            cv.put("cons", Integer.parseInt(jo.getString("cons")));
            if (id == 0) {
                getContentResolver().insert(uroot, cv);
            } else {
                uri = Uri.parse("content://com.provider.mobitrade/documents/" + id);
                getContentResolver().update(uri, cv, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }
    /**
     * Applies a single sale object. It updates the saledocs row with the same iddoc, or inserts
     * one. res becomes true only after the write succeeds.
     */
    private boolean insertSales(JSONObject jo) {
        Uri uroot = Uri.parse("content://com.provider.mobitrade/saledocs");
        Uri uri;
        ContentValues cv;
        boolean res;
        res = false;
        String sql;
        int id;
        String code;
        try {
            sql = "iddoc = ?";
            Cursor c = getContentResolver().query(uroot, null, sql, new String[]{jo.getString("docid")}, null);
            LogUtil.log("resp1 111");
            if (c.moveToFirst()) {
                int idxID = c.getColumnIndex("_id");
                id = c.getInt(idxID);
            } else {
                id = 0;
            }
            c.close();

            cv = new ContentValues();
            cv.put("retail",jo.getString("clientcode"));
            cv.put("territory", jo.getString("territory"));
            cv.put("iddoc", jo.getString("docid"));
            // The server date is converted with convertFromWS and cut to the start of its day, so
            // datedoc holds only the day.
            code = new DateBuilder().convertFromWS(jo.getString("date"));
            cv.put("datedoc", new DateBuilder().getBeginOfDay(code));
            cv.put("price",jo.getString("top"));
            cv.put("store",jo.getString("storiescode"));
            cv.put("osnzakaz",jo.getString("promoheadid"));
            cv.put("orderdoc",jo.getString("orderid"));
            cv.put("summadoc", Double.parseDouble(jo.getString("sum")));
            cv.put("cons", Integer.parseInt(jo.getString("cons")));
            cv.put("nomberdoc", jo.getString("number"));
            cv.put("status", Integer.parseInt(jo.getString("stat")));
            cv.put("backtype", Integer.parseInt(jo.getString("backtype")));
            if (id == 0) {
                getContentResolver().insert(uroot, cv);
            } else {
                uri = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
                getContentResolver().update(uri, cv, null, null);
            }
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    private void sendDataToOffice() {
        final boolean isOval;
        isOval = false;
        int fmode;
        fmode = MainActivity.fmode;

        // fmode 0 and 1 send orders, 2 sends pko rows, 3 asks for old sales again, and 11 sends
        // nothing. Any other value throws IllegalStateException on the sending thread.
        switch (fmode) {
            case 11:
                // nothing to send in this mode
                break;
            case 0:
                sendOrders(isOval);
                break;
            case 1:
                sendOrders(isOval);
                break;
            case 2:
                sendPKOs(isOval);
                break;
            case 3:
                checkOldSales();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + fmode);
        }
    }
    /**
     * Picks orders in status 0 or 4 that are marked for sending (targstatus 1). Each one goes out
     * as its own putorder call.
     */
    private void sendOrders(boolean isOval) {
        int id;
        Cursor cursor;
        int idxID;

        // orders without promo go first, then promo orders
        cursor = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NULL OR promo = '')", null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            do {
                id = cursor.getInt(idxID);
                sendOrder(id);

            } while (cursor.moveToNext());
        }
        cursor.close();


        cursor = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NOT NULL AND promo <> '')", null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            do {
                id = cursor.getInt(idxID);
                sendOrder(id);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    private void sendPKOs(boolean isOval) {
        int id;
        Cursor cursor;
        int idxID;

        // Every pko row whose targstatus is set and non-zero is sent with its own putcash call.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT _id FROM pko WHERE not targstatus is null  AND targstatus <> 0", null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            do {
                id = cursor.getInt(idxID);
                sendPKO(id);

            } while (cursor.moveToNext());
        }
        cursor.close();

    }
    private void sendSales(boolean isOval) {
        String sql;
        Cursor cursor;
        int idxID;

        sql = "SELECT _id FROM saledocs WHERE targstatus <> 0 ";
        cursor = getContentResolver().query(URIrawquery, null, sql, null, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");

            // rows are only walked through, nothing is sent per sale
            do {
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    private JSONArray getOrders() {
        JSONArray ja;
        JSONObject jo;
        JSONArray jaa;
        JSONObject jOneOrder;

        ja = new JSONArray();
        Cursor cursor;
        int idxID;
        int idxRetail;
        int idxTer;
        int idxDoc;
        int idxDate;
        int idxPrice;
        int idxSum;

        int idxCons;
        int idxInv;
        int idxOZakaz;
        int idxDIn;
        int idxDOut;
        int idxGPS;
        int idxDsc;
        int idxComment;
        int id;
        Cursor curt;
        int idxGood;
        int idxSeries;
        int idxZakaz;
        int idxZPrice;
        int idxPromo;

        String sql;

        // Selects this territory's orders marked for sending in status 0, 4, 5, 6 or above 500.
        // ifnull(promo,'') sorts rows without a promo code first, because '' sorts before any
        // other text.
        cursor = getContentResolver().query(URIrawquery, null, "SELECT * FROM vizits WHERE _id IN (SELECT _id FROM vizits WHERE territory = ? AND (status = 0 OR status = 4 OR status = 5 OR status = 6 OR status > 500) AND targstatus = 1) ORDER BY ifnull(promo, '')", new String[]{MainActivity.terCode}, null);
        DateBuilder dateBuilder = new DateBuilder();

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");
            idxRetail = cursor.getColumnIndex("retail");
            idxTer = cursor.getColumnIndex("territory");
            idxDoc = cursor.getColumnIndex("docid");
            idxDate = cursor.getColumnIndex("datazakaza");
            idxPrice = cursor.getColumnIndex("price");
            idxSum = cursor.getColumnIndex("summazakaza");
            idxCons = cursor.getColumnIndex("cons");
            idxInv = cursor.getColumnIndex("schetfactura");
            idxPromo = cursor.getColumnIndex("promo");
            idxOZakaz = cursor.getColumnIndex("osnzakaz");
            idxDIn = cursor.getColumnIndex("datein");
            idxDOut = cursor.getColumnIndex("dateout");
            idxGPS = cursor.getColumnIndex("geogps");
            idxDsc = cursor.getColumnIndex("allowdiscount");
            idxComment = cursor.getColumnIndex("comment");

            do {
                jo = new JSONObject();
                try {
                    jo.put("command", 1);
                    jo.put("rcode", cursor.getString(idxRetail));
                    jo.put("tcode", cursor.getString(idxTer));
                    jo.put("docid", cursor.getString(idxDoc));
                    // Dates are read as int before formatting, so stored values must fit in an
                    // int.
                    jo.put("date", dateBuilder.longToString(cursor.getInt(idxDate)));
                    jo.put("pcode", cursor.getString(idxPrice));
                    jo.put("sum", cursor.getDouble(idxSum));
                    jo.put("cons", cursor.getInt(idxCons));
                    jo.put("inv", cursor.getInt(idxInv));
                    jo.put("promo", cursor.getString(idxPromo));
                    jo.put("ozakaz", cursor.getString(idxOZakaz));
                    jo.put("din", dateBuilder.longToString(cursor.getInt(idxDIn)));
                    jo.put("dout", dateBuilder.longToString(cursor.getInt(idxDOut)));
                    jo.put("place", cursor.getString(idxGPS));
                    jo.put("dsc", cursor.getInt(idxDsc));
                    jo.put("comment", cursor.getString(idxComment));

                    id = cursor.getInt(idxID);
                    // Lines are read from zakaz by the document's _id and sent as strings under
                    // "set". An order with no lines gets no "set" key.
                    sql = "SELECT * FROM zakaz WHERE zakazcode = " + id;

                    curt = getContentResolver().query(URIrawquery, null, sql, null, null);

                    if (curt.moveToFirst()) {
                        idxGood = curt.getColumnIndex("good");
                        idxSeries = curt.getColumnIndex("series");
                        idxZakaz = curt.getColumnIndex("zakaz");
                        idxZPrice = curt.getColumnIndex("price");

                        jaa = new JSONArray();

                        do {
                            jOneOrder = new JSONObject();
                            jOneOrder.put("nom", curt.getString(idxGood));
                            jOneOrder.put("ser", curt.getString(idxSeries));
                            jOneOrder.put("qty", curt.getString(idxZakaz));
                            jOneOrder.put("prs", curt.getString(idxZPrice));
                            jaa.put(jOneOrder);
                        } while (curt.moveToNext());
                        jo.put("set", jaa);
                    }
                    curt.close();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(jo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ja;
    }


    public JSONArray getSales() {
        JSONArray ja;
        JSONObject jo;

        Cursor cursor;
        int idxID;
        int idxDoc;
        int idxTrg;
        int idxGps;
        int idxMod;
        int idxStore;
        int idxPayfrm;

        String sql;
        int curms;
        int dt;

        ja = new JSONArray();

        DateBuilder dateBuilder = new DateBuilder();

        // documents older than five days
        curms = (int) (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000);
        // 5 * 24 * 3600 = 432,000 seconds, so dt is five days ago in seconds.
        dt = curms - 5 * 24 * 3600;

        // Picks sales marked for sending, sales in status 5, and sales in status 2 at the current
        // user's stores dated before dt.
        sql = "SELECT * FROM saledocs WHERE targstatus <> 0 OR status = 5 OR (status = 2 AND store in (SELECT sid FROM stores WHERE user = ? ) AND datedoc < " + dt + ")";
        MTUtils mt = new MTUtils();
        cursor = getContentResolver().query(URIrawquery, null, sql, new String[]{mt.getSystemParameterStr(cont, "usercode")}, null);

        if (cursor.moveToFirst()) {

            idxID = cursor.getColumnIndex("_id");
            idxDoc = cursor.getColumnIndex("iddoc");
            idxTrg = cursor.getColumnIndex("targstatus");
            idxGps = cursor.getColumnIndex("gps");
            idxMod = cursor.getColumnIndex("moddate");
            idxStore = cursor.getColumnIndex("store");
            idxPayfrm = cursor.getColumnIndex("payform");


            do {
                jo = new JSONObject();
                try {
                    jo.put("position", cursor.getString(idxGps));
                    jo.put("docid", cursor.getString(idxDoc));
                    jo.put("payfrm", cursor.getString(idxPayfrm));
                    jo.put("modtime", dateBuilder.longToString(cursor.getInt(idxMod)));
                    // A row with targstatus 1001 whose moddate is older than dt is reported as
                    // status 5. Every other row reports its targstatus.
                    if(cursor.getInt(idxMod) < dt && cursor.getInt(idxTrg) == 1001 ){
                        jo.put("status", 5);
                    } else {
                        jo.put("status", cursor.getInt(idxTrg));
                    }
                    jo.put("store", cursor.getString(idxStore));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ja.put(jo);

                Uri u;
                u = Uri.parse("content://com.provider.mobitrade/saledocs/" + cursor.getInt(idxID));
                ContentValues cv;
                cv = new ContentValues();
                cv.put("result","");
                // The result text is cleared on each row as it is added. This happens while the
                // request is being built, before it is sent.
                getContentResolver().update(u, cv, null, null);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ja;
    }

    private void updateStock(String docid)
    {
        // drop reservations of orders that are no longer in status 0
        Uri u;
        u = Uri.parse("content://com.provider.mobitrade/reserv");
        getContentResolver().delete(u,"not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)",null);

    }



    private void sendOrder(int id) {
        JSONObject jo;
        JSONObject jo0;
        JSONArray ja;

        String sql;

        Cursor c;
        int idxRetail;
        int idxTer;
        int idxDoc;
        int idxDate;
        int idxPrice;
        int idxSum;

        int idxCons;
        int idxInv;
        int idxOZakaz;
        int idxDIn;
        int idxDOut;
        int idxGPS;
        int idxDsc;
        int idxDComment;

        Cursor curt;

        int idxGood;
        int idxZakaz;
        int idxZPrice;

        int idxPromo;

        DateBuilder dateBuilder = new DateBuilder();

        // Builds the same order JSON as getOrders for one row, with lines but without series, and
        // sends it with the putorder action. Nothing is sent if the row is not found.
        sql = "SELECT * FROM vizits WHERE _id = " + id;

        c = getContentResolver().query(URIrawquery, null, sql, null, null);

        if (c.moveToFirst()) {
            idxRetail = c.getColumnIndex("retail");
            idxTer = c.getColumnIndex("territory");
            idxDoc = c.getColumnIndex("docid");
            idxDate = c.getColumnIndex("datazakaza");
            idxPrice = c.getColumnIndex("price");
            idxSum = c.getColumnIndex("summazakaza");
            idxCons = c.getColumnIndex("cons");
            idxInv = c.getColumnIndex("schetfactura");
            idxPromo = c.getColumnIndex("promo");
            idxOZakaz = c.getColumnIndex("osnzakaz");
            idxDIn = c.getColumnIndex("datein");
            idxDOut = c.getColumnIndex("dateout");
            idxGPS = c.getColumnIndex("geogps");
            idxDsc = c.getColumnIndex("allowdiscount");
            idxDComment = c.getColumnIndex("comment");

            jo = new JSONObject();
            try {
                jo.put("command", 1);
                jo.put("rcode", c.getString(idxRetail));
                jo.put("tcode", c.getString(idxTer));
                jo.put("docid", c.getString(idxDoc));
                jo.put("date", dateBuilder.longToString(c.getInt(idxDate)));
                jo.put("pcode", c.getString(idxPrice));
                jo.put("sum", c.getDouble(idxSum));
                jo.put("cons", c.getInt(idxCons));
                jo.put("inv", c.getInt(idxInv));
                jo.put("promo", c.getString(idxPromo));
                jo.put("ozakaz", c.getString(idxOZakaz));
                jo.put("din", dateBuilder.longToString(c.getInt(idxDIn)));
                jo.put("dout", dateBuilder.longToString(c.getInt(idxDOut)));
                jo.put("place", c.getString(idxGPS));
                jo.put("dsc", c.getInt(idxDsc));
                jo.put("comment", c.getString(idxDComment));

                sql = "SELECT * FROM zakaz WHERE zakazcode = " + id;

                curt = getContentResolver().query(URIrawquery, null, sql, null, null);

                if (curt.moveToFirst()) {
                    idxGood = curt.getColumnIndex("good");
                    idxZakaz = curt.getColumnIndex("zakaz");
                    idxZPrice = curt.getColumnIndex("price");

                    ja = new JSONArray();

                    do {
                        jo0 = new JSONObject();
                        jo0.put("nom", curt.getString(idxGood));
                        jo0.put("qty", curt.getString(idxZakaz));
                        jo0.put("prs", curt.getString(idxZPrice));
                        ja.put(jo0);
                    } while (curt.moveToNext());
                    jo.put("set", ja);
                }
                curt.close();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            goToWS("putorder", "order", jo.toString());
        }
        c.close();

    }


    private void sendSale(int id) {
        JSONObject jo;

        String sql;

        Cursor c;

        int idxDoc;
        int idxTrg;
        int idxGps;
        int idxMod;
        int idxBTp;

        DateBuilder dateBuilder = new DateBuilder();

        // Sends one sale's position, modification time, targstatus and targbacktype with the
        // putsales5 action, after clearing its result text.
        sql = "SELECT * FROM saledocs WHERE _id = " + id;

        c = getContentResolver().query(URIrawquery, null, sql, null, null);

        if (c.moveToFirst()) {
            idxDoc = c.getColumnIndex("iddoc");
            idxTrg = c.getColumnIndex("targstatus");
            idxGps = c.getColumnIndex("gps");
            idxBTp = c.getColumnIndex("targbacktype");
            idxMod = c.getColumnIndex("moddate");

            jo = new JSONObject();
            try {
                jo.put("position", c.getString(idxGps));
                jo.put("docid", c.getString(idxDoc));
                jo.put("modtime", dateBuilder.longToString(c.getInt(idxMod)));
                jo.put("status", c.getString(idxTrg));
                jo.put("backtype", c.getString(idxBTp));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Uri u;
            u = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
            ContentValues cv;
            cv = new ContentValues();
            cv.put("result","");
            getContentResolver().update(u, cv, null, null);

            goToWS("putsales5", "data", jo.toString());
        }
        c.close();

    }



    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    private void sendPKO(int pk)
    {
        DateBuilder dateb = new DateBuilder();
        // Sends one pko row with the putcash action. modtime comes from its datein column, and the
        // sum is sent as a string.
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
                data.put("modtime", dateb.longToString(c.getInt(datein)));
                data.put("status", c.getString(TS));
                data.put("date", dateb.longToString(c.getInt(datapko)));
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

        // When the address is blank or the network is down, the status line is cleared and false
        // is returned without a request.
        if (!checkParameters(cont))
        {
            Intent bintent = new Intent(INFO_UPDATED);
            bintent.putExtra("infostatus", "");
            cont.sendBroadcast(bintent);
            return false;
        } else
        {
            // The address array from NetInfo supplies the SOAP action namespace (index 0), the
            // endpoint URL (3) and the login and password (4 and 5).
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
            pinfo.setValue(MainActivity.devID);
            request.addProperty(pinfo);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);
            try
            {
                // The server's reply is passed to parseLineWS as text, so the return value is the
                // result of applying it. Transport errors are reported through BagReport and give
                // false.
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
            String NAMESPACE = ws[3].replace("/ws/", "/hs/");
            final String METHOD_NAME = "/getdata";

            JSONObject data = new JSONObject();
            try
            {
                // The body carries the device id and the init stage (1, 2 or 0). It carries the
                // stock date when fmode is 1, whether a new day has begun, and the mode.
                data.put("id", devID);
                if (!MainActivity.initComplete) data.put("firstinit", 1);
                else if (!MainActivity.initArchive) data.put("firstinit", 2);
                else data.put("firstinit", 0);
                if (MainActivity.fmode == 1)
                    data.put("dateofstock", (new MTUtils()).getSystemParameterStr(cont, "dateofstock"));

                int curdate = (int) (new DateBuilder()).getNowDate();
                int dsynch = (new MTUtils()).getSystemParameterInt(cont, "lastdaysync");
                // newday is 1 when "lastdaysync" differs from today's getNowDate cast to int. The
                // server's newday reply then cleans up old sales and stores today.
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
                // Builds the Basic header by hand as base64 of "login:password", the same header
                // HttpTransportBasicAuthSE adds for SOAP calls.
                String authorizationString = "Basic " + Base64.encodeToString(
                        (ws[4] + ":" +
                                ws[5]).getBytes(), Base64.NO_WRAP);
                URL url = new URL(NAMESPACE + METHOD_NAME);

                connection  = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Authorization", authorizationString);

                OutputStream os = connection.getOutputStream();
                os.write(post.getBytes("UTF-8"));

                InputStream in = connection.getInputStream();

                // The \A delimiter makes the Scanner return the whole stream as one token. An
                // empty body gives "", which fails to parse as JSON, so the method returns false.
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
                // disconnect runs in finally, so the connection is released after success or
                // failure.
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

            String NAMESPACE = ws[3].replace("/ws/", "/hs/");
            final String METHOD_NAME = "/senddata";

            JSONObject dataSend = new JSONObject();

            try
            {
                // Only non-empty arrays are added: confirmations from cfData, requests from nData,
                // orders marked for sending, and sales. getSales clears the result text of each
                // row it includes.
                dataSend.put("id", devID);
                dataSend.put("mode", MainActivity.fmode);

                JSONArray confirm = getConfData();
                if (confirm.length() > 0) dataSend.put("confirm", confirm);

                JSONArray needupdate = getNeededData();
                if (needupdate.length() > 0) dataSend.put("needupdate", needupdate);

                JSONArray orders = getOrders();
                if (orders.length() > 0) dataSend.put("orders", orders);

                JSONArray sales = getSales();
                if (sales.length() > 0) dataSend.put("sales", sales);

                // A pending replace request is sent at most once. replID and replType are cleared
                // as soon as they are put into the body, before the request runs.
                if (!MainActivity.replID.isEmpty() && !MainActivity.replType.isEmpty()) {
                    JSONObject replace = new JSONObject();
                    replace.put("docid", MainActivity.replID);
                    replace.put("doctype", MainActivity.replType);
                    dataSend.put("replace", replace);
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
                connection.setDoOutput(true);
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
     * Posts the given object as it is to senddata. None of the confirm, needupdate or document
     * arrays are added.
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

            String NAMESPACE = ws[3].replace("/ws/", "/hs/");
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
                connection.setDoOutput(true);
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
        // Local orders without a visit get one as the server's orders do in parseLineWS: the
        // visit to the same client and territory on the order's day, widened to the order's
        // times, or a new visit.
        DateBuilder db = new DateBuilder();
        Uri cln = Uri.parse("content://com.provider.mobitrade/vcln");
        // Selects documents with a non-empty client whose visit is unset or points to no vcln row.
        // The columns are then read by position: 0 _id, 1 retail, 2 territory, 3 datein, 4
        // dateout.
        Cursor c = getContentResolver().query(URIrawquery, null, "SELECT _id, retail, territory, datein, dateout FROM vizits "
                + "WHERE (visit IS NULL OR visit NOT IN (SELECT _id FROM vcln)) AND retail <> ''", null, null);
        if (c.moveToFirst())
        {
            do
            {
                String rid = c.getString(1);
                String territory = c.getString(2);
                long begintime = c.getLong(3);
                long outtime = c.getLong(4);
                int valcode;
                Cursor dc = getContentResolver().query(cln, null, "retail = ? AND territory = ? AND datein >= ? AND datein <= ?",
                        new String[]{rid, territory, String.valueOf(db.getBeginOfDay(begintime)), String.valueOf(db.getEndOfDay(begintime))}, null);
                ContentValues cv = new ContentValues();
                if (dc.moveToFirst())
                {
                    valcode = dc.getInt(dc.getColumnIndex("_id"));
                    if (dc.getLong(dc.getColumnIndex("datein")) > begintime) cv.put("datein", begintime);
                    if (dc.getLong(dc.getColumnIndex("dateout")) < outtime) cv.put("dateout", outtime);
                    // An existing visit is updated only if the order widens it; otherwise the
                    // ContentValues stay empty and nothing is written.
                    if (cv.size() > 0) getContentResolver().update(cln, cv, "_id = ?", new String[]{String.valueOf(valcode)});
                } else
                {
                    cv.put("retail", rid);
                    cv.put("territory", territory);
                    cv.put("datein", begintime);
                    cv.put("dateout", outtime);
                    cv.put("date", db.getBeginOfDay(begintime));
                    cv.put("unplanned", 1 - Retails.RetailInRoute(cont, territory, rid, begintime));
                    cv.put("idvisit", UUID.randomUUID().toString());
                    valcode = Integer.parseInt(getContentResolver().insert(cln, cv).getLastPathSegment());
                }
                dc.close();
                cv = new ContentValues();
                cv.put("visit", valcode);
                // Links the document to the matched or newly created visit through its
                // /documents/<_id> URI.
                getContentResolver().update(Uri.parse("content://com.provider.mobitrade/documents/" + c.getInt(0)), cv, null, null);
            } while (c.moveToNext());
        }
        c.close();
    }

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
            // Same flow as the one-argument goToWS, with a second named argument. "swid" here
            // comes from the devID field, not MainActivity.devID. For example, goToWS("getorders",
            // "docid", id).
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

    private boolean getDebet(String terrCode)
    {
        // terrCode is the territory whose debts are asked for, as command UpdateDebts does.
        MainActivity.nData.add(new NeededData("dbts", terrCode));
        // sendToHS sends the whole nData list, so this request also carries any entries already
        // queued.
        return sendToHS();
    }

    private boolean getStocksForAllTerritories()
    {
        boolean result = true;
        // Reads each territory sid from column 0 and keeps going after a failed territory; one
        // failure makes the result false.
        Cursor c = getContentResolver().query(URIrawquery, null, "SELECT distinct sid FROM territory WHERE mode = 1", null, null);
        if (c.moveToFirst())
        {
            do
            {
                if (!getStocks(c.getString(0))) result = false;
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    public boolean callWSIM()
    {
        // Talks to a separate message server whose URL and login come from string resources. The
        // reply's messages section stores each message and calls confMessage for it.
        final String METHOD_NAME = "read";
        final String SOAP_ACTION = "http://im.tradesync.example" + "#im:" + METHOD_NAME;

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
            Log.e("Mess", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public boolean confMessage(String aid)
    {
        // Confirms one message id with the "conf" action. Its reply is also passed to parseLineWS,
        // so this call runs inside the messages loop of another parseLineWS call.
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
        // Sends every row of the log table with callWSBag, one call per row.
        String scriptManual = "SELECT * FROM log";
        Cursor c = getContentResolver().query(URIrawquery, null, scriptManual, null, null);
        if (c.moveToFirst())
        {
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
                // counts as not accepted.
                if (!result.equals("0")) isOk = false;
            } while (c.moveToNext());

            // the local log is cleared only when every entry was accepted
            if (isOk)
            {
                Uri cpb = Uri.parse("content://com.provider.mobitrade/log");
                getContentResolver().delete(cpb, null, null);
            }
        }
        c.close();

    }

    public String callWSBag(String dateb, String classb, String module, String position, String bag)
    {
        String response = "";

        String NAMESPACE = "http://lic.tradesync.example:24888/license/ws/mtlic";
        final String METHOD_NAME = "bagcollector";
        final String SOAP_ACTION = "http://lic.tradesync.example" + "#mtlic:" + METHOD_NAME;

        // A plain transport without authentication on a fixed endpoint. It sends the row's time,
        // class, module, position and text along with the device's MAC, IMEI and swid.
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
        // Returns the reply text, or "" when the call failed.
        return response;
    }

    private void sendNotification()
    {

        Intent intent = new Intent(this, Messages.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens Messages with FLAG_ACTIVITY_CLEAR_TOP. FLAG_ONE_SHOT lets
        // the PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_ic_notification).setContentTitle
                (getString(R.string.app_name)).setContentText(getString(R.string.haveNewNotes)).setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 is fixed, so a newer notice replaces the earlier one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Holds one stock quantity for a store code and a good code.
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

        /**
         * Accepts any file name containing "_doc". For example, "a_doc.json" passes and "doc.json"
         * does not.
         */
        public boolean accept(File dir, String name)
        {
            if (name.contains("_doc")) return true;
            else return false;
        }

    }

    /**
     * A ksoap2 transport that adds an HTTP Basic Authorization header to each connection it opens.
     */
    public static class HttpTransportBasicAuthSE extends HttpTransportSE
    {
        private String username;
        private String password;

        public HttpTransportBasicAuthSE(String url, String username, String password)
        {
            // The timeout 900000 ms is 15 minutes.
            super(url, 900000);
            this.username = username;
            this.password = password;
        }

        @Override
        public ServiceConnection getServiceConnection() throws IOException
        {
            // A new connection is made for every call, so every request carries the header.
            ServiceConnectionSE retVal = new ServiceConnectionSE(url);
            addBasicAuthentication(retVal);
            return retVal;
        }

        protected void addBasicAuthentication(ServiceConnection connection) throws IOException
        {
            // The header is added only when both login and password are non-null.
            if (username != null && password != null)
            {
                StringBuffer buf = new StringBuffer(username);
                buf.append(':').append(password);

                // The pair is encoded with the platform's default charset and then in base64. For
                // example, login "u" and password "p" give "u:p" and then "Basic dTpw".
                byte[] raw = buf.toString().getBytes();
                buf.setLength(0);
                buf.append("Basic ");
                org.kobjects.base64.Base64.encode(raw, 0, raw.length, buf);
                connection.setRequestProperty("Authorization", buf.toString());
            }
        }
    }
}
