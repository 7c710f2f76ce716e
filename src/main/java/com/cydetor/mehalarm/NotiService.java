package com.cydetor.mehalarm;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotiService extends Service {
	public final String TAG = getClass().getSimpleName();
	private NotificationManager mNotificationManager;

	public static final int NOTI_ID = 123;

	public static final String SPEC_URL = "specUrl";
	public static final String PHOTO_URL = "photoUrl";
	public static final String BACK_COLOR = "backColor";
	public static final String FONT_COLOR = "fontColor";
	public static final String BUTTON_COLOR = "buttonColor";
	public static final String BUTTON_FONT_COLOR = "buttonFontColor";
	public static final String BUTTON_DISABLED_COLOR = "buttonDisabledColor";
	public static final String BUTTON_DISABLED_FONT_COLOR = "buttonDisabledFontColor";
	public static final String TITLE = "title";
	public static final String OTHERS_PRICE = "othersPrice";
	public static final String SPEC = "spec";
	public static final String PRICE = "price";
	public static final String IS_WIFI = "iswifi";

	private PowerManager.WakeLock mWakeLock; // 화면 wakeLock
	private static final int WAKELOCK_TIMEOUT = 10 * 1000; // wakeLock 타임아웃 설정

	private int notiMode; // 알람 모드
	
	private static final String USER_AGENT = "Mozilla/5.0"; // http 접속

	Bitmap photo;

	// getData()에서 채워지는 값들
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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("NotiService", "noti start");
		notiMode = intent.getIntExtra(AlarmManagerHelper.NOTI_MODE, -1);
		Log.d("NotiService", Integer.toString(notiMode));
		// Cancels the pending alarm and sets it again with the mode this start carried, so each
		// firing goes through AlarmManagerHelper with the same mode; -1 is passed on when no
		// "notimode" extra was sent.
		AlarmManagerHelper.cancelAlarm(this);
		AlarmManagerHelper.setAlarm(this, notiMode);
		// The fetch runs off the main thread. setContents is only reached from the tasks'
		// onPostExecute, on the main thread, after getData has run or been skipped.
		new GetDataTask().execute("https://meh.com");

		// 화면 깨우기
		PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		// The lock is created once per service instance and acquired only if not already held. It
		// has no timeout of its own; the runnable posted in setContents releases it
		// WAKELOCK_TIMEOUT (10 000 ms) after the notification is shown.
		if (mWakeLock == null) {
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		// With START_NOT_STICKY the system does not restart the service with a null intent, so
		// intent.getIntExtra above is always called on a real intent.
		return START_NOT_STICKY;
	}

	/**
	 * Notification과 toast 표시
	 * 
	 * @param isNetwork
	 *            whether a network was connected and the deal was read
	 */
	public void setContents(boolean isNetwork) {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Intent resultIntent = new Intent(this, PopupActivity.class);

		NotificationCompat.Builder mBuilder;
		if (isNetwork) {
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon).setContentTitle(title)
					.setContentText(price + " at Meh.")
					.setTicker(title + " " + price).setSound(alarmSound);

			// Pattern is {delay, vibrate} in ms: wait 1 s, then vibrate 1 s once.
			long[] vib = { 1000, 1000 };
			mBuilder.setVibrate(vib);

			// PopupActivity에서 Intent bundle로 받음
			resultIntent.putExtra(SPEC_URL, specHtml);
			resultIntent.putExtra(PHOTO_URL, photoUrl);
			resultIntent.putExtra(BACK_COLOR, backColor);
			resultIntent.putExtra(FONT_COLOR, fontColor);
			resultIntent.putExtra(BUTTON_COLOR, buttonColor);
			resultIntent.putExtra(BUTTON_FONT_COLOR, buttonFontColor);
			resultIntent.putExtra(BUTTON_DISABLED_COLOR, buttonDisabledColor);
			resultIntent.putExtra(BUTTON_DISABLED_FONT_COLOR,
					buttonDisabledFontColor);
			resultIntent.putExtra(TITLE, title);
			resultIntent.putExtra(OTHERS_PRICE, othersPrice);
			resultIntent.putExtra(SPEC, spec);
			resultIntent.putExtra(PRICE, price);
			resultIntent.putExtra(IS_WIFI, true);
		} else {
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle("No WiFi Connection")
					.setTicker("No WiFi Connection").setSound(alarmSound);

			long[] vib = { 1000, 1000 };
			mBuilder.setVibrate(vib);

			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.putExtra(IS_WIFI, false);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(PopupActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Fixed request code plus FLAG_UPDATE_CURRENT means each run replaces the extras of the
		// existing PendingIntent, so the popup opens with the latest deal, not an older one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0xAB,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// The same NOTI_ID replaces any earlier notification from this service instead of stacking
		// a new one.
		mNotificationManager.notify(NOTI_ID, mBuilder.build());
		Log.d("NotiService", "Noti!!");

		// 일정 시간 후에 wakeLock 해제하는 함수
		Runnable releaseWakelock = new Runnable() {
			@Override
			public void run() {
				Log.d("timeout", "timeout!!!");
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		};

		new Handler().postDelayed(releaseWakelock, WAKELOCK_TIMEOUT);

		// toast 표시
		Drawable d2 = this.getResources().getDrawable(R.drawable.round_button);

		if (isNetwork) {
			// Color.parseColor throws on an empty or malformed string; isNetwork is only true once
			// getData has filled buttonDisabledColor with a theme colour such as "#rrggbb".
			d2.setColorFilter(Color.parseColor(NotiService.buttonDisabledColor),
					PorterDuff.Mode.MULTIPLY);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.toast, null);

		TextView toastTextView = (TextView) layout
				.findViewById(R.id.toastContentsTitle);

		// 제목 표시
		if (isNetwork) {
			toastTextView.setText(title);
		} else {
			toastTextView.setText(R.string.no_wifi);
		}

		TextView toastContentsTextView = (TextView) layout
				.findViewById(R.id.toastContents);

		// 가격 표시
		if (isNetwork) {
			toastContentsTextView.setText(price);
		} else {
			toastContentsTextView.setText("");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			layout.setBackground(d2);
		} else {
			layout.setBackgroundDrawable(d2);
		}

		Log.d("NotiService", Integer.toString(notiMode));

		// notiMode가 2일 때만 toast를 화면에 표시
		if (notiMode == MainActivity.SET_NOTI) {
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.TOP, 0, 150);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}

		// The service stops right away. The delayed wake-lock release still runs, because it was
		// posted to this thread's Handler.
		stopSelf();
	}

	/**
	 * Must run off the main thread because it does network I/O. It fills the static fields in
	 * order and returns the reply. On any failure it prints the error and returns null, and
	 * fields not yet reached keep their previous values.
	 */
	public static String getData() {
		int responseCode = 0;
		try {
			// JSON file processing
			String url = System.getProperty("deal.api.url", "https://api.meh.com/1/current.json?apikey=YOUR_API_KEY");
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("User-Agent", USER_AGENT);

			responseCode = con.getResponseCode();
			System.out.println("\nSending 'GET' request to URL : " + url);
			System.out.println("Response Code : " + responseCode);

			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			con.disconnect();

			JSONObject jsonObj = new JSONObject(response.toString());
			JSONObject deal = (JSONObject) jsonObj.get("deal");

			title = deal.getString("title");
			spec = deal.getString("features");

			JSONArray items = (JSONArray) deal.get("items");
			JSONObject itemsContent = (JSONObject) items.get(0);

			// A whole price gives "$24", one with cents "$24.99".
			double amount = itemsContent.getDouble("price");
			price = amount == (long) amount ? "$" + (long) amount
					: String.format(Locale.US, "$%.2f", amount);
			photoUrl = itemsContent.getString("photo");
			specHtml = deal.getString("specifications");
			// The specifications are turned into HTML here so PopupActivity can render them with
			// Html.fromHtml.
			specHtml = styleText(specHtml);
			
			// soldOutAt 값이 있으면 품절
			boolean isSoldOut = false;
			// Only a present, non-null "soldOutAt" marks the deal as sold out.
			try {
				isSoldOut = !deal.isNull("soldOutAt");
			} catch (Exception e) {

			}

			if (isSoldOut)
				price = "Sold out.";

			JSONObject theme = (JSONObject) deal.get("theme");

			buttonColor = theme.getString("accentColor");
			buttonDisabledColor = buttonColor;

			backColor = theme.getString("backgroundColor");
			buttonFontColor = backColor;
			buttonDisabledFontColor = backColor;

			String foreground = theme.getString("foreground");

			// Only "dark" gives black text; any other value, including a missing variant, gives
			// white.
			if (foreground.equals("dark")) {
				fontColor = "#000000";
			} else {
				fontColor = "#ffffff";
			}

			othersPrice = "";
			return response.toString();

		} catch (Exception ee) {
			System.out.println("error" + ee);
		}

		return null;
	}

	/**
	 * Downloads the photo into the photo field, then shows the notification with the fetched
	 * data. A failed download leaves photo null, and setContents(true) still runs.
	 */
	private class DisplayNotiImageTask extends AsyncTask<String, Void, String> {
		ImageView bmImage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("NotiService", "getImage start!");
		}

		@Override
		protected String doInBackground(String... urls) {

			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			photo = bitmap;
			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			setContents(true);
			Log.d("NotiService", "getImage end!");
		}
	}

	public class GetDataTask extends AsyncTask<String, Void, String> {
		private boolean isNetwork = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mLTE = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Either connection counts as having a network; a device without one type gets null
			// for it. getData is only attempted then, and a failed fetch counts as no network.
			if ((mWifi != null && mWifi.isConnected()) || (mLTE != null && mLTE.isConnected())) {
				isNetwork = getData() != null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// isNetwork means a connection existed and getData succeeded, so the notification
			// never shows stale or partial static fields.
			if (isNetwork) {

				new DisplayNotiImageTask().execute(photoUrl);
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

	/**
	 * Order matters: "**" pairs must be converted before single "*", or each star of a pair would
	 * become <i>. Example: "**a** *b*\n[x](u)" becomes "<b>a</b> <i>b</i><br /><a
	 * href=\"u\">x</a>". A "[" or "]" that is not part of a "[text](url)" link stays as it is.
	 */
	private static String styleText(String text) {
		// markdown 형식의 굵게, 기울임, 링크, 줄바꿈을 HTML로 변환
		while (text.contains("**")) {
			text = text.replaceFirst("\\*\\*", "<b>");
			text = text.replaceFirst("\\*\\*", "</b>");
		}

		while (text.contains("*")) {
			text = text.replaceFirst("\\*", "<i>");
			text = text.replaceFirst("\\*", "</i>");
		}

		// 외부링크 연결
		String url = "";

		int linkStart, linkEnd, textStart;

		while ((linkStart = text.indexOf("](")) >= 0
				&& (textStart = text.lastIndexOf("[", linkStart)) >= 0
				&& (linkEnd = text.indexOf(")", linkStart)) >= 0) {
			url = text.substring(linkStart + 2, linkEnd);

			text = text.substring(0, textStart) + "<a href=\"" + url + "\">"
					+ text.substring(textStart + 1, linkStart) + "</a>" + text.substring(linkStart + 1);
			// Removes every "(url)" occurrence of this target, not only the first.
			text = text.replace("(" + url + ")", "");
		}

		while (text.contains("\n")) {
			text = text.replaceFirst("\n", "<br />");
		}
		return text;

	}

	/**
	 * Returns the charset named in Content-Type, e.g. "text/html; charset=UTF-8" gives "UTF-8". It
	 * falls back to "euc-kr" when none is given.
	 */
	private static String getEncodeType(HttpURLConnection huc) {
		String contentType = huc.getContentType();
		Pattern ptnCharset = Pattern.compile("charset\\=(\\S+)",
				Pattern.CASE_INSENSITIVE);
		Matcher mchCharset = ptnCharset.matcher(contentType);
		if (mchCharset.find()) {
			return mchCharset.group(1);
		} else {
			return "euc-kr";
		}
	}

	@SuppressWarnings("unused")
	public static int regEndIndexOf(String strSource, String strRegularExpress) {
		Pattern pattern = Pattern.compile(strRegularExpress);
		Matcher matcher = pattern.matcher(strSource);

		if (matcher.find()) {
			// matcher.start() = 검색된 스트링 시작 인덱스 위치
			// matcher.group().length() = 검색된스트링 길이
			return matcher.end();
		}
		return -1;
	}

	/**
	 * Strips HTML markup to plain text, then replaces each occurrence of the marker literal with a
	 * line break.
	 */
	public static String HtmlParser(String htmlStr) {
		htmlStr = Html.fromHtml(htmlStr).toString();
		htmlStr = htmlStr.replace("ycrap_cly", "\n");
		return htmlStr;
	}

	/**
	 * Removes only leading spaces. An empty or all-space string makes substring(0, 1) throw.
	 */
	public static String removePreSpace(String str) {
		while (str.substring(0, 1).equals(" ")) {
			str = str.substring(1);
		}
		return str;
	}

}
