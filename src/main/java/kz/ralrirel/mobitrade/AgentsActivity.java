/*
 * A screen listing local users with three filters (name text, region, role) and a per-row popup
 * that registers, unregisters or requests a new PIN on a server. Each filter choice is stored in a
 * field and then getData runs; it rebuilds one WHERE clause from all three fields and refills
 * aList in place for the adapter. Server requests run on new threads through regAgent. On an "OK"
 * reply they post message 0 to h, which queues a StandardExchange task and starts the exchange on
 * the main thread. A receiver registered from onResume to onPause reloads the list on each
 * exchange-status broadcast.
 */
package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentsActivity extends Activity {

    private Context cont;
    private Button btName;
    private Button btRegion;
    private Button btRole;
    /**
     * -1 means no region filter; otherwise it holds the order of the chosen menu item, which is
     * set to the region id.
     */
    private int fl_region;
    /**
     * -1 means no role filter; otherwise it holds the role code 7, 1 or 3 read from the menu item
     * order.
     */
    private int fl_role;
    /**
     * Trimmed search text; empty means no name filter.
     */
    private String fl_name;
    private ListView clList;
    /**
     * Shared with catAdapter and refilled by getData without being replaced; assigning a new list
     * would leave the adapter showing the old one.
     */
    private ArrayList<Agents> aList;
    private agentsAdapter catAdapter;

    private BroadcastReceiver rec;
    /**
     * Set at the end of onCreate; worker threads reach it only from menu clicks, which come later.
     */
    private Handler h;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agents_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        cont = this;

        // Start with no filters. getData is not called here or in onResume, so the list stays
        // empty until a filter is chosen or a status broadcast arrives.
        fl_region = -1;
        fl_role = -1;
        fl_name = "";

        btName = (Button) findViewById(R.id.butFindName);
        btName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Под Имя
                AlertDialog.Builder alert = new AlertDialog.Builder(cont);
                alert.setTitle("Введите строку поиска!");

// Set an EditText view to get user input
                final EditText input = new EditText(cont);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty input clears the name filter and the button shows dashes instead
                        // of the text.
                        fl_name = input.getText().toString().trim();
                        if(fl_name.isEmpty()){
                            btName.setText("- - - - - -");
                        }else{
                            btName.setText(fl_name);
                        }
                        getData();
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
            }
        });

        btRegion = (Button) findViewById(R.id.butFindRegion);
        btRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(cont, btRegion);
                final ArrayList<Regions> regions = new Regions().getRegions();
                // The clear entry uses order regions.size()+1, and the listener compares getOrder
                // with that value to tell it apart from regions.
                popupMenu.getMenu().add(1, regions.size()+1, regions.size()+1, "Очистить фильтр");
                for(int i = 0; i < regions.size(); i++){
                    // The item id is the list index but the order is the region id; the listener
                    // reads the order, so fl_region receives the region id.
                    popupMenu.getMenu().add(1, i, regions.get(i).id, regions.get(i).name);
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(menuItem.getOrder() == regions.size()+1){
                            btRegion.setText("- - - - - - -");
                            fl_region = -1;
                        }else{
                            btRegion.setText(menuItem.toString());
                            fl_region = menuItem.getOrder();
                        }
                        getData();
                        return true;
                    }
                });
            }
        });

        btRole = (Button) findViewById(R.id.butFindRole);
        btRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(cont, btRole);
                // Each item's id and order equal its role code, so getOrder gives the code stored
                // in fl_role directly; 255 marks the clear entry.
                popupMenu.getMenu().add(1, 7, 7, "Администратор");
                popupMenu.getMenu().add(1, 1, 1, "Торговый представитель");
                popupMenu.getMenu().add(1, 3, 3, "Экспедитор");
                popupMenu.getMenu().add(1, 255, 255, "Очистить фильтр");
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getOrder() == 255) {
                            btRole.setText("- - - - - - -");
                            fl_role = -1;
                        } else {
                            btRole.setText(menuItem.toString());
                            fl_role = menuItem.getOrder();
                        }
                        getData();
                        return true;
                    }
                });
            }
        });

        aList = new ArrayList<>();
        clList = (ListView) findViewById(R.id.agentsList);
        catAdapter  = new agentsAdapter(this, aList);
        clList.setAdapter(catAdapter);

        clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
                PopupMenu popupMenu = new PopupMenu(cont, view);
                // A row whose region or role is 0 gets the registration submenu; any other row
                // gets the remove entry (id 3). Both kinds get the new-PIN entry (id 2).
                if(aList.get(position).region.id == 0 || aList.get(position).agent_type.id == 0) {
                    // Привязка
                    SubMenu subM = popupMenu.getMenu().addSubMenu(1, 1, 1, "Регистрация");
                    final ArrayList<Regions> regions = new Regions().getRegions();
                    for(int i=0; i < regions.size(); i++) {
                        // Submenu ids encode the choice as region * 100 plus role. For region 12
                        // the header is 1200 and the role items are 1207, 1201 and 1203.
                        SubMenu s = subM.getItem().getSubMenu().addSubMenu(2, regions.get(i).id * 100, regions.get(i).id * 100, regions.get(i).name);
                        s.getItem().getSubMenu().add(3, regions.get(i).id * 100 + 7, regions.get(i).id * 100 + 7, new AgentsType(7).name);
                        s.getItem().getSubMenu().add(3, regions.get(i).id * 100 + 1, regions.get(i).id * 100 + 1, new AgentsType(1).name);
                        s.getItem().getSubMenu().add(3, regions.get(i).id * 100 + 3, regions.get(i).id * 100 + 3, new AgentsType(3).name);
                    }
                }else{
                    // Удаление привязки
                    popupMenu.getMenu().add(1, 3, 3, "Удалить регистрацию");
                }
                popupMenu.getMenu().add(1, 2, 2, "Получить новый ПИН");
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Id 1 is the registration header and does nothing. Id 2 resends the row's
                        // current region and role, and id 3 sends region 0 and role 0. All three
                        // are below 101, so the encoded-id block below ignores them.
                        switch (menuItem.getItemId()){
                            case 1:

                                break;
                            case 2:
                                // regAgent blocks on the network, so it runs on a new thread;
                                // success is passed back through h instead of acting on this
                                // thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        if(regAgent(aList.get(position).id, aList.get(position).region.id, aList.get(position).agent_type.id)) {
                                            Message msg = h.obtainMessage(0, "");
                                            h.sendMessage(msg);
                                        }
                                    }
                                }).start();
                                break;
                            case 3:
                                new Thread(new Runnable() {
                                    public void run() {
                                        if(regAgent(aList.get(position).id, 0, 0)) {
                                            Message msg = h.obtainMessage(0, "");
                                            h.sendMessage(msg);
                                        }
                                    }
                                }).start();
                                break;
                        }
                        // Пункт подменю: регион * 100 + роль
                        if(menuItem.getItemId() >= 101 && menuItem.getItemId() <= 9999){
                            // E.g. 1203 gives region 12 and mode 3. A region header (region * 100)
                            // gives mode 0 and is skipped.
                            final int region = menuItem.getItemId()/100;
                            final int mode = menuItem.getItemId() - region*100;
                            if(mode > 0) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        if(regAgent(aList.get(position).id, region, mode)) {
                                            Message msg = h.obtainMessage(0, "");
                                            h.sendMessage(msg);
                                        }
                                    }
                                }).start();
                            }
                        }
                        return true;
                    }
                });
            }
        });

        // The Handler is built on the main thread without a Looper argument, so it is bound to the
        // main looper. Only what == 0 is handled. The task is queued before exchageSetStatus and
        // startNextTask, so the started run can find it.
        h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    // Синхронизация данных
                    new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.devID, 0, 0, 0, "", "");
                    new MTUtils().exchageSetStatus(cont, true);
                    new RunExchange().startNextTask(cont);
                }
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on each resume and unregistered in onPause, keeping registrations
        // paired.
        rec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getData();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.basisterra.mobitrade.EXSTATUS_CHANGED");
        registerReceiver(rec, intentFilter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(rec);
    }

    /**
     * Runs on the main thread from the filter callbacks and the receiver. Each active filter is
     * joined with AND. Example: name "Ann", region 2, role 7 gives "name LIKE '%Ann%' AND region =
     * 2 AND mode = 7". With no filters the WHERE string stays empty and getAgentsList returns
     * every user.
     */
    private void getData() {
        String where = "";
        if(!fl_name.isEmpty()){
            where = "name LIKE '%" + fl_name.replace("'", "''") + "%'";
        }
        if(fl_region >= 0 && where.isEmpty()){
            where = "region = " + String.valueOf(fl_region);
        }else if(fl_region >= 0 && !where.isEmpty()){
            where = where + " AND region = " + String.valueOf(fl_region);
        }
        if(fl_role >= 0 && where.isEmpty()){
            where = "mode = " + String.valueOf(fl_role);
        }else if(fl_role >= 0 && !where.isEmpty()){
            where = where + " AND mode = " + String.valueOf(fl_role);
        }
        new Agents().getAgentsList(cont, aList, where);
        catAdapter.notifyDataSetChanged();
    }

    /**
     * Posts a JSON body with the device id, agent id, region and mode to the configured address
     * plus "/registration". Returns true only when the whole reply body is exactly "OK". It
     * returns false with no address, on any other body, or on any exception. It must run off the
     * main thread, because Android rejects network calls there.
     */
    private boolean regAgent(String id, int region, int mode) {
        String hpadr = new MTUtils().getAddress(cont);
        // No address stored means no request is sent.
        if (hpadr.isEmpty()) return false;
        hpadr = hpadr + "/registration";
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", MainActivity.devID);
            jo.put("agent", id);
            jo.put("region", region);
            jo.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = jo.toString();
        URL url;
        HttpURLConnection urlConnection = null;
        String ret = "";
        try {
            //set url and post data to server
            url = new URL(hpadr);
            //sets the method for 'POST' request
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // The User-Agent carries the app version name and the device id joined by "+".
            urlConnection.setRequestProperty("User-Agent", "MobiTRADE/" + new SystemUtils().getPackageVersionName(cont) + "+" + MainActivity.devID);
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            //set the updated Header with content type
            urlConnection.setRequestProperty("Content-Type", "application/json");
            //write data into stream
            OutputStream out = urlConnection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            // getInputStream sends the request and throws on an HTTP error status; the catch below
            // turns that into false.
            InputStream response = urlConnection.getInputStream();
            // The "\\A" delimiter reads the whole body as one token, and an empty body gives "".
            Scanner sc = new Scanner(response).useDelimiter("\\A");
            ret = sc.hasNext() ? sc.next() : "";
            if(ret.equals("OK")){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return true, so the connection is always
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }
}
