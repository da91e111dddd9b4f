/*
 * ListView adapter for store documents mixed with date header rows. Entries with type 1 become a
 * header showing datedoc through DateBuilder.getReadable. Every other type becomes a document row
 * with its number, sender, receiver and a status line coloured by status code. The caller's list
 * is kept by reference, and positions double as item ids.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StoreDocsCatalogAdapter extends BaseAdapter {
	Context cont;
    ArrayList<StoreDocsData> objects;
	LayoutInflater lInflater;
    
    StoreDocsCatalogAdapter(Context context, ArrayList<StoreDocsData> taskList) {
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
        View view = convertView;
        
        StoreDocsData p = (StoreDocsData) getItem(position);
     
        // присваиваем данные в items
        int status = p.status;
        int colorText = Color.BLACK;
        // Header rows use only datedoc; the status and store fields of such an entry are not
        // shown.
        if (p.type==1) {
            // строка с датой
            view = lInflater.inflate(R.layout.storedocsdate_item, parent, false);
		    TextView tvStoredocDate = (TextView) view.findViewById(R.id.tvStoredocDate);
            tvStoredocDate.setText(new DateBuilder().getReadable(p.datedoc));
       }else {
        	view = lInflater.inflate(R.layout.storedocs_item, parent, false);
        	TextView tvStoredocNumber = (TextView) view.findViewById(R.id.tvStoredocNumber);
    	    TextView tvStoredocSender = (TextView) view.findViewById(R.id.tvStoredocSender);
    	    TextView tvStoredocRecevier = (TextView) view.findViewById(R.id.tvStoredocRecevier);
    	    TextView tvStoredocStatus = (TextView) view.findViewById(R.id.tvStoredocStatus);
        	// nomberdoc is already a String; String.valueOf turns a null number into the text
        	// "null" instead of throwing.
        	tvStoredocNumber.setText(String.valueOf(p.nomberdoc));
        	tvStoredocSender.setText("Отправитель: " + p.senderstorename);
        	tvStoredocRecevier.setText("Получатель: " + p.receiverstorename);
        	// Logs every document row's status at debug level each time the row is bound.
        	Log.d("Status", String.valueOf(status));
        	// Colours by code: 0 red, 1 and 3 blue, 2 and 4 green. Code 5 and unknown codes keep
        	// the initial black, and unknown codes show the label with no value.
        	switch (status)
            {
            case 0:
            	colorText = Color.RED;
            	tvStoredocStatus.setText("Статус: Удален/не проведен");
               break;
            case 1:
            	colorText = Color.BLUE;
            	tvStoredocStatus.setText("Статус: Ожидает отгрузку");
               break;
            case 2:
            	colorText = Color.GREEN;
            	tvStoredocStatus.setText("Статус: Отгружен");
            	break;
            case 3:
            	colorText = Color.BLUE;
            	tvStoredocStatus.setText("Статус: Ожидает подтверждение склада");
            	break;
            case 4:
            	colorText = Color.GREEN;
            	tvStoredocStatus.setText("Статус: Принято складом");
            	break;
            case 5:
            	tvStoredocStatus.setText("Статус: Внутреннее перемещение");
            	break;
            default:
            	tvStoredocStatus.setText("Статус: ");
            	break;
            }
            tvStoredocStatus.setTextColor(colorText);
        }
        
        return view;
	}
}
