/*
 * Robolectric tests for the list screen, which opens from cards on the home screen. A shared
 * MainActivity is built before each test. card() clicks a home card and returns the ListActivity
 * it started. rows() and tap() then read and click the rows that are laid out. The tests check
 * four things: which rows show a lock, what a locked row leads to, what is written to the cats and
 * datas tables, and when a list reloads its content instead of using what is stored.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ListActivityTest extends AppTest {
    /**
     * Rebuilt before every test by openHome(); card() looks up its home sections through this
     * field, so each test starts from a fresh home screen.
     */
    private MainActivity main;

    @Before
    public void openHome() throws Exception {
        // The intent from firstStart() is passed to MainActivity, and setup() runs the whole
        // create-start-resume sequence before any test touches the views.
        main = Robolectric.buildActivity(MainActivity.class, firstStart()).setup().get();
    }

    @Test
    public void subcategoryRowsOpenNextListWhoseContentIsDownloadedAndCached() throws Exception {
        ListActivity muharram = card(0, "مناسبت‌های محرم");
        assertEquals("مناسبت‌های محرم", text(muharram, R.id.txt_activitylist_title));
        assertEquals(Map.of("شب تاسوعا", false, "شب عاشورا", false), rows(muharram));
        tap(muharram, "شب تاسوعا");
        // Tapping a subcategory row starts another ListActivity from the first list, so open()
        // reads the started activity from muharram, not from main.
        ListActivity eve = open(muharram, ListActivity.class);
        assertEquals(Map.of("ای ماه بنی‌هاشم", false, "علمدار کربلا", true, "شب وداع", false), rows(eve));
        try (SQLiteDatabase db = db()) {
            // Once the subcategory has been opened, the cats row with id 2 holds hasdata 1 and
            // currentversion 2, joined with a space into the string "1 2".
            assertEquals("1 2", DatabaseUtils.stringForQuery(db, "SELECT hasdata || ' ' || currentversion FROM cats WHERE id=?", new String[]{"2"}));
            // The cat column holds ids separated by commas, so the pattern %,2,% matches 2 only
            // when a comma sits on each side of it: a value like ",12," does not match. The count
            // of 3 equals the three rows shown above.
            assertEquals(3, DatabaseUtils.queryNumEntries(db, "datas", "cat LIKE ?", new String[]{"%,2,%"}));
        }
    }

    @Test
    public void lockedRowsOfferPremiumOrAccountAndPremiumUsersSeeNoLocks() throws Exception {
        ListActivity books = card(2, "مقتل");
        assertEquals(Map.of("مقدمه مقتل", false, "فصل اول: حرکت از مدینه", true), rows(books));
        tap(books, "فصل اول: حرکت از مدینه");
        assertEquals(app().getString(R.string.premiumdesc), dialogText(R.id.txt_dialogyesno_message));
        // With the "no" button of the premium dialog, the list starts AccountActivity; the "yes"
        // button (further down) starts PremiumActivity and also finishes the list.
        clickInDialog(R.id.txt_dialogyesno_no);
        assertEquals(AccountActivity.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());
        ListActivity birthdays = card(0, "مولودی");
        assertEquals(Map.of("عید آمد", false, "میلاد نور", true), rows(birthdays));
        tap(birthdays, "میلاد نور");
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertEquals(PremiumActivity.class.getName(), shadowOf(birthdays).getNextStartedActivity().getComponent().getClassName());
        assertTrue(birthdays.isFinishing());
        // The flag is written straight into prefs and the list is reopened, so the missing locks
        // come from a fresh read of ispremium, not from the screen already open.
        prefs().edit().putBoolean("ispremium", true).commit();
        assertEquals(Map.of("عید آمد", false, "میلاد نور", false), rows(card(0, "مولودی")));
        books = card(2, "مقتل");
        assertEquals(Map.of("مقدمه مقتل", false, "فصل اول: حرکت از مدینه", false), rows(books));
        tap(books, "فصل اول: حرکت از مدینه");
        assertEquals(ContentActivity.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineWithoutCacheShowsConnectionDialog() throws Exception {
        prefs().edit().putBoolean("ispremium", true).commit();
        setOffline();
        ListActivity list = card(0, "مولودی");
        assertEquals(app().getString(R.string.connectionerror), dialogText(R.id.txt_dialogyesno_message));
        assertEquals(app().getString(R.string.gotit), dialogText(R.id.txt_dialogyesno_yes));
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertTrue(list.isFinishing());
    }

    @Test
    public void outdatedContentDownloadsAgain() throws Exception {
        // The first opening downloads and stores the content; its result is only used for waiting
        // until rows appear.
        rows(card(0, "مولودی"));
        try (SQLiteDatabase db = db()) {
            db.execSQL("UPDATE datas SET title=? WHERE id=?", new Object[]{"کهنه", 5});
        }
        // The local title edit still shows on reopening, which proves the list read the stored
        // rows rather than downloading again.
        assertTrue(rows(card(0, "مولودی")).containsKey("کهنه"));
        try (SQLiteDatabase db = db()) {
            // Raising lastversion of category 4 above its stored version makes the next opening
            // download again, which brings back the server's title for the edited row.
            db.execSQL("UPDATE cats SET lastversion=? WHERE id=?", new Object[]{9, 4});
        }
        assertTrue(rows(card(0, "مولودی")).containsKey("عید آمد"));
    }

    /**
     * Scrolls the home list to the section and waits until its view holder exists and its inner
     * card list has children. It then clicks the card with the given title and returns the
     * ListActivity started from main. fail() throws, so the final return null is never reached.
     */
    private ListActivity card(int section, String title) throws InterruptedException {
        RecyclerView home = main.findViewById(R.id.recyclerview_activitymain);
        home.scrollToPosition(section);
        waitFor("section", () -> home.findViewHolderForAdapterPosition(section) != null);
        RecyclerView cards = home.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.rv_rowmainrecycler_recyclerview);
        waitFor("cards", () -> cards.getChildCount() > 0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Cards in section 0 use the category-card title view; every other section uses the
            // book-card title view.
            TextView t = cards.getChildAt(i).findViewById(section == 0 ? R.id.txt_rowmaincatsub_title : R.id.txt_rowmainbook_title);
            if (t.getText().toString().equals(title)) {
                cards.getChildAt(i).performClick();
                return open(main, ListActivity.class);
            }
        }
        fail("no card " + title);
        return null;
    }

    /**
     * Waits until at least one row is laid out, so callers never read an empty list that is still
     * loading.
     */
    private static RecyclerView list(Activity list) throws InterruptedException {
        RecyclerView rv = list.findViewById(R.id.rv_activitylist_recyclerview);
        waitFor("rows", () -> rv.getChildCount() > 0);
        return rv;
    }

    /** Row titles, each with whether its lock mark shows. */
    private static Map<String, Boolean> rows(Activity list) throws InterruptedException {
        // Only rows currently attached to the RecyclerView are read, and rows with the same title
        // collapse into one map entry, with the last one winning.
        RecyclerView rv = list(list);
        Map<String, Boolean> rows = new HashMap<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Content rows and book rows keep the lock mark under different ids; a row with
            // neither (such as a category row) is reported as unlocked.
            View lock = row.findViewById(R.id.txt_madahirow_isprem) != null ? row.findViewById(R.id.txt_madahirow_isprem) : row.findViewById(R.id.txt_rowbook_isprem);
            rows.put(title(row).getText().toString(), lock != null && lock.getVisibility() == View.VISIBLE);
        }
        return rows;
    }

    private static TextView title(View row) {
        // Tries the category, content and book title ids in that order and returns the first one
        // present, or null when a row has none of them.
        for (int id : new int[]{R.id.txt_rowcat_text, R.id.txt_madahirow_title, R.id.txt_rowbook_title}) {
            if (row.findViewById(id) != null) return row.findViewById(id);
        }
        return null;
    }

    private static void tap(Activity activity, String title) throws InterruptedException {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (title(row).getText().toString().equals(title)) {
                (row.findViewById(R.id.txt_rowcat_text) != null ? title(row) : row).performClick();
                return;
            }
        }
        fail("no row " + title);
    }

    /**
     * Opens the app's database read-write at the path named by the dbName string; callers close it
     * through try-with-resources.
     */
    private static SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(app().getDatabasePath(app().getString(R.string.dbName)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}
