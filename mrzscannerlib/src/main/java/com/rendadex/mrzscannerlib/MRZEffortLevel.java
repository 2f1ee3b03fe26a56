/*
 * Offers one effort level, TRY_HARDER, whose getValue returns 2.
 */
package com.rendadex.mrzscannerlib;

enum MRZEffortLevel {
    EFFORT_LEVEL_TRY_HARDER(2);

    private final int value;

    MRZEffortLevel(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
