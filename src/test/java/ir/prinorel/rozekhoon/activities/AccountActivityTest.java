/*
 * Drives the sign-in and registration screen under Robolectric by filling its fields, pressing its
 * buttons, and checking the latest toast and the shared preferences each attempt leaves behind.
 * Each test builds fresh screens with account, fills them with type and checks results with expect
 * or assertSignedIn. Preferences are wiped between a registration and a later sign-in, so anything
 * found afterwards must have been written by that sign-in. Replies come from the server object on
 * the AppTest base.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.util.IabHelper;
import ir.prinorel.rozekhoon.util.Purchase;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountActivityTest extends AppTest {
    /**
     * View ids of the form. NAME and REPEAT exist only on the registration form, which
     * account(true) switches to.
     */
    private static final int NAME = R.id.edt_activitylogin_name, EMAIL = R.id.edt_activitylogin_email,
            PASS = R.id.edt_activitylogin_password, REPEAT = R.id.edt_activitylogin_passwordrepeat,
            LOGIN = R.id.btn_activitylogin_login, REGISTER = R.id.btn_activitylogin_register;

    @Test
    public void registerThenSignInStoresAccountButWrongPasswordStoresNothing() throws Exception {
        // signUp registers the account. Later sign-ins reuse this address with password secret1,
        // and assertSignedIn expects the name Reza.
        signUp(account(false), "reza@example.ir");
        assertEquals(app().getString(R.string.successregister), ShadowToast.getTextOfLatestToast());
        String firstToken = assertSignedIn();
        // Clearing every key, the token included, means the later checks see only what the sign-in
        // itself writes.
        prefs().edit().clear().commit();

        AccountActivity login = account(false);
        type(login, EMAIL, "reza@example.ir", PASS, "wrong");
        login.findViewById(LOGIN).performClick();
        // The wrong password is refused by the server, so the test waits for the server's exact
        // message rather than a string resource.
        waitFor("server message", () -> "رمز عبور اشتباه است.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused sign-in must keep the form open and store none of the three account keys.
        assertFalse(prefs().contains("token") || prefs().contains("name") || prefs().contains("email"));

        type(login, PASS, "secret1");
        login.findViewById(LOGIN).performClick();
        waitFor("signed in", login::isFinishing);
        assertEquals(app().getString(R.string.successlogin), ShadowToast.getTextOfLatestToast());
        // Each sign-in must store a new 32-character token rather than the one issued at
        // registration.
        assertNotEquals(firstToken, assertSignedIn());
        // Without a purchase, signing in writes no premium keys at all.
        assertFalse(prefs().contains("ispremium") || prefs().contains("premfinishdate"));
    }

    @Test
    public void signingInAgainGivesBackTheAccountsRunningPremium() throws Exception {
        signUp(account(false), "reza@example.ir");
        assertFalse(prefs().contains("ispremium") || prefs().contains("premfinishdate"));
        // Queues the purchase the billing helper hands back next, and has the server accept its
        // token paid-1, so buy can complete.
        IabHelper.sellNextPurchaseForTest(new Purchase("prem30", "paid-1", 1L));
        server.marketConfirms("paid-1");
        outcome(buy("prem30"));
        // A 30-day product bought today must end today plus 30 days, in the ISO form
        // LocalDate.toString produces.
        String until = LocalDate.now().plusDays(30).toString();
        assertEquals(until, prefs().getString("premfinishdate", ""));
        // With preferences wiped, the premium values can only return through the sign-in reply.
        prefs().edit().clear().commit();

        AccountActivity login = account(false);
        type(login, EMAIL, "reza@example.ir", PASS, "secret1");
        login.findViewById(LOGIN).performClick();
        waitFor("signed in", login::isFinishing);
        assertTrue(prefs().getBoolean("ispremium", false));
        assertEquals(until, prefs().getString("premfinishdate", ""));
    }

    @Test
    public void localChecksAndOfflineStopBeforeAnyRequest() throws Exception {
        AccountActivity login = account(false);
        expect(login, LOGIN, R.string.fillblanks);
        type(login, EMAIL, "reza-at-example", PASS, "secret1");
        expect(login, LOGIN, R.string.emailformaterror);
        AccountActivity register = account(true);
        type(register, NAME, "Reza", EMAIL, "reza@example.ir", PASS, "secret1");
        // Name, email and password are filled but the repeat is still empty, which counts as
        // blank.
        expect(register, REGISTER, R.string.fillblanks);
        type(register, REPEAT, "secret2");
        expect(register, REGISTER, R.string.passandrepeaterror);
        // reza@ fails the format check even though both passwords now match.
        type(register, EMAIL, "reza@", REPEAT, "secret1");
        expect(register, REGISTER, R.string.emailformaterror);
        assertNull(ShadowDialog.getLatestDialog());
        // Only after every local check passes does the offline state surface, as connectionerror,
        // with still no dialog shown and no token stored.
        setOffline();
        type(register, EMAIL, "reza@example.ir");
        expect(register, REGISTER, R.string.connectionerror);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs().contains("token"));
    }

    /**
     * Builds and fully sets up a fresh screen. registerForm switches it to registration by
     * clicking the want-register text.
     */
    private static AccountActivity account(boolean registerForm) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        if (registerForm) account.findViewById(R.id.txt_activitylogin_wantregister).performClick();
        return account;
    }

    /**
     * Takes id, text pairs. An odd count reads past the end of the array, and a wrong element type
     * fails the casts.
     */
    private static void type(AccountActivity account, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) account.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private static void expect(AccountActivity account, int button, int message) {
        account.findViewById(button).performClick();
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the three keys a successful registration or sign-in writes, and returns the token so
     * tests can compare tokens.
     */
    private static String assertSignedIn() throws Exception {
        SharedPreferences prefs = prefs();
        assertEquals("Reza", prefs.getString("name", ""));
        assertEquals("reza@example.ir", prefs.getString("email", ""));
        assertEquals(32, prefs.getString("token", "").length());
        return prefs.getString("token", "");
    }
}
