/*
 * Prints the shopping receipt of the current ShoppingCart on a CSNPOS printer. The receipt has a
 * header with machine number, order number and date, a name line and a price line per goods, the
 * total, the payment type and any ticket text. When invoices are switched on and a QR text is
 * given, it adds a QR code, then feeds and cuts. The results of the printer calls are folded
 * together with Math.min, so one negative result marks the whole copy as failed.
 * ResultCodeToString turns the return value into the message to show.
 */
package com.rd.automat.serialport.printer;

import android.content.Context;

import com.csnprintersdk.csnio.CSNPOS;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Goods;

import java.util.ArrayList;
import java.util.Date;

/**
 * 描述：PickupIVActivity 所用打印机的购物凭证，内容同 Printer.print
 */
public class Prints {

    /** Copies printed per order. */
    public static int nPrintCount = 1;

    /**
     * Both codes are negative, so they can't be confused with a copy count, which is 0 or more.
     */
    public static final int RESULT_NOT_OPENED = -1;
    public static final int RESULT_WRITE_FAILED = -2;

    /**
     * Prints nCount copies of the receipt of the cart; gives the number of copies printed, or a
     * negative code for ResultCodeToString.
     */
    public static int PrintTicket(Context context, CSNPOS pos, int nCount, String orderNo, String createTime,
                                  String payType, String qr) {
        // Checked before any write, so a closed port gives RESULT_NOT_OPENED rather than a write
        // failure.
        if (pos == null || pos.GetIO() == null || !pos.GetIO().IsOpened()) {
            return RESULT_NOT_OPENED;
        }
        // A missing creation time is replaced by the current time, formatted with
        // Constans.SDF_DATE.
        if (createTime == null) {
            createTime = Constans.SDF_DATE.format(new Date());
        }
        ShoppingCart sc = ShoppingCart.getInstance();
        ArrayList<Goods> list = sc.getGoodsArrayList();
        String line = "================================";
        for (int n = 0; n < nCount; n++) {
            // r only ever goes down, so a negative result from any call in this copy survives to
            // the check at its end.
            int r = pos.PrintText("购物凭证", 1, 2);
            r = Math.min(r, pos.PrintText("机器编号：" + Constans.MID, 0, 1));
            r = Math.min(r, pos.PrintText("订单编号：" + orderNo, 0, 1));
            r = Math.min(r, pos.PrintText("创建日期：" + createTime, 0, 1));
            r = Math.min(r, pos.PrintText(line, 0, 1));
            for (Goods g : list) {
                // The discounted price is used when the cart's doctor id is above 0, else the list
                // price; line total is price times getbNum, both passed through Utils.changeF2Y.
                int price = sc.getDoctorId() > 0 ? g.getDiscountedPrice().intValue() : g.getPrice().intValue();
                r = Math.min(r, pos.PrintText(g.getGoodsName(), 0, 1));
                r = Math.min(r, pos.PrintText(Utils.changeF2Y(price) + " x " + g.getbNum() + " = "
                        + Utils.changeF2Y(price * g.getbNum()), 2, 1));
            }
            r = Math.min(r, pos.PrintText(line, 0, 1));
            r = Math.min(r, pos.PrintText("总金额：" + Utils.changeF2Y(sc.getAmount()) + "元", 0, 1));
            r = Math.min(r, pos.PrintText("支付方式：" + payType, 0, 1));
            if (Constans.ticketContent != null) {
                // Ticket text is split on the two characters "/n", and each piece is printed as
                // its own line.
                for (String s : Constans.ticketContent.split("/n")) {
                    r = Math.min(r, pos.PrintText(s, 0, 1));
                }
            }
            if (Constans.SWITCH_INVOICE == 1 && qr != null) {
                r = Math.min(r, pos.PrintText("若需发票，请扫描下面二维码填写开票资料", 0, 1));
                r = Math.min(r, pos.PrintQRCode(qr, 8, 1));
            }
            r = Math.min(r, pos.FeedLine(3));
            r = Math.min(r, pos.CutPaper());
            // A failed copy stops the run, and the copies already printed are not reported.
            if (r < 0) {
                return RESULT_WRITE_FAILED;
            }
        }
        return nCount;
    }

    public static String ResultCodeToString(int code) {
        switch (code) {
            case RESULT_NOT_OPENED:
                return "打印机串口未打开";
            case RESULT_WRITE_FAILED:
                return "写入打印机失败";
            default:
                // Any other code is shown as a copy count, e.g. 2 gives "2张".
                return code + "张";
        }
    }
}
