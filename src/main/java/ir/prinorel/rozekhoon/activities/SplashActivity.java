/*
 * Runs the startup screen: it picks a forced update, an optional update offer, or the local
 * database check before the main screen opens. onCreate loads the encrypted preferences, stores a
 * device id and a one-time random value, drops a premium end date that has passed, then branches.
 * If a previous check cached a newer version, the update dialog shows at once. Otherwise an online
 * device runs checkAppVersions, an offline premium user goes to checkDB, and anyone else is
 * stopped with a retry link. checkDB sends control to getDB for a full download, to
 * insertCatsVersion, or straight to MainActivity. All steps share the preferences, the single
 * editor and the two text views.
 */
package ir.prinorel.rozekhoon.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.helper.DatabaseHelper;
import ir.prinorel.rozekhoon.tools.CheckInternet;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
SharedPreferences sharedPreferences;
/**
 * One editor shared by every step; each group of changes is committed with apply() before later
 * code reads the same keys back.
 */
SharedPreferences.Editor editor;
TextView txtmessage;
TextView txttryagain;
String deviceDate;
/**
 * Left at 0 when the package lookup fails, so any cached lastversioncode above 0 then sends
 * onCreate into the update path.
 */
int currentVersionCode;
Typeface iransansMediumTypeface,iransansTypeface;
DatabaseHelper databaseHelper;
/**
 * Opened by insertCatsVersion with the stored lastlogin value.
 */
