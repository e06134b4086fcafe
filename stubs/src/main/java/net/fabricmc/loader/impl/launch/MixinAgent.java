// Stand-in for Fabric Loader's launcher: a Java agent that boots the real Mixin library and applies
// the mixin configs named in fabric.mod.json to the stand-in game's classes as they load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : FabricLoader.getInstance().mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        service.enterDefaultPhase();
        IMixinTransformer transformer = service.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")) {
                    return null;
                }
                try {
                    String className = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(className, className, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM drops what a transformer throws, so a failing mixin stops the game here.
                    System.err.println("Mixin failed on " + name);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }
}
