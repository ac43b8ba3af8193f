/*
 * Uploads one media file to a server as a multipart POST on a background thread, records the
 * outcome in the local tbl_media_detail table, then starts the next pending uploads. Each running
 * task is kept in the shared MyApplication.LIST_ASYNC list, keyed by media id. onProgressUpdate
 * writes percentages into that list, and onPostExecute removes the task's entry and calls
 * uploadFiles. uploadFiles asks the database for files using MyApplication.LAST_MEDIA_ID, marks
 * each file as uploading and starts and registers a new task for it. Screens attached through the
 * setters are told when to refresh progress bars or buttons, and isTab picks whether the Context
 * or the GlobalActivtiy is used for toasts and new tasks.
 */
package com.dorridor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorridor.CustomMultiPartEntity;
import com.dorridor.GlobalActivtiy;
import com.dorridor.MyApplication;
import com.dorridor.R;
import com.dorridor.ThumbnailsScreenActivity;
import com.dorridor.UploadStatusActivity;
import com.dorridor.classes.ClassAsync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Type parameters: the inputs are the upload URL and the local file path, progress is an integer
 * percentage, and the result is the raw response body.
 */
public class UploadFileMultipart extends AsyncTask<String, Integer, String>
{
    /**
     * These pairs go into the URL query string, not the multipart body; only the file travels as a
     * part.
     */
    List<NameValuePair> objValuePair = null;
    /**
     * Set from the entity's content length before the request runs, so the progress listener
     * divides by the real size.
     */
    long totalSize;
    public ProgressBar progressbar;
    /**
     * Passed back to the thumbnail screen so it can update the layout for this study case once the
     * upload ends.
     */
    String studyCase = "";
    DatabaseHelper dbHelper;
    final SharedPreferences commonPref;
    GlobalActivtiy activty;
    Context context;
    SharedPreferences savedInfo;
    /**
     * Row id in tbl_media_detail; also the key used to find this task in LIST_ASYNC.
     */
    String mediaId = "";
    Util util;
    UploadStatusActivity uploadActivity = null;
    ThumbnailsScreenActivity thumbActivity = null;
    /**
     * Only the Context constructor reads this from default shared preferences; the GlobalActivtiy
     * constructor leaves it false.
     */
    boolean isTab = false;
    /**
     * Filled with a readable summary of URL and params when isTab is false.
     */
    String request = "";
    ExceptionHandler exceptionHandler;

    /**
     * Context variant: activty stays null, and isTab comes from the "isTab" preference with false
     * as the default.
     */
    public UploadFileMultipart(Context context_, List<NameValuePair> paramsList,
                               String mediaId, String studyCaseUID, ProgressBar progressBar)
    {
        this.objValuePair = paramsList;
        this.context = context_;
        this.progressbar = progressBar;
        this.mediaId = mediaId;
        this.studyCase = studyCaseUID;

        dbHelper = new DatabaseHelper(context);
        util = new Util(context);
        commonPref = context.getSharedPreferences("common_pref", Context.MODE_PRIVATE);
        savedInfo = PreferenceManager.getDefaultSharedPreferences(context);
        isTab = savedInfo.getBoolean("isTab", false);
    }

