/*
 * Tests the referral screen. It covers showing a signed-in user's code and referral count, copying
 * and sharing that code, entering someone else's code, turning referrals into premium time, and
 * handling an offline state or a refused page load. onDevice switches the stored device id and
 * drops the token, and can sign up a new account, so one test can act as several devices in turn.
 * openIntroduce returns only once the data scroll view is visible, meaning the page data has
 * arrived.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IntroduceActivityTest extends AppTest {

    /**
     * Returns the new account's token, or an empty string for a signed-out device when email is
     * null.
     */
    private static String onDevice(String deviceId, String email) throws Exception {
        prefs().edit().putString("deviceid", deviceId).remove("token").commit();
        if (email == null) return "";
        signUp(Robolectric.buildActivity(AccountActivity.class).setup().get(), email);
        return prefs().getString("token", "");
    }

    private static IntroduceActivity openIntroduce() throws Exception {
        IntroduceActivity a = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        waitFor("introduce data", () -> a.findViewById(R.id.sv_activityintroduce_data).getVisibility() == View.VISIBLE);
        return a;
    }

    private static void click(IntroduceActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(IntroduceActivity a, String code) {
        ((EditText) a.findViewById(R.id.edt_activityintroduce_code)).setText(code);
    }

    private static void assertToast(int res) {
        assertEquals(app().getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInShowsCodeAndCountCopiesSharesAndRefusesLocally() throws Exception {
        onDevice("dev-a", "a@example.com");
        IntroduceActivity a = openIntroduce();
        assertTrue(text(a, R.id.txt_referralactivity_desc).contains("کد معرف خود را برای دوستانتان بفرستید."));
        // The description arrives as HTML, and no markup may reach the shown text.
        assertFalse(text(a, R.id.txt_referralactivity_desc).contains("<"));
        String code = text(a, R.id.txt_activityreferral_refercode);
        // A referral code is six characters from A-Z and 2-9. The assertion message shows the code
        // if the check fails.
        assertTrue(code, code.matches("[A-Z2-9]{6}"));
        assertEquals("0 عدد", text(a, R.id.txt_activityreferral_refers));

        click(a, R.id.txt_activityreferral_copyrefercode);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertToast(R.string.introducecodecopied);

        click(a, R.id.txt_activityreferral_sharecode);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(app().getString(R.string.introducesharetext), send.getStringExtra(Intent.EXTRA_TEXT));

        // The three presses after this are refused locally, so the latest dialog stays the same
        // object and the screen stays open.
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, R.id.btn_activityreferral_saveotherscode);
        assertToast(R.string.enterintroducecode);
        // Entering one's own code is refused with cantbeyourintroducer.
        type(a, code);
        click(a, R.id.btn_activityreferral_saveotherscode);
        assertToast(R.string.cantbeyourintroducer);
        // With 0 referrals, claiming premium is refused with insufficientintroduce.
        click(a, R.id.btn_activityreferral_getpremium);
        assertToast(R.string.insufficientintroduce);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void signedOutOffersLoginAndShowsServerRefusal() throws Exception {
        onDevice("dev-b", null);
        IntroduceActivity a = openIntroduce();
        // Signed out, the code field shows firstloginhere with its HTML tags removed, and the copy
        // button is hidden.
        assertEquals(app().getString(R.string.firstloginhere).replaceAll("<[^>]+>", ""), text(a, R.id.txt_activityreferral_refercode));
        assertEquals(View.GONE, a.findViewById(R.id.txt_activityreferral_copyrefercode).getVisibility());

        type(a, "NOSUCH");
        click(a, R.id.btn_activityreferral_saveotherscode);
        // The refusal comes from the server, so the test waits until the latest dialog is the
        // yes/no one before reading its message.
        waitFor("refusal dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialogyesno_message) != null);
        assertEquals("کد معرف پیدا نشد.", dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertFalse(a.isFinishing());

        // Tapping the login prompt closes this screen, and open then expects AccountActivity to
        // have been started.
        click(a, R.id.txt_activityreferral_refercode);
        assertTrue(a.isFinishing());
        open(a, AccountActivity.class);
    }

    @Test
    public void savedReferralsGivePremiumThenExtendIt() throws Exception {
        String tokenA = onDevice("dev-a", "a@example.com");
        String code = text(openIntroduce(), R.id.txt_activityreferral_refercode);

        // Two devices in turn save A's code, and A claims after each. A's count reads 1 both
        // times, so each claim uses up the referral counted before it.
        for (String device : new String[] {"dev-b", "dev-c"}) {
            onDevice(device, null);
            IntroduceActivity b = openIntroduce();
            type(b, code);
            click(b, R.id.btn_activityreferral_saveotherscode);
            waitFor("code saved", b::isFinishing);
            assertToast(R.string.introducersaved);
            b = openIntroduce();
            // Once a code is saved, the entry field is hidden and the introduced-by text shows
            // that code.
            assertEquals(View.GONE, b.findViewById(R.id.ti_activityintroduce_code).getVisibility());
            assertEquals(View.VISIBLE, b.findViewById(R.id.txt_referralactivity_introducedby).getVisibility());
            assertTrue(text(b, R.id.txt_referralactivity_introducedby).contains(code));

            // Switches back to device A and its saved token so A can act as the referrer.
            prefs().edit().putString("deviceid", "dev-a").putString("token", tokenA).commit();
            IntroduceActivity a = openIntroduce();
            assertEquals("1 عدد", text(a, R.id.txt_activityreferral_refers));
            click(a, R.id.btn_activityreferral_getpremium);
            waitFor("premium claimed", a::isFinishing);
            boolean first = device.equals("dev-b");
            assertToast(first ? R.string.preminserted : R.string.premextended);
            assertTrue(prefs().getBoolean("ispremium", false));
            // The first claim sets the end to today plus 10 days. The second extends it by 10
            // more, to today plus 20.
            assertEquals(LocalDate.now().plusDays(first ? 10 : 20).toString(), prefs().getString("premfinishdate", ""));
        }
    }

    @Test
    public void offlineShowsConnectionErrorAndGotItCloses() throws Exception {
        // Offline, the screen opens straight into a connectionerror dialog, and pressing yes
        // closes the screen.
        setOffline();
        IntroduceActivity a = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        assertEquals(app().getString(R.string.connectionerror), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageDataRefusedByServerShowsItsMessageAndCloses() throws Exception {
        // A res other than ok for introducedata closes the loading dialog, shows that message as a
        // toast and finishes the screen.
        server.answerNext("introducedata", "{\"res\":\"سرویس معرفی موقتا در دسترس نیست.\"}");
        IntroduceActivity a = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("closing", a::isFinishing);
        assertFalse(loading.isShowing());
        assertEquals("سرویس معرفی موقتا در دسترس نیست.", ShadowToast.getTextOfLatestToast());
    }
}
