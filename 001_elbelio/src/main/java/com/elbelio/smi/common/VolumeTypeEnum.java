/*
 * Declares seven volume-type constants with no fields or methods.
 */
package com.elbelio.smi.common;

public enum VolumeTypeEnum {
    ALL,
    AOUVOL,
    NON_AOUVOL,
    QSVVOL,
    NON_QSVVOL,
    NON_AOUVOL_OR_NON_QSVVOL,
    AOUVOL_OR_QSVVOL
}
