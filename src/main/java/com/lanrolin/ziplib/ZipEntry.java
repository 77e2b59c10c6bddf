/*
 * Wraps java.util.zip.ZipEntry: the name constructor makes new entries, the copy constructor wraps
 * the ones ZipFile reads.
 */
package com.lanrolin.ziplib;

/**
 * An entry of a zip archive: java.util.zip's, read through ZipFile or written to ZipOutputStream.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

    public ZipEntry(String name) {
        super(name);
    }

    ZipEntry(java.util.zip.ZipEntry entry) {
        super(entry);
    }
}
