package ir.prinorel.rozekhoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ir.prinorel.rozekhoon.AppTest;
import ir.prinorel.rozekhoon.R;
import ir.prinorel.rozekhoon.util.IabHelper;
import ir.prinorel.rozekhoon.util.Purchase;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UserprimiumsActivityTest extends AppTest {

    @Test
    public void withoutPurchasesNothingBoxLinksToPremium() throws Exception {
        UserprimiumsActivity premiums = Robolectric.buildActivity(UserprimiumsActivity.class).setup().get();
        View nothing = premiums.findViewById(R.id.ll_activityuserpremiums_nothin);
        waitFor("nothing box", () -> nothing.getVisibility() == View.VISIBLE);
        premiums.findViewById(R.id.txt_activityuserpremiums_buypremium).performClick();
        open(premiums, PremiumActivity.class);
        assertTrue(premiums.isFinishing());
    }

    @Test
    public void confirmedPurchaseIsListed() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.txt_activitylogin_wantregister).performClick();
        int[] ids = {R.id.edt_activitylogin_name, R.id.edt_activitylogin_email, R.id.edt_activitylogin_password, R.id.edt_activitylogin_passwordrepeat};
        String[] values = {"Reza", "owner@example.ir", "secret1", "secret1"};
        for (int i = 0; i < ids.length; i++) ((EditText) account.findViewById(ids[i])).setText(values[i]);
        account.findViewById(R.id.btn_activitylogin_register).performClick();
        waitFor("registered", account::isFinishing);
        IabHelper.sellNextPurchaseForTest(new Purchase("prem90", "paid-2", 1L));
        server.marketConfirms("paid-2");
        Robolectric.buildActivity(BuyActivity.class, new Intent(app(), BuyActivity.class).putExtra("id", "prem90")).setup();
        waitFor("purchase confirmed", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialogyesno_message) != null);
        assertTrue(dialogText(R.id.txt_dialogyesno_message).endsWith("paid-2"));
        UserprimiumsActivity premiums = Robolectric.buildActivity(UserprimiumsActivity.class).setup().get();
        waitFor("bought packages", () -> !text(premiums, R.id.txt_activityuserpremiums_buyeddata).isEmpty());
        LocalDate today = LocalDate.now();
        assertEquals("اشتراک سه ماهه\nاز " + today + " تا " + today.plusDays(90),
                text(premiums, R.id.txt_activityuserpremiums_buyeddata).trim());
        assertEquals(View.GONE, premiums.findViewById(R.id.ll_activityuserpremiums_nothin).getVisibility());
    }
}
