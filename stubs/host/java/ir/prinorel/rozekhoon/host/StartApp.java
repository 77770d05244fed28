/*
 * The start command's launcher (README: "Start the app"). Robolectric is the app's host here: this
 * does the device's part (its key store), starts SplashActivity as the launcher intent does, runs the
 * main looper until the next screen opens, opens it and prints what each screen shows. It expects the
 * API server stand-in to be running; it is not one of the tests CI runs.
 */
package ir.prinorel.rozekhoon.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.prinorel.rozekhoon.FakeAndroidKeyStore;
import ir.prinorel.rozekhoon.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FakeAndroidKeyStore.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        String shown = "";
        long deadline = System.currentTimeMillis() + 60_000;
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            String now = texts(splash.getWindow().getDecorView(), new StringBuilder()).toString();
            if (!now.equals(shown)) {
                System.out.println("[splash]\n" + now);
                shown = now;
            }
            if (splash.isFinishing()) {
                break;
            }
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("[splash stays: is the API server stand-in running?]");
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("[" + screen.getClass().getSimpleName() + "]\n"
                + texts(screen.getWindow().getDecorView(), new StringBuilder()));
    }

    /** The text of every shown TextView, in the order of the view tree. */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
