/*
 * Shows one content item's text and, when the item has audio, a player with play and download
 * buttons, gated by a premium flag read from encrypted preferences. onCreate reads the item from
 * the launching Intent's extras, then either shows a premium offer dialog or loads the text from a
 * local SQLCipher table. The text is fetched from the server with Volley when the stored copy is
 * empty or older than the latest version. Play and download first look for a saved copy in a
 * Zakerin folder, through MediaStore on Android 10 and up or as a plain file below that, and
 * otherwise ask the server for the audio URL through getAudioUrl, which continues into playAudio
 * or downloadFile. The fields mediaPlayer, isPlaying and audioUrl carry state between these steps,
 * and onPause releases the player.
 */
package ir.prinorel.rozekhoon.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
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
import ir.prinorel.rozekhoon.tools.DialogMadahiMenu;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Screen for a single item: text from the local database or the server, optional audio playback
 * and download, and a menu dialog for sharing and item details.
 */
public class ContentActivity extends AppCompatActivity {

    /**
     * Request code for the storage permission asked before playing; onRequestPermissionsResult
     * matches it and reruns runPlayProcess when the permission is granted.
     */
    static final int STORAGE_PERMISSION_CODE_FOR_PLAY = 1001;
    /**
     * Request code for the storage permission asked before downloading; a grant reruns
     * runDownloadProcess, which checks premium status and the URL again.
     */
    static final int STORAGE_PERMISSION_CODE_FOR_DOWNLOAD = 1002;

    /**
     * Created with the activity on the main thread, so the runnables that updateSeekBar posts
     * touch the views on that thread.
     */
    Handler handler = new Handler();
    /**
     * Premium state read once in onCreate and reused by the paywall, onResume and the menu dialog;
     * runDownloadProcess reads the preference again instead, so it sees keys that a server reply
     * has removed since.
     */
    Boolean isPrem;

    TextView txtText, txtMenu, txtBack, txtTitle, txtPlay, txtDownload, txtPlayTime;
    Typeface iransansMediumTypeface, iransansTypeface;
    /**
     * Filled from the Intent extras in onCreate; hasfiletext is then replaced by one of two fixed
     * labels, and shareText is rebuilt on each menu tap.
     */
    String id, hasfiletext, cattitle, singer, length, title, isfree, shareText, type;
    LinearLayout llPlayer, llMain;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    SQLiteDatabase sqLiteDatabase;
    RequestQueue requestQueue;
    DatabaseHelper databaseHelper;

    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    ProgressBar pgPlayprogress, pgDownloadprogress;
    /**
     * True from a start until a pause, completion or onPause; it decides whether the play button
     * plays or pauses, and it stops the seek bar loop once it turns false.
     */
    boolean isPlaying = false;

