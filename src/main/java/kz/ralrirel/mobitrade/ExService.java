package kz.ralrirel.mobitrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;

public class ExService extends Service {
    Handler h;

    public String gsmName = "", deviceID;

    /**
     * Message codes for the handler. START_READING marks an exchange as running. START_SENDING
     * sends on a worker thread and then posts STOP_SENDING. The three stop codes clear the status
     * and stop the service.
     */
    private static final int HANDLER_START_READING = 1;
    private static final int HANDLER_START_SENDING = 2;
    private static final int HANDLER_STOP_SENDING = 3;
    private static final int HANDLER_STOP_UPDATE = 4;
    private static final int HANDLER_BAD_PARAMETERS = 5;

    public Context cont;
    public int par1, par2, par3, idTs;
    public String par4, par5;
    public String devID;

    SharedPreferences mSettings;
    public int mode = 0, nomZakaza = 0;
    public String command;
    public long expdate = 0L;

    public boolean needUpdateIerarh = false, needUpdateClients = false, needUpdateClientsList = false, needUpdateNomenclature = false,  needUpdatePrices = false, needUpdateStocks = false, needUpdateSales = false, needUpdateCash = false, needStandardExchange = false;
    public String ACTION_LOAD = "com.basisterra.mobitrade.ACTION_LOAD";
    public String SAVED_DOCUMENT = "com.basisterra.mobitrade.SAVED_DOCUMENT";
    public String EXSTATUS_CHANGED = "com.basisterra.mobitrade.EXSTATUS_CHANGED";
    public String QUENIED_CHANGED = "com.basisterra.mobitrade.QUENIED_CHANGED";
    public String LICENSE_UPDATED = "com.basisterra.mobitrade.LICENSE_UPDATED";
    public String INFO_UPDATED = "com.basisterra.mobitrade.INFO_UPDATED";
    public String TOAST_UPDATED = "com.basisterra.mobitrade.TOAST_UPDATED";
    public final String PROGRESS_BAR = "com.basisterra.mobitrade.PROGRESS_BAR";
    public final Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");
    public final String NAMESPACE = "http://mt.vendor.example";
    public int textSizeInOrder = 0;
    int tabCnt = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        cont = this;

