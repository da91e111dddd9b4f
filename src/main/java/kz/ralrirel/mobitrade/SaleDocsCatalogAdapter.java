/*
 * Adapts a list of SaleDocsData entries into rows for an Android list widget, picking one of six
 * row layouts per entry. An entry with status 100 becomes a date header showing three counters,
 * and status 200 becomes a territory header; both return early. Any other entry is a document row.
 * Its layout depends on whether osnzakaz is the all-zero GUID literal and whether backgr is 1. For
 * a document row, getView derives a status label and one text colour from status and targstatus,
 * then paints most of the row's text views with that colour. The sum is shown through BigDecimal
 * of the double's string with trailing zeros stripped, so 1500.0 becomes "1.5E+3" internally and
 * toPlainString prints "1500".
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The list is held by reference, so entries added to or removed from it show up after the widget
 * is told the data changed.
 */
public class SaleDocsCatalogAdapter extends BaseAdapter {
	Context cont;
	LayoutInflater lInflater;
	ArrayList<SaleDocsData> objects;

	/**
	 * Keeps the context for string lookups and takes the LayoutInflater from the context's system
	 * service once, so every row is inflated with it.
	 */
	SaleDocsCatalogAdapter(Context context, ArrayList<SaleDocsData> saledocs) {
		cont = context;
		objects = saledocs;
		lInflater = (LayoutInflater) cont
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Counts header rows and document rows alike, since both live in the same list.
		return objects.size();
	}

