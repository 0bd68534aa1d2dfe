/*
 * Covers the QR payment page opened from the cart. A paid order leads to the pickup screen chosen
 * by machine type, an unpaid one times out back to the ad page, and a payment made while the page
 * was stopped is found once it resumes. Each test builds the payment intent through payFromCart
 * and starts OnlineActivity with it. It then drives the server with typed commands and waits for
 * their log lines, while advance moves time on Robolectric's clock.
 */
package com.rd.automat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.global.Constans;
import com.rd.automat.ui.pay.OnlineActivity;
import com.rd.automat.ui.pickup.PickupIIActivity;
import com.rd.automat.ui.pickup.PickupIVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The QR payment page opened from the cart, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class OnlinePayTest extends ShopFlowTest {

    @Test
    public void paidOrderOpensThePickupScreenOfTheMachineType() throws Exception {
        Intent pay = payFromCart();
        // One intent is used for two orders. Under machine type 4 from openGoodsPage the pickup
        // screen is PickupIVActivity, and after the switch to 2 the second order, ending 0002,
        // opens PickupIIActivity.
        assertEquals(PickupIVActivity.class.getName(), payAndPickup(pay, "0001"));
        Constans.MachineType = 2;
        assertEquals(PickupIIActivity.class.getName(), payAndPickup(pay, "0002"));
    }

    @Test
    public void unpaidOrderTimesOutToTheAdPage() throws Exception {
        Intent pay = payFromCart();
        ActivityController<OnlineActivity> online = showQrCode(pay);
        // At 119 s the page is still open and at 121 s it is finishing, so its timeout falls
        // between the two.
        advance(119_000);
        assertFalse(online.get().isFinishing());
        advance(2_000);
        assertTrue(online.get().isFinishing());
        online.pause().stop().destroy();
        // With the payment page gone, MainActivity comes back to the front and shows the ad page.
        main.restart().resume();
        idle();
        assertTrue(String.valueOf(page()), page() instanceof ADFragment);
    }

    @Test
    public void paymentMadeWhileThePageWasStoppedIsFoundOnResume() throws Exception {
        ActivityController<OnlineActivity> online = showQrCode(payFromCart());
        // The order is paid while the page is stopped and the clock moves 10 s, so the payment can
        // only be noticed after resume.
        online.pause().stop();
        advance(10_000);
        server.type("paid");
        assertNotNull(server.waitFor("0001 paid", 5000));
        online.restart().start().resume();
        until("pickup screen", () -> shadowOf(online.get()).peekNextStartedActivity() != null);
        assertEquals(PickupIVActivity.class.getName(),
                shadowOf(online.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the goods page (ads stored as the splash screen does), one goods to the payment page. */
    private Intent payFromCart() throws Exception {
        openGoodsPage(4, 0);
        main.get().getADFromNet();
        // getADFromNet is called by hand because the splash screen is skipped, and the ads must be
        // stored before the order is placed.
        until("ads stored", () -> main.get().getTopAds() != null && !main.get().getTopAds().isEmpty());
        // Only the bandage roll at 350 fen is picked, which matches the one-line, 350 fen order
        // awaited in payAndPickup.
        select(0);
        click(page().getView(), R.id.btn_confirm);
        until("cart page", () -> page() instanceof OrderPayFragment);
        // The first confirm opens the cart and the second opens the payment page.
        click(page().getView(), R.id.btn_confirm);
        Intent pay = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), pay.getComponent().getClassName());
        // MainActivity is stopped, as it would be behind the payment page.
        main.pause().stop();
        return pay;
    }

    private ActivityController<OnlineActivity> showQrCode(Intent pay) throws Exception {
        // setup takes the page through create, start and resume, and the wait below lets the order
        // request complete until the QR image is set.
        ActivityController<OnlineActivity> online = Robolectric.buildActivity(OnlineActivity.class, pay).setup();
        ImageView qr = (ImageView) online.get().findViewById(R.id.iv_qrcode);
        until("QR code", () -> qr.getDrawable() != null);
        return online;
    }

    /** The class of the screen opened once the stand-in marks the new order (number ending orderEnd) paid. */
    private String payAndPickup(Intent pay, String orderEnd) throws Exception {
        ActivityController<OnlineActivity> online = showQrCode(pay);
        // The log line confirms the order reached the server with one 350 fen line before it is
        // marked paid.
        assertNotNull(server.waitFor(orderEnd + " created: 350 fen, 1 line(s)", 5000));
        server.type("paid");
        assertNotNull(server.waitFor(orderEnd + " paid", 5000));
        // Moves the clock 10 s so the page's timed work after payment falls due.
        advance(10_000);
        until("pickup screen", () -> shadowOf(online.get()).peekNextStartedActivity() != null);
        // The page finishes itself once it has opened the pickup screen.
        assertTrue(online.get().isFinishing());
        online.pause().stop().destroy();
        // The peek inside until leaves the started intent in the queue, so it is read here.
        return shadowOf(online.get()).getNextStartedActivity().getComponent().getClassName();
    }
}
