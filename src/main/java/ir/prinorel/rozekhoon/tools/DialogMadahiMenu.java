/*
 * Builds a dialog showing one content item's details, with share and favorite actions. The
 * constructor only stores the values; onCreate, run when the dialog is first shown, inflates the
 * layout, derives the item's favorite key, reads the favorites set from encrypted shared
 * preferences and wires two click handlers. Sharing runs only when isPremium is true; otherwise
 * the user is sent to PremiumActivity, and in both cases the dialog closes a second later. A
 * favorite tap toggles the key in an in-memory copy of the set and writes the whole set back.
 */
package ir.prinorel.rozekhoon.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.activities.PremiumActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

public class DialogMadahiMenu extends AppCompatDialog {

    TextView txtId, txtExecuter, txtLength, txtHasfile, txtCattitle, txtFavorite;
    Button btnShare;
    LinearLayout llExecutor, llHasfile;
    /**
     * favoriteidstring holds the key stored in the favorites set, a type prefix plus contentid and
     * cattitle.
     */
    String contentid, executer, length, hasfile, cattitle, text, type, favoriteidstring;
    Boolean isPremium;
    Activity activity;
    Typeface solidTypeface, regularTypeface;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * contentid must parse as an int, because onCreate turns it into the displayed id.
     */
    public DialogMadahiMenu(String contentid, String executer, String length, String hasfile, String cattitle, String text, String type, Boolean isPremium, Activity activity) {
        super(activity);
        this.contentid = contentid;
        this.executer = executer;
        this.length = length;
        this.hasfile = hasfile;
        this.text = text;
        this.cattitle = cattitle;
        this.isPremium = isPremium;
        this.activity = activity;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_madahimenu);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        solidTypeface = ResourcesCompat.getFont(activity, R.font.solid);
        regularTypeface = ResourcesCompat.getFont(activity, R.font.regular);
        txtId = findViewById(R.id.txt_dialogmadahimenu_id);
        txtExecuter = findViewById(R.id.txt_dialogmadahimenu_executer);
        txtLength = findViewById(R.id.txt_dialogmadahimenu_length);
        txtHasfile = findViewById(R.id.txt_dialogmadahimenu_file);
        txtCattitle = findViewById(R.id.txt_dialogmadahimenu_cattitle);
        btnShare = findViewById(R.id.btn_dialogmadahimenu_share);
        llExecutor = findViewById(R.id.ll_dialogmadahimenu_executer);
        llHasfile = findViewById(R.id.ll_dialogmadahimenu_hasfile);
        txtFavorite = findViewById(R.id.txt_dialogmadahimenu_favorite);


        // Type "0" gives an "m" prefix, and type "1" gives a "b" prefix and hides the executor and
        // file rows. For example, type "1", contentid "7" and cattitle "A" give "b7|A".
        if (type.equals("0")) {
            favoriteidstring = "m" + contentid + "|" + cattitle;
        } else if (type.equals("1")) {
            favoriteidstring = "b" + contentid + "|" + cattitle;
            llExecutor.setVisibility(View.GONE);
            llHasfile.setVisibility(View.GONE);
        }
        try {
            // The master key alias is fetched or created in the Android Keystore. The preferences
            // file name comes from R.string.sharedprefname, so every reader of "favorites" must
            // open that same file with the same key.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            sharedPreferences = EncryptedSharedPreferences.create(
                    activity.getResources().getString(R.string.sharedprefname),
                    masterKeyAlias,
                    activity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        // Android forbids modifying the set returned by getStringSet, so it is copied. The click
        // handler edits and saves this copy, which keeps it in step with what is stored for the
        // dialog's lifetime.
        Set<String> favorites = new HashSet<>(sharedPreferences.getStringSet("favorites", new HashSet<>()));
        if (favorites.contains(favoriteidstring)) {
            // The solid typeface is the marker for "is a favorite"; the regular one means it is
            // not.
            txtFavorite.setTypeface(solidTypeface);
        }
        // One editor is kept and reused by every favorite tap.
        editor = sharedPreferences.edit();


        // The shown id is "ZKR" plus twice the numeric id, for example contentid "21" shows
        // "ZKR42"; a non-numeric contentid throws NumberFormatException here.
        txtId.setText("ZKR" + Integer.parseInt(contentid) * 2);
        txtExecuter.setText(executer);
        txtLength.setText(length);
        txtHasfile.setText(hasfile);
        txtCattitle.setText(cattitle);


        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPremium) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "اشتراک گذاری از ذاکرین");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری از ذاکرین"));
                } else {
                    Toast.makeText(activity, R.string.forshareneedprem, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(activity, PremiumActivity.class);
                    activity.startActivity(intent);
                }

                // Runs after either branch and dismisses the dialog 1000 ms after the tap, on the
                // main looper where the click handler runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogMadahiMenu.this.dismiss();
                    }
                }, 1000);
            }
        });

        txtFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (favorites.contains(favoriteidstring)) {
                    txtFavorite.setTypeface(regularTypeface);
                    favorites.remove(favoriteidstring);
                    Toast.makeText(activity, R.string.deletedfromfavorites, Toast.LENGTH_SHORT).show();

                } else {
                    txtFavorite.setTypeface(solidTypeface);
                    favorites.add(favoriteidstring);
                    Toast.makeText(activity, R.string.addedtofavorites, Toast.LENGTH_SHORT).show();
                }
                // The whole set is written each time; apply saves asynchronously without blocking
                // the click.
                editor.putStringSet("favorites", favorites);
                editor.apply();
            }
        });

    }
}
