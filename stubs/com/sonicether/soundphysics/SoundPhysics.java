// Stand-in for Sound Physics Remastered's SoundPhysics (a client mod that may be loaded beside the
// game): for each sound played it evaluates the surroundings (echo and muffling), or gives the
// sound the default environment. The stand-in keeps which sources got which.
package com.sonicether.soundphysics;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public class SoundPhysics {
    /** The sources whose surroundings were evaluated, and those given the default environment. */
    public static final List<Integer> evaluated = new ArrayList<>();
    public static final List<Integer> defaulted = new ArrayList<>();

    /** Music and the master channel play everywhere alike; every other sound is evaluated where it is. */
    public static Vec3 processSound(int sourceId, double x, double y, double z, SoundSource category,
                                    ResourceLocation name, boolean isStatic) {
        if (category == SoundSource.MASTER || category == SoundSource.MUSIC) {
            setDefaultEnvironment(sourceId, isStatic);
            return null;
        }
        return evaluateEnvironment(sourceId, x, y, z, category, name, isStatic);
    }

    private static Vec3 evaluateEnvironment(int sourceId, double x, double y, double z, SoundSource category,
                                            ResourceLocation name, boolean isStatic) {
        evaluated.add(sourceId);
        return new Vec3(x, y, z);
    }

    public static void setDefaultEnvironment(int sourceId, boolean isStatic) {
        defaulted.add(sourceId);
    }
}
