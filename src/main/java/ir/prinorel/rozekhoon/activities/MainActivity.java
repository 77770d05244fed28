/*
 * Home screen that opens the encrypted preferences, wires the drawer and menu entries to their
 * screens, and fills the list from the local database through getSections. The preferences are
 * opened first because both getSections and showAccount read from them; if that fails, the screen
 * finishes before anything else runs. showAccount runs on every onResume and after logout. It
 * switches the drawer between the sign-in entry and the account details, depending on whether a
 * token is stored.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.adapters.MainRecyclerAdapter;
import ir.prinorel.rozekhoon.helper.DatabaseHelper;
import ir.prinorel.rozekhoon.models.CatModel;
import ir.prinorel.rozekhoon.models.MainModel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Home screen: the sections stored in the database (category cards and banners) and a drawer that
 * leads to the account and to every other screen.
 */
public class MainActivity extends AppCompatActivity {
    DrawerLayout drawerLayout;
    RecyclerView recyclerView;
    ImageView imgMenu;
    TextView txtFavorites, txtMicrophone, txtName, txtEmail, txtUserprems, txtLogout;
    LinearLayout llLogin, llAccount, llIntroduce, llSettings, llSources, llPrivacy;
    SharedPreferences sharedPreferences;
    /**
     * Both are used only inside getSections, which opens and closes them.
     */
    DatabaseHelper databaseHelper;
    SQLiteDatabase sqLiteDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Same key alias and schemes as the account screen, so both read and write one preference
        // file.
        try {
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
            finish();
            // Finishing inside onCreate skips onStart and onResume, so showAccount never runs with
            // the preferences unset.
            return;
        }

