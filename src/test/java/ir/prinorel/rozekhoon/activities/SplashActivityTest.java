/*
 * Tests the startup screen. On a first start it stores a device id and a lastlogin value, then
 * downloads the database and opens home. It also covers connection failures and retry, offline
 * mode allowed only for premium users, optional and forced update offers, downloading the database
 * again when its version grows, and failed downloads that are not kept. If prefs cannot be opened,
 * the app closes with a message.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.server.ApiServer;
import ir.prinorel.rozekhoon.util.IabHelper;
import ir.prinorel.rozekhoon.util.Purchase;

import java.security.Security;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstStartStoresDeviceAndDownloadsDatabaseThenOpensHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
        SharedPreferences prefs = prefs();
        assertFalse(prefs.getString("deviceid", "").isEmpty());
        // Only the length of lastlogin is checked: 16 characters.
        assertEquals(16, prefs.getString("lastlogin", "").length());
        assertTrue(app().getDatabasePath(app().getString(R.string.dbName)).exists());
        waitFor("home sections", () -> ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.recyclerview_activitymain)).getChildCount() > 0);
    }

    @Test
    public void connectionErrorShowsTryAgainWhichRetries() throws Exception {
        // With the server stopped, the first request fails and the connection error shows; the
        // server is later restarted on the port taken from apiurl, so the app's configured address
        // reaches it again.
        server.stop();
        SplashActivity splash = splash();
        waitFor("connection error", () -> shows(splash, R.string.connectionerror));
        View again = splash.findViewById(R.id.txt_tryagian_splash);
        assertEquals(View.VISIBLE, again.getVisibility());
        server = ApiServer.start(Uri.parse(app().getString(R.string.apiurl)).getPort());
        again.performClick();
        // Checked without waiting: the retry click switches the message and hides the button at
        // once, before any reply arrives.
        assertTrue(shows(splash, R.string.pleasewait));
        assertEquals(View.INVISIBLE, again.getVisibility());
        reachesHome(splash);
    }

    @Test
    public void offlineOnlyPremiumGoesOnAndLaterStartAppliesCatsVersionsAndExpiry() throws Exception {
        firstStart();
        setOffline();
        // Offline and not premium, the splash stops with offlinemodeisnotactive, offers try-again,
        // and starts no activity.
        SplashActivity refused = splash();
        assertTrue(shows(refused, R.string.offlinemodeisnotactive));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.txt_tryagian_splash).getVisibility());
        assertNull(shadowOf(refused).getNextStartedActivity());
        // A premium user with a finish date already past may still go on offline, and that start
        // removes the expired premfinishdate.
        prefs().edit().putBoolean("ispremium", true).putString("premfinishdate", "2000-01-01").commit();
        reachesHome(splash());
        assertFalse(prefs().contains("premfinishdate"));
        assertTrue(prefs().getBoolean("catsVerInserted", false));
        // That start also records the category versions once, with catsVerInserted set, giving
        // category 2 lastversion 2 and category 4 lastversion 3.
        assertEquals("2", query("SELECT lastversion FROM cats WHERE id=?", "2"));
        assertEquals("3", query("SELECT lastversion FROM cats WHERE id=?", "4"));
    }

    @Test
    public void updateOfferNoGoesHomeAndYesOpensDownloadLink() throws Exception {
        // With installed version code 1 the app gets an update offer that can be declined; the
        // dialog text is the lastversiondesc stored in prefs.
        versionCode(1);
        SplashActivity first = splash();
        waitFor("update offer", () -> ShadowDialog.getLatestDialog() != null);
        assertFalse(prefs().getString("lastversiondesc", "").isEmpty());
        assertEquals(prefs().getString("lastversiondesc", ""), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_no);
        reachesHome(first);
        // A second start shows the same offer without any wait; "yes" starts ACTION_VIEW for the
        // download and finishes the splash.
        SplashActivity second = splash();
        assertEquals(prefs().getString("lastversiondesc", ""), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        Intent download = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/app.apk", download.getDataString());
        assertTrue(second.isFinishing());
    }

    @Test
    public void forcedUpdateNoClosesApp() throws Exception {
        // Version code 0 gets the forced-update dialog, where "no" finishes the splash without
        // opening home.
        versionCode(0);
        SplashActivity splash = splash();
        waitFor("forced update", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app().getString(R.string.mustupdatetonewversion), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_no);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void growingDbVersionDownloadsDatabaseAgain() throws Exception {
        firstStart();
        // Setting currentdbver to 0 makes the server's version 1 newer, so the splash shows
        // updatingdb and replaces the database, which undoes the local title edit.
        prefs().edit().putInt("currentdbver", 0).commit();
        try (SQLiteDatabase db = db()) {
            db.execSQL("UPDATE cats SET title=? WHERE id=?", new Object[]{"old", 1});
        }
        SplashActivity splash = splash();
        reachesHome(splash);
        assertTrue(shows(splash, R.string.updatingdb));
        assertEquals("مناسبت‌های محرم", query("SELECT title FROM cats WHERE id=?", "1"));
        assertEquals(1, prefs().getInt("currentdbver", 0));
    }

    @Test
    public void newerDatabaseOnServerIsDownloadedForAPremiumUser() throws Exception {
        firstStart();
        signUp(Robolectric.buildActivity(AccountActivity.class).setup().get(), "db@example.ir");
        IabHelper.sellNextPurchaseForTest(new Purchase("prem30", "paid-db", 1L));
        server.marketConfirms("paid-db");
        outcome(buy("prem30"));
        try (SQLiteDatabase db = db()) {
            db.execSQL("UPDATE cats SET title=? WHERE id=?", new Object[]{"old", 1});
        }
        // For a premium user, a newer published database is fetched on the next start, and
        // currentdbver moves to 2.
        server.publishNewDatabase();
        reachesHome(splash());
        assertEquals("مناسبت‌های محرم", query("SELECT title FROM cats WHERE id=?", "1"));
        assertEquals(2, prefs().getInt("currentdbver", 0));
    }

    @Test
    public void failedDatabaseDownloadIsNotKeptAndTryAgainDownloadsItWhole() throws Exception {
        // Only the next getdb request gets an error reply, so the first try shows processerror
        // without writing currentdbver, and try-again then downloads the whole database.
        server.answerNext("getdb", "{\"res\":\"خطایی در سرور رخ داد.\"}");
        SplashActivity splash = splash();
        waitFor("process error", () -> shows(splash, R.string.processerror));
        assertFalse(prefs().contains("currentdbver"));
        splash.findViewById(R.id.txt_tryagian_splash).performClick();
        reachesHome(splash);
        assertEquals("مناسبت‌های محرم", query("SELECT title FROM cats WHERE id=?", "1"));
    }

    @Test
    public void preferencesThatCannotBeOpenedCloseTheAppWithAMessage() {
        // With the AndroidKeyStore provider removed, prefs cannot be opened, and the splash
        // finishes during setup with a processerror toast.
        Security.removeProvider("AndroidKeyStore");
        assertTrue(splash().isFinishing());
        assertEquals(app().getString(R.string.processerror), ShadowToast.getTextOfLatestToast());
    }

    private static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static boolean shows(SplashActivity splash, int message) {
        return text(splash, R.id.txt_message_splash).equals(app().getString(message));
    }

    private static void reachesHome(SplashActivity splash) throws InterruptedException {
        // peek leaves the intent in place, so polling does not consume it; getNextStartedActivity
        // then takes it for the class check.
        waitFor("home to open", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private static void versionCode(int code) {
        // Changes the installed version code in the shadow package manager's own package info, so
        // the app reads it as its version.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = code;
    }

    private static SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(app().getDatabasePath(app().getString(R.string.dbName)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Returns the first column of the first row for a query with one argument, closing the
     * database afterwards.
     */
    private static String query(String sql, String arg) {
        try (SQLiteDatabase db = db()) {
            return DatabaseUtils.stringForQuery(db, sql, new String[]{arg});
        }
    }
}
