/*
 * Holds the views of one store item card and fills them from a StoreItem. The click listener is
 * set once in the constructor and reports the mPosition and mStoreItem stored by the latest
 * setData call. A recycled holder therefore always reports the item it currently shows.
 */
package com.selnenix.cartunes.data;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.store.StoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class InventoryItemViewHolder extends RecyclerView.ViewHolder 
{
	View parent = null;
	TextView mTextLine1 = null;
	TextView mTextLine2 = null;
	TextView mTextLine3 = null;
	ImageView mBackground = null;
	ImageView mLeftIcon = null;
	ImageView mRightIcon = null;
	StoreItem mStoreItem = null;
	/**
	 * -1 until the first setData call, so a click before binding reports position -1 and a null
	 * item.
	 */
	int mPosition = -1;
	
	public InventoryItemViewHolder(View v, final AbstractInventoryAdapter.InventoryClickHandler clickHandler)
	{
		super(v);
		parent = v;
		mTextLine1 = (TextView)v.findViewById(R.id.textLine1);
		mTextLine2 = (TextView)v.findViewById(R.id.textLine2);
		mTextLine3 = (TextView)v.findViewById(R.id.textLine3);
		mBackground = (ImageView) v.findViewById(R.id.background);
		mLeftIcon = (ImageView) v.findViewById(R.id.leftIcon);
		mRightIcon = (ImageView) v.findViewById(R.id.rightIcon);

		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null handler makes taps do nothing, without an error.
				if (clickHandler != null)
				{
					clickHandler.onInventoryClick(mPosition, mStoreItem);
				}
			}
		});
	}
	
	public void setData(Resources r, int position, StoreItem item, DisplayImageOptions displayOptions)
	{
		mPosition = position;
		mStoreItem = item;
		
		mTextLine1.setText(item.getName());
		// Visibility is restored on every bind, because a recycled holder may have been hidden by
		// the final branch.
		mTextLine2.setVisibility(View.VISIBLE);
		
		// The status line takes the first case that matches, in order: free, owned subscription,
		// owned theme, owned plugin, other owned, free with purchase, known price, or hidden. For
		// example, an owned theme that is also free shows the free label, because isFree is
		// checked first.
		if (item.isFree())
		{
			mTextLine2.setText(R.string.market_free);
		}
		else if (item.isOwned() && item.isSubscription())
		{
			mTextLine2.setText(R.string.market_subscribed);
		}
		else if (item.isOwned() && item.isTheme())
		{
			mTextLine2.setText(R.string.market_theme_owned);
		}
		else if (item.isOwned() && item.isPlugin())
		{
			mTextLine2.setText(R.string.market_plugin_owned);
		}
		else if (item.isOwned())
		{
			mTextLine2.setText(R.string.market_purchased);
		}
		else if (item.isFreeWithPurchase())
		{
			mTextLine2.setText(R.string.market_free_with_purchase_short);
		}
		else if (item.getSkuDetails() != null)
		{
			mTextLine2.setText(item.getFullPriceInfo(r));
		}
		else
		{
			mTextLine2.setVisibility(View.GONE);
		}

		mTextLine3.setText(item.getInfo());

		mBackground.setImageResource(item.getImageResourceId());
		// Both icons show the same resource.
		mLeftIcon.setImageResource(item.getIconResourceId());
		mRightIcon.setImageResource(item.getIconResourceId());
	}
}