        MTUtils mtUtils = new MTUtils();
        devID = mtUtils.getSystemParameterStr(cont, "devid");
        // An empty "devid" parameter means no id is stored yet. A random UUID is then saved under
        // "id" together with first-run defaults.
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
        // The handler is created in onCreate, which runs on the main thread. So every message
        // below is handled on the main thread, even when it is posted from a worker thread.
        h = new Handler() {
            public void handleMessage(Message msg) {
                long now = 0;
                switch (msg.what) {
                    case HANDLER_START_READING:
                        MTUtils mtUtils = new MTUtils();
                        mtUtils.exchageSetStatus(cont,true);
                        break;
                    case HANDLER_START_SENDING:
                       // Sending runs off the main thread. When the "update" preference is true,
                       // sending is skipped, but STOP_SENDING is still posted so the service
                       // finishes.
                       new Thread(new Runnable() {
                            public void run() {
                                {
                                    boolean token = new MyPreferences().getBoolean(cont, "update", false);
                                    if (!token) {
                                        sendDataToOffice();
                                    }
                                }
                                // Posted only after sendDataToOffice returns, so the service
                                // cannot stop while sending is in progress.
                                h.sendEmptyMessage(HANDLER_STOP_SENDING);
                            }
                        }).start();
                        break;
                    case HANDLER_STOP_SENDING:
                        MyPreferences myPreferences2 = new MyPreferences();

                        // "lastexchange" stores DateBuilder's value, while "extimeprev" below
                        // stores epoch milliseconds from Calendar.
                        now = new DateBuilder().getNow();
                        myPreferences2.setLong(cont, "lastexchange", now);

                        // Clearing "exflag" and then resetting the exchange status is what ends a
                        // running exchange. Every stop path resets the status before calling
                        // stopSelf.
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

                        stopSelf();
                        break;
                    case HANDLER_STOP_UPDATE:
                        sayStatus("");

                        MTUtils mtUtils3 = new MTUtils();
                        mtUtils3.exchageSetStatus(cont,false);

                        stopSelf();
                        break;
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

       // The default return value lets the system restart the service with a null intent; that
       // start does nothing but return.
       if (intent == null)
            return super.onStartCommand(intent, flag, idStart);

        // An expdate of 0 means none was given, so the current time from DateBuilder is used
        // instead.
        expdate = intent.getExtras().getLong("expdate", 0L);
        if(expdate == 0L)
            expdate =  new DateBuilder().getNow();
        command = intent.getExtras().getString("command", "");
        idTs = intent.getExtras().getInt("taskID", -1);

        par1 = intent.getExtras().getInt("Parameter1", 0);
        par2 = intent.getExtras().getInt("Parameter2", 0);
        par3 = intent.getExtras().getInt("Parameter3", 0);

        par4 = intent.getExtras().getString("Parameter4", "");
        par5 = intent.getExtras().getString("Parameter5", "");

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        deviceID = "Made in China";

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        gsmName = telMgr.getNetworkOperatorName() + "(" + telMgr.getNetworkOperator() + ")";

        mode = intent.getIntExtra("exMode", 0);
        nomZakaza = intent.getIntExtra("zakID", 0);

        // mode 0 runs one named command, 2 and 3 only post a status text, and 4 runs a license
        // check only. Any other mode does nothing.
        if (mode == 0) {
            if (command.equals("LoadArchive")) {
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.zagruzkaarkhiva));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        // The task is marked finished only when the orders request succeeds. On
                        // failure only a toast is shown.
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
                Intent i = new Intent(INFO_UPDATED);
                i.putExtra("infostatus", getString(R.string.zarguzkadolgov));
                cont.sendBroadcast(i);

                new Thread(new Runnable() {
                    public void run() {
                        // The debts request is queued in MainActivity.nData first, so sendToHS
                        // includes it.
                        MainActivity.nData.add(new NeededData("dbts", MainActivity.terCode));
                        sendToHS();
                        checkDB();

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("UpdateOrder")) {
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
                // Runs only when MainActivity.fmode is 2. In any other mode no thread starts and
                // the task is not marked finished.
                if (MainActivity.fmode == 2) {
                    Intent i = new Intent(INFO_UPDATED);
                    i.putExtra("infostatus", getString(R.string.obnovleniyepko));
                    cont.sendBroadcast(i);

                    new Thread(new Runnable() {
                        public void run() {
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
                        // Unlike LoadArchive and UpdateOrder, this branch runs checkDB and marks
                        // the task finished even when the request fails.
                        if (!goToWS("getsales5", "docid", par4)) {
                            sayToast(getString(R.string.oshibkaobnovleniyarealizacii));
                        }
                        checkDB();

                        RunExchange runExchange = new RunExchange();
                        runExchange.setTaskFinished(cont, idTs);
                    }
                }).start();
            } else if (command.equals("UpdateStocks")) {
                // Stocks, prices, clients and the consignment directory load only when
                // MainActivity.fmode is 1. Otherwise the command is dropped without marking the
                // task finished.
                if (MainActivity.fmode == 1) {
                    new Thread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(INFO_UPDATED);
                            i.putExtra("infostatus", getString(R.string.obnovleniyeostatkov));
                            cont.sendBroadcast(i);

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
                    if (MainActivity.fmode == 1) {
                        Intent i = new Intent(INFO_UPDATED);
                        i.putExtra("infostatus", getString(R.string.obnovleniyespravochnikakonsignaciya));
                        cont.sendBroadcast(i);

                        new Thread(new Runnable() {
                            public void run() {
                                // The task is marked finished only on success, and checkDB is not
                                // run on either path.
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
                    // Downloads the package into the app's external files "Download" folder as
                    // MobiTRADE.apk, overwriting any earlier copy.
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

                                byte[] buffer = new byte[1024];
                                int len1 = 0;
                                // read returns -1 at end of stream. Only the len1 bytes actually
                                // read are written.
                                while ((len1 = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len1);
                                }
                                fos.close();
                                is.close();

                                // The installer opens only if the downloaded archive has this
                                // app's package name and the same signing certificates. Otherwise
                                // the file is removed.
                                if (hasSameSigner(file)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                    startActivity(intent);
                                } else {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();

                } else if (command.equals("StandardExchange")) {
                    new Thread(new Runnable() {
                        public void run() {
                            // START_READING sets the exchange status flag on the main thread
                            // before any network work starts.
                            h.sendEmptyMessage(HANDLER_START_READING);

                            long val = new MTUtils().getSystemParameterLong(cont, "lastupdatelic");
                            // The license is rechecked when the last check is more than 3 hours
                            // old: 1000 * 60 * 60 * 3 = 10800000 ms.
                            if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - val > 1000 * 60 * 60 * 3) {
                                LicControl licControl = new LicControl();
                                licControl.CheckLicense(cont);
                            }

                            // Debts are refreshed on the same 3-hour rule, except when
                            // MainActivity.fmode is 3.
                            if (MainActivity.fmode != 3) {
                                long lastupdate = new MTUtils().getSystemParameterLong(cont, "lastupdatedbt");

                                if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - lastupdate > 10800000)
                                    getDebtForAllTerritories();
                            }

                            // With valid parameters, data is received first and then sending
                            // starts on another thread. With invalid ones, BAD_PARAMETERS clears
                            // the status and stops the service.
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
                    Log.i("MobiTRADE", "Start ReadMessage");
                    new Thread(new Runnable() {
                        public void run() {
                            getMessage();
                            RunExchange runExchange = new RunExchange();
                            runExchange.setTaskFinished(cont, idTs);
                        }
                    }).start();
                } else if (command.equals("ReqPrice")) {
                    new Thread(new Runnable() {
                        public void run() {
                            h.sendEmptyMessage(ExService.this.HANDLER_START_READING);
                            // The age check here reads the preference "liclastupdate", while
                            // StandardExchange reads the system parameter "lastupdatelic".
                            long val = new MyPreferences().getLong(cont, "liclastupdate", 0L);
                            if (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() - val > 10800000) {

                                LicControl licControl = new LicControl();
                                licControl.CheckLicense(cont);
                            }

                            if (checkParameters(cont)) {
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
                    // Requests no data of its own. It only runs the license check and the sending
                    // step.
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
                    RunExchange runExchange = new RunExchange();
                    runExchange.setTaskFinished(cont, idTs);

                }

            } else if (mode == 2) {
                sayStatus(getString(R.string.idetdannykh));
            } else if (mode == 3) {
                sayStatus(getString(R.string.idetphrmirovaniyefaila));
            } else if (mode == 4) {
                // Only a license check runs. STOP_SENDING then records the exchange time,
                // broadcasts the status change and stops the service.
                new Thread(new Runnable() {
                    public void run() {
                        h.sendEmptyMessage(HANDLER_START_READING);

                        LicControl licControl = new LicControl();
                        licControl.CheckLicense(cont);

                        h.sendEmptyMessage(HANDLER_STOP_SENDING);
                    }
                }).start();
            }
        return super.onStartCommand(intent, flag, idStart);
    }

    public void onDestoy() {
        super.onDestroy();
    }

    /**
     * Returns true only when the archive's package name matches this app and its set of signatures
     * equals the installed app's set. Order and duplicates are ignored.
     */
    private boolean hasSameSigner(File apk) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Missing or empty signature data on either side counts as a mismatch.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0)
                return false;
            if (!getPackageName().equals(archive.packageName))
                return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
	}
