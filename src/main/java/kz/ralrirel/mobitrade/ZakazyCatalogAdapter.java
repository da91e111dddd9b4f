/*
 * Renders ZakazyListData orders as list rows, using a plain layout for ordinary orders and a promo
 * layout when promozakaz is non-zero. getView inflates the row and fills the shared fields:
 * client, sum, payment type, date, time, status line and out-of-route marker. It then fills one
 * layout-specific block: discount and pre-discount sums for ordinary orders, or an agreement
 * status for promo orders.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ZakazyCatalogAdapter extends BaseAdapter {
	Context cont;
	LayoutInflater lInflater;
	ArrayList<ZakazyListData> objects;

	ZakazyCatalogAdapter(Context context, ArrayList<ZakazyListData> data) {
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
		// convertView is only a fallback: for backgr 0 or 1 a new row is always inflated, and
		// backgr does not change the layout, only promozakaz does.
		View view = convertView;
		ZakazyListData p = (ZakazyListData) getItem(position);

		if (p.promozakaz == 0 && p.backgr == 0)
			view = lInflater.inflate(R.layout.zakazy_item, parent, false);

		else if (p.promozakaz == 0 && p.backgr == 1)
			view = lInflater.inflate(R.layout.zakazy_item, parent, false);

		else if (p.promozakaz !=0 && p.backgr == 0)
			view = lInflater.inflate(R.layout.zakazy_item_promo, parent, false);

		else if (p.promozakaz !=0 && p.backgr == 1)
			view = lInflater.inflate(R.layout.zakazy_item_promo, parent, false);

		// status text with the order info, built locally so repeated redraws don't keep appending
		String statText = p.statzakaza;
		// infozakaza is read with length(), so it must not be null. When it is empty the status
		// line is statzakaza alone; otherwise the two are joined with a line break.
		if(p.infozakaza.length() > 0)
			statText = p.statzakaza +"\n"+p.infozakaza;
		// payText defaults to the nal string, and only cons == 1 switches it to the kons string.
		String ittendaccept = cont.getString(R.string.textNo), 
			payText = cont.getString(R.string.nal);
		
		if(p.schetfaktura == 1)
			ittendaccept = cont.getString(R.string.textYes);
		if(p.cons == 1)
			payText = cont.getString(R.string.kons);
		
		((TextView) view.findViewById(R.id.textRName)).setText(p.retailname);
		((TextView) view.findViewById(R.id.textRName)).setTextColor(p.colzakaza);
		// Sums are shown in plain notation and a final ".0" is dropped: 1500.0 shows "1500", 1500.05
		// shows "1500.05". Every text here takes colzakaza as its colour.
		String sumText = Double.toString(p.summazakaza);
		// Going through BigDecimal turns the scientific form that Double.toString gives for large
		// values into plain digits: 1.0E7 becomes 10000000, leaving no ".0" to strip.
		sumText = new BigDecimal(sumText).toPlainString().replaceAll("\\.0$", "");
		((TextView) view.findViewById(R.id.textSumma)).setText(sumText);
		((TextView) view.findViewById(R.id.textSumma)).setTextColor(p.colzakaza);

        // The two branches touch different view ids, and the branch is chosen by the same
        // promozakaz test that picked the layout above.
        if(p.promozakaz == 0) {
            String discountText = Double.toString(p.summaskidki);
            discountText = new BigDecimal(discountText).toPlainString().replaceAll("\\.0$", "");
            ((TextView) view.findViewById(R.id.textDsc)).setText(discountText);
            ((TextView) view.findViewById(R.id.textDsc)).setTextColor(p.colzakaza);

            String baseSumText = Double.toString(p.summabezskidki);
            baseSumText = new BigDecimal(baseSumText).toPlainString().replaceAll("\\.0$", "");
            ((TextView) view.findViewById(R.id.textSum)).setText(baseSumText);
            ((TextView) view.findViewById(R.id.textSum)).setTextColor(p.colzakaza);

        } else { // promozakaz != 0
            // checked 0 shows the not-agreed text; any other value shows the agreed text.
            String status1 = (p.checked == 0)?"Не согласована":"Согласована";
            ((TextView) view.findViewById(R.id.textStatus)).setText(status1);
            ((TextView) view.findViewById(R.id.textStatus)).setTextColor(p.colzakaza);

        }

		((TextView) view.findViewById(R.id.textCons)).setText(payText);
		((TextView) view.findViewById(R.id.textCons)).setTextColor(p.colzakaza);
		((TextView) view.findViewById(R.id.textDate)).setText(new DateBuilder().getReadable(p.datazakaza));
		((TextView) view.findViewById(R.id.textDate)).setTextColor(p.colzakaza);
		((TextView) view.findViewById(R.id.messageTime)).setText(new DateBuilder().getReadableTime(p.vremyazakaza));
		((TextView) view.findViewById(R.id.messageTime)).setTextColor(p.colzakaza);

		// A non-empty sdnom prefixes the status line with its realisation number and a trailing
		// space; a null or empty sdnom leaves only the status text.
		String pref = "";
		if(p.sdnom!=null && !p.sdnom.isEmpty())
			pref = "Реализация: "+p.sdnom+" ";

		((TextView) view.findViewById(R.id.textInfo)).setText(pref+statText);
		((TextView) view.findViewById(R.id.textInfo)).setTextColor(p.colzakaza);


		// Visibility is set both ways on every call, so the out-of-route marker shows only when
		// outofroute is exactly 1.
		if(p.outofroute == 1)
			((TextView) view.findViewById(R.id.tvUnrouted)).setVisibility(View.VISIBLE);
		else
			((TextView) view.findViewById(R.id.tvUnrouted)).setVisibility(View.GONE);

		return view;
	}
}
