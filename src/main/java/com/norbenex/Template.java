/*
 * Declares an empty class that holds only a private log tag constant.
 */
package com.norbenex;

public class Template {
    private final static String LOG_TAG = "Template";
}