    /**
     * GlobalActivtiy variant: context stays null and isTab stays false, so toasts and chained
     * tasks always go through activty.
     */
    public UploadFileMultipart(GlobalActivtiy activty_, List<NameValuePair> paramsList,
                               String mediaId, String studyCaseUID, ProgressBar progressBar)
    {
        this.objValuePair = paramsList;
        this.activty = activty_;
        this.progressbar = progressBar;
        this.mediaId = mediaId;
        this.studyCase = studyCaseUID;

        dbHelper = new DatabaseHelper(activty);
        util = new Util(activty);
        commonPref = activty.getSharedPreferences("common_pref", Context.MODE_PRIVATE);
        exceptionHandler = new ExceptionHandler(activty);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String strResult = "";

        try {
            int i;
            String URL = params[0];
            if (!isTab) {
                request = "Request:\n---------------\n URL: " + URL + "\n Params: " + objValuePair.toString();
            }
            // In HTTP mode the URL is rebuilt from params[0] by util.getURLWithHttp before use.
            if (MyApplication.URL_TYPE == GlobalActivtiy.HTTP) {
                URL = util.getURLWithHttp(params[0]);
            }

            Log.v("UploadFile", "URL : " + URL);
            Log.v("UploadFile", "params : " + objValuePair.toString());

            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            String filePath = params[1];
            InputStream propInputStream = null;
            // Opening and closing the file at once throws FileNotFoundException before any request
            // if the path is missing, which ends in the "" result; an empty path skips this check.
            if (filePath.length() > 0) {
                propInputStream = new FileInputStream(filePath);
                propInputStream.close();
            }

            // Build the query string from the non-empty parameters
            String queryString = "";
            // Pairs with null or empty values are dropped; for example a="x", b="", c="y z" gives
            // "a=x&c=y+z", since URLEncoder turns spaces into "+".
            for (i = 0; i < objValuePair.size(); i++) {
                if (objValuePair.get(i).getValue() != null && objValuePair.get(i).getValue().length() > 0) {
                    if (i != objValuePair.size() - 1) {
                        queryString += objValuePair.get(i).getName() + "="
                                + URLEncoder.encode(objValuePair.get(i).getValue(), "UTF-8") + "&";
                    }
                    else {
                        queryString += objValuePair.get(i).getName() + "="
                                + URLEncoder.encode(objValuePair.get(i).getValue(), "UTF-8");
                    }
                }
            }

            // The "?" is added even when the query string is empty.
            HttpPost httpPost = new HttpPost(URL + "?" + queryString);

            // Multipart entity that reports upload progress as a percentage
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Runs while the entity is written; with totalSize 2,000,000 and num
                            // 500,000 this publishes 25, and the int cast truncates fractions.
                            publishProgress((int) ((num / (float) totalSize) * 100));
                        }
                    });
            // "fileToUpload" is the multipart field name, and the body reads the same path passed
            // in params[1].
            multipartContent.addPart("fileToUpload", new FileBody(
                    new File(filePath)));
            // Read after the part is added and before execute, so the listener divides by the full
            // entity size.
            totalSize = multipartContent.getContentLength();
            httpPost.setEntity(multipartContent);

            // Blocking call; allowed here because doInBackground runs off the UI thread.
            HttpResponse response = httpClient.execute(httpPost, localContext);
            Log.v("respons", response.toString());
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");

            String line = "";

            String NL = System.getProperty("line.separator");
            // Each line gets the platform separator appended, so a non-empty result ends with one.
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            strResult = sb.toString();

            Log.v("File Upload", "Response: Post " + strResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strResult;
    }
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        if (progressbar != null) {
            progressbar.setMax(100);
            progressbar.setProgress(values[0]);
        }

        setProgress(mediaId, values[0]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        try
        {
            //Get media detail
            JSONObject jObjMedia = dbHelper.getDataOfMedia("tbl_media_detail", "id", mediaId);
            if(jObjMedia != null && jObjMedia.length() > 0)
            {
                JSONObject jObjResponse = new JSONObject(result);
                // The server status is compared to "true" ignoring case. It picks the toast and
                // whether the database update below marks the file uploaded.
                if(jObjResponse.getString("Status").equalsIgnoreCase("true")) {
                    Toast tost;
                    if(!isTab){
                        tost = Toast.makeText(activty.getApplicationContext(), activty.getString(R.string.file_upload_success), Toast.LENGTH_SHORT);
                    }
                    else{
                        tost = Toast.makeText(context.getApplicationContext(), context.getString(R.string.file_upload_success), Toast.LENGTH_SHORT);
                    }
                    tost.setGravity(Gravity.CENTER, 0, 0);
                    tost.show();
                }
                else{
                    Toast tost;
                    if(!isTab){
                        tost = Toast.makeText(activty.getApplicationContext(), activty.getString(R.string.file_upload_fail), Toast.LENGTH_SHORT);
                    }
                    else{
                        tost = Toast.makeText(context.getApplicationContext(), context.getString(R.string.file_upload_fail), Toast.LENGTH_SHORT);
                    }
                    tost.setGravity(Gravity.CENTER, 0, 0);
                    tost.show();
                }

                ContentValues values = new ContentValues();
                // Stores 1 only when Status is "true" in any case, otherwise 0, and always clears
                // the uploading flag.
                values.put("is_uploaded", jObjResponse.getString("Status").equalsIgnoreCase("true") ? 1 : 0);
                values.put("is_uploading", 0);
                dbHelper.updateRecord(values, "tbl_media_detail", "id", mediaId);
                // The entry is removed before uploadFiles runs, because uploadFiles skips any id
                // still present in LIST_ASYNC.
                int position = getPositionOfAsync(mediaId);
                if (position != -1) {
                    MyApplication.LIST_ASYNC.remove(position);
                }

                if (thumbActivity != null) {
                    thumbActivity.setUploadedFileLayout(mediaId, studyCase);
                }
                // Continues the chain: each finished upload looks for and starts the next pending
                // files.
                uploadFiles();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a JSON parse error, shows the fail toast; the list cleanup,
            // the LAST_MEDIA_ID reset and the database flag reset below happen only when isTab is
            // false.
            e.printStackTrace();
            Toast tost;
            if(!isTab){
                tost = Toast.makeText(activty.getApplicationContext(), activty.getString(R.string.file_upload_fail), Toast.LENGTH_SHORT);
            }
            else{
                tost = Toast.makeText(context.getApplicationContext(), context.getString(R.string.file_upload_fail), Toast.LENGTH_SHORT);
            }
            tost.setGravity(Gravity.CENTER, 0, 0);
            tost.show();
            if(!isTab) {
                int position = getPositionOfAsync(mediaId);
                if (position != -1) {
                    MyApplication.LIST_ASYNC.remove(position);
                }
                MyApplication.LAST_MEDIA_ID = 0;
                ContentValues values = new ContentValues();
                values.put("is_uploaded", 0);
                values.put("is_uploading", 0);
                dbHelper.updateRecord(values, "tbl_media_detail", "id", mediaId);
            }
        }
    }
    /**
     * Lets a screen attach a bar after construction; chained tasks start with a null bar.
     */
    public void setProgressbar(ProgressBar progressBar){
        progressbar = progressBar;
    }

    /**
     * For each row from getFilesForUpload(LAST_MEDIA_ID, 1) not already in LIST_ASYNC, this marks the file as uploading,
     * starts a new task and registers it in LIST_ASYNC. When no rows come back, LAST_MEDIA_ID is
     * reset to 0 and the screens are notified.
     */
    public void uploadFiles(){
        try{

            //get files not yet uploaded
            JSONArray jArrayFiles = dbHelper.getFilesForUpload(MyApplication.LAST_MEDIA_ID, 1);

            if (jArrayFiles != null && jArrayFiles.length() > 0)
            {
                for(int i = 0; i < jArrayFiles.length(); i++)
                {
                    JSONObject jObjFiles = jArrayFiles.getJSONObject(i);
                    // A file still being sent (back at marker 0 the newest row can be one) is not started again.
                    if (getPositionOfAsync(jObjFiles.getString("id")) != -1) continue;
                    // Login detail and current location come from the "common_pref" store; the
                    // location becomes "lat,lng" text.
                    JSONObject jObjLoginDetail = PrefUtil.getLoginDetail(commonPref);
                    JSONObject jObjLoc = PrefUtil.getCurrentLocation(commonPref);
                    String latLng = jObjLoc.getString("loclat") + "," + jObjLoc.getString("loclng");
                    File fileToUpload = new File(jObjFiles.getString("media_path"));
                    int mediaType = jObjFiles.getInt("media_type");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("PatientID", jObjFiles.getString("p_id")));
                    nameValuePairs.add(new BasicNameValuePair("PatientFirstName", jObjFiles.getString("p_fname")));
                    nameValuePairs.add(new BasicNameValuePair("PatientLastName", jObjFiles.getString("p_lname")));
                    nameValuePairs.add(new BasicNameValuePair("StudyCase", jObjFiles.getString("study_case_uid")));
                    nameValuePairs.add(new BasicNameValuePair("StationIdentifier", util.getDeviceInfo()));
                    nameValuePairs.add(new BasicNameValuePair("UserName", jObjLoginDetail.getString("user")));
                    nameValuePairs.add(new BasicNameValuePair("DeviceUDID", util.getUUID()));
                    nameValuePairs.add(new BasicNameValuePair("Orientation", "portrait"));
                    nameValuePairs.add(new BasicNameValuePair("TimeTaken", jObjFiles.getString("date_media")));
                    nameValuePairs.add(new BasicNameValuePair("AnnotationText", jObjFiles.getString("media_note")));
                    nameValuePairs.add(new BasicNameValuePair("SendToPACS", jObjFiles.getString("send_to_pacs")));
                    nameValuePairs.add(new BasicNameValuePair("department", jObjFiles.getString("department")));
                    nameValuePairs.add(new BasicNameValuePair("GEOLatLong", latLng));
                    // Name and size are sent as query parameters; File.length() gives 0 for a path
                    // that does not exist.
                    nameValuePairs.add(new BasicNameValuePair("fileToUpload", fileToUpload.getName()));
                    nameValuePairs.add(new BasicNameValuePair("fileLength", fileToUpload.length() + ""));
                    nameValuePairs.add(new BasicNameValuePair("StripHeader", "true"));

                    // Media types other than the three listed get no contentType pair.
                    switch(mediaType){
                        case Constants.MEDIA_AUDIO:
                            nameValuePairs.add(new BasicNameValuePair("contentType", "audio/mpeg"));
                            break;
                        case Constants.MEDIA_VIDEO:
                            nameValuePairs.add(new BasicNameValuePair("contentType", "video/mp4"));
                            break;
                        case Constants.MEDIA_IMAGE:
                            nameValuePairs.add(new BasicNameValuePair("contentType", "image/jpg"));
                            break;
                    }
                    String id = jObjFiles.getString("id");
                    String studyUID = jObjFiles.getString("study_case_uid");
                    // Set file in upload mode
                    ContentValues values = new ContentValues();
                    values.put("is_uploading", 1);
                    // The row is flagged as uploading before its task starts; onPostExecute clears
                    // the flag again.
                    dbHelper.updateRecord(values, "tbl_media_detail", "id", id);

                    // Start long running operation in a background thread
                    UploadFileMultipart uploadFile;
                    // The new task keeps this task's mode, gets a null progress bar and no screen
                    // references, so its progress reaches screens only through LIST_ASYNC.
                    if(!isTab) {
                        uploadFile = new UploadFileMultipart(activty, nameValuePairs, id, studyUID, null);
                    }
                    else{
                        uploadFile = new UploadFileMultipart(context, nameValuePairs, id, studyUID, null);
                    }
                    // THREAD_POOL_EXECUTOR lets several uploads run at once instead of queuing on
                    // AsyncTask's default serial executor.
                    uploadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.UPLOAD_URL, fileToUpload.getAbsolutePath());

                    // Advances the shared marker to this row's id; the next getFilesForUpload call
                    // receives it.
                    MyApplication.LAST_MEDIA_ID = jObjFiles.getInt("id");
                    ClassAsync objAsync = new ClassAsync();
                    objAsync.mediaId = id;
                    objAsync.asyncTask = uploadFile;
                    // Registered right after start, so getPositionOfAsync and setProgress can find
                    // it by media id.
                    MyApplication.LIST_ASYNC.add(objAsync);

                    if(uploadActivity != null){
                        uploadActivity.setProgressbars();
                    }

                    if(thumbActivity != null){
                        thumbActivity.setProgressbars();
                    }
                }
            }
            else{
                // Null or empty result: the upload screen is notified, the marker goes back to 0,
                // and the thumbnail screen's upload button is refreshed.
                if(uploadActivity != null) {
                    uploadActivity.startUploading();
                }
                MyApplication.LAST_MEDIA_ID = 0;

                if(thumbActivity != null){
                    thumbActivity.setUploadButton();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of LIST_ASYNC comparing media ids without regard to case; returns the first
     * matching index, or -1 when none match.
     */
    public int getPositionOfAsync(String id){
        int position = -1;
        ClassAsync objAsync = null;
        for (int i = 0; i < MyApplication.LIST_ASYNC.size(); i++) {
            objAsync = MyApplication.LIST_ASYNC.get(i);
            if(objAsync.mediaId.equalsIgnoreCase(id))
            {
                position = i;
                break;
            }
        }
        return  position;
    }

    /**
     * Updates only the first matching entry; when no entry matches, nothing changes.
     */
    public void setProgress(String id, int progress){
        ClassAsync objAsync = null;
        for (int i = 0; i < MyApplication.LIST_ASYNC.size(); i++) {
            objAsync = MyApplication.LIST_ASYNC.get(i);
            if(objAsync.mediaId.equalsIgnoreCase(id))
            {
                objAsync.progress = progress;
                break;
            }
        }
    }

    /**
     * Attached screen is notified from uploadFiles to refresh its progress bars or start
     * uploading.
     */
    public void setUploadActivity(UploadStatusActivity activity){
        this.uploadActivity = activity;
    }

    /**
     * Attached screen gets uploaded-layout, progress-bar and upload-button callbacks.
     */
    public void setThumbnailActivity(ThumbnailsScreenActivity activity){
        this.thumbActivity = activity;
    }
}
