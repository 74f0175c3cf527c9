// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: finds the blocks in its radius.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record ServerExplosion(ServerLevel level, BlockPos center, double radius) {
    /** Every non-air block whose centre is within the radius, in a list the caller may change. */
    public List<BlockPos> calculateExplodedPositions() {
        return level.blockPositions().stream().filter(pos -> pos.distSqr(center) <= radius * radius)
                .sorted((a, b) -> Long.compare(a.asLong(), b.asLong())).collect(java.util.stream.Collectors.toList());
    }
}
