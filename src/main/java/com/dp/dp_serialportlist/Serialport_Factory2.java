/*
 * Second singleton front end for a serial-port printer, which handles replies in a static method
 * instead of an internal handler. OpenPort attaches a SerialDataReceiver2 to PrinterSession2.
 * handleReceivedData takes received bytes, notifies the callback, posts a BACKDATA message to the
 * caller's handler, marks the link as connected, finishes an armed paper check and forwards
 * awaited replies to PrinterSession2. Connection_status, Check_Paper and Check_Paper2 set flags,
 * write to the port, sleep, then return whatever handleReceivedData stored in the meantime. The
 * print and label methods mirror Serialport_Factory but go through PrinterSession2.
 */
package com.dp.dp_serialportlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dp.dp_serialportlist.protocol.CommandBuilder;
import com.dp.dp_serialportlist.protocol.PrinterSession2;
import com.dp.dp_serialportlist.protocol.ReceivedData;
import com.dp.escpos.PrinterCommands;
import com.dp.printer.util.MessageUtil;
import com.szzk.serialport.SerialPortFinder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Random;

public class Serialport_Factory2
{
  /**
   * Message code for the raw reply strings sent to the caller's handler.
   */
  public static final int BACKDATA = 38;
  /**
   * One finder shared by every instance, used only to list serial devices.
   */
  private static SerialPortFinder deviceList = new SerialPortFinder();
  private static volatile Serialport_Factory2 instance;
  private Context context;
  /**
   * Replaced by each OpenPort call and null before the first one, so writing methods need an
   * opened port.
   */
  static SerialDataReceiver2 port;
  /**
   * Supplied by getSerialport_Factory; while it is null, no BACKDATA message is posted.
   */
  static Handler handler = null;
  static OnComDataBack callback = null;
  static boolean paperChecking = false;
  static boolean paperState = false;
  /**
   * Set to true by handleReceivedData for any reply; Connection_status clears it and then reads it
   * back.
   */
  static boolean connected = false;

  public Serialport_Factory2(Context ctx)
  {
    this.context = ctx;
    // nextInt(50) yields 0 to 49, so the session id falls between 1 and 50 inclusive.
    PrinterSession2.sessionId = new Random().nextInt(50) + 1;
  }

  /**
   * Same choice as Serialport_Factory.Align: null gives left, "3" gives right, "2" gives NB, and
   * any other string gives center.
   */
  public static byte[] Align(String styel)
  {
    byte[] left = new byte[] { 27, 97, 0 };
    byte[] center = new byte[] { 27, 97, 1 };
    byte[] right = new byte[] {};
    byte[] NB = new byte[] {};
    byte[] send = new byte[] {};
    if (styel != null) {
      if (styel.equals("3"))
      {
        send = right;
      }
      else if (styel.equals("2")) {
        send = NB;
      }
      else
        send = center;
    }
    else {
      send = left;
    }
    return send;
  }

  /**
   * Makes the same choice as Align but writes the chosen array to port, so it needs an opened
   * port.
   */
  public static void Align_Type(String styel)
  {
    byte[] left = new byte[] { 27, 97, 0 };
    byte[] center = new byte[] { 27, 97, 1 };
    byte[] right = new byte[] {};
    byte[] NB = new byte[] {};
    byte[] send = new byte[] {};
    if (styel != null) {
      if (styel.equals("3"))
      {
        send = right;
      }
      else if (styel.equals("2")) {
        send = NB;
      }
      else
        send = center;
    }
    else {
      send = left;
    }
    port.write(send);
  }

  // 处理串口回传的数据
  static void handleReceivedData(Serialport_Factory2 factory, ReceivedData data)
  {
    // The callback and the paper check see this text; the handler instead gets a separate decoding
    // of the raw bytes.
    String readMessage = CommandBuilder.toText(data.bytes);
    if (callback != null) {
      OnComDataBack backCallback = callback;
      backCallback.onComDataBack(readMessage);
    }
    if (handler != null) {
      String backData;
      try {
        // If decoding throws UnsupportedEncodingException, the fallback string is used, so the
        // BACKDATA message is still posted.
        backData = new String(data.bytes, "");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        backData = "";
      }
      Message msgs = new Message();
      msgs.what = BACKDATA;
      msgs.getData().putString("backdata", backData);
      handler.sendMessage(msgs);
    }
    // Any reply, whatever its content, counts as a connection for Connection_status.
    connected = true;

    if (paperChecking) {// 缺纸状态检查
      // Paper counts as present only when none of the four marker substrings occurs; a reply that
      // contains "72" sets false. No message is sent here, so callers read paperState.
      if (readMessage.indexOf("") < 0 && readMessage.indexOf("") < 0 && readMessage.indexOf("50") < 0 && readMessage.indexOf("72") < 0) {
        paperState = true;
      } else {
        paperState = false;
      }
      paperChecking = false;
    }

    if (PrinterSession2.pendingRead) {
      PrinterSession2.pendingRead = false;
      // The text is rebuilt over the whole array and cut to the 23 characters before the first "
      // 00". If " 00" starts at index 40, indices 17 to 39 are kept.
      String reply = CommandBuilder.toTextRange(data.bytes, 0, data.bytes.length);
      if (reply.indexOf(" 00") >= 23) {
        reply = reply.substring(reply.indexOf(" 00") - 23, reply.indexOf(" 00"));
      }
      PrinterSession2.processReply(reply, port);
    }
  }

