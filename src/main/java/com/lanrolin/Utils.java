/*
 * Small static helpers: hex text for bytes, deletion of a whole folder tree, and running a command
 * to its end while gathering what it writes to stderr.
 */
package com.lanrolin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the services.
 */
public class Utils {

    /**
     * A digest as lower-case hex text, two digits a byte.
     */
    public static String asHex(byte[] bytes) {

        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints its unsigned value, so -1 gives "ff" and 10 gives "0a"; {10,
            // -1} becomes "0aff", and an empty array gives "".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Deletes a folder and all it holds, or a single file. A null or missing dir does nothing.
     */
    public static void deleteDir(File dir) {

        if (dir == null) return;
        // listFiles gives null for a plain file or a missing path, so the recursion stops there
        // and only delete runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        // Comes last because File.delete removes a folder only once it is empty.
        dir.delete();
    }

    /**
     * Runs a command and waits for its end. Returns what it printed on stderr, "" when nothing.
     */
    public static String exec(String[] command) throws IOException {

        Process process = Runtime.getRuntime().exec(command);
        // Closing stdin gives the command end of input at once, so a command that reads it does
        // not wait.
        process.getOutputStream().close();
        InputStream stderr = process.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Read to its end before waitFor; toString below decodes it with the platform charset.
        while ((count = stderr.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        stderr.close();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The exit status is discarded; the stderr text is the only result.
        return text.toString();
    }
}
