/*
 * Holds only the context it is given; no method reads it.
 */
package com.dorridor.utils;

import android.content.Context;

/**
 * Every screen builds one (GlobalActivtiy.gUtil); nothing is called on it yet.
 */
public class GraphicsUtil {

	Context context;

	public GraphicsUtil(Context context) {
		this.context = context;
	}
}
