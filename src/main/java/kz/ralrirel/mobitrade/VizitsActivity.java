/*
 * Shows today's visits for the current territory on two ViewFlipper pages, route visits and
 * unplanned ones, and opens a visit when it is tapped. onCreate runs one query, splits the rows
 * into two lists and hands each list to setPage, which binds a VisitsCatalogAdapter and a click
 * listener. Touches the activity receives pass through gestureDetector to onFling, and long
 * horizontal flings flip between the pages with forward or backward animations.
 */
package kz.ralrirel.mobitrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class VizitsActivity extends Activity {

    ViewFlipper flipper;

    /**
     * Loaded once in onCreate; SwipeLeft uses the backward pair and SwipeRight the forward pair.
     */
    Animation animFlipInBackward,
              animFlipOutBackward,
              animFlipInForward,
              animFlipOutForward;

    public Context cont;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vizit_new_ver);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cont = this;

        flipper = (ViewFlipper) findViewById(R.id.vizitFlipper);
        // create the animation

        animFlipInForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin);

        animFlipOutForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout);

        animFlipInBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin_reverse);

        animFlipOutBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout_reverse);

        // Pages: the day's route visits, then the unplanned ones, of the current territory.
        long day = new DateBuilder().getNowDate();
        // Both lists keep the query's datein order, because rows are appended in cursor order.
        ArrayList<VisitsData> planned = new ArrayList<>();
        ArrayList<VisitsData> unplanned = new ArrayList<>();
        Cursor c = getContentResolver().query(MainActivity.URIrawquery, null,
                "SELECT vcln.retail, retails.name, vcln.unplanned, vcln.open, vcln.orders, vcln.datein, vcln.dateout FROM vcln "
                        + "JOIN retails ON retails.sid = vcln.retail WHERE vcln.territory = ? AND vcln.date = ? ORDER BY vcln.datein",
                new String[] { MainActivity.terCode, String.valueOf(day) }, null);
        while (c.moveToNext()) {
            // Column 2 is the unplanned flag: 1 sends the row to the unplanned list with code 2,
            // and any other value sends it to the planned list with code 3. The open flag likewise
            // counts as true only for 1.
            boolean unpl = c.getInt(2) == 1;
            (unpl ? unplanned : planned).add(new VisitsData(c.getString(1), c.getString(0), unpl ? 2 : 3,
                    c.getInt(3) == 1, c.getInt(4), c.getLong(5), c.getLong(6)));
        }
        // Closed before the pages are built; the lists hold plain strings and numbers read out of
        // the cursor.
        c.close();
        setPage(R.id.vizitsPlanned, planned, day);
        setPage(R.id.vizitsUnplanned, unplanned, day);
    }

    // A tap opens the visit with its client, territory and day.
    private void setPage(int id, ArrayList<VisitsData> visits, final long day) {
        ListView lv = (ListView) findViewById(id);
        lv.setAdapter(new VisitsCatalogAdapter(cont, visits));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(cont, VisitActivity.class);
                // The client extra is the retail code, not the display name, read back from the
                // adapter row at the tapped position.
                intent.putExtra("client", ((VisitsData) parent.getItemAtPosition(position)).retail);
                intent.putExtra("territory", MainActivity.terCode);
                // The same day value used in the query goes into the intent as a string, so the
                // visit opens for the day that was listed.
                intent.putExtra("date", String.valueOf(day));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the activity itself receives is handed to the detector, and the detector's
        // result is returned as the handled flag.
        return gestureDetector.onTouchEvent(event);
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



    GestureDetector.SimpleOnGestureListener simpleOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling counts only when the horizontal distance between its down and up points
            // exceeds 200 pixels; velocity and vertical travel are ignored. For example, with e1.x
            // 500 and e2.x 250 the gap is 250, so SwipeLeft runs.
            if (e1.getX() - e2.getX() > 200){
                SwipeLeft();

            }else if (e2.getX() - e1.getX() > 200){
                SwipeRight();

            }

            // Returns true even when neither threshold is met.
            return true;
        }

    };

    /**
     * Field initialisers run in order, so simpleOnGestureListener above is already assigned when
     * this detector is built.
     */
    GestureDetector gestureDetector = new GestureDetector(getBaseContext(), simpleOnGestureListener);

}
