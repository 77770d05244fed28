/*
 * Shows a referral screen. On open it reads the session token and device id from encrypted
 * preferences, posts them to the API, and fills the page with a description, the user's own code,
 * a count and, when present, who introduced them. Two button flows post further requests to the
 * same URL: one saves someone else's code as introducer, the other claims premium time and writes
 * the returned finish date and flag back to the preferences. All requests share one Volley queue,
 * and every network failure goes to errorDialog. If the preferences cannot be opened, onCreate
 * finishes early, before any request is built.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.material.textfield.TextInputLayout;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.tools.CheckInternet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every request uses the same API URL, and the "req" parameter selects the server action:
 * introducedata, saveintroduce or giveintroduceprem.
 */
public class IntroduceActivity extends AppCompatActivity {
    TextView txtDesc,txtBack,txtReferCode,txtReferCount,txtCopy,txtShare,txtIntroducedBy;
    Button btnSaveCode,btnGetPrem;
    EditText edtCode;
    TextInputLayout tiCode;
    ScrollView svData;
    /**
     * These two fields are assigned only when the encrypted preferences open successfully. Every
     * later read happens after that point, because onCreate returns on failure.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Created first in onCreate, before anything can fail, so it is never null when onDestroy
     * stops it.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        requestQueue = Volley.newRequestQueue(this);
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        svData = findViewById(R.id.sv_activityintroduce_data);
        txtDesc = findViewById(R.id.txt_referralactivity_desc);
        txtBack = findViewById(R.id.txt_activityintroduce_back);
        txtReferCode = findViewById(R.id.txt_activityreferral_refercode);
        txtReferCount = findViewById(R.id.txt_activityreferral_refers);
        txtCopy = findViewById(R.id.txt_activityreferral_copyrefercode);
        txtShare = findViewById(R.id.txt_activityreferral_sharecode);
        btnSaveCode = findViewById(R.id.btn_activityreferral_saveotherscode);
        btnGetPrem = findViewById(R.id.btn_activityreferral_getpremium);
        edtCode = findViewById(R.id.edt_activityintroduce_code);
        tiCode = findViewById(R.id.ti_activityintroduce_code);
        txtIntroducedBy = findViewById(R.id.txt_referralactivity_introducedby);

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Copies whatever the code view currently shows. The copy and share views are made visible
        // only in the branch where the server returned a non-empty code.
        txtCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String referCode = txtReferCode.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.zakerintroducecode), referCode);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(IntroduceActivity.this, R.string.introducecodecopied, Toast.LENGTH_SHORT).show();
            }
        });

        // Opening the preferences can throw on key or file problems. In that case the screen
        // closes with a toast and the return skips the request and the save and premium listeners.
        // The back and copy listeners above are already registered by then.
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            sharedPreferences = EncryptedSharedPreferences.create(
                    getResources().getString(R.string.sharedprefname),
                    masterKeyAlias,
                    getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            editor = sharedPreferences.edit();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.processerror, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Without a connection, no request is sent and the error dialog is shown at once.
        if (CheckInternet.isInternetAvailable(IntroduceActivity.this)) {
            View viewLoadingDialog = LayoutInflater.from(IntroduceActivity.this).inflate(R.layout.dialog_loading, null);
            AlertDialog loadingDialog = new AlertDialog.Builder(IntroduceActivity.this).setView(viewLoadingDialog).create();
            // Non-cancelable, so it stays until a response branch dismisses it or the activity
            // finishes.
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            StringRequest introducePageData = new StringRequest(Request.Method.POST,getString(R.string.apiurl),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonobj = new JSONObject(response);
                                // Any "res" other than "ok" is taken as a message for the user,
                                // shown as a toast before the screen closes. A missing key makes
                                // getString throw, which lands in the catch below.
                                if(jsonobj.getString("res").equals("ok")){
                                    txtDesc.setText(Html.fromHtml(jsonobj.getString("desc")));

                                    // An empty code means the user has no code yet, so the prompt
                                    // below replaces the copy and share actions.
                                    if(!jsonobj.getString("refercode").isEmpty()){
                                        txtReferCode.setText(jsonobj.getString("refercode"));
                                        txtShare.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.setType("text/plain");
                                                intent.putExtra(Intent.EXTRA_SUBJECT, "اشتراک گذاری از ذاکرین");
                                                // The shared text is the fixed resource string. The
                                                // code itself is not added to the intent here.
                                                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.introducesharetext));
                                                startActivity(Intent.createChooser(intent, "اشتراک گذاری از ذاکرین"));
                                            }
                                        });
                                        txtCopy.setVisibility(View.VISIBLE);
                                        txtShare.setVisibility(View.VISIBLE);
                                    }else{
                                        // The prompt is HTML and the whole view is clickable.
                                        // Tapping it opens AccountActivity and closes this screen,
                                        // so it reloads when reopened.
                                        txtReferCode.setText(Html.fromHtml(getString(R.string.firstloginhere)));
                                        txtReferCode.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(IntroduceActivity.this,AccountActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                    // Stored exactly as sent. The premium button later compares
                                    // this text with a fixed literal, so the server's format
                                    // decides whether that check can match.
                                    txtReferCount.setText(jsonobj.getString("refercount"));
                                    // Once an introducer exists, the input and save button are
                                    // hidden, so this screen lets an introducer be set only while
                                    // none is recorded.
                                    if (jsonobj.has("introducedby")) {
                                        txtIntroducedBy.setText(Html.fromHtml(jsonobj.getString("introducedby")));
                                        tiCode.setVisibility(View.GONE);
                                        btnSaveCode.setVisibility(View.GONE);
                                        txtIntroducedBy.setVisibility(View.VISIBLE);
                                    }
                                    // The data area is revealed only after a successful parse, so
                                    // a failed load never shows half-filled views.
                                    svData.setVisibility(View.VISIBLE);

                                    loadingDialog.dismiss();
                                }else{
                                    loadingDialog.dismiss();
                                    Toast.makeText(IntroduceActivity.this, jsonobj.getString("res"), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }catch (Exception e){
                                // Any parse or missing-key failure closes the screen instead of
                                // leaving it partly filled.
                                Toast.makeText(IntroduceActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error dialog appears over the loading dialog, and its button finishes
                    // the activity.
                    errorDialog();
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<>();
                    params.put("req","introducedata");
                    params.put("token",sharedPreferences.getString("token",""));
                    params.put("deviceid",sharedPreferences.getString("deviceid",""));
                    return params;
                }
            };

            // Volley grows the timeout after each failure by timeout times the multiplier.
            // Starting at 10 s with multiplier 1, the attempts wait 10 s, 20 s, 40 s and so on,
            // for up to 6 attempts in all. The non-cancelable loading dialog stays up for that
            // whole time.
            introducePageData.setRetryPolicy(new DefaultRetryPolicy(10000,
                    5,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Every load asks the server again instead of reusing a cached reply.
            introducePageData.setShouldCache(false);
            requestQueue.add(introducePageData);
        }else {
            errorDialog();
        }

        btnSaveCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked in this order: an empty entry first, then the user's own code. When the
                // user has no code, the view holds the login prompt, so the second check cannot
                // match a real code.
                if (edtCode.getText().toString().isEmpty()) {
                    Toast.makeText(IntroduceActivity.this, R.string.enterintroducecode, Toast.LENGTH_SHORT).show();
                }else if (edtCode.getText().toString().equals(txtReferCode.getText().toString())) {
                    Toast.makeText(IntroduceActivity.this, R.string.cantbeyourintroducer, Toast.LENGTH_SHORT).show();
                }else{
                    // Each tap builds a new dialog and request. Because the dialog is
                    // non-cancelable, a second tap cannot happen while one is in flight.
                    View viewSaveDialog = LayoutInflater.from(IntroduceActivity.this).inflate(R.layout.dialog_loading, null);
                    AlertDialog loadingDialog = new AlertDialog.Builder(IntroduceActivity.this).setView(viewSaveDialog).create();
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    StringRequest saveIntroducerCode = new StringRequest(Request.Method.POST,getString(R.string.apiurl),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonobj = new JSONObject(response);
                                        // Only "saved" counts as success. Any other "res" is
                                        // server text shown in a dialog, and the screen stays open
                                        // so the user can try another code.
                                        if(jsonobj.getString("res").equals("saved")){
                                            Toast.makeText(IntroduceActivity.this, R.string.introducersaved, Toast.LENGTH_LONG).show();
                                            finish();
                                        }else{
                                            loadingDialog.dismiss();
                                            View viewYesNoDialog = LayoutInflater.from(IntroduceActivity.this).inflate(R.layout.dialog_yesno,null);
                                            AlertDialog yesNoDialog = new AlertDialog.Builder(IntroduceActivity.this).setView(viewYesNoDialog).create();
                                            // These locals shadow the field of the same name and
                                            // refer to the dialog's views, not the page
                                            // description.
                                            TextView txtDesc,txtYes;
                                            txtDesc = viewYesNoDialog.findViewById(R.id.txt_dialogyesno_message);
                                            txtYes = viewYesNoDialog.findViewById(R.id.txt_dialogyesno_yes);
                                            txtDesc.setText(jsonobj.getString("res"));
                                            txtYes.setText(R.string.gotit);
                                            // Dismisses only the dialog, leaving the entered code
                                            // in place for a retry.
                                            txtYes.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    yesNoDialog.dismiss();
                                                }
                                            });
                                            yesNoDialog.show();
                                        }
                                    }catch (Exception e){
                                        Toast.makeText(IntroduceActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure here also routes to errorDialog, so it closes the
                            // whole screen, not just the save attempt.
                            errorDialog();
                        }
                    }){
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String,String> params = new HashMap<>();
                            params.put("req","saveintroduce");
                            params.put("deviceid",sharedPreferences.getString("deviceid",""));
                            params.put("code",edtCode.getText().toString());
                            return params;
                        }
                    };

                    // Same timeout and retry settings as the page-load request, so the wait
                    // described above applies here as well.
                    saveIntroducerCode.setRetryPolicy(new DefaultRetryPolicy(10000,
                            5,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    saveIntroducerCode.setShouldCache(false);
                    requestQueue.add(saveIntroducerCode);
                }
            }
        });

        btnGetPrem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A text comparison with a fixed literal, not a number parse. If the count was
                // never loaded or is formatted differently, the request is sent anyway and the
                // server decides.
                if(txtReferCount.getText().toString().equals("0 عدد")){
                    Toast.makeText(IntroduceActivity.this, R.string.insufficientintroduce, Toast.LENGTH_SHORT).show();
                }else{
                    View viewLoadingDialog = LayoutInflater.from(IntroduceActivity.this).inflate(R.layout.dialog_loading, null);
                    AlertDialog loadingDialog = new AlertDialog.Builder(IntroduceActivity.this).setView(viewLoadingDialog).create();
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    StringRequest getIntroducePrem = new StringRequest(Request.Method.POST,getString(R.string.apiurl),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonobj = new JSONObject(response);
                                        // Two results are successes, "premextended" and
                                        // "preminserted". Both store the server's finish date and
                                        // set the premium flag, then close the screen. Any other
                                        // value is shown as a toast and the dialog is dismissed,
                                        // leaving the screen usable.
                                        String msg = jsonobj.getString("res");
                                        if(!msg.equals("premextended")){
                                            if(msg.equals("preminserted")){
                                                editor.putString("premfinishdate",jsonobj.getString("finishdate"));
                                                editor.putBoolean("ispremium",true);
                                                // apply writes in the background. The values are
                                                // already visible to other readers of these
                                                // preferences when finish runs.
                                                editor.apply();
                                                Toast.makeText(IntroduceActivity.this, R.string.preminserted, Toast.LENGTH_LONG).show();
                                                finish();
                                            }else{
                                                Toast.makeText(IntroduceActivity.this, msg, Toast.LENGTH_LONG).show();
                                                loadingDialog.dismiss();
                                            }
                                        }else{
                                            editor.putString("premfinishdate",jsonobj.getString("finishdate"));
                                            editor.putBoolean("ispremium",true);
                                            editor.apply();
                                            Toast.makeText(IntroduceActivity.this, R.string.premextended, Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    }catch (Exception e){
                                        // A missing "finishdate" in either success branch throws
                                        // before anything is written, so the stored premium state
                                        // stays unchanged.
                                        Toast.makeText(IntroduceActivity.this, R.string.processerror, Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorDialog();
                        }
                    }){
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String,String> params = new HashMap<>();
                            params.put("req","giveintroduceprem");
                            params.put("deviceid",sharedPreferences.getString("deviceid",""));
                            params.put("token",sharedPreferences.getString("token",""));
                            return params;
                        }
                    };

                    getIntroducePrem.setRetryPolicy(new DefaultRetryPolicy(10000,
                            5,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    getIntroducePrem.setShouldCache(false);
                    requestQueue.add(getIntroducePrem);
                }
            }
        });
    }

    /**
     * Builds a one-button dialog from the shared yes/no layout. The button finishes the activity,
     * but the dialog itself keeps the default cancelable setting, so dismissing it another way
     * leaves the screen open.
     */
    private void errorDialog() {
        View viewServerErrorDialog = LayoutInflater.from(IntroduceActivity.this).inflate(R.layout.dialog_yesno,null);
        AlertDialog serverErrorDialog = new AlertDialog.Builder(IntroduceActivity.this).setView(viewServerErrorDialog).create();
        TextView txtDesc,txtYes;
        txtDesc = viewServerErrorDialog.findViewById(R.id.txt_dialogyesno_message);
        txtYes = viewServerErrorDialog.findViewById(R.id.txt_dialogyesno_yes);
        txtDesc.setText(R.string.connectionerror);
        txtYes.setText(R.string.gotit);
        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        serverErrorDialog.show();
    }

    /**
     * Stopping the queue halts its dispatcher threads, so pending requests are not processed after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
