/*
 * Static helpers for file I/O: copying streams into files with an fsync, CRC32 checksums, reading
 * text files in head, tail or whole-file modes, recursive deletion, writing a string to a file,
 * and changing permission bits through android.os.FileUtils.setPermissions, which is looked up by
 * reflection once when the class loads. The only state is that cached reflective Method, and all
 * four setPermissions overloads share it. If the lookup failed, the field stays null and every
 * overload returns -1. copyFile delegates to copyToFile, which does not close the stream it is
 * given, so the caller must close it.
 */
package com.melvabex.sandbox.p;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FileUtils {

    /**
     * A path matches only if every character is a word character or one of % + , . / = _ -, so
     * "a/b.txt" passes while "a b" or an empty path fails.
     */
    private static final Pattern safeFilenamePattern = Pattern.compile("[\\w%+,./=_-]+");

    /**
     * Stays null when android.os.FileUtils or its four-argument setPermissions cannot be found;
     * each setPermissions overload then gets an exception that its catch turns into -1.
     */
    private static Method setPermissionsMethod;

    static {
        // Any failure during lookup is swallowed, so loading this class never fails because of it.
        try {
            final Class fileUtils = Class.forName("android.os.FileUtils");
            setPermissionsMethod = fileUtils.getMethod("setPermissions", new Class[]{String.class, int.class, int.class, int.class});
            setPermissionsMethod.setAccessible(true);
        } catch (Exception e) {
        }
    }


    /**
     * The file is opened before the try, so a missing file throws FileNotFoundException before any
     * stream needs closing.
     */
    public static long checksumCrc32(File file) throws FileNotFoundException, IOException {
        CRC32 checkSummer = new CRC32();
        CheckedInputStream cis = null;
        try {
            cis = new CheckedInputStream(
                    new FileInputStream(file), checkSummer);
            byte[] buf = new byte[128];
            // The loop body is empty on purpose: CheckedInputStream updates the CRC32 as each byte
            // passes through read, so reading to the end is enough.
            while (cis.read(buf) >= 0) {
            }
            return checkSummer.getValue();
        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true only when copyToFile reports success; failing to open the source or to close it
     * gives false.
     */
    public static boolean copyFile(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            try {
                if (copyToFile(in, dst)) {
                    return true;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    public static boolean copyToFile(InputStream inputStream,
                                     File destFile) {
        try {
            // An existing destination is deleted first and its parent directories are created, so
            // the copy always starts from an empty file.
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Reads until read returns -1. The input stream is never closed here; the caller
                // owns it.
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                // Flush and fsync run even when the copy threw, so bytes already written reach the
                // disk before close. A failed sync is ignored and does not change the result.
                out.flush();
                try {
                    out.getFD().sync();
                } catch (IOException e) {
                }
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isFilenameSafe(File file) {
        return safeFilenamePattern.matcher(file.getPath()).matches();
    }

    /**
     * The mode comes from max and the file length: max > 0 keeps the first max bytes, max < 0
     * keeps the last -max bytes, and max == 0 reads the whole file, using one read when the length
     * is known. Bytes are decoded with the platform default charset, and an ellipsis is added only
     * when text was cut off.
     */
    public static String readTextFile(File file, int max, String ellipsis) throws IOException {
        InputStream input = new FileInputStream(file);
        // wrapping a BufferedInputStream around it because when reading /proc
        // with unbuffered input stream, bytes read not equal to buffer size
        BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
        try {
            long size = file.length();
            // When the length is known and is smaller than max, or max is 0, max becomes the
            // length. For example, a 10-byte file with max 100 reads into an 11-byte buffer and
            // returns all 10 bytes.
            if (max > 0 || (size > 0 && max == 0)) { // "head" mode: read the
                // first N bytes
                if (size > 0 && (max == 0 || size < max))
                    max = (int) size;
                // One extra byte past max shows whether the file is longer than max: a read that
                // fills all max + 1 bytes means truncation.
                byte[] data = new byte[max + 1];
                int length = bufferedInputStream.read(data);
                if (length <= 0)
                    return "";
                if (length <= max)
                    return new String(data, 0, length);

                if (ellipsis == null)
                    return new String(data, 0, max);
                return new String(data, 0, max) + ellipsis;
            } else if (max < 0) { // "tail" mode: keep the last N
                int len = 0;
                boolean rolled = false;
                byte[] last = null;
                byte[] data = null;
                do {
                    if (last != null)
                        rolled = true;
                    byte[] tmp = last;
                    last = data;
                    data = tmp;
                    if (data == null)
                        data = new byte[-max];
                    len = bufferedInputStream.read(data);
                } while (len == data.length);

                // No full chunk was ever read, so the file fit in one buffer and whatever bytes
                // arrived are returned as they are.
                if (last == null && len <= 0)
                    return "";
                if (last == null)
                    return new String(data, 0, len);
                if (len > 0) {
                    rolled = true;
                    System.arraycopy(last, len, last, 0, last.length - len);
                    System.arraycopy(data, 0, last, last.length - len, len);
                }
                // rolled is still false only when exactly one full buffer was read and nothing
                // followed, so a file of exactly -max bytes comes back whole with no ellipsis.
                if (ellipsis == null || !rolled)
                    return new String(last);
                return ellipsis + new String(last);
            } else { // "cat" mode: size unknown, read it all in streaming
                // fashion
                ByteArrayOutputStream contents = new ByteArrayOutputStream();
                // Reached only when max is 0 and the length is 0, as for files whose size the
                // system does not report. Reading stops at the first read that does not fill the
                // 1024-byte buffer.
                int len = 0;
                byte[] data = new byte[1024];
                do {
                    len = bufferedInputStream.read(data);
                    if (len > 0)
                        contents.write(data, 0, len);
                } while (len == data.length);
                return contents.toString();
            }
        } finally {
            bufferedInputStream.close();
            input.close();
        }
    }

    /**
     * Deletes a file or directory including all its contents.
     *
     * @param file the file to delete.
     */
    public static void rm(File file) {
        if (file == null) {
            return;
        }
        // The first delete removes a plain file or an empty directory. Only a directory that still
        // has contents goes on to the recursive pass and a second delete.
        file.delete();
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                rm(child);
            }
        }
        file.delete();
    }

    /**
     * The two-argument overloads pass -1 as uid and gid. Each overload returns the reflective
     * call's Integer result, or -1 on any exception, including an uncached method.
     */
    public static int setPermissions(File path, int mode) {
        try {
            return (Integer) setPermissionsMethod.invoke(null, path.getAbsolutePath(), mode, -1, -1);
        } catch (Exception e) {
        }
        return -1;
    }

    public static int setPermissions(File path, int mode, int uid, int gid) {
        try {
            return (Integer) setPermissionsMethod.invoke(null, path.getAbsolutePath(), mode, uid, gid);
        } catch (Exception e) {
        }
        return -1;
    }

    public static int setPermissions(String file, int mode) {
        try {
            return (Integer) setPermissionsMethod.invoke(null, file, mode, -1, -1);
        } catch (Exception e) {
        }
        return -1;
    }

    public static int setPermissions(String file, int mode, int uid, int gid) {
        try {
            return (Integer) setPermissionsMethod.invoke(null, file, mode, uid, gid);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * FileWriter replaces any existing contents and encodes with the platform default charset.
     */
    public static void stringToFile(String filename, String string) throws IOException {
        FileWriter out = new FileWriter(filename);
        try {
            out.write(string);
        } finally {
            out.close();
        }
    }

    /**
     * A null stream counts as success; false means only that fsync threw.
     */
    public static boolean sync(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.getFD().sync();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

}
