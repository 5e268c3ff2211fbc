/*
 * Whole-content byte helpers: read a stream fully into memory and close it, write bytes to a path
 * after creating its directories, and copy a file by chaining the two. writeFile and copyFile
 * report failure as false; readBytes throws.
 */
package cn.uc.paysdk.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole content ends up in memory, so the size readable is bounded by the heap.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed in finally even when a read throws, so callers hand the stream
            // over to this method.
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Close failures are printed, not thrown, so they can't replace an exception
                // already in flight.
                e.printStackTrace();
            }
        }
    }

    public static boolean copyFile(String from, String to) {
        try {
            // readBytes closes the FileInputStream; a missing source file lands in the catch and
            // gives false.
            return writeFile(to, readBytes(new FileInputStream(from)));
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes data to path, creating the parent directories; false on failure. */
    public static boolean writeFile(String path, byte[] data) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is ignored; if the directories can't be made, opening the
                // stream throws and the method returns false.
                parent.mkdirs();
            }
            // An existing file is truncated and replaced, and the stream is closed before true is
            // returned.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
