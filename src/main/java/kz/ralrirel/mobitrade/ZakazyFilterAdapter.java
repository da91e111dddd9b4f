/*
 * Renders one row of order counts per day for a filter list, with a highlighted layout for the
 * selected day. getView picks the layout from the background value, colours Sunday rows red, and
 * writes the date and seven document counters as plain integers. docreturn goes to tvNotDeliv and
 * docdeleted to tvToSend.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ZakazyFilterAdapter extends BaseAdapter {
    Context cont;
    LayoutInflater lInflater;
    ArrayList<ZakazyFilterData> objects;

    ZakazyFilterAdapter(Context context, ArrayList<ZakazyFilterData> data){
        cont = context;
        objects = data;
        lInflater = (LayoutInflater) cont
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ZakazyFilterData p = (ZakazyFilterData) getItem(position);
		
		// Values 0 and 1 both use the normal row and 2 uses the selected row. A new view is
		// inflated each time rather than reusing convertView.
		switch (p.background) {
			case 0: {
				view = lInflater.inflate(R.layout.zakazy_filter_item, parent,
						false);
			}
			break;
			case 1: {
				view = lInflater.inflate(R.layout.zakazy_filter_item, parent,
						false);
			}
			break;
			case 2: {
				view = lInflater.inflate(R.layout.zakazy_filter_item_selected,
						parent, false);
			}
			break;
			default:
				break;
		}
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// date is held in seconds, so it is scaled to milliseconds. The weekday is then read in
		// the device's default time zone.
		cal.setTimeInMillis( p.date * 1000L );
		// Calendar.SUNDAY is 1, so Sunday rows get opaque red date and total texts. Other days
		// keep the layout's colours, because each row is freshly inflated.
		if(cal.get(Calendar.DAY_OF_WEEK) == 1){
			((TextView) view.findViewById(R.id.tvFilterDate)).setTextColor(0xffff0000);
			((TextView) view.findViewById(R.id.tvTotal)).setTextColor(0xffff0000);
		}
		
		((TextView) view.findViewById(R.id.tvFilterDate)).setText(new DateBuilder().getReadable(p.date));
		((TextView) view.findViewById(R.id.tvTotal)).
			setText(String.valueOf(p.doctotal));
		((TextView) view.findViewById(R.id.tvAccepted)).
		setText(String.valueOf(p.docaccepted));
		((TextView) view.findViewById(R.id.tvToDelivery)).
		setText(String.valueOf(p.doctodeliv));
		((TextView) view.findViewById(R.id.tvDeliv)).
		setText(String.valueOf(p.docdelived));
		((TextView) view.findViewById(R.id.tvNotDeliv)).
		setText(String.valueOf(p.docreturn));
		((TextView) view.findViewById(R.id.tvToSend)).
		setText(String.valueOf(p.docdeleted));
		((TextView) view.findViewById(R.id.tvDraft)).
		setText(String.valueOf(p.docdraft));
		return view;
	}

	
}
