/*
 * Helpers that copy an input stream into a file in the app cache directory, write a byte array to
 * a file, read a whole file into bytes, and delete a file tree. The copy and read helpers print IO
 * errors and return null instead of throwing. Each copy helper closes both its output and the
 * given input stream, so the caller cannot reuse that stream afterwards.
 */
package com.ixtatec.assistant;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils2 {

    /**
     * Returns the absolute path of the written file, or null if writing or closing failed.
     */
    public static String saveToCache(Context context, String name, InputStream is) {
        // FileOutputStream truncates an existing file, so an older cache file with this name is
        // replaced.
        File out = new File(context.getCacheDir(), name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int readed = 0;
            // The > 0 test ends the copy when read returns -1 at the end of the stream.
            while ((readed = is.read(buf)) > 0) {
                fos.write(buf, 0, readed);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A return inside finally sets the result, so a close failure gives null even
                // after a complete copy.
                return null;
            }
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return out.getAbsolutePath();
    }

    public static void deleteRecursively(File file) {
        if (file == null) return;
        // The first delete removes files and empty directories. Only a path that still exists is
        // treated as a non-empty directory: its children are deleted first, then it is deleted
        // again.
        file.delete();
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    public static void writeBytesToFile(byte[] iconData, File iconFile) {
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;
        // Registers the file for removal when the VM exits normally.
        iconFile.deleteOnExit();
        try {
            iconFile.createNewFile();
        } catch (IOException e) {
            // A failed createNewFile is only printed; opening the FileOutputStream then creates or
            // truncates the file anyway.
            e.printStackTrace();
        }
        try {
            fileOutputStream = new FileOutputStream(iconFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(iconData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    // Closing the buffered stream flushes the data and closes the underlying
                    // FileOutputStream, so the second close below has no further effect.
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String overwriteCache(Context context, String name, InputStream is) {
        File out = new File(context.getCacheDir(), name);
        // Removes any existing file first; the write below then creates it anew, otherwise working
        // like saveToCache.
        if (out.exists()) {
            out.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int readed = 0;
            while ((readed = is.read(buf)) > 0) {
                fos.write(buf, 0, readed);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return out.getAbsolutePath();
    }

    /**
     * Returns the full contents, an empty array for an empty file, or null if the file is missing
     * or a read fails.
     */
    public static byte[] readFileBytes(File file) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            // 1000 bytes is only the starting capacity, and ByteArrayOutputStream grows as needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            try {
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
            } finally {
                // The inner finally closes the input even when a read throws.
                fis.close();
            }
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }
}
