package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstStartStoresDeviceAndDownloadsDatabaseThenOpensHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
        SharedPreferences prefs = prefs();
        assertFalse(prefs.getString("deviceid", "").isEmpty());
        assertEquals(16, prefs.getString("lastlogin", "").length());
        assertTrue(app().getDatabasePath(app().getString(R.string.dbName)).exists());
        waitFor("home sections", () -> ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.recyclerview_activitymain)).getChildCount() > 0);
    }
}
