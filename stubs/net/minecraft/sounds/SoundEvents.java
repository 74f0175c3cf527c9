// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents, written for this mod's calls.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("entity.experience_orb.pickup");

    private SoundEvents() {
    }
}
