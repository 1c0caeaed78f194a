/*
 * Holds app-wide string constants in a class that cannot be instantiated.
 */
package com.peldenix.dmf.base;

/**
 * App-wide constants.
 */
public final class Const {

    /** User-Agent header sent with every download. */
    public static final String userAgent = "DMF Android";

    private Const() { }
}