  /**
   * handler is replaced on every call, before the lock is taken, so the latest caller receives
   * BACKDATA; the Context only matters when the instance is first created.
   */
  public static Serialport_Factory2 getSerialport_Factory(Context ctx, Handler hander) {
    handler = hander;
    synchronized (Serialport_Factory2.class) {
      if (instance == null) {
        instance = new Serialport_Factory2(ctx);
      }
    }
    return instance;
  }

  public static void setonComDataBack(OnComDataBack backCallback)
  {
    callback = backCallback;
  }

  /**
   * Opens /dev/portpath at the parsed baud rate, resets PrinterSession2.lastResult to -1 and
   * attaches the port, then returns port.isOpen(). Caught failures show a message and return
   * false, but a non-numeric baudrate throws NumberFormatException, which none of these catch
   * clauses handles.
   */
  public boolean OpenPort(String portpath, String baudrate)
  {
    boolean conn = false;
    try {
      // port is replaced before open is tried, so after a failed call isConnection reports the
      // state of this new receiver.
      port = new SerialDataReceiver2(this);
      port.open("/dev/" + portpath);
      port.setBaudRate(Integer.parseInt(baudrate));
      port.initialize();
      conn = port.isOpen();
      PrinterSession2.lastResult = -1;
      PrinterSession2.attach(port);
    }
    catch (SecurityException e)
    {
      MessageUtil.show(this.context, "打开串口失败:没有串口读/写权限!");
    } catch (IOException e) {
      MessageUtil.show(this.context, "");
    } catch (InvalidParameterException e) {
      MessageUtil.show(this.context, "");
    }
    catch (UnsatisfiedLinkError e) {
      MessageUtil.show(this.context, "请导入libszzkserialport.so文件");
    }
    return conn;
  }

  public boolean isConnection()
  {
    // Returns false when OpenPort has never been called.
    return port == null ? false : port.isOpen();
  }

  public void PrintTestPage()
  {
    byte[] temp = new byte[0]; port.write(temp);
  }

  public void PrintText( String text, int textsize, int style, int marginleft)
  {
    // Text, barcode, QR and bitmap output goes through PrinterSession2.send instead of a direct
    // write.
    PrinterSession2.send(PrinterCommands.encodeText(text, textsize, style, marginleft), port);
  }

  public void PrintTextImage(String text, int textsize, int style, int marginleft)
  {
    PrinterSession2.send(PrinterCommands.encodeFile(text, textsize, style, marginleft), port);
  }

  public void PrintBarcode(String text, int bcstyle, int height, int weight, int hrpstyle, int align)
  {
    PrinterSession2.send(PrinterCommands.encodeBarcode(text, bcstyle, height, weight, hrpstyle, align), port);
  }

  public void PrintQR(String text, int align)
  {
    // This overload passes 2 as the third encodeQrCode argument; the three-argument form takes
    // that value from dun.
    PrinterSession2.send(PrinterCommands.encodeQrCode(text, align, 2), port);
  }

  public void PrintQR(String text, int align, int dun)
  {
    PrinterSession2.send(PrinterCommands.encodeQrCode(text, align, dun), port);
  }

  public void PrintImage(Bitmap image, int allign) {
    PrinterSession2.send(PrinterCommands.encodeBitmap(image, allign, 0), port);
  }

  public void PrintPicture(Bitmap image, int allign, int imgstyle) {
    PrinterSession2.send(PrinterCommands.encodeBitmapMode(image, allign, 0, imgstyle), port);
  }

  public void PrintViewImage(View view, int allign, int imgstyle) {
    PrinterSession2.send(PrinterCommands.encodeView(view, allign, imgstyle), port);
  }

  public void PrintImage(Bitmap image, int allign, int width, int height) {
    PrinterSession2.send(PrinterCommands.encodeBitmapAligned(image, allign, width, height), port);
  }

  public void PrintBlankLine()
  {
    // Blank lines and column rows below are written straight to the port, without PrinterSession2.
    byte[] temp = PrinterCommands.lineFeed(); port.write(temp);
  }

  public void PaperCut()
  {
    byte[] temp = new byte[0]; port.write(temp);
  }

  public void PaperAllCut()
  {
    byte[] temp = new byte[0]; port.write(temp);
  }

  public void Printcolumncontent(String title, int titlesize, String title2, int title2size, String title3, int title3size, String title4, int title4size)
  {
    byte[] temp = PrinterCommands.encodeFields(title, titlesize, title2, title2size, title3, title3size, title4, title4size); port.write(temp);
  }

