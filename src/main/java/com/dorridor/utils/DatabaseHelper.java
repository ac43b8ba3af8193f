/*
 * Keeps a SQLite database that ships as an app asset, copies it into the app's database directory
 * on first run, and serves patient and media records to the rest of the app. Each query or update
 * method opens its own connection into the shared myDataBase field, runs its SQL and closes it
 * again, so callers need no open or close calls of their own, but the database file must already
 * be in place, as createDatabase ensures. Patients live in tbl_patient keyed by t_id, and media
 * rows in tbl_media_detail point back to a patient by storing that t_id in their own p_id column.
 * Listing methods turn rows into ClassPatient objects carrying ClassThumb lists, while
 * upload-related methods build JSONObject or JSONArray values column by column. Deletes chain by
 * hand: deletePatient removes files and media one by one through deleteMedia, and
 * deleteExpiredFiles calls deletePatient for each expired patient.
 */
package com.dorridor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorridor.classes.ClassPatient;
import com.dorridor.classes.ClassThumb;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper{

	/**
	 * Names both the asset file copied on first run and the file in the app's database directory,
	 * so copyDataBase, checkDataBase and openDatabase all find the same database through this one
	 * value.
	 */
	private static String DB_NAME = "dorridor.sqlite";

	/**
	 * Key column of tbl_media_detail; it also serves as the JSON key for a media id, as do the
	 * other column constants for their own fields.
	 */
	public static final String ID_MEDIA = "id";

	/**
	 * Columns of tbl_patient. T_ID is the row key that media rows reference through their p_id
	 * column, while P_ID here is the patient's own id, which getPatientName searches on.
	 */
	public static final String T_ID = "t_id";
	public static final String P_ID = "p_id";
	public static final String P_FNAME = "p_fname";
	public static final String P_LNAME = "p_lname";
	public static final String DEPT = "dept";
	public static final String FORCE_ANNOTATION_TEXT = "force_annotatio_text";
	public static final String PHONE = "phone";
	public static final String ADDRESS = "address";
	public static final String DOB = "dob";
	public static final String STUDY_CASE_UID = "study_case_uid";
	public static final String IS_CURRENT = "is_current";
	/**
	 * Although grouped with the patient columns, this flag is only read and written on
	 * tbl_media_detail rows, where the upload queries select rows with the value 1.
	 */
	public static final String IS_UPLOAD = "is_upload";

	/**
	 * Columns of tbl_media_detail; the string values must match the shipped schema exactly,
	 * spelling included, since every query builds its SQL from them.
	 */
	public static final String ANNOTATION_ID = "annotation_id";
	public static final String MEDIA_TYPE = "media_type";
	public static final String MEDIA_PATH = "media_path";
	public static final String THUMB_PATH = "thumb_path";
	public static final String MEDIA_NOTE = "media_note";
	public static final String IS_UPLOADED = "is_uploaded";
	public static final String IS_UPLOADING = "is_uploading";
	public static final String DATE_MEDIA = "date_media";
	public static final String ANNOTATION_TO = "annotaion_to";
	public static final String SendToPACS = "send_to_pacs";
	public static final String Department = "department";

	/**
	 * DATE_PATIENT orders several patient listings; EXP_DATE is parsed with the pattern
	 * yyyyMMdd'T'HHmmss in deleteExpiredFiles, so stored values must follow that form.
	 */
	public static final String DATE_PATIENT = "date_patient";
	public static final String EXP_DATE = "exp_date";


	/**
	 * Holds the connection most recently opened by openDatabase; nested calls replace it, so after
	 * deletePatient calls deleteMedia the field points at the inner call's closed connection.
	 */
	private SQLiteDatabase myDataBase; 

	private Context context;

	/**
	 * Used for deleting media files from storage and for today's date when checking expiry.
	 */
	Util util;


	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public DatabaseHelper(Context context) {

		// Version 1 with empty onCreate and onUpgrade means the helper never builds or changes the
		// schema itself; all tables come from the copied asset file.
		super(context, DB_NAME, null, 1);
		this.context = context;
		util = new Util(context);
	}	


	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDatabase() throws IOException
	{

		// Probing by opening the file means a database that already exists is never overwritten,
		// so the asset is copied only once per install.
		boolean dbExist = checkDataBase();

		if (!dbExist)
		{
			//By calling this method and empty database will be created into the default system path
			//of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();

			try 
			{
				// Releases the connection getReadableDatabase just opened, so nothing holds the
				// empty file while copyDataBase writes over it.
				close();
				copyDataBase();
				// Does nothing when myDataBase is still null, which is the case unless
				// openDatabase ran earlier on this instance.
				closeDataBase();
			} 
			catch (IOException e) {

				// Error is not a subclass of Exception, so callers that catch Exception or
				// IOException will not catch this failure.
				throw new Error("Error copying database");

			}
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase()
	{

		// Stays null when opening fails, which is how the method tells a missing file from an
		// existing one.
		SQLiteDatabase checkDB = null; 

		try{
			String myPath = context.getDatabasePath(DB_NAME).getPath();
			// Any file that cannot be opened read-write raises SQLiteException and is reported as
			// missing, so createDatabase would copy the asset over it.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

		} catch(SQLiteException e){
			e.printStackTrace();
			//database does't exist yet. 
		}

		if(checkDB != null){
			checkDB.close();
		}

		// The probe connection is closed before returning, so the result is only a yes or no and
		// no connection is left open.
		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transfering byte stream.
	 */
	private void copyDataBase() throws IOException{

		// Path to the just created empty db
		String outFileName = context.getDatabasePath(DB_NAME).getPath();
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		// Copies in 1024-byte chunks; a 2500-byte asset takes reads of 1024, 1024 and 452 bytes
		// before read returns -1 and ends the loop.
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myInput.close();
		// Flushing before close makes sure the last chunk reaches the file before any later code
		// opens it as a database.
		myOutput.flush();
		myOutput.close();
	}

	/**
	 * Each call opens a new connection and stores it in myDataBase without closing one that may
	 * already be there, so every method pairs this call with closeDataBase.
	 */
	public void openDatabase() throws SQLException{
		//Open the database
		String myPath = context.getDatabasePath(DB_NAME).getPath();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Closes whatever connection the field holds; the field is not cleared, so it keeps pointing
	 * at the closed connection until the next openDatabase.
	 */
	public void closeDataBase() throws SQLException{

		if(myDataBase != null)
			myDataBase.close();

	}

	/**
	 * Left empty because the schema comes from the asset copied by createDatabase, not from SQL
	 * run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/*
	 * check if Database is blank or contain record.
	 */
	public boolean isDatabaseBalnk(){
		// Returns true when tbl_patient has no rows and false when it has any; media rows are not
		// considered.
		boolean isBlank =  false;
		this.openDatabase();
		String query = "select * from tbl_patient";
		Cursor cursor = myDataBase.rawQuery(query, null);

		if(cursor.getCount() > 0){
			isBlank = false;
			this.closeDataBase();
		}else{
			isBlank = true;
			this.closeDataBase();
		}
		cursor.close();

		return isBlank;	
	}

	/*
	 * Insert record to the table
	 */
	public long insertRecord(ContentValues insertValues, String tableName){

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so the
		// starting value of -1 is always replaced by the call's own result.
		this.openDatabase();
		long result =-1;

		result = myDataBase.insert(tableName, null, insertValues);
		this.closeDataBase();
		return result;
	}

	/*
	 * update Record to the table
	 */
	public void updateRecord(ContentValues insertValues, String tableName, String key , String id){
		this.openDatabase();	
		// The column name in key goes into the WHERE text as written, while id is bound as a
		// parameter; the number of rows changed is not returned.
		myDataBase.update(tableName, insertValues, key + "=?", new String[]{String.valueOf(id)});
		this.closeDataBase();
	}

	/**
	 * Sets the upload flag on one media row by its id, but only while that row is not being
	 * uploaded, so a row whose is_uploading is 1 keeps its flag.
	 */
	public void updateRecordwithChecked(String id, int isUpload)
	{
		this.openDatabase();
		ContentValues values = new ContentValues();
		values.put(IS_UPLOAD, isUpload);
		myDataBase.update("tbl_media_detail", values, ID_MEDIA + "=? AND " + IS_UPLOADING +"=0", new String[]{String.valueOf(id)});
		this.closeDataBase();
	}


	/**
	 * Clears is_current on every patient row, so getCurrentPatientDetail finds no patient until
	 * some row is set to 1 again.
	 */
	public void setIsCurrentZero(){
		this.openDatabase();
		ContentValues values = new ContentValues();
		values.put(IS_CURRENT, 0);	
		myDataBase.update("tbl_patient",values, null, null);
		this.closeDataBase();
	}


	/**
	 * mark unmark all files
	 */
	public void markUnMarkAllFiles(String id, int check_unchk)
	{
		// The id matched against p_id is the patient's t_id, so this sets the flag on all of one
		// patient's media at once, skipping rows that are uploading or already uploaded.
		this.openDatabase();
		ContentValues values = new ContentValues();
		values.put(IS_UPLOAD, check_unchk);
		myDataBase.update("tbl_media_detail", values, P_ID + "=? AND " + IS_UPLOADING + "=0" + " AND " + IS_UPLOADED + "=0" , new String[]{String.valueOf(id)});
		this.closeDataBase();
	}

	/**
	 * Removes one media row, or, when it is the patient's only media and the patient is not
	 * current, removes the patient row instead.
	 */
	public void deleteMedia(String id)
	{

		this.openDatabase();

		// Foreign-key enforcement is per connection in SQLite, so it is switched on here for this
		// fresh connection before any delete runs.
		myDataBase.execSQL("PRAGMA foreign_keys=ON");

		//query to get Patient Id from Media Detail record
		String query = "SELECT COUNT(*)," + P_ID + " FROM tbl_media_detail where " + P_ID + "=(SELECT " + P_ID + " from tbl_media_detail where " + ID_MEDIA +"=?)"; 

		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(id)});
		if(cursor!=null && cursor.moveToFirst()){
			// A count of 0, as for a media id that is not in the table, also enters this branch.
			if(cursor.getInt(0)<=1){

				//delete Patient if Patient is not current
				int p_id = cursor.getInt(cursor.getColumnIndex(P_ID));

				String queryPatient = "SELECT " + IS_CURRENT + " FROM tbl_patient where " + T_ID + "='" + p_id + "'"; 
				Cursor cursorPatient = myDataBase.rawQuery(queryPatient, null);
				if(cursorPatient!=null && cursorPatient.moveToFirst()){
					int isCurrent = cursorPatient.getInt(cursorPatient.getColumnIndex(IS_CURRENT));	
					if(isCurrent == 0){
						// Only the patient row is deleted in this branch; the media row goes with
						// it only if the schema's foreign keys remove it.
						String queryDelete = "DELETE FROM tbl_patient where " + T_ID + "='" + p_id + "'"; 
						myDataBase.execSQL(queryDelete);
					}else{
						//delete this Media Detail record
						String queryDelete = "DELETE FROM tbl_media_detail where " + ID_MEDIA + "=?"; 
						myDataBase.execSQL(queryDelete, new Object[]{String.valueOf(id)});
					}
				}
				cursorPatient.close();
			}else{
				//delete this Media Detail record
				String queryDelete = "DELETE FROM tbl_media_detail where " + ID_MEDIA + "=?"; 
				myDataBase.execSQL(queryDelete, new Object[]{String.valueOf(id)});
			}
		}
		cursor.close();
		this.closeDataBase();
	}

	/**
	 * Deletes a patient's media files from storage, their media rows through deleteMedia, and
	 * finally the patient row, matching media by p_id equal to the given t_id.
	 */
	public void deletePatient(int t_id)
	{
		try{
			this.openDatabase();
			// Keeps a handle on this connection because each deleteMedia call replaces myDataBase
			// with its own connection.
			SQLiteDatabase db = myDataBase;
			myDataBase.execSQL("PRAGMA foreign_keys=ON");
			myDataBase.setForeignKeyConstraintsEnabled(true);
			//delete all files of patient
			String queryMedia = "select * from tbl_media_detail where " + P_ID + "=" + t_id;
			Cursor cursor = myDataBase.rawQuery(queryMedia, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					//delete file from mobile
					util.deleteFile(cursor.getString(cursor.getColumnIndex(MEDIA_PATH)));
					util.deleteFile(cursor.getString(cursor.getColumnIndex(THUMB_PATH)));

					// For the last media of a patient that is not current, deleteMedia deletes the
					// patient row itself, and the final DELETE below then matches nothing.
					deleteMedia(cursor.getString(cursor.getColumnIndex(ID_MEDIA)));

				}while(cursor.moveToNext());
			}

			// deleteMedia closed the connection the field pointed to, so a new one is needed for
			// the final delete. The cursor above read through the first connection, closed here.
			cursor.close();
			db.close();
			this.openDatabase();
			String queryDelete = "DELETE FROM tbl_patient where " + T_ID + "='" + t_id + "'";
			myDataBase.execSQL(queryDelete);
			this.closeDataBase();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Removes every media row sharing the given annotation_id; files on storage are not touched.
	 */
	public void deleteAudioNote(String annotation_id)
	{
		try{
			this.openDatabase();
			String queryDelete = "DELETE FROM tbl_media_detail where " + ANNOTATION_ID + "=?";
			myDataBase.execSQL(queryDelete, new Object[]{String.valueOf(annotation_id)});
			this.closeDataBase();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first patient whose is_current is 1, with every value stored as a string,
	 * is_current included; with no such patient the object is empty.
	 */
	public JSONObject getCurrentPatientDetail(){
		JSONObject jObjPatient = new JSONObject();
		try{
			this.openDatabase();
			//get current patient detail
			String queryPatient = "select * from tbl_patient where " + IS_CURRENT + "=1";
			Cursor cursor = myDataBase.rawQuery(queryPatient, null);
			if(cursor!=null && cursor.moveToFirst()){
				jObjPatient.put(T_ID, cursor.getString(cursor.getColumnIndex(T_ID)));
				jObjPatient.put(P_ID, cursor.getString(cursor.getColumnIndex(P_ID)));
				jObjPatient.put(P_FNAME, cursor.getString(cursor.getColumnIndex(P_FNAME)));
				jObjPatient.put(P_LNAME, cursor.getString(cursor.getColumnIndex(P_LNAME)));
				jObjPatient.put(DEPT, cursor.getString(cursor.getColumnIndex(DEPT)));
				jObjPatient.put(FORCE_ANNOTATION_TEXT, cursor.getString(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT)));
				jObjPatient.put(PHONE, cursor.getString(cursor.getColumnIndex(PHONE)));
				jObjPatient.put(ADDRESS, cursor.getString(cursor.getColumnIndex(ADDRESS)));
				jObjPatient.put(DOB, cursor.getString(cursor.getColumnIndex(DOB)));
				jObjPatient.put(STUDY_CASE_UID, cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID)));
				jObjPatient.put(IS_CURRENT, cursor.getString(cursor.getColumnIndex(IS_CURRENT)));	
				jObjPatient.put(DATE_PATIENT, cursor.getString(cursor.getColumnIndex(DATE_PATIENT)));
				jObjPatient.put(EXP_DATE, cursor.getString(cursor.getColumnIndex(EXP_DATE)));
			}
			this.closeDataBase();
		}catch(Exception e){
			e.printStackTrace();
		}
		return jObjPatient;
	}

	/**
	 * Looks the patient up by its own p_id, not t_id, and joins first and last name with one
	 * space; a null last name yields the text null after the space, and no match returns "".
	 */
	public String getPatientName(String p_id){
		this.openDatabase();
		String pName = "";
		String queryPatient = "select " + P_FNAME + ", " + P_LNAME + " from tbl_patient where " + P_ID + "=?";
		Cursor cursor = myDataBase.rawQuery(queryPatient, new String[]{String.valueOf(p_id)});
		if(cursor!=null && cursor.moveToFirst()){
			pName = cursor.getString(cursor.getColumnIndex(P_FNAME)) + " ";
			pName += cursor.getString(cursor.getColumnIndex(P_LNAME));
		}
		this.closeDataBase();
		return pName;
	}

	/**
	 * Lists every patient, newest DATE_PATIENT first, each with its media newest DATE_MEDIA first;
	 * patients without media are still listed, and tId and expDate are not filled in.
	 */
	public ArrayList<ClassPatient> getFilesPatientWise(){
		this.openDatabase();
		ArrayList<ClassPatient> listPatient = new ArrayList<ClassPatient>();
		String queryPatient = "select * from tbl_patient ORDER BY " + DATE_PATIENT + " DESC";

		Cursor cursor = myDataBase.rawQuery(queryPatient, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				ClassPatient clsPatient = new ClassPatient();
				clsPatient.pId = cursor.getString(cursor.getColumnIndex(P_ID));
				clsPatient.pFName = cursor.getString(cursor.getColumnIndex(P_FNAME));
				clsPatient.pLName = cursor.getString(cursor.getColumnIndex(P_LNAME));
				clsPatient.dept = cursor.getString(cursor.getColumnIndex(DEPT));

				clsPatient.force_annotatio_text = cursor.getInt(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT));
				clsPatient.phone = cursor.getString(cursor.getColumnIndex(PHONE));
				clsPatient.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
				clsPatient.dob = cursor.getString(cursor.getColumnIndex(DOB));
				clsPatient.study_case_uid = cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID));
				clsPatient.date = cursor.getString(cursor.getColumnIndex(DATE_PATIENT));
				clsPatient.isCurrent= cursor.getInt(cursor.getColumnIndex(IS_CURRENT));

				//getting files for perticular user
				String queryMedia = "select * from tbl_media_detail where " + P_ID + "=? ORDER BY " + DATE_MEDIA + " DESC";
				// Media rows hold the patient's t_id in their p_id column, as in the other listing
				// methods.
				Cursor cursorMedia = myDataBase.rawQuery(queryMedia, new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex(T_ID)))});
				if(cursorMedia!=null && cursorMedia.moveToFirst()){
					ArrayList<ClassThumb> listTumb = new ArrayList<ClassThumb>();
					do{
						ClassThumb clsTumb = new ClassThumb();
						clsTumb.id = cursorMedia.getInt(cursorMedia.getColumnIndex(ID_MEDIA));
						clsTumb.p_id = cursorMedia.getString(cursorMedia.getColumnIndex(P_ID));
						clsTumb.media_type = cursorMedia.getInt(cursorMedia.getColumnIndex(MEDIA_TYPE));
						clsTumb.media_path = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_PATH));
						clsTumb.thumb_path = cursorMedia.getString(cursorMedia.getColumnIndex(THUMB_PATH));
						clsTumb.media_note = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_NOTE));
						clsTumb.is_upload = cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOAD));
						clsTumb.isUploading= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADING));
						clsTumb.isUploaded= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADED));
						clsTumb.date= cursorMedia.getString(cursorMedia.getColumnIndex(DATE_MEDIA));

						clsTumb.send_to_pacs = cursorMedia.getString(cursorMedia.getColumnIndex(SendToPACS));
						clsTumb.department = cursorMedia.getString(cursorMedia.getColumnIndex(Department));

						// Every thumb built from the database gets isSection 0, here and in the
						// other listing methods.
						clsTumb.isSection = 0;
						listTumb.add(clsTumb);
					}while(cursorMedia.moveToNext());
					cursorMedia.close();
					clsPatient.listThumb = listTumb;
				}//end if cursorMedia				 
				listPatient.add(clsPatient);
			}while(cursor.moveToNext());
			cursor.close();
		}//end if cursor
		this.closeDataBase();
		return listPatient;
	}

	/**
	 * Builds the same patient-with-media list from one joined query by grouping consecutive rows
	 * of the same patient; only patients with at least one media row appear.
	 */
	public ArrayList<ClassPatient> getFilesPatientDateWiseOld(){
		this.openDatabase();
		String pId = "";
		ClassPatient clsPatient = new ClassPatient();
		ArrayList<ClassPatient> listPatient= new ArrayList<ClassPatient>();
		// Grouping relies on each patient's rows arriving together, which the ordering by patient
		// date gives as long as two patients do not share a date.
		String queryPatient = "SELECT * FROM tbl_media_detail m INNER JOIN tbl_patient p ON m." + P_ID + "=p." + T_ID + " ORDER BY p." + DATE_PATIENT + " DESC,m." + DATE_MEDIA + " DESC";

		Log.i("System Out","queryPatient="+queryPatient);
		Cursor cursor = myDataBase.rawQuery(queryPatient, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				// Rows with p_id 5, 5, 3 build patient 5 with two thumbs and patient 3 with one;
				// the empty starting pId makes the first row always start a new group.
				String pIdDB = cursor.getString(cursor.getColumnIndex(P_ID));

				if(pId.equalsIgnoreCase(pIdDB)){
					ClassThumb clsTumb = new ClassThumb();
					clsTumb.id = cursor.getInt(cursor.getColumnIndex(ID_MEDIA));
					clsTumb.p_id = cursor.getString(cursor.getColumnIndex(P_ID));
					clsTumb.media_type = cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE));
					clsTumb.media_path = cursor.getString(cursor.getColumnIndex(MEDIA_PATH));
					clsTumb.thumb_path = cursor.getString(cursor.getColumnIndex(THUMB_PATH));
					clsTumb.media_note = cursor.getString(cursor.getColumnIndex(MEDIA_NOTE));
					clsTumb.is_upload = cursor.getInt(cursor.getColumnIndex(IS_UPLOAD));
					clsTumb.isUploading= cursor.getInt(cursor.getColumnIndex(IS_UPLOADING));
					clsTumb.isUploaded= cursor.getInt(cursor.getColumnIndex(IS_UPLOADED));
					clsTumb.date= cursor.getString(cursor.getColumnIndex(DATE_MEDIA));

					clsTumb.send_to_pacs = cursor.getString(cursor.getColumnIndex(SendToPACS));
					clsTumb.department = cursor.getString(cursor.getColumnIndex(Department));

					clsTumb.isSection = 0;
					clsPatient.listThumb.add(clsTumb);

					// No later row follows to trigger the flush in the else branch, so the last
					// group must be added here or it would be lost.
					if (cursor.isLast()) {
						listPatient.add(clsPatient);						
					}
				}else{
					// Adds the finished previous group; the check skips the blank ClassPatient
					// that exists before the first row.
					if (clsPatient.listThumb != null && clsPatient.listThumb.size()>0 ) {
						listPatient.add(clsPatient);
					}

					clsPatient = new ClassPatient();
					clsPatient.pId = cursor.getString(cursor.getColumnIndex(P_ID));
					clsPatient.pFName = cursor.getString(cursor.getColumnIndex(P_FNAME));
					clsPatient.pLName = cursor.getString(cursor.getColumnIndex(P_LNAME));
					clsPatient.dept = cursor.getString(cursor.getColumnIndex(DEPT));

					clsPatient.force_annotatio_text = cursor.getInt(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT));
					clsPatient.phone = cursor.getString(cursor.getColumnIndex(PHONE));
					clsPatient.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
					clsPatient.dob = cursor.getString(cursor.getColumnIndex(DOB));
					clsPatient.study_case_uid = cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID));
					clsPatient.date = cursor.getString(cursor.getColumnIndex(DATE_PATIENT));
					clsPatient.expDate = cursor.getString(cursor.getColumnIndex(EXP_DATE));	
					clsPatient.isCurrent= cursor.getInt(cursor.getColumnIndex(IS_CURRENT));

					ClassThumb clsTumb = new ClassThumb();
					clsTumb.id = cursor.getInt(cursor.getColumnIndex(ID_MEDIA));
					clsTumb.p_id = cursor.getString(cursor.getColumnIndex(P_ID));
					clsTumb.media_type = cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE));
					clsTumb.media_path = cursor.getString(cursor.getColumnIndex(MEDIA_PATH));
					clsTumb.thumb_path = cursor.getString(cursor.getColumnIndex(THUMB_PATH));
					clsTumb.media_note = cursor.getString(cursor.getColumnIndex(MEDIA_NOTE));
					clsTumb.is_upload = cursor.getInt(cursor.getColumnIndex(IS_UPLOAD));
					clsTumb.isUploading= cursor.getInt(cursor.getColumnIndex(IS_UPLOADING));
					clsTumb.isUploaded= cursor.getInt(cursor.getColumnIndex(IS_UPLOADED));
					clsTumb.date= cursor.getString(cursor.getColumnIndex(DATE_MEDIA));

					clsTumb.send_to_pacs = cursor.getString(cursor.getColumnIndex(SendToPACS));
					clsTumb.department = cursor.getString(cursor.getColumnIndex(Department));

					clsTumb.isSection = 0;
					clsPatient.listThumb.add(clsTumb);

					if (cursor.isLast()) {
						listPatient.add(clsPatient);						
					}
				}

				pId  = pIdDB;
			}while(cursor.moveToNext());				 
		}//end if cursor
		this.closeDataBase();
		return listPatient;
	}

	/**
	 * Lists every patient with the highest t_id first, each with media ordered by id descending;
	 * patients with no matching media are still listed.
	 */
	public ArrayList<ClassPatient> getFilesPatientDateWise(){
		this.openDatabase();
		ArrayList<ClassPatient> listPatient= new ArrayList<ClassPatient>();
		String queryPatient = "select * from tbl_patient ORDER BY " + T_ID + " DESC";

		Cursor cursor = myDataBase.rawQuery(queryPatient, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				ClassPatient clsPatient = new ClassPatient();		

				clsPatient.tId = cursor.getInt(cursor.getColumnIndex(T_ID));
				clsPatient.pId = cursor.getString(cursor.getColumnIndex(P_ID));
				clsPatient.pFName = cursor.getString(cursor.getColumnIndex(P_FNAME));
				clsPatient.pLName = cursor.getString(cursor.getColumnIndex(P_LNAME));
				clsPatient.dept = cursor.getString(cursor.getColumnIndex(DEPT));

				clsPatient.force_annotatio_text = cursor.getInt(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT));
				clsPatient.phone = cursor.getString(cursor.getColumnIndex(PHONE));
				clsPatient.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
				clsPatient.dob = cursor.getString(cursor.getColumnIndex(DOB));
				clsPatient.study_case_uid = cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID));
				clsPatient.date = cursor.getString(cursor.getColumnIndex(DATE_PATIENT));
				clsPatient.isCurrent= cursor.getInt(cursor.getColumnIndex(IS_CURRENT));
				clsPatient.expDate= cursor.getString(cursor.getColumnIndex(EXP_DATE));

				//getting files for perticular user
				String queryMedia = "select * from tbl_media_detail WHERE " + P_ID + "=? AND (" + ANNOTATION_TO + "='' or annotaion_to is null) order by "+ ID_MEDIA +" DESC";				
				Cursor cursorMedia = myDataBase.rawQuery(queryMedia, new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex(T_ID)))});
				if(cursorMedia!=null && cursorMedia.moveToFirst()){
					ArrayList<ClassThumb> listTumb = new ArrayList<ClassThumb>();
					do{
						ClassThumb clsTumb = new ClassThumb();
						clsTumb.id = cursorMedia.getInt(cursorMedia.getColumnIndex(ID_MEDIA));
						clsTumb.p_id = cursorMedia.getString(cursorMedia.getColumnIndex(P_ID));
						clsTumb.media_type = cursorMedia.getInt(cursorMedia.getColumnIndex(MEDIA_TYPE));
						clsTumb.media_path = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_PATH));
						clsTumb.thumb_path = cursorMedia.getString(cursorMedia.getColumnIndex(THUMB_PATH));
						clsTumb.media_note = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_NOTE));
						clsTumb.is_upload = cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOAD));
						clsTumb.isUploading= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADING));
						clsTumb.isUploaded= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADED));
						clsTumb.date= cursorMedia.getString(cursorMedia.getColumnIndex(DATE_MEDIA));
						clsTumb.annotation_to= cursorMedia.getString(cursorMedia.getColumnIndex(ANNOTATION_TO));

						clsTumb.send_to_pacs = cursorMedia.getString(cursorMedia.getColumnIndex(SendToPACS));
						clsTumb.department = cursorMedia.getString(cursorMedia.getColumnIndex(Department));

						clsTumb.isSection = 0;
						listTumb.add(clsTumb);
					}while(cursorMedia.moveToNext());
					cursorMedia.close();
					// Appends to the patient's existing listThumb rather than replacing it, unlike
					// getFilesPatientWise.
					clsPatient.listThumb.addAll(listTumb);
				}//end if cursorMedia

				listPatient.add(clsPatient);

			}while(cursor.moveToNext());

			cursor.close();			 
		}//end if cursor
		this.closeDataBase();
		return listPatient;
	}

	/**
	 * Same shape as getFilesPatientDateWise, but each patient's media are limited to rows marked
	 * for upload and not yet uploaded; every patient is listed even with none.
	 */
	public ArrayList<ClassPatient> getFilesPatientDateWiseForUpload(){
		this.openDatabase();
		ArrayList<ClassPatient> listPatient= new ArrayList<ClassPatient>();
		String queryPatient = "select * from tbl_patient ORDER BY " + T_ID + " DESC";

		Cursor cursor = myDataBase.rawQuery(queryPatient, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				ClassPatient clsPatient = new ClassPatient();		
				clsPatient.tId = cursor.getInt(cursor.getColumnIndex(T_ID));
				clsPatient.pId = cursor.getString(cursor.getColumnIndex(P_ID));
				clsPatient.pFName = cursor.getString(cursor.getColumnIndex(P_FNAME));
				clsPatient.pLName = cursor.getString(cursor.getColumnIndex(P_LNAME));
				clsPatient.dept = cursor.getString(cursor.getColumnIndex(DEPT));

				clsPatient.force_annotatio_text = cursor.getInt(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT));
				clsPatient.phone = cursor.getString(cursor.getColumnIndex(PHONE));
				clsPatient.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
				clsPatient.dob = cursor.getString(cursor.getColumnIndex(DOB));
				clsPatient.study_case_uid = cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID));
				clsPatient.date = cursor.getString(cursor.getColumnIndex(DATE_PATIENT));
				clsPatient.isCurrent= cursor.getInt(cursor.getColumnIndex(IS_CURRENT));

				//getting files for perticular user
				String queryMedia = "SELECT * FROM tbl_media_detail WHERE " + P_ID + "=? AND " + IS_UPLOAD + "=1 AND " + IS_UPLOADED + "=0 ORDER BY " + ID_MEDIA + " DESC";
				Cursor cursorMedia = myDataBase.rawQuery(queryMedia, new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex(T_ID)))});
				if(cursorMedia!=null && cursorMedia.moveToFirst()){
					ArrayList<ClassThumb> listTumb = new ArrayList<ClassThumb>();
					do{
						ClassThumb clsTumb = new ClassThumb();
						clsTumb.id = cursorMedia.getInt(cursorMedia.getColumnIndex(ID_MEDIA));
						clsTumb.p_id = cursorMedia.getString(cursorMedia.getColumnIndex(P_ID));
						clsTumb.media_type = cursorMedia.getInt(cursorMedia.getColumnIndex(MEDIA_TYPE));
						clsTumb.media_path = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_PATH));
						clsTumb.thumb_path = cursorMedia.getString(cursorMedia.getColumnIndex(THUMB_PATH));
						clsTumb.media_note = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_NOTE));
						clsTumb.is_upload = cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOAD));
						clsTumb.isUploading= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADING));
						clsTumb.isUploaded= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADED));
						clsTumb.date= cursorMedia.getString(cursorMedia.getColumnIndex(DATE_MEDIA));
						clsTumb.isSection = 0;

						clsTumb.send_to_pacs = cursorMedia.getString(cursorMedia.getColumnIndex(SendToPACS));
						clsTumb.department = cursorMedia.getString(cursorMedia.getColumnIndex(Department));

						listTumb.add(clsTumb);
					}while(cursorMedia.moveToNext());
					cursorMedia.close();
					clsPatient.listThumb.addAll(listTumb);
				}//end if cursorMedia

				listPatient.add(clsPatient);

			}while(cursor.moveToNext());

			cursor.close();			 
		}//end if cursor
		this.closeDataBase();
		return listPatient;
	}

	/**
	 * Returns patient fields only, newest DATE_PATIENT first, with no media attached and tId left
	 * unset.
	 */
	public ArrayList<ClassPatient> getAllPatientList(){
		this.openDatabase();
		ArrayList<ClassPatient> listPatient = new ArrayList<ClassPatient>();
		String queryPatient = "select * from tbl_patient ORDER BY " + DATE_PATIENT + " DESC";

		Cursor cursor = myDataBase.rawQuery(queryPatient, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				ClassPatient clsPatient = new ClassPatient();
				clsPatient.pId = cursor.getString(cursor.getColumnIndex(P_ID));
				clsPatient.pFName = cursor.getString(cursor.getColumnIndex(P_FNAME));
				clsPatient.pLName = cursor.getString(cursor.getColumnIndex(P_LNAME));
				clsPatient.dept = cursor.getString(cursor.getColumnIndex(DEPT));

				clsPatient.force_annotatio_text = cursor.getInt(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT));
				clsPatient.phone = cursor.getString(cursor.getColumnIndex(PHONE));
				clsPatient.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
				clsPatient.dob = cursor.getString(cursor.getColumnIndex(DOB));
				clsPatient.study_case_uid = cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID));
				clsPatient.date = cursor.getString(cursor.getColumnIndex(DATE_PATIENT));
				clsPatient.expDate = cursor.getString(cursor.getColumnIndex(EXP_DATE));
				clsPatient.isCurrent= cursor.getInt(cursor.getColumnIndex(IS_CURRENT));

				listPatient.add(clsPatient);
			}while(cursor.moveToNext());
			cursor.close();			 
		}//end if cursor
		this.closeDataBase();

		return listPatient;
	}

	/**
	 * Reads every patient, not only the current one, and keeps just those with at least one media
	 * row whose is_upload is 1, whether or not it is already uploaded.
	 */
	public ArrayList<ClassPatient> getFilesCurrentPatient(){
		this.openDatabase();
		ArrayList<ClassPatient> listPatient = new ArrayList<ClassPatient>();

		String queryPatient = "select * from tbl_patient";
		Log.v("getFilesCurrentPatient", "queryPatient: " + queryPatient);
		Cursor cursor = myDataBase.rawQuery(queryPatient, null);
		if(cursor!=null && cursor.moveToFirst()){
			do{
				ClassPatient clsPatient = new ClassPatient();
				clsPatient.tId = cursor.getInt(cursor.getColumnIndex(T_ID));
				clsPatient.pId = cursor.getString(cursor.getColumnIndex(P_ID));
				clsPatient.pFName = cursor.getString(cursor.getColumnIndex(P_FNAME));
				clsPatient.pLName = cursor.getString(cursor.getColumnIndex(P_LNAME));
				clsPatient.dept = cursor.getString(cursor.getColumnIndex(DEPT));

				clsPatient.force_annotatio_text = cursor.getInt(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT));
				clsPatient.phone = cursor.getString(cursor.getColumnIndex(PHONE));
				clsPatient.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
				clsPatient.dob = cursor.getString(cursor.getColumnIndex(DOB));
				clsPatient.study_case_uid = cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID));
				clsPatient.date = cursor.getString(cursor.getColumnIndex(DATE_PATIENT));
				clsPatient.isCurrent= cursor.getInt(cursor.getColumnIndex(IS_CURRENT));
				clsPatient.expDate = cursor.getString(cursor.getColumnIndex(EXP_DATE));

				//getting files for perticular user
				String queryMedia = "select * from tbl_media_detail where " + P_ID + "='" + clsPatient.tId + "' AND " + IS_UPLOAD + "=1 ORDER BY " + DATE_MEDIA + " DESC";
				Cursor cursorMedia = myDataBase.rawQuery(queryMedia, null);
				if(cursorMedia!=null && cursorMedia.moveToFirst()){
					ArrayList<ClassThumb> listTumb = new ArrayList<ClassThumb>();
					do{
						ClassThumb clsTumb = new ClassThumb();
						clsTumb.id = cursorMedia.getInt(cursorMedia.getColumnIndex(ID_MEDIA));
						clsTumb.p_id = cursorMedia.getString(cursorMedia.getColumnIndex(P_ID));
						clsTumb.media_type = cursorMedia.getInt(cursorMedia.getColumnIndex(MEDIA_TYPE));
						clsTumb.media_path = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_PATH));
						clsTumb.thumb_path = cursorMedia.getString(cursorMedia.getColumnIndex(THUMB_PATH));
						clsTumb.media_note = cursorMedia.getString(cursorMedia.getColumnIndex(MEDIA_NOTE));
						clsTumb.is_upload = cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOAD));
						clsTumb.isUploading= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADING));
						clsTumb.isUploaded= cursorMedia.getInt(cursorMedia.getColumnIndex(IS_UPLOADED));
						clsTumb.date= cursorMedia.getString(cursorMedia.getColumnIndex(DATE_MEDIA));
						clsTumb.isSection = 0;

						clsTumb.send_to_pacs = cursorMedia.getString(cursorMedia.getColumnIndex(SendToPACS));
						clsTumb.department = cursorMedia.getString(cursorMedia.getColumnIndex(Department));

						listTumb.add(clsTumb);
					}while(cursorMedia.moveToNext());
					cursorMedia.close();
					clsPatient.listThumb = listTumb;
					// A patient is added only inside this branch, so patients without marked media
					// are dropped from the result.
					listPatient.add(clsPatient);
				}// end if cursorMedia
			}while(cursor.moveToNext());
			cursor.close();
		}//end if cursor
		this.closeDataBase();

		return listPatient;
	}

	/**
	 * Walks every patient and calls deletePatient for each whose exp_date is not after today's
	 * date, both read with the same pattern.
	 */
	public void deleteExpiredFiles(){
		try{
			this.openDatabase();
			// Keeps this connection because deletePatient replaces myDataBase, so the walk's
			// cursor and connection are closed through this handle.
			SQLiteDatabase db = myDataBase;

			//delete expired records from Patient Table
			String query = "select * from tbl_patient";
			Cursor cursor = myDataBase.rawQuery(query, null);
			if(cursor!=null && cursor.moveToFirst()){
				do{
					String strExpDate = cursor.getString(cursor.getColumnIndex(EXP_DATE));
					SimpleDateFormat sdfmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
					// A null or malformed exp_date throws here, which ends the whole pass in the
					// catch block and leaves the later patients unchecked.
					Date expDate = sdfmt.parse(strExpDate);
					Date todayDate = sdfmt.parse(util.getTodayDate());

					// Equal or earlier means expired, so a patient whose exp_date matches today's
					// date to the second is deleted in this pass.
					if(expDate.equals(todayDate) || expDate.before(todayDate)){
						deletePatient(cursor.getInt(cursor.getColumnIndex(T_ID)));
					}
				}while(cursor.moveToNext());
			}
			// deletePatient leaves the field on its own closed connection, so this one is closed
			// through db.
			cursor.close();
			db.close();
		}catch(Exception e){
			e.printStackTrace();
			// Closes whichever connection myDataBase holds at the moment of the failure.
			this.closeDataBase();
		}
	}

	/**
	 * Returns one column of the first matching row as a string, or "" when no row matches; table
	 * and column names go into the SQL as written, and only id is bound.
	 */
	public String getData(String tableName, String returnValue, String key, String id){
		this.openDatabase();

		String query = "select " + returnValue + " from " + tableName + " where " + key + "=?";
		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(id)});
		String strValue = "";
		if(cursor != null && cursor.moveToFirst()){
			strValue = cursor.getString(cursor.getColumnIndex(returnValue));
		}
		this.closeDataBase();
		return strValue;
	}

	/**
	 * Returns the first matching row as a JSON object of media fields, or an empty object when
	 * nothing matches.
	 */
	public JSONObject getDataOfMedia(String tableName, String key, String id)
	{
		JSONObject jObjFiles = new JSONObject();
		try{
			this.openDatabase();
			String query = "select * from " + tableName + " where " + key + "=?";
			Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(id)});
			// A table lacking these media columns makes getColumnIndex return -1, the read throws,
			// and the caller gets the object with only the fields put before the failure.
			if(cursor != null && cursor.moveToFirst()){

				jObjFiles.put(ID_MEDIA, cursor.getString(cursor.getColumnIndex(ID_MEDIA)));
				jObjFiles.put(P_ID, cursor.getString(cursor.getColumnIndex(P_ID)));
				jObjFiles.put(MEDIA_TYPE, cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE)));
				jObjFiles.put(MEDIA_PATH, cursor.getString(cursor.getColumnIndex(MEDIA_PATH)));
				jObjFiles.put(THUMB_PATH, cursor.getString(cursor.getColumnIndex(THUMB_PATH)));
				jObjFiles.put(MEDIA_NOTE, cursor.getString(cursor.getColumnIndex(MEDIA_NOTE)));
				jObjFiles.put(IS_UPLOAD, cursor.getInt(cursor.getColumnIndex(IS_UPLOAD)));
				jObjFiles.put(IS_UPLOADING, cursor.getInt(cursor.getColumnIndex(IS_UPLOADING)));
				jObjFiles.put(IS_UPLOADED, cursor.getInt(cursor.getColumnIndex(IS_UPLOADED)));
				jObjFiles.put(DATE_MEDIA, cursor.getString(cursor.getColumnIndex(DATE_MEDIA)));

				jObjFiles.put(SendToPACS, cursor.getString(cursor.getColumnIndex(SendToPACS)));
				jObjFiles.put(Department, cursor.getString(cursor.getColumnIndex(Department)));
			}			
			this.closeDataBase();
		}catch(Exception e){
			e.printStackTrace();
		}		
		return jObjFiles;
	}


	/**
	 * get Files to Upload
	 * */
	public JSONArray getFilesForUpload(int lastMediaID, int limit)
	{
		JSONArray jArrayFiles = new JSONArray();
		try{
			this.openDatabase();
			String query = "";
			// Paging works by id: with limit 10 a first call with 0 might return ids 50 down to
			// 41, and the next call with 41 returns ids below 41.
			if (lastMediaID == 0)//media id is 0 for first request
			{
				query = "SELECT * FROM tbl_media_detail m INNER JOIN tbl_patient p ON m." + P_ID + "=p." + T_ID + " where m." + IS_UPLOAD + "=1 AND m." + IS_UPLOADED + "=0 AND m." + ID_MEDIA + " NOT IN (m." + MEDIA_NOTE + "==null AND length(m." + MEDIA_NOTE + ")=0 AND m." + MEDIA_TYPE + "=3 AND p." + FORCE_ANNOTATION_TEXT + "=1) ORDER BY m." + ID_MEDIA + " DESC LIMIT " + limit;
			}else
			{
				query = "SELECT * FROM tbl_media_detail m INNER JOIN tbl_patient p ON m." + P_ID + "=p." + T_ID + " where m." + IS_UPLOAD + "=1 AND m." + ID_MEDIA + "<" + lastMediaID + " AND m." + IS_UPLOADED + "=0 AND m." + ID_MEDIA + " NOT IN (m." + MEDIA_NOTE + "==null AND length(m." + MEDIA_NOTE + ")=0 AND m." + MEDIA_TYPE + "=3 AND p." + FORCE_ANNOTATION_TEXT + "=1) ORDER BY m." + ID_MEDIA + " DESC LIMIT " + limit;
			}
			Cursor cursor = myDataBase.rawQuery(query, null);
			if(cursor != null && cursor.moveToFirst()){
				do
				{
					JSONObject jObjFiles = new JSONObject();

					// Each object mixes patient columns and media columns from the joined row, so
					// both sets of keys appear side by side in one JSON object.
					jObjFiles.put(T_ID, cursor.getString(cursor.getColumnIndex(T_ID)));
					jObjFiles.put(P_ID, cursor.getString(cursor.getColumnIndex(P_ID)));
					jObjFiles.put(P_FNAME, cursor.getString(cursor.getColumnIndex(P_FNAME)));
					jObjFiles.put(P_LNAME, cursor.getString(cursor.getColumnIndex(P_LNAME)));
					jObjFiles.put(DEPT, cursor.getString(cursor.getColumnIndex(DEPT)));
					jObjFiles.put(FORCE_ANNOTATION_TEXT, cursor.getString(cursor.getColumnIndex(FORCE_ANNOTATION_TEXT)));
					jObjFiles.put(PHONE, cursor.getString(cursor.getColumnIndex(PHONE)));
					jObjFiles.put(ADDRESS, cursor.getString(cursor.getColumnIndex(ADDRESS)));
					jObjFiles.put(DOB, cursor.getString(cursor.getColumnIndex(DOB)));
					jObjFiles.put(STUDY_CASE_UID, cursor.getString(cursor.getColumnIndex(STUDY_CASE_UID)));
					jObjFiles.put(DATE_PATIENT, cursor.getString(cursor.getColumnIndex(DATE_PATIENT)));
					jObjFiles.put(IS_CURRENT, cursor.getString(cursor.getColumnIndex(IS_CURRENT)));
					jObjFiles.put(EXP_DATE, cursor.getString(cursor.getColumnIndex(EXP_DATE)));

					jObjFiles.put(ID_MEDIA, cursor.getString(cursor.getColumnIndex(ID_MEDIA)));
					jObjFiles.put(MEDIA_TYPE, cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE)));
					jObjFiles.put(MEDIA_PATH, cursor.getString(cursor.getColumnIndex(MEDIA_PATH)));
					jObjFiles.put(THUMB_PATH, cursor.getString(cursor.getColumnIndex(THUMB_PATH)));
					jObjFiles.put(MEDIA_NOTE, cursor.getString(cursor.getColumnIndex(MEDIA_NOTE)));
					jObjFiles.put(IS_UPLOAD, cursor.getInt(cursor.getColumnIndex(IS_UPLOAD)));					
					jObjFiles.put(DATE_MEDIA, cursor.getString(cursor.getColumnIndex(DATE_MEDIA)));
					jObjFiles.put(ANNOTATION_TO, cursor.getString(cursor.getColumnIndex(ANNOTATION_TO)));

					jObjFiles.put(SendToPACS, cursor.getString(cursor.getColumnIndex(SendToPACS)));
					jObjFiles.put(Department, cursor.getString(cursor.getColumnIndex(Department)));

					jArrayFiles.put(jObjFiles);
				}while(cursor.moveToNext());				
			}
			cursor.close();
			this.closeDataBase();		

		}catch(Exception e){
			e.printStackTrace();
		}		
		return jArrayFiles;
	}


	/**
	 * Returns the keyId value of the first row matching value, or "" when none matches; a matched
	 * row whose value is itself empty also returns "".
	 */
	public String checkDuplicattion(String tableName, String keyId, String value){
		String result = "";

		this.openDatabase();
		String query = "select * from " + tableName + " where " + keyId + "=?";
		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(value)});
		if(cursor != null && cursor.moveToFirst()){
			Log.v("checkDuplicattion", "Name Exist");
			result = cursor.getString(cursor.getColumnIndex(keyId));
			this.closeDataBase();
		}else{
			Log.v("checkDuplicattion", "");
			result = "";
			this.closeDataBase();
		}		
		return result;
	}

	/**
	 * True when any media row has is_uploading set to 1, whatever patient it belongs to.
	 */
	public boolean isAnyUploadingRunning(){
		boolean isRunning = false;

		this.openDatabase();
		String query = "select * from tbl_media_detail where " + IS_UPLOADING + "=1";
		Cursor cursor = myDataBase.rawQuery(query, null);
		if(cursor != null && cursor.getCount()>0){
			isRunning = true;
			this.closeDataBase();
		}else{
			isRunning = false;
			this.closeDataBase();
		}		
		return isRunning;
	}


	/**
	 * Collects media_path and annotaion_to for every media row with the given annotation_id; with
	 * no match the array is empty.
	 */
	public JSONArray getAudioNote(String annotaionId)
	{
		JSONArray jArray = new JSONArray();
		try{
			this.openDatabase();
			String query = "select * from tbl_media_detail where " + ANNOTATION_ID + "=?"; 
			Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(annotaionId)});
			if(cursor != null && cursor.moveToFirst()){
				do{
					JSONObject jObj = new JSONObject();

					jObj.put(MEDIA_PATH, cursor.getString(cursor.getColumnIndex(MEDIA_PATH)));
					jObj.put(ANNOTATION_TO, cursor.getString(cursor.getColumnIndex(ANNOTATION_TO)));

					jArray.put(jObj);
				}while(cursor.moveToNext());
				cursor.close();
				this.closeDataBase();
			}else{
				this.closeDataBase();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return jArray;
	}
}
