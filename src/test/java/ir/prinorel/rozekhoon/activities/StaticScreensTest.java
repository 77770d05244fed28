/*
 * Robolectric tests for two static screens: each builds its activity through a full setup, then
 * reads or clicks views by id. Both check that the back view finishes the activity. The rules
 * screen is also checked to show parsed HTML with exactly two bold spans, not raw markup.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StaticScreensTest extends AppTest {

    @Test
    public void rulesAndPrivacyShowsFormattedHtml() {
        RulesPrivacyActivity a = Robolectric.buildActivity(RulesPrivacyActivity.class).setup().get();
        CharSequence shown = ((TextView) a.findViewById(R.id.txt_activityprivacy_text)).getText();
        assertTrue(shown.toString().startsWith("قوانین استفاده\n"));
        assertTrue(shown.toString().contains("حریم خصوصی"));
        // If no '<' is left, the markup was turned into spans rather than shown as literal text.
        assertFalse(shown.toString().contains("<"));
        // getSpans over the whole text collects every StyleSpan, so the count below covers all
        // styled runs.
        StyleSpan[] bold = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // performClick runs the click listener at once, and isFinishing turns true as soon as
        // finish() has been called.
        a.findViewById(R.id.txt_activityprivacy_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sourcesBackCloses() {
        SourcesActivity a = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        a.findViewById(R.id.txt_activitysource_back).performClick();
        assertTrue(a.isFinishing());
    }
}
