/*
 * Checks the goods page: fifteen goods split over two grid pages, the texts of one cell, and the
 * cart badge and total after a tap. It also checks the detail dialog. It then quits the server and
 * checks that a description fetched earlier still shows after the page reloads.
 */
package com.rd.automat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.widget.GoodsDetailDialog;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The goods page MainActivity opens, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class GoodsBrowseTest extends ShopFlowTest {

    @Test
    public void goodsPagesSelectionBadgeAndDetail() throws Exception {
        openGoodsPage(4, 0);
        View home = page().getView();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        // The first page holds 12 goods and the remaining 3 form a second page, giving 2 pages.
        assertEquals(2, pager.getAdapter().getCount());
        GridView first = (GridView) pager.getChildAt(0);
        assertEquals(12, first.getAdapter().getCount());
        assertEquals(3, ((GridView) pager.getChildAt(1)).getAdapter().getCount());
        View cell = first.getAdapter().getView(1, null, first);
        // The label of the detail button is removed, so only the name and the price are compared.
        assertEquals("Cotton swabs|¥4.00|", texts(cell).replace("详情|", ""));

        first.performItemClick(cell, 1, 1);
        // The cart badge counts one goods; the total is its price.
        assertTrue(texts(home), texts(home).contains("|1|商品共计：4.00 元|"));

        View detail = first.getAdapter().getView(0, null, first).findViewById(R.id.btn_detail);
        detail.performClick();
        until("detail dialog", () -> dialog() instanceof GoodsDetailDialog);
        assertEquals("Bandage roll, 350 fen; slot 1.|", texts(dialog().getWindow().getDecorView()));
        dialog().dismiss();

        // Back on the goods page (reloaded from the server), a description once fetched is shown
        // from the app's cache even when the server no longer answers.
        click(home, R.id.button_back);
        // The transaction from the back click runs first, and tapAdPage then leaves the ad page if
        // one came up.
        idle();
        tapAdPage();
        // A view other than home shows the page was rebuilt, not just shown again.
        until("goods page reloaded", () -> page() instanceof HomeFragmentNew && page().getView() != home
                && dialog() == null);
        server.type("quit");
        // Polls up to 100 × 20 ms, about 2 s, until connections to the port are refused.
        for (int i = 0; i < 100 && !refuses(server.port()); i++) {
            Thread.sleep(20);
        }
        GridView reloaded = (GridView) ((ViewPager) page().getView().findViewById(R.id.viewpager)).getChildAt(0);
        reloaded.getAdapter().getView(0, null, reloaded).findViewById(R.id.btn_detail).performClick();
        until("cached detail dialog", () -> dialog() instanceof GoodsDetailDialog);
        assertEquals("Bandage roll, 350 fen; slot 1.|", texts(dialog().getWindow().getDecorView()));
    }

    /**
     * Returns true when a connection to the local port fails for any reason; a connection that
     * opens is closed at once by try-with-resources.
     */
    private static boolean refuses(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
