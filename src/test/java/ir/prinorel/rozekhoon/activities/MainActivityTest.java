/*
 * Tests the home screen. Section 0 holds category cards and section 2 holds book cards; clicking
 * either kind starts ListActivity with string extras. Section 1 is a banner that opens a link. The
 * drawer's menu entries and the home buttons each start their own screen. The drawer also shows
 * the signed-in account from prefs, and logout removes those prefs.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void homeShowsSectionsWhoseCardsOpenListsAndBannerOpensLink() throws Exception {
        MainActivity main = home(firstStart());
        View madah = section(main, 0);
        assertEquals("مداحی", ((TextView) madah.findViewById(R.id.txt_rowmainrecycler_title)).getText().toString());
        card(madah, R.id.txt_rowmaincatsub_title, "مولودی");
        card(madah, R.id.txt_rowmaincatsub_title, "مناسبت‌های محرم").performClick();
        // Category cards pass id, hassub, type and title; for this card hassub is "1" and type is
        // "0".
        opensList(main, "1", "1", "0", "مناسبت‌های محرم");
        View books = section(main, 2);
        assertEquals("کتابخانه", ((TextView) books.findViewById(R.id.txt_rowmainrecycler_title)).getText().toString());
        View book = card(books, R.id.txt_rowmainbook_title, "مقتل");
        assertEquals("کتاب‌های مقتل به زبان فارسی", text(book, R.id.txt_rowmainbook_desc));
        book.performClick();
        // The book card passes the literal string "null" as hassub and "1" as type, so the check
        // compares it as text.
        opensList(main, "5", "null", "1", "مقتل");
        // Section 1 is a banner with no card list; a click on its whole item view starts an
        // ACTION_VIEW intent.
        section(main, 1).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app.example/", link.getDataString());
    }

    @Test
    public void drawerAndButtonsOpenEveryOtherScreen() throws Exception {
        MainActivity main = home(firstStart());
        main.findViewById(R.id.img_activitymain_menu).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drv_mainactivity_drawerlayout);
        // On each poll the window is drawn onto a 1x1 bitmap; drawing lets the drawer step its
        // opening animation forward, so isDrawerOpen can become true.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitFor("drawer", () -> {
            main.getWindow().getDecorView().draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // Maps each clickable view id to the activity it should start. Map.of has no fixed
        // iteration order, but each click is checked on its own through getNextStartedActivity,
        // which removes the intent it returns.
        Map<Integer, Class<?>> screens = Map.of(R.id.ll_navmenu_login, AccountActivity.class,
                R.id.txt_navmenu_userprems, UserprimiumsActivity.class, R.id.ll_navmenu_introduce, IntroduceActivity.class,
                R.id.ll_rowmenu_settings, SettingsActivity.class, R.id.ll_rowmenu_sources, SourcesActivity.class,
                R.id.ll_rowmenu_privacy, RulesPrivacyActivity.class, R.id.txt_activitymain_favorites, FavoritesActivity.class,
                R.id.txt_activitymain_microphone, LivemicActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            main.findViewById(screen.getKey()).performClick();
            assertEquals(screen.getValue().getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void signedInDrawerShowsAccountAndLogoutClearsIt() throws Exception {
        // The prefs are written after firstStart() but before the home is built, so the drawer
        // reads the account on creation.
        Intent next = firstStart();
        prefs().edit().putString("name", "Sara").putString("email", "sara@example.com").putString("token", "t0k")
                .putBoolean("ispremium", true).putString("premfinishdate", "2099-01-01").commit();
        MainActivity main = home(next);
        assertEquals("Sara", text(main, R.id.txt_navmenu_name));
        assertEquals("sara@example.com", text(main, R.id.txt_navmenu_email));
        assertAccountShown(main, true);
        main.findViewById(R.id.txt_navmenu_logout).performClick();
        assertEquals(app().getString(R.string.wanttologout), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        // Logout must remove every account key, including the premium flag and its end date,
        // rather than set them to empty values.
        for (String key : new String[]{"name", "email", "token", "ispremium", "premfinishdate"}) {
            assertFalse(key, prefs().contains(key));
        }
        assertAccountShown(main, false);
    }

    /**
     * Signed in, the login row is GONE while the account row and logout are VISIBLE; signed out,
     * the three are reversed.
     */
    private static void assertAccountShown(MainActivity main, boolean in) {
        assertEquals(in ? View.GONE : View.VISIBLE, main.findViewById(R.id.ll_navmenu_login).getVisibility());
        assertEquals(in ? View.VISIBLE : View.GONE, main.findViewById(R.id.ll_navmenu_account).getVisibility());
        assertEquals(in ? View.VISIBLE : View.GONE, main.findViewById(R.id.txt_navmenu_logout).getVisibility());
    }

    private static MainActivity home(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Scrolls first because RecyclerView only creates view holders for positions near the screen,
     * then waits for the holder to be bound.
     */
    private static View section(MainActivity main, int position) throws InterruptedException {
        RecyclerView rv = main.findViewById(R.id.recyclerview_activitymain);
        rv.scrollToPosition(position);
        waitFor("section " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the card view whose title at titleId equals title, after waiting for the section's
     * inner list to lay out cards.
     */
    private static View card(View section, int titleId, String title) throws InterruptedException {
        RecyclerView cards = section.findViewById(R.id.rv_rowmainrecycler_recyclerview);
        waitFor("cards", () -> cards.getChildCount() > 0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (text(cards.getChildAt(i), titleId).equals(title)) return cards.getChildAt(i);
        }
        fail("no card " + title);
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Takes the intent that main started last and checks, in one comparison, that it targets
     * ListActivity and carries the four expected string extras.
     */
    private static void opensList(MainActivity main, String id, String hassub, String type, String title) {
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        Bundle extras = list.getExtras();
        assertEquals(Arrays.asList(id, hassub, type, title),
                Arrays.asList(extras.getString("id"), extras.getString("hassub"), extras.getString("type"), extras.getString("title")));
    }
}
