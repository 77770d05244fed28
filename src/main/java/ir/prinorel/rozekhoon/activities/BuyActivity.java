/*
 * Runs the in-app purchase of one product for a logged-in user, from the server check through the
 * store's billing flow to the server's confirmation. onCreate reads the login token from encrypted
 * preferences. With no token it offers the account screen. Otherwise it posts a "marketpayreq"
 * request, and a "uservalid" answer supplies the key for IabHelper. Setup, then the inventory
 * query, then the purchase flow run as a chain of callbacks. A finished purchase is sent back as
 * "marketpayinquire", and a paid answer stores the premium flag and end date. Every outcome ends
 * in a dialog whose button finishes the activity, and the shared alertDialog field holds whichever
 * dialog is current.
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
import ir.prinorel.rozekhoon.util.IabHelper;
import ir.prinorel.rozekhoon.util.IabResult;
import ir.prinorel.rozekhoon.util.Inventory;
import ir.prinorel.rozekhoon.util.Purchase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends AppCompatActivity {

    Typeface iransansTypeface, iransansMediumTypeface;
    /**
     * Holds the dialog currently on screen. showEerror and successfullypaiddialog dismiss it
     * before replacing it, which is how the loading dialog disappears once a result arrives.
     */
    AlertDialog alertDialog;
    /**
     * productKey comes from the "id" intent extra and is used both for the inventory check and in
     * the server requests. RSA_KEY is taken from the server's "uservalid" answer. token is the
     * stored login token.
     */
    String productKey, RSA_KEY, token;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Created only after the server answers "uservalid", so it is null before that, and onDestroy
     * checks for this.
     */
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Opens the encrypted preferences file named by R.string.sharedprefname. Keys are
        // encrypted with AES256-SIV and values with AES256-GCM, under a master key from the
        // Android keystore. FavoritesActivity opens the same file, so both screens see the same
        // "token", "deviceid" and "ispremium" values.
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
        }
        // An empty token means no login has been stored, so the purchase cannot start.
        token = sharedPreferences.getString("token", "");
        if (token.equals("")) {
            View customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
            final AlertDialog noaccountAlertDialog = new AlertDialog.Builder(BuyActivity.this).setView(customLayout).create();
            // Not cancelable, so the dialog can only be left through its two buttons. Both of them
            // finish this screen.
            noaccountAlertDialog.setCancelable(false);
            TextView textDisplayMessage = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_message);
            TextView textDisplayYes = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_yes);
            TextView textDisplayNo = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_no);
            textDisplayMessage.setText(R.string.gotologinforprem);
            textDisplayYes.setText(R.string.logintoaccount);
            textDisplayNo.setText(R.string.appcancel);
            textDisplayYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BuyActivity.this, AccountActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            textDisplayNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            noaccountAlertDialog.show();
        } else {
            editor = sharedPreferences.edit();
            productKey = getIntent().getStringExtra("id");
            iransansTypeface = ResourcesCompat.getFont(this, R.font.iransans);
            iransansMediumTypeface = ResourcesCompat.getFont(this, R.font.iransans_medium);
            // The loading dialog stays up, non-cancelable, until one of the result dialogs
            // replaces it.
            View loadingLayout = LayoutInflater.from(BuyActivity.this).inflate(R.layout.dialog_loading, null);
            alertDialog = new AlertDialog.Builder(BuyActivity.this).setView(loadingLayout).create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            // Asks the server whether this user may buy productKey. A "noaccount" answer sends the
            // user to the account screen.
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    //{"res":"uservalid","rsa":"..."}
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException if "res" is absent or the body is not
                        // JSON. The catch below then shows a toast and finishes.
                        if (jsonObject.getString("res").equals("noaccount")) {
                            Intent intent = new Intent(BuyActivity.this, AccountActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (jsonObject.getString("res").equals("uservalid")) {
                            RSA_KEY = jsonObject.getString("rsa");
                            // Setup is asynchronous, and the inventory query is started only from
                            // its callback after a successful setup. A failed setup shows error 5.
                            mHelper = new IabHelper(BuyActivity.this, RSA_KEY);
                            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                @Override
                                public void onIabSetupFinished(IabResult result) {
                                    if (result.isFailure()) {
                                        showEerror(5);
                                    } else {
                                        mHelper.queryInventoryAsync(mgotInventoryListener);
                                    }
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        Toast.makeText(BuyActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure, the loading dialog is replaced by one showing
                    // the Volley error text, and its button finishes the screen.
                    alertDialog.dismiss();
                    View customLayout = LayoutInflater.from(BuyActivity.this).inflate(R.layout.dialog_yesno, null);
                    alertDialog = new AlertDialog.Builder(BuyActivity.this).setView(customLayout).create();
                    TextView textDisplayMessage = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_message);
                    TextView textDisplayYes = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_yes);
                    String errors = error.toString();
                    textDisplayMessage.setText(errors);
                    textDisplayYes.setText(R.string.gotit);
                    textDisplayYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    alertDialog.show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields of the POST. A missing "deviceid" preference is sent as
                    // an empty string.
                    Map<String, String> params = new HashMap<>();
                    params.put("req", "marketpayreq");
                    params.put("market", "bazaar");
                    params.put("product", productKey);
                    params.put("token", token);
                    params.put("deviceid", sharedPreferences.getString("deviceid", ""));
                    return params;
                }
            };
            // Uses a 10 s initial timeout and up to 5 retries. Volley grows the timeout by timeout
            // × 10.0 on each retry, so the waits go 10 s, 110 s, 1210 s and so on.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 10.0f));
            RequestQueue polringQueue = Volley.newRequestQueue(this);
            // Turns off Volley's response cache for this request, so each answer comes from the
            // server.
            stringRequest.setShouldCache(false);
            polringQueue.add(stringRequest);
        }
    }

    /**
     * Shows the connection-error dialog, which is used when the confirmation response cannot be
     * read. Unlike showEerror, it does not dismiss the current dialog first and leaves the dialog
     * cancelable.
     */
    private void finishProcess() {
        View customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        alertDialog = new AlertDialog.Builder(this).setView(customLayout).create();
        TextView textDisplayMessage = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_message);
        TextView textDisplayYes = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_yes);
        textDisplayMessage.setText(R.string.connectionerror);
        textDisplayYes.setText(R.string.gotit);
        textDisplayYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Maps a code to a message: 1 already bought, 2 purchase failed, 3 server payment error, 4
     * store login error, 5 store install error. Any other value leaves the layout's default
     * message text. The Integer is unboxed for each == comparison.
     */
    public void showEerror(Integer errotype) {
        if (alertDialog != null)
            alertDialog.dismiss();
        View customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        alertDialog = new AlertDialog.Builder(this).setView(customLayout).create();
        alertDialog.setCancelable(false);
        TextView textDisplayMessage = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_message);
        TextView textDisplayYes = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_yes);
        if (errotype == 1)
            textDisplayMessage.setText(R.string.buyedbeforeerror);
        else if (errotype == 2)
            textDisplayMessage.setText(R.string.buyfailed);
        else if (errotype == 3)
            textDisplayMessage.setText(R.string.serverpayerror);
        else if (errotype == 4)
            textDisplayMessage.setText(R.string.marketloginerror);
        else if (errotype == 5)
            textDisplayMessage.setText(R.string.marketinstallerror);
        textDisplayYes.setText(R.string.gotit);
        textDisplayYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The token parameter is the purchase token and hides the login token field inside this
     * method.
     */
    private void successfullypaiddialog(final String token, final String finishdate) {
        if (alertDialog != null)
            alertDialog.dismiss();
        View customLayout = LayoutInflater.from(BuyActivity.this).inflate(R.layout.dialog_yesno, null);
        alertDialog = new AlertDialog.Builder(BuyActivity.this).setView(customLayout).create();
        alertDialog.setCancelable(false);
        TextView textViewMessage = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_message);
        TextView textViewOK = (TextView) customLayout.findViewById(R.id.txt_dialogyesno_yes);
        // With message "M" and purchase token "T", the text reads M, a blank line, then the
        // buytoken label followed by T.
        textViewMessage.setText(finishdate + "\n\n" + getResources().getString(R.string.buytoken) + token);
        textViewOK.setText(R.string.gotit);
        textViewOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs after the inventory query. A failed query shows error 4. An existing purchase of
     * productKey shows error 1. Otherwise it launches the purchase flow.
     */
    IabHelper.QueryInventoryFinishedListener mgotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure())
                showEerror(4);
            else {
                if (inventory.hasPurchase(productKey))
                    showEerror(1);
                else {
                    try {
                        // Request code 1 and a null payload are passed to the helper. The result
                        // comes back through onActivityResult, and any exception thrown while
                        // launching ends the screen with a toast.
                        mHelper.launchPurchaseFlow(BuyActivity.this, productKey, 1, mPurchaseFinishedListener, null);
                    } catch (Exception ex) {
                        Toast.makeText(BuyActivity.this, R.string.buyerror, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
    };

    /**
     * A failed purchase shows error 2. A successful one is confirmed with the server only when the
     * returned SKU equals productKey, and another SKU produces no dialog.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          final Purchase purchase) {
            if (result.isFailure())
                showEerror(2);
            else {
                if (purchase.getSku().equals(productKey)) {
                    // Asks the server to verify the purchase. "notpayed" shows error 2 and
                    // "ispayed" records premium. Any parse or missing-field exception shows the
                    // connection-error dialog.
                    final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("status").equals("notpayed"))
                                    showEerror(2);
                                else if (jsonObject.getString("status").equals("ispayed")) {
                                    // The success dialog is shown before the preferences are
                                    // written. apply() saves them asynchronously, and
                                    // FavoritesActivity later reads "ispremium".
                                    successfullypaiddialog(purchase.getToken(), jsonObject.getString("message"));
                                    editor.putBoolean("ispremium", true);
                                    editor.putString("premfinishdate", jsonObject.getString("finishdate"));
                                    editor.apply();
                                }
                            } catch (Exception ex) {
                                finishProcess();
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showEerror(3);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("req", "marketpayinquire");
                            params.put("market", "bazaar");
                            params.put("buytoken", purchase.getToken());
                            params.put("sku", purchase.getSku());
                            // The purchase time is a long, turned into its decimal string by
                            // concatenation.
                            params.put("time", purchase.getPurchaseTime() + "");
                            params.put("token", token);
                            params.put("deviceid", sharedPreferences.getString("deviceid", ""));
                            return params;
                        }
                    };
                    // Same retry and cache settings as the first request, with a new request
                    // queue.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 10.0f));
                    stringRequest.setShouldCache(false);
                    Volley.newRequestQueue(BuyActivity.this).add(stringRequest);
                }
            }
        }
    };

    /**
     * Its callback body is empty, so a consume result passed to it is ignored.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
                }
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The helper gets the result first and returns true when it handles it. Only unhandled
        // results reach the superclass. Purchase results can only arrive after mHelper was created
        // in the setup chain.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper's resources. The field is then cleared so no later call uses a
        // disposed helper.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }
}
