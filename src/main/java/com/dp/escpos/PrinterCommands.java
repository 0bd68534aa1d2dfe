/*
 * Builds ESC/POS command byte arrays for a receipt printer, covering images, aligned text,
 * four-column rows, QR codes and barcodes. Images follow one path: they are scaled to a width that
 * is a whole number of bytes, converted to grayscale, and reduced to one 0/1 value per pixel.
 * toRaster then packs those values into one GS v 0 record per dot row, and an ESC a alignment
 * prefix goes in front. The other encoders choose fixed command bytes from small integer codes and
 * append the payload, with Chinese text encoded as GBK. The only shared state is three static
 * command arrays, which the static block sets and the two field encoders read; every method
 * returns a new array.
 */
package com.dp.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.dp.dp_serialportlist.util.CommandBuilder;
import com.dp.escpos.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public final class PrinterCommands {
	/**
	 * These three arrays are null until the static block at the end of the class runs. Java runs
	 * it at class initialisation, before any static method here can execute, so encodeFields
	 * always sees them filled.
	 */
	private static byte[] INIT_CMD;
	private static byte[] ESC_DOLLAR;
	private static byte[] CRLF;

    //换行
	public static byte[] lineFeed()
	{
		// Returns a single LF byte (10), which makes an ESC/POS printer print its buffer and
		// advance one line.
		byte[] result = new byte[1];
		result[0] = 10;
		return result;
	}
	
	private static byte[] shortToBytes(int value) {
		// Low byte first, matching the nL nH order ESC $ expects. For example, 300 becomes 0x2C,
		// 0x01; bits above the low 16 are dropped.
		byte[] result = new byte[2];
		result[0] = (byte) value;
		result[1] = (byte) (value >> 8);
		return result;
	}

    /**
     * 跟mode没啥关系
     */
    public static byte[] encodeBitmap(Bitmap bitmap, int width, int mode ) {

        // Rounds the requested width up to whole bytes. For example, width 380 gives 48 bytes, so
        // realWidth is 384, while 384 stays 384.
        int bytesPerLine = (width + 7) / 8;
        byte[] result;
        int realWidth =bytesPerLine << 3;
        // Keeps the aspect ratio at the new width using integer division. For example, a 200x100
        // source at 384 gives 192, which the next step leaves at 192 because it is already a
        // multiple of 8. A source width of 0 throws ArithmeticException here.
        int realHeight = realWidth * bitmap.getHeight() / bitmap.getWidth();
        //实际使用的高度 往8取整, 48会变成48, 49会变成56
        realHeight = ((realHeight + 7) / 8 ) << 3;

        //如果宽度不一致则缩放
        if(bitmap.getWidth()!=realWidth)
        {
            // Scaling happens only when the width differs, so a bitmap that is already realWidth
            // wide keeps its own height, which may not be a multiple of 8. toRaster handles any
            // row count.
            bitmap = BitmapUtils.scale(bitmap,realWidth,realHeight);
        }
        bitmap = BitmapUtils.toGrayscale(bitmap);

        // Both buffers are sized from the bitmap after scaling, one entry per pixel in row-major
        // order.
        int[] rgbData = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[]dstBits = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(rgbData, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // dstBits gets one value per pixel. toRaster uses each value as an index into two-element
        // tables, so the values must be 0 or 1, and the loop below treats 0 as white.
        BitmapUtils.dither(rgbData, bitmap.getWidth(), bitmap.getHeight(), dstBits);

        int i, j;
        int n_height = bitmap.getHeight();
        int n_width = bitmap.getWidth();
        for (i = 0; i < n_height; i++){
            for (j = 0; j < n_width; j++){
                if (dstBits[j + i * n_width] == 0)
                    bitmap.setPixel(j, i, Color.WHITE);
                else
                    bitmap.setPixel(j, i, Color.BLACK);
            }
        }
        // The pixel width goes in as toRaster's bytesPerLine argument, and toRaster divides it by
        // 8 itself.
        result = toRaster(dstBits, realWidth, 0);
        return result;
    }

    /**
     * 增加部分横向位置属性的调整
     */
    public static byte[] encodeBitmapMode(Bitmap bitmap, int width, int mode, int mode2 ) {
        //默认居左
        byte[] hprt_print_bmp = new byte[]{0x1b,0x61,0x00};
        //HPRT_ALIGN_CENTER(0X1B,0X61,0X01),
        byte[] hprt_align_center= new byte[]{0x1b,0x61,0x01};
        //HPRT_ALIGN_RIGHT(0X1B,0X61,0X02)
        byte[]hprt_align_right = new byte[]{0x1b,0x61,0x02};

        // Code 3 selects right and code 2 selects center; any other value keeps the ESC a 0 left
        // default.
        if(mode2==3)
        {
            hprt_print_bmp = hprt_align_right;
        }
        else if(mode2==2)
        {
            hprt_print_bmp = hprt_align_center;
        }

        int bytesPerLine = (width + 7) / 8;
        int realWidth =bytesPerLine << 3;
        int realHeight = realWidth * bitmap.getHeight() / bitmap.getWidth();
        realHeight = ((realHeight + 7) / 8 ) << 3;
        // Unlike encodeBitmap, this always rescales, so the height sent is always the rounded
        // multiple of 8.
        bitmap = BitmapUtils.scale(bitmap,realWidth,realHeight);
        bitmap = BitmapUtils.toGrayscale(bitmap);


        int[] rgbData = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[]dstBits = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(rgbData, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Thresholds with binarize rather than dithering. The output must still be one 0/1 value
        // per pixel for toRaster.
        BitmapUtils.binarize(rgbData, bitmap.getWidth(), bitmap.getHeight(), dstBits);


        byte[] data = toRaster(dstBits, realWidth, 0);
        // The alignment command goes before the raster so it is already in effect when the image
        // rows print.
        byte[] result = ByteUtils.concat(new byte[][]{hprt_print_bmp,data});
        return result;
    }

    /**
     * 将 View 转为位图后编码
     */
    public static byte[] encodeView(View view,int width,  int mode ) {
        Bitmap temp = BitmapUtils.viewToBitmap(view);
        // A view that cannot be rendered yields an empty array, never null.
        if(temp == null) {
            return new byte[0];
        }
        // The caller's mode becomes the ESC a alignment code, and the raster mode bit is fixed at
        // 0.
        return encodeBitmapAligned(temp, width,0, mode);
    }

    /**
     * 将点阵数据按行转换为 GS v 0 光栅位图命令
     */
    private static byte[] toRaster(byte[] data, int bytesPerLine, int align) {
        int[] value_128 = { 0, 128 };
        int[] value_64 = { 0, 64 };
        int[] value_32 = { 0, 32 };
        int[] value_16 = { 0, 16 };
        int[] value_8 = { 0, 8 };
        int[] value_4 = { 0, 4 };
        int[] value_2 =  { 0, 2 };
        //行数
        int n = data.length / bytesPerLine;
        //每行字节数
        int width_by8 = bytesPerLine / 8;
        // Each row becomes an 8-byte header plus its data bytes. For example, 384 pixels gives 48
        // + 8 = 56 bytes per row, and 192 rows give 10752 bytes.
        byte result[] = new byte[(bytesPerLine/8+8)*n];
        // offset runs through data across every row without resetting, advancing 8 pixels per
        // output byte, so row i starts at i times the pixel width.
        int offset = 0;
        int index = 0;
        for (int i = 0; i < n; i++){
            index = (bytesPerLine/8 + 8)*i;
            //data头
            result[index]   = 0x1d;
            result[index + 1] = 0x76;
            result[index + 2] = 0x30;
            // Only the low bit of align is kept, so the GS v 0 mode byte m is 0 or 1.
            result[index + 3] = (byte) (align & 1);
            // xL and xH give the bytes per row, low byte first; yL = 1 and yH = 0 make each record
            // exactly one dot row tall.
            result[index + 4] = (byte) (width_by8 % 256);
            result[index + 5] = (byte) (width_by8 / 256);
            result[index + 6] = 1;
            result[index + 7] = 0;
            for (int j = 0; j < width_by8; j++) {
                int k = offset;
                // The leftmost pixel becomes bit 7 and the eighth pixel is added as bit 0. For
                // example, pixels 1,0,0,0,0,0,0,1 give 128 + 1 = 129, which is sent as 0x81.
                result[index + 8 + j] = (byte) (value_128[data[k]] + value_64[data[k + 1]] + value_32[data[k + 2]] +
                        value_16[data[k + 3]] + value_8[data[k + 4]] + value_4[data[k + 5]] + value_2[data[k + 6]] + data[k + 7]);
                offset += 8;
            }
        }
        return result;
    }

    /**
     * align 为光栅位图命令的模式位, alignCmd 为对齐方式 (2 居中, 3 居右, 其他居左)
     */

    public static byte[] encodeBitmapAligned(Bitmap bitmap, int width, int align, int alignCmd) {
        // Uses the same width rounding and height derivation as encodeBitmap, and scales only when
        // the width differs.
        int bytesPerLine = (width + 7) / 8;
        int realWidth =bytesPerLine << 3;
        int realHeight = realWidth * bitmap.getHeight() / bitmap.getWidth();
        realHeight = ((realHeight + 7) / 8 ) << 3;
        //宽度不一致时才缩放
        if(bitmap.getWidth()!=realWidth)
        {
            bitmap = BitmapUtils.scale(bitmap,realWidth,realHeight);

        }
        bitmap = BitmapUtils.toGrayscale(bitmap);

        int[] rgbData = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[]dstBits = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(rgbData, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BitmapUtils.dither(rgbData, bitmap.getWidth(), bitmap.getHeight(), dstBits);

        //默认居左
        byte[] hprt_print_bmp = new byte[] {(byte)0x1b,(byte)0x61,(byte)0x00};
        //HPRT_ALIGN_CENTER(27,97,1)
        byte[] hprt_align_center = new byte[] {(byte)0x1b,(byte)0x61,(byte)0x01};
        //HPRT_ALIGN_RIGHT(27,97,2)
        byte[] hprt_align_right = new byte[] {(byte)0x1b,(byte)0x61,(byte)0x02};
        // Code 3 selects right and code 2 selects center; anything else stays left aligned.
        if(alignCmd==3)
		{
			hprt_print_bmp = hprt_align_right;
		}
		else if(alignCmd==2)
		{
			hprt_print_bmp = hprt_align_center;
		}

        // align is used only as the GS v 0 mode bit; horizontal placement comes from the ESC a
        // prefix.
        byte[] data = toRaster(dstBits, realWidth, align);
        byte result[] = ByteUtils.concat(new byte[][] { hprt_print_bmp, data });
        return result;
    }

    /**
     * 保持格式
     */
    public static byte[] encodeFields(String field1, int width1, String field2, int width2, String field3, int width3, String field4, int width4) {
        byte[] result = null;
        try {
            // Each width is sent as a two-byte little-endian value, the form ESC $ takes for an
            // absolute horizontal print position.
            byte[] widthBytes1 = shortToBytes(width1);
            byte[] widthBytes2 = shortToBytes(width2);
            byte[] widthBytes3 = shortToBytes(width3);
            byte[] widthBytes4 = shortToBytes(width4);
            // Text is encoded in GBK, so a Chinese character takes two bytes and ASCII takes one.
            byte[] fieldBytes1 = field1.getBytes("GBK");
            byte[] fieldBytes2 = field2.getBytes("GBK");
            byte[] fieldBytes3 = field3.getBytes("GBK");
            byte[] fieldBytes4 = field4.getBytes("GBK");
            // Sequence: ESC @ reset, then the first width bytes and field, then ESC $ plus a
            // position before each of fields 2 to 4, and CR LF last to end the line.
            result = ByteUtils.concat(new byte[][] { INIT_CMD, widthBytes1, fieldBytes1, ESC_DOLLAR, widthBytes2, fieldBytes2, ESC_DOLLAR, widthBytes3, fieldBytes3, ESC_DOLLAR, widthBytes4, fieldBytes4 , CRLF });
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If GBK is unavailable, the method returns an empty array instead of a partial
            // command.
            result = new byte[0];
        }
        return result;
    }


    /**
     * 汉字宽度约为13
     */
    public static byte[] encodeFieldsPadded(String field1, int width1, String field2, int width2, String field3, int width3, String field4, int width4, int padTo) {
        byte[] result = null;
        try {
            byte[] widthBytes1 = shortToBytes(width1);
            byte[] widthBytes2 = shortToBytes(width2);
            byte[] widthBytes3 = shortToBytes(width3);
            byte[] widthBytes4 = shortToBytes(width4);
            byte[] fieldBytes1 = field1.getBytes("GBK");
            byte[] fieldBytes2 = field2.getBytes("GBK");

            //按每字约13点的宽度在第三列前补空格
            if(padTo>13)
            {
                // Estimates the column width as 13 dots per char, counting Java chars rather than
                // encoded bytes.
                int length = field3.length() * 13;
                int lengthPad = padTo - length;
                int spacesToInsert = 0;
                // Pads only when more than 13 dots are left over. For example, padTo 100 with
                // "ABC" gives 100 - 39 = 61, and 61 / 13 = 4 spaces; a negative or small remainder
                // adds none.
                if(lengthPad>13)
                {
                    int oneSpaceLenth = 13;
                    spacesToInsert = lengthPad / oneSpaceLenth;
                }
                for(int i=0;i<spacesToInsert;i++)
                {
                    // The spaces go in front, which pushes field3 toward the right end of its
                    // column.
                    field3 = " "+field3;
                }
            }
            byte[] fieldBytes3 = field3.getBytes("GBK");
            byte[] fieldBytes4 = field4.getBytes("GBK");
            result = ByteUtils.concat(new byte[][] { INIT_CMD, widthBytes1, fieldBytes1, ESC_DOLLAR, widthBytes2, fieldBytes2, ESC_DOLLAR, widthBytes3, fieldBytes3, ESC_DOLLAR, widthBytes4, fieldBytes4 , CRLF });
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = new byte[0];
        }
        return result;
    }



    //返回文件转换而来的字节码
	public static byte[] encodeFile(String fileName, int maxWidth, int align, int alignCmd) {
		// align is passed only to BitmapUtils.loadBitmap; the raster mode bit below is always 0.
		Bitmap bitmap = BitmapUtils.loadBitmap(fileName,maxWidth,align);
		// A file that fails to load yields an empty array.
		if (bitmap == null) return new byte[0];

        return encodeBitmapAligned(bitmap, maxWidth, 0, alignCmd);
    }


    /**
     * align: 2 居中, 3 居右, 其他居左
     */
    public static byte[] encodeQrCode(String data,int xl,int align)
    {
        byte[] result = null;

        //HPRT_ALIGN_CENTER(27,97,1)
        byte[] hprt_align_center = new byte[] {(byte)0x1b,(byte)0x61,(byte)0x01};
        //HPRT_ALIGN_RIGHT(27,97,2)
        byte[] hprt_align_right = new byte[] {(byte)0x1b,(byte)0x61,(byte)0x02};
        //默认居左
        byte[] hprt_align = new byte[] {(byte)0x1b,(byte)0x61,(byte)0x00};

        if(align==3)
        {
            hprt_align = hprt_align_right;
        }else if(align==2)
        {
            hprt_align = hprt_align_center;
        }
        byte[] hprtinit = new byte[] {(byte)0x1b,(byte)0x40};

        byte[] xl_byte;
        // The last byte is the QR module size for GS ( k function 167. Sizes 2 and 4 to 8 pass
        // through, and any other value, including 3, falls to 3.
        if(xl==2)
        {
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x02};
        }else if(xl==4)
        {
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x04};

        }else if(xl==5)
        {
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x05};

        }else if(xl==6)
        {
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x06};

        }else if(xl==7)
        {
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x07};

        }else if(xl==8)
        {
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x08};
        }
        else{
            xl_byte = new byte[] { (byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x43,(byte)0x03};
        }

        byte[] dataBytes=null;
        try {
            // Function 169 with 0x30 selects error correction level L.
            byte[] errorlevel = new byte[] {(byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x45, (byte)0x30};
            dataBytes = data.getBytes("UTF-8");
            byte[] h = new byte[]{(byte)0x1d,(byte)0x28,(byte)0x6b};
            String str_h = CommandBuilder.bytesToHexString(h, 0, h.length);
            byte[] j_h;
            // Builds pL for the store command from the byte length + 3. For example, 20 bytes give
            // 23, which is "17" (0x17); 5 bytes give 8, which is padded to "08" because lengths up
            // to 12 give a single hex digit.
            if(dataBytes.length>12)
            {
                j_h = hexToBytes(str_h+" "+Integer.toHexString(dataBytes.length+3));
            }else
            {
                j_h = hexToBytes(str_h+" 0"+Integer.toHexString(dataBytes.length+3));
            }
            // The leading 0x00 is pH, so the whole length travels in pL; 0x31 0x50 0x30 is
            // function 180, which stores the symbol data.
            byte[] X = new byte[]{(byte)0x00,(byte)0x31,(byte)0x50, (byte)0x30};

            byte[] Y = new byte[]{(byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x52, (byte)0x30};
            byte[] Z = new byte[]{(byte)0x1d,(byte)0x28,(byte)0x6b,(byte)0x03,(byte)0x00,(byte)0x31,(byte)0x51, (byte)0x30};
            // Order: reset, module size, error level, store the data, set alignment, then function
            // 182 (Y) and function 181 (Z), which prints the stored symbol, so the alignment is in
            // effect at print time.
            result = ByteUtils.concat(new byte[][] { hprtinit, xl_byte, errorlevel, j_h, X, dataBytes,hprt_align,Y,Z });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns null, not an empty array, if UTF-8 encoding fails.
        return result;
    }

    private static byte[] hexToBytes(String string)
    {
        String tmpstr = "";
        // Removes the spaces by splitting and joining, so "1d286b 17" becomes "1d286b17" before
        // pairing.
        String[] szStr = string.split(" ");
        for (int i = 0; i <szStr.length; i++) {
            tmpstr += szStr[i];
        }
        String tmp; //高四位字符
        String tmpLow; //低四位字符
        byte[] tmpByte = new byte[tmpstr.length()/2]; //临时变量字节数组
        // Takes two characters per byte and ignores a trailing odd character; a non-hex character
        // makes Byte.decode throw NumberFormatException.
        for(int i=0;i<tmpstr.length()/2;i++){
            tmp=tmpstr.substring(i*2,i*2 + 1); //取出高位字符
            tmpLow =tmpstr.substring(i*2+1,i*2 + 2); //取出低位字符
            // Shifts the high digit left by 4 and ORs in the low digit. For example, "1d" gives
            // 0x10 | 0x0D = 0x1D.
            tmpByte[i] = (byte)(((byte)(Byte.decode("0x"+tmp).byteValue()<<4))
                    | Byte.decode("0x"+tmpLow).byteValue());
        }
        return tmpByte;
    }

    public static byte[] encodeText(String data, int align, int xl, int fonttype)
    {
        byte[] result = null;

        byte[] hprtenter =  new byte[] {(byte)0x0d,(byte)0x0a};
        //GS ! n 字符大小
        byte[] hprt_1charlen = new byte[] { (byte)0x1d, (byte)0x21,(byte)0x00};
        // In GS ! n, the high nibble sets width and the low nibble sets height, so 0x11 doubles
        // both, 0x10 doubles width only, and 0x01 doubles height only.
        byte[] hprt_1charlen_2b = new byte[] { (byte)0x1d, (byte)0x21,(byte)0x11};
        byte[] hprt_1charlen_2ab = new byte[] { (byte)0x1d, (byte)0x21,(byte)0x10};
        byte[] hprt_1charlen_2ba = new byte[] { (byte)0x1d, (byte)0x21,(byte)0x01};

        //默认居左
        byte[] hprt_print_bmp = new byte[] {(byte)0x1b,(byte)0X61,(byte)0X00};
        //HPRT_ALIGN_CENTER(0x1B,0X61,0X01),
        byte[] hprt_align_center = new byte[] {(byte)0x1b,(byte)0X61,(byte)0X01};
        //HPRT_ALIGN_RIGHT(0x1B,0X61,0X02),
        byte[] hprt_align_right = new byte[] {(byte)0x1B,(byte)0X61,(byte)0X02};

        //默认行间距
        byte[] hprtinit = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b,(byte)0x33,(byte)0x00};
        //初始化后用 ESC 3 n 设置行间距
        byte[] hprt_1charlen_line30 = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b, (byte)0x33,(byte)0x10};
        // Every variant starts with ESC @, then ESC 3 n sets the line spacing to n dots; the
        // default uses 0.
        byte[] hprt_1charlen_line30_h = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b, (byte)0x33,(byte)0x20};
        byte[] hprt_1charlen_line30_hig = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b, (byte)0x33,(byte)0x30};
        byte[] hprt_1charlen_line40 = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b, (byte)0x33,(byte)0x40};
        byte[] hprt_1charlen_line50 = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b, (byte)0x33,(byte)0x50};
        byte[] hprt_1charlen_line60 = new byte[] {(byte)0x1b,(byte)0x40,(byte)0x1b, (byte)0x33,(byte)0x60};


        // fonttype values 10 to 60 in steps of 10 select spacing 0x10 to 0x60, and any other value
        // keeps spacing 0.
        if(fonttype==10)
        {
            hprtinit = hprt_1charlen_line30;
        }else if(fonttype==20){
            hprtinit = hprt_1charlen_line30_h;
        }else if(fonttype==30){
            hprtinit = hprt_1charlen_line30_hig;
        }else if(fonttype==40){
            hprtinit = hprt_1charlen_line40;
        }else if(fonttype==50){
            hprtinit = hprt_1charlen_line50;
        }else if(fonttype==60){
            hprtinit = hprt_1charlen_line60;
        }
        // xl 2 gives double size, 3 double width, and 4 double height; any other value gives
        // normal size.
        if(xl==2)
        {
            hprt_1charlen = hprt_1charlen_2b;
        }else if(xl==3){
            hprt_1charlen = hprt_1charlen_2ab;
        }else if(xl==4){
            hprt_1charlen = hprt_1charlen_2ba;
        }
        if(align==3)
        {
            hprt_print_bmp = hprt_align_right;
        }else if(align==2)
        {
            hprt_print_bmp = hprt_align_center;
        }
        byte[] data_by = null;
        try {
            data_by = data.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The reset comes first because ESC @ clears size and alignment, so those settings must
        // follow it; CR LF then prints the line.
        result = ByteUtils.concat(new byte[][] { hprtinit, hprt_1charlen, hprt_print_bmp,data_by, hprtenter });
        return result;
    }


    public static byte[] encodeBarcode(String strEncode,int xl, int height, int barcodeType, int hri, int align)
    {
        byte[] result = null;
        byte[] encodeBytes = null;
        byte[] barwidth = null;
        byte[] barheight = null;
        byte[] encodeBytesLen = null;
        byte[] barcodestart = null;
        byte[] hri_n = null;
        byte[] barcodeCmd = null;

        //默认居左
        byte[] hprt_print_bmp = new byte[] { (byte)0x1b,(byte)0x40,(byte)0x1b,(byte)0x61,(byte)0x00 };
        //HPRT_ALIGN_CENTER(0x1B,0X61,0X01),
        byte[] hprt_align_center = new byte[] { (byte)0x1b,(byte)0x40,(byte)0x1b,(byte)0x61,(byte)0x01 };
        //HPRT_ALIGN_RIGHT(0x1B,0X61,0X02),
        byte[] hprt_align_right = new byte[] { (byte)0x1b,(byte)0x40,(byte)0x1b,(byte)0x61,(byte)0x02 };

        // Each alignment variant begins with ESC @, so every barcode starts from reset printer
        // settings.
        if (align==3) {
            hprt_print_bmp = hprt_align_right;
        } else if (align==2) {
            hprt_print_bmp = hprt_align_center;
        }
        // GS h sets the bar height in dots and GS w sets the module width; their values are
        // appended later as single bytes.
        barcodestart = new byte[] { (byte)0x1d, (byte)0x68};
        barwidth = new byte[] { (byte)0x1d, (byte)0x77};
        // GS H places the human-readable text above (1), below (2), both (3), or nowhere for any
        // other value.
        if (hri==1) {//上
            hri_n = new byte[] { (byte)0x1d, (byte)0x48,(byte)0x01};
        } else if (hri==2) {//下
            hri_n = new byte[] { (byte)0x1d, (byte)0x48,(byte)0x02};
        } else if (hri==3) {//上下都
            hri_n = new byte[] { (byte)0x1d, (byte)0x48,(byte)0x03};
        } else {//无
            hri_n = new byte[] { (byte)0x1d, (byte)0x48,(byte)0x00};
        }

        // Uses the platform default charset, and the length is cast to one byte, so a 256-byte
        // payload would be sent as 0.
        encodeBytes = strEncode.getBytes();
        encodeBytesLen =  new byte[] { (byte)encodeBytes.length};

        // Types 1 to 8 map to GS k m values 65 to 72, which carry an explicit length byte; any
        // other value selects 73.
        if (barcodeType==1) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x41};
        } else if (barcodeType==2) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x42};
        } else if (barcodeType==3) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x43};
        } else if (barcodeType==4) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x44};
        } else if (barcodeType==5) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x45};
        } else if (barcodeType==6) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x46};
        } else if (barcodeType==7) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x47};
        } else if (barcodeType==8) {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x48};
        } else {
            barcodeCmd = new byte[] { (byte)0x1d, (byte)0x6b,(byte)0x49};
        }

        // Order: reset and alignment, HRI position, height, width, then the barcode command with
        // its length byte and data.
        result = ByteUtils.concat(new byte[][] { hprt_print_bmp,hri_n,barcodestart,new byte[] { (byte)height },barwidth,
                new byte[] { (byte)xl },barcodeCmd, encodeBytesLen, encodeBytes });

        return result;
    }



	static {
		// ESC @ resets the printer, ESC $ prefixes an absolute position, and CR LF ends a line.
		INIT_CMD = new byte[] { 27, 64 };
		ESC_DOLLAR = new byte[] { 27, 36 };
		CRLF = new byte[] { 13, 10 };
	}
}
