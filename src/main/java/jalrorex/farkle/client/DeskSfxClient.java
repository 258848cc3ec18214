/*
 * Builds and plays positional client-side sounds for blocks and entities on the DeskSfx source.
 * Each public overload rejects a null position or sound, then takes a block centre or the entity's
 * coordinates and a random source. All of them end in the private factory: play sends the instance
 * straight to the sound manager, while create returns it to the caller, or null on null input.
 */
package jalrorex.farkle.client;

import jalrorex.farkle.DeskSfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class DeskSfxClient {
    private DeskSfxClient() {
    }

    public static void play(BlockPos pos, SoundEvent sound, float pitch, float volume) {
        if (pos == null || sound == null) return;
        // Block coordinates mark a corner, so the sound is centred by adding 0.5 per axis, e.g.
        // (3, 64, -2) becomes (3.5, 64.5, -1.5).
        Vec3 center = Vec3.atCenterOf(pos);
        play(center.x, center.y, center.z, sound, pitch, volume);
    }

    public static void play(Entity entity, SoundEvent sound, float pitch, float volume) {
        if (entity == null || sound == null) return;
        play(entity.getX(), entity.getY(), entity.getZ(), sound, pitch, volume);
    }

    public static SoundInstance create(Entity entity, SoundEvent sound, float pitch, float volume) {
        if (entity == null || sound == null) return null;
        // Uses the entity's own random source rather than the level's.
        return create(entity.getX(), entity.getY(), entity.getZ(), sound, pitch, volume, entity.getRandom());
    }

    public static SoundInstance create(BlockPos pos, SoundEvent sound, float pitch, float volume) {
        if (pos == null || sound == null) return null;
        Vec3 center = Vec3.atCenterOf(pos);
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, a fresh random source stands in so creation still works.
        RandomSource random = mc.level != null ? mc.level.getRandom() : RandomSource.create();
        return create(center.x, center.y, center.z, sound, pitch, volume, random);
    }

    private static void play(double x, double y, double z, SoundEvent sound, float pitch, float volume) {
        Minecraft mc = Minecraft.getInstance();
        // Without a sound manager nothing is built or played.
        if (mc.getSoundManager() == null) return;
        RandomSource random = mc.level != null ? mc.level.getRandom() : RandomSource.create();
        SoundInstance instance = create(x, y, z, sound, pitch, volume, random);
        if (instance != null) mc.getSoundManager().play(instance);
    }

    private static SoundInstance create(
            double x,
            double y,
            double z,
            SoundEvent sound,
            float pitch,
            float volume,
            RandomSource random) {
        // Negative volume is clamped to zero (-0.4 becomes 0.0), while pitch passes through
        // unchanged.
        return new SimpleSoundInstance(sound, DeskSfx.SOURCE, 1.0F * Math.max(0.0F, volume),
                pitch, random, x, y, z);
    }
}
