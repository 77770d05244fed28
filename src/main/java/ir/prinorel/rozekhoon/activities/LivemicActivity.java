/*
 * Lists the live mic effects and plays the tapped one. onCreate stops at a blocking dialog when
 * offline. Otherwise it posts a "geteffects" request and, on a valid answer, hides the loading
 * view and fills the list. Playback runs through the single mediaPlayer field: playfromadapter
 * releases any earlier player before starting a new one, and onPause releases it too. At most one
 * effect sounds, and none keeps playing after the screen is left.
 */
package ir.prinorel.rozekhoon.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.adapters.ContentRecyclerAdapter;
import ir.prinorel.rozekhoon.models.ContentModel;
import ir.prinorel.rozekhoon.tools.CheckInternet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live mic effects: the effects from the server as type "2" rows; a tapped row plays its audio.
 */
public class LivemicActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    LinearLayout llLoading;
    TextView txtBack;
    /**
     * Null when nothing is loaded; set by playfromadapter and cleared by releasePlayer.
     */
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livemic);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        recyclerView = findViewById(R.id.rv_activitylivemic_recyclerview);
        llLoading = findViewById(R.id.ll_activitylivemic_loading);
        txtBack = findViewById(R.id.txt_activitylivemic_back);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Connectivity is checked once when the screen opens. The dialog cannot be dismissed by
        // back or by an outside tap, so its button, which closes the screen, is the only way out.
        if (!CheckInternet.isInternetAvailable(this)) {
            View mview = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setView(mview).create();
            TextView txtMessage = mview.findViewById(R.id.txt_dialogyesno_message);
            TextView txtYes = mview.findViewById(R.id.txt_dialogyesno_yes);
            txtMessage.setText(R.string.reqinternetforeffects);
            txtYes.setText(R.string.gotit);
            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.apiurl), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Each row: id, title, audio URL. The URL travels in hasfile, which the adapter
                    // hands back to playfromadapter.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    List<ContentModel> contentModelList = new ArrayList<>();
                    // Rows are read by position, so a row with fewer than three items throws. The
                    // whole list is then dropped, the process-error toast shows and the loading
                    // view stays up.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray row = jsonArray.getJSONArray(i);
                        ContentModel contentModel = new ContentModel();
                        contentModel.setId(row.getString(0));
                        contentModel.setTitle(row.getString(1));
                        contentModel.setHasfile(row.getString(2));
                        contentModel.setType("2");
                        contentModelList.add(contentModel);
                    }
                    // The loading view is hidden only here; after a network or parse error it
                    // stays visible.
                    llLoading.setVisibility(View.GONE);
                    recyclerView.setAdapter(new ContentRecyclerAdapter(LivemicActivity.this, contentModelList, false));
                } catch (Exception e) {
                    Toast.makeText(LivemicActivity.this, R.string.processerror, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No retry is offered; leaving and reopening the screen sends the request again.
                Toast.makeText(LivemicActivity.this, R.string.connectionerror, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("req", "geteffects");
                return params;
            }
        };
        // The first timeout is 10 s, with up to five retries and the timeout growing on each one;
        // no cached answer is reused.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setShouldCache(false);
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /** Plays the tapped effect; hasfile carries its audio URL. One effect plays at a time. */
    public void playfromadapter(String id, String hasfile) {
        // Releasing first stops a still-playing or still-preparing effect, so tapping a second row
        // replaces the first.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, Uri.parse(hasfile));
            // Playback starts only once asynchronous preparation ends, which keeps the UI thread
            // free while the remote audio buffers. If the screen pauses first, release drops the
            // player before it starts.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, R.string.processerror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeated calls do nothing after the first, since the field is set to null.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();
    }
}
