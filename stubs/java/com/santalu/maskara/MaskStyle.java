// Stands for the maskara library's MaskStyle.
package com.santalu.maskara;

public enum MaskStyle {
    /** The whole mask shows, empty slots as the mask character. */
    PERSISTENT,
    /** The mask shows only up to the last typed character. */
    COMPLETABLE
}
