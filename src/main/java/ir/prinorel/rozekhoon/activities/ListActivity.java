/*
 * Shows one category of a catalog kept in an encrypted local SQLite database, as either a list of
 * its subcategories or a list of its content items. onCreate reads the category id, type, hassub
 * flag and title from the launching intent, opens encrypted preferences and the database, and
 * branches on hassub. When a category with hassub "null" has never been downloaded or is out of
 * date, downloadDataAndShow fetches its rows from the server, rewrites them in the datas table and
 * then calls showData; otherwise showData reads the database directly. sqLiteDatabase,
 * databaseHelper and cursor are shared fields, and showData closes the helper, so it must be the
 * last database step. onResume separately blocks non-premium users who are offline.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import ir.prinorel.rozekhoon.adapters.ContentRecyclerAdapter;
import ir.prinorel.rozekhoon.adapters.ListRecyclerAdapter;
import ir.prinorel.rozekhoon.helper.DatabaseHelper;
import ir.prinorel.rozekhoon.models.CatModel;
import ir.prinorel.rozekhoon.models.ContentModel;
import ir.prinorel.rozekhoon.tools.CheckInternet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity {

    /**
     * Encrypted preferences; later code reads "lastlogin" to open the database and "ispremium" to
     * gate content and the offline dialog.
     */
    SharedPreferences sharedPreferences;

    RecyclerView recyclerView;
    TextView txtTitle, txtBack;

    List<CatModel> catModelList;
    List<ContentModel> contentModelList;

    /**
     * Copied from the intent extras in onCreate; hassub picks subcategories ("1") or content
     * ("null"), and type picks which content query showData runs.
     */
    String id, hassub, type, cattitle;
    SQLiteDatabase sqLiteDatabase;
    DatabaseHelper databaseHelper;
    /**
     * Shared by onCreate and showData, and each closes it once its rows have been read.
     */
    Cursor cursor;
    /**
     * Created only when a download starts, so onDestroy checks it for null before stopping it.
     */
    RequestQueue requestQueue;

    Typeface iransansMediumTypeface, iransansTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Pads the root view by the system bar insets so the list and title are not drawn under
        // the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Expects the launching intent to carry id, type, hassub and title as strings; getExtras
        // returns null when there are no extras, and the next line would then throw.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString("id");
        type = bundle.getString("type");
        hassub = bundle.getString("hassub");
        cattitle = bundle.getString("title");

        // If the encrypted preferences cannot be created, the activity ends at once, because the
        // database key and the premium flag both come from them.
        try {
            String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(
                    getResources().getString(R.string.sharedprefname), masterKey, getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.processerror, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        iransansMediumTypeface = ResourcesCompat.getFont(this, R.font.iransans_medium);
        iransansTypeface = ResourcesCompat.getFont(this, R.font.iransans);
        databaseHelper = new DatabaseHelper(this, getResources().getString(R.string.dbName));
        // Passes the stored "lastlogin" string to getDatabase; the handle stays open until
        // showData or the subcategory branch closes the helper.
        sqLiteDatabase = databaseHelper.getDatabase(sharedPreferences.getString("lastlogin", ""));

        recyclerView = findViewById(R.id.rv_activitylist_recyclerview);
        txtTitle = findViewById(R.id.txt_activitylist_title);
        txtBack = findViewById(R.id.txt_activitylist_back);

        txtTitle.setText(cattitle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A hassub of "null" marks a category that holds content rather than subcategories. Any
        // value other than "null" or "1" leaves the list empty, with only the back button working.
        if (hassub.equals("null")) {
            cursor = sqLiteDatabase.rawQuery("SELECT hasdata FROM cats WHERE id=?", new String[]{id});
            cursor.moveToFirst();
            // A null hasdata means this category's content has never been downloaded, so the
            // server is the only source; downloadDataAndShow sets hasdata to 1 after a successful
            // download.
            if (cursor.getString(0) == null) {
                cursor.close();
                if (CheckInternet.isInternetAvailable(this)) {
                    downloadDataAndShow();
                } else {
                    // Offline with nothing stored, there is nothing to show; the dialog's only
                    // button closes the activity.
                    View dView = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dView).create();

                    TextView txtMessage = dView.findViewById(R.id.txt_dialogyesno_message);
                    TextView txtYes = dView.findViewById(R.id.txt_dialogyesno_yes);

                    txtMessage.setText(R.string.connectionerror);
                    txtYes.setText(R.string.gotit);
                    txtYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    alertDialog.show();


                }
            } else {
                cursor.close();
                // Stored data is shown only while its version is current; otherwise it is
                // downloaded again, and when offline the activity closes even though older rows
                // exist locally.
                if (isDataUpdate()) {
                    showData();
                } else {
                    if (CheckInternet.isInternetAvailable(this)) {
                        downloadDataAndShow();
                    } else {
                        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
                        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dView).create();

                        TextView txtMessage = dView.findViewById(R.id.txt_dialogyesno_message);
                        TextView txtYes = dView.findViewById(R.id.txt_dialogyesno_yes);

                        txtMessage.setText(R.string.connectionerror);
                        txtYes.setText(R.string.gotit);
                        txtYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        alertDialog.show();
                    }
                }

            }

        } else if (hassub.equals("1")) {
            catModelList = new ArrayList<>();
            // parent is a comma-separated id list with a comma at each end, so for id 5 the
            // pattern is '%,5,%': it matches ",2,5," but not ",15,", and a category may sit under
            // several parents.
            cursor = sqLiteDatabase.rawQuery(
                    "SELECT id,title,hassub FROM cats WHERE parent LIKE '%,' || ? || ',%' ORDER BY ordering",
                    new String[]{id});
            while (cursor.moveToNext()) {
                CatModel catModel = new CatModel();
                catModel.setId(cursor.getString(0));
                catModel.setTitle(cursor.getString(1));
                // A null hassub is stored as the string "null" so that, when the row is opened,
                // its ListActivity takes the content branch above.
                if (cursor.getString(2) == null) {
                    catModel.setHassub("null");
                } else {
                    catModel.setHassub(cursor.getString(2));
                }
                // Subcategories inherit the parent's type, which later decides which content query
                // showData runs.
                catModel.setType(type);
                catModelList.add(catModel);
            }
            cursor.close();
            databaseHelper.close();
            recyclerView.setAdapter(new ListRecyclerAdapter(this, catModelList));
        }

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds the content list for this category from the datas table and attaches it to the
     * RecyclerView, then closes the cursor and helper, so it must come after every other database
     * step.
     */
    private void showData() {
        contentModelList = new ArrayList<>();
        // Type "0" items may belong to several categories, so cat is matched with the same
        // comma-delimited LIKE pattern used for parents; rows with a non-null isfree sort first
        // (SQLite puts NULL last under DESC), then the rows are ordered by title.
        if (type.equals("0")) {
            cursor = sqLiteDatabase.rawQuery(
                    "SELECT id,title,singer,hasfile,length,isfree FROM datas WHERE cat LIKE '%,' || ? || ',%' ORDER BY isfree DESC,title ASC",
                    new String[]{id});
            while (cursor.moveToNext()) {
                ContentModel contentModel = new ContentModel();
                contentModel.setId(cursor.getString(0));
                contentModel.setTitle(cursor.getString(1));
                contentModel.setSinger(cursor.getString(2));
                contentModel.setHasfile(cursor.getString(3));
                // Appends a fixed Persian unit label to the raw length value.
                contentModel.setLength(cursor.getString(4) + " کلمه");
                // Any non-null isfree counts as free, whatever its value; the adapter gets "1" or
                // "0" only.
                if (cursor.getString(5) == null) {
                    contentModel.setIsfree("0");
                } else {
                    contentModel.setIsfree("1");
                }
                contentModel.setType(type);
                contentModel.setCat(cattitle);
                contentModelList.add(contentModel);

            }
        }
        else if (type.equals("1")) {
            // Type "1" items must belong to exactly this one category: cat has to equal ",id,"
            // with nothing else in the list, and the rows keep id order.
            cursor = sqLiteDatabase.rawQuery(
                    "SELECT id,title,length,isfree FROM datas WHERE cat=',' || ? || ',' ORDER BY id",
                    new String[]{id});
            while (cursor.moveToNext()) {
                ContentModel contentModel = new ContentModel();
                contentModel.setId(cursor.getString(0));
                contentModel.setTitle(cursor.getString(1));
                contentModel.setLength(cursor.getString(2) + " کلمه");
                if (cursor.getString(3) == null) {
                    contentModel.setIsfree("0");
                } else {
                    contentModel.setIsfree("1");
                }
                contentModel.setType(type);
                contentModel.setCat(cattitle);
                contentModelList.add(contentModel);
            }
        }
        // The premium flag is read when the adapter is built, so a purchase made while this list
        // is open is not reflected until it is rebuilt.
        recyclerView.setAdapter(new ContentRecyclerAdapter(this, contentModelList, sharedPreferences.getBoolean("ispremium", false)));
        cursor.close();
        databaseHelper.close();
    }

    /**
     * Shows a loading dialog that cannot be cancelled, then posts a form request for this
     * category's contents; on success the response replaces the stored rows and showData runs, and
     * on a network or JSON failure a toast is shown and the activity closes.
     */
    private void downloadDataAndShow() {
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dView).create();

        alertDialog.setCancelable(false);
        alertDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String version = jsonObject.getString("version");

                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    // First row holds the column names, the following rows hold the values
                    String columns = "";

                    // Each column name is wrapped in double quotes with inner double quotes
                    // doubled, giving a quoted SQL identifier; the trailing comma is then
                    // stripped.
                    for (int i = 0; i < jsonArray.getJSONArray(0).length(); i++) {
                        columns += "\"" + jsonArray.getJSONArray(0).getString(i).replace("\"", "\"\"") + "\",";
                    }
                    if (!columns.equals("")) {
                        columns = columns.substring(0, columns.length() - 1);
                    }

                    String values = "";

                    // Builds one parenthesised tuple per data row. Example: data
                    // [["id","title"],["7","A"],["8",""]] gives columns "id","title" and values
                    // ('7','A'),('8',NULL): within a row the comma after the last cell is cut, and
                    // after the loop the comma after the last tuple is cut.
                    for (int i = 1; i < jsonArray.length(); i++) {
                        JSONArray row = jsonArray.getJSONArray(i);
                        values += "(";
                        for (int k = 0; k < row.length(); k++) {
                            // Empty strings become SQL NULL, which is what the hasdata and isfree
                            // null checks elsewhere rely on; other values are single-quoted with
                            // inner quotes doubled.
                            if (row.getString(k).equals("")) {
                                values += "NULL,";
                            } else {
                                values += "'" + row.getString(k).replace("'", "''") + "',";
                            }
                            if (k == row.length() - 1) {
                                values = values.substring(0, values.length() - 1);
                            }
                        }
                        values += "),";
                    }
                    if (!values.equals("")) {
                        values = values.substring(0, values.length() - 1);
                    }
                    // Remove old data
                    sqLiteDatabase.execSQL("DELETE FROM datas WHERE cat LIKE '%,' || ? || ',%'", new Object[]{id});

                    // OR IGNORE skips any row that breaks a constraint instead of failing the
                    // whole multi-row insert.
                    databaseHelper.runQuery(sqLiteDatabase, "INSERT OR IGNORE INTO datas (" + columns + ") " +
                            "VALUES " + values);

                    // Recording the server version as currentversion lets isDataUpdate treat this
                    // category as current until lastversion is raised above it.
                    sqLiteDatabase.execSQL("UPDATE cats SET hasdata=1,currentversion=? WHERE id=?", new Object[]{version, id});
                    alertDialog.dismiss();
                    showData();
                } catch (JSONException jsonException) {
                    Toast.makeText(ListActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ListActivity.this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("req", "getcatcontents");
                params.put("catid", id);
                return params;
            }
        };
        // Starts with a 10000 ms timeout and allows 5 retries. Volley adds timeout × 1 on each
        // retry: 10 s, then 20 s, then 40 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Disables Volley's response cache, so each download gets fresh rows from the server.
        stringRequest.setShouldCache(false);
        // A new queue is made for each download; onDestroy stops it so callbacks are not delivered
        // after the activity is gone.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Returns true when the category's lastversion is not greater than its currentversion.
     * Example: currentversion 3 and lastversion 4 give false, so onCreate downloads again; 4 and 4
     * give true.
     */
    private boolean isDataUpdate() {
        Cursor c = sqLiteDatabase.rawQuery(
                "SELECT currentversion,lastversion FROM cats WHERE id =?", new String[]{id}
        );
        c.moveToFirst();
        boolean upToDate = c.getInt(1) <= c.getInt(0);
        c.close();
        return upToDate;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and each return from
        // PremiumActivity, so the offline check is made again each time.
        if (!sharedPreferences.getBoolean("ispremium", false) && !CheckInternet.isInternetAvailable(this)) {
            View dView = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setView(dView).create();

            TextView txtMessage = dView.findViewById(R.id.txt_dialogyesno_message);
            TextView txtYes = dView.findViewById(R.id.txt_dialogyesno_yes);
            TextView txtNo = dView.findViewById(R.id.txt_dialogyesno_no);
            txtMessage.setText(R.string.offlinemodebuyoffer);
            txtYes.setText(R.string.getpremium);
            txtNo.setText(R.string.exit);
            // Opens PremiumActivity without closing this one or the dialog, which cannot be
            // cancelled.
            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ListActivity.this, PremiumActivity.class);
                    startActivity(intent);
                }
            });
            txtNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
