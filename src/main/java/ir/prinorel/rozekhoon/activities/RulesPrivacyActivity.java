/*
 * Shows the rules and privacy text from a string resource, rendered from HTML markup into styled
 * text, with a back control that closes the screen.
 */
package ir.prinorel.rozekhoon.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ir.prinorel.rozekhoon.R;

public class RulesPrivacyActivity extends AppCompatActivity {
    TextView txtBack,txtText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rulesprivacy);
        // Pads the root by the system bar insets so text is not hidden behind the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        txtBack=findViewById(R.id.txt_activityprivacy_back);
        txtText=findViewById(R.id.txt_activityprivacy_text);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Html.fromHtml turns the tags in the resource into styled spans, so the resource can
        // carry formatting such as bold or line breaks.
        txtText.setText(Html.fromHtml(getResources().getString(R.string.rulesandprivacydesc)));
    }
}
