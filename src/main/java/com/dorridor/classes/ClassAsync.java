/*
 * Plain mutable holder pairing a media id with an upload progress value and two upload-task
 * references.
 */
package com.dorridor.classes;

import com.dorridor.UploadStatusActivity;
import com.dorridor.utils.UploadFileMultipart;

public class ClassAsync {
	public String mediaId = "";
	public int progress = 0;
	public UploadFileMultipart asyncTask = null;
	public UploadStatusActivity.UploadFileTask uploadFileTask = null;
}
