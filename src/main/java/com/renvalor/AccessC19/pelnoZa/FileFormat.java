/*
 * Names the two download file formats, each printing as its lowercase extension.
 */
package com.renvalor.AccessC19.pelnoZa;

import java.util.Locale;

public enum FileFormat {
    CSV("csv"),
    ZIP("zip");

    private final String text;
    FileFormat(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Matches "csv" in any case. Every other string, such as "txt", falls back to ZIP, and a null
     * value throws.
     */
    public static FileFormat stringConverter(String value) {

        FileFormat format = ZIP;

        if(value.toLowerCase(Locale.ROOT).equals("csv")) format = CSV;

        return format;
    }
}
