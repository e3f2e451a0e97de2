/*
 * Shows purchasable items as rows of image, name, description and a price button, and passes the
 * item code to the purchase request when the button is pressed. Items are added one at a time with
 * addInventory and marked as bought with setBought. Neither call refreshes the list, so the caller
 * must call notifyDataSetChanged.
 */
package com.draritia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.entity.InAppEntity;
import com.draritia.android.interfaces.IPurchaseRequest;
import com.draritia.android.utils.ViewHolder;

import java.util.ArrayList;

public class InAppAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<InAppEntity> list;
	private IPurchaseRequest purchaseRequest;
	
	public void addInventory(InAppEntity entity) {
		list.add(entity);
	}
	
	public InAppAdapter(Context context, IPurchaseRequest req) {
		this.context = context;
		this.list = new ArrayList<InAppEntity>();
		this.purchaseRequest = req;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public InAppEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_inapp, parent, false); 
		}
		
		final InAppEntity item = getItem(position);
		ImageView img = ViewHolder.get(convertView, R.id.inappImageId);
		img.setBackgroundResource(item.getResId());
		
		TextView tvName = ViewHolder.get(convertView, R.id.inappNameId);
		tvName.setText(item.getName());
		
		TextView tvDesc = ViewHolder.get(convertView, R.id.inappDescId);
		tvDesc.setText(item.getDescription());
		
		Button btn = ViewHolder.get(convertView, R.id.inappBuyId);
		btn.setText(item.getPrice());
		// A purchased item gets a disabled button, so the click listener below is attached only to
		// items still for sale.
		btn.setEnabled(!item.isPurchased());
		
		if (!item.isPurchased()) {
			
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View vw) {
					purchaseRequest.tryPurchase(item.getCode());
				}
			});
		}
		
		
		return convertView;
	}

	/**
	 * Marks only the first item whose code equals the sku, then stops. An unknown sku changes
	 * nothing.
	 */
	public void setBought(String sku) {
		for (InAppEntity e: this.list) {
			if(e.getCode().equals(sku)) { 
				e.setPurchased(true); 
				break;
			}
		}
	}

}
