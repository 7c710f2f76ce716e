/*
 * Shows the deal popup that the notification built by NotiService opens. onCreate reads the Intent
 * extras into static fields, tints the buttons and background with the theme colours, starts the
 * product image download and posts a runnable that turns the screen flags and wake lock off after
 * ten seconds. onResume adds the screen-on and lock-screen window flags and acquires a full wake
 * lock, and onPause releases that lock. moreSpec switches the spec text between the plain features
 * and the HTML specifications.
 */
package com.cydetor.mehalarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class PopupActivity extends Activity {
	public final String TAG = getClass().getSimpleName();
	private PowerManager.WakeLock mWakeLock;
	private static final int WAKELOCK_TIMEOUT = 10 * 1000;

	// Set contents of PopupActivity with those values.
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

	/**
	 * Copied from the IS_WIFI extra; it is true only when NotiService had a connection and its
	 * fetch succeeded.
	 */
	private static boolean isNetwork = false;

	// Set as true if Features button is clicked. Set as false if More specs. is
	// clicked.
	private boolean isMoreSpec = false;

	@SuppressLint("RtlHardcoded")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noti_activity);

		Intent intent = getIntent();

		// NotiService puts IS_WIFI in the Intent in both of its branches, so a popup opened from
		// its notification always carries this extra.
		isNetwork = intent.getExtras().getBoolean(NotiService.IS_WIFI);

		// Empty contents
		if (!isNetwork) {
			setEmptyContents();
		} else {
			// The SPEC_URL extra holds the specifications already turned into HTML by styleText,
			// not a URL.
			specHtml = intent.getExtras().getString(NotiService.SPEC_URL);
			photoUrl = intent.getExtras().getString(NotiService.PHOTO_URL);
			backColor = intent.getExtras().getString(NotiService.BACK_COLOR);
			fontColor = intent.getExtras().getString(NotiService.FONT_COLOR);
			buttonColor = intent.getExtras().getString(
					NotiService.BUTTON_COLOR);
			buttonFontColor = intent.getExtras().getString(
					NotiService.BUTTON_FONT_COLOR);
			buttonDisabledColor = intent.getExtras().getString(
					NotiService.BUTTON_DISABLED_COLOR);
			buttonDisabledFontColor = intent.getExtras().getString(
					NotiService.BUTTON_DISABLED_FONT_COLOR);
			title = intent.getExtras().getString(NotiService.TITLE);
			othersPrice = intent.getExtras().getString(NotiService.OTHERS_PRICE);
			spec = intent.getExtras().getString(NotiService.SPEC);
			price = intent.getExtras().getString(NotiService.PRICE);

			new DownloadImageTask((ImageView) this
					.findViewById(R.id.productImage)).execute(photoUrl);

			Button bt = (Button) this.findViewById(R.id.buyIt);

			// NotiService replaces the price with "Sold out." when the deal has a soldOutAt value,
			// so this check picks the disabled styling for the Buy button.
			if (!price.contains("Sold out.")) {
				Drawable d = this.getResources().getDrawable(
						R.drawable.round_button);
				// MULTIPLY tints the round_button drawable, and parseColor needs a colour string
				// such as "#rrggbb" from the deal theme. The same drawable d backs both buttons,
				// so they share one tint.
				d.setColorFilter(Color.parseColor(buttonColor),
						PorterDuff.Mode.MULTIPLY);

				bt.setBackgroundDrawable(d);
				bt.setTextColor(Color.parseColor(buttonFontColor));
				bt.setText("Buy it.\n" + price);
				bt.setVisibility(View.VISIBLE);

				bt = (Button) this.findViewById(R.id.moreSpec);
				bt.setBackgroundDrawable(d);
				bt.setTextColor(Color.parseColor(buttonFontColor));
				bt.setVisibility(View.VISIBLE);
			} else {
				Drawable d2 = this.getResources().getDrawable(
						R.drawable.round_button);
				// getData sets buttonDisabledColor to the accent colour and both font colours to
				// the background colour, so both branches show the same colours.
				d2.setColorFilter(Color.parseColor(buttonDisabledColor),
						PorterDuff.Mode.MULTIPLY);

				bt.setBackgroundDrawable(d2);
				bt.setTextColor(Color.parseColor(buttonDisabledFontColor));
				bt.setText("Sold out.");
				bt.setVisibility(View.VISIBLE);

				Button bt1 = (Button) this.findViewById(R.id.moreSpec);
				bt1.setBackgroundDrawable(d2);
				bt1.setTextColor(Color.parseColor(buttonFontColor));
				bt1.setVisibility(View.VISIBLE);
			}

			LinearLayout bg = (LinearLayout) this
					.findViewById(R.id.background);
			bg.setBackgroundColor(Color.parseColor(backColor));

			TextView tv = (TextView) findViewById(R.id.othersPrice);
			tv.setText(othersPrice);
			tv.setTextColor(Color.parseColor(fontColor));
			tv.setVisibility(View.VISIBLE);

			tv = (TextView) findViewById(R.id.title);
			tv.setText(title);
			tv.setTextColor(Color.parseColor(fontColor));
			tv.setVisibility(View.VISIBLE);

			tv = (TextView) findViewById(R.id.spec);
			tv.setText(spec);
			tv.setTextColor(Color.parseColor(fontColor));
			tv.setVisibility(View.VISIBLE);
		}

		// Clear wakelock flag and wakelock after specific time
		Runnable releaseWakelock = new Runnable() {
			@Override
			public void run() {
				Log.d("timeout", "timeout!!!");
				// These calls undo the flags that onResume adds, so that after the timeout the
				// screen may turn off and the keyguard return.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				// onPause may already have released the lock before the timeout, so the isHeld
				// check keeps the lock from being released twice.
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		};

		// The Handler is made on the main thread here, so the runnable runs there after 10 * 1000
		// = 10,000 ms. It is posted only from onCreate, so a later onResume acquires the lock with
		// no new timeout.
		new Handler().postDelayed(releaseWakelock, WAKELOCK_TIMEOUT);

	}

	/**
	 * Set contents to empty when the user is not in a WiFi-connected state.
	 */
	public void setEmptyContents() {
		TextView tv = (TextView) findViewById(R.id.title);
		// Only the title is filled; the other views keep their layout defaults.
		tv.setText("No network connection");
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Close PopupActivity when close button is clicked.
	 * 
	 * @param v
	 *            close button
	 */
	public void close(View v) {
		finish();
	}
	
	/**
	 * Show more specifications of item.
	 * 
	 * @param v
	 *            More specs. button
	 */
	public void moreSpec(View v) {
		// isMoreSpec starts false for each instance, so the first click shows specHtml and the
		// second click goes back to the features text.
		isMoreSpec = !isMoreSpec;
		Button bt = (Button) this.findViewById(R.id.moreSpec);

		if(isMoreSpec){
			TextView tv = (TextView) findViewById(R.id.spec);
			// Html.fromHtml renders the bold, italic, link and line-break tags made by styleText.
			// LinkMovementMethod makes the links clickable.
			tv.setText(Html.fromHtml(specHtml));
			tv.setMovementMethod(LinkMovementMethod.getInstance());		
			bt.setText("Features.");
		}else{
			TextView tv = (TextView) findViewById(R.id.spec);
			tv.setText(spec);		
			bt.setText("More specs.");
		}
	}
	
	/**
	 * Open the Meh website.
	 * 
	 * @param v
	 *            go to Meh button
	 */
	public void goToMeh(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meh.com"));
		this.startActivity(intent);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Set the flag again when the activity starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
        // The wake lock is made once for each instance and reused, and acquire sets no timeout. It
        // stays held until onPause or the delayed runnable releases it.
        PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null) {
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Releasing on pause means the screen is no longer forced on while the popup is not in the
		// foreground.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	// Parse Image and set it as product image
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The dialog belongs to the activity; onPreExecute shows it and onPostExecute dismisses
		 * it.
		 */
		private ProgressDialog dialog = new ProgressDialog(PopupActivity.this);
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Please wait");
			dialog.show();
		}

		protected Bitmap doInBackground(String... urls) {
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
			// Returns null when the download or decoding fails, and setImageBitmap(null) then
			// leaves the image view empty.
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			bmImage.setImageBitmap(result);
		}
	}
}
