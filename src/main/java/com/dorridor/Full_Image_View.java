/*
 * Shows one image full screen in a zoomable view and closes when lin_close is tapped. The image is
 * loaded through Universal Image Loader from the imageUrl extra. Screen capture is blocked while
 * the protection setting in the default shared preferences is on.
 */
package com.dorridor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class Full_Image_View extends GlobalActivtiy implements ClickEvent {

	ImageLoader imageLoader;
	DisplayImageOptions options;
	SharedPreferences commonPref;
	boolean isProtected=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
		// The flag comes from savedInfo, the default preferences opened in
		// GlobalActivtiy.onCreate, not from commonPref.
		isProtected = savedInfo.getBoolean("protection", true);
		if (isProtected) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fullscreenimagelayout);
		BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		// A sample size of 1 decodes the image at full resolution. RGB_565 uses 2 bytes per pixel
		// instead of 4, and a corner radius of 0 leaves the corners square.
		bitOptions.inSampleSize = 1;
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.decodingOptions(bitOptions).build();

		imageLoader = ImageLoader.getInstance();  
		// The loader is initialised with its default configuration on each create, before
		// displayImage is called.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		if (getIntent() != null) {
			String image = getIntent().getStringExtra("imageUrl");
			
			// If the extra is missing, image is null; the exception from image.contains is then
			// caught and printed, and no image is shown.
			try {
				// Local storage paths need a file:// scheme for the image loader; an address with a
				// scheme keeps it
				if (!image.contains("://") && (image.contains("/mnt") || image.contains("/storage"))) {
					image = "file://" + image;
				}
				TouchImageView img = (TouchImageView)findViewById(R.id.touchimageview);
				// Zoom is capped at a factor of 4.
				img.setMaxZoom(4f);
				imageLoader.displayImage(image, img, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {

		case R.id.lin_close:
			util.ButtonClickEffect(v);
			finish();
			break;
		default:
			break;
		}

	}
}
