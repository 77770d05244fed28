/*
 * Covers the screen that shows a single text or book item: where its text comes from, the menu
 * dialog, favourites, sharing, premium gating, audio playback and download. Tests reach it the way
 * a user does. list opens ListActivity for a category, and tap clicks a row and returns the
 * ContentActivity it started. eid is the usual starting point: after firstStart it opens the first
 * row of category 4 and waits for the EID text. item5 reads, and can change, row 5 of the datas
 * table directly, so tests can inspect and tamper with what the screen stored.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.helper.DatabaseHelper;

import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ContentActivityTest extends AppTest {
    /**
     * Text served for item 5, with lines separated by newlines. The screen's text must equal it
     * exactly.
     */
    static final String EID = "عید آمد و دل‌ها شاد شد\nگل‌ها همه آزاد شد\nمبارک باد";

    /**
     * hassub is passed as the string null. type is 0 for lists with madahi rows and 1 for lists
     * with book rows, as the tests use them. Returns only once the recycler has a child laid out.
     */
    static ListActivity list(String cat, String type, String title) throws Exception {
        Intent i = new Intent(app(), ListActivity.class).putExtra("id", cat).putExtra("hassub", "null")
                .putExtra("type", type).putExtra("title", title);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, i).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_activitylist_recyclerview);
        waitFor("rows of " + title, () -> rv.getChildCount() > 0);
        return list;
    }

    /**
     * row is an adapter position whose view holder must already be bound, otherwise itemView is
     * read from null. rowId is the clickable part of that row's layout.
     */
    static ContentActivity tap(ListActivity list, int row, int rowId) {
        RecyclerView rv = list.findViewById(R.id.rv_activitylist_recyclerview);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(rowId).performClick();
        return open(list, ContentActivity.class);
    }

    /**
     * Item 5 is the first row of category 4, which item5 and the favourite key m5 both confirm.
     */
    static ContentActivity eid() throws Exception {
        firstStart();
        ContentActivity c = tap(list("4", "0", "مولودی"), 0, R.id.rl_madahirow_linear);
        waitFor("text", () -> text(c, R.id.txt_activitymadahi_text).equals(EID));
        return c;
    }

    /**
     * Opens the app's database using the lastlogin preference as the key, and runs update first
     * when it is not null. Returns text and currentversion joined by a bar, for example EID|3
     * after the first download. The result of moveToFirst is not checked, so row 5 must exist.
     */
    private static String item5(String update) throws Exception {
        SQLiteDatabase db = new DatabaseHelper(app(), app().getString(R.string.dbName)).getDatabase(prefs().getString("lastlogin", ""));
        if (update != null) db.execSQL(update);
        Cursor c = db.rawQuery("SELECT text,currentversion FROM datas WHERE id=5", null);
        c.moveToFirst();
        String out = c.getString(0) + "|" + c.getString(1);
        c.close();
        db.close();
        return out;
    }

    /**
     * Idling the main looper after the click runs posted work, such as showing a dialog, before
     * the test reads any state.
     */
    static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A down and an up at the same point, 50 ms apart, form a tap. On a SeekBar this moves the
     * thumb to x.
     */
    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Derives the audio address by replacing /api in the api URL with /audio/5.mp3. This is the
     * data source the player is expected to receive.
     */
    private static String mp3() {
        return app().getString(R.string.apiurl).replace("/api", "/audio/5.mp3");
    }

    /**
     * Reads the class of the next started activity. If nothing was started, getNextStartedActivity
     * returns null and the call fails.
     */
    static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void textIsDownloadedOnceThenReadFromDatabaseAndFetchedAgainWhenOutdated() throws Exception {
        ContentActivity c = eid();
        // The first open downloads the text and stores it with version 3.
        assertEquals(EID + "|3", item5(null));
        ListActivity list = list("4", "0", "مولودی");
        // Changing only the stored text shows that the screen reads the database while the stored
        // version is current.
        item5("UPDATE datas SET text='from the database' WHERE id=5");
        assertEquals("from the database", text(tap(list, 0, R.id.rl_madahirow_linear), R.id.txt_activitymadahi_text));
        // Dropping the stored version to 2 makes the next open fetch again, which restores the
        // text and version 3.
        item5("UPDATE datas SET currentversion=2 WHERE id=5");
        ContentActivity again = tap(list, 0, R.id.rl_madahirow_linear);
        waitFor("fresh text", () -> text(again, R.id.txt_activitymadahi_text).equals(EID));
        assertEquals(EID + "|3", item5(null));
    }

    @Test
    public void lockedItemForNonPremiumUserShowsPremiumDialogInsteadOfText() throws Exception {
        firstStart();
        // Builds the screen directly with row-style extras. isfree 0, with no ispremium preference
        // set, makes the item locked.
        Intent i = new Intent(app(), ContentActivity.class).putExtra("id", "6").putExtra("title", "میلاد نور")
                .putExtra("cattitle", "مولودی").putExtra("isfree", "0").putExtra("type", "0").putExtra("hasfile", "1");
        ContentActivity c = Robolectric.buildActivity(ContentActivity.class, i).setup().get();
        // The premium dialog appears in place of the content: the text stays empty and the player
        // row is gone.
        assertEquals(app().getString(R.string.premiumdesc), dialogText(R.id.txt_dialogyesno_message));
        assertEquals("", text(c, R.id.txt_activitymadahi_text));
        assertEquals(View.GONE, c.findViewById(R.id.ll_activitymadahi_player).getVisibility());
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertEquals(PremiumActivity.class.getName(), started(c));
    }

    @Test
    public void menuShowsDetailsTogglesFavouriteAndSendsNonPremiumToPremium() throws Exception {
        ContentActivity c = eid();
        click(c.findViewById(R.id.txt_activitymadahi_menu));
        // The menu dialog's id, executer, length, file and category fields, joined with bars and
        // compared in one step.
        assertEquals("ZKR10|حاج رضا|80 کلمه|دارد|مولودی", String.join("|", dialogText(R.id.txt_dialogmadahimenu_id),
                dialogText(R.id.txt_dialogmadahimenu_executer), dialogText(R.id.txt_dialogmadahimenu_length),
                dialogText(R.id.txt_dialogmadahimenu_file), dialogText(R.id.txt_dialogmadahimenu_cattitle)));
        // A favourite key is a prefix plus the item id, a bar, then the category title. It is m
        // for this madahi item and b for the book item below.
        clickInDialog(R.id.txt_dialogmadahimenu_favorite);
        assertEquals(Set.of("m5|مولودی"), prefs().getStringSet("favorites", null));
        assertEquals(app().getString(R.string.addedtofavorites), ShadowToast.getTextOfLatestToast());
        // A second click on the same entry removes it again.
        clickInDialog(R.id.txt_dialogmadahimenu_favorite);
        assertTrue(prefs().getStringSet("favorites", Set.of()).isEmpty());
        // Without premium, sharing shows forshareneedprem and starts PremiumActivity instead of a
        // chooser.
        clickInDialog(R.id.btn_dialogmadahimenu_share);
        assertEquals(app().getString(R.string.forshareneedprem), ShadowToast.getTextOfLatestToast());
        assertEquals(PremiumActivity.class.getName(), started(c));
    }

    @Test
    public void bookMenuForPremiumUserKeepsBookKeyAndSharesThroughChooser() throws Exception {
        firstStart();
        // Premium is set before the book opens, so sharing goes through the system chooser.
        prefs().edit().putBoolean("ispremium", true).commit();
        ContentActivity c = tap(list("5", "1", "مقتل"), 0, R.id.rl_rowbook_linear);
        waitFor("book text", () -> text(c, R.id.txt_activitymadahi_text).startsWith("این کتاب"));
        click(c.findViewById(R.id.txt_activitymadahi_menu));
        assertEquals("ZKR14", dialogText(R.id.txt_dialogmadahimenu_id));
        // Book items hide the executer row in the menu dialog.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialogmadahimenu_executer).getVisibility());
        clickInDialog(R.id.txt_dialogmadahimenu_favorite);
        assertEquals(Set.of("b7|مقتل"), prefs().getStringSet("favorites", null));
        clickInDialog(R.id.btn_dialogmadahimenu_share);
        Intent chooser = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text starts with the category title and contains the book text. The assertion
        // message prints it if the check fails.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("مقتل") && shared.contains("این کتاب روایت"));
    }

    @Test
    public void playAsksForTheFileAndPlaysPausesSeeksAndCompletes() throws Exception {
        DataSource mp3 = DataSource.toDataSource(mp3());
        // Registers a 60000 ms track at the audio URL so the shadow player can prepare it with
        // that duration.
        ShadowMediaPlayer.addMediaInfo(mp3, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ContentActivity c = eid();
        View play = c.findViewById(R.id.txt_activitymadahi_play);
        String pause = app().getString(R.string.ic_pause), resume = app().getString(R.string.ic_play);
        assertEquals(View.VISIBLE, c.findViewById(R.id.ll_activitymadahi_player).getVisibility());
        click(play);
        waitFor("playing", () -> ((TextView) play).getText().toString().equals(pause));
        ShadowMediaPlayer player = shadowOf(c.mediaPlayer);
        assertEquals(mp3, player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        SeekBar bar = c.findViewById(R.id.sb_activitymadahi_seekbar);
        // Tapping the middle of the bar seeks to about half of 60000 ms, which is 30000 within
        // 5000. The player position must then match the bar within 1000 ms.
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertTrue("" + bar.getProgress(), Math.abs(bar.getProgress() - 30000) < 5000);
        assertEquals(bar.getProgress(), c.mediaPlayer.getCurrentPosition(), 1000);
        click(play);
        assertEquals(resume, ((TextView) play).getText().toString());
        assertEquals(State.PAUSED, player.getState());
        click(play);
        assertEquals(State.STARTED, player.getState());
        assertEquals(pause, ((TextView) play).getText().toString());
        // Once playback completes, the screen resets the icon to play, the time label to 00:00 and
        // the bar to 0.
        waitFor("completion", () -> player.getState() == State.PLAYBACK_COMPLETED);
        assertEquals(resume, ((TextView) play).getText().toString());
        assertEquals("00:00", text(c, R.id.txt_activitymadahi_playtime));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void playStartsAgainAfterLeavingTheScreenWhilePlaying() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        firstStart();
        ListActivity list = list("4", "0", "مولودی");
        RecyclerView rv = list.findViewById(R.id.rv_activitylist_recyclerview);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_madahirow_linear).performClick();
        // The activity is built from the started intent through a controller, so the test can
        // pause and resume it.
        ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ContentActivity c = screen.get();
        View play = c.findViewById(R.id.txt_activitymadahi_play);
        click(play);
        waitFor("playing", () -> c.mediaPlayer != null && c.mediaPlayer.isPlaying());
        // Pausing and resuming while audio plays must leave the play button able to start playback
        // again.
        screen.pause().resume();
        click(play);
        waitFor("playing again", () -> c.mediaPlayer != null && c.mediaPlayer.isPlaying());
        assertEquals(app().getString(R.string.ic_pause), ((TextView) play).getText().toString());
    }

    @Test
    public void repliesTheScreenCannotUseGiveItsControlsBack() throws Exception {
        firstStart();
        // A reply holding only res ok is one the screen cannot use. It must close the loading
        // dialog and show processerror.
        server.answerNext("getmadahi", "{\"res\":\"ok\"}");
        ContentActivity c = tap(list("4", "0", "مولودی"), 0, R.id.rl_madahirow_linear);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("process error", () -> app().getString(R.string.processerror).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        // Any other res value is shown as a toast, and the play button and its progress return to
        // their idle state.
        server.answerNext("getmadahifile", "{\"res\":\"این مورد فایل صوتی ندارد.\"}");
        View play = c.findViewById(R.id.txt_activitymadahi_play);
        click(play);
        waitFor("server message", () -> "این مورد فایل صوتی ندارد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.pg_activitymadahi_playprogress).getVisibility());
    }

    @Test
    public void downloadEnqueuesFileForPremiumAndOffersPremiumOtherwise() throws Exception {
        ContentActivity c = eid();
        // The shadow of the system DownloadManager records every enqueued request.
        ShadowDownloadManager dm = shadowOf(app().getSystemService(DownloadManager.class));
        click(c.findViewById(R.id.txt_activitymadahi_download));
        // Without premium, download opens the premium dialog and enqueues nothing.
        assertEquals(app().getString(R.string.premiumdesc), dialogText(R.id.txt_dialogyesno_message));
        assertEquals(0, dm.getRequestCount());
        prefs().edit().putBoolean("ispremium", true).commit();
        click(c.findViewById(R.id.txt_activitymadahi_download));
        waitFor("download", () -> dm.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals(mp3(), r.getUri().toString());
        // The file is saved under Music/Zakerin with a name ending in the item id, 5.mp3. The
        // assertion message prints the path if the check fails.
        assertTrue(r.getDestination().getPath(), r.getDestination().getPath().endsWith("Music/Zakerin/عید آمد - 5.mp3"));
    }
}
