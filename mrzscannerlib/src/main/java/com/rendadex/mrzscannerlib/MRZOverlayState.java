/*
 * Overlay modes: normal scanning, or one side of an ID session.
 */
package com.rendadex.mrzscannerlib;

enum MRZOverlayState {
    NORMAL,
    SCANNING_FRONT,
    SCANNING_BACK
}
