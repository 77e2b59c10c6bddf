/*
 * Adds no behaviour to java.util.zip.ZipOutputStream; putNextEntry takes this package's ZipEntry
 * like any java.util.zip one.
 */
package com.lanrolin.ziplib;

import java.io.OutputStream;

/**
 * Writes a zip archive through java.util.zip. A stored entry (method 0) needs its CRC and sizes
 * set before putNextEntry; with the same entries in, the bytes out are always the same.
 */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {

    public ZipOutputStream(OutputStream out) {
        super(out);
    }
}
