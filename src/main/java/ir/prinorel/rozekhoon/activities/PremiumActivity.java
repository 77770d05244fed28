/*
 * Shows a list of premium items fetched from a server, and lets the user leave or open the
 * introduce screen. onCreate wires the views, then, only if CheckInternet reports a connection,
 * sends a form POST whose JSON reply is turned into PremiunModel objects and handed to
 * PrimiumRecyclerAdapter, hiding the loading text on success. Without a connection it shows a
 * toast and finishes at once. The request queue created in onCreate is stopped in onDestroy, and
 * onPause finishes the screen whenever it leaves the foreground.
 */
package ir.prinorel.rozekhoon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.adapters.PrimiumRecyclerAdapter;
import ir.prinorel.rozekhoon.models.PremiunModel;
import ir.prinorel.rozekhoon.tools.CheckInternet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends AppCompatActivity {
    Button btnIntroduce;
    RecyclerView recyclerView;
    TextView txtBack,txtLoading;
    /**
     * Built anew on each successful response and null until then.
     */
    List<PremiunModel> premiunModelList;
    /**
     * Created only when a request is sent; it stays null on the no-connection path, which
     * onDestroy checks.
     */
    RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        btnIntroduce = findViewById(R.id.btn_activitygetpremium_introduce);
        recyclerView = findViewById(R.id.rv_premiumactivity_recyclerview);
        txtLoading = findViewById(R.id.txt_activitypremium_loading);

        btnIntroduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting this screen pauses the current one, and onPause then finishes it, so
                // going back from there does not return here.
                Intent intent = new Intent(PremiumActivity.this, IntroduceActivity.class);
                startActivity(intent);
            }
        });
        // A layout manager must be set for the adapter's rows to be laid out.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        txtBack = findViewById(R.id.txt_activitypremium_back);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (CheckInternet.isInternetAvailable(this)){
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        // Expects an object whose "data" array holds one inner array per item,
                        // read by position: index 0 id, 1 title, 2 price. For example
                        // {"data":[["7","A","1000"]]} yields one model with those three strings.
                        JSONObject jsonObject=new JSONObject(s);
                        JSONArray jsonArray=jsonObject.getJSONArray("data");
                        premiunModelList =new ArrayList<>();
                        for (int i=0;i<jsonArray.length();i++){
                            JSONArray row=jsonArray.getJSONArray(i);
                            PremiunModel premiunModel=new PremiunModel();
                            premiunModel.setId(row.getString(0));
                            premiunModel.setTitle(row.getString(1));
                            premiunModel.setPrice(row.getString(2));
                            premiunModelList.add(premiunModel);
                        }
                        // The adapter is set only after the whole list is parsed; a JSONException
                        // on any row skips this, leaving the loading text up and showing the
                        // exception text in a toast.
                        txtLoading.setVisibility(View.GONE);
                        recyclerView.setAdapter(new PrimiumRecyclerAdapter(PremiumActivity.this, premiunModelList));
                    } catch (JSONException e) {
                        Toast.makeText(PremiumActivity.this,e.toString(),Toast.LENGTH_SHORT).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failure after the retries only shows a toast, and the loading text stays
                    // visible.
                    Toast.makeText(PremiumActivity.this,R.string.connectionerror,Toast.LENGTH_SHORT).show();
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    // These pairs are sent as form fields in the POST body.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("req", "getpremiumlist");
                    map.put("from", "bazaar");
                    return map;
                }
            };
            // Volley grows the timeout by timeout * multiplier on each retry: 10000 ms, then
            // 20000 ms, then 40000 ms, for up to 5 retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The reply is not kept in Volley's cache, so each visit asks the server again.
            stringRequest.setShouldCache(false);
            requestQueue= Volley.newRequestQueue(this);
            requestQueue.add(stringRequest);

        }else {
            Toast.makeText(PremiumActivity.this, R.string.connectionerror,Toast.LENGTH_SHORT).show();
            // Finishing here ends the screen before the list is ever filled.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishes whenever the screen leaves the foreground, including when IntroduceActivity is
        // opened over it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a request was sent; stopping it halts its dispatch after the
        // screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