  public void Printcolumncontent(String title, int titlesize, String title2, int title2size, String title3, int title3size, String title4, int title4size, int style)
  {
    byte[] temp = PrinterCommands.encodeFieldsPadded(title, titlesize, title2, title2size, title3, title3size, title4, title4size, style); port.write(temp);
  }

  public void Disconnect()
  {
    if (port != null) port.close();
  }

  /**
   * Blocking check: it waits 300 ms, arms paperChecking, writes, waits 300 ms and returns
   * paperState. paperState is not reset first, so if no reply arrives in time, the result of the
   * previous check is returned.
   */
  public boolean Check_Paper() {
    try
    {
      new Thread(); Thread.sleep(300);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    paperChecking = true;
    byte[] temp = new byte[0]; port.write(temp);
    try {
      new Thread(); Thread.sleep(300);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    return paperState;
  }

  /**
   * Follows the same steps as Check_Paper, with the same carry-over of an old paperState when no
   * reply arrives.
   */
  public boolean Check_Paper2() {
    try {
      new Thread(); Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    paperChecking = true;
    byte[] temp = new byte[0]; port.write(temp);
    try {
      new Thread(); Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return paperState;
  }

  /**
   * Returns whether handleReceivedData ran during the second 300 ms wait after the write. Clearing
   * paperChecking first keeps this reply from being judged as a paper reply, and clearing
   * connected makes only a new reply count.
   */
  public boolean Connection_status() {
    try
    {
      new Thread(); Thread.sleep(300);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    paperChecking = false;
    connected = false;
    byte[] temp = new byte[0]; port.write(temp);
    try {
      new Thread(); Thread.sleep(300);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    return connected;
  }

  public void Sendbyte(byte[] sendbyte) {
    // Writes nothing while no port is open.
    if (isConnection()) {
      port.write(sendbyte);
    }
  }

  public void LableViewImage(int x, int y, int size, View view)
  {
    // Label elements go through PrinterSession2.sendQueued, while LabelBegin and Labelend write
    // straight to the port.
    PrinterSession2.sendQueued(CommandBuilder.labelViewImage(x, y, size, view), port);
  }

  public void LabelBegin(int paperwidth, int paperheight)
  {
    // The first two arguments and the last one are fixed at 0; only the width and height come from
    // the caller.
    byte[] begin = CommandBuilder.labelBegin(0, 0, paperwidth, paperheight, 0);
    port.write(begin);
  }

  public void LabelQRCode(int x, int y, int errorlevel, int scale, String data)
  {
    PrinterSession2.sendQueued(CommandBuilder.labelQrCode(x, y, errorlevel, scale, 0, data), port);
  }

  public void LabelQRCode(int x, int y, int size, String data)
  {
    // This overload fixes errorlevel at 5 and passes size as the scale.
    PrinterSession2.sendQueued(CommandBuilder.labelQrCode(x, y, 5, size, 0, data), port);
  }

  public void Labelend()
  {
    byte[] start = CommandBuilder.labelEnd();
    port.write(start);
  }

  public void LableBarcode(int start_x, int start_y, int barcolor, int size_h, int size_w, int zoom, String data)
  {
    PrinterSession2.sendQueued(CommandBuilder.labelBarcode(start_x, start_y, barcolor, size_h, size_w, zoom, data), port);
  }

  public void LableBarcode(int start_x, int start_y, int size_h, int size_w, int zoom, String data)
  {
    // This overload fixes barcolor at 12.
    PrinterSession2.sendQueued(CommandBuilder.labelBarcode(start_x, start_y, 12, size_h, size_w, zoom, data), port);
  }

  public void LableText(int start_x, int start_y, int font, int multi_h, int multi_w, String textcontent)
  {
    PrinterSession2.sendQueued(CommandBuilder.labelText(start_x, start_y, font, multi_h, multi_w, textcontent), port);
  }

  public void LableText(int start_x, int start_y, int font_w, int font_h, String textcontent)
  {
    PrinterSession2.sendQueued(CommandBuilder.labelTextLine(start_x, start_y, font_w, font_h, textcontent), port);
  }

  public void LableTextImage(int start_x, int start_y, int font_w, int font_h, String textcontent)
  {
    PrinterSession2.sendQueued(CommandBuilder.labelTextImage(start_x, start_y, font_w, font_h, textcontent), port);
  }

  public void LableImage(int start_x, int start_y, int size, Bitmap bm)
  {
    PrinterSession2.sendQueued(CommandBuilder.labelImage(start_x, start_y, size, bm), port);
  }

  /**
   * Has the same effect as Disconnect; port keeps its reference, so isConnection afterwards
   * depends on port.isOpen().
   */
  public void ClosePort()
  {
    if (port != null)
      port.close();
  }

  /**
   * OpenPort prefixes its argument with /dev/, so the name it receives must be relative to /dev.
   */
  public String[] getAllDevices()
  {
    return deviceList.getAllDevices();
  }

  public String[] getAllDevicesPath()
  {
    return deviceList.getAllDevicesPath();
  }
}
