/*
 * Redirects the single evaluateEnvironment call in SoundPhysics.processSound through a distance
 * check. For a far Pixelmon sound, setDefaultEnvironment runs and null is returned; any other
 * sound gets the original evaluation with unchanged arguments. @Pseudo lets the mixin be declared
 * even when SoundPhysics is not installed.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.client.UltraOptimizer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Caps SoundPhysics's per-sound environment cost for Pixelmon sounds. When the gate is
 * enabled, a Pixelmon sound farther from the camera than the configured distance gets
 * SoundPhysics's default environment instead of a full environment evaluation. Other
 * sounds are untouched.
 */
@Pseudo
@Mixin(targets = "com.sonicether.soundphysics.SoundPhysics", remap = false)
public abstract class SoundPhysicsPixelmonGateMixin {

    private static final String PIXELMON = "pixelmon";

    /**
     * Mixin binds these shadows to SoundPhysics's real static methods, so the bodies never
     * execute; the throw only satisfies the compiler.
     */
    @Shadow
    private static Vec3 evaluateEnvironment(int sourceId, double x, double y, double z,
                                            SoundSource category, ResourceLocation name, boolean isStatic) {
        throw new AssertionError();
    }

    @Shadow
    public static void setDefaultEnvironment(int sourceId, boolean isStatic) {
        throw new AssertionError();
    }

    /**
     * The redirect's parameters mirror evaluateEnvironment's signature exactly, which lets the
     * original call be forwarded unchanged.
     */
    @Redirect(method = "processSound(IDDDLnet/minecraft/sounds/SoundSource;"
            + "Lnet/minecraft/resources/ResourceLocation;Z)Lnet/minecraft/world/phys/Vec3;",
            at = @At(value = "INVOKE",
                    target = "Lcom/sonicether/soundphysics/SoundPhysics;"
                            + "evaluateEnvironment(IDDDLnet/minecraft/sounds/SoundSource;"
                            + "Lnet/minecraft/resources/ResourceLocation;Z)Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    private static Vec3 prime$gate(int sourceId, double x, double y, double z,
                                   SoundSource category, ResourceLocation name, boolean isStatic) {
        if (prime$farPixelmon(x, y, z, name)) {
            setDefaultEnvironment(sourceId, isStatic);
            return null;
        }
        return evaluateEnvironment(sourceId, x, y, z, category, name, isStatic);
    }

    private static boolean prime$farPixelmon(double x, double y, double z, ResourceLocation name) {
        if (!UltraOptimizer.soundPhysicsGate()) return false;
        // Matches the exact namespace string, so sounds from every other mod and from vanilla are
        // never gated.
        if (name == null || !PIXELMON.equals(name.getNamespace())) return false;
        // A sound at 0,0,0 is treated as relative and never distance-gated.
        if (x == 0 && y == 0 && z == 0) return false;
        Minecraft mc = Minecraft.getInstance();
        // With no player in the world, the sound falls through to full evaluation.
        if (mc == null || mc.player == null) return false;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double r = UltraOptimizer.soundPhysicsGateBlocks();
        // Squared distances avoid a square root, and the comparison is strict. With r = 32, a
        // sound 40 blocks away gives 1600 > 1024 and is gated, while one exactly 32 blocks away is
        // evaluated normally.
        return cam.distanceToSqr(x, y, z) > r * r;
    }
}
