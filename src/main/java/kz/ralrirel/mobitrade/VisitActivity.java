/*
 * Shows and drives one visit, loaded from the client, territory and date intent extras. The start
 * and end buttons stamp the current UTC time, save the visit and refresh the screen, and the end
 * button then closes the screen. When MainActivity.posEnable is 0 or 2, GPS updates are requested
 * on resume and removed on pause. The listener writes each GPS fix into the visit's position and
 * stops listening after two callbacks. The position reaches storage only with the next start or
 * end save.
 */
package kz.ralrirel.mobitrade;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimeZone;

public class VisitActivity extends AppCompatActivity {

	/**
	 * Loaded once in onCreate and changed in place: the buttons set its times, the location
	 * listener sets its position, and saveVisit persists all of them.
	 */
	private Visit vis;
	private Button btStartVisit;
	private Button btEndVisit;
	private Button btGetPosition;
	private Button btTasks;
	private Button brOrders;
	private Button btHistory;
	private ScrollView buttons;

	private Context cont;
	/**
	 * Counts listener callbacks since the last onResume; on reaching 2, updates are removed.
	 */
	private int gpsCounter = 0;
	/**
	 * Assigned only when posEnable is 0 or 2; otherwise it stays null, and checkPosition then
	 * returns false, so neither visit button can save.
	 */
	public LocationManager locationManager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit);
		cont = this;

		btStartVisit = (Button) findViewById(R.id.btStartVisit);
		btEndVisit = (Button) findViewById(R.id.butEndVisit);
		btGetPosition = (Button) findViewById(R.id.butGetPosition);
		btTasks = (Button) findViewById(R.id.butTasks);
		brOrders = (Button) findViewById(R.id.butOrders);
		btHistory = (Button) findViewById(R.id.butHistory);
		buttons = (ScrollView) findViewById(R.id.buttons01);

		Intent data = getIntent();
		vis = new Visit(cont, data.getStringExtra("client"), data.getStringExtra("territory"),data.getStringExtra("date"));
		
		if(MainActivity.posEnable == 0 || MainActivity.posEnable ==2)
		{
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		// Reads vis.client, so the extras must match an existing vcln row.
		updateInterface();

		
		// button click listeners
		btStartVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only checks that a provider is enabled, not that a position fix has been
				// received.
				if(checkPosition())
				{
					// Once begin is non-zero, updateInterface hides the start button and shows the
					// end button and the rest of the buttons.
					vis.begin = new DateBuilder().getNow(TimeZone.getTimeZone("UTC"));
					vis.saveVisit(cont);
					updateInterface();	
				}else
				{
					Toast.makeText(
							cont,
							"Включите определение местоположения (геоданные)!", Toast.LENGTH_LONG)
							.show();
				}
				
			}
		});

		btEndVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkPosition())
				{
					vis.finish = new DateBuilder().getNow(TimeZone.getTimeZone("UTC"));
					vis.saveVisit(cont);
					updateInterface();	
					finish();
				}else
				{
					Toast.makeText(
							cont,
							"Включите определение местоположения (геоданные)!", Toast.LENGTH_LONG)
							.show();
				}
				
			}
		});

    }

    

    @Override
    protected void onResume() {
		super.onResume();
		// Requests GPS updates at most every 10000 ms and only after 10 metres of movement.
		if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
			boolean permissionOK = true;
            // GPS updates need fine location; with coarse alone they are skipped.
            if (Build.VERSION.SDK_INT >= 23) {
            	if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            		permissionOK = false;
				}               ;
            }
            
            if (permissionOK) {
            	// Reset on each resume, so each return to the screen allows two fresh callbacks
            	// before updates stop.
            	gpsCounter = 0;
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 10000, 10,
						locationListener);
            }
            

		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
            boolean permissionOK = true;
            if (Build.VERSION.SDK_INT >= 23) {
                // Removal needs only one of fine or coarse permission, which is looser than the
                // fine-only check used when requesting.
                if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionOK = false;
				}
                       ;
            }

            if (permissionOK) {
            	locationManager.removeUpdates(locationListener);
            }
            		
			// In mode 0, every pause stores gpsok as 2 in the preferences.
			if (MainActivity.posEnable == 0) {
				MyPreferences mp = new MyPreferences();
				mp.setInt(cont, "gpsok", 2);
			}
		}
    }

	/**
	 * Derives the whole screen state from vis, so it can be called again after any change to
	 * refresh the labels and buttons.
	 */
	private void updateInterface() {
		((TextView) (findViewById(R.id.tvClientName))).setText(vis.client
				.name);
		((TextView) (findViewById(R.id.tvClientAddress)))
				.setText(vis.client.address);
		((TextView) (findViewById(R.id.tvBeginvis))).setText(new DateBuilder()
				.getReadableTime(vis.begin));
		((TextView) (findViewById(R.id.tvFinishvis))).setText(new DateBuilder()
				.getReadableTime(vis.finish));

		TextView tvP = (TextView) (findViewById(R.id.tvposition));
		TextView tvU = (TextView) (findViewById(R.id.tvunknowposition));
		// "0.0,0.0" counts as unknown, in the same lat,lng form that showLocation writes.
		if (vis.position == null || vis.position.isEmpty()
				|| vis.position.equals("0.0,0.0")) {
			tvP.setVisibility(View.GONE);
			tvU.setVisibility(View.VISIBLE);
		} else {
			tvP.setVisibility(View.VISIBLE);
			tvU.setVisibility(View.GONE);
		}

		TextView tvPlan = (TextView) (findViewById(R.id.tvrouted));
		TextView tvNotPlan = (TextView) (findViewById(R.id.tvunrouted));
		if (vis.unplanned) {
			tvPlan.setVisibility(View.GONE);
			tvNotPlan.setVisibility(View.VISIBLE);
		} else {
			tvPlan.setVisibility(View.VISIBLE);
			tvNotPlan.setVisibility(View.GONE);
		}

		// A begin of 0 means the visit has not started, so only the start button is offered.
		if (vis.begin == 0) {
			btStartVisit.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.GONE);
			btEndVisit.setVisibility(View.GONE);
		} else {
			btStartVisit.setVisibility(View.GONE);
			buttons.setVisibility(View.VISIBLE);
			btEndVisit.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * False whenever locationManager is null, which is the case whenever posEnable is neither 0
	 * nor 2.
	 */
	private boolean checkPosition() {
		if (locationManager == null) return false;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		return false;
	}

	private void showLocation(Location location) {
		if (location == null)
			return;
		// Only GPS fixes change the position. A location from another provider, such as a
		// last-known network location passed in by onProviderEnabled, still counts toward
		// gpsCounter.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			float speed = location.getSpeed();
			long time = location.getTime();
			String timeString = String.valueOf(new DateBuilder().getNow());
			// Latitude and longitude are joined with a comma, for example 43.25 and 76.95 become
			// "43.25,76.95".
			vis.position = String.valueOf(lat) + "," + String.valueOf(lng);
			TextView tvP = (TextView) (findViewById(R.id.tvposition));
			TextView tvU = (TextView) (findViewById(R.id.tvunknowposition));
			if (vis.position == null || vis.position.isEmpty()
					|| vis.position.equals("0.0,0.0")) {
				tvP.setVisibility(View.GONE);
				tvU.setVisibility(View.VISIBLE);
			} else {
				tvP.setVisibility(View.VISIBLE);
				tvU.setVisibility(View.GONE);
			}
		}
		// stop listening after the second fix
		gpsCounter++;
		// The counter keeps rising after 2, so every later callback tries the removal again.
		if (gpsCounter >= 2) {
			boolean permissionOK = true;
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionOK = false;
				}
                        ;
            }

            if (permissionOK) {
            	locationManager.removeUpdates(locationListener);
			}
		}
	}

	/**
	 * Registered in onResume and removed in onPause or after the second callback; every callback
	 * runs on this activity's fields.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			showLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		// Passes the provider's last known location, which may be null; showLocation returns early
		// on null.
		@Override
		public void onProviderEnabled(String provider) {
			boolean permissionOK = true;
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionOK = false;
				}
                        ;
            }

            if (permissionOK) {
			showLocation(locationManager.getLastKnownLocation(provider));
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// GPS and network both write the same shared MainActivity.posStatus, so the last
			// provider to report wins, and other providers are ignored.
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				MainActivity.posStatus = status;
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				MainActivity.posStatus = status;
			}
		}
	};
}
