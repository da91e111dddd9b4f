/*
 * Feeds a list view with Agents rows, each inflated from agents_item and showing the agent's name
 * above its region and role names joined by a comma. The adapter holds the caller's own list, so
 * the count and items follow whatever that list holds when the view asks.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Agents list: name, then region and role. It keeps the caller's list, which is refilled in place.
 */
public class agentsAdapter extends BaseAdapter {
	Context cont;
	ArrayList<Agents> objects;
	LayoutInflater lInflater;

	agentsAdapter(Context context, ArrayList<Agents> agents) {
		cont = context;
		objects = agents;
		lInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Agents a = (Agents) getItem(position);
		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout's defaults before its two texts are set.
		View view = lInflater.inflate(R.layout.agents_item, parent, false);
		((TextView) view.findViewById(R.id.textRName)).setText(a.name);
		((TextView) view.findViewById(R.id.textInfo)).setText(a.region.name + ", " + a.agent_type.name);
		return view;
	}
}
