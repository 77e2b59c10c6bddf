/*
 * Carries java.util.zip.ZipException's message, rethrown under this package's type by ZipFile.
 */
package com.lanrolin.ziplib;

/**
 * A damaged zip archive, as this package reports it.
 */
public class ZipException extends java.util.zip.ZipException {

    public ZipException(String message) {
        super(message);
    }
}
