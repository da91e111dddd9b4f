/*
 * ListView adapter that shows StoreDocData entries, one row per good with its name and quantity.
 * It keeps the caller's list by reference, so changes to that list appear after
 * notifyDataSetChanged. Row positions double as item ids.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StoreDocCatalogAdapter extends BaseAdapter {
	Context cont;
    ArrayList<StoreDocData> objects;
	LayoutInflater lInflater;
    
    StoreDocCatalogAdapter(Context context, ArrayList<StoreDocData> taskList) {
        cont = context;
        objects = taskList;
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
        // The convertView value is replaced by a freshly inflated row below, so each bind costs
        // one layout inflation.
        View view = convertView;
        
        StoreDocData p = (StoreDocData) getItem(position);
     
        // присваиваем данные в items
        view = lInflater.inflate(R.layout.storedoc_item, parent, false);
        TextView tvStoredocGood = (TextView) view.findViewById(R.id.tvStoredocGood);
    	TextView tvStoredocQty = (TextView) view.findViewById(R.id.tvStoredocQty);
        tvStoredocGood.setText(p.goodname);
    	// qty is an int, and setText(int) would treat it as a string resource id, so it is
    	// converted to text first.
    	tvStoredocQty.setText(String.valueOf(p.qty));
        
        return view;
	}
}
