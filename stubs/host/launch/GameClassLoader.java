// Part of the stand-in launcher: loads game and mod classes child-first, passing their bytes through Mixin's transformer.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Classes under the listed prefixes are defined here from the class path, after Mixin transforms
 * them, even when the parent could load them; other names go to the parent first.
 */
final class GameClassLoader extends URLClassLoader {
    private static final String[] CHILD_FIRST = {
        "net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.", "net.fabricmc.loader.", "host.game.", "dev.eyw.chatutils."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    GameClassLoader(URL[] urls, ClassLoader parent, IMixinTransformer transformer) {
        super(urls, parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean childFirst = false;
        for (String prefix : CHILD_FIRST) {
            childFirst |= name.startsWith(prefix);
        }
        if (!childFirst) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
