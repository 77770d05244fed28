/*
 * Signs a user in or registers them, then closes on success. onCreate opens the encrypted
 * preferences and returns before wiring any view if that fails, so every handler can count on
 * sharedPreferences being set. The login and register buttons check the form and build a parameter
 * map whose "req" picks the server operation. sendAccountRequest adds the device id, posts the map
 * and writes the answer into the preferences. showRegisterForm only swaps which views are visible,
 * so one layout serves both forms.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * Sign in and register. A successful answer stores name, email and token, the login every other
 * screen sends to the server, and the account's running premium as BuyActivity stores it.
 */
public class AccountActivity extends AppCompatActivity {
    EditText edtName, edtEmail, edtPassword, edtPasswordRepeat;
    TextInputLayout tiName, tiPassRepeat;
    Button btnLogin, btnRegister;
    TextView txtWantRegister, txtHasAccount, txtBack;
    /**
     * Opened in onCreate under the shared preference name and master key, so values written here
     * are read by the other screens that open the same file.
     */
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        try {
            // getOrCreate makes the AES-256-GCM master key in the Android keystore on first use
            // and returns the same alias afterwards. Keys are encrypted deterministically with SIV
            // so lookups by name still work, and values with GCM.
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
            // finish() alone would let onCreate go on and wire listeners around a null preferences
            // object; the return stops it.
            return;
        }

        edtName = findViewById(R.id.edt_activitylogin_name);
        edtEmail = findViewById(R.id.edt_activitylogin_email);
        edtPassword = findViewById(R.id.edt_activitylogin_password);
        edtPasswordRepeat = findViewById(R.id.edt_activitylogin_passwordrepeat);
        tiName = findViewById(R.id.ti_activitylogin_name);
        tiPassRepeat = findViewById(R.id.ti_activitylogin_passrepeat);
        btnLogin = findViewById(R.id.btn_activitylogin_login);
        btnRegister = findViewById(R.id.btn_activitylogin_register);
        txtWantRegister = findViewById(R.id.txt_activitylogin_wantregister);
        txtHasAccount = findViewById(R.id.txt_activitylogin_hasaccount);
        txtBack = findViewById(R.id.txt_activitylogin_back);

        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        txtWantRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterForm(true);
            }
        });
        txtHasAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterForm(false);
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed but the password is not, so leading or trailing spaces
                // count as part of the password.
                String email = edtEmail.getText().toString().trim();
                String password = edtPassword.getText().toString();
                // Blanks are checked before the format, so an empty email shows the fill-blanks
                // message rather than the format error.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(AccountActivity.this, R.string.fillblanks, Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(AccountActivity.this, R.string.emailformaterror, Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("req", "login");
                    params.put("email", email);
                    params.put("password", password);
                    sendAccountRequest(params, R.string.successlogin);
                }
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = edtName.getText().toString().trim();
                String email = edtEmail.getText().toString().trim();
                String password = edtPassword.getText().toString();
                // The repeat field is checked for blanks here and for equality below; for example
                // "secret1" and "secret2" pass the first checks and stop at the mismatch message.
                if (name.isEmpty() || email.isEmpty() || password.isEmpty() || edtPasswordRepeat.getText().toString().isEmpty()) {
                    Toast.makeText(AccountActivity.this, R.string.fillblanks, Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(AccountActivity.this, R.string.emailformaterror, Toast.LENGTH_SHORT).show();
                } else if (!password.equals(edtPasswordRepeat.getText().toString())) {
                    Toast.makeText(AccountActivity.this, R.string.passandrepeaterror, Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("req", "register");
                    params.put("name", name);
                    params.put("email", email);
                    params.put("password", password);
                    sendAccountRequest(params, R.string.successregister);
                }
            }
        });
    }

    /**
     * Passing true shows the name, the repeat field, the register button and the link back to
     * login, and hides the login button and its register link; false does the reverse. The email
     * and password fields are never touched, so what was typed survives a switch.
     */
    private void showRegisterForm(boolean register) {
        int registerViews = register ? View.VISIBLE : View.GONE;
        int loginViews = register ? View.GONE : View.VISIBLE;
        tiName.setVisibility(registerViews);
        tiPassRepeat.setVisibility(registerViews);
        btnRegister.setVisibility(registerViews);
        txtHasAccount.setVisibility(registerViews);
        btnLogin.setVisibility(loginViews);
        txtWantRegister.setVisibility(loginViews);
    }

    /**
     * Shared by login and register: the caller's map is sent as the form body, and successMessage
     * is the toast shown when the server answers "ok". The map is changed in place by adding
     * deviceid.
     */
    private void sendAccountRequest(Map<String, String> params, int successMessage) {
        if (!CheckInternet.isInternetAvailable(this)) {
            Toast.makeText(this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
            return;
        }
        params.put("deviceid", sharedPreferences.getString("deviceid", ""));
        View loadingLayout = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        AlertDialog loadingDialog = new AlertDialog.Builder(this).setView(loadingLayout).create();
        // Not cancelable, so the user cannot start a second request while one is pending; both
        // listeners dismiss it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("res").equals("ok")) {
                        // Each getString here throws if its key is missing, and that happens
                        // before apply. A reply without name, email or token therefore stores
                        // nothing and ends in the process-error toast.
                        SharedPreferences.Editor editor = sharedPreferences.edit()
                                .putString("name", jsonObject.getString("name"))
                                .putString("email", jsonObject.getString("email"))
                                .putString("token", jsonObject.getString("token"));
                        // optString gives an empty string when premium is absent, so only an
                        // "active" answer writes the premium keys; any other answer leaves the
                        // stored premium values as they were.
                        if (jsonObject.optString("premium").equals("active")) {
                            editor.putBoolean("ispremium", true);
                            editor.putString("premfinishdate", jsonObject.getString("finishdate"));
                        }
                        editor.apply();
                        Toast.makeText(AccountActivity.this, successMessage, Toast.LENGTH_SHORT).show();
                        // MainActivity reads the new token in its onResume once this screen
                        // closes.
                        finish();
                    } else {
                        // Any res other than "ok" is shown as the message itself, so the server
                        // supplies the error wording.
                        Toast.makeText(AccountActivity.this, jsonObject.getString("res"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AccountActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // Timeouts, HTTP errors and network failures all end here, once the retries are
                // used up, with the same connection message.
                Toast.makeText(AccountActivity.this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads the form body from getParams, so the map passed in, with deviceid
                // added, is what gets posted.
                return params;
            }
        };
        // The first attempt waits 10 s and up to five retries follow. With the default multiplier
        // of 1, each retry doubles the wait: 10, 20, 40, 80, 160 and 320 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are not cached, so a repeated tap always reaches the server.
        stringRequest.setShouldCache(false);
        Volley.newRequestQueue(this).add(stringRequest);
    }
}
