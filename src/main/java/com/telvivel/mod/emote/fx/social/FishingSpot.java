package com.telvivel.mod.emote.fx.social;

import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

/** Where a cast lands: {@code dist} ahead of the feet, else the cue's anchor, dropped to the ground. */
final class FishingSpot {
    private FishingSpot() {}

    static Vec3 landing(EmoteCueContext ctx) {
        // Distance is capped at 12 blocks; zero or a negative value means the anchor is used.
        float dist = Math.min(12f, ctx.param("dist", 0f));
        Vec3 base;
        if (dist > 0f) {
            Vec3 feet = ctx.anchor("feet", 1f);
            base = feet.add(ctx.forward(1f).scale(dist));
            // Sets the probe 0.4 above foot level so groundY can find ground near the feet on
            // uneven terrain.
            base = new Vec3(base.x, feet.y + 0.4, base.z);
        } else {
            base = ctx.anchor(1f);
        }
        return new Vec3(base.x, CueKit.groundY(base, 7), base.z);
    }
}
