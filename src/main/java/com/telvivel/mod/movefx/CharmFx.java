package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Charm: pale motes gather at the caster while a ring of hearts orbits there. The hearts then cross on
 * curving, smoothstep-eased arcs to circle the target's head, threads carry colour from the target's limbs
 * up into them while the limbs dim, and finally the hearts drift away and shrink. The target's size sets
 * the scale.
 */
final class CharmFx extends AbstractMoveFx {
    /**
     * rose pink, the heart rim
     */
    private static final int ROSE = 0xFFFF7FB8;
    /**
     * deep pink, where the fill thickens
     */
    private static final int DEEP_ROSE = 0xFFE0468C;
    /**
     * soft cream, the heart's inner face
     */
    private static final int CREAM = 0xFFFFF2DC;
    /**
     * warm red, the drained limbs and threads
     */
    private static final int WARM_RED = 0xFFFF3B34;
    /**
     * pale blush, the sigil hoops
     */
    private static final int PALE = 0xFFFFD9E8;

    /**
     * The nominal timeline the sequence beats below were tuned against (ticks).
     */
    private static final int NOMINAL_TICKS = 44;
    /**
     * Nominal beat where the charm knits at the caster, then the hearts cross…
     */
    private static final int DRIFT_END_N_PLACEHOLDER_UNUSED = 0;
}
