/*
 * Feeds a grid of media thumbnails from a list of ClassThumb items. getView inflates
 * list_grid_item only when no recycled view is given, and caches its child views in a ViewHolder
 * tag. It shows a mark on uploaded items and passes the item's local media_path to display.
 * display loads the file through the shared ImageLoader from MyApplication, using options built
 * once in initLoader, and swaps a progress bar for the image while loading.
 */
package com.dorridor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorridor.GlobalActivtiy;
import com.dorridor.MyApplication;
import com.dorridor.R;
import com.dorridor.classes.ClassThumb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

public class AdpGridThumb extends BaseAdapter {

	Context context;
	ArrayList<ClassThumb> listThumb;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	SimpleImageLoadingListener imageLoaderListener;

	public AdpGridThumb(GlobalActivtiy activity,
			ArrayList<ClassThumb> listThumb) {
		try {
			context = activity;
			this.listThumb = listThumb;
			initLoader();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initLoader() {
		BitmapFactory.Options bmpopt = new BitmapFactory.Options();
		bmpopt.inSampleSize = 4;
		// Caches in memory and on disc so scrolling back does not reload files. RGB_565 uses 2
		// bytes per pixel instead of 4 for ARGB_8888, so a 200x200 thumbnail takes 80,000 bytes
		// rather than 160,000. Corners are rounded with radius 20.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		// Requires MyApplication.onCreate to have initialized the loader first.
		imageLoader = MyApplication.imageLoader;
	}

	@Override
	public int getCount() {
		return listThumb.size();
	}

	public void setListItems(ArrayList<ClassThumb> list) {
		// Only swaps the backing list; the grid redraws with it once notifyDataSetChanged is
		// called.
		listThumb = list;
	}

	@Override
	public Object getItem(int position) {
		return listThumb.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ClassThumb clsthumb = (ClassThumb) getItem(position);
		try {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.list_grid_item, parent, false);
				holder.img_mark = (ImageView) convertView.findViewById(R.id.img_mark);
				holder.img_grid = (ImageView) convertView.findViewById(R.id.img_grid);
				holder.progressbar = (ProgressBar) convertView.findViewById(R.id.progressbar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img_mark.setTag(position);
			if (clsthumb.is_upload == 1) {
				holder.img_mark.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the mark's space, so marked and unmarked cells
				// keep the same layout.
				holder.img_mark.setVisibility(View.INVISIBLE);
			}
			Log.v("AdpGridThumb", "media_path: " + clsthumb.media_path);
			display(holder.img_grid, clsthumb.media_path, holder.progressbar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public void display(final ImageView img, String url, final ProgressBar progressbar) {
		Uri picUri = Uri.fromFile(new File(url));
		imageLoader.displayImage(picUri.toString(), img, options,new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				if (imageUri != null && imageUri.length() > 0) {
					progressbar.setVisibility(View.VISIBLE);
					// The image is hidden while the spinner shows; only a completed load makes it
					// visible again.
					img.setVisibility(View.GONE);
				}
				else
				{
					progressbar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				if (imageUri != null && imageUri.length() > 0) {
					progressbar.setVisibility(View.GONE);
					img.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				// On failure the spinner goes away but the image stays hidden, leaving the cell
				// blank.
				progressbar.setVisibility(View.GONE);
			}
		});
	}

	class ViewHolder {
		ImageView img_grid;
		ImageView img_mark;
		TextView txt_username;
		ProgressBar progressbar;
	}
}
