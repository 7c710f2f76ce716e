/*
 * A started service that reschedules its alarm, fetches the current deal as JSON off the main
 * thread and opens a popup activity with the deal's text, price, photo and theme colors.
 * onStartCommand re-arms the alarm, starts GetDataTask and acquires a screen wake lock. The task
 * checks for a Wi-Fi or mobile connection, calls getData, then hands the outcome to setContents on
 * the main thread. getData writes the static fields that setContents copies into intent extras, so
 * getData must finish before setContents reads them. setContents then plays a notification,
 * schedules the wake lock release, starts the activity and stops the service.
 */
package com.cydetor.mehalarm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupService extends Service {
	public final String TAG = getClass().getSimpleName();
	
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Static, so values outlive a single service instance while the process lives; a complete
	 * getData run overwrites all twelve of these fields.
	 */
	private static String specHtml = "-1";
	private static String photoUrl = "-1";
	private static String backColor = "";
	private static String fontColor = "";
	private static String buttonColor = "";
	private static String buttonFontColor = "";
	private static String buttonDisabledColor = "";
	private static String buttonDisabledFontColor = "";
	private static String title = "";
	private static String othersPrice = "";
	private static String spec = "";
	private static String price = "";

	private PowerManager.WakeLock mWakeLock;
	/**
	 * Milliseconds, used as the postDelayed delay in setContents, so the screen stays on for about
	 * ten seconds after the popup opens.
	 */
	private static final int WAKELOCK_TIMEOUT = 10000;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The next alarm is set on every start, before the fetch, so scheduling does not depend on
		// whether the fetch succeeds.
		AlarmManagerHelper.cancelAlarm(this);
		AlarmManagerHelper.setAlarm(this, MainActivity.SET_POPUP);
		
		Log.d(toString(), "Popup Service start!");
		// doInBackground runs on a worker thread; onPostExecute, and so setContents, runs back on
		// the main thread.
		new GetDataTask().execute();
		
		
		//wakelock 취득
	    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    // The lock object is reused across starts of this instance, and acquire is skipped when it
	    // is already held, so repeated starts do not stack acquisitions. It has no timeout; only
	    // the delayed runnable in setContents releases it.
	    if(mWakeLock == null)
	    mWakeLock = pm.newWakeLock(
	    		(PowerManager.SCREEN_BRIGHT_WAKE_LOCK 
	    		| PowerManager.FULL_WAKE_LOCK 
	    		| PowerManager.ACQUIRE_CAUSES_WAKEUP), 
				TAG);
	    if(!mWakeLock.isHeld())
	    	mWakeLock.acquire();
	    
		// The system will not recreate the service after killing it; the alarm set above starts it
		// again instead.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}
	
	public void setContents(boolean isNetwork) {
		// Prepare intent which opens the popup activity

		Intent resultIntent = new Intent(getBaseContext(), PopupActivity.class);
		// The flag is true only when a connection existed and getData succeeded, so the activity
		// never gets previous, partial or initial values ("-1" for the URLs, "" elsewhere).
		if(isNetwork) {
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.putExtra("specUrl", specHtml);
			resultIntent.putExtra("photoUrl", photoUrl);
			resultIntent.putExtra("backColor", backColor);
			resultIntent.putExtra("fontColor", fontColor);
			resultIntent.putExtra("buttonColor", buttonColor);
			resultIntent.putExtra("buttonFontColor", buttonFontColor);
			resultIntent.putExtra("buttonDisabledColor", buttonDisabledColor);
			resultIntent.putExtra("buttonDisabledFontColor", buttonDisabledFontColor);
			resultIntent.putExtra("title", title);
			resultIntent.putExtra("othersPrice", othersPrice);
			resultIntent.putExtra("spec", spec);
			resultIntent.putExtra("price", price);
			resultIntent.putExtra("iswifi", true);
		} else {
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.putExtra("iswifi", false);
		}

		//WakeLock 해제해주는 시간
		Runnable task = new Runnable() {
			public void run() {
				Log.d("timeout", "timeout!!!");
				if(mWakeLock != null && mWakeLock.isHeld())
			        mWakeLock.release();
			}
		};
		// The Handler binds to the calling thread's looper, which is the main thread because
		// setContents is called from onPostExecute.
		new Handler().postDelayed(task, WAKELOCK_TIMEOUT);
		
		Uri notisound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);			
		// A fixed id makes each alert replace the previous one. The vibrate pattern means wait
		// 1000 ms, then vibrate 1000 ms.
		mNotificationManager.notify(99,
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.icon)
			    .setSound(notisound)
				.setVibrate(new long[] {1000, 1000})
			    .build()); 
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ACTIVITY_NEW_TASK, added in both branches, is required because the activity is
		// started from the Application context rather than from an activity.
		getApplication().startActivity(resultIntent);
		
		// The service lives for one fetch only and stops once the popup is launched.
		stopSelf();
	}	
	
	public static String getData(){
		try { 
			// The deal.api.url system property, when set, replaces the default endpoint.
			String url = System.getProperty("deal.api.url", "https://api.meh.com/1/current.json?apikey=YOUR_API_KEY");
	 
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
			con.setRequestMethod("GET");
	 
			//add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
	 
			// This call sends the request. For error codes, getInputStream below throws, so the
			// method ends in the catch block and returns null.
			int responseCode = con.getResponseCode();
	 
			// The API key is masked before logging: "apikey=abc&x=1" is printed as
			// "apikey=***&x=1".
			System.out.println("\nSending 'GET' request to URL : " + url.replaceAll("apikey=[^&]*", "apikey=***"));
			System.out.println("Response Code : " + responseCode);
	 
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
	 
			// readLine drops line breaks, so the joined body has none. JSON parsing does not need
			// them.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			con.disconnect();
	 
			JSONObject jsonObj = new JSONObject(response.toString());
			// Fields are assigned one by one, so an exception partway leaves a mix of new and old
			// values. The method then returns null, and the reply on success.
			JSONObject deal = (JSONObject) jsonObj.get("deal");
			title = deal.getString("title");
			spec = deal.getString("features");
			JSONArray items = (JSONArray) deal.get("items");
			// Only the first item is used for the price and photo.
			JSONObject itemsContent = (JSONObject) items.get(0);
			// A whole price gives "$12", one with cents "$12.50".
			double amount = itemsContent.getDouble("price");
			price = amount == (long) amount ? "$" + (long) amount : String.format(Locale.US, "$%.2f", amount);
			photoUrl = itemsContent.getString("photo");
			specHtml = deal.getString("specifications");
			specHtml = styleText(specHtml);
			//품절 분기
			boolean isSoldOut = false;
			try
			{
				// Only a present, non-null soldOutAt marks the deal sold out.
				isSoldOut = !deal.isNull("soldOutAt");
			} catch (Exception e1) {}
			if(isSoldOut)
				price = "Sold out.";
			JSONObject theme = (JSONObject) deal.get("theme");
			buttonColor = theme.getString("accentColor");
			// Enabled and disabled buttons share the accent color, and button text uses the
			// background color.
			buttonDisabledColor = buttonColor;
			backColor = theme.getString("backgroundColor");
			buttonFontColor = backColor;
			buttonDisabledFontColor = backColor;
			String foreground = theme.getString("foreground");
			// Only "dark" gives black text; any other value gives white.
			if(foreground.equals("dark"))
				fontColor = "#000000";
			else
				fontColor = "#ffffff";
			
			othersPrice = "";
			return response.toString();
		} catch (Exception ee) {
			System.out.println("error"+ee);
		}
		return null;
	}
	
	/**
	 * Converts simple markup to HTML. Pairs of "**" are handled before single "*" so that bold
	 * markers are not read as two italics: "**a** *b*\n" becomes "<b>a</b> <i>b</i><br />". A link
	 * is rewritten by keeping the text in place and then deleting "(url)": "see [x](u)" becomes
	 * "see <a href=\"u\">x</a>(u)", then "see <a href=\"u\">x</a>".
	 */
	private static String styleText(String s) {
		while(s.contains("**")) {
			s = s.replaceFirst("\\*\\*", "<b>");
			s = s.replaceFirst("\\*\\*", "</b>");
		}
		while(s.contains("*")) {
			s = s.replaceFirst("\\*", "<i>");
			s = s.replaceFirst("\\*", "</i>");
		}
		int linkStart, linkEnd, textStart;
		// A link is "[text](url)"; any other "[" or "]" stays as it is.
		while((linkStart = s.indexOf("](")) >= 0 && (textStart = s.lastIndexOf("[", linkStart)) >= 0
				&& (linkEnd = s.indexOf(")", linkStart)) >= 0) {
			String url = s.substring(linkStart+2, linkEnd);
			s = s.substring(0, textStart)+"<a href=\""+url+"\">"+s.substring(textStart+1, linkStart)
					+"</a>"+s.substring(linkStart+1);
			s = s.replace("("+url+")", "");
		}
		while(s.contains("\n")) {
			s = s.replaceFirst("\n", "<br />");
		}
		return s;
	}
	
	/**
	 * Takes the charset from the Content-Type header, falling back to "euc-kr" when none is given:
	 * "text/html; charset=UTF-8" gives "UTF-8".
	 */
	private static String getEncodeType(HttpURLConnection huc){
	 	  String contentType = huc.getContentType();
	 	  Pattern ptnCharset = Pattern.compile( "charset\\=(\\S+)",  Pattern.CASE_INSENSITIVE);
	 	  Matcher mchCharset = ptnCharset.matcher(contentType);
	 	  String sEncodeType = "";
	 	  if(mchCharset.find()) 
	 	    sEncodeType = mchCharset.group(1);
	 	  else
	 		sEncodeType = "euc-kr";
	
	 	  return sEncodeType;
	}
	
	/**
	 * Returns the index just past the first match, or -1 if there is none: ("abc123", "[0-9]+")
	 * gives 6.
	 */
	public static int regEndIndexOf(String motherString, String regString) {
		int m_idx = -1;
		Pattern pattern = Pattern.compile(regString);
		Matcher matcher = pattern.matcher(motherString);
		if (matcher.find()) {
		    m_idx = matcher.end();
		}
		
		return m_idx;
	}
	
	/**
	 * Html.fromHtml strips the tags; afterwards each occurrence of the literal marker is turned
	 * into a newline.
	 */
	public static String HtmlParser(String origin) {
		String result = Html.fromHtml(origin).toString();
		result = result.replace("ycrap_cly", "\n");
		
		return result;
	}
	
	/**
	 * Removes leading spaces only, not tabs: "  a" gives "a", and a string of only spaces gives
	 * "".
	 */
	public static String removePreSpace(String origin) {
		while(origin.length() > 0 && origin.substring(0, 1).equals(" ")) {
			origin = origin.substring(1);
		}
		return origin;
	}
	
	public class GetDataTask extends AsyncTask<String, Void, String> {
		private boolean isNetwork = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}

		@Override
		protected String doInBackground(String... arg0) {
			ConnectivityManager connManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo mLTE = connManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// Either a Wi-Fi or a mobile connection is enough. Each NetworkInfo is null-checked
			// because getNetworkInfo can return null for a type the device lacks.
			if((mWifi != null && mWifi.isConnected()) || (mLTE != null && mLTE.isConnected())) {
				// A failed fetch counts as no network, so no stale or partial deal is shown.
				isNetwork = getData() != null;
		    }

			// The result is unused; the outcome travels in isNetwork.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The activity is launched in both branches; with false it receives only iswifi=false.
			if(isNetwork) {
				setContents(true);
				Log.d("NotiService", "getData end!");
			} else {
				setContents(false);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
