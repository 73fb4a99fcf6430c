/*
 * Activity that collects every jpg, jpeg and png file found recursively under the public Pictures,
 * DCIM and Downloads folders and shows them in a grid, PerPageNum at a time. onCreate looks up its
 * layout and views by name through getIdentifier and gathers all paths into allImagePath. It then
 * builds an ImageGridAdapter whose click handler returns the tapped path under
 * ImageBridge.ImagePath with RESULT_OK. The previous and next buttons move currentPage and reload
 * the adapter with that page's slice. Back returns RESULT_CANCELED.
 */
package com.brarotra.image;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageChooserActivity extends Activity
{
	public static final int PerPageNum = 15;
	/**
	 * Compared against the lower-cased extension, so "JPG" also matches.
	 */
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
	private int currentPage = 0;
	private int totalPage = 0;
	
	private ImageGridAdapter adapter;
	private GridView imageGrid;
	private TextView imageCount;
	private TextView folderName;
	
	private LinkedList<String> allImagePath;
	/**
	 * Locale captured at construction and used to lower-case extensions.
	 */
	private Locale defLoc = Locale.getDefault();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String package_name = getPackageName();
		Resources resources = getResources();
		// Resources are looked up by name at run time, so the layout and ids must exist under
		// these names in the app's package; getIdentifier returns 0 for a missing one.
		setContentView(resources.getIdentifier("image_chooser", "layout", package_name));

		imageGrid = findViewById(resources.getIdentifier("grid_view", "id", package_name));
		folderName = findViewById(resources.getIdentifier("title", "id", package_name));
		imageCount = findViewById(resources.getIdentifier("count", "id", package_name));
		
		allImagePath = new LinkedList<String>();
		
		View prePageBtn = findViewById(resources.getIdentifier("leftBtn", "id", package_name));
		// The adapter exists only when images were found. With none, totalPage stays 0 and both
		// hasPrePage and hasNextPage are false, so neither button touches the null adapter.
		prePageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(hasPrePage())
				{
					adapter.setDataSource(getPrePage());
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		View nextPageBtn = findViewById(resources.getIdentifier("rightBtn", "id", package_name));
		nextPageBtn.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(hasNextPage())
				{
					adapter.setDataSource(getNextPage());
					adapter.notifyDataSetChanged();
				}
			}
		});

		// The scan runs synchronously in onCreate, so a large collection delays the first display.
		queryAllImages(Environment.DIRECTORY_PICTURES);
		queryAllImages(Environment.DIRECTORY_DCIM);
		queryAllImages(Environment.DIRECTORY_DOWNLOADS);
		
		// The title shows the total number of images found.
		folderName.setText(Integer.toString(allImagePath.size()));

		if(allImagePath.size() > 0)
		{
			currentPage = 0;
			// Ceiling division: 31 images give 30/15+1 = 3 pages, and 30 images give 29/15+1 = 2.
			totalPage = (allImagePath.size() - 1) / PerPageNum + 1;
			
			adapter = new ImageGridAdapter(this, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag holds the path that getView last bound to this possibly recycled
					// view.
					String path = (String)v.getTag();
					Intent i = new Intent();
					i.putExtra(ImageBridge.ImagePath, path);
					setResult(RESULT_OK, i);
					finish();
				}
			});
			
			adapter.setDataSource(getPage());
			imageGrid.setAdapter(adapter);
		}
		else
		{
			imageCount.setText("0/0");
		}
	}
	
	/**
	 * The page index itself is not bounds-checked; the click handlers call hasPrePage or
	 * hasNextPage first.
	 */
	private ArrayList<String> getPrePage()
	{
		--currentPage;
		return getPage();
	}
	
	private ArrayList<String> getNextPage()
	{
		++currentPage;
		return getPage();
	}
	
	private ArrayList<String> getPage()
	{
		int count = allImagePath.size();
		int start = currentPage * PerPageNum;
		// end is capped at the list size, so the last page can be short: with 31 images, page
		// index 2 covers only index 30.
		int end = Math.min((currentPage + 1) * PerPageNum, count);
		
		ArrayList<String> result = new ArrayList<String>();
		for (int i = start; i < end; ++i)
		{
			// LinkedList.get walks the list, so loading a page costs time proportional to its
			// start index.
			result.add(allImagePath.get(i));
		}
		
		// Every page load also refreshes the "n/total" counter, shown 1-based.
		imageCount.setText(String.format("%d/%d", currentPage + 1, totalPage));
		return result;
	}
	
	private boolean hasNextPage()
	{
		return currentPage < totalPage - 1;
	}
	
	private boolean hasPrePage()
	{
		return currentPage > 0;
	}

	private boolean IsSupportedFile(String filePathStr)
	{
		// Takes the text after the last dot; a name without a dot yields the whole name, which
		// then matches only if that whole name is one of the extensions.
		String extension = filePathStr.substring(filePathStr.lastIndexOf(".") + 1, filePathStr.length());
		
		return FILE_EXTN.contains(extension.toLowerCase(defLoc));
	}
	
	private void queryAllImages(String imagefolder)
	{
		File folder = Environment.getExternalStoragePublicDirectory(imagefolder);
	    if (folder.isDirectory())
	    {
	    	queryFolder(folder);
	    }
	}
	
	private void queryFolder(File dir)
	{
	    // listFiles returns null for a directory it can't read, and such folders are skipped.
	    File[] list = dir.listFiles();
	    if(list == null || list.length <= 0)
	    {
	    	return;
	    }
	    
	    for (int i = 0; i < list.length; i++)
	    {
	    	String filePathStr = list[i].getAbsolutePath();
	    	File file = new File(filePathStr);
		    if (file.isDirectory())
		    {
		    	queryFolder(file);
		    }
		    else if (IsSupportedFile(filePathStr))
		    {
		    	allImagePath.add(filePathStr);
	        }
	    }
	}

	@Override
	public void onBackPressed()
	{
		// RESULT_CANCELED is set with no data intent, so the caller receives no path.
		setResult(RESULT_CANCELED, null);
		super.onBackPressed();
	}
}
