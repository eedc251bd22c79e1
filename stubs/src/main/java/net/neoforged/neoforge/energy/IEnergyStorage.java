// Stand-in for NeoForge (not served): a store of energy (FE) that can be filled and drawn from.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Returns the energy that was (or would be) added. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Returns the energy that was (or would be) taken. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();
}
