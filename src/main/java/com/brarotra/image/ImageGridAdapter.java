/*
 * Grid adapter that shows one ImageView per path in the current page list, loading each thumbnail
 * through ImageCache and tagging the view with its path. setDataSource swaps the whole page list,
 * and the caller then calls notifyDataSetChanged. The click listener given to the constructor is
 * attached once to each newly created view.
 */
package com.brarotra.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter
{
	private ArrayList<String> dataSource;
	private Context context;
	private View.OnClickListener listener;
	
	public ImageGridAdapter(Context context, View.OnClickListener listener)
	{
		super();
		this.context = context;
		this.listener = listener;
	}
	
	public void setDataSource(ArrayList<String> list)
	{
		dataSource = list;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the grid can be attached before any page is set.
		return dataSource != null ? dataSource.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		if(dataSource != null && position >= 0 && position < dataSource.size())
		{
			return dataSource.get(position);
		}
		
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled views keep the listener set at creation; only the bitmap and the tag are
		// rebound.
		ImageView imageView = (ImageView)convertView;
		if(imageView == null)
		{
			imageView = new ImageView(context);
			imageView.setOnClickListener(listener);
		}

		if(dataSource != null && position >= 0 && position < dataSource.size())
		{
			String imagePath = dataSource.get(position);
			// On a cache miss the file is decoded on the calling thread.
			imageView.setImageBitmap(ImageCache.getImageFromPath(imagePath));
			imageView.setTag(imagePath);
		}
		
		return imageView;
	}	
}
