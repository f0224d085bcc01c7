/*
 * Static helpers shared across the app. Every endpoint URL is built from one base address, which
 * is fixed when the class loads. needToUpdate and timeHideFriend compare two time strings in
 * "HH:mm:ss dd.MM.yyyy" form. They first pass each string through backwardsCompatibility, then
 * parse it and compare the absolute gap against a threshold. The rest are stand-alone helpers:
 * value conversions, toasts and dialogs, haversine distance, a running-service check, a SHA-512
 * hex digest, network checks and reverse geocoding.
 */
package com.example.mapstest;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.Toast;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utility {
	
		/**
		 * The base is read from the "backend.url" system property, with a built-in default; each
		 * URL below appends a script name to it.
		 */
		public final static String SERVER_URL =  System.getProperty("backend.url", "https://mapme.example/mapme/");

		public final static String TEST_URL = SERVER_URL + "test_2.php";
		public final static String LOGIN_URL = SERVER_URL + "login.php";		
		public final static String REGISTER_URL =  SERVER_URL + "register.php";
		public final static String RECOVER_URL = SERVER_URL + "recover_account.php";
		public final static String CHANGE_URL = SERVER_URL + "change_password.php";
		public final static String DELETE_URL = SERVER_URL + "delete_account.php";
		
		public final static String READ_PROFILE_URL = SERVER_URL + "read_my_profile.php";
		public final static String UPDATE_PROFILE_URL = SERVER_URL + "update_profile.php";		
		
		public final static String UPDATE_LOCATION_URL = SERVER_URL + "update_location.php";
		
		public final static String SEARCH_PERSON_URL = SERVER_URL + "friend_lookup.php";
		public final static String FRIEND_REQUEST_URL = SERVER_URL + "friend_request.php";
		public final static String ACCEPT_FRIEND_URL = SERVER_URL + "friend_accept.php";
		public final static String DENY_FRIEND_URL = SERVER_URL + "friend_deny.php";
		public final static String REMOVE_FRIEND_URL = SERVER_URL + "friend_remove.php";	
		
		public final static String READ_FRIENDS_PENDING_URL = SERVER_URL + "read_all_friends_pending.php";
		public final static String READ_FRIENDS_ACCEPTED_URL = SERVER_URL + "read_all_friends_accepted.php";
		
		public final static String INVITE_FRIEND_URL = SERVER_URL + "invite_friend.php";
		
		public final static String READ_FRIEND_HISTORY_URL = SERVER_URL + "read_all_freinds_history.php";
			
		public static String SHAHash;
		public final static double Radius = 6371;
		/**
		 * Chained millisecond units: one minute is 60,000, one hour is 3,600,000 and one day is
		 * 86,400,000.
		 */
		public static long secondsInMilli = 1000, minutesInMilli = secondsInMilli * 60, hoursInMilli = minutesInMilli * 60, 
				daysInMilli = hoursInMilli * 24;

		// convert a int to a boolean	
		public static boolean intToBool(int number) {
			boolean result;
			
			// Any positive value counts as true, for example 2 gives true; zero and negative
			// values give false.
			if (number <= 0)
				result = false;
			else
			 result = true;
			
			return result;
		}
		
		// convert a boolean to int
		public static int boolToInt(boolean boolean_value) {
			return boolean_value ? 1 : 0;
		}
		

		// convert a string with value 1 or 0 to a boolean
		public static boolean stringToBool(String number) {
			boolean result;
			
			// Only the exact strings "1" and "0" are accepted; "true" or " 1" throw, and a null
			// argument throws NullPointerException at equals.
			if (number.equals("1")) {
				result = true;
			} else if (number.equals("0")) {
				result = false;
			} else {
				throw new IllegalArgumentException(number + " is not a bool. Only 1 and 0 are.");
			}
			
			return result;
		}
		
		
		// convert a boolean to a string
		public static String boolToString(boolean boolean_value) {
			// Returns "true" or "false", not "1" or "0", so stringToBool rejects its output.
			return String.valueOf(boolean_value);
		}
		
		
		// Float to String
		public static String floatToString(float value) {
			return Float.toString(value);
		}
		
	    // String to Float
	    public static float stringToFloat(String value)
	    {
	    	// A non-numeric string throws NumberFormatException.
	    	return Float.valueOf(value);
	    }
		
	    
		// shows long message on screen
		public static void toast(String toast_text, Context app_context)
		{
			Toast.makeText(app_context, toast_text, Toast.LENGTH_LONG).show();
		}
		

	    // shows short message on screen
		public static void toast_s(String toast_text, Context app_context)
		{
			Toast.makeText(app_context, toast_text, Toast.LENGTH_SHORT).show();
		}
		
		// show an alert dialog
		public static void alert(Context app_context, String text)
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(app_context);
	    	
	    	// The dialog cannot be cancelled, so only OK closes it. The listener can stay empty
	    	// because a dialog button dismisses the dialog by itself.
	    	builder.setMessage(text)
	    	  .setCancelable(false)
	    	  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	      public void onClick(DialogInterface dialog, int id) {
	    	      }
	    	  });
	    	
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
		
		
		// show an alert dialog
		public static void alertDialogShow(Context app_context, String message) {
			
			final AlertDialog alertDialog = new AlertDialog.Builder(app_context).create();

			 // Setting Dialog Message
			 alertDialog.setMessage(message);
			
			 // Setting OK Button
			 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 alertDialog.dismiss();
						 }
					 }
			 );
			
			 // Showing Alert Message
			 alertDialog.show();
		}
		

	    // check the distance between two locations
	    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
	    	// a is the squared half-chord between the points, c is the angle between them in
	    	// radians, and the result uses the unit of Radius. Example: two points 1 degree of
	    	// latitude apart on one meridian give dLat = 0.017453, a = 7.615e-5, c = 0.017453, and
	    	// 6371 × c ≈ 111.19.
	    	double dLat = Math.toRadians(lat2 - lat1);
	    	double dLng = Math.toRadians(lng2 - lng1);
	    	double lat1R = Math.toRadians(lat1);
	    	double lat2R = Math.toRadians(lat2);
	    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	    			Math.sin(dLng/2) * Math.sin(dLng/2) * Math.cos(lat1R) * Math.cos(lat2R); 
	    	double c = 2 * Math.asin(Math.sqrt(a));
	    	return Radius * c;
	    }
	    
	    
	    // check if the email is in email format
	    public static boolean isEmailValid(CharSequence email)
	    {
	    	// The whole string must match, so leading or trailing spaces make it invalid.
	    	return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	    }
	    
	    
	    // returns true if val_1 is bigger than or equal to val_2
	    public static boolean difference(long val_1, long val_2)
	    {
	    	boolean result;
	    	
	    	// Equal values give true, so callers compute d1 - d2 = 0 for identical times.
	    	if (val_1 >= val_2)
	    		result = true; // val_1 is bigger;
	    	else
	    		result = false; // val_1 is smaller
	    	
	    	return result; 
	    }
	    
	    
	    // correct times for backwards compatibility
	    public static String backwardsCompatibility(String time)
	    {
	    	// Strings shorter than 5 characters, including an empty one, are replaced by a fixed
	    	// default time so that parsing still succeeds.
	    	if (time.length() < 5)
	    		time = "12:00:00 01.01.2000";
	    	
	    	String tmp = time;
	    	
	    	// A string of 5 to 17 characters, such as the form "HH:mm dd.MM.yyyy", gets ":00"
	    	// inserted after its first five characters and becomes "HH:mm:00 dd.MM.yyyy"; longer
	    	// strings pass through unchanged.
	    	if (time.length() < 18)
	    		tmp = time.substring(0, 5) + ":00" + time.substring(5, time.length());
	    	
	    	return tmp;
	    }
	    
	    
	    // check if data needs to be refreshed
	    @SuppressLint("SimpleDateFormat")
		public static boolean needToUpdate(String now, String last_update, int refresh_update)
	    {
		   	boolean result;
		   	
		   	// A missing last update always counts as due.
		   	if (last_update == null || last_update.isEmpty())
		   	{
		   		result = true;
		   	}
		   	else
		   	{	
		   		// if previous version didn't have seconds, to backwards compatibility
		   		String nowTime = Utility.backwardsCompatibility(now);
		   		String lastTime = Utility.backwardsCompatibility(last_update);
			   	
				// The same pattern that UpdateService's df formats with, so the strings it
				// produces parse here.
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
			  
				// parse both times
				Date d1 = null;
				Date d2 = null;
			  
				try {
					d1 = format.parse(nowTime);
					d2 = format.parse(lastTime);
				} catch (ParseException e) {
					e.printStackTrace();
					// a time that can't be read counts as no update at all
					return true;
				}
			  
				long diff;
				boolean nowBigger;
				// The gap is taken as an absolute value, so a last_update later than now is
				// measured the same way.
				nowBigger = difference(d1.getTime(),d2.getTime());
			  
				if (nowBigger)
					diff = d1.getTime() - d2.getTime();
				else
					diff = d2.getTime() - d1.getTime();
			  
				// difference between update in minutes
				long diffMinutes = diff / minutesInMilli;
			  
				// A refresh_update of 0 or less makes every call true.
				result = diffMinutes >= refresh_update;
		   	} 
			return result;
	    }
	    
	    
	    
	    // check if the friend's time is within the given time span from now
	    @SuppressLint("SimpleDateFormat")
		public static boolean timeHideFriend(String now, String friend_time, int difference_day, int difference_hour, int difference_minute) {
	    	
	    	// if previous version didn't have seconds, to backwards compatibility
	    	String nowTime = Utility.backwardsCompatibility(now);
	    	String friendTime = Utility.backwardsCompatibility(friend_time);
	    	
	    	boolean result;
	    	
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
		  
			// parse both times
			Date d1 = null;
			Date d2 = null;
		  
			try {
				d1 = format.parse(nowTime);
				d2 = format.parse(friendTime);
			} catch (ParseException e) {
				e.printStackTrace();
				// a time that can't be read counts as an old one
				return false;
			}

			// difference in milliseconds
			long diff_2 = difference_day * daysInMilli + difference_hour * hoursInMilli + difference_minute * minutesInMilli;
	    	
			long diff;
			
			boolean nowBigger;
			nowBigger = difference(d1.getTime(),d2.getTime());
		  
			if (nowBigger)
				diff = d1.getTime() - d2.getTime();
			else
				diff = d2.getTime() - d1.getTime();
		  
			// The comparison is strict: a gap exactly equal to the span gives false.
			result = diff_2 > diff;
			
			return result;
	    }
	    
	    
	    
	    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
	        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        // Integer.MAX_VALUE asks for every running service, and each one is matched on its
	        // fully qualified class name.
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (serviceClass.getName().equals(service.service.getClassName())) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    
	    
	    public static void checkService(Context context)
	    {
		    if (Utility.isMyServiceRunning(UpdateService.class, context )) {
		        Utility.toast_s("Update service is running", context);
		    } else {
		        Utility.toast_s("Update service is NOT running", context);
		    }
	    }
	    
	    
	    
	    // SHA 512 hash code
	    
	    public static String computeSHAHash(String password)
	    {
	    	
	        MessageDigest mdSha512;
			
	    	try {
				// If the algorithm is unavailable, the checked exception is rethrown as an
				// unchecked RuntimeException.
				mdSha512 = MessageDigest.getInstance("SHA-512");
		        
				// getBytes uses the platform's default charset, so the digest of non-ASCII
				// passwords depends on that charset.
				mdSha512.update(password.getBytes());
		        StringBuffer sb = new StringBuffer();
		        byte[] byteData = mdSha512.digest();
		                for (int i = 0; i < byteData.length; i++){
		                        // Adding 0x100 and dropping the first digit keeps exactly two hex
		                        // digits per byte: 0x0A gives 266, written "10a", which becomes
		                        // "0a". 64 bytes give 128 characters.
		                        sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		                }		                
				return sb.toString();
				
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} 
	    }
	    
	    
	    
	    
    	// check if we have network coverage
	    public static boolean isNetworkAvailable(Context context) {
	        ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        // getActiveNetworkInfo returns null when there is no active network, which counts as
	        // unavailable.
	        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    }
	    
	    
	    public static Boolean isWifiConnected(Context context) {
		    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // Only the Wi-Fi network type is checked; mobile data gives false.
		    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		    if (mWifi != null && mWifi.isConnected()) {
		        return true;
		    }
		    return false;
		}
	    
	    // get address name from location
	    public static Address getAddressForLocation(Context context, Location location) throws IOException {
	        Address address = null;
	        // A null location returns null without a geocoder lookup. Geocoder IOExceptions reach
	        // the caller.
	        if (location != null) {
	            double lat = location.getLatitude();
	            double lng = location.getLongitude();
	            int maxResults = 1;
	            Geocoder gc = new Geocoder(context, Locale.getDefault());
	            List<Address> addresses = gc.getFromLocation(lat, lng, maxResults);
	            // With maxResults 1, an empty result list leaves address null.
	            if (addresses.size() == 1) {
	                address = addresses.get(0);
	            }
	        }
	        return address;
	    }

	    
}
