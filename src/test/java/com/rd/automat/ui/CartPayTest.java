/*
 * Drives the shop from the goods page to payment. Two goods are picked, their quantities are
 * changed in the cart, and a payment row and a discount code are chosen. The test then checks the
 * intent for the payment screen, writes the bought goods back to the database and checks each
 * slot's remaining stock. Every wait goes through until, so replies from the server reach the main
 * looper before each check.
 */
package com.rd.automat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.db.GoodsDetailDaoManager;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.ui.pay.OnlineActivity;
import com.rd.automat.widget.NumberDialog;
import com.rd.db.entity.Goods;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The cart and payment page, reached from the goods page, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class CartPayTest extends ShopFlowTest {

    @Test
    public void quantitiesPaymentRowDiscountCodeAndConfirm() throws Exception {
        openGoodsPage(4, 0);
        // Positions 0 and 1 are the bandage roll at 3.50 and the cotton swabs at 4.00, so the cart
        // opens at 7.50.
        select(0, 1);
        click(page().getView(), R.id.btn_confirm);
        until("cart page", () -> page() instanceof OrderPayFragment);
        View cart = page().getView();
        TextView buy = (TextView) cart.findViewById(R.id.btn_confirm);
        assertEquals("确定支付:7.50元", buy.getText().toString());

        ListView goods = (ListView) cart.findViewById(R.id.lv_goods);
        View bandage = goods.getAdapter().getView(0, null, goods);
        bandage.findViewById(R.id.ib_add).performClick();
        // Two adds and one subtract leave the bandage at 2, so the total is 2 × 3.50 + 4.00 =
        // 11.00.
        bandage.findViewById(R.id.ib_add).performClick();
        bandage.findViewById(R.id.ib_sub).performClick();
        assertEquals("2", ((TextView) bandage.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("确定支付:11.00元", buy.getText().toString());

        ListView payments = (ListView) cart.findViewById(R.id.lv_payment);
        assertEquals(2, payments.getAdapter().getCount());
        // Only the row at position 1 is chosen, and the intent later carries payType 3 for it.
        payments.performItemClick(payments.getAdapter().getView(1, null, payments), 1, 1);

        // A wrong discount code shows the app's message; a doctor's number gives the discount.
        click(cart, R.id.ib_discount);
        typeCode("9");
        until("wrong code message", () -> "无效或错误的编码".equals(ShadowToast.getTextOfLatestToast()));
        click(cart, R.id.ib_discount);
        // The code dialog must be open again here, because typeCode types into the latest dialog
        // that is showing.
        assertTrue(dialog() instanceof NumberDialog);
        typeCode("0007");
        // The discount panel hides once the code is accepted, and 11.00 falls to 9.50.
        until("discount", () -> cart.findViewById(R.id.layout_discount).getVisibility() == View.GONE);
        assertEquals("确定支付:9.50元", buy.getText().toString());

        click(cart, R.id.btn_confirm);
        Intent online = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), online.getComponent().getClassName());
        assertEquals(3, online.getIntExtra("payType", 0));
        // Amounts are in fen: 1100 is 2 × 350 + 400, and 950 is the discounted total, with the
        // bandage line carrying 300 next to its original 350.
        assertEquals(1100, online.getIntExtra("totalAmount", 0));
        assertEquals(950, online.getIntExtra("discountedAmount", 0));
        assertTrue(online.getStringExtra("detailListStr"),
                online.getStringExtra("detailListStr").contains("\"gId\":1101,\"gName\":\"Bandage roll\",\"gPrice\":300,"
                        + "\"originalPrice\":350,\"gCount\":2,\"sliderNo\":1"));

        // Paid: each goods takes its quantity from its own slot (5 in each).
        ArrayList<Goods> bought = ShoppingCart.getInstance().getGoodsArrayList();
        ShoppingCart.getInstance().updateDB();
        // Each slot starts with 5, so the bandage slot ends at 5 − 2 = 3 and the swabs slot at 5 −
        // 1 = 4.
        assertEquals(3, (int) new GoodsDetailDaoManager().getListByGid(bought.get(0)).get(0).getSliderStock());
        assertEquals(4, (int) new GoodsDetailDaoManager().getListByGid(bought.get(1)).get(0).getSliderStock());
    }
}