	public Object getItem(int position) {
		return objects.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it does not follow an entry if the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// документ для текущей позиции
		SaleDocsData sd = (SaleDocsData) getItem(position);
		// A date header shows datedoc formatted by DateBuilder and the counters ttlalldoc,
		// ttlbackdoc and ttldeldoc as plain integers.
		if(sd.status==100){
			//Date
			view = lInflater.inflate(R.layout.saledocs_item_date, parent, false);
			((TextView) view.findViewById(R.id.textDate)).setText(new DateBuilder().getReadable(sd.datedoc));
			((TextView) view.findViewById(R.id.saleTtlAllDocs)).setText(String.valueOf(sd.ttlalldoc));
			((TextView) view.findViewById(R.id.saleTtlBackDocs)).setText(String.valueOf(sd.ttlbackdoc));
			((TextView) view.findViewById(R.id.saleTtlDelDocs)).setText(String.valueOf(sd.ttldeldoc));
			// Returning here skips the status and colour logic below, which needs views that the
			// header layouts do not have.
			return view;
		}else if(sd.status==200){
			//Territory
			view = lInflater.inflate(R.layout.saledocs_item_terr, parent, false);
			((TextView) view.findViewById(R.id.textTerritory)).setText(sd.tname);
			return view;
		}else if(!sd.osnzakaz.trim().equals("00000000-0000-0000-0000-000000000000")){
			// backgr equal to 1 picks the variant with a background. Any other value, including 0,
			// picks the plain variant. The same rule applies to the non-promo layouts below.
			if(sd.backgr == 1){
				view = lInflater.inflate(R.layout.saledocs_item_promo_bg, parent, false);
			}else{
				view = lInflater.inflate(R.layout.saledocs_item_promo, parent, false);
			}
		}else if(sd.backgr == 1){
			view = lInflater.inflate(R.layout.saledocs_item_bg, parent, false);
		}else{
			view = lInflater.inflate(R.layout.saledocs_item, parent, false);
		}
		// Replacing null with an empty string lets the later trim() run safely. The change is
		// written into the shared entry, so it lasts beyond this call.
		if(sd.result==null){
			sd.result="";
		}
		String stname="";
		String comment="";
		int status;
		// Black stays the colour when status is 1000 or lower, because the block below is skipped
		// and the label stays empty.
		int stcolor=Color.BLACK;
		// Only statuses above 1000 get a label and a colour. The two local colours are the normal
		// shades for the "delivered" group and the return-reason group.
		if (sd.status > 1000) {
			// при ожидании обмена показывается целевой статус более тёмными цветами
			status = sd.status;
			int stcolor1=Color.rgb(0, 150, 0);
			int stcolor3=Color.rgb(215, 62, 215);
			// While a target status is pending, the label is taken from the target and darker
			// shades are used. For example, status 1001 with targstatus 1002 shows the 1002 label
			// in rgb(0,120,0) instead of rgb(0,150,0).
			if (sd.targstatus != 0 && sd.targstatus != sd.status) {
				status = sd.targstatus;
				stcolor1=Color.rgb(0, 120, 0);
				stcolor3=Color.rgb(185, 32, 185);
			}

			// 1001 keeps black, 1002 and 1102 use the green shade, and 1103 is red. Codes
			// 2030–2038, 2060–2064, 2130–2138 and 2160–2164 use the violet shade. Case 5 is
			// reached only through a target status, for example status 1002 with targstatus 5,
			// which gives blue.
			switch (status) {
				case 1001:
					stname=cont.getString (R.string.vdostavke);
					break;
				case 1002:
					stname=cont.getString (R.string.dostavleno);
					stcolor=stcolor1;
					break;
				case 1102:
					stname="\u0414\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e (\u0427\u0435\u0440\u0435\u0437 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430)";
					stcolor=stcolor1;
					break;
				case 1103:
					stname=cont.getString (R.string.udalen);
					// The payment line is hidden only for this status. Since the view was just
					// inflated, no other branch has to make it visible again.
					stcolor=Color.RED;
					((TextView) view.findViewById(R.id.textOplata)).setVisibility(View.GONE);
					break;
				case 5:
					stname=cont.getString (R.string.ozhidayetpodtverzhdeniya);
					stcolor=Color.BLUE;
					break;
				case 2030:
					stname =cont.getString (R.string.vozvratmagazinzakryt);
					stcolor=stcolor3;
					break;
				case 2031:
					stname ="\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043d\u0435 \u0434\u0430\u0432\u0430\u043b \u0437\u0430\u044f\u0432\u043a\u0443";
					stcolor=stcolor3;
					break;
				case 2032:
					stname ="\u041d\u0435\u0442 \u0434\u0435\u043d\u0435\u0433";
					stcolor=stcolor3;
					break;
				case 2033:
					stname ="\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0428\u041a/\u0426\u0435\u043d\u0430";
					stcolor=stcolor3;
					break;
				case 2034:
					stname ="\u041f\u0440\u043e\u0441\u0440\u043e\u0447\u043a\u0430 \u0438\u043b\u0438 \u0431\u0440\u0430\u043a";
					stcolor=stcolor3;
					break;
				case 2035:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0442\u043e\u0440\u0433)";
					stcolor=stcolor3;
					break;
				case 2036:
					stname ="\u0421\u043b\u043e\u043c\u0430\u043b\u0430\u0441\u044c \u043c\u0430\u0448\u0438\u043d\u0430";
					stcolor=stcolor3;
					break;
				case 2037:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0441\u043a\u043b\u0430\u0434)";
					stcolor=stcolor3;
					break;
				case 2038:
					stname ="\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043d\u0435 \u043f\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0443";
					stcolor=stcolor3;
					break;
				case 2060:
					stname ="\u0427/\u0412 \u041d\u0435\u0442 \u0434\u0435\u043d\u0435\u0433";
					stcolor=stcolor3;
					break;
				case 2061:
					stname ="\u0427/\u0412 \u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0428\u041a/\u0426\u0435\u043d\u0430";
					stcolor=stcolor3;
					break;
				case 2062:
					stname ="\u0427/\u0412 \u041f\u0440\u043e\u0441\u0440\u043e\u0447\u043a\u0430 \u0438\u043b\u0438 \u0431\u0440\u0430\u043a";
					stcolor=stcolor3;
					break;
				case 2063:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0442\u043e\u0440\u0433)";
					stcolor=stcolor3;
					break;
				case 2064:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0441\u043a\u043b\u0430\u0434)";
					stcolor=stcolor3;
					break;
				case 2130:
					stname =cont.getString (R.string.vozvratmagazinzakryt);
					stcolor=stcolor3;
					break;
				case 2131:
					stname ="\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043d\u0435 \u0434\u0430\u0432\u0430\u043b \u0437\u0430\u044f\u0432\u043a\u0443";
					stcolor=stcolor3;
					break;
				case 2132:
					stname ="\u041d\u0435\u0442 \u0434\u0435\u043d\u0435\u0433";
					stcolor=stcolor3;
					break;
				case 2133:
					stname ="\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0428\u041a/\u0426\u0435\u043d\u0430";
					stcolor=stcolor3;
					break;
				case 2134:
					stname ="\u041f\u0440\u043e\u0441\u0440\u043e\u0447\u043a\u0430 \u0438\u043b\u0438 \u0431\u0440\u0430\u043a";
					stcolor=stcolor3;
					break;
				case 2135:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0442\u043e\u0440\u0433)";
					stcolor=stcolor3;
					break;
				case 2136:
					stname ="\u0421\u043b\u043e\u043c\u0430\u043b\u0430\u0441\u044c \u043c\u0430\u0448\u0438\u043d\u0430";
					stcolor=stcolor3;
					break;
				case 2137:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0441\u043a\u043b\u0430\u0434)";
					stcolor=stcolor3;
					break;
				case 2138:
					stname ="\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043d\u0435 \u043f\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0443";
					stcolor=stcolor3;
					break;
				case 2160:
					stname ="\u0427/\u0412 \u041d\u0435\u0442 \u0434\u0435\u043d\u0435\u0433";
					stcolor=stcolor3;
					break;
				case 2161:
					stname ="\u0427/\u0412 \u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0428\u041a/\u0426\u0435\u043d\u0430";
					stcolor=stcolor3;
					break;
				case 2162:
					stname ="\u0427/\u0412 \u041f\u0440\u043e\u0441\u0440\u043e\u0447\u043a\u0430 \u0438\u043b\u0438 \u0431\u0440\u0430\u043a";
					stcolor=stcolor3;
					break;
				case 2163:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0442\u043e\u0440\u0433)";
					stcolor=stcolor3;
					break;
				case 2164:
					stname ="\u041d\u0435 \u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 (\u0441\u043a\u043b\u0430\u0434)";
					stcolor=stcolor3;
					break;
				// Any unlisted code, such as targstatus 7 with status 1001, leaves an empty label
				// in red.
				default:
					stname ="";
					stcolor=Color.RED;
					break;
			}
		}
		// This runs outside the status block too, so a row with status 1000 or lower and a pending
		// target still gets the suffix, appended to an empty label.
		if(sd.targstatus!=0 && sd.targstatus!=sd.status){
			stname=stname+" (\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043e\u0431\u043c\u0435\u043d\u0430)";
		}
		// Trimmed result text goes on its own line below the label. A result made only of blanks
		// adds nothing.
		if(sd.result.trim().length()>0){
			comment = "\n"+sd.result.trim();
		}

		// The point marker shows only for a non-null rgeogps of at least 7 characters that is not
		// "0.0,0.0". For example, "43.25,76.95" shows it, while "0,0" is too short and hides it.
		if (sd.rgeogps!=null && sd.rgeogps.length()>=7 && !sd.rgeogps.equals("0.0,0.0")) {
			((TextView) view.findViewById(R.id.tvPoint)).setVisibility(View.VISIBLE);
		}else{
			((TextView) view.findViewById(R.id.tvPoint)).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.textRName)).setTextColor(stcolor);
		// When scode differs from firstscode, an extra first line names firstsname ahead of the
		// status text. scode must be non-null here.
		if (sd.scode.equals(sd.firstscode)) {
			((TextView) view.findViewById(R.id.textSysStatus))
					.setText(cont.getString (R.string.statusv1s) + stname + comment);
		}else{
			((TextView) view.findViewById(R.id.textSysStatus))
					.setText("\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u044d\u043a\u0441\u043f\u0435\u0434\u0438\u0442\u043e\u0440: "+sd.firstsname+"\n"+cont.getString (R.string.statusv1s) + stname + comment);
		}
		((TextView) view.findViewById(R.id.textSysStatus)).setTextColor(stcolor);
		((TextView) view.findViewById(R.id.textRName)).setText(sd.rname);
		((TextView) view.findViewById(R.id.textAddress)).setText(sd.raddres);
		((TextView) view.findViewById(R.id.textAddress)).setTextColor(stcolor);
		((TextView) view.findViewById(R.id.textNomDoc)).setText(sd.nomberdoc);
		((TextView) view.findViewById(R.id.textNomDoc)).setTextColor(stcolor);
		((TextView) view.findViewById(R.id.textSumDoc)).setText(new BigDecimal(String.valueOf(sd.summadoc)).stripTrailingZeros().toPlainString() + cont.getString (R.string.kratkotenge));
		((TextView) view.findViewById(R.id.textSumDoc)).setTextColor(stcolor);
		((TextView) view.findViewById(R.id.textOplata)).setText("\u041e\u043f\u043b\u0430\u0442\u0430: "+sd.oplata);
		((TextView) view.findViewById(R.id.textOplata)).setTextColor(stcolor);
		// cons equal to 1 labels the row with the kons2 string. Every other value falls back to
		// nal2.
		String opl=cont.getString (R.string.nal2);
		if(sd.cons==1){
			opl=cont.getString (R.string.kons2);
		}
		((TextView) view.findViewById(R.id.textOpl)).setText(opl);
		((TextView) view.findViewById(R.id.textOpl)).setTextColor(stcolor);
		((TextView) view.findViewById(R.id.textNomDocLabel)).setTextColor(stcolor);
		((TextView) view.findViewById(R.id.textSumDocLabel)).setTextColor(stcolor);
		return view;
	}
}
