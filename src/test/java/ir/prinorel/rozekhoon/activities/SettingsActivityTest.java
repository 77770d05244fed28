/*
 * Tests the reading settings screen. Two colour rows open a colour-picker dialog, and two seek
 * bars set text size and line spacing, each with a label showing the value. Save writes the four
 * values to prefs as ints, and ContentActivity applies them to its text and background. "Set
 * default" writes black on white, size 15 and spacing 6 instead.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ir.prinorel.rozekhoon.activities.ContentActivityTest.click;
import static ir.prinorel.rozekhoon.activities.ContentActivityTest.touch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    /**
     * Reaches settings through the home menu entry, so the screen is started the same way a user
     * starts it.
     */
    private static SettingsActivity settings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
        main.findViewById(R.id.ll_rowmenu_settings).performClick();
        return open(main, SettingsActivity.class);
    }

    /**
     * Clicks the colour row and touches the picker's saturation/brightness square, then confirms
     * with the positive button and reads the colour now on the swatch. Saturation runs left to
     * right and brightness bottom to top: sat 1, val 0.5 touches the right edge at half height,
     * and val 1 touches the top (y 0).
     */
    private static int pick(SettingsActivity s, int row, int swatch, float sat, float val) {
        click(s.findViewById(row));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        touch(square, square.getWidth() * sat, square.getHeight() * (1 - val));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        return ((ColorDrawable) s.findViewById(swatch).getBackground()).getColor();
    }

    /**
     * With at >= 0, touches at that fraction of the full bar width. With a negative value, touches
     * on the current thumb: for progress 30 of max 60, padding 10 and width 220, the track is 200
     * wide and f is 0.5, so x is 110 in either direction; in RTL the fraction is mirrored to 1 -
     * f. Either way the label must show the resulting progress.
     */
    private static int slide(SettingsActivity s, int bar, int label, float at) {
        SeekBar sb = s.findViewById(bar);
        float f = (float) sb.getProgress() / sb.getMax(), pad = sb.getPaddingLeft(), avail = sb.getWidth() - pad - sb.getPaddingRight();
        float x = at >= 0 ? sb.getWidth() * at : pad + avail * (sb.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1 - f : f);
        touch(sb, x, sb.getHeight() / 2f);
        assertEquals(String.valueOf(sb.getProgress()), text(s, label));
        return sb.getProgress();
    }

    /**
     * Joins the four stored ints with "/", so one equality check covers them all; a missing key
     * reads as 0.
     */
    private static String stored() throws Exception {
        SharedPreferences p = prefs();
        return p.getInt("textColor", 0) + "/" + p.getInt("backColor", 0) + "/" + p.getInt("textSize", 0) + "/" + p.getInt("lineSpace", 0);
    }

    @Test
    public void saveStoresPickedColoursAndSizesAndContentScreenUsesThem() throws Exception {
        SettingsActivity s = settings();
        int textColor = pick(s, R.id.ll_settings_textcolor, R.id.v_settings_textcolor, 1f, 0.5f);
        int backColor = pick(s, R.id.ll_settings_backcolor, R.id.v_settings_backcolor, 0.3f, 1f);
        // Ensures the touches really changed the colours away from the black-on-white defaults, so
        // the stored values are not mistaken for untouched ones.
        assertTrue(textColor != Color.BLACK && backColor != Color.WHITE);
        int size = slide(s, R.id.sb_setting_fontsize, R.id.txt_settings_fontsize, 0.8f);
        int space = slide(s, R.id.sb_setting_linespace, R.id.txt_settings_linespace, 0.2f);
        assertTrue(size != 15 && space != 6);
        s.findViewById(R.id.btn_settings_save).performClick();
        assertEquals(app().getString(R.string.settingssaved), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertEquals(textColor + "/" + backColor + "/" + size + "/" + space, stored());

        // Opens the first row of a content list through ContentActivityTest's helpers to see
        // whether the saved settings apply there.
        ContentActivity c = ContentActivityTest.tap(ContentActivityTest.list("4", "0", "مولودی"), 0, R.id.rl_madahirow_linear);
        TextView body = c.findViewById(R.id.txt_activitymadahi_text);
        assertEquals(textColor, body.getCurrentTextColor());
        // The size is stored in sp but TextView reports pixels, so the expected value is converted
        // with the display metrics; line spacing is compared as extra pixels directly.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, c.getResources().getDisplayMetrics()), body.getTextSize(), 0.01);
        assertEquals(space, body.getLineSpacingExtra(), 0.01);
        assertEquals(backColor, ((ColorDrawable) c.findViewById(R.id.main).getBackground()).getColor());
    }

    @Test
    public void tapOnThumbThenSaveKeepsValuesAndSetDefaultRestoresBlackOnWhiteFifteenAndSix() throws Exception {
        prefs().edit().putInt("textColor", Color.RED).putInt("backColor", Color.YELLOW).putInt("textSize", 30).putInt("lineSpace", 12).commit();
        SettingsActivity s = settings();
        assertEquals(Color.RED, ((TextView) s.findViewById(R.id.txt_settings_sampletext)).getCurrentTextColor());
        // Tapping exactly on the thumb must leave the preset values 30 and 12 unchanged, including
        // under RTL layout.
        assertEquals(30, slide(s, R.id.sb_setting_fontsize, R.id.txt_settings_fontsize, -1));
        assertEquals(12, slide(s, R.id.sb_setting_linespace, R.id.txt_settings_linespace, -1));
        s.findViewById(R.id.btn_settings_save).performClick();
        assertEquals(Color.RED + "/" + Color.YELLOW + "/30/12", stored());
        // Built directly rather than from home, since only the reset button is exercised here.
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.txt_settings_setdefault).performClick();
        assertEquals(app().getString(R.string.defaultsettingsisset), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertEquals(Color.BLACK + "/" + Color.WHITE + "/15/6", stored());
    }
}
