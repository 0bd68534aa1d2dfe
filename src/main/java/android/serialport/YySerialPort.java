/*
 * Opens a serial device through a native call and exposes it as Java input and output streams. If
 * the device file is not both readable and writable, the constructor first runs an su process and
 * asks it to chmod the file, failing with SecurityException if that does not work. The String and
 * shorter constructors all delegate to the full one, which calls native open and wraps the
 * returned descriptor in both streams. release() closes the streams and then calls the native
 * close().
 */
package android.serialport;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class YySerialPort {

    private static final String TAG = "YySerialPort";

    public static final String DEFAULT_SU_PATH = "/system/bin/su";

    /**
     * Static, so a path set through setSuPath is used by every later instance that needs to fix
     * permissions.
     */
    private static String sSuPath = DEFAULT_SU_PATH;

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    static {
        // Runs once when the class loads; if the library cannot be loaded, the class cannot be
        // initialized and no port can be built.
        System.loadLibrary("yy_serial_port");
    }

    public YySerialPort(File device, int baudrate, int flags) throws IOException {
        // Passes no flow control, zero data and stop bits and the character '0' for parity; what
        // these values mean is up to the native open.
        this(device, baudrate, flags, false, 0, 0, '0');
    }

    public YySerialPort(File device, int baudrate, int flags, boolean hasFlowCtrl, int nDataBit,
                        int nStopBit, char nParity) throws IOException {

        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            DataOutputStream os = null;
            try {
                Process process;
                try {
                    Log.d( "tag", "sSuPath  " + sSuPath );
                    process = Runtime.getRuntime().exec( sSuPath);
                    os = new DataOutputStream(process.getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SecurityException();
                }

                // The chmod line is followed by exit so the su shell ends and waitFor can return
                // its status.
                try {
                    // Quote the path so the shell treats it as a single argument
                    os.writeBytes("chmod 666 '" + device.getAbsolutePath().replace("'", "'\\''") + "'\n");
                    os.flush();
                    os.writeBytes("exit\n");
                    os.flush();

                    // Permissions are checked again after chmod, so a zero exit status alone is
                    // not enough. This SecurityException is caught just below and rethrown as a
                    // new one, with no message either way.
                    if ((process.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                        throw new SecurityException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SecurityException();
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        mFd = open(device.getAbsolutePath(), baudrate, flags, hasFlowCtrl, nDataBit, nStopBit,
                nParity);

        Log.d( "tag", "path  " + device.getAbsolutePath() +"    baudrate " + baudrate );

        // A null descriptor from native open is reported as an IOException without a message.
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        // Both streams wrap mFd, the single descriptor returned by open.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public YySerialPort(String deviceStr, int baudrate) throws IOException {
        this(new File(deviceStr), baudrate, 0);
    }

    public YySerialPort(String deviceStr, int baudrate, int flags) throws IOException {
        this(new File(deviceStr), baudrate, flags);
    }

    public YySerialPort(String deviceStr, int baudrate, int flags, boolean hasFlowCtrl,
                        int nDataBit, int nStopBit, char nParity) throws IOException {
        this(new File(deviceStr), baudrate, flags, hasFlowCtrl, nDataBit, nStopBit, nParity);
    }

    // JNI
    private native static FileDescriptor open(String path, int baudrate, int flags,
                                              boolean hasFlowCtrl, int nDataBit, int nStopBit, char nParity);

    public native void close();

    /**
     * A null argument is ignored and the current path is kept; the new path is used only by ports
     * constructed afterward.
     */
    public static void setSuPath(String suPath) {
        if (suPath == null) {
            return;
        }
        sSuPath = suPath;
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * Closes the input stream and then the output stream, logging and skipping any IOException,
     * and only then calls native close().
     */
    public void release() {
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        close();
    }
}
