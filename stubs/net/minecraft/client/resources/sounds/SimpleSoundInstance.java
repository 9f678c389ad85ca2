// Stand-in for Minecraft's simple sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Keeps only id, volume and pitch.
 */
public record SimpleSoundInstance(Identifier identifier, float volume, float pitch) {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), volume, pitch);
    }
}
