/*
 * Hooks the server's explosion code so that, once an explosion has worked out which block
 * positions it hits, that list and the spawner data of the explosion's level are handed to the
 * mod's protection routine.
 */
package de.lanlebex.fps.mixin;

import de.lanlebex.fps.FritOreProductionSpawners;
import de.lanlebex.fps.SpawnerData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With remap off, Mixin uses the target names exactly as written.
 */
@Mixin(value = ServerExplosion.class, remap = false)
public abstract class FpsExplosionMixin {

    /**
     * Keep explosions from destroying spawner blocks by filtering the
     * exploded positions against the level's spawner data.
     */
    @Inject(method = "calculateExplodedPositions", at = @At("RETURN"))
    private void protectSpawners(CallbackInfoReturnable<List<BlockPos>> cir) {
        // The cast through Object is needed because this mixin class is not statically a
        // ServerExplosion, though at runtime it is that instance.
        ServerLevel level = ((ServerExplosion) (Object) this).level();
        // No new return value is set, so the explosion keeps the same list object it computed.
        FritOreProductionSpawners.protectExplosion(
                cir.getReturnValue(), SpawnerData.of(level));
    }
}
