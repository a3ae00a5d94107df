package com.norvavo.android.variant;

/**
 * Kind of library build. PreProduction reports detailed networking data and exact locations;
 * Production reports only presence flags and rounded locations.
 */
public enum LibraryType {
    /**
     * This is the default of Variant.type, so the QA build reports in full detail.
     */
    PreProduction,
    Production
}
