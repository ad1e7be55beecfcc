package com.telvivel.mod.movefx;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A self-cast: the caster is the target, so the effect is staged on the
 * caster's own body.
 */
abstract class AbstractSelfFx extends AbstractMoveFx {

    /**
     * Both the source and the target fallback sit 0.9 above the feet, so the effect is anchored on
     * the caster's body.
     */
    protected AbstractSelfFx(final Entity user, final Vec3 feet, final float scale, final int durationTicks) {
        super(feet.add(0, 0.9, 0), user, feet.add(0, 0.9, 0), scale, durationTicks);
    }

    /** The caster's hitbox. */
    protected AABB body() {
        return this.targetBox;
    }

    protected Vec3 center() {
        return this.targetCenter;
    }

    protected Vec3 feet() {
        return new Vec3(this.targetCenter.x, this.targetBox.minY, this.targetCenter.z);
    }

    protected Vec3 head() {
        return new Vec3(this.targetCenter.x, this.targetBox.maxY, this.targetCenter.z);
    }

    protected double height() {
        // Clamped to at least 0.8, so very small hitboxes still get a visible effect.
        return Math.max(0.8, this.targetBox.getYsize());
    }

    protected double size() {
        // getSize() is the mean of the box's three sides, with the same 0.8 minimum.
        return Math.max(0.8, this.targetBox.getSize());
    }

    /** A spot on the caster's own body. */
    protected Vec3 onBody() {
        return this.onTargetBody();
    }
}