    /**
     * Built as "title - id.mp3", for example "Night - 12.mp3" for title "Night" and id "12". It is
     * the MediaStore display name on Android 10 and up and the file name below that, so lookup and
     * download must build it the same way.
     */
    String audioFileName;
    /**
     * Stays empty until a getAudioUrl reply sets it; runDownloadProcess uses the empty check to
     * decide between fetching the URL first and downloading at once.
     */
    String audioUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_madahi);
        // Pads the root layout by the system bar insets so content is not drawn under the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        iransansMediumTypeface = ResourcesCompat.getFont(this, R.font.iransans_medium);
        iransansTypeface = ResourcesCompat.getFont(this, R.font.iransans);

        txtText = findViewById(R.id.txt_activitymadahi_text);
        txtMenu = findViewById(R.id.txt_activitymadahi_menu);
        txtBack = findViewById(R.id.txt_activitymadahi_back);
        txtTitle = findViewById(R.id.txt_activitymadahi_title);
        seekBar = findViewById(R.id.sb_activitymadahi_seekbar);
        txtPlay = findViewById(R.id.txt_activitymadahi_play);
        txtDownload = findViewById(R.id.txt_activitymadahi_download);
        txtPlayTime = findViewById(R.id.txt_activitymadahi_playtime);
        llPlayer = findViewById(R.id.ll_activitymadahi_player);
        pgPlayprogress = findViewById(R.id.pg_activitymadahi_playprogress);
        pgDownloadprogress = findViewById(R.id.pg_activitymadahi_downloadprogress);
        llMain = findViewById(R.id.main);

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnclick();
            }
        });

        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnclick();
            }
        });

        // The button toggles on isPlaying: a start or resume when it is false, otherwise a pause
        // with the icon switched back to play.
        txtPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlaying) {
                    runPlayProcess();
                } else {
                    pauseAudio();
                    txtPlay.setText(getResources().getString(R.string.ic_play));
                }
            }
        });

        txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runDownloadProcess();
            }
        });

        // Only drags by the user seek the player; updateSeekBar also sets the progress, but with
        // fromUser false, so its updates do not feed back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    txtPlayTime.setText(formatTime(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Every later step reads token, device id and premium keys from these preferences, so if
        // they cannot be opened the screen closes at once, and the return stops onCreate before
        // the editor or any extra is touched.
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
            return;
        }
        editor = sharedPreferences.edit();
        isPrem = sharedPreferences.getBoolean("ispremium", false);

        // The launching Intent must carry these extras; isfree is compared right below without a
        // null check, so it has to be present.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString("id");
        hasfiletext = bundle.getString("hasfile");
        cattitle = bundle.getString("cattitle");
        singer = bundle.getString("singer");
        length = bundle.getString("length");
        title = bundle.getString("title");
        isfree = bundle.getString("isfree");
        type = bundle.getString("type");

        txtTitle.setText(title);

        // A non-free item for a non-premium user gets only the offer dialog: no text is loaded,
        // the database is not opened and the player stays hidden. The two buttons open the premium
        // or the account screen.
        if (!isfree.equals("1") && isPrem == false) {
            View yesNoDialogView = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_yesno, null);
            AlertDialog.Builder yesNoDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
            yesNoDialogBuilder.setView(yesNoDialogView);
            AlertDialog alertDialog = yesNoDialogBuilder.create();
            TextView txtMessage = yesNoDialogView.findViewById(R.id.txt_dialogyesno_message);
            TextView txtYes = yesNoDialogView.findViewById(R.id.txt_dialogyesno_yes);
            TextView txtNo = yesNoDialogView.findViewById(R.id.txt_dialogyesno_no);

            txtMessage.setText(R.string.premiumdesc);
            txtYes.setText(R.string.getpremium);
            txtNo.setText(R.string.gotbefore);

            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goPremium = new Intent(ContentActivity.this, PremiumActivity.class);
                    startActivity(goPremium);
                }
            });

            txtNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goAcc = new Intent(ContentActivity.this, AccountActivity.class);
                    startActivity(goAcc);
                }
            });

            alertDialog.show();
        } else {
            // The audio file name is only needed on the unlocked path, where play, download and
            // the existence checks all use it.
            audioFileName = title + " - " + id + ".mp3";

            // Only the presence of the hasfile extra matters: it shows the player row, and the
            // value itself is replaced by a fixed label that is later handed to the menu dialog.
            if (hasfiletext == null) {
                hasfiletext = "ندارد";
            } else {
                llPlayer.setVisibility(View.VISIBLE);
                hasfiletext = "دارد";
            }

            databaseHelper = new DatabaseHelper(this, getResources().getString(R.string.dbName));
            // The database helper takes the stored lastlogin value, or an empty string when it is
            // missing, as the argument to open the encrypted database.
            sqLiteDatabase = databaseHelper.getDatabase(sharedPreferences.getString("lastlogin", ""));

            // showData may start a network fetch that shows text later; setSettings applies the
            // stored colours and sizes right away either way.
            showData();
            setSettings();
        }
    }
    /**
     * On the first tap (no player yet) the button is swapped for a spinner and a saved copy is
     * looked up, either played locally or replaced by a URL fetch; with an existing paused or
     * finished player it resumes straight away.
     */
    private void runPlayProcess() {
        // پخش فایل
        if (mediaPlayer == null) {
            pgPlayprogress.setVisibility(View.VISIBLE);
            txtPlay.setVisibility(View.GONE);

            if (isAndroidVerAbove29()) {
                if (checkFileExistAbove29()) {
                    // On Android 10 and up the saved copy is found through MediaStore by display
                    // name and relative path rather than by a file path.
                    Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                    String[] projection = new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.RELATIVE_PATH
                    };

                    String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=? AND " +
                            MediaStore.Audio.Media.RELATIVE_PATH + "=?";

                    // The relative path value "Music/Zakerin/", with its trailing slash, must
                    // match the folder downloadFile saves into, or a saved copy is not found.
                    String[] selectionArgs = new String[]{
                            audioFileName,
                            Environment.DIRECTORY_MUSIC + "/Zakerin/"
                    };

                    // try-with-resources closes the cursor; the first matching row's _ID is turned
                    // into a content URI that MediaPlayer can open.
                    try (Cursor cursor = getContentResolver().query(
                            collection,
                            projection,
                            selection,
                            selectionArgs,
                            null)) {

                        if (cursor != null && cursor.moveToFirst()) {
                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                            long audioId = cursor.getLong(idColumn);

                            Uri audioUri = ContentUris.withAppendedId(collection, audioId);
                            playAudio(audioUri);
                        }
                    }
                } else {
                    getAudioUrl("play");
                }
            } else {
                // Below Android 10 the saved copy is a plain file under external storage, so the
                // storage permission is required before it is checked or played.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (checkFileExistBelow29()) {
                        File storageDir = Environment.getExternalStorageDirectory();

                        File zakerinDir = new File(storageDir, "Zakerin/Audio");
                        File audioFile = new File(zakerinDir, audioFileName);
                        playAudio(Uri.fromFile(audioFile));
                    } else {
                        getAudioUrl("play");
                    }
                } else {
                    // Without the permission, a first dialog explains the need; its yes opens a
                    // second dialog whose yes requests the permission with the play code, and both
                    // no buttons open the rules and privacy screen.
                    View yesNoDialogView = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_yesno, null);
                    AlertDialog.Builder yesNoDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
                    yesNoDialogBuilder.setView(yesNoDialogView);
                    AlertDialog alertDialog = yesNoDialogBuilder.create();
                    TextView txtMessage = yesNoDialogView.findViewById(R.id.txt_dialogyesno_message);
                    TextView txtYes = yesNoDialogView.findViewById(R.id.txt_dialogyesno_yes);
                    TextView txtNo = yesNoDialogView.findViewById(R.id.txt_dialogyesno_no);

                    txtMessage.setText(R.string.reqexternalaccess);
                    txtYes.setText(R.string.giveaccess);
                    txtNo.setText(R.string.moredesc);

                    txtYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            View dialogPermStorage = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_yesno, null);
                            AlertDialog.Builder permStorageDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
                            permStorageDialogBuilder.setView(dialogPermStorage);
                            AlertDialog permStorageDialog = permStorageDialogBuilder.create();
                            TextView txtPermStorageMsg = dialogPermStorage.findViewById(R.id.txt_dialogyesno_message);
                            TextView txtPermStorageYes = dialogPermStorage.findViewById(R.id.txt_dialogyesno_yes);
                            TextView txtPermStorageNo = dialogPermStorage.findViewById(R.id.txt_dialogyesno_no);

                            txtPermStorageMsg.setText(R.string.reqstorageaccess);
                            txtPermStorageYes.setText(R.string.giveaccess);
                            txtPermStorageNo.setText(R.string.moredesc);

                            txtPermStorageYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The result arrives in onRequestPermissionsResult, which
                                    // calls runPlayProcess again on a grant.
                                    ActivityCompat.requestPermissions(ContentActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE_FOR_PLAY);
                                    permStorageDialog.dismiss();
                                }
                            });

                            txtPermStorageNo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent goPrivacy = new Intent(ContentActivity.this, RulesPrivacyActivity.class);
                                    startActivity(goPrivacy);
                                    permStorageDialog.dismiss();
                                }
                            });

                            permStorageDialog.show();
                        }
                    });

                    txtNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            Intent goPrivacy = new Intent(ContentActivity.this, RulesPrivacyActivity.class);
                            startActivity(goPrivacy);
                        }
                    });

                    alertDialog.show();
                }
            }
        } else {
            // Resume path: the player is already prepared, so start() plays from the paused
            // position, or from the beginning after completion, and the seek bar loop is
            // restarted.
            mediaPlayer.start();
            isPlaying = true;
            txtPlay.setText(getResources().getString(R.string.ic_pause));
            updateSeekBar();
        }

    }

    /**
     * Download is open only to premium users, read fresh from preferences; others get the same
     * offer dialog as the paywall in onCreate.
     */
    private void runDownloadProcess() {
        // دریافت فایل
        if (sharedPreferences.getBoolean("ispremium", false)) {
            // Without a URL the button is swapped for a spinner and the method returns; the
            // getAudioUrl reply then calls downloadFile itself and restores the button.
            if (audioUrl.isEmpty()) {
                pgDownloadprogress.setVisibility(View.VISIBLE);
                txtDownload.setVisibility(View.GONE);
                getAudioUrl("download");
                return;
            } else {
                downloadFile();
            }
        } else {
            View yesNoDialogView = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_yesno, null);
            AlertDialog.Builder yesNoDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
            yesNoDialogBuilder.setView(yesNoDialogView);
            AlertDialog alertDialog = yesNoDialogBuilder.create();
            TextView txtMessage = yesNoDialogView.findViewById(R.id.txt_dialogyesno_message);
            TextView txtYes = yesNoDialogView.findViewById(R.id.txt_dialogyesno_yes);
            TextView txtNo = yesNoDialogView.findViewById(R.id.txt_dialogyesno_no);

            txtMessage.setText(R.string.premiumdesc);
            txtYes.setText(R.string.getpremium);
            txtNo.setText(R.string.gotbefore);

            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goPremium = new Intent(ContentActivity.this, PremiumActivity.class);
                    startActivity(goPremium);
                }
            });

            txtNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goAcc = new Intent(ContentActivity.this, AccountActivity.class);
                    startActivity(goAcc);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Saves the audio at audioUrl through the system DownloadManager into the same Zakerin folder
     * the play lookup reads, so a finished download is played locally next time. An existing copy
     * only shows a toast and hides the download button.
     */
    private void downloadFile() {

        if (isAndroidVerAbove29()) {
            if (checkFileExistAbove29()) {
                Toast.makeText(ContentActivity.this, R.string.filedownloaded, Toast.LENGTH_SHORT).show();
                txtDownload.setVisibility(View.GONE);
                return;
            }

            // The Zakerin folder in the public Music directory is created when missing before the
            // download destination is set inside it.
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File zakerinDir = new File(musicDir, "Zakerin");

            if (!zakerinDir.exists()) {
                zakerinDir.mkdirs();
            }

            File file = new File(zakerinDir, audioFileName);

            Uri uri = Uri.fromFile(file);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioUrl));
            request.setTitle(audioFileName);
            request.setDescription(getString(R.string.downloading));
            // The download notification stays visible while running and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("audio/mpeg");

            request.setDestinationUri(uri);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService may return null; the request is then not queued on this branch.
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
        } else {
            // Below Android 10 the permission is needed both to check for an existing file and to
            // write the new one; without it a dialog offers to request it with the download code.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (checkFileExistBelow29()) {
                    Toast.makeText(ContentActivity.this, R.string.filedownloaded, Toast.LENGTH_SHORT).show();
                    txtDownload.setVisibility(View.GONE);
                    return;
                }

                // The folder here is Zakerin/Audio under the storage root, the same path
                // checkFileExistBelow29 and runPlayProcess use.
                File storageDir = Environment.getExternalStorageDirectory();
                File zakerinDir = new File(storageDir, "Zakerin/Audio");

                if (!zakerinDir.exists()) {
                    zakerinDir.mkdirs();
                }

                File file = new File(zakerinDir, audioFileName);

                Uri uri = Uri.fromFile(file);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioUrl));
                request.setTitle(audioFileName);
                request.setDescription(getString(R.string.downloading));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("audio/mpeg");

                request.setDestinationUri(uri);

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                } else {
                    Toast.makeText(ContentActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                }
            } else {
                View dialogPermStorage = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_yesno, null);
                AlertDialog.Builder permStorageDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
                permStorageDialogBuilder.setView(dialogPermStorage);
                AlertDialog permStorageDialog = permStorageDialogBuilder.create();
                TextView txtPermStorageMsg = dialogPermStorage.findViewById(R.id.txt_dialogyesno_message);
                TextView txtPermStorageYes = dialogPermStorage.findViewById(R.id.txt_dialogyesno_yes);
                TextView txtPermStorageNo = dialogPermStorage.findViewById(R.id.txt_dialogyesno_no);

                txtPermStorageMsg.setText(R.string.reqstorageaccess);
                txtPermStorageYes.setText(R.string.giveaccess);
                txtPermStorageNo.setText(R.string.moredesc);

                txtPermStorageYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(ContentActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE_FOR_DOWNLOAD);
                        permStorageDialog.dismiss();
                    }
                });

                txtPermStorageNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent goPrivacy = new Intent(ContentActivity.this, RulesPrivacyActivity.class);
                        startActivity(goPrivacy);
                        permStorageDialog.dismiss();
                    }
                });

                permStorageDialog.show();

            }
        }
    }

    /**
     * True on API 29 (Android 10, Q) and later, where scoped storage makes the code use MediaStore
     * instead of file paths.
     */
    private boolean isAndroidVerAbove29() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns true when at least one MediaStore audio row matches audioFileName in Music/Zakerin/;
     * a null cursor or no rows gives false.
     */
    public boolean checkFileExistAbove29() {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]{
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.RELATIVE_PATH
        };

        String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=? AND " +
                MediaStore.Audio.Media.RELATIVE_PATH + "=?";

        String[] selectionArgs = new String[]{
                audioFileName,
                Environment.DIRECTORY_MUSIC + "/Zakerin/"
        };

        boolean fileExists = false;

        try (Cursor cursor = this.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                fileExists = true;
            }
        }

        return fileExists;
    }

    /**
     * Checks the fixed Zakerin/Audio path under the storage root for a file named audioFileName.
     */
    public boolean checkFileExistBelow29() {
        File storageDir = Environment.getExternalStorageDirectory();
        File zakerinDir = new File(storageDir, "Zakerin/Audio");
        File file = new File(zakerinDir, audioFileName);

        return file.exists();
    }

    /**
     * Always makes a new player, so callers reach it only when mediaPlayer is null or after a
     * fresh URL fetch. Preparation is asynchronous, so playback, the seek bar maximum and the
     * button swap happen in the prepared callback.
     */
    private void playAudio(Uri audioUri) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, audioUri);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                // The seek bar maximum is the duration in milliseconds, so progress values can go
                // straight to seekTo and formatTime.
                seekBar.setMax(mediaPlayer.getDuration());
                mp.start();
                isPlaying = true;
                updateSeekBar();
                txtPlay.setText(getResources().getString(R.string.ic_pause));
                pgPlayprogress.setVisibility(View.GONE);
                txtPlay.setVisibility(View.VISIBLE);
            });
            // On completion the UI is reset but the player is kept, so the next tap takes the
            // resume branch of runPlayProcess and starts again from the beginning.
            mediaPlayer.setOnCompletionListener((mp)-> {
                isPlaying = false;
                seekBar.setProgress(0);
                txtPlayTime.setText("00:00");
                txtPlay.setText(getResources().getString(R.string.ic_play));
            });
        } catch (IOException e) {
            e.printStackTrace();
            // If the source cannot be set, the spinner is swapped back for the play button so the
            // user can try again.
            showButton("play");
        }
    }

    /** Puts back the play or download button when its step can't go on. */
    private void showButton(String step) {
        // Any step other than "play" restores the download button.
        if (step.equals("play")) {
            pgPlayprogress.setVisibility(View.GONE);
            txtPlay.setVisibility(View.VISIBLE);
        } else {
            pgDownloadprogress.setVisibility(View.GONE);
            txtDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for the item's audio URL, sending req, id, token and device id, then
     * continues with nextStep: "play" starts streaming the URL and "download" enqueues it. On any
     * failure the button for that step is put back and a toast is shown.
     */
    private void getAudioUrl(String nextStep) {
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonResponse) {
                try {
                    JSONObject response = new JSONObject(jsonResponse);
                    if (response.getString("res").equals("ok")) {
                        // A "deleted" premium value removes the stored premium keys; the isPrem
                        // field is not updated, though runDownloadProcess reads the preference on
                        // its next call.
                        if (response.getString("premium").equals("deleted")) {
                            editor.remove("premfinishdate");
                            editor.remove("ispremium");
                            editor.apply();
                        }

                        // The URL is kept in the field, so a later download tap skips the fetch.
                        audioUrl = response.getString("audioUrl");
                        if (nextStep.equals("play")) {
                            playAudio(Uri.parse(audioUrl));
                        } else if (nextStep.equals("download")) {
                            downloadFile();
                            // downloadFile returns at once after queuing or on a found copy, so
                            // the spinner can be swapped back for the button right after it.
                            pgDownloadprogress.setVisibility(View.GONE);
                            txtDownload.setVisibility(View.VISIBLE);
                        }
                    } else {
                        showButton(nextStep);
                        // For a non-ok reply the server's res text itself is shown as the toast
                        // message.
                        Toast.makeText(ContentActivity.this, response.getString("res"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exception) {
                    showButton(nextStep);
                    Toast.makeText(ContentActivity.this, R.string.processerror, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showButton(nextStep);
                Toast.makeText(ContentActivity.this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("req", "getmadahifile");
                parameters.put("id", id);
                parameters.put("token", sharedPreferences.getString("token", ""));
                parameters.put("deviceid", sharedPreferences.getString("deviceid", ""));
                return parameters;
            }
        };

        // 10 s initial timeout with up to 5 retries; with Volley's default multiplier of 1 each
        // retry doubles the timeout (10 s, 20 s, 40 s and so on). Caching is off so every call
        // reaches the server.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        requestQueue().add(request);
    }

    /**
     * Pauses only a player that is actually playing and keeps it, so the position is kept for the
     * next start; clearing isPlaying also ends the seek bar loop.
     */
    private void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
        }
    }

    /**
     * Runs at once and then reposts itself every 500 ms while a player exists and isPlaying is
     * true, moving the seek bar and time label to the current position in milliseconds.
     */
    private void updateSeekBar() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPlaying) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    txtPlayTime.setText(formatTime(currentPosition));
                    handler.postDelayed(this, 500);
                }
            }
        }, 0);
    }

    /**
     * Turns milliseconds into a minutes:seconds label: 125400 ms gives 125 s, then 2 min 5 s and
     * "02:05". Minutes are not capped at 60, so 3725000 ms gives "62:05".
     */
    private String formatTime(int milliseconds) {
        int sec = milliseconds / 1000;
        int min = sec / 60;
        sec = sec % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
    }

    /**
     * The share text joins the category title with the text currently on screen, so it reflects a
     * fetched text once it has arrived; the dialog also gets the item details and the isPrem
     * snapshot.
     */
    private void menuOnclick() {
        shareText = cattitle + "\n\n.:: اشتراک از نرم افزار ذاکرین ::.\nhttps://app.example\n\n" + txtText.getText().toString() + "\n\n.:: ذاکرین، آرشیو جامع متون مداحی ::.\nhttps://app.example";
        DialogMadahiMenu dialogMadahiMenu = new DialogMadahiMenu(id, singer, length, hasfiletext, cattitle, shareText, type, isPrem, ContentActivity.this);
        dialogMadahiMenu.show();
    }

    /**
     * Reads the row for id, which must exist since moveToFirst's result is not checked. Columns
     * are text, currentversion and lastversion; the text is shown only when present and current is
     * not below last, for example current 3 and last 4 forces a refetch.
     */
    private void showData() {
        net.sqlcipher.Cursor selAlldata = sqLiteDatabase.rawQuery("SELECT text,currentversion,lastversion FROM datas WHERE id=?", new String[]{id});
        selAlldata.moveToFirst();

        if (selAlldata.getString(0) == null) {
            selAlldata.close();
            downloadDataandShow();
        } else {
            if (selAlldata.getInt(1) < selAlldata.getInt(2)) {
                selAlldata.close();
                downloadDataandShow();
            } else {
                txtText.setText(selAlldata.getString(0));
                selAlldata.close();
                // On the local path the helper and database are closed here; the fetch path closes
                // them in its callbacks instead, since it still needs the database to store the
                // reply.
                databaseHelper.close();
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * Fetches the item text from the server behind a loading dialog that cannot be cancelled,
     * shows it and caches it in the datas row.
     */
    private void downloadDataandShow() {
        View dialogloading = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContentActivity.this);
        alertDialog.setView(dialogloading);
        AlertDialog progressdialog = alertDialog.create();
        progressdialog.setCancelable(false);
        progressdialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonResponse) {
                try {
                    JSONObject response = new JSONObject(jsonResponse);
                    // has("res") guards the first key; the later keys premium, text and version
                    // are read with getString or getInt and throw into the catch if missing.
                    if (response.has("res") && response.getString("res").equals("ok")) {
                        if (response.getString("premium").equals("deleted")) {
                            editor.remove("premfinishdate");
                            editor.remove("ispremium");
                            editor.apply();
                        }

                        // An "invalid" login reply clears the stored name, email, token and
                        // premium keys.
                        if (response.has("login")) {
                            if (response.getString("login").equals("invalid")) {
                                editor.remove("name");
                                editor.remove("email");
                                editor.remove("token");
                                editor.remove("ispremium");
                                editor.remove("premfinishdate");
                                editor.apply();
                            }
                        }
                        txtText.setText(response.getString("text"));
                        // The reply's version is written as currentversion while lastversion is
                        // left as is, so when it matches lastversion showData takes the local path
                        // next time.
                        sqLiteDatabase.execSQL("UPDATE datas SET text=?,currentversion=? WHERE id=?", new Object[]{response.getString("text"), response.getInt("version"), id});
                        databaseHelper.close();
                        sqLiteDatabase.close();
                    } else {
                        Toast.makeText(ContentActivity.this, response.getString("res"), Toast.LENGTH_SHORT).show();
                        sqLiteDatabase.close();
                    }
                    // The dialog is dismissed on both the ok and the non-ok path, and also in the
                    // catch and error callbacks, so the non-cancelable dialog never stays up after
                    // a reply.
                    progressdialog.dismiss();
                } catch (Exception exception) {
                    progressdialog.dismiss();
                    sqLiteDatabase.close();
                    Toast.makeText(ContentActivity.this, R.string.processerror, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressdialog.dismiss();
                sqLiteDatabase.close();
                Toast.makeText(ContentActivity.this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("req", "getmadahi");
                parameters.put("id", id);
                parameters.put("token", sharedPreferences.getString("token", ""));
                parameters.put("deviceid", sharedPreferences.getString("deviceid", ""));
                return parameters;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        requestQueue().add(request);
    }

    /**
     * Applies stored display preferences with defaults: black text on white, size 15 in scaled
     * pixels and line spacing of 6 px extra with a 1.2 multiplier.
     */
    private void setSettings() {
        txtText.setTextColor(sharedPreferences.getInt("textColor", Color.BLACK));
        llMain.setBackgroundColor(sharedPreferences.getInt("backColor", Color.WHITE));
        txtText.setTextSize(sharedPreferences.getInt("textSize", 15));
        txtText.setLineSpacing(sharedPreferences.getInt("lineSpace", 6), 1.2f);
    }

    /**
     * Reruns the step that asked for the permission when it is granted; an empty grantResults, as
     * when the request is interrupted, counts as a denial. A play denial also restores the play
     * button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE_FOR_PLAY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runPlayProcess();
            } else {
                showButton("play");
                Toast.makeText(ContentActivity.this, R.string.storageaccessdenied, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == STORAGE_PERMISSION_CODE_FOR_DOWNLOAD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runDownloadProcess();
            } else {
                Toast.makeText(ContentActivity.this, R.string.storageaccessdenied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on every return to the foreground, including after the permission prompt or the premium
     * screen. A non-premium user with no connection gets a dialog that cannot be cancelled,
     * offering premium or leaving the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isPrem == false && !CheckInternet.isInternetAvailable(this)) {
            View yesNoDialogView = LayoutInflater.from(ContentActivity.this).inflate(R.layout.dialog_yesno, null);
            AlertDialog.Builder yesNoDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
            yesNoDialogBuilder.setView(yesNoDialogView);
            AlertDialog alertDialog = yesNoDialogBuilder.create();
            TextView txtMessage = yesNoDialogView.findViewById(R.id.txt_dialogyesno_message);
            TextView txtYes = yesNoDialogView.findViewById(R.id.txt_dialogyesno_yes);
            TextView txtNo = yesNoDialogView.findViewById(R.id.txt_dialogyesno_no);

            txtMessage.setText(R.string.offlinemodebuyoffer);
            txtYes.setText(R.string.getpremium);
            txtNo.setText(R.string.exit);

            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goPremium = new Intent(ContentActivity.this, PremiumActivity.class);
                    startActivity(goPremium);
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

    /**
     * Leaving the screen releases the player and resets the seek bar, time and icon, so the next
     * play tap looks up or fetches the audio again from the beginning.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            seekBar.setProgress(0);
            txtPlayTime.setText("00:00");
            txtPlay.setText(getResources().getString(R.string.ic_play));
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }

    /** One queue for the screen's requests, made on the first one and stopped at destroy. */
    private RequestQueue requestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is made only when the first request is sent, so it is null when no request was
        // made.
        if (requestQueue != null) requestQueue.stop();
    }
}
