/*
 * Plays a timed jump-kick effect whose stage is picked each tick from the fraction of elapsed
 * ticks over the duration: run-up, flight, the kick itself, then a skid. onTick fires the one-shot
 * sounds and pushes, spawns particles, and sets the fields the draw methods read. Those fields are
 * the intensities wake, footRing and impact, the skid point queue, and the impact point with its
 * tick. renderCore and renderDark only read that state, so what they draw always lags the latest
 * tick. The flags flying, kicked and ploughed keep each one-shot event from repeating, and
 * onMissed adds a plough only after the kick has happened.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Jump-kick effect: a run-up with dust and speed streaks, a flight with a wind
// cone trailing the body and rings around the foot, an impact burst at the
// target and a dust skid afterwards; a miss ploughs a furrow into the ground.
final class JumpKickFx extends AbstractMoveFx {

    /**
     * Colors are packed ARGB ints, all with a fully opaque alpha byte.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFEAF6FF;
    private static final int SKY = 0xFF8FD4FF;
    private static final int DEEP_SKY = 0xFF2E7FD0;
    private static final int DUST = 0xFF5E5448;
    private static final int PALE_DUST = 0xFF9E8F79;

    /**
     * Phase thresholds on the clamped age/duration fraction. With a 26-tick duration, ages 0 to 4
     * are run-up (5/26 is about 0.1923, no longer below 0.192), ages 5 to 12 are flight (12/26 is
     * about 0.4615), age 13 is the kick, and the skid trail starts at age 16 (16/26 is about
     * 0.6154).
     */
    private static final float RUNUP_END = 0.192F;
    private static final float FLIGHT_END = 0.462F;
    private static final float KICK_END = 0.615F;

    /**
     * Point, ribbon and side counts used when building the geometry.
     */
    private static final int RUNUP_STRANDS = 5;
    private static final int RUNUP_POINTS = 4;
    private static final int CONE_RIBBONS = 4;
    private static final int RIBBON_POINTS = 5;
    private static final int SKID_POINTS = 11;
    private static final int FOOT_RING_SIDES = 22;
    private static final int AIM_RINGS = 2;

    private final Entity user;
    /**
     * Recent feet positions with the newest at the front, capped at SKID_POINTS entries.
     */
    private final Deque<Vec3> skid = new ArrayDeque<>();
    /**
     * Ramped up by the tick logic and multiplied down after the kick; the draw methods scale their
     * alpha by it.
     */
    private float wake;
    private float footRing;
    private boolean flying;
    private boolean kicked;
    private boolean ploughed;
    private float impact;
    private Vec3 hitAt;
    /**
     * Stays at -1 until the kick, and both the delayed step sound and the gouge fade test against
     * it.
     */
    private int kickTick = -1;

    JumpKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /**
     * Clamped so that once age passes duration the effect stays in its last stage.
     */
    private float phase() {
        return Math.min(1.0F, (float) this.age / (float) this.duration);
    }

    /**
     * When the user is gone, this falls back to a box one block wide around the source, reaching
     * from 1 below it to 0.5 above.
     */
    private AABB body() {
        if (this.user != null && !this.user.isRemoved()) {
            return drawnBox(this.user);
        }

        return new AABB(this.source.subtract(0.5, 1.0, 0.5), this.source.add(0.5, 0.5, 0.5));
    }

    // Point just ahead of the body's leading side, a little below its center.
    private Vec3 foot(AABB box) {
        // Reach is half the wider horizontal side, pushed 5% past the edge. For a 0.6 by 1.8 by
        // 0.6 box, the point sits 0.315 ahead of the center and 0.396 below it.
        double reach = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        return leadFoot(box.getCenter().add(this.dir.scale(reach * 1.05))
                .subtract(0.0, box.getYsize() * 0.22, 0.0));
    }

    private Vec3 feet(AABB box) {
        return new Vec3(box.getCenter().x, box.minY, box.getCenter().z);
    }

    /**
     * AABB.getSize averages the three sides, so a 0.6 by 1.8 by 0.6 box gives 1.0 times 0.42,
     * which is 0.42, raised to the 0.45 floor.
     */
    private float bodyRadius(AABB box) {
        return (float) Math.max(0.45, box.getSize() * 0.42);
    }

    /**
     * The apex sits behind the center along the aim, at least 2.2 away, or 2.6 for a box of
     * average size 1.0.
     */
    private Vec3 coneApex(AABB box) {
        return box.getCenter().subtract(this.dir.scale(Math.max(2.2, box.getSize() * 2.6)));
    }

    @Override
    protected void onTick() {
        float p = phase();
        AABB box = body();
        Vec3 center = box.getCenter();

        // Run-up stage; it returns early, so the decay at the end of the method does not run yet.
        if (p < RUNUP_END) {
            // These sounds play only on the tick where age equals 1.
            if (this.age == 1) {
                sound(center, SoundEvents.RAVAGER_STEP, 0.8F, 1.15F);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 1.6F);
            }
            // Adds 0.2 per tick, so the wake reaches full strength after five run-up ticks.
            this.wake = Math.min(1.0F, this.wake + 0.2F);
            Vec3 feet = feet(box);
            // Dust kicked up behind the feet.
            for (int i = 0; i < 2; i++) {
                puff(feet.subtract(this.dir.scale(0.2 + this.rnd.nextDouble() * 0.4))
                                .add(jitter(0.18)).add(0.0, 0.05, 0.0),
                        this.dir.scale(-(0.07 + this.rnd.nextDouble() * 0.06)).add(0.0, 0.035, 0.0),
                        16 + this.rnd.nextInt(8), 0.24F, 0.035F, DUST, 0.28F);
            }
            for (int i = 0; i < 3; i++) {
                mote(inBox(box).subtract(this.dir.scale(0.25)),
                        this.dir.scale(-0.22).add(jitter(0.03)),
                        6, 0.05F * this.scale, PALE, WHITE, 0.0F, 0.95F);
            }
            return;
        }

        if (p < FLIGHT_END) {
            // The flag makes the launch push and sounds happen once, on the first flight tick.
            if (!this.flying) {
                this.flying = true;
                thrustSelf(0.0F);
                sound(center, SoundEvents.BREEZE_JUMP, 1.0F, 1.15F);
                sound(center, SoundEvents.WIND_CHARGE_BURST.value(), 0.8F, 1.05F);
            }
            // The wake is held at full during flight while the foot ring grows by 0.25 per tick.
            this.wake = 1.0F;
            this.footRing = Math.min(1.0F, this.footRing + 0.25F);
            Vec3 foot = foot(box);
            double radius = bodyRadius(box) * 0.55;
            // Motes swirling around the foot.
            for (int i = 0; i < 4; i++) {
                // Each mote starts at a random angle on the ring, and its velocity uses the
                // direction a quarter turn further on (1.57 rad), so it swirls around the foot.
                double a = this.rnd.nextDouble() * Math.PI * 2.0;
                Vec3 ring = aroundAim(a).scale(radius);
                mote(foot.add(ring),
                        aroundAim(a + 1.57).scale(0.16).add(this.dir.scale(-0.06)),
                        7, 0.06F * this.scale, this.rnd.nextBoolean() ? WHITE : SKY,
                        PALE, 0.0F, 0.94F);
            }
            // Slipstream motes streaming back past the body.
            for (int i = 0; i < 3; i++) {
                mote(inBox(box).subtract(this.dir.scale(0.3 + this.rnd.nextDouble() * 0.6)),
                        this.dir.scale(-0.26).add(jitter(0.03)),
                        6, 0.055F * this.scale, PALE, SKY, 0.0F, 0.96F);
            }
            // Every third tick a swoop plays, with k running from 0 to 1 across the flight so that
            // the pitch rises from 1.1 toward 1.95.
            if (this.age % 3 == 0) {
                float k = (p - RUNUP_END) / (FLIGHT_END - RUNUP_END);
                sound(center, SoundEvents.PHANTOM_SWOOP, 0.6F, 1.1F + k * 0.85F);
            }
            return;
        }

        // Runs on the first tick past FLIGHT_END. It records the tick and the impact point, sets
        // impact to full and returns, so the decay starts on the following tick.
        if (!this.kicked) {
            this.kicked = true;
            this.kickTick = this.age;
            this.impact = 1.0F;
            this.hitAt = impactPoint;
            sound(this.hitAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.75F);
            sound(this.hitAt, SoundEvents.GENERIC_EXPLODE.value(), 0.65F, 1.3F);
            sound(this.hitAt, SoundEvents.BREEZE_SHOOT, 0.9F, 1.1F);
            sound(this.hitAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 1.0F);
            traumaNear(0.7F, 30.0);
            strikeTarget(1.4F, React.RATTLE);
            // Burst of motes from the impact point.
            for (int i = 0; i < 34; i++) {
                // The burst direction goes outward around the aim with random jitter, then a
                // forward push along the aim is added to the velocity.
                Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.4)).normalize();
                mote(this.hitAt, out.scale(0.18 + this.rnd.nextDouble() * 0.28)
                                .add(this.dir.scale(0.3 + this.rnd.nextDouble() * 0.35)),
                        14 + this.rnd.nextInt(12), 0.08F * this.scale,
                        this.rnd.nextBoolean() ? WHITE : SKY, PALE, 0.02F, 0.95F);
            }
            // Dust rising from the ground at impact.
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(0.7)).add(0.0, 0.1, 0.0),
                        this.dir.scale(0.06).add(jitter(0.04)).add(0.0, 0.05, 0.0),
                        26 + this.rnd.nextInt(12), 0.45F, 0.06F, DUST, 0.36F);
            }
            // A miss already known at the kick ploughs here, and a miss reported later is handled
            // by onMissed.
            if (this.missed) {
                plough(box);
            }
            return;
        }

        // A single landing step plays four ticks after the kick.
        if (this.kickTick >= 0 && this.age == this.kickTick + 4) {
            sound(feet(box), SoundEvents.RAVAGER_STEP, 0.7F, 1.3F);
        }
        // From KICK_END on, each tick pushes the current feet position and drops the oldest past
        // 11, so the trail follows the body.
        if (p >= KICK_END) {
            this.skid.addFirst(feet(box).add(0.0, 0.06, 0.0));
            while (this.skid.size() > SKID_POINTS) {
                this.skid.removeLast();
            }
            if (this.age % 2 == 0) {
                puff(feet(box).add(jitter(0.3)).add(0.0, 0.08, 0.0),
                        this.dir.scale(0.05).add(0.0, 0.04, 0.0),
                        20 + this.rnd.nextInt(10), 0.3F, 0.045F, DUST, 0.26F);
            }
        }
        // Geometric decay per tick. Impact falls below its 0.03 draw threshold after 22 ticks
        // (0.85^22 is about 0.028), the wake below 0.05 after 19, and the foot ring below 0.04
        // after 26.
        this.footRing *= 0.88F;
        this.wake *= 0.85F;
        this.impact *= 0.85F;
    }

    private void plough(AABB box) {
        // The flag stops onMissed from ploughing a second time and turns on the gouge in
        // renderDark.
        this.ploughed = true;
        stompSelf(0.0F);
        swaySelf(2, 6.0F);
        sound(ground(), SoundEvents.STONE_BREAK, 0.9F, 0.6F);
        sound(ground(), SoundEvents.PLAYER_ATTACK_CRIT, 0.7F, 0.6F);
        Vec3 feet = feet(box);
        // Dust thrown up along the furrow ahead of the feet.
        for (int i = 0; i < 16; i++) {
            // Dust spreads over the first 2.4 blocks ahead of the feet.
            Vec3 along = feet.add(this.dir.scale(this.rnd.nextDouble() * 2.4))
                    .add(jitter(0.35));
            puff(along.add(0.0, 0.08, 0.0),
                    this.dir.scale(0.08).add(0.0, 0.07 + this.rnd.nextDouble() * 0.05, 0.0),
                    26 + this.rnd.nextInt(14), 0.46F, 0.07F, DUST, 0.42F);
        }
    }

    @Override
    protected void onMissed() {
        // A miss reported before the kick is ignored here, because the kick branch checks missed
        // itself.
        if (this.kicked && !this.ploughed) {
            plough(body());
        }
    }

    // Thin cylinder along the axis, drawn as a ring facing the aim direction.
    private static void aimRing(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                float radius, float depth, int color, int rim, float alpha, int sides) {
        // A near-zero axis falls back to vertical, which avoids normalizing a zero vector.
        Vec3 half = axis.lengthSqr() < 1.0E-9 ? new Vec3(0.0, depth * 0.5, 0.0)
                : axis.normalize().scale(depth * 0.5);
        FxGeometry.cylinder(buffer, cam, center.subtract(half), center.add(half),
                radius, radius, sides, color, rim, alpha, alpha * 0.25F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        Vec3 center = box.getCenter();
        float p = phase();

        // Run-up drawing, skipped once the effect is dying.
        if (p < RUNUP_END && !this.dying) {
            Vec3 feet = feet(box);
            Vec3 across = aroundAim(0.0);
            // Speed streaks trailing back from the feet during the run-up.
            for (int i = 0; i < RUNUP_STRANDS; i++) {
                // For five strands the spread values are -0.6, -0.3, 0, 0.3 and 0.6. Outer strands
                // start higher (0.344 at the edges), run longer (2.0 back) and splay 1.6 times
                // further sideways.
                double spread = (i - (RUNUP_STRANDS - 1) * 0.5) * 0.3;
                Vec3 root = feet.add(across.scale(spread))
                        .add(0.0, 0.14 + Math.abs(spread) * 0.34, 0.0);
                Vec3 tail = root.subtract(this.dir.scale(1.4 + Math.abs(spread)))
                        .add(across.scale(spread * 1.6))
                        .add(0.0, Math.abs(spread) * 0.45, 0.0);
                Vec3[] pts = new Vec3[RUNUP_POINTS];
                for (int j = 0; j < RUNUP_POINTS; j++) {
                    // Points are spaced evenly from root to tail at 0, 1/3, 2/3 and 1.
                    pts[j] = root.lerp(tail, j / (float) (RUNUP_POINTS - 1));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.26F * this.scale, 0.03F * this.scale,
                        WHITE, SKY, 0.6F * this.wake * this.fade, 0.0F);
            }
            // Shrinking rings under the feet.
            float mark = (float) box.getXsize() * (1.5F - 0.6F * this.wake);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, mark, 0.2F,
                    SKY, 0.5F * this.wake * this.fade, 28);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.06, feet.z, mark * 0.6F, 0.14F,
                    WHITE, 0.42F * this.wake * this.fade, 22);
        }

        // The cone shows while the wake is visible and disappears at the kick, even though the
        // wake is still decaying.
        if (this.wake > 0.05F && !this.kicked && !this.dying) {
            // Wind cone trailing behind the body.
            Vec3 apex = coneApex(box);
            float r = bodyRadius(box);
            FxGeometry.cylinder(buffer, cam, center.subtract(this.dir.scale(r * 0.4)), apex,
                    r * 1.15F, 0.02F, 16, SKY, WHITE, 0.3F * this.wake * this.fade, 0.0F);
            FxGeometry.cylinder(buffer, cam, center.subtract(this.dir.scale(r * 0.4)), apex,
                    r * 0.55F, 0.02F, 12, WHITE, PALE, 0.45F * this.wake * this.fade, 0.0F);
            // Streaks turning slowly along the cone.
            for (int i = 0; i < CONE_RIBBONS; i++) {
                // The ribbons sit a quarter turn apart and rotate together as t advances.
                double a = i * Math.PI * 0.5 + t * 0.1;
                Vec3 out = aroundAim(a);
                Vec3[] pts = new Vec3[RIBBON_POINTS];
                for (int j = 0; j < RIBBON_POINTS; j++) {
                    float k = j / (float) (RIBBON_POINTS - 1);
                    Vec3 on = center.lerp(apex, k);
                    // Widest at the body, closing in toward the apex.
                    double swell = Math.sin((1.0F - k) * Math.PI * 0.5) * r * 1.25;
                    pts[j] = on.add(out.scale(swell));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22F * this.scale, 0.02F * this.scale,
                        WHITE, SKY, 0.55F * this.wake * this.fade, 0.0F);
            }
        }

        if (this.footRing > 0.04F && !this.dying) {
            // Rings around the foot, facing the aim direction.
            Vec3 foot = foot(box);
            // The ring radius scales with footRing, so it grows during flight and shrinks after
            // the kick.
            float r = bodyRadius(box) * 0.62F * this.footRing;
            aimRing(buffer, cam, foot, this.dir, r, 0.1F, SKY, WHITE, 0.75F * this.footRing * this.fade, FOOT_RING_SIDES);
            aimRing(buffer, cam, foot.add(this.dir.scale(r * 0.55)), this.dir, r * 0.6F, 0.07F,
                    WHITE, PALE, 0.85F * this.footRing * this.fade, 16);
            // Shards spinning around the ring, pointing forward.
            for (int i = 0; i < 5; i++) {
                // Five shards are spaced 72 degrees apart and rotate at half the rate of t.
                double a = t * 0.5 + i * (Math.PI * 2.0 / 5.0);
                Vec3 on = foot.add(aroundAim(a).scale(r));
                FxGeometry.shard(buffer, cam, on, on.add(this.dir.scale(r * 1.1)),
                        r * 0.16F, SKY, WHITE, 0.7F * this.footRing * this.fade);
            }
        }

        if (this.impact > 0.03F && this.hitAt != null) {
            // Impact flash, with rings spreading back along the aim.
            float r = (float) Math.max(0.7, Math.max(this.targetBox.getSize(), box.getSize()) * 0.75);
            // Grow goes from 0.55 at full impact toward 2.45 as impact decays, so the flash widens
            // while it fades.
            float grow = 0.55F + (1.0F - this.impact) * 1.9F;
            FxGeometry.disc(buffer, cam, this.hitAt, this.dir, r * grow, 30, WHITE, SKY, 0.78F * this.impact * this.fade, 0.05F * this.impact * this.fade);
            FxGeometry.disc(buffer, cam, this.hitAt.add(this.dir.scale(0.06)), this.dir,
                    r * grow * 0.5F, 22, PALE, WHITE, 0.85F * this.impact * this.fade, 0.2F * this.impact * this.fade);
            for (int i = 0; i < AIM_RINGS; i++) {
                // Ring 0 starts 0.25 behind the hit and ring 1 starts 0.7 behind it. As impact
                // fades they slide back a further 1.4 and 2.3.
                float back = 0.25F + i * 0.45F + (1.0F - this.impact) * (1.4F + i * 0.9F);
                aimRing(buffer, cam, this.hitAt.subtract(this.dir.scale(back)), this.dir,
                        r * (grow * 0.8F + i * 0.35F), 0.16F, SKY, DEEP_SKY, 0.5F * this.impact * this.fade, 26);
            }
            FxGeometry.cylinder(buffer, cam, this.hitAt.subtract(this.dir.scale(0.3)),
                    this.hitAt.add(this.dir.scale(r * (1.1F + (1.0F - this.impact) * 1.8F))),
                    r * 0.34F * this.impact, 0.03F, 14, WHITE, SKY, 0.6F * this.impact * this.fade, 0.0F);
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    r * (0.8F + (1.0F - this.impact) * 2.6F), r * 0.28F,
                    SKY, 0.45F * this.impact * this.fade, 28);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A ribbon needs at least two points.
        if (this.skid.size() >= 2) {
            int n = this.skid.size();
            Vec3[] pts = new Vec3[n];
            int i = 0;
            // Deque iteration runs from front to back, so pts[0] is the newest feet position.
            for (Vec3 s : this.skid) {
                pts[i++] = s;
            }
            // Skid trail left behind the feet.
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.55F * this.scale, 0.05F * this.scale,
                    DUST, PALE_DUST, 0.45F * this.fade, 0.0F);
            // Side edges of the skid trail.
            Vec3 side = aroundAim(0.0).scale(0.28 * this.scale);
            // s takes the values -1 and +1, one lane on each side of the trail.
            for (int s = -1; s <= 1; s += 2) {
                Vec3[] lane = new Vec3[n];
                for (int j = 0; j < n; j++) {
                    lane[j] = pts[j].add(side.scale(s));
                }
                FxGeometry.ribbon(fog, cam, camLeft, camUp, lane, 0.28F * this.scale, 0.03F * this.scale,
                        PALE_DUST, DUST, 0.28F * this.fade, 0.0F);
            }
        }
        // Gouge in the ground after a miss, fading out over 26 ticks from the kick.
        if (this.ploughed && this.kickTick >= 0) {
            // k measures progress through the 26 units that follow kickTick, and nothing is drawn
            // outside the range 0 to 1.
            float k = (t - this.kickTick) / 26.0F;
            if (k >= 0.0F && k < 1.0F) {
                AABB box = body();
                Vec3 from = new Vec3(box.getCenter().x, box.minY + 0.04, box.getCenter().z);
                // The gouge has four points, and the last one stretches from 3.0 to 3.8 ahead as k
                // grows.
                Vec3[] gouge = {
                        from, from.add(this.dir.scale(1.0)),
                        from.add(this.dir.scale(2.0)), from.add(this.dir.scale(3.0 + k * 0.8))
                };
                FxGeometry.ribbon(fog, cam, camLeft, camUp, gouge, 0.9F * this.scale, 0.15F * this.scale,
                        DUST, PALE_DUST, 0.5F * (1.0F - k) * this.fade, 0.0F);
            }
        }
    }
}
