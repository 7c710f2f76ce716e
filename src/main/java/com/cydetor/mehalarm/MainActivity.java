/*
 * Hosts the alarm-mode chooser and an on-demand deal viewer. The radio buttons call setPopup,
 * setNoti, setOnlyNoti or disable. Each one cancels any alarm through AlarmManagerHelper,
 * schedules a new alarm for its mode (disable schedules none) and stores the mode under
 * SAVED_STAT. onResume reads the mode back through loadStat, rechecks the matching button and
 * applies the mode again. rightNow runs GetDataTask, which checks connectivity off the UI thread
 * and calls getData to fill the static deal fields; on the UI thread, setContents then passes
 * those fields to PopupActivity as extras.
 */
package com.cydetor.mehalarm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Static so that the static helpers can reach it; onCreate sets it, and loadStat and the mode
     * setters need it to be set first.
     */
    public static SharedPreferences sharedPref;
    /**
     * "-1" means that no value has been fetched yet; getData overwrites it.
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
    /**
     * Preference key for the chosen mode; AlarmManagerHelper reads the same key and constants.
     */
    final public static String SAVED_STAT = "Saved Status";
    final public static int SET_POPUP = 1;
    final public static int SET_NOTI = 2;
    final public static int SET_DISABLED = 3;
    final public static int SET_ONLYNOTI = 4;
    public static final String DEBUG = "MainActivity";
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = getApplicationContext();
        // Uses the same file name as AlarmManagerHelper, so both see the same saved mode.
        sharedPref = getSharedPreferences("com.cydetor.mehalarm.pref_file_key",MODE_PRIVATE);

        // Before API 14 the layout gets a white background and black text for the label and all
        // four radio buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findViewById(R.id.mainview).setBackgroundColor(Color.WHITE);
            TextView tv = (TextView) findViewById(R.id.choose_notimode);
            tv.setTextColor(Color.BLACK);
            RadioButton rb = (RadioButton) findViewById(R.id.setpopup);
            rb.setTextColor(Color.BLACK);
            rb = (RadioButton)findViewById(R.id.setnoti);
            rb.setTextColor(Color.BLACK);
            rb = (RadioButton)findViewById(R.id.setonlynoti);
            rb.setTextColor(Color.BLACK);
            rb = (RadioButton)findViewById(R.id.disable);
            rb.setTextColor(Color.BLACK);
        }
    }

    public void loadStat()
    {
        // Defaults to SET_DISABLED when nothing is saved; a value outside the four constants
        // matches no case and changes nothing.
        int savedStat = sharedPref.getInt(SAVED_STAT, SET_DISABLED);

        Log.d("load data",savedStat+"");

        RadioButton rb;
        switch(savedStat){
            case SET_POPUP:
                rb = (RadioButton)findViewById(R.id.setpopup);
                rb.setChecked(true);
                // Calling the setter applies the mode again, which reschedules the alarm from the
                // current time and rewrites the same value.
                setPopup(findViewById(android.R.id.content));
                break;
            case SET_NOTI:
                rb = (RadioButton)findViewById(R.id.setnoti);
                rb.setChecked(true);
                setNoti(findViewById(android.R.id.content));
                break;
            case SET_ONLYNOTI:
                rb = (RadioButton)findViewById(R.id.setonlynoti);
                rb.setChecked(true);
                setOnlyNoti(findViewById(android.R.id.content));
                break;
            case SET_DISABLED:
                rb = (RadioButton)findViewById(R.id.disable);
                rb.setChecked(true);
                disable(findViewById(android.R.id.content));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStat();
        Log.d(DEBUG,"LoadStat");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once.
     */
    public void rightNow(View v) {
        new GetDataTask().execute();
    }

    public void setPopup(View v){
        Log.d("","popup!!");

        // Cancelling before setting leaves only the alarm for the new mode.
        AlarmManagerHelper.cancelAlarm(this);
        AlarmManagerHelper.setAlarm(this, SET_POPUP);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SAVED_STAT,SET_POPUP);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public void setNoti(View v){
        Log.d("","noti!!");

        AlarmManagerHelper.cancelAlarm(this);
        AlarmManagerHelper.setAlarm(this, SET_NOTI);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SAVED_STAT,SET_NOTI);
        editor.commit();
    }

    public void setOnlyNoti(View v){
        Log.d("","only noti!!");

        AlarmManagerHelper.cancelAlarm(this);
        AlarmManagerHelper.setAlarm(this, SET_ONLYNOTI);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SAVED_STAT,SET_ONLYNOTI);
        editor.commit();
    }

    public void disable(View v){
        Log.d("","disabled!!");

        // No alarm is set, and the saved SET_DISABLED also stops AlarmManagerHelper.onReceive from
        // scheduling one.
        AlarmManagerHelper.cancelAlarm(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SAVED_STAT,SET_DISABLED);
        editor.commit();
    }

    public void about(View v){
        Intent intent = new Intent(this,AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Opens a chooser for apps that handle message/rfc822 and shows a toast when none is
     * installed.
     */
    public void sendEmail(View v){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@app.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        i.putExtra(Intent.EXTRA_TEXT   , "");
        try {
            startActivity(Intent.createChooser(i, "Choose your E-mail client"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No E-mail client found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the static deal fields to PopupActivity; with a false argument only the flag is sent.
     * The caller passes true when a network, mobile included, was connected and getData succeeded.
     */
    public void setContents(boolean isNetwork){
        Intent resultIntent = new Intent(this, PopupActivity.class);

        if(isNetwork){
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

            resultIntent.putExtra("iswifi",true);
        }
        else{
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.putExtra("iswifi",false);
        }
        // The activity is started through the application context, which has no task, so
        // FLAG_ACTIVITY_NEW_TASK is set in both branches.
        getApplication().startActivity(resultIntent);
    }

    /**
     * Performs one fetch. It shows a progress dialog, checks connectivity and downloads off the UI
     * thread, then opens PopupActivity and dismisses the dialog. The String result is unused;
     * state passes through isNetwork and the static fields.
     */
    public class GetDataTask extends AsyncTask<String, Void, String>
    {
        private ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes fields set in the
         * background step visible to the UI-thread callback.
         */
        private boolean isNetwork = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage("Please wait");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ConnectivityManager connManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mLTE = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Devices lacking a network type return null for it
            if ((mWifi != null && mWifi.isConnected())||(mLTE != null && mLTE.isConnected())){
                // getData fills the static fields; a failed fetch counts as no network, so no stale
                // or partial deal is shown.
                isNetwork = getData() != null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result){
            // Both branches open PopupActivity and differ only in the extras sent; the dialog is
            // dismissed only if it is still showing.
            if(isNetwork) {
                setContents(true);
                Log.d("NotiService", "getData end!");

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            else{
                setContents(false);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Fetches the current deal and stores it in static fields for setContents; returns the reply,
     * or null on any exception. Then fields already assigned keep their new values and the rest
     * keep earlier ones (initially "-1" or "").
     */
    public static String getData()
    {
        try {
            // The deal.api.url system property can override the endpoint; otherwise the built-in
            // URL is used.
            String url = System.getProperty("deal.api.url", "https://api.meh.com/1/current.json?apikey=YOUR_API_KEY");

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", USER_AGENT);

            // Reading the response code sends the request; an error status makes getInputStream
            // throw below, which reaches the catch and returns null.
            int responseCode = con.getResponseCode();
            System.out.println("\nSending 'GET' request to URL : " + url);
            System.out.println("Response Code : " + responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so the lines are joined without them; JSON parsing is
            // unaffected.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            con.disconnect();

            JSONObject jsonObj = new JSONObject(response.toString());
            // A missing key or a wrong type throws a JSONException here or further down, and the
            // catch at the end handles it.
            JSONObject deal = (JSONObject)jsonObj.get("deal");

            title = deal.getString("title");
            spec = deal.getString("features"); //sub title
            JSONArray items = (JSONArray)deal.get("items");
            // An empty items array throws here, so getData returns null.
            JSONObject itemsContent = (JSONObject)items.get(0);
            // Only the first item's price is shown; 24 becomes "$24" and 24.99 "$24.99".
            double amount = itemsContent.getDouble("price");
            price = amount == (long)amount ? "$"+(long)amount : String.format(Locale.US, "$%.2f", amount);
            photoUrl = itemsContent.getString("photo");
            specHtml = deal.getString("specifications");
            specHtml = styleText(specHtml);

            // "soldOutAt" is absent or null until the deal is sold out
            boolean isSoldOut = false;
            try {
                isSoldOut = !deal.isNull("soldOutAt");
            }catch(Exception ee){}

            if(isSoldOut){
                price = "Sold out.";
            }
            JSONObject theme = (JSONObject)deal.get("theme");
            buttonColor = theme.getString("accentColor");
            // Disabled buttons reuse the accent color, and button text uses the background color
            // in both states.
            buttonDisabledColor = buttonColor;
            backColor = theme.getString("backgroundColor");
            buttonFontColor = backColor;
            buttonDisabledFontColor = backColor;

            String foreground = theme.getString("foreground");

            // Any foreground value other than "dark" gives white text.
            if(foreground.equals("dark"))
                fontColor = "#000000";
            else
                fontColor = "#ffffff";

            // othersPrice is always sent empty.
            othersPrice = "";

            // Returns the raw body; GetDataTask only checks whether it is null.
            return response.toString();
        } catch (Exception ee) {
            System.out.println("error"+ee);
        }

        return null;
    }

    // Converts markdown-like bold, italic, links and newlines to HTML
    private static String styleText(String s)
    {
        // Bold pairs are replaced before single asterisks so that "**" is not read as two italic
        // markers; for example, "**a** *b*" becomes "<b>a</b> <i>b</i>". Each pass turns the next
        // two markers into an opening and a closing tag; with an odd count, the last marker
        // becomes only an opening tag.
        while(s.contains("**")){
            s = s.replaceFirst("\\*\\*", "<b>");
            s = s.replaceFirst("\\*\\*", "</b>");
        }

        while(s.contains("*")){
            s = s.replaceFirst("\\*","<i>");
            s = s.replaceFirst("\\*","</i>");
        }

        int linkStart, linkEnd, textStart;
        String url = "";

        // A link is "[text](url)"; any other "[" or "]" stays as it is.
        while((linkStart = s.indexOf("](")) >= 0 && (textStart = s.lastIndexOf("[",linkStart)) >= 0
                && (linkEnd = s.indexOf(")",linkStart)) >= 0){
            // For "see [x](u) now", linkStart is at "](", textStart at "[" and linkEnd at the
            // first ")" after it, which gives url "u".
            url = s.substring(linkStart+2,linkEnd);

            // Rebuilds the string as the prefix, an anchor around the link text and the rest from
            // "(" onward. The replace below then deletes every "(u)", leaving "see <a
            // href="u">x</a> now".
            s = s.substring(0,textStart)+"<a href=\""+url+"\">"+s.substring(textStart+1,linkStart)
                    +"</a>"+s.substring(linkStart+1);

            s = s.replace("("+url+")","");
        }

        // Every newline becomes "<br />".
        while(s.contains("\n")){
            s = s.replaceFirst("\n","<br />");
        }

        return s;
    }

    /**
     * Returns the charset parameter of the Content-Type, so "text/html; charset=UTF-8" gives
     * "UTF-8"; when there is none it returns "euc-kr".
     */
    private static String getEncodeType(HttpURLConnection huc)
    {
        String contentType = huc.getContentType();
        String charset;
        Pattern ptnCharset = Pattern.compile("charset\\=(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher mchCharset = ptnCharset.matcher(contentType);

        if (mchCharset.find()) {
            charset = mchCharset.group(1);
            Log.d("charset",charset);
        } else {
            charset = "euc-kr";
            Log.d("charset", "default!!!!");
        }

        Log.d("",charset);

        return charset;
    }

    /**
     * Returns the index just past the first regex match, or -1 when nothing matches; the pattern
     * is compiled on every call.
     */
    public static int regEndIndexOf(String motherString, String regString)
    {
        int res;
        Log.d("debug","start");
        Pattern pattern = Pattern.compile(regString);
        Matcher matcher = pattern.matcher(motherString);

        if (matcher.find()) {
            Log.d("debug","match found!");
            Log.d("debug",matcher.end()+"");
            res = matcher.end();
        }
        else{
            Log.d("debug","match not found!");
            res = -1;
        }

        return res;
    }

    /**
     * Runs the same search as regEndIndexOf but returns where the first match starts; the value
     * logged is still the end index.
     */
    public static int regStartIndexOf(String motherString, String regString)
    {
        int res;
        Log.d("debug","start");
        Pattern pattern = Pattern.compile(regString);
        Matcher matcher = pattern.matcher(motherString);

        if (matcher.find()) {
            Log.d("debug","match found!");
            Log.d("debug",matcher.end()+"");
            res = matcher.start();
        }
        else{
            Log.d("debug","match not found!");
            res = -1;
        }

        return res;
    }

    /**
     * Html.fromHtml strips tags and decodes entities, and each occurrence of the fixed marker
     * string then becomes a newline.
     */
    public static String HtmlParser(String origin)
    {
        String result = Html.fromHtml(origin).toString();
        result = result.replace("ycrap_cly","\n");

        return result;
    }

    /**
     * Strips only leading space characters, not tabs or other whitespace; "  a b" gives "a b" and
     * an all-space string gives "".
     */
    public static String removePreSpace(String origin)
    {
        while(true){
            if(origin.startsWith(" ")){
                origin = origin.substring(1);
            }
            else{
                break;
            }
        }

        return origin;
    }
}
