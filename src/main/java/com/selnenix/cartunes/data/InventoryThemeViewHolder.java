/*
 * Holds the views of one theme card: an image and two text views, one plain and one highlighted.
 * setData stores the position and item for the click listener and chooses a single label by
 * priority. setItemText then makes at most one of the two text views visible.
 */
package com.selnenix.cartunes.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.albumart.AlbumArtManager;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class InventoryThemeViewHolder extends RecyclerView.ViewHolder 
{
	View parent = null;
	ImageView mImage = null;
	TextView mTextNormal = null;
	TextView mTextHighlighted = null;
	StoreItem mStoreItem = null;
	/**
	 * -1 until setData runs, and read by the click listener set in the constructor.
	 */
	int mPosition = -1;
	
	public InventoryThemeViewHolder(View v, final AbstractInventoryAdapter.InventoryClickHandler clickHandler)
	{
		super(v);
		parent = v;
		mImage = (ImageView)v.findViewById(R.id.itemImage);
		mTextNormal = (TextView)v.findViewById(R.id.textNormal);
		mTextHighlighted = (TextView)v.findViewById(R.id.textHighlighted);

		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickHandler != null)
				{
					clickHandler.onInventoryClick(mPosition, mStoreItem);
				}
			}
		});
	}

	public void setData(int position, StoreItem item, DisplayImageOptions displayOptions, boolean showLabel, boolean isActive, BillingManager.ConnectionStatus connectionStatus)
	{
		mPosition = position;
		mStoreItem = item;
		
		// Label priority: no label when labels are off, then current theme, free, owned (all
		// highlighted), then price (plain), else none. For example, a free theme that is also the
		// active one shows the current-theme label.
		if (!showLabel)
		{
			setItemText(null, false);
		}
		else if (isActive)
		{
			setItemText(R.string.theme_current, true);
		}
		else if (item.isFree())
		{
			setItemText(R.string.market_free, true);
		}
		else if (item.isOwned())
		{
			setItemText(R.string.market_theme_owned, true);
		}
		else if (item.getSkuDetails() != null)
		{
			// The price is shown plain, not highlighted, and only when SKU details have loaded.
			setItemText(item.getSkuDetails().getPrice(), false);
		}
		else
		{
			setItemText(null, false);
		}
		
		// The image loads asynchronously with the given display options, so it can appear after
		// the text.
		AlbumArtManager.displayImageResourceAsync(mImage, item.getImageResourceId(), displayOptions);
	}
	
	/**
	 * Resolves the string through the text view's resources and then applies the same visibility
	 * rules as the String overload.
	 */
	public void setItemText(int stringResId, boolean isHighlighted)
	{
		setItemText(mTextNormal.getResources().getString(stringResId), isHighlighted);
	}
	
	public void setItemText(String value, boolean isHighlighted)
	{
		// A non-empty value goes to exactly one view: the highlighted one when isHighlighted is
		// true, the plain one otherwise. A null or empty value hides both. For example, ("$1.99",
		// false) shows only the plain view.
		if (isHighlighted || value == null || value.isEmpty())
		{
			mTextNormal.setVisibility(View.GONE);
		}
		else
		{
			mTextNormal.setVisibility(View.VISIBLE);
			mTextNormal.setText(value);
		}
		
		if (!isHighlighted || value == null || value.isEmpty())
		{
			mTextHighlighted.setVisibility(View.GONE);
		}
		else
		{
			mTextHighlighted.setVisibility(View.VISIBLE);
			mTextHighlighted.setText(value);
		}
	}
}
