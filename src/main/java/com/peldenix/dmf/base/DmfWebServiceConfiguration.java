/*
 * Holds the brand code as a constant; the private constructor keeps the class from being
 * instantiated.
 */
package com.peldenix.dmf.base;

/**
 * Settings of the brand that this build serves.
 */
public final class DmfWebServiceConfiguration {

    /** Brand code; files on external storage live in the hidden folder "." + DMF_BrandCode. */
    public static final String DMF_BrandCode = "dmf";

    private DmfWebServiceConfiguration() { }
}
