/*
 * Holds process-wide state as static fields. In onCreate it initializes the shared Universal Image
 * Loader with its default configuration before any activity starts, and AdpGridThumb relies on
 * that through MyApplication.imageLoader.
 */
package com.dorridor;

import android.app.Application;

import com.dorridor.classes.ClassAsync;
import com.dorridor.classes.ClassThumb;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyApplication extends Application {
	
	public static ImageLoader imageLoader;
	public static int LAST_MEDIA_ID = 0;
	public static int COUNTER = 0;
	public static ArrayList<ClassThumb> LIST_FILES = new ArrayList<ClassThumb>(); 
	public static ArrayList<ClassAsync> LIST_ASYNC = new ArrayList<ClassAsync>();
	public static ArrayList<JSONObject> listjObjFile = new ArrayList<JSONObject>();
	public static int URL_TYPE = GlobalActivtiy.HTTPS;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}
	
	/**
	 * Fifteen department names in a fixed order; an index into this array keeps its meaning only
	 * while that order is kept.
	 */
	public static final String DEP_ARRAY[] = {
		"Catalog",
		"Ears_Nose_Throat",
		"Gastroenterology",
		"General",
		"Neurosurgery",
		"Ophthalmology",
		"Orthopedic",
		"Pathology",
		"Pediatric",
		"Plastics",
		"Pulmonary",
		"Urology",
		"Surgery",
		"Gynecology",
		"PACS"
	};
	
}
