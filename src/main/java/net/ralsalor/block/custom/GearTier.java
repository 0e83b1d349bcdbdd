/*
 * A single constant, NONE, at ordinal 0.
 */
package net.ralsalor.block.custom;

/**
 * The speed tier of the gear installed in a machine's gear slot; NONE when the slot is empty.
 */
public enum GearTier {
    NONE
}
