/*
 * Lets the user choose the reading text color, background color, text size and line spacing,
 * previewing them on a sample text before storing them. onCreate opens encrypted shared
 * preferences, loads the stored values into four fields and the widgets through setSettings, then
 * attaches listeners that change the preview and the fields. Nothing is written until Save stores
 * the fields or Set defaults writes fixed values; both then finish the screen, while Back drops
 * unsaved choices. The keys textColor, backColor, textSize and lineSpace and their defaults black,
 * white, 15 and 6 are shared by setSettings and the reset handler.
 */
package ir.prinorel.rozekhoon.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ir.prinorel.rozekhoon.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsActivity extends AppCompatActivity {
    TextView txtBack, txtSample, txtLineSpace, txtTextSize, txtSetDefaults;
    View vTextColor, vBackColor;
    LinearLayout llTextColor, llBackColor;
    SeekBar sbTextSize, sbLineSpace;
    /**
     * Current, unsaved choices: each is loaded by setSettings and changed only by a picker's OK or
     * when a seek bar touch ends, and Save writes them as they stand.
     */
    Integer textSize, backColor, textColor, lineSpace;
    Button btnSave;
    Typeface iransansMediumTypeface;
    /**
     * Opened in onCreate with keys encrypted by AES256_SIV and values by AES256_GCM, under a
     * master key held in the Android keystore.
     */
    SharedPreferences sharedPreferences;
    /**
     * One editor from onCreate serves both the save and the reset handler; apply writes in the
     * background.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Loaded once and reused to style the buttons of both color picker dialogs.
        iransansMediumTypeface = ResourcesCompat.getFont(this, R.font.iransans_medium);

        //getting settings to change them
        try {
            // Gets the alias of the master key, creating the key on first use.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sharedPreferences = EncryptedSharedPreferences.create(getResources().getString(R.string.sharedprefname), masterKeyAlias, getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.processerror, Toast.LENGTH_LONG).show();
            finish();
            // Returning stops onCreate here, since every later step uses sharedPreferences, which
            // stays null on this path.
            return;
        }
        editor = sharedPreferences.edit();

        txtSample = findViewById(R.id.txt_settings_sampletext);
        llTextColor = findViewById(R.id.ll_settings_textcolor);
        llBackColor = findViewById(R.id.ll_settings_backcolor);
        txtBack = findViewById(R.id.txt_activitysettings_back);
        vTextColor = findViewById(R.id.v_settings_textcolor);
        vBackColor = findViewById(R.id.v_settings_backcolor);
        sbTextSize = findViewById(R.id.sb_setting_fontsize);
        sbLineSpace = findViewById(R.id.sb_setting_linespace);
        txtLineSpace = findViewById(R.id.txt_settings_linespace);
        txtTextSize = findViewById(R.id.txt_settings_fontsize);
        txtSetDefaults = findViewById(R.id.txt_settings_setdefault);
        btnSave = findViewById(R.id.btn_settings_save);

        // Must run after the views are looked up, as it writes the loaded values into them; it
        // also sets the seek bars before their listeners exist, so that initial setProgress does
        // not reach them.
        setSettings();

        llTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current textColor; OK changes the preview, the swatch
                // and the field together, and cancel leaves all three as they were.
                AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(SettingsActivity.this, textColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog ambilWarnaDialog, int color) {
                        txtSample.setTextColor(color);
                        vTextColor.setBackgroundColor(color);
                        textColor = color;
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog ambilWarnaDialog) {

                    }
                });
                ambilWarnaDialog.show();
                // An AlertDialog creates its buttons only once shown, so they are restyled after
                // show().
                Button btnSet = ambilWarnaDialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
                Button btnCancel = ambilWarnaDialog.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
                btnSet.setText(getResources().getText(R.string.set));
                btnSet.setTextColor(getResources().getColor(R.color.black));
                btnSet.setTypeface(iransansMediumTypeface);
                btnCancel.setText(getResources().getText(R.string.appcancel));
                btnCancel.setTextColor(getResources().getColor(R.color.black));
                btnCancel.setTypeface(iransansMediumTypeface);
                Dialog dialog = ambilWarnaDialog.getDialog();
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Gives the dialog window a plain white background behind the picker.
                        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    }
                }
            }
        });
        llBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the text color picker, applied to backColor and the sample's
                // background.
                AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(SettingsActivity.this, backColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog ambilWarnaDialog, int i) {
                        txtSample.setBackgroundColor(i);
                        vBackColor.setBackgroundColor(i);
                        backColor = i;
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog ambilWarnaDialog) {

                    }
                });
                ambilWarnaDialog.show();
                Button btnSet = ambilWarnaDialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
                Button btnCancel = ambilWarnaDialog.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
                btnSet.setText(getResources().getText(R.string.set));
                btnSet.setTextColor(getResources().getColor(R.color.black));
                btnSet.setTypeface(iransansMediumTypeface);
                btnCancel.setText(getResources().getText(R.string.appcancel));
                btnCancel.setTextColor(getResources().getColor(R.color.black));
                btnCancel.setTypeface(iransansMediumTypeface);
                Dialog dialog = ambilWarnaDialog.getDialog();
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    }
                }
            }
        });
        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                txtTextSize.setText(String.valueOf(i));
                // TextView.setTextSize takes scaled pixels, so progress 15 previews 15sp; the
                // stored field changes only when the touch ends.
                txtSample.setTextSize(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is committed when the touch ends, also after a tap that left it as it
                // was.
                textSize = seekBar.getProgress();
            }
        });
        sbLineSpace.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                txtLineSpace.setText(String.valueOf(i));
                // Preview adds progress pixels plus a 1.2 multiplier, as the content screen does.
                // For example, progress 6 adds 6 px.
                txtSample.setLineSpacing(i, 1.2f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // As with text size, the field follows the bar only when a drag or tap ends.
                lineSpace = seekBar.getProgress();
            }
        });
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without writing, so picks made since the screen opened are lost.
                finish();
            }
        });
        txtSetDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the same values setSettings falls back to, so after a reset the screen
                // reopens as on first run; the preview is not refreshed because the screen
                // finishes.
                editor.putInt("textColor", Color.BLACK);
                editor.putInt("backColor", Color.WHITE);
                editor.putInt("textSize", 15);
                editor.putInt("lineSpace", 6);
                editor.apply();
                Toast.makeText(SettingsActivity.this, R.string.defaultsettingsisset, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Integer fields are unboxed here; setSettings gave all four a value before
                // any listener could run.
                editor.putInt("textColor", textColor);
                editor.putInt("textSize", textSize);
                editor.putInt("backColor", backColor);
                editor.putInt("lineSpace", lineSpace);
                editor.apply();
                Toast.makeText(SettingsActivity.this, R.string.settingssaved, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void setSettings() {
        // Each read falls back to a fixed default when the key is absent; on a fresh install the
        // sample shows black text on white at size 15 with 6 px added spacing.
        textColor = sharedPreferences.getInt("textColor", Color.BLACK);
        backColor = sharedPreferences.getInt("backColor", Color.WHITE);
        textSize = sharedPreferences.getInt("textSize", 15);
        lineSpace = sharedPreferences.getInt("lineSpace", 6);

        vTextColor.setBackgroundColor(textColor);
        txtSample.setTextColor(textColor);
        vBackColor.setBackgroundColor(backColor);
        txtSample.setBackgroundColor(backColor);
        sbTextSize.setProgress(textSize);
        // The labels show the raw progress numbers next to their bars.
        txtTextSize.setText("" + textSize);
        txtSample.setTextSize(textSize);
        sbLineSpace.setProgress(lineSpace);
        txtLineSpace.setText("" + lineSpace);
        // Uses the same spacing call as the line space listener, so the loaded preview matches
        // what a later drag shows.
        txtSample.setLineSpacing(lineSpace, 1.2f);
    }
}
