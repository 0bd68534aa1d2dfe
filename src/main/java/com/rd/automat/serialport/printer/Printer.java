/*
 * Drives a receipt printer on serial port ttyS2 at 9600 baud and prints a purchase receipt built
 * from the shared ShoppingCart. Callers must run init before print, because init opens the port
 * once and caches the cart. print writes a header with the machine and order numbers, one block
 * per item, the cart total, the payment type, optional ticket text and an optional invoice QR
 * code, then cuts the paper. The observer list works like the one in Driveboard.
 */
package com.rd.automat.serialport.printer;

import android.util.Log;

import com.dp.dp_serialportlist.Serialport_Factory;
import com.rd.automat.global.Constans;
import com.rd.automat.global.RDApp;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.utils.Utils;
import com.rd.db.entity.Goods;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 描述：打印机工具类
 */
public class Printer implements PrinterObserverable {

    private static final String TAG = "Printer";
    /** 单例 */
    private static Printer mInstance;
    /**
     * Static and assigned only in init; print dereferences it without a check, so it fails if init
     * has not run.
     */
    private static Serialport_Factory sf = null;

    private ShoppingCart sc;

    public static Printer getInstance() {
        if (mInstance == null) {
            mInstance = new Printer();
        }
        return mInstance;
    }

    private Printer() {

    }

    private List<PrinterObserver> list = new ArrayList<PrinterObserver>();

    public void init() {
        // The port is opened only once, but sc is fetched again on every call to init.
        if (sf == null) {
            sf = Serialport_Factory.getSerialport_Factory(RDApp.getInstance());
            boolean isOK = sf.OpenPort("ttyS2", "9600");
            Log.i(TAG, "OpenPort:" + isOK);
        }
        sc = ShoppingCart.getInstance();
    }

    public void print(String orderNo, String createTime, String payType, String url) {
        Log.d(TAG,"print start");
        String line = "================================";
        // Horizontal offsets of the four receipt columns (name, unit price, quantity, amount),
        // passed to Printcolumncontent for the header row and for every item row.
        int interval1 = 0;
        int interval2 = 110;
        int interval3 = 210;
        int interval4 = 270;

        sf.PrintText("\r\n购物凭证", 2, 2, 20);
        sf.PrintText("机器编号：" + Constans.MID, 1, 1, 20);
        sf.PrintText("订单编号：" + orderNo , 1, 1, 20);
        // A null creation time is replaced by the current time, formatted with Constans.SDF_DATE.
        if (createTime == null) {
            createTime = Constans.SDF_DATE.format(new Date());
        }
        sf.PrintText("创建日期：" + createTime, 1, 1, 20);
        sf.PrintText(line, 1, 1, 20);
        sf.Printcolumncontent("商品名称", interval1, "单价(元)", interval2, "数量", interval3, "金额(元)",
                interval4);
        ArrayList<Goods> list = sc.getGoodsArrayList();
        // A doctor id above zero selects discounted prices for every item. ADFragment.onResume
        // sets it to -1, so regular prices are used unless a positive id is set later.
        if (sc.getDoctorId() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Goods g = list.get(i);
                sf.PrintText(g.getGoodsName(), 1, 1, 20);
                // The line amount is the integer unit price times bNum, taken before conversion:
                // for example, 250 and 3 give 750, which is then passed to Utils.changeF2Y.
                sf.Printcolumncontent("", interval1, Utils.changeF2Y(g.getDiscountedPrice().intValue()), interval2,
                        g.getbNum() + "", interval3, Utils.changeF2Y(g.getDiscountedPrice().intValue() * g.getbNum()),
                        interval4);
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                Goods g = list.get(i);
                sf.PrintText(g.getGoodsName(), 1, 1, 20);
                sf.Printcolumncontent("", interval1, Utils.changeF2Y(g.getPrice().intValue()), interval2,
                        g.getbNum() + "", interval3, Utils.changeF2Y(g.getPrice().intValue() * g.getbNum()),
                        interval4);
            }
        }
        sf.PrintText(line, 1, 1, 20);
        // The total comes from the cart's own amount and is not summed from the lines printed
        // above.
        sf.PrintText("总金额：" + Utils.changeF2Y(sc.getAmount()) + "元", 1, 1, 20);
        sf.PrintText("支付方式：" + payType, 1, 1, 20);
        if (Constans.ticketContent != null) {
            // Splits on the two-character text "/n", so "a/nb" prints the lines "a" and "b".
            String[] strList = Constans.ticketContent.split("/n");
            if(strList != null && strList.length > 0){
                for (String s : strList) {
                    sf.PrintText(s, 1, 1, 20);
                }
            }
        }
        sf.PrintText("", 1, 1, 30);
        // The QR code is printed only when SWITCH_INVOICE is 1 and a URL was supplied.
        if (Constans.SWITCH_INVOICE == 1 && url != null) {
            sf.PrintText("若需发票，请扫描下面二维码填写开票资料", 1, 1, 20);
            sf.PrintQR(url, 8, 2);
            sf.PrintText("", 1, 1, 30);
        }
        sf.PrintText("", 1, 1, 10);
        sf.PrintText("", 1, 1, 10);

        // The cut comes after the blank lines, which feed the printed text out before the paper is
        // cut.
        sf.PaperCut();
    }

    private void handleScanResult() {
        notifyObserver();
    }

    @Override
    public void registerObserver(PrinterObserver o) {

        // Duplicates are allowed, and removal drops only the first match.
        list.add(o);
    }

    @Override
    public void removeObserver(PrinterObserver o) {
        if (!list.isEmpty())
            list.remove(o);
    }

    @Override
    public void notifyObserver() {
        for (int i = 0; i < list.size(); i++) {
            PrinterObserver driveboardObserver = list.get(i);
            driveboardObserver.onReceived("");
        }
    }
}
