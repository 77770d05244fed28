package ir.prinorel.rozekhoon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ir.prinorel.rozekhoon.activities.AccountActivity;
import ir.prinorel.rozekhoon.activities.BuyActivity;
import ir.prinorel.rozekhoon.activities.MainActivity;
import ir.prinorel.rozekhoon.activities.SplashActivity;
import ir.prinorel.rozekhoon.server.ApiServer;
import ir.prinorel.rozekhoon.util.IabHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the device key store and the API server stand-in (in-process, on the port
 * of R.string.apiurl) are up for each test; helpers drive the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startHost() throws Exception {
        FakeAndroidKeyStore.install();
        server = ApiServer.start(Uri.parse(app().getString(R.string.apiurl)).getPort());
        IabHelper.ownForTest(null);
        IabHelper.sellNextPurchaseForTest(null);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's encrypted preferences, opened the way its screens open them. */
    protected static SharedPreferences prefs() throws Exception {
        return EncryptedSharedPreferences.create(app().getString(R.string.sharedprefname),
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), app(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds; fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    protected static void setOffline() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** First start, as the launcher starts it: SplashActivity downloads the database and opens home. */
    protected static Intent firstStart() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("home to open", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith(MainActivity.class.getSimpleName()));
        return next;
    }

    /** The next screen the activity started, opened as Android would open it. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from, next);
        assertTrue(next.toString(), next.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Text of a view in the dialog shown last. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void clickInDialog(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers "Reza" with the e-mail and password "secret1" on the account screen, as a user types it. */
    protected static void signUp(AccountActivity account, String email) throws InterruptedException {
        account.findViewById(R.id.txt_activitylogin_wantregister).performClick();
        int[] ids = {R.id.edt_activitylogin_name, R.id.edt_activitylogin_email, R.id.edt_activitylogin_password, R.id.edt_activitylogin_passwordrepeat};
        String[] values = {"Reza", email, "secret1", "secret1"};
        for (int i = 0; i < ids.length; i++) ((EditText) account.findViewById(ids[i])).setText(values[i]);
        account.findViewById(R.id.btn_activitylogin_register).performClick();
        waitFor("registered", account::isFinishing);
    }

    protected static BuyActivity buy(String sku) {
        return Robolectric.buildActivity(BuyActivity.class, new Intent(app(), BuyActivity.class).putExtra("id", sku)).setup().get();
    }

    /** The message of the dialog the buy screen ends with. */
    protected static String outcome(BuyActivity buy) throws InterruptedException {
        waitFor("buy outcome", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialogyesno_message) != null);
        return dialogText(R.id.txt_dialogyesno_message);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
