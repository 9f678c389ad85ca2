// Stand-in for Minecraft's sound manager: knows the ids of every assets/*/sounds.json, prints what it plays.
package net.minecraft.client.sounds;

import com.google.gson.JsonParser;

import host.game.Assets;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private Set<Identifier> available;

    /**
     * Prints instead of playing audio. An unknown id only prints a notice, where Minecraft plays
     * nothing.
     */
    public void play(SimpleSoundInstance sound) {
        if (getAvailableSounds().contains(sound.identifier())) {
            System.out.println(String.format(Locale.ROOT, "[sound] %s volume %.2f pitch %.2f", sound.identifier(), sound.volume(), sound.pitch()));
        } else {
            System.out.println("[sound] unknown sound " + sound.identifier());
        }
    }

    public synchronized Collection<Identifier> getAvailableSounds() {
        // The set is built once and kept, where Minecraft's set follows resource reloads.
        if (available == null) {
            Set<Identifier> found = new HashSet<>();
            Assets.find("sounds.json").forEach((namespace, files) -> {
                for (byte[] file : files) {
                    for (String path : JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonObject().keySet()) {
                        found.add(Identifier.fromNamespaceAndPath(namespace, path));
                    }
                }
            });
            available = Set.copyOf(found);
        }
        return available;
    }
}
