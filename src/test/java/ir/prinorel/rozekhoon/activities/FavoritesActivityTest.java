/*
 * Tests the favourites screen, opened from the main screen's favourites button. Favourites are
 * stored as a preference set of keys such as m6|مولودی and b7|مقتل, and the screen shows only keys
 * that match rows in the local database. That is why each test first opens the category lists
 * through ContentActivityTest.list. Premium status decides whether the list is usable or covered
 * by the premium dialog.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FavoritesActivityTest extends AppTest {

    /**
     * Clicks the main screen's favourites button and returns the activity that click started.
     */
    private static FavoritesActivity favorites(MainActivity main) {
        main.findViewById(R.id.txt_activitymain_favorites).performClick();
        return open(main, FavoritesActivity.class);
    }

    /**
     * Returns only after at least one row is laid out, so it suits only cases where rows are
     * expected.
     */
    private static RecyclerView rows(FavoritesActivity f) throws Exception {
        RecyclerView rv = f.findViewById(R.id.rv_activityfavorites_recyclerview);
        waitFor("favourite rows", () -> rv.getChildCount() > 0);
        return rv;
    }

    @Test
    public void premiumUserSeesSavedFavouritesFromDatabaseAndOpensOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
        ContentActivityTest.list("4", "0", "مولودی");
        ContentActivityTest.list("5", "1", "مقتل");
        // One madahi key and one book key. Set order is not fixed, so titles are compared as a set
        // below.
        prefs().edit().putBoolean("ispremium", true).putStringSet("favorites", Set.of("m6|مولودی", "b7|مقتل")).commit();
        FavoritesActivity f = favorites(main);
        RecyclerView rv = rows(f);
        assertEquals(View.GONE, f.findViewById(R.id.txt_activityfavorites_isempty).getVisibility());
        // For a premium user, the latest dialog must no longer be showing once the rows are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Set<String> titles = new HashSet<>();
        View madahi = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i), title = row.findViewById(R.id.txt_madahirow_title);
            // Rows use either layout. A row with a madahi title is kept for the click below, and
            // any other row yields its book title.
            if (title != null) madahi = row; else title = row.findViewById(R.id.txt_rowbook_title);
            titles.add(((TextView) title).getText().toString());
        }
        assertEquals(Set.of("میلاد نور", "مقدمه مقتل"), titles);
        madahi.findViewById(R.id.rl_madahirow_linear).performClick();
        Intent content = shadowOf(f).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        // The opened content receives id, cattitle and type parsed from the favourite key
        // m6|مولودی, with type 0 for a madahi row.
        assertEquals("6|مولودی|0", content.getStringExtra("id") + "|" + content.getStringExtra("cattitle") + "|" + content.getStringExtra("type"));
    }

    @Test
    public void emptySetShowsEmptyTextAndNonPremiumGetsPremiumDialogOverList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
        // Counting the dialogs shown so far proves that an empty set opens no premium dialog, even
        // for a non-premium user.
        int dialogs = ShadowDialog.getShownDialogs().size();
        FavoritesActivity empty = favorites(main);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_activityfavorites_isempty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rv_activityfavorites_recyclerview).getVisibility());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Category 4's rows must be stored before the key m5 can resolve.
        ContentActivityTest.list("4", "0", "مولودی");
        prefs().edit().putStringSet("favorites", Set.of("m5|مولودی")).commit();
        FavoritesActivity f = favorites(main);
        assertEquals(1, rows(f).getChildCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.premiumdesc), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertEquals(PremiumActivity.class.getName(), ContentActivityTest.started(f));
        // Choosing yes starts PremiumActivity and also closes the favourites screen.
        assertTrue(f.isFinishing());
    }

    @Test
    public void favouritesMissingFromANewlyDownloadedDatabaseAreLeftOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
        prefs().edit().putStringSet("favorites", Set.of("m6|مولودی", "b7|مقتل")).commit();
        // After a new database is published, rerunning the splash screen replaces the local data.
        // The test waits until the splash starts its next activity.
        server.publishNewDatabase();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("new database", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Only category 4 is reopened, so item 6 resolves but the book key b7 does not, leaving a
        // single row.
        ContentActivityTest.list("4", "0", "مولودی");
        RecyclerView rv = rows(favorites(main));
        assertEquals("میلاد نور", ((TextView) rv.getChildAt(0).findViewById(R.id.txt_madahirow_title)).getText().toString());
        assertEquals(1, rv.getChildCount());
    }
}
