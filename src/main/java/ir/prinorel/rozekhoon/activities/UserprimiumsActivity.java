/*
 * Shows the premium purchases of the logged-in user as fetched from the server, with links to buy
 * premium or go back. onCreate opens the same encrypted preference file as SplashActivity to read
 * the token and device id. It then shows a blocking loading dialog and posts a getuserpremiums
 * request. The reply either reveals the empty-state layout or fills the text view with HTML from
 * the server. Error and parse failures only dismiss the dialog and show a toast.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

import ir.prinorel.rozekhoon.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserprimiumsActivity extends AppCompatActivity{
SharedPreferences sharedPreferences;
TextView txtBack,txtBuy,txtBuyeddata;
LinearLayout llNothing;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprimiums);
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Same file name and encryption schemes as SplashActivity, so the stored token and
            // deviceid written there are visible here.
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
            // Returning is needed because the request parameters below read sharedPreferences.
            finish();
            return;
        }
        txtBack = findViewById(R.id.txt_activityuserpremiums_back);
        llNothing = findViewById(R.id.ll_activityuserpremiums_nothin);
        txtBuyeddata = findViewById(R.id.txt_activityuserpremiums_buyeddata);
        txtBuy = findViewById(R.id.txt_activityuserpremiums_buypremium);
        txtBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserprimiumsActivity.this,PremiumActivity.class);
                startActivity(intent);
                // This screen is closed after opening PremiumActivity, so back from there does not
                // return here.
                finish();
            }
        });
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View mview = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(mview).create();
        // The dialog cannot be dismissed by the user; only the response or error callback closes
        // it.
        alertDialog.setCancelable(false);
        alertDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only "nothing" and "has" change the screen; any other res value just closes
                    // the dialog and leaves both views as laid out.
                    if (jsonObject.getString("res").equals("nothing"))
                        llNothing.setVisibility(View.VISIBLE);
                    else if (jsonObject.getString("res").equals("has"))
                        txtBuyeddata.setText(Html.fromHtml(jsonObject.getString("buyeddata")));
                    alertDialog.dismiss();
                } catch (JSONException e) {
                    alertDialog.dismiss();
                    Toast.makeText(UserprimiumsActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alertDialog.dismiss();
                Toast.makeText(UserprimiumsActivity.this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
            }
        })
        {
            // Identifies the user by the stored token and device id; both are empty strings when
            // absent.
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req", "getuserpremiums");
                params.put("token", sharedPreferences.getString("token",""));
                params.put("deviceid", sharedPreferences.getString("deviceid",""));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,5,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setShouldCache(false);
        // A new queue is created for this one request and is not kept in a field.
        Volley.newRequestQueue(this).add(stringRequest);
    }
}
