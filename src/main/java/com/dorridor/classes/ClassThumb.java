/*
 * Serializable record for one media item: its paths, note, upload flags, date, section flag and
 * destination fields. send_to_pacs keeps a boolean as the text "false".
 */
package com.dorridor.classes;

import java.io.Serializable;

public class ClassThumb implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id = 0;
	public String p_id = "";
	public int media_type = 0;
	public String media_path = "";
	public String thumb_path = "";
	public String media_note = "";
	public int is_upload = 0;
	public int isUploaded = 0;
	public int isUploading = 0;
	public String date = "";
	public int isSection = 0;
	public String annotation_to = "";
	public String send_to_pacs = "false";
	public String department = "";
}
