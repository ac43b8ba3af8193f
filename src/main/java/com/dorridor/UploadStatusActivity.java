package com.dorridor;

import android.os.AsyncTask;

/**
 * The upload status screen. Nothing opens it yet and nothing hands it to
 * UploadFileMultipart.setUploadActivity, so it holds only what the other files name.
 */
public class UploadStatusActivity extends GlobalActivtiy {

	/**
	 * The task type that ClassAsync.uploadFileTask holds; nothing creates one.
	 */
	public static abstract class UploadFileTask extends AsyncTask<String, Integer, String> {
	}

	/**
	 * UploadFileMultipart calls this after queuing a file; with no rows shown there is nothing
	 * to attach.
	 */
	public void setProgressbars() {
	}

	/**
	 * UploadFileMultipart calls this when no file is left to queue; nothing is shown to update.
	 */
	public void startUploading() {
	}
}