        drawerLayout = findViewById(R.id.drv_mainactivity_drawerlayout);
        recyclerView = findViewById(R.id.recyclerview_activitymain);
        imgMenu = findViewById(R.id.img_activitymain_menu);
        txtFavorites = findViewById(R.id.txt_activitymain_favorites);
        txtMicrophone = findViewById(R.id.txt_activitymain_microphone);
        llLogin = findViewById(R.id.ll_navmenu_login);
        llAccount = findViewById(R.id.ll_navmenu_account);
        txtName = findViewById(R.id.txt_navmenu_name);
        txtEmail = findViewById(R.id.txt_navmenu_email);
        txtUserprems = findViewById(R.id.txt_navmenu_userprems);
        llIntroduce = findViewById(R.id.ll_navmenu_introduce);
        llSettings = findViewById(R.id.ll_rowmenu_settings);
        llSources = findViewById(R.id.ll_rowmenu_sources);
        llPrivacy = findViewById(R.id.ll_rowmenu_privacy);
        txtLogout = findViewById(R.id.txt_navmenu_logout);

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // Each entry starts its screen with a bare intent that carries no extras.
        openOnClick(txtFavorites, FavoritesActivity.class);
        openOnClick(txtMicrophone, LivemicActivity.class);
        openOnClick(llLogin, AccountActivity.class);
        openOnClick(txtUserprems, UserprimiumsActivity.class);
        openOnClick(llIntroduce, IntroduceActivity.class);
        openOnClick(llSettings, SettingsActivity.class);
        openOnClick(llSources, SourcesActivity.class);
        openOnClick(llPrivacy, RulesPrivacyActivity.class);
        txtLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Sections are read once, on the main thread, when the screen is created; later database
        // changes appear only after the activity is recreated.
        recyclerView.setAdapter(new MainRecyclerAdapter(this, getSections()));
    }

    private void openOnClick(View view, Class<?> activity) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, activity));
            }
        });
    }

    /**
     * Sections in their order; card sections (type 0 and 1) carry the categories listed in their
     * comma-wrapped cats column, a banner (type 2) its image and link.
     */
    private List<MainModel> getSections() {
        List<MainModel> mainModelList = new ArrayList<>();
        databaseHelper = new DatabaseHelper(this, getResources().getString(R.string.dbName));
        // The value stored under "lastlogin" is what getDatabase receives to open the database.
        sqLiteDatabase = databaseHelper.getDatabase(sharedPreferences.getString("lastlogin", ""));
        // The ordering column fixes the order of sections on screen; categories are sorted by
        // their own ordering column below.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT type,title,cats,imgurl,link FROM sections ORDER BY ordering", null);
        while (cursor.moveToNext()) {
            MainModel mainModel = new MainModel();
            mainModel.setType(cursor.getString(0));
            mainModel.setTitle(cursor.getString(1));
            // Only "2" is a banner; any other type is read as a card section.
            if (mainModel.getType().equals("2")) {
                mainModel.setSingleImageUrl(cursor.getString(3));
                mainModel.setSingleImageLink(cursor.getString(4));
            } else {
                List<CatModel> catModelList = new ArrayList<>();
                // Because both the list and the pattern carry commas, only whole ids match. With
                // cats ",3,17,", id 3 matches '%,3,%' and id 17 matches '%,17,%', but id 7 does
                // not, since ",7," never appears. Categories come out in their own ordering, not
                // in the order listed in cats.
                Cursor catCursor = sqLiteDatabase.rawQuery(
                        "SELECT id,title,hassub,imgurl,description FROM cats WHERE ? LIKE '%,' || id || ',%' ORDER BY ordering",
                        new String[]{cursor.getString(2)});
                while (catCursor.moveToNext()) {
                    CatModel catModel = new CatModel();
                    catModel.setId(catCursor.getString(0));
                    catModel.setTitle(catCursor.getString(1));
                    // ListActivity tells the two kinds of category apart by "1" and "null".
                    catModel.setHassub(catCursor.getString(2) == null ? "null" : catCursor.getString(2));
                    catModel.setImgurl(catCursor.getString(3));
                    catModel.setDesc(catCursor.getString(4));
                    // Each category takes its section's type, so the cards carry which kind of
                    // section they came from.
                    catModel.setType(mainModel.getType());
                    catModelList.add(catModel);
                }
                // The inner cursor is closed for each section, so cursors do not pile up across a
                // long section list.
                catCursor.close();
                mainModel.setCatList(catModelList);
            }
            mainModelList.add(mainModel);
        }
        cursor.close();
        // The models hold only strings read from the cursors, so they stay usable after the
        // database is closed.
        databaseHelper.close();
        return mainModelList;
    }

    /**
     * Asks first: only the yes button clears the login, and no just closes the dialog. Keys such
     * as deviceid and lastlogin are not removed, so the device id and the value used to open the
     * database stay.
     */
    private void logout() {
        View mview = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        AlertDialog yesnodialog = new AlertDialog.Builder(this).setView(mview).create();
        TextView txtMessage = mview.findViewById(R.id.txt_dialogyesno_message);
        TextView txtYes = mview.findViewById(R.id.txt_dialogyesno_yes);
        TextView txtNo = mview.findViewById(R.id.txt_dialogyesno_no);
        txtMessage.setText(R.string.wanttologout);
        txtYes.setText(R.string.yes);
        txtNo.setText(R.string.no);
        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same keys SplashActivity removes when the server says the login is invalid.
                sharedPreferences.edit()
                        .remove("name")
                        .remove("email")
                        .remove("token")
                        .remove("ispremium")
                        .remove("premfinishdate")
                        .apply();
                // The drawer is refreshed here because dismissing a dialog does not call onResume
                // again.
                showAccount();
                yesnodialog.dismiss();
            }
        });
        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesnodialog.dismiss();
            }
        });
        yesnodialog.show();
    }

    private void showAccount() {
        // A non-empty token is the only sign of being logged in; name and email are shown either
        // way and become empty after logout.
        boolean loggedIn = !sharedPreferences.getString("token", "").isEmpty();
        txtName.setText(sharedPreferences.getString("name", ""));
        txtEmail.setText(sharedPreferences.getString("email", ""));
        llLogin.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        llAccount.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        txtLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again on return from any screen, so a login made on the account
        // screen shows in the drawer at once.
        super.onResume();
        showAccount();
    }
}
