/*
 * Wraps a java.util.zip.ZipFile so that callers meet only this package's types: entries come out
 * as ZipEntry copies and damaged data as ZipException, while other IOExceptions pass through
 * unchanged. Open with the constructor, walk entries, read each with getInputStream, then close.
 */
package com.lanrolin.ziplib;

import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Reads a zip archive through java.util.zip. A damaged archive, found on opening it or on reading
 * an entry, surfaces as this package's ZipException.
 */
public class ZipFile implements Closeable {

    private final java.util.zip.ZipFile zipFile;

    public ZipFile(File file) throws IOException {

        try {
            zipFile = new java.util.zip.ZipFile(file);
        } catch (java.util.zip.ZipException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new ZipException(e.getMessage());
        }
    }

    public Enumeration<ZipEntry> entries() {

        final Enumeration<? extends java.util.zip.ZipEntry> entries = zipFile.entries();
        return new Enumeration<ZipEntry>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipEntry nextElement() {
                // Each entry is copied only when it is reached, never ahead.
                return new ZipEntry(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {

        // Takes any ZipEntry, because this package's one is a java.util.zip.ZipEntry; the bytes
        // come from the wrapped file.
        return new FilterInputStream(zipFile.getInputStream(entry)) {
            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                try {
                    return super.read(buffer, offset, count);
                } catch (java.util.zip.ZipException e) {
                    throw new ZipException(e.getMessage());
                }
            }
        };
    }

    @Override
    public void close() throws IOException {
        // Closing the file also closes the streams that getInputStream gave out.
        zipFile.close();
    }
}
