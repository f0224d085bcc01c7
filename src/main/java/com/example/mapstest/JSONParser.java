package com.example.mapstest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the backend: sends the params form-encoded (a POST in the body, a GET on the query
 * string) and returns the reply parsed as a JSONObject, or an empty one when there is no valid reply.
 */
public class JSONParser {

	private static final String TAG = "JSONParser";

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair param : params) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}

			HttpURLConnection connection;
			if (method.equals("POST")) {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			} else {
				connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder reply = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				reply.append(line).append('\n');
			reader.close();
			connection.disconnect();

			return new JSONObject(reply.toString());
		} catch (IOException e) {
			Log.e(TAG, "Request to " + url + " failed: " + e);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing the reply of " + url + ": " + e);
		}
		// an empty reply, so that the callers' reads fail with the JSONException they handle
		return new JSONObject();
	}
}
