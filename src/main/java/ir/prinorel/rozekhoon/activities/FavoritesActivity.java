/*
 * Lists the user's saved favorites by reading their ids from encrypted preferences and fetching
 * each row from the app's encrypted database. onResume calls getdata on every return to the
 * screen, so the list is rebuilt from the current "favorites" set each time. Rows are turned into
 * ContentModel items for ContentRecyclerAdapter, and an empty result shows a placeholder text
 * instead. Users without the "ispremium" flag also get a non-cancelable dialog that leads to the
 * premium or account screen.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.adapters.ContentRecyclerAdapter;
import ir.prinorel.rozekhoon.helper.DatabaseHelper;
import ir.prinorel.rozekhoon.models.ContentModel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FavoritesActivity extends AppCompatActivity {
    TextView txtBack, txtEmpty;
    RecyclerView recyclerView;
    /**
     * Rebuilt on each getdata call, so favorites added or removed on other screens show up when
     * this screen resumes.
     */
    Set<String> favoriteSet;
    List<ContentModel> contentModelList;
    DatabaseHelper databaseHelper;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Each query result is held here and closed before the next entry is processed.
     */
    Cursor cursor;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        txtBack = findViewById(R.id.txt_activityfavorites_back);
        txtEmpty = findViewById(R.id.txt_activityfavorites_isempty);
        recyclerView = findViewById(R.id.rv_activityfavorites_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // If the encrypted preferences cannot be opened, the screen shows an error toast and
        // finishes. The return skips any further setup.
        try {
            String masterKeys = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(
                    getResources().getString(R.string.sharedprefname),
                    masterKeys,
                    getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.processerror, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    /**
     * Builds contentModelList from the stored favorites and then either shows the list or the
     * empty text. The database is opened only when at least one favorite exists.
     */
    private void getdata()  {
        // Copies the stored set, so the instance returned by SharedPreferences is neither kept nor
        // changed.
        favoriteSet = new HashSet<>(sharedPreferences.getStringSet("favorites", new HashSet<String>()));
        contentModelList = new ArrayList<>();
        if (!favoriteSet.isEmpty()) {
            databaseHelper = new DatabaseHelper(this, getResources().getString(R.string.dbName));
            // Opens the database using the stored "lastlogin" value. An absent value is passed as
            // an empty string.
            sqLiteDatabase = databaseHelper.getDatabase(sharedPreferences.getString("lastlogin", ""));
            txtEmpty.setVisibility(View.GONE);
                // Entries look like "<type><id>|<cat>", type "m" or "b"
                for (String string : favoriteSet) {
                    ContentModel contentModel = new ContentModel();
                    if (string.startsWith("m")) {
                        // For entry "m42|7", substring(1, indexOf('|')) gives id "42". This branch
                        // selects six columns, including singer and hasfile.
                        cursor = databaseHelper.runSelQuery(sqLiteDatabase, "SELECT id,title,singer,hasfile,length,isfree FROM datas WHERE id =" + string.substring(1, string.indexOf('|')));
                        // An item missing from a newly downloaded database is left out until its
                        // category is downloaded again.
                        if (!cursor.moveToFirst()) { cursor.close(); continue; }
                        contentModel.setId(cursor.getString(0));
                        contentModel.setTitle(cursor.getString(1));
                        contentModel.setSinger(cursor.getString(2));
                        contentModel.setHasfile(cursor.getString(3));
                        contentModel.setLength(cursor.getString(4) + " کلمه");
                        // A null isfree column becomes "0", and any non-null value becomes "1".
                        if (cursor.getString(5) == null)
                            contentModel.setIsfree("0");
                        else
                            contentModel.setIsfree("1");
                        // Type "0" marks "m" entries and type "1" marks "b" entries, so the
                        // adapter can tell the two kinds apart.
                        contentModel.setType("0");
                        // Everything after the '|' is the category. For "m42|7" that gives "7".
                        contentModel.setCat(string.substring(string.indexOf('|') + 1));
                        cursor.close();
                    } else if (string.startsWith("b")) {
                        // "b" rows have no singer or hasfile columns, so those fields stay unset.
                        cursor = databaseHelper.runSelQuery(sqLiteDatabase, "SELECT id,title,length,isfree FROM datas WHERE id =" + string.substring(1, string.indexOf('|')));
                        if (!cursor.moveToFirst()) { cursor.close(); continue; }
                        contentModel.setId(cursor.getString(0));
                        contentModel.setTitle(cursor.getString(1));
                        contentModel.setLength(cursor.getString(2) + " کلمه");
                        if (cursor.getString(3) == null)
                            contentModel.setIsfree("0");
                        else
                            contentModel.setIsfree("1");
                        contentModel.setType("1");
                        contentModel.setCat(string.substring(string.indexOf('|') + 1));
                        cursor.close();
                    }
                    contentModelList.add(contentModel);
                }
                // Closes the helper after every entry has been read. The cursors were already
                // closed one by one inside the loop.
                databaseHelper.close();
        }
        // The list counts as empty when there are no favorites, or when none of them were found in
        // the database.
        if (contentModelList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.VISIBLE);
        } else {
            // The adapter receives the premium flag, so it can treat non-free items according to
            // it.
            recyclerView.setAdapter(new ContentRecyclerAdapter(this, contentModelList, sharedPreferences.getBoolean("ispremium", false)));
            // Non-premium users see the dialog over the filled list. "Yes" opens the premium
            // screen, "no" opens the account screen, and both finish this screen.
            if (!sharedPreferences.getBoolean("ispremium", false)) {
                View customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this).setView(customLayout).create();
                TextView textViewMessage = customLayout.findViewById(R.id.txt_dialogyesno_message);
                TextView textViewYes = customLayout.findViewById(R.id.txt_dialogyesno_yes);
                TextView textViewNo = customLayout.findViewById(R.id.txt_dialogyesno_no);
                textViewMessage.setText(R.string.premiumdesc);
                textViewYes.setText(R.string.getpremium);
                textViewNo.setText(R.string.gotbefore);
                textViewYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FavoritesActivity.this, PremiumActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                textViewNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FavoritesActivity.this, AccountActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alertDialog.setCancelable(false);
                // The dialog is not cancelable, so Back is handled here instead. It finishes the
                // screen on key release and consumes the event, while the key press itself falls
                // through as unhandled.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                finish();
                                return true;
                            }
                        }
                        return false;
                    }
                });
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloading here keeps the list in step with changes made on other screens.
        getdata();
        super.onResume();
    }
}
