/*
 * Tests the live-microphone effects screen. The effect list is loaded into a RecyclerView, and
 * tapping a row plays that effect through the activity's mediaPlayer field. Starting a new effect
 * releases the previous player, and pausing the activity releases the current one and clears the
 * field. When the device is offline, the screen shows a dialog instead, and its button closes the
 * screen.
 */
package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class LivemicActivityTest extends AppTest {

    /**
     * Clicks the row's container layout, then waits until the activity holds a player in the
     * STARTED state, because playback begins asynchronously after the click.
     */
    private static MediaPlayer tap(LivemicActivity a, RecyclerView rv, int row) throws Exception {
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ll_rowliveeffect_linear).performClick();
        waitFor("effect playing", () -> a.mediaPlayer != null && shadowOf(a.mediaPlayer).getState() == State.STARTED);
        return a.mediaPlayer;
    }

    @Test
    public void listsEffectsAndPlaysTheTappedOneOnly() throws Exception {
        // Keeps the scheme, host and port of apiurl but clears its path, so the effect URLs hang
        // off the server root rather than the API path.
        String base = Uri.parse(app().getString(R.string.apiurl)).buildUpon().path("").build().toString();
        String[] urls = {base + "/audio/effect1.mp3", base + "/audio/effect2.mp3"};
        // ShadowMediaPlayer needs media info registered for each data source before it can prepare
        // it; each file is given a 60000 ms duration and no preparation delay.
        for (String url : urls) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<LivemicActivity> controller = Robolectric.buildActivity(LivemicActivity.class).setup();
        LivemicActivity a = controller.get();
        RecyclerView rv = a.findViewById(R.id.rv_activitylivemic_recyclerview);
        waitFor("effect rows", () -> rv.getChildCount() == 2);
        String[] titles = {"صدای باران", "صدای طبل"};
        for (int i = 0; i < 2; i++) {
            TextView title = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_rowliveeffect_title);
            assertEquals(titles[i], title.getText().toString());
        }

        MediaPlayer first = tap(a, rv, 0);
        assertEquals(DataSource.toDataSource(urls[0]), shadowOf(first).getDataSource());
        MediaPlayer second = tap(a, rv, 1);
        assertEquals(DataSource.toDataSource(urls[1]), shadowOf(second).getDataSource());
        // END is the shadow's state after release(), so tapping the second row has released the
        // first player.
        assertEquals(State.END, shadowOf(first).getState());

        // Pausing releases the playing player and nulls the field, so no sound keeps playing once
        // the screen leaves the foreground.
        controller.pause();
        assertEquals(State.END, shadowOf(second).getState());
        assertNull(a.mediaPlayer);
    }

    @Test
    public void offlineAsksForInternetAndGotItCloses() throws Exception {
        setOffline();
        LivemicActivity a = Robolectric.buildActivity(LivemicActivity.class).setup().get();
        assertEquals(app().getString(R.string.reqinternetforeffects), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        assertTrue(a.isFinishing());
    }
}
