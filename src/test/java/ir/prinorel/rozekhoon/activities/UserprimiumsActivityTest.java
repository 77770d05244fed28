package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.server.ApiServer;
import ir.prinorel.rozekhoon.util.IabHelper;
import ir.prinorel.rozekhoon.util.Purchase;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserprimiumsActivityTest extends AppTest {

    @Test
    public void withoutPurchasesNothingBoxLinksToPremium() throws Exception {
        UserprimiumsActivity premiums = Robolectric.buildActivity(UserprimiumsActivity.class).setup().get();
        View nothing = premiums.findViewById(R.id.ll_activityuserpremiums_nothin);
        // The visibility is polled rather than read right after setup, because it only changes
        // once the server reply has been handled.
        waitFor("nothing box", () -> nothing.getVisibility() == View.VISIBLE);
        premiums.findViewById(R.id.txt_activityuserpremiums_buypremium).performClick();
        open(premiums, PremiumActivity.class);
        assertTrue(premiums.isFinishing());
    }

    @Test
    public void confirmedPurchaseIsListed() throws Exception {
        signUp(Robolectric.buildActivity(AccountActivity.class).setup().get(), "owner@example.ir");
        IabHelper.sellNextPurchaseForTest(new Purchase("prem90", "paid-2", 1L));
        server.marketConfirms("paid-2");
        assertTrue(outcome(buy("prem90")).endsWith("paid-2"));
        UserprimiumsActivity premiums = Robolectric.buildActivity(UserprimiumsActivity.class).setup().get();
        waitFor("bought packages", () -> !text(premiums, R.id.txt_activityuserpremiums_buyeddata).isEmpty());
        LocalDate today = LocalDate.now();
        // The account had no premium, so prem90 runs from today to today plus 90 days. The bold
        // title and the <br> tags turn into line breaks, and trim drops the trailing ones.
        assertEquals("اشتراک سه ماهه\nاز " + today + " تا " + today.plusDays(90),
                text(premiums, R.id.txt_activityuserpremiums_buyeddata).trim());
        assertEquals(View.GONE, premiums.findViewById(R.id.ll_activityuserpremiums_nothin).getVisibility());
    }

    @Test
    public void failedOrUnreadableReplyLetsTheLoadingDialogGo() throws Exception {
        server.stop();
        Robolectric.buildActivity(UserprimiumsActivity.class).setup();
        // The latest dialog right after setup is taken as the screen's loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("connection error", () -> app().getString(R.string.connectionerror).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        server = ApiServer.start(Uri.parse(app().getString(R.string.apiurl)).getPort());
        // The next getuserpremiums reply becomes "{}", a valid object with no res field, which the
        // screen must report as a processing error.
        server.answerNext("getuserpremiums", "{}");
        Robolectric.buildActivity(UserprimiumsActivity.class).setup();
        Dialog unreadable = ShadowDialog.getLatestDialog();
        waitFor("process error", () -> app().getString(R.string.processerror).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unreadable.isShowing());
    }
}
