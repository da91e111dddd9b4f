/*
 * ListView adapter for the current-order screen that picks a row layout from goodstype. Type 0 is
 * a goods line, 1 a group heading indented by level, 2 and 3 fixed price_item layouts, 4 a compact
 * goods line, and any other value a fallback layout. Stock below the ordered amount on an editable
 * row swaps in an alternate layout. Static MainActivity settings control the name text size and
 * whether article and barcode are shown. Numbers are shown by cutting the last two characters off
 * Double.toString.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TekZakazCatalogAdapter extends BaseAdapter {
	Context cont;
    ArrayList<TekZakazData> objects;
	LayoutInflater lInflater;
    
    TekZakazCatalogAdapter(Context context, ArrayList<TekZakazData> taskList) {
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
      
        // получаем объект по позиции
        TekZakazData p = (TekZakazData) getItem(position);
        switch (p.goodstype) {
        case 0:
            // есть серии и включен учет по сериям
        	// использовать макет item_series
        	if (!p.series.isEmpty() && p.useseries==1) {
        		view = lInflater.inflate(R.layout.tek_zakaz_item_series, parent, false);
        	}
        	else {
        		view = lInflater.inflate(R.layout.tek_zakaz_item, parent, false);
        	}
			// textSizeInOrder 1 sets 15, 2 sets 20; other values keep the layout's size.
			if (MainActivity.textSizeInOrder==1) {
				((TextView) view.findViewById(R.id.textgName)).setTextSize(15.f);
			}
			else if (MainActivity.textSizeInOrder==2) {
				((TextView) view.findViewById(R.id.textgName)).setTextSize(20.f);
			}
        	// When stock is below the ordered amount and the row is not read-only, this layout
        	// replaces whichever one was chosen above.
        	if (p.goodsostatok < p.goodszakaz && p.ronly == false) {
    			view = lInflater.inflate(
    					R.layout.tek_zakaz_item_r, parent,
    					false);
    		}
    		String gName = p.goodsname;
            // With series tracking on but no series on the row, container ll001 is hidden.
            if (p.useseries==1 && p.series.isEmpty()) {
        		((LinearLayout) view.findViewById(R.id.ll001)).setVisibility(LinearLayout.GONE);
        	}
            // без серий добавляем артикул и/или штрихкод
            if (p.series.isEmpty() && MainActivity.showArt && !MainActivity.showBar) {
    			if (p.artikul!=null) {
    			    gName += "\n[" + p.artikul + "]";
    			}
    			else {
    			    gName += "\n[]";
    			}
            }
            else if (p.series.isEmpty() && !MainActivity.showArt && MainActivity.showBar) {
    	        if (p.barcode!=null) {
    			    gName += "\n[" + p.barcode + "]";
    			}
    			else {
    			    gName += "\n[]";
    			}
            }
            else if (p.series.isEmpty() && MainActivity.showArt && MainActivity.showBar) {
    			gName += "\n[" + (p.artikul!=null ? p.artikul : "") + " / "
    					+ (p.barcode!=null ? p.barcode : "") + "]";
            }
            ((TextView) view.findViewById(R.id.textgName)).setText(gName);
    		if (p.selected == true)
    			((TextView) view.findViewById(R.id.textgName)).setTextColor(Color.GREEN);
    		String S;
    		S = Double.toString(p.goodsostatok);
    		String S1;
    		S1 = Double.toString(p.goodsreserv);
    		// Cutting two characters removes the ".0" of whole values: stock 12.0 and reserve 3.0
    		// become "12(3)". The trim assumes exactly one digit after the point.
    		S = S.substring(0, S.length() - 2) +"("+
    				S1.substring(0, S1.length() - 2)+")";
    		((TextView) view.findViewById(R.id.textgOstatok)).setText(S);
    		S = Double.toString(p.goodscena);
    		S = S.substring(0, S.length() - 2);
    		((TextView) view.findViewById(R.id.textgPrice)).setText(S);
    		S = Double.toString(p.goodszakaz);
    		S = S.substring(0, S.length() - 2);
    		((TextView) view.findViewById(R.id.textgZakaz)).setText(S);
    		S = Double.toString(p.goodssumma);
    		S = S.substring(0, S.length() - 2);
    		((TextView) view.findViewById(R.id.textgSumma)).setText(S);
    		
        	break;
        case 1:
        	TextView textGroup;
        	// Levels 1 to 3 have their own layouts; any other level uses the generic group layout.
        	switch (p.uroven)
        	{
        	case 1:
        		view = lInflater.inflate(
        				R.layout.tek_zakaz__item_g1, parent,
        				false);
        		break;
        	case 2:
        		view = lInflater.inflate(
        				R.layout.tek_zakaz__item_g2, parent,
        				false);
        		break;
        	case 3:
        		view = lInflater.inflate(
        				R.layout.tek_zakaz__item_g3, parent,
        				false);
        		break;
        	default:
        		view = lInflater.inflate(
        				R.layout.tek_zakaz__item_g, parent,
        				false);
        		
        	}
    		textGroup = (TextView) view.findViewById(R.id.textgName);
    	    String gnType = "[+]";
    		String nbsps = "";
    		// отступ по уровню группы
    		for (int i = 1; i <p.uroven; i++) {
    			  nbsps += "  ";
    		}
    		gnType = nbsps + gnType;
    		if (p.gropen==1) {
    			gnType = nbsps + "[-]";
    		}
    		// For example, level 2, open (gropen 1), name "Tea" and seriesname "5" give "  [-]
    		// Tea(5)"; at level 0 no space separates marker and name.
    		gnType = p.uroven > 0 ? gnType + " " : gnType;
    		gnType = gnType + p.goodsname
    					+ "(" + p.seriesname + ")";
    		
    		textGroup.setText(gnType);
            break;
        case 2:
        	view = lInflater.inflate(R.layout.price_item_h, parent, false);
     		break;
        case 3:
        	view = lInflater.inflate(R.layout.price_item_go, parent, false);
        	((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname);
        	break;
        case 4:
        	view = lInflater.inflate(R.layout.tek_zakaz_item_v, parent, false);
        	// Shortfall on an editable row shows the stock, prefixed by the ostastokw string;
        	// otherwise the discount is shown.
        	if (p.goodsostatok < p.goodszakaz && p.ronly == false) {
    			view = lInflater.inflate(
					R.layout.tek_zakaz_item_vr, parent,
					false);
        		S = Double.toString(p.goodsostatok);
        		S = S.substring(0, S.length() - 2);
        		((TextView) view.findViewById(R.id.textgOstatok)).setText(cont.getString(R.string.ostastokw) + S);
        			 
    		}
        	else {
	    		S = Double.toString(p.goodsdiscount);
	    		S = S.substring(0, S.length() - 2);
	    		((TextView) view.findViewById(R.id.textgDisc)).setText(S);
        	}
    		// With series tracking on, the series name is appended in parentheses.
    		if (p.useseries==1) {
                ((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname
                		+ " (" + p.seriesname + ")");
        	}
    		else {
            ((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname);
    		}
    		S = Double.toString(p.goodszakaz);
    		S = S.substring(0, S.length() - 2);
    		((TextView) view.findViewById(R.id.textgZakaz)).setText(S);
    		S = Double.toString(p.goodssumma);
    		S = S.substring(0, S.length() - 2);
    		((TextView) view.findViewById(R.id.textgSumma)).setText(S);
   	      	
        	break;
        default:
        	// Unknown goodstype values get a plain layout with no data bound.
        	view = lInflater.inflate(R.layout.price_item_g, parent, false);
        	break;
        }

        return view;
	}
}
