/*
 * Screen for checking a Vilnius transport card balance: the user types or scans a card number, and
 * checkCard checks its length and the network before starting CardBalanceTask. The task loads the
 * site's page, pulls a token from a form field, posts the card number and token, and turns the
 * JSON reply into HTML text. onPostExecute shows that text with a timestamp and saves the UID and
 * text to shared preferences, which onCreate reads back to show the last result on the next
 * launch. Views and the application context sit in static fields set in onCreate and used by the
 * static showCardData and by the task, so onCreate must run before either.
 */
package lt.meldevan.busai;

import app.actionbar.ActionBarHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import barcode.NegativeButtonListener;
import barcode.PositiveButtonListener;
import barcode.ScanIntegrator;
import barcode.ScanResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.meldevan.busaivilnius.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CardVilniusActivity extends Activity {
    /**
     * Static so that the static showCardData and the task reach the same views; each onCreate
     * overwrites them with the newest instance's views.
     */
    public static EditText cardUidField;
    public static Context appContext;
    public static TextView infoView;
    /**
     * Holds the saved card UID, the last result text, and an optional "card_site" address that the
     * task reads.
     */
    public SharedPreferences prefs;
    public static ViewGroup resultView;
    public final ActionBarHelper actionBar = new ActionBarHelper(this);

    /**
     * Replaces whatever resultView holds, whether an old result or the progress spinner, with one
     * inflated row whose text is the string parsed as HTML. It also hides the info text.
     */
    public static void showCardData(String results) {
        resultView.removeAllViews();
        infoView.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.card_list_item, resultView, false);
        TextView output = (TextView) parent.findViewById(R.id.results);
        output.setText(Html.fromHtml(results));
        resultView.addView(parent);
    }

    /**
     * The view is null when called after a scan, which skips hiding the keyboard.
     */
    public final void checkCard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        ViewGroup empty = (ViewGroup) findViewById(R.id.emptyLayout);
        // Moving focus to the empty layout takes it off the card field.
        empty.requestFocus();
        EditText uidField = (EditText) findViewById(R.id.card_uid);
        String cardUID = uidField.getText().toString();
        // Needs at least five characters: "1234" gets the too-short toast, while "12345" goes on
        // to the network check.
        if (cardUID.length() > 4) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo nwi = connectivityManager.getActiveNetworkInfo();
            // Counts as online only when there is active network info and it is connected; no
            // active network means the no-connection toast.
            boolean hasInternet = nwi != null && nwi.isConnectedOrConnecting()
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected();
            if (hasInternet) {
                // Each valid call starts a new task of its own.
                new CardBalanceTask().execute(cardUID);
            } else {
                Toast.makeText(getApplicationContext(), R.string.need_internet_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.card_no_too_short, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null for any other request code, so those results are ignored.
        ScanResult scanResult = null;
        // Request code used when starting the barcode scanner
        if (requestCode == 49374) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                int intentOrientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                // Integer.MIN_VALUE serves as the "extra missing" default and becomes a null
                // orientation.
                Integer orientation = intentOrientation == Integer.MIN_VALUE ? null : intentOrientation;
                String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                scanResult = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel);
            } else {
                // A cancelled scan gives null contents, which leave the field and its number as
                // they were.
                scanResult = new ScanResult(null, null, null, null, null);
            }
        }
        // Only a scan with contents fills the field and checks the card; passing null skips the
        // keyboard step in checkCard.
        if (scanResult != null && scanResult.contents != null) {
            cardUidField.setText(scanResult.contents);
            checkCard(null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.applyLanguage(this);
        setContentView(R.layout.card_vilnius);
        String title = getString(R.string.home_card_vilnius);
        this.actionBar.setupTitle(title, true);
        // Saved statically so showCardData and the task can inflate and build views without an
        // activity reference.
        appContext = getApplicationContext();
        // The barcode button builds a scanner intent, looks for an installed scanner app from the
        // integrator's target list, and either starts it for a result or shows a yes/no dialog.
        this.actionBar.addActionButton(R.drawable.ic_title_barcode, R.string.app_name, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ScanIntegrator integrator = new ScanIntegrator(CardVilniusActivity.this);
                integrator.title = CardVilniusActivity.this.getString(R.string.barcode_integrate_title);
                integrator.message = CardVilniusActivity.this.getString(R.string.barcode_integrate_message);
                integrator.buttonYes = CardVilniusActivity.this.getString(R.string.dialog_yes);
                integrator.buttonNo = CardVilniusActivity.this.getString(R.string.dialog_no);
                Collection<String> c = ScanIntegrator.ALL_FORMATS;
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addCategory("android.intent.category.DEFAULT");
                if (c != null) {
                    // Joins the formats with commas; for example "QR_CODE" and "EAN_13" become
                    // "QR_CODE,EAN_13".
                    StringBuilder scanFormats = new StringBuilder();
                    for (String format : c) {
                        if (scanFormats.length() > 0) {
                            scanFormats.append(',');
                        }
                        scanFormats.append(format);
                    }
                    intent.putExtra("SCAN_FORMATS", scanFormats.toString());
                }
                String targetAppPackage = null;
                // MATCH_DEFAULT_ONLY lists only activities that accept the intent with the DEFAULT
                // category added above.
                List<ResolveInfo> availables = integrator.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (availables != null) {
                    // The order of targetApplications decides the choice: the first package in
                    // that list that is installed wins, whatever order the resolver returns.
                    for (String avail : integrator.targetApplications) {
                        boolean found = false;
                        Iterator<ResolveInfo> iterator = availables.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            } else if (avail.equals(iterator.next().activityInfo.packageName)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            targetAppPackage = avail;
                            break;
                        }
                    }
                }
                // No listed scanner is installed, so the dialog is shown instead of starting an
                // activity.
                if (targetAppPackage == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(integrator.activity);
                    builder.setTitle(integrator.title);
                    builder.setMessage(integrator.message);
                    builder.setPositiveButton(integrator.buttonYes, new PositiveButtonListener(integrator));
                    builder.setNegativeButton(integrator.buttonNo, new NegativeButtonListener());
                    builder.show();
                } else {
                    // Setting the package sends the intent only to the chosen scanner.
                    intent.setPackage(targetAppPackage);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Each extra uses the putExtra overload that matches its runtime type, so the
                    // receiver reads a number or flag in its own type; any other type is sent as
                    // its toString text.
                    for (Map.Entry<String, Object> entry : integrator.moreExtras.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof Integer) {
                            intent.putExtra(key, (Integer) value);
                        } else if (value instanceof Long) {
                            intent.putExtra(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            intent.putExtra(key, (Boolean) value);
                        } else if (value instanceof Double) {
                            intent.putExtra(key, (Double) value);
                        } else if (value instanceof Float) {
                            intent.putExtra(key, (Float) value);
                        } else if (value instanceof Bundle) {
                            intent.putExtra(key, (Bundle) value);
                        } else {
                            intent.putExtra(key, value.toString());
                        }
                    }
                    // This request code must match the one onActivityResult checks, or the scan
                    // result is ignored.
                    integrator.activity.startActivityForResult(intent, 49374);
                }
                List<String> list = ScanIntegrator.KNOWN_TARGETS;
                if (list.isEmpty()) {
                    throw new IllegalArgumentException("No target applications");
                }
                integrator.targetApplications = list;
            }
        });
        resultView = (ViewGroup) findViewById(R.id.resultView);
        infoView = (TextView) findViewById(R.id.textInfo);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        cardUidField = (EditText) findViewById(R.id.card_uid);
        // An empty string means nothing is saved, so the field stays empty and no old result is
        // shown.
        String cardUID = this.prefs.getString("card_uid_vilnius", "");
        if (!cardUID.equals("")) {
            cardUidField.setText(cardUID);
            cardUidField.clearFocus();
            // The last result is restored only when a UID was saved as well.
            String balance = this.prefs.getString("card_data_vilnius", "");
            if (!balance.equals("")) {
                // Any failure in showing the saved text is ignored, and the screen opens without
                // it.
                try {
                    showCardData(balance);
                } catch (Exception e) {
                }
            }
        }
        cardUidField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView cardUidField, int actionId, KeyEvent event) {
                // Fires on the search or done action, or on Enter key-down; the matching key-up is
                // ignored, so one Enter press checks the card once.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    checkCard(cardUidField);
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        ((Button) findViewById(R.id.btn_check)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                checkCard(view);
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and show the spinner and then the
     * result; doInBackground does the two network requests between them.
     */
    public final class CardBalanceTask extends AsyncTask<String, Void, String> {
        /**
         * Written in the background from the execute argument and read in onPostExecute to save
         * the UID that was actually queried.
         */
        public String cardUID;

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the previous result until showCardData clears it.
            resultView.removeAllViews();

            RelativeLayout rl = new RelativeLayout(appContext);
            rl.setGravity(Gravity.CENTER);
            ProgressBar pb = new ProgressBar(appContext, null, android.R.attr.progressBarStyleLarge);
            rl.addView(pb);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            resultView.addView(rl, lp);
        }

        @Override
        public final String doInBackground(String... params) {
            // Only the first argument is used.
            cardUID = params[0];
            String output;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                // The "card_site" preference can replace the default address; it needs a trailing
                // slash because the path is appended to it directly.
                final String site = prefs.getString("card_site", "https://mano.vilniustransport.lt/");
                HttpGet getToken = new HttpGet(site);
                HttpResponse responseGet = httpClient.execute(getToken);
                String responseGetString = EntityUtils.toString(responseGet.getEntity());

                // Stays empty when no token input is found, and the post is still sent with the
                // empty value.
                String token = "";
                // Needs name before value inside the tag: <input type="hidden" name="token"
                // value="abc"> yields abc, but a tag with value before name does not match.
                Pattern pattern = Pattern.compile("<input[^>]*name=\"token\"[^>]*value=\"([^\"]*)\"", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(responseGetString);
                // Keeps the last match, so if several token inputs appear the final one is sent.
                while (matcher.find()) {
                    token = matcher.group(1);
                }

                HttpPost httpPost = new HttpPost(site + "lt/vilniecio-korteles-pildymas/" + "card_balance");
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                pairs.add(new BasicNameValuePair("card", cardUID));
                pairs.add(new BasicNameValuePair("token", token));
                httpPost.setEntity(new UrlEncodedFormEntity(pairs));
                HttpResponse responsePost = httpClient.execute(httpPost);
                String responsePostString = EntityUtils.toString(responsePost.getEntity());

                JSONObject jsonObject = new JSONObject(responsePostString);
                // On "ok", replace_with holds the result HTML; otherwise the message under
                // errors.card is shown. A missing key throws JSONException, which is handled
                // below.
                if (jsonObject.getString("status").equals("ok")) {
                    output = jsonObject.getString("replace_with");
                    // The non-greedy match removes each link with its text one at a time; since
                    // dot does not match newlines, a link that spans lines is kept.
                    output = output.replaceAll("<a(.*?)</a>", "");
                } else {
                    output = jsonObject.getJSONObject("errors").getString("card");
                }
            } catch (ClientProtocolException e) {
                // Errors become display text starting with "Klaida: " and are shown and saved
                // exactly like a result.
                output = "Klaida: " + e.toString();
            } catch (IOException e) {
                output = "Klaida: " + e.toString();
            } catch (JSONException e) {
                output = "Klaida: " + e.toString();
            }
            return output;
        }

        @Override
        public final void onPostExecute(String str) {
            // Timestamp with year, month, day and 24-hour time separated by spaces, formatted in
            // the device locale, appended on a new HTML line.
            String displayDate = new SimpleDateFormat("yyyy MM dd HH:mm", getResources().getConfiguration().locale).format(Calendar.getInstance().getTime());
            str = str + "<br>" + displayDate;
            showCardData(str);

            // Saved even when the text is an error, so the error becomes the result shown on the
            // next launch.
            SharedPreferences.Editor preference = prefs.edit();
            // The UID saved is the one the request was sent for, whatever the field holds now.
            preference.putString("card_uid_vilnius", cardUID);
            preference.putString("card_data_vilnius",  str);
            // commit writes to storage synchronously on the UI thread before returning.
            preference.commit();
        }
    }
}
