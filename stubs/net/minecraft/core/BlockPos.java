// Stand-in for Minecraft's net.minecraft.core.BlockPos, written for this mod's calls.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    /** Packs x and z in 26 bits each and y in the low 12 bits. */
    public long asLong() {
        return ((long) (getX & 0x3FFFFFF) << 38) | ((long) (getZ & 0x3FFFFFF) << 12) | (getY & 0xFFF);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos immutable() {
        return this;
    }

    public double distSqr(BlockPos other) {
        double x = getX - other.getX, y = getY - other.getY, z = getZ - other.getZ;
        return x * x + y * y + z * z;
    }

    public String toShortString() {
        return getX + ", " + getY + ", " + getZ;
    }
}
