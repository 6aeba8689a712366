/*
 * Local file names in the app's files directory, given by toString, used for downloads and
 * conversions.
 */
package com.renvalor.AccessC19.pelnoZa;

public enum LocalFiles {

    USERS_CARDS("LOCAL_U_C"),
    USERS("LOCAL_U"),
    CARDS("LOCAL_C"),;

    private final String text;


    LocalFiles(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
