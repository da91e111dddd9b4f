/*
 * Builds the rows of a visits list, choosing one of three layouts for each item by its planned
 * value. A value of 3 shows only the retail name, 2 uses the unplanned layout with check-in and
 * check-out times, and any other value uses the default layout with the same fields. The times are
 * formatted by DateBuilder.getReadableTime.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class VisitsCatalogAdapter2 extends BaseAdapter {
	ArrayList<Visit> objects;
	Context cont;
	LayoutInflater lInflater;

	VisitsCatalogAdapter2(Context _cont, ArrayList<Visit> _objects) {
		cont = _cont;
		objects = _objects;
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
		// The id is just the position, so an item's id changes if the list is reordered.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call; convertView is not used.
		View view;
		VisitsData d = (VisitsData) getItem(position);
		
		// For example, planned 3 gives the name-only row with no times, and planned 1 falls
		// through to the default layout.
		if (d.planned == 3) {
			view = lInflater.inflate(R.layout.visits_item_planned, parent, false);
			TextView rname = (TextView) view.findViewById(R.id.textRName);
			rname.setText(d.retailname);
		} else {
			// The unplanned layout fills the same three fields as the default one; only the
			// inflated layout differs.
			if (d.planned == 2) {
				view = lInflater.inflate(R.layout.visits_item_unplanned,
						parent, false);
				TextView rname = (TextView) view.findViewById(R.id.textRName);
				rname.setText(d.retailname);
				
				TextView datein = (TextView) view.findViewById(R.id.datein);
				datein.setText(new DateBuilder().getReadableTime(d.datein));
				
				TextView dateout = (TextView) view.findViewById(R.id.dateout);
				dateout.setText(new DateBuilder().getReadableTime(d.dateout));
			} else {
				view = lInflater.inflate(R.layout.visits_item, parent, false);
				TextView rname = (TextView) view.findViewById(R.id.textRName);
				rname.setText(d.retailname);
				
				TextView datein = (TextView) view.findViewById(R.id.datein);
				datein.setText(new DateBuilder().getReadableTime(d.datein));
				
				TextView dateout = (TextView) view.findViewById(R.id.dateout);
				dateout.setText(new DateBuilder().getReadableTime(d.dateout));
			}
		}

		return view;
	}

	
}
