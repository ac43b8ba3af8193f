/*
 * Single-method callback interface that is handed an Android View.
 */
package com.dorridor.utils;

import android.view.View;

public interface ClickEvent {
	public void clickEvent(View v);
}
