/*
 * Runs the login screen: five one-character fields form a code, and once the code is complete the
 * activity checks the network and chains three asynchronous requests. The first sends the code
 * and, on a valid session, yields username, password, site and cookie id. The second downloads a
 * zip whose entries saveConfiguration unpacks into files/configuration. The third fetches server
 * entries, saves the credentials into the "settings" preferences and opens TwoActivity with the
 * first entry. ispbActive records whether the connecting view is showing; it is saved across
 * recreation and applied in onResume, and each failure starts a fresh StartActivity with a toast.
 */
package com.normeria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.normeria.pty.ltd.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The activity is the TextWatcher for all five code fields, so one afterTextChanged handles edits
 * in any of them.
 */
public class StartActivity extends Activity implements TextWatcher {

    /**
     * One character per field is expected: focus moves on when a field reaches length 1, and the
     * code is the five texts joined in order.
     */
    EditText editText0;
    EditText editText1;
    EditText editText2;
    EditText editText3;
    EditText editText4;
    TextView conect;
    TextView tv1;
    TextView tv2;
    TextView tv3;
    LinearLayout linearLayout;
    ImageView imagekey;
    Context ctx; // create Context field
    ProgressBar pbConnect;
    /**
     * True from the moment a full code is entered until a request's failure callback resets it;
     * while true, onResume shows the progress views instead of the input.
     */
    boolean ispbActive;
    String enter;
    /**
     * Absolute path of the app's files directory, set in onCreate and used by openFile.
     */
    String rootDir;
    SharedPreferences mSettings;

    /**
     * Login request URL built from the code; kept in the saved instance state.
     */
    String sendEnter;
    String et0, et1, et2, et3, et4;
    /**
     * Filled by the request callbacks: name, pass, site and cookie_id come from the login reply,
     * and the rest come from the chosen server entry.
     */
    String name, pass, site, cookie_id, address, port, country, status, proto;


    /**
     * Fixed pages that click opens in WebActivity, passed as the "url2" extra.
     */
    public static final String CONTACTS = "http://www.yandex.ru";
    public static final String TERMS_AND_CONDITIONS = "https://www.google.ru/";
    /**
     * Same folder that saveConfiguration unpacks into and that Connecting writes its files to.
     */
    public static final String CONFIGURATION_DIR = "/configuration/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After recreation the saved flag and URL come back so onResume can restore the connecting
        // view; a fresh start begins with the input shown.
        if (savedInstanceState != null) {
            sendEnter = savedInstanceState.getString("sendEnter");
            ispbActive = savedInstanceState.getBoolean("ispbActive");
            Log.e("ispbActive", "onCreate savedInstanceState != null " + ispbActive);
        } else {
            ispbActive = false;
            Log.e("ispbActive", "onCreate savedInstanceState == null " + ispbActive);
        }

        editText0 = (EditText) findViewById(R.id.ed0);
        editText1 = (EditText) findViewById(R.id.ed1);
        editText2 = (EditText) findViewById(R.id.ed2);
        editText3 = (EditText) findViewById(R.id.ed3);
        editText4 = (EditText) findViewById(R.id.ed4);

        // The same listener object is added to every field, and it does not check which one
        // changed.
        editText0.addTextChangedListener(this);
        editText1.addTextChangedListener(this);
        editText2.addTextChangedListener(this);
        editText3.addTextChangedListener(this);
        editText4.addTextChangedListener(this);

        imagekey = (ImageView) findViewById(R.id.imagekey);
        tv1 = (TextView) findViewById(R.id.textView1);
        tv2 = (TextView) findViewById(R.id.textVie2);
        tv3 = (TextView) findViewById(R.id.textVie3);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        conect = (TextView) findViewById(R.id.conectt);
        pbConnect = (ProgressBar) findViewById(R.id.pbConnect);