SQLiteDatabase sqLiteDatabase;
RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        requestQueue = Volley.newRequestQueue(this);
        // Enabled callback with an empty body, so the back press is consumed and the splash screen
        // cannot be left while checks are running.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

            }
        });
        try {
            // Gets or creates the AES-256-GCM master key; the same preference file name and
            // schemes are used by UserprimiumsActivity, so both read the same stored values.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(
                    getResources().getString(R.string.sharedprefname),
                    masterKeyAlias,
                    getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.processerror, Toast.LENGTH_LONG).show();
            // Returning here matters because every later step reads sharedPreferences, which would
            // be null.
            finish();
            return;
        }
        editor = sharedPreferences.edit();
        // The id is a string concatenation, not a sum. With a manufacturer name of length 7, a
        // brand of length 6 and a product of length 5, it becomes "28" + ANDROID_ID + "30" + "30".
        // It is rewritten on every launch.
        editor.putString("deviceid",Build.MANUFACTURER.length()*4+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)+Build.BRAND.length()*5+Build.PRODUCT.length()*6);
        // Generated only once and then kept, so every later DatabaseHelper.getDatabase call
        // receives the same value for the same database file.
        if (sharedPreferences.getString("lastlogin","").isEmpty())
            editor.putString("lastlogin",randomString());
        editor.apply();
        // Default-locale date, sent to the server as devicedate.
        deviceDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // An end date is removed only when it is strictly before today, so an end date equal to
        // today is kept. A value that fails to parse is logged and left in place.
        if (!sharedPreferences.getString("premfinishdate","").isEmpty()) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date currentDate = sdf.parse(deviceDate);
                Date clientdate = sdf.parse(sharedPreferences.getString("premfinishdate", ""));
                if (clientdate.before(currentDate)) {
                    editor.remove("premfinishdate");
                    editor.apply();
                } } catch (Exception e) {
                e.printStackTrace(); } }
        iransansMediumTypeface = ResourcesCompat.getFont(this, R.font.iransans_medium);
        iransansTypeface = ResourcesCompat.getFont(this,R.font.iransans);
        txtmessage = findViewById(R.id.txt_message_splash);
        txttryagain = findViewById(R.id.txt_tryagian_splash);
        txtmessage.setTypeface(iransansTypeface);
        txttryagain.setTypeface(iransansMediumTypeface);
        // Retry always repeats only the online check, even when the offline branch showed the
        // message.
        txttryagain.setOnClickListener(view -> {
            txtmessage.setText(R.string.pleasewait);
            checkAppVersions();
        });
        PackageManager pm = this.getPackageManager();
        try {
            android.content.pm.PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            // Integer versionCode of the installed package; it is compared with the server's
            // lastversioncode and forceversioncode.
            currentVersionCode = pi.versionCode;

        } catch (Exception e) {
            currentVersionCode = 0;
        }
        // Uses lastversioncode and forceupdate as cached by the last successful checkAppVersions.
        // This lets an outdated install be stopped even without a connection. The fallback link is
        // used only if no link was ever cached.
        if (currentVersionCode < sharedPreferences.getInt("lastversioncode", 0)) {
            if (sharedPreferences.getInt("forceupdate", 0) == 1) {
                forceupdate(sharedPreferences.getString("appdllink", "https://downloads.example"));
            } else {
                updateoffer(sharedPreferences.getString("lastversiondesc", getResources().getString(R.string.lastversiondesc)), sharedPreferences.getString("appdllink", "https://downloads.example"));}
        } else {
            if (CheckInternet.isInternetAvailable(this)) {
                    checkAppVersions();
            } else {
                // Offline use is allowed only for premium users; they go on to the existing local
                // database after a 1 second delay.
                if (sharedPreferences.getBoolean("ispremium", false)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkDB();
                    }},1000);
                } else {
                    txtmessage.setText(R.string.offlinemodeisnotactive);
                    txtmessage.setVisibility(View.VISIBLE);
                    txttryagain.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends the version/status request and acts on the reply: it refreshes cached server values,
     * clears premium or login data when told to, and then shows an update dialog or continues to
     * checkDB.
     */
    private void checkAppVersions() {
        // Recomputed so a retry sends the current date and not the one captured in onCreate.
        deviceDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        txttryagain.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("HardwareIds")
                @Override
                public void run() {
                    // The whole request is posted 100 ms later on the main thread, so the button's
                    // visibility change is applied first.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Any res other than "ok" is shown to the user verbatim as the
                                // message.
                                String ress = jsonObject.getString("res");
                                if (ress.equals("ok")) {
                                    // Every getString/getInt here requires its key. A missing key
                                    // throws JSONException, which lands in the catch below as a
                                    // process error.
                                    String lastcatsversion = jsonObject.getString("lastcatsversion");
                                    editor.putInt("lastdbver", jsonObject.getInt("lastdbver"));
                                    editor.putInt("maindatalastver", jsonObject.getInt("maindatalastver"));
                                    editor.putString("appdllink", jsonObject.getString("appdllink"));
                                    editor.putInt("lastversioncode", jsonObject.getInt("lastversioncode"));
                                    editor.putString("lastversiondesc", jsonObject.getString("lastversiondesc"));
                                    editor.putInt("lasteffectver", jsonObject.getInt("lasteffectver"));
                                    // Applied before lastcatsversion is compared below.
                                    editor.apply();
                                    // lastcatsversion holds a JSON object text. When it changes,
                                    // catsVerInserted is reset so the next checkDB runs
                                    // insertCatsVersion before opening the main screen.
                                    if (!sharedPreferences.getString("lastcatsversion", "").equals(lastcatsversion)) {
                                        editor.putString("lastcatsversion", jsonObject.getString("lastcatsversion"));
                                        editor.putBoolean("catsVerInserted", false);
                                        editor.apply(); }
                                    // "deleted" removes local premium state, so offline mode stops
                                    // working on later launches.
                                    if (jsonObject.getString("premium").equals("deleted")) {
                                        editor.remove("premfinishdate");
                                        editor.remove("ispremium");
                                        editor.apply();
                                    }
                                    // "login" is optional; "invalid" clears the stored account,
                                    // token and premium data.
                                    if (jsonObject.has("login")) {
                                        if (jsonObject.getString("login").equals("invalid")) {
                                            editor.remove("name");
                                            editor.remove("email");
                                            editor.remove("token");
                                            editor.remove("ispremium");
                                            editor.remove("premfinishdate");
                                            editor.apply(); } }
                                    // Two thresholds apply. Installed 10, latest 12, forced 11
                                    // gives a forced update; with forced 9 it gives an optional
                                    // offer. The saved forceupdate flag makes later onCreate runs
                                    // repeat the same choice offline.
                                    if (currentVersionCode < jsonObject.getInt("lastversioncode")) {
                                        if (currentVersionCode < jsonObject.getInt("forceversioncode")) {
                                            editor.putInt("forceupdate", 1);
                                            editor.apply();
                                            forceupdate(jsonObject.getString("appdllink"));
                                        } else {
                                            editor.putInt("forceupdate", 0);
                                            editor.apply();
                                            updateoffer(jsonObject.getString("lastversiondesc"), jsonObject.getString("appdllink"));
                                        }
                                    } else {
                                        checkDB();
                                    }
                                } else {
                                    txtmessage.setText(ress);
                                    txtmessage.setVisibility(View.VISIBLE);
                                    txttryagain.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                txtmessage.setText(R.string.processerror);
                                txtmessage.setVisibility(View.VISIBLE);
                                txttryagain.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            txtmessage.setVisibility(View.VISIBLE);
                            txtmessage.setText(R.string.connectionerror);
                            txttryagain.setVisibility(View.VISIBLE);
                        }
                    }) {
                        // Sent as POST form fields; token is empty when no user is logged in.
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("req", "lastversion");
                            params.put("from", "bazaar");
                            params.put("token", sharedPreferences.getString("token", ""));
                            params.put("deviceid", sharedPreferences.getString("deviceid", ""));
                            params.put("devicedate", deviceDate);
                            return params; } };
                    // 10 s timeout per attempt, up to 5 retries, with the default backoff
                    // multiplier.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,5,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // No caching, so each launch gets a fresh answer from the server.
                    stringRequest.setShouldCache(false);
                    requestQueue.add(stringRequest);
                }},100);
    }
    /**
     * Checks that the local database exists and is current. Version example: currentdbver 1 and
     * lastdbver 3 deletes the file and downloads it again. Equal versions go to the main screen,
     * after insertCatsVersion when catsVerInserted is false. Both versions default to 1.
     */
    private void checkDB() {
        File dbfile = new File(getDatabasePath(getResources().getString(R.string.dbName)).getPath());
        if (dbfile.exists()) {
            DatabaseHelper databaseHelper1 = new DatabaseHelper(this, getResources().getString(R.string.dbName));
            SQLiteDatabase sqLiteDatabase1 = databaseHelper1.getDatabase(sharedPreferences.getString("lastlogin",""));
                if (sharedPreferences.getInt("currentdbver", 1) < sharedPreferences.getInt("lastdbver", 1)) {
                    txtmessage.setVisibility(View.VISIBLE);
                    txtmessage.setText(R.string.updatingdb);
                    dbfile.delete();
                    getDB();
                } else {
                    if (sharedPreferences.getBoolean("catsVerInserted", false)) {
                    goToMainActivity();
                    } else {
                        insertCatsVersion();
                    }
                }
                // Runs right after the branch. getDB's network work is asynchronous, so this close
                // happens before the download handler opens its own connection.
                sqLiteDatabase1.close();
        } else {
            txtmessage.setVisibility(View.VISIBLE);
            txtmessage.setText(R.string.gettingdb);
            getDB();
        }
    }

    /**
     * Turns the stored lastcatsversion object (category id to version) into one UPDATE. For
     * {"3":"5","7":"2"} it builds "UPDATE cats SET lastversion = CASE id WHEN 3 THEN 5 WHEN 7 THEN
     * 2  ELSE lastversion END WHERE id IN (3,7)". Keys and values are inserted unquoted, so they
     * must be plain numeric literals.
     */
    private void insertCatsVersion() {
        String jsonArrayString = sharedPreferences.getString("lastcatsversion","");
        try {
            JSONObject jo = new JSONObject(jsonArrayString);
            Iterator<String> keys = jo.keys();
            String catIDS = "";
            String When_Id_Then_Value = "";
            while (keys.hasNext()) {
                String key = keys.next();
                When_Id_Then_Value += "WHEN "+key+" THEN "+jo.getString(key)+" ";
                catIDS += key+",";
            }
            // Strips the trailing comma left by the loop.
            if (!catIDS.equals("")) catIDS = catIDS.substring(0,catIDS.length()-1);
            databaseHelper = new DatabaseHelper(this,getResources().getString(R.string.dbName));
            sqLiteDatabase = databaseHelper.getDatabase(sharedPreferences.getString("lastlogin",""));
            String sql = "UPDATE cats SET lastversion = CASE id "+When_Id_Then_Value+" ELSE lastversion END WHERE id IN ("+catIDS+")";
            databaseHelper.runQuery(sqLiteDatabase,sql);
            databaseHelper.close();
            // The flag is set only after the query has run; a JSON error (including an empty
            // stored value) shows the error and leaves it false.
            editor.putBoolean("catsVerInserted",true);
            editor.apply();
            goToMainActivity();
        } catch (JSONException err){
            txtmessage.setText(R.string.processerror);
            txtmessage.setVisibility(View.VISIBLE);
            txttryagain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the full database contents and rebuilds the local file from them. The response is
     * handled 1.5 s later on the main thread, where the file is deleted and recreated table by
     * table.
     */
    private void getDB() {
        txttryagain.setVisibility(View.INVISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase sqLiteDatabase2 = null;
                        try{
                            File dbfile = new File(getDatabasePath(getResources().getString(R.string.dbName)).getPath());
                            if (dbfile.exists()) {
                                dbfile.delete();
                            }
                            DatabaseHelper databaseHelper2 = new DatabaseHelper(SplashActivity.this, getResources().getString(R.string.dbName));
                            sqLiteDatabase2 = databaseHelper2.getDatabase(sharedPreferences.getString("lastlogin",""));
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("data");
                            Iterator<String> tablesdata = jsonObject.keys();
                            // Each table: row 0 holds column definitions, row 1 column names, the rest value rows
                            while (tablesdata.hasNext()){
                                String tablename = tablesdata.next();
                                JSONArray records = jsonObject.getJSONArray(tablename);
                                String sql = "";
                                // Row 0 entries are joined into the CREATE TABLE body. For [["id
                                // INTEGER","title TEXT"],["id","title"],["1","a"],["2",""]] this
                                // gives "CREATE TABLE t (id INTEGER,title TEXT)".
                                for (int i=0;i<records.getJSONArray(0).length();i++) sql += records.getJSONArray(0).getString(i)+",";
                                if (!sql.equals("")) sql = sql.substring(0,sql.length()-1);
                                databaseHelper2.runQuery(sqLiteDatabase2,"CREATE TABLE "+tablename+" ("+sql+")");
                                String tablecols = "";
                                for (int i=0;i<records.getJSONArray(1).length();i++) tablecols += records.getJSONArray(1).getString(i)+",";
                                if (!tablecols.equals("")) tablecols = tablecols.substring(0,tablecols.length()-1);
                                String values = "";
                                // Rows 2 onward become one multi-row VALUES list; for the example
                                // above, "('1','a'),('2',NULL)".
                                for (int i=2;i<records.length();i++){
                                    values+="(";
                                    JSONArray value = records.getJSONArray(i);
                                    for (int j=0;j<value.length();j++){
                                        // An empty string is stored as SQL NULL. Every other value
                                        // is quoted and escaped by sqlEscapeString, so numbers are
                                        // also sent as text literals.
                                        if (value.getString(j).equals("")) values+="NULL,";
                                        else values+=DatabaseUtils.sqlEscapeString(value.getString(j))+",";
                                        // Removes the comma after the last value of the row before
                                        // the closing parenthesis.
                                        if (j == value.length()-1)
                                            values = values.substring(0,values.length()-1);
                                    }
                                    values+="),";
                                }
                                if (!values.equals("")) values = values.substring(0,values.length()-1);
                                databaseHelper2.runQuery(sqLiteDatabase2,"INSERT INTO "+tablename+"("+tablecols+") VALUES "+values);
                            }
                            sqLiteDatabase2.close();
                            // The current version is recorded only after every table was written,
                            // so the next checkDB compares equal and skips the download.
                            editor.putInt("currentdbver", sharedPreferences.getInt("lastdbver", 1));
                            editor.apply();
                            goToMainActivity();
                        } catch (Exception e) {
                            // Any failure closes the connection and deletes the partial file, so
                            // the next checkDB finds no file and downloads again.
                            if (sqLiteDatabase2 != null) sqLiteDatabase2.close();
                            getDatabasePath(getResources().getString(R.string.dbName)).delete();
                            txtmessage.setText(R.string.processerror);
                            txttryagain.setVisibility(View.VISIBLE);
                        }
                    }
            },1500);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                txtmessage.setText(R.string.connectionerror);
                txttryagain.setVisibility(View.VISIBLE);
            }
        })
        {
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req", "getdb");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,5,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    private void goToMainActivity() {
        startActivity(new Intent(SplashActivity.this,MainActivity.class));
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    /**
     * Optional update: "yes" opens the download link and closes the app screen, while "no"
     * continues to the database check.
     */
    private void updateoffer(String lastversiondesc, String appdllink) {
        View mview = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        AlertDialog yesnodialog = new AlertDialog.Builder(this).setView(mview).create();
        TextView txtyesno = mview.findViewById(R.id.txt_dialogyesno_message);
        TextView txtyes = mview.findViewById(R.id.txt_dialogyesno_yes);
        TextView txtno = mview.findViewById(R.id.txt_dialogyesno_no);
        txtyesno.setText(lastversiondesc);
        txtyes.setText(R.string.directdownload);
        txtno.setText(R.string.appcancel);
        txtyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appdllink));
                startActivity(intent);
                finish();
            }
        });
        txtno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDB();
            }
        });
        yesnodialog.show();
        // Hides the status text while the dialog is up.
        txtmessage.setVisibility(View.INVISIBLE);
    }

    /**
     * Forced update: both buttons end the activity, so this path never reaches checkDB.
     */
    private void forceupdate(String appdllink) {
        View mview = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        AlertDialog yesnodialog = new AlertDialog.Builder(this).setView(mview).create();
        TextView txtyesno = mview.findViewById(R.id.txt_dialogyesno_message);
        TextView txtyes = mview.findViewById(R.id.txt_dialogyesno_yes);
        TextView txtno = mview.findViewById(R.id.txt_dialogyesno_no);
        txtyesno.setText(R.string.mustupdatetonewversion);
        txtyes.setText(R.string.directdownload);
        txtno.setText(R.string.appcancel);
        txtyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appdllink));
                startActivity(intent);
                finish();
            }
        });
        txtno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        yesnodialog.show();
    }

    /**
     * 80 characters: letters, digits and 18 symbols.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-_=+[]{}";
    /**
     * Builds a 16-character string, each character drawn from CHARACTERS by SecureRandom.
     */
    public static String randomString() {
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder(16);
        for (int i = 0; i < 16; i++)
            stringBuilder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        return stringBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is created before any early return in onCreate, so it is never null here.
        // Stopping it halts its dispatchers once the activity ends.
        requestQueue.stop();
    }
}
