package net.ralsalor.energy;

/**
 * Shared energy contract. Insert and extract return the amount actually moved, which may be less
 * than requested. A simulated call reports that amount, and a caller can use it to size the real
 * transfer.
 */
public interface EnergyStorage {
    
    /** Returns the amount of energy currently stored. */
    int getEnergy();

    /** Returns the maximum amount of energy that can be stored. */
    int getMaxEnergy();

    /** 
     * Inserts up to maxInsert energy into this storage.
     * @param maxInsert The maximum amount of energy to insert.
     * @param simulate If true, the insertion is only simulated.
     * @return The actual amount of energy that was accepted.
     */
    int insertEnergy(int maxInsert, boolean simulate);

    /** 
     * Extracts up to maxExtract energy from this storage.
     * @param maxExtract The maximum amount of energy to extract.
     * @param simulate If true, the extraction is only simulated.
     * @return The actual amount of energy that was extracted.
     */
    int extractEnergy(int maxExtract, boolean simulate);

    /** Returns true if energy can be extracted from this storage. */
    boolean canExtract();

    /** Returns true if energy can be inserted into this storage. */
    boolean canInsert();

    /** Returns the maximum transfer rate for this storage. */
    int getTransferRate();
}
