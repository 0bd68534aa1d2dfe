/*
 * Feeds scanned codes into MainActivity through onReceived and typed codes through the number
 * dialog. It checks the toasts for unknown codes and what known codes load. A pre-order code fills
 * the cart with its goods and quantities and carries its doctor into the payment intent. A typed
 * doctor number opens the cart at that doctor's prices, and a scanned one reloads the goods page
 * with that doctor's goods.
 */
package com.rd.automat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.ui.pay.OnlineActivity;
import com.rd.automat.widget.NumberDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Codes scanned (MainActivity is the scanner's observer) or typed in the code dialogs fill
 * the cart, against the stand-in server.
 */
@RunWith(AppTestRunner.class)
public class PreOrderTest extends ShopFlowTest {

    @Test
    public void scannedPreOrderCodeFillsTheCart() throws Exception {
        openGoodsPage(4, 0);
        MainActivity activity = main.get();
        // An unknown code with the D prefix gets the pre-order message, not the general one.
        activity.onReceived("D9999");
        until("unknown pre-order message", () -> activity.getString(R.string.invalid_code_preorder)
                .equals(ShadowToast.getTextOfLatestToast()));

        activity.onReceived("D2001");
        // The cart is counted only once both pre-order lines are loaded and no dialog is showing.
        until("pre-order cart", () -> page() instanceof PreOrderFragment && dialog() == null
                && ((ListView) page().getView().findViewById(R.id.lv_goods)).getAdapter().getCount() == 2);
        View cart = page().getView();
        ListView goods = (ListView) cart.findViewById(R.id.lv_goods);
        assertEquals("Bandage roll", text(goods.getAdapter().getView(0, null, goods), R.id.tv_name));
        assertEquals("2", text(goods.getAdapter().getView(0, null, goods), R.id.tv_number));
        assertEquals("Medical tape", text(goods.getAdapter().getView(1, null, goods), R.id.tv_name));
        assertEquals("1", text(goods.getAdapter().getView(1, null, goods), R.id.tv_number));
        // 2 × 3.50 for the bandage plus 3.00 for the tape gives 10.00.
        assertEquals("确定支付:10.00元", text(cart, R.id.btn_confirm));

        click(cart, R.id.btn_confirm);
        Intent online = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), online.getComponent().getClassName());
        // The pre-order's doctor 7 and its total of 1000 fen reach the payment intent.
        assertEquals(7, online.getIntExtra("doctorId", 0));
        assertEquals(1000, online.getIntExtra("discountedAmount", 0));
    }

    @Test
    public void doctorCodesTypedOrScanned() throws Exception {
        // Shopping type 3 is stored, so confirming on the goods page asks for a doctor's number.
        openGoodsPage(4, 3);
        MainActivity activity = main.get();
        // An unknown code without the D prefix gets the general invalid-code message.
        activity.onReceived("5555");
        until("unknown doctor message", () -> activity.getString(R.string.invalid_code)
                .equals(ShadowToast.getTextOfLatestToast()));

        // Shopping type 3 asks for a doctor's number before the cart.
        select(3);
        click(page().getView(), R.id.btn_confirm);
        assertTrue(dialog() instanceof NumberDialog);
        // Confirming with no digits shows a prompt toast and does not open the cart, so confirm is
        // tapped again before the real number is typed.
        typeCode("");
        assertEquals("请输入有效的编码", ShadowToast.getTextOfLatestToast());
        click(page().getView(), R.id.btn_confirm);
        typeCode("0008");
        until("cart page", () -> page() instanceof OrderPayFragment);
        // At doctor 0008's price, the goods at position 3 come to 4.50.
        assertEquals("确定支付:4.50元", text(page().getView(), R.id.btn_confirm));

        // Back on the goods page, a scanned doctor code shows that doctor's goods at their prices.
        click(page().getView(), R.id.button_back);
        until("goods page", () -> page() instanceof HomeFragmentNew && dialog() == null);
        // The doctor's goods replace the usual pages: one page of 3 goods, the second priced at
        // 3.50.
        activity.onReceived("1001");
        until("doctor's goods", () -> activity.getString(R.string.scan_success).equals(ShadowToast.getTextOfLatestToast())
                && ((ViewGroup) page().getView().findViewById(R.id.viewpager)).getChildCount() == 1);
        GridView grid = (GridView) ((ViewGroup) page().getView().findViewById(R.id.viewpager)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("¥3.50", text(grid.getAdapter().getView(1, null, grid), R.id.tv_price));
    }

    /**
     * Reads the text of the view with this id under root, and throws if the view is missing or is
     * not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
