/*
 * onPreExecute shows the loader, doInBackground does the network work, and onPostExecute hides the
 * loader and hands the body back, so each execute produces exactly one setBackApiResponse. apiId
 * comes back unchanged, which lets one activity tell apart the calls it starts. Only params[1],
 * the URL, is read; the first parameter is not used.
 */
package com.dorridor.utils;

import android.os.AsyncTask;

import com.dorridor.GlobalActivtiy;
import com.dorridor.R;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts the pairs as a form to the URL and hands the response body to
 * activity.setBackApiResponse(body, apiId) on the main thread. Run it with ("POSTPAIR", url).
 * Offline, the body is the internet_not_available string and no request is made; an unknown host
 * gives Constants.UNKNOWNHOST_EXCEPTION, and any other failure "".
 */
public class HttpHelper extends AsyncTask<String, Void, String> {

	GlobalActivtiy activity;
	List<NameValuePair> pairs;
	int apiId;
	boolean showLoader;
	/**
	 * The activity's own loader field is not visible from this package, so the task shows a
	 * loader of the same kind on the activity.
	 */
	customLoaderDialog loader;

	public HttpHelper(GlobalActivtiy activity, String loaderText,
			List<NameValuePair> pairs, int apiId) {
		// This form always shows the loader.
		this(activity, loaderText, pairs, apiId, true);
	}

	/**
	 * customLoaderDialog's loader has no text, so loaderText is not shown.
	 */
	public HttpHelper(GlobalActivtiy activity, String loaderText,
			List<NameValuePair> pairs, int apiId, boolean showLoader) {
		this.activity = activity;
		this.pairs = pairs;
		this.apiId = apiId;
		this.showLoader = showLoader;
		loader = new customLoaderDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showLoader) {
			loader.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		if (!activity.globalfunction.isOnline()) {
			// The offline message comes back as the body itself, so the activity must compare the
			// body with this string to tell it apart from a server reply.
			return activity.getString(R.string.internet_not_available);
		}
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(params[1]);
			// The pairs go as a URL-encoded UTF-8 form, so a value a b is sent as a+b.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			// The body is returned whatever the HTTP status, so an error page reaches the activity
			// the same way as a normal reply.
			return EntityUtils.toString(response.getEntity());
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return Constants.UNKNOWNHOST_EXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (showLoader) {
			loader.hide();
		}
		activity.setBackApiResponse(result, apiId);
	}
}
