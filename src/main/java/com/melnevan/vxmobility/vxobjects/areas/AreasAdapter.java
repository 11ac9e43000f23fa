package com.melnevan.vxmobility.vxobjects.areas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnevan.vxmobility.R;

import java.util.List;

/**
 * Plain list of area names. The list is used by reference and must not be null, because getCount
 * reads its size directly.
 */
public class AreasAdapter extends BaseAdapter {

	private List<Areas> AreaList;
		
	private LayoutInflater inflater;
			
	/**
	* Constructeur
	*/
	public AreasAdapter(Context context, List<Areas> _AreaList) {
		inflater = LayoutInflater.from(context);
		this.AreaList = _AreaList;   
	}
	

	/** reprend le nombre total d'items dans la liste **/
	@Override
	public int getCount() {		
		return AreaList.size();
	}

	/** reprend la Zone Areas selon la position **/
	@Override
	public Areas getItem(int position) {		
		Areas Areas = AreaList.get(position);

		return Areas;
	}

	/** reprend l'id selon la position **/
	@Override
	public long getItemId(int position) {		
		return position;
	}

	/** retourne la vue **/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ViewHolder holder;
		View v = convertView;
	
		// A row is inflated only when no reused view is offered. The holder stored in the tag
		// avoids repeating findViewById.
		if(v==null){
			holder = new ViewHolder();
	    
			// With a null parent, the layout parameters of the root are ignored.
			v = inflater.inflate(R.layout.itemareas, null);
					
			holder.tvTitre = (TextView)v.findViewById(R.id.tvTitre);
			holder.tvDiv = (TextView)v.findViewById(R.id.tvDiv);
					
			v.setTag(holder);
	    
		} else {
			holder = (ViewHolder)v.getTag();
		}
	
		//liste
		holder.tvTitre.setText( AreaList.get(position).getName());
      	
		return v;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// définition de la vue personalisée de la liste
		
	private class ViewHolder{
		TextView tvTitre, tvDiv;
	}
}
