/*
 * Tests the premium and purchase flow. PremiumActivity lists plans and opens BuyActivity with the
 * chosen plan's sku. BuyActivity first needs a valid login and then goes through the IabHelper
 * test hooks and the local server's confirmation. The result it reports and the ispremium and
 * premfinishdate prefs depend on whether the purchase was already owned, unconfirmed or confirmed.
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
import ir.prinorel.rozekhoon.util.IabHelper;
import ir.prinorel.rozekhoon.util.Purchase;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PremiumBuyTest extends AppTest {

    @Test
    public void premiumRowsOpenBuyWithTheirSkuAndIntroduceButtonOpensIntroduce() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        RecyclerView rv = premium.findViewById(R.id.rv_premiumactivity_recyclerview);
        waitFor("premium rows", () -> rv.getChildCount() > 0);
        // Exactly three plans are loaded, and the loading text is hidden once they are shown.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, premium.findViewById(R.id.txt_activitypremium_loading).getVisibility());
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("اشتراک سه ماهه", ((TextView) row.findViewById(R.id.txt_premiumrow_title)).getText().toString());
        // The price is compared in its exact localized form, digits and grouping mark included.
        assertEquals("۷۹٬۰۰۰ تومان", ((TextView) row.findViewById(R.id.txt_premiumrow_price)).getText().toString());
        row.findViewById(R.id.ll_premiummrow_linear).performClick();
        Intent buy = shadowOf(premium).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        // The plan row at position 1 passes its sku to BuyActivity under the "id" extra.
        assertEquals("prem90", buy.getStringExtra("id"));
        premium.findViewById(R.id.btn_activitygetpremium_introduce).performClick();
        assertEquals(IntroduceActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlinePremiumClosesWithConnectionError() {
        setOffline();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertTrue(premium.isFinishing());
        // Offline, the screen finishes during setup and explains why with a toast, not a dialog.
        assertEquals(app().getString(R.string.connectionerror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyWithoutValidLoginLeadsToAccount() throws Exception {
        // Without a token, BuyActivity asks for login; "yes" starts AccountActivity and finishes
        // the buy screen.
        BuyActivity buy = buy("prem30");
        assertEquals(app().getString(R.string.gotologinforprem), dialogText(R.id.txt_dialogyesno_message));
        clickInDialog(R.id.txt_dialogyesno_yes);
        open(buy, AccountActivity.class);
        assertTrue(buy.isFinishing());
        // A token the server does not know gets a reply that makes the buy screen finish and open
        // AccountActivity; this depends on a server reply, so the finish is waited for, not
        // asserted at once.
        prefs().edit().putString("token", "unknowntoken").commit();
        BuyActivity stale = buy("prem30");
        waitFor("noaccount reply", stale::isFinishing);
        open(stale, AccountActivity.class);
    }

    @Test
    public void gotBeforeOnLockedContentRegistersThenBuyGetsBillingKeyAndUnpaidFails() throws Exception {
        // Content with isfree "0" is locked, so opening it shows the premium dialog, whose "no"
        // button reads gotbefore and leads to AccountActivity.
        Intent locked = new Intent(app(), ContentActivity.class).putExtra("id", "2").putExtra("title", "علمدار کربلا")
                .putExtra("isfree", "0").putExtra("type", "0");
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, locked).setup().get();
        assertEquals(app().getString(R.string.gotbefore), dialogText(R.id.txt_dialogyesno_no));
        clickInDialog(R.id.txt_dialogyesno_no);
        signUp(open(content, AccountActivity.class), "gotbefore@example.ir");
        // After sign-up, with no purchase queued in IabHelper, the buy ends in buyfailed and the
        // premium flag stays unset.
        assertEquals(app().getString(R.string.buyfailed), outcome(buy("prem30")));
        assertFalse(prefs().getBoolean("ispremium", false));
    }

    @Test
    public void signedInBuyOwnedUnconfirmedAndConfirmedPurchases() throws Exception {
        signUp(Robolectric.buildActivity(AccountActivity.class).setup().get(), "buyer@example.ir");
        // Marking the sku as already owned gives buyedbeforeerror; passing null afterwards clears
        // that state for the next cases.
        IabHelper.ownForTest("prem30");
        assertEquals(app().getString(R.string.buyedbeforeerror), outcome(buy("prem30")));
        IabHelper.ownForTest(null);
        // A purchase whose token the server has not confirmed fails and leaves the user without
        // premium.
        IabHelper.sellNextPurchaseForTest(new Purchase("prem30", "notconfirmed", 1L));
        assertEquals(app().getString(R.string.buyfailed), outcome(buy("prem30")));
        assertFalse(prefs().getBoolean("ispremium", false));
        IabHelper.sellNextPurchaseForTest(new Purchase("prem30", "paid-1", 2L));
        server.marketConfirms("paid-1");
        // The success text and premfinishdate both use today plus 30 days, in ISO yyyy-MM-dd form,
        // for the 30-day sku.
        String until = LocalDate.now().plusDays(30).toString();
        assertEquals("«اشتراک یک ماهه» فعال شد و تا " + until + " اعتبار دارد.\n\n"
                + app().getString(R.string.buytoken) + "paid-1", outcome(buy("prem30")));
        assertTrue(prefs().getBoolean("ispremium", false));
        assertEquals(until, prefs().getString("premfinishdate", ""));
    }
}
