/*
 * Wraps a single Android Dialog for two uses: a translucent loading overlay, and a message box
 * built from the alert_dialog layout with its OK button hidden or with a centered text message.
 * There is one dialog field, so each show or showAlert replaces the reference, and hide cancels
 * and dismisses whichever dialog is current. Exceptions in show, showAlert(String) and hide are
 * swallowed silently.
 */
package com.dorridor.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorridor.R;

public class customLoaderDialog {

	Context context;
	Dialog dialog;

	public customLoaderDialog(Context context) {
		this.context = context;
	}

	/**
	 * Loading overlay: uses the Animation_Dialog style as its theme and the R.layout.loader
	 * content, and the user can cancel it.
	 */
	public void show() {
		try {
			dialog = new Dialog(context,
					android.R.style.Animation_Dialog);
			dialog.hide();

			Drawable d = new ColorDrawable(android.graphics.Color.BLACK);
			// Alpha 130 of 255 makes the black background about 51% opaque.
			d.setAlpha(130);
			dialog.getWindow().setBackgroundDrawable(d);

			dialog.setCancelable(true);
			dialog.setContentView(R.layout.loader);
			dialog.show();
		} catch (Exception e) {
		}

	}

    /**
     * Places the caller's view inside laymsgbox, hides the OK button and returns that same view so
     * the caller can reach its widgets; unlike showAlert(String), it does not hide a previous
     * dialog first.
     */
    public View showAlert(View view1, boolean isCancelable) {
        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setCancelable(isCancelable);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.alert_dialog, null);
        LinearLayout ln = (LinearLayout) view.findViewById(R.id.laymsgbox);
        ln.addView(view1);
        Button btnOk = (Button) view.findViewById(R.id.btnOkPopup);
        btnOk.setVisibility(View.GONE);

        dialog.setContentView(view);
        // Full width, with height wrapped to the content.
        dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        try{
            if(dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return view1;
    }

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void showAlert(String msg) {
		try {
			hide();
			dialog = new Dialog(context, R.style.DialogTheme);
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.alert_dialog, null);

			TextView txtV = new TextView(context);

			// The dimension in pixels is divided by density and passed to setTextSize, which takes
			// sp; for example 24px at density 1.5 gives 16, and the int cast truncates any
			// fraction.
			int textSize = (int) (context.getResources().getDimension(R.dimen.text_size_msg) / context.getResources().getDisplayMetrics().density);
			txtV.setTextSize(textSize);
			txtV.setText(msg);
			txtV.setTextColor(Color.parseColor("#515151"));
			txtV.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			txtV.setLayoutParams(lp);
            LinearLayout ln = (LinearLayout) view.findViewById(R.id.laymsgbox);
            ln.addView(txtV);


			dialog.setContentView(view);

            dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing when no dialog exists or it is not showing.
	 */
	public void hide() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
