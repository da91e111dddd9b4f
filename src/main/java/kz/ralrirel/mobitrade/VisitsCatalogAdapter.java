/*
 * Renders a list of VisitsData rows for a ListView, choosing one of three row layouts from each
 * visit's planned code. VizitsActivity builds one adapter per page over a list it has already
 * filled. The adapter only reads that list, so getCount and getItem reflect whatever the list
 * holds when the view redraws.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class VisitsCatalogAdapter extends BaseAdapter {

    Context cont;
    LayoutInflater lInflater;
    /**
     * The caller's list itself, not a copy, so positions index straight into it.
     */
    ArrayList<VisitsData> objects;

    VisitsCatalogAdapter(Context context, ArrayList<VisitsData> data) {
        cont = context;
        objects = data;
        lInflater = (LayoutInflater)cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list is reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused: a fresh row is inflated on every call, so nothing set for
        // one visit type can linger on a row of another type.
        VisitsData p = (VisitsData) getItem(position);

        // Code 3 (a route visit) shows only the name. Code 2 (an unplanned visit) and any other
        // value also show check-in and check-out times formatted by DateBuilder.
        if(p.planned == 3) {
            convertView = lInflater.inflate(R.layout.visits_item_planned, parent, false);
            ((TextView) convertView.findViewById(R.id.textRName)).setText(p.retailname);

        }else if(p.planned == 2){
            convertView = lInflater.inflate(R.layout.visits_item_unplanned, parent, false);
            ((TextView) convertView.findViewById(R.id.textRName)).setText(p.retailname);
            ((TextView) convertView.findViewById(R.id.datein)).setText(new DateBuilder().getReadableTime(p.datein));
            ((TextView) convertView.findViewById(R.id.dateout)).setText(new DateBuilder().getReadableTime(p.dateout));

        }else{
            convertView = lInflater.inflate(R.layout.visits_item, parent, false);
            ((TextView) convertView.findViewById(R.id.textRName)).setText(p.retailname);
            ((TextView) convertView.findViewById(R.id.datein)).setText(new DateBuilder().getReadableTime(p.datein));
            ((TextView) convertView.findViewById(R.id.dateout)).setText(new DateBuilder().getReadableTime(p.dateout));
        }

        return convertView;
    }
}
