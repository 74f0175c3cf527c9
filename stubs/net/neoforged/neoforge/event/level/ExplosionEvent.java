// Stand-in for NeoForge's ExplosionEvent, written for this mod's calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final ServerExplosion explosion;

    protected ExplosionEvent(ServerExplosion explosion) {
        this.explosion = explosion;
    }

    public Level getLevel() {
        return explosion.level();
    }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;

        public Detonate(ServerExplosion explosion, List<BlockPos> affectedBlocks) {
            super(explosion);
            this.affectedBlocks = affectedBlocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