        // Same "settings" file that Connecting reads the credentials from.
        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // init context ctx
        ctx = this;
        rootDir = ctx.getFilesDir().getAbsolutePath();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreation while a request is running restores the progress view through
        // onCreate and onResume.
        outState.putBoolean("ispbActive", ispbActive);
        Log.e("ispbActive", "onSaveInstanceState " + ispbActive);
        outState.putString("sendEnter", sendEnter);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void hideKeyboard() {
        // Only a focused view has a window token to hide the keyboard from; with no focus nothing
        // happens.
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void afterTextChanged(Editable s) {

        // The four checks run in order and each can move focus further, so the last one that holds
        // wins: with fields 0 to 2 filled, focus goes to 1, then 2, then 3, ending on editText3.
        // The single & evaluates every operand, which gives the same result here as &&.
        if (editText0.length() == 1) {
            editText1.requestFocus();

        }
        if (editText0.length() == 1 & editText1.length() == 1) {
            editText2.requestFocus();

        }
        if (editText0.length() == 1 & editText1.length() == 1 & editText2.length() == 1) {
            editText3.requestFocus();

        }
        if (editText0.length() == 1 & editText1.length() == 1 & editText2.length() == 1 & editText3.length() == 1) {
            editText4.requestFocus();

        }


        et0 = editText0.getText().toString();
        et1 = editText1.getText().toString();
        et2 = editText2.getText().toString();
        et3 = editText3.getText().toString();
        et4 = editText4.getText().toString();

        // The request fires when the joined length is exactly 5, i.e. all five fields hold one
        // character each; an edit that keeps the total at 5 fires it again.
        enter = et0 + et1 + et2 + et3 + et4;
        Log.e("TextWatcherTest", "afterTextChanged:\t" + enter.length());

        if (enter.length() == 5) {
            // Only reads ca.crt and logs its contents; nothing here uses the text.
            openFile("ca.crt");
            hideKeyboard();

            tv1.setVisibility(View.INVISIBLE); //set invisible text
            tv2.setVisibility(View.INVISIBLE);
            tv3.setVisibility(View.INVISIBLE);
            imagekey.setVisibility(View.INVISIBLE);
            linearLayout.setVisibility(View.GONE);
            conect.setVisibility(View.VISIBLE);//set visible Connecting
            pbConnect.setVisibility(View.VISIBLE); //set visible Connecting
            // Set before the network check and request, so a recreation during the request still
            // shows the progress view.
            ispbActive = true;
            Log.e("ispbActive", "afterTextChanged " + ispbActive);


            ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nf = cn.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no active network, so the null test
            // comes first.
            if (nf != null && nf.isConnected() == true) {
                sendEnter = getResources().getString(R.string.sendEnter);
                // The resource is a format string, and the code is its only argument.
                sendEnter = String.format(sendEnter, enter);

                AsyncHttpClient client = new AsyncHttpClient();
                client.get(sendEnter, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.d("onSuccess", "onSuccess");
                        try {
                            // The response is expected as {"data":{"session":...}}. A parse or
                            // missing-key exception is handled as a failed request.
                            JSONObject jsonObj = new JSONObject(new String(response, "UTF-8"));
                            String session = jsonObj.getJSONObject("data").getString("session");

                            // A session of "invalid" starts a new StartActivity and shows a toast;
                            // any other value is treated as a valid login.
                            if (session.equals("invalid")) {
                                Log.e("invalid", "e = ");
                                Intent intent = new Intent(ctx, StartActivity.class);
                                startActivity(intent);
                                Toast.makeText(ctx, "Password incorrect", Toast.LENGTH_LONG).show();
                            } else {
                                Log.e("onSuccess", "session valid");
// Get infomation from server json:
                                name = jsonObj.getJSONObject("data").getString("un");
                                pass = jsonObj.getJSONObject("data").getString("ps");
                                site = jsonObj.getJSONObject("data").getString("site_access");
                                cookie_id = jsonObj.getJSONObject("data").getString("cookie_id");

//Download Certificate.zip and save to directory configurations
                                String downloadLink = getResources().getString(R.string.downloadCertKey);
                                // Filled with the user name and cookie id from the login reply.
                                downloadLink = String.format(downloadLink, name, cookie_id);

                                AsyncHttpClient client = new AsyncHttpClient();
                                // This handler delivers the response body as a File, which is
                                // passed straight to saveConfiguration.
                                client.get(downloadLink, new FileAsyncHttpResponseHandler(getApplicationContext()) {

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, File response) {
                                                Log.e("onSuccess1", "onSuccess1");
                                                // Unpacking runs synchronously in this callback, so
                                                // the files are on disk before the configuration
                                                // request below is sent.
                                                saveConfiguration(response);

///////Download inormation and country from server json
                                                String configurationLink = getResources().getString(R.string.getConfiguration);
                                                // Uses the name and password from the login reply.
                                                configurationLink = String.format(configurationLink, name, pass);

                                                AsyncHttpClient client = new AsyncHttpClient();
                                                client.get(configurationLink, new AsyncHttpResponseHandler() {

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                        try {
                                                            JSONObject jsonObj = new JSONObject(new String(response, "UTF-8"));
                                                            JSONObject dataJsonObject = jsonObj.getJSONObject("data");
                                                            Log.e("onSuccess1", jsonObj.toString());
                                                            Log.e("country", jsonObj.toString());

// get country from keys
                                                            Iterator iterator = dataJsonObject.keys();
                                                            while (iterator.hasNext()) {
                                                                String key = (String) iterator.next();
                                                                if (!key.equals("status")) {
                                                                    Log.e("keys", key);

                                                                    // Each entry must hold address, port, proto and
                                                                    // country; a missing one throws and goes to
                                                                    // onFailure.
                                                                    address = jsonObj.getJSONObject("data").getJSONObject(key).getString("address");
                                                                    port = jsonObj.getJSONObject("data").getJSONObject(key).getString("port");
                                                                    proto = jsonObj.getJSONObject("data").getJSONObject(key).getString("proto");
                                                                    country = jsonObj.getJSONObject("data").getJSONObject(key).getString("country");
                                                                    // status comes from the data object itself, not from
                                                                    // the entry, and is only logged.
                                                                    status = jsonObj.getJSONObject("data").getString("status");

                                                                    Log.e("onSuccess1", "address" + address);
                                                                    Log.e("onSuccess1", "port" + port);
                                                                    Log.e("onSuccess1", "proto" + proto);
                                                                    Log.e("onSuccess1", "country" + country);
                                                                    Log.e("onSuccess1", "status" + status);

                                                                    // write name and pass in SharedPref
                                                                    SharedPreferences.Editor editor = mSettings.edit();
                                                                    editor.putString("Username", name);
                                                                    editor.putString("Password", pass);
                                                                    // apply stores the values in memory at once and
                                                                    // writes the file in the background.
                                                                    editor.apply();

                                                                    Intent intent = new Intent(StartActivity.this, TwoActivity.class);
                                                                    intent.putExtra("address", address);
                                                                    intent.putExtra("port", port);
                                                                    intent.putExtra("country", country);
                                                                    intent.putExtra("name", name);
                                                                    intent.putExtra("site", site);
                                                                    intent.putExtra("proto", proto);
                                                                    // key is the entry's name inside data, passed
                                                                    // alongside the entry fields.
                                                                    intent.putExtra("key", key);
                                                                    startActivity(intent);
                                                                    // One screen, for the first server entry.
                                                                    break;
                                                                }
                                                            }

                                                        } catch (Exception e) {
                                                            // Any JSON or decoding error is handled exactly like
                                                            // a failed request.
                                                            onFailure(statusCode, headers, response, e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                        // Restarts the screen with a toast and clears this
                                                        // instance's ispbActive, so its onResume shows the
                                                        // input again.
                                                        Log.e("ERROR", "ERROR");
                                                        Intent intent = new Intent(ctx, StartActivity.class);
                                                        startActivity(intent);
                                                        Toast.makeText(ctx, "Conection failed. Please try again.", Toast.LENGTH_LONG).show();
                                                        ispbActive = false;
                                                        Log.e("ispbActive", "onFailure  " + ispbActive);
                                                    }

                                                });
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                Log.e("ERROR", "ERROR");
                                                Intent intent = new Intent(ctx, StartActivity.class);
                                                startActivity(intent);
                                                Toast.makeText(ctx, "Conection failed. Please try again.", Toast.LENGTH_LONG).show();
                                                ispbActive = false;
                                                Log.e("ispbActive", "onFailure 1 " + ispbActive);
                                            }
                                        }

                                );
                            }
                        } catch (Exception e) {
                            // Parse errors and missing keys in the login reply end up in the same
                            // onFailure as a network error.
                            onFailure(statusCode, headers, response, e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // The new StartActivity gets no saved state, so it begins with empty
                        // fields and the input showing.
                        Intent intent = new Intent(ctx, StartActivity.class);
                        startActivity(intent);
                        Toast.makeText(ctx, "Conection failed. Please try again.", Toast.LENGTH_LONG).show();
                        ispbActive = false;
                    }
                });
            } else {
                // With no active network the request is not sent; a toast shows and a new
                // StartActivity is started.
                Toast.makeText(this, "Network Not Available", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ctx, StartActivity.class);
                startActivity(intent);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        Log.e("ispbActive", "onResume  " + ispbActive);
        // Each view's visibility comes from ispbActive alone, so after a rotation or a return the
        // screen matches the saved flag.
        tv1.setVisibility(ispbActive ? View.INVISIBLE : View.VISIBLE);
        tv2.setVisibility(ispbActive ? View.INVISIBLE : View.VISIBLE);
        tv3.setVisibility(ispbActive ? View.INVISIBLE : View.VISIBLE);
        imagekey.setVisibility(ispbActive ? View.INVISIBLE : View.VISIBLE);
        linearLayout.setVisibility(ispbActive ? View.INVISIBLE : View.VISIBLE);
        conect.setVisibility(ispbActive ? View.VISIBLE : View.INVISIBLE);
        pbConnect.setVisibility(ispbActive ? View.VISIBLE : View.INVISIBLE);
    }

    //Unzip downloaded archive to internal storage
    public void saveConfiguration(File responseFile) {

        // Unpacks every zip entry from the downloaded file into files/configuration, replacing
        // files of the same name; any exception stops the remaining entries and is only logged.
        try {
            FileInputStream fin = new FileInputStream(responseFile);

            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;

            File folder = new File(getFilesDir() + "/configuration");
            // A single mkdir is enough because getFilesDir creates the parent directory if needed.
            if (!folder.exists())
                folder.mkdir();

            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "NormeriaUnzipping " + ze.getName());

                // skip entries that would land outside the configuration folder
                File target = new File(folder, ze.getName());
                // Canonical paths resolve "..", so an entry named "../x" maps to the files
                // directory and fails the prefix test, while "ca.crt" maps into configuration and
                // passes. The trailing separator keeps a sibling such as "configuration2" from
                // matching.
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    zin.closeEntry();
                    continue;
                }

// unzip files
                FileOutputStream fout = new FileOutputStream(getFilesDir() + "/configuration/" + ze.getName());

                // read returns -1 at the end of the current entry, not of the archive, so this
                // copies one entry byte by byte.
                for (int c = zin.read(); c != -1; c = zin.read()) {
                    fout.write(c);
                }
                // closeEntry moves the stream on, so getNextEntry starts at the following entry.
                zin.closeEntry();
                fout.close();
            }
            zin.close();

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    /**
     * Opens WebActivity for the view's id: button shows CONTACTS, button2 shows
     * TERMS_AND_CONDITIONS, and any other id does nothing. With no connected network only a toast
     * appears.
     */
    public void click(View view) {

        ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf = cn.getActiveNetworkInfo();

        if (nf != null && nf.isConnected() == true) {
            switch (view.getId()) {
                case R.id.button:
                    if (CONTACTS != null) {
                        Intent intent = new Intent(ctx, WebActivity.class);
                        intent.putExtra("url2", CONTACTS);
                        startActivity(intent);
                    }
                    break;
                case R.id.button2:
                    if (TERMS_AND_CONDITIONS != null) {
                        Intent intent = new Intent(ctx, WebActivity.class);
                        intent.putExtra("url2", TERMS_AND_CONDITIONS);
                        startActivity(intent);
                    }
                    break;
            }
        } else
            Toast.makeText(this, "Network Not Available", Toast.LENGTH_LONG).show();
    }


    /**
     * Reads the named file from files/configuration line by line, appending a newline after each
     * line, and only logs the result. A missing or unreadable file logs the IOException and then
     * an empty text.
     */
    public void openFile(String name) {

// the configuration dir of this application
        File sdDir = new File(rootDir + CONFIGURATION_DIR);

        File file = new File(sdDir, name);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            br.close();
        } catch (IOException e) {
            Log.e("saveFile", "openFile error= " + e);
        }
        Log.e("doProcess", "Load " + text);
    }
}
