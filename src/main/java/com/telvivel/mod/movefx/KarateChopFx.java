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

/** Karate Chop: the hand is raised and honed, drops in a cubic fall onto the target, leaves a crack and a fading cut line. */
final class KarateChopFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLARE = 0xFFF6FAFF;
    private static final int PALE  = 0xFFCBDCEC;
    private static final int DUST  = 0xFF4E4A44;

    /* phase cuts as fractions of the effect duration */
    private static final float RAISE_END = 0.18f;
    private static final float CHOP_AT   = 0.455f;
    private static final int   FALL_LEAD = 4;  // the hand starts dropping this many ticks before the chop
    private static final int   FALL_TICKS = 4;
    private static final int   CUT_TICKS = 16;

    private static final float BOW_HALF_ANGLE = 0.52359878f;
    private static final int   CURTAIN_SEGMENTS = 7;
    private static final int   TRAIL_POINTS = 8;
    private static final int   SPLINTERS = 6;

    private final Entity user;
    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final int raiseEnd, chopTick, cutEnd;

    private float hone;
    private boolean driving, falling, landed;
    private float crack;
    private Vec3 hitAt, markOffset;     // markOffset is kept relative to the target center, so the mark follows a moving target
    private double topOff, stopOff;

    KarateChopFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The raise lasts at least 2 ticks, so age 1 (where the opening sounds play) always falls
        // inside it.
        int raise = Math.max(2, Math.round(duration * RAISE_END));
        // The chop lands at least 6 ticks after the raise ends, so the drive phase always has
        // ticks even for short durations; e.g. duration 20 gives raise 4 and chop max(10, 9) = 10.
        int chop = Math.max(raise + 6, Math.round(duration * CHOP_AT));
        this.raiseEnd = raise;
        this.chopTick = chop;
        // The cut line outlives the chop by CUT_TICKS regardless of duration.
        this.cutEnd = chop + CUT_TICKS;
    }

    private AABB body() {
        // A removed or absent user falls back to a fixed box around the source, so the hand still
        // has an anchor.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** eased 0..1 descent of the hand (cubic: slow start, fast drop) */
    private float fall(float t) {
        // The fall starts FALL_LEAD ticks before chopTick and lasts FALL_TICKS, so with both at 4
        // k reaches 1 exactly on chopTick; e.g. t = chopTick - 2 gives k = 0.5 and a returned drop
        // of 0.125.
        float k = (t - (chopTick - FALL_LEAD)) / FALL_TICKS;
        if (k <= 0f) return 0f;
        if (k >= 1f) return 1f;
        return k * k * k;
    }

    /** the wrist in front of the body: high when raised, low once the fall completes */
    private Vec3 wrist(AABB box, float t) {
        Vec3 front = box.getCenter().add(dir.scale(box.getXsize() * 0.42));
        double high = box.getYsize() * 0.8, low = box.getYsize() * 0.06;
        return front.add(0, high + (low - high) * fall(t), 0);
    }

    private double reach(AABB box) {
        return Math.max(box.getYsize() * 0.34, box.getXsize() * 0.6);
    }

    /** the edge of the hand: pointing up when raised, swinging forward and down as it falls */
    private Vec3 edgeTip(AABB box, float t) {
        float k = fall(t);
        // At k = 0 the heading points up with a slight forward lean; at k = 1 its vertical part is
        // -1.2, so the tip ends pointing forward and down.
        Vec3 heading = new Vec3(0, 1 - 2.2 * k, 0).add(dir.scale(0.18 + 0.22 * k));
        Vec3 p = wrist(box, t).add(heading.normalize().scale(reach(box)));
        // Clamped 0.12 above the box floor so the hand edge never sinks into the ground as it
        // swings down.
        return new Vec3(p.x, Math.max(p.y, box.minY + 0.12), p.z);   // stop shy of the ground
    }

    /** strength of the drawn blade: none when hands are shown */
    private float bladeShow() {
        // With hands shown the blade strength is zero, so the blade, trail and slash arc give way
        // to the body-edge light.
        return hasHands() ? 0f : hone;
    }

    private Vec3 mark() {
        // Until markOffset is set the fixed hitAt is used; afterwards the mark tracks the target
        // center.
        return markOffset == null ? hitAt : targetCenter.add(markOffset);
    }

    private double topY() {
        return targetCenter.y + topOff;
    }

    private double stopY() {
        return targetCenter.y + stopOff;
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();

        /* honing: light gathers, motes rise off the blade tip */
        if (age <= raiseEnd) {
            hone = Math.min(1f, hone + 0.2f);
            gatherSelf(0.4f + 0.5f * hone);
            if (age == 1) {
                sound(center, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.6f, 1.9f);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 1.9f);
            }
            if (bladeShow() > 0f) {
                Vec3 tip = edgeTip(box, age);
                mote(tip.add(jitter(0.1)), jitter(0.015).add(0, 0.02, 0),
                        8, 0.05f * scale, WHITE, GLARE, 0f, 0.94f);
            }
        }

        /* the drive before the chop */
        if (age > raiseEnd && age < chopTick) {
            hone = 1f;
            if (!driving) {
                driving = true;
                sound(center, SoundEvents.PHANTOM_SWOOP, 0.6f, 1.6f);
            }
            if (bladeShow() > 0f)
                mote(edgeTip(box, age).subtract(dir.scale(rnd.nextDouble() * 0.4)).add(jitter(0.08)),
                        dir.scale(-0.16).add(jitter(0.02)), 6, 0.045f * scale, GLARE, WHITE, 0f, 0.95f);
        }
        // Trail points stop being recorded at landing, so the swing ribbon freezes and is no
        // longer drawn.
        if (!landed) {
            trail.addFirst(edgeTip(box, age));
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
        }

        // This tick and chopTick both run only once; the falling branch must precede the landing
        // one because hitAt is null until it runs.
        if (age == chopTick - FALL_LEAD) {
            falling = true;   // the fall begins; anchors latch onto the target
            // The hit point is pulled slightly back toward the user along dir so the mark sits
            // just in front of the target surface.
            hitAt = impactPoint.subtract(dir.scale(0.07));
            markOffset = hitAt.subtract(targetCenter);
            // Offsets are stored against targetCenter so topY and stopY follow a target that moves
            // during the fall; top sits a quarter of the target's height above its box.
            topOff = targetBox.maxY + targetBox.getYsize() * 0.25 - targetCenter.y;
            stopOff = -targetBox.getYsize() * 0.12;   // the cut ends a little below the target center
        }
        if (age == chopTick) {
            landed = true;
            crack = 1f;
            // Re-latched at the chop so the mark reflects where the target actually is on landing,
            // not where it was when the fall began.
            hitAt = impactPoint.subtract(dir.scale(0.07));
            markOffset = hitAt.subtract(targetCenter);
            sound(hitAt, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.25f);
            sound(hitAt, SoundEvents.WOOD_BREAK, 0.85f, 0.7f);
            sound(hitAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.55f, 1.5f);
            traumaNear(0.45f, 26);
            strikeTarget(1f, AbstractMoveFx.React.SNAP);
            thrustSelf(0f);
            /* impact burst: motes flying off the hit plus dust on the ground */
            for (int i = 0; i < 24; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).add(dir.scale(0.25)).normalize();
                mote(hitAt.add(new Vec3(0, (rnd.nextDouble() - 0.5) * targetBox.getYsize() * 0.6, 0)),
                        out.scale(0.16 + rnd.nextDouble() * 0.3).add(0, 0.1, 0),
                        12 + rnd.nextInt(10), 0.06f * scale, WHITE, GLARE, 0.03f, 0.94f);
            }
            for (int i = 0; i < 6; i++)
                puff(ground().add(jitter(0.4)), jitter(0.04).add(0, 0.05, 0),
                        20 + rnd.nextInt(8), 0.32f, 0.04f, DUST, 0.26f);
        }
        if (landed) {
            // The honing glow decays by 16% per tick after the chop, e.g. about 0.42 after 5
            // ticks.
            if (age > chopTick) hone *= 0.84f;
            if (age < cutEnd && age % 3 == 0)
                mote(mark().add(new Vec3(0, (rnd.nextDouble() - 0.5) * targetBox.getYsize() * 0.5, 0)).add(jitter(0.1)),
                        new Vec3(0, 0.03, 0).add(jitter(0.01)), 12, 0.04f * scale, GLARE, WHITE, -0.002f, 0.96f);
        }
        // The crack shrinks by 18% per tick; its rings and splinters use 1 - crack to spread
        // outward as it fades.
        if (age > chopTick) crack *= 0.82f;
    }

    /** a vertical light strip, tapering and fading from fromY towards toY, shaded pale to white */
    private static void curtain(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 across,
                                double fromY, double toY, float halfWidth, float alpha) {
        for (int i = 0; i < CURTAIN_SEGMENTS; i++) {
            float k0 = i / (float) CURTAIN_SEGMENTS, k1 = (i + 1) / (float) CURTAIN_SEGMENTS;
            double y0 = fromY + (toY - fromY) * k0, y1 = fromY + (toY - fromY) * k1;
            // Half-width runs from 35% at fromY to 100% at toY, and alpha from 25% to 100%, so the
            // strip tapers and fades toward fromY.
            float w0 = halfWidth * (0.35f + 0.65f * k0), w1 = halfWidth * (0.35f + 0.65f * k1);
            int c0 = FxGeometry.lerpColor(PALE, WHITE, k0), c1 = FxGeometry.lerpColor(PALE, WHITE, k1);
            float a0 = alpha * (0.25f + 0.75f * k0), a1 = alpha * (0.25f + 0.75f * k1);
            Vec3 s0 = across.scale(w0), s1 = across.scale(w1);
            FxGeometry.quadShaded(buffer, cam,
                    at.x - s0.x, y0, at.z - s0.z, c0, a0,
                    at.x + s0.x, y0, at.z + s0.z, c0, a0,
                    at.x + s1.x, y1, at.z + s1.z, c1, a1,
                    at.x - s1.x, y1, at.z - s1.z, c1, a1);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();

        /* the chop blade in hand (only when no hands are shown) */
        float blade = bladeShow();
        if (hone > 0.03f) {
            Vec3 w = wrist(box, t);
            Vec3 tip = edgeTip(box, t);
            if (blade > 0.03f) {
                /* blade, glare edge, wrist ring, swing trail */
                FxGeometry.shard(buffer, cam, w, tip, 0.085f * scale * blade, PALE, WHITE, 0.95f * blade * fade);
                FxGeometry.cylinder(buffer, cam, w, tip, 0.03f * scale * blade, 0.005f * scale, 6, GLARE, WHITE, 0.9f * blade * fade, 0.95f * blade * fade);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, w, 0.17f * scale * blade, 0.045f * scale, GLARE, 0.55f * blade * fade, 14);
                if (!landed && trail.size() >= 2) {
                    Vec3[] pts = trail.toArray(new Vec3[0]);
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16f * scale * blade, 0.02f * scale, WHITE, PALE, 0.5f * blade * fade, 0f);
                }
            } else {   // hands are shown: light flows along the body edge instead of a blade
                float wide = (float) body().getSize() * 0.055f;
                float lit = 0.9f * hone * fade;
                // Tries one edge direction first and draws the other only if the first draws
                // nothing.
                if (!edgeFlow(buffer, cam, camLeft, camUp, +1, 260L, wide, WHITE, GLARE, lit))
                    edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, wide, WHITE, GLARE, lit);
            }
            if (t > raiseEnd && t < chopTick) {   // the drive: slash arc plus a closing ground ring
                // Ramps 0..1 across the drive; the max(1, ...) keeps the divisor from reaching
                // zero.
                float close = Math.min(1f, Math.max(0f, (t - raiseEnd) / Math.max(1f, chopTick - raiseEnd)));
                if (blade > 0.03f) {
                    double bow = -Math.PI / 2;
                    MoveFxDraw.camArc(buffer, cam, camLeft, camUp, tip, (float) (reach(box) * 1.6), 0.05f * scale,
                            GLARE, 0.35f * blade * fade, 14, bow - BOW_HALF_ANGLE, bow + BOW_HALF_ANGLE);
                }
                Vec3 g = ground();
                // The ground ring closes from 2.2 to 0.8 times scale as the drive nears the chop.
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.03, g.z, (2.2f - 1.4f * close) * scale,
                        0.14f * scale, WHITE, 0.3f * fade, 30);
            }
        }

        /* the descending chop beam, tracking the live target */
        float k = fall(t);
        if (k > 0 && falling && hitAt != null) {
            Vec3 across = aroundAim(0);
            Vec3 at = mark();
            double top = topY();
            // The lower end moves from topY to stopY along the same cubic curve as the hand.
            double lead = top + (stopY() - top) * fall(t);   // the beam's lower end rides down with the hand
            float live = Math.max(0f, Math.min(1f, 1f - (t - chopTick) / 6f));   // fades over 6 ticks after landing
            if (live > 0.02f) {
                curtain(buffer, cam, at, across, top, lead, 0.22f * scale, 0.85f * live * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        at.add(across.scale(0.24 * scale)).add(0, lead - at.y, 0),
                        at.subtract(across.scale(0.24 * scale)).add(0, lead - at.y, 0),
                        0.09f * scale, WHITE, 0.95f * live * fade);                                     // bright bar across the beam's lower end
            }
        }

        /* the crack at the point of impact */
        if (crack > 0.03f && hitAt != null) {
            Vec3 at = mark();
            FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(0.05)), at.add(dir.scale(0.3)),
                    (float) Math.max(0.35, targetBox.getYsize() * 0.22),
                    (float) Math.max(0.9, targetBox.getYsize() * 0.55), 18,
                    WHITE, GLARE, 0.85f * crack * fade, 0f);                                  // white crack core
            FxGeometry.disc(buffer, cam, at.subtract(dir.scale(0.05)), dir,
                    (float) Math.max(0.35, targetBox.getYsize() * 0.22), 16, WHITE, GLARE, 0.8f * crack * fade, 0.05f * crack * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (0.3f + (1f - crack) * 2f) * scale,
                    0.16f * scale, GLARE, 0.6f * crack * fade, 24);
            for (int i = 0; i < SPLINTERS; i++) {                                   // radial shards flying off the hit
                // Adding crack to the angle turns the splinters slightly as the crack fades.
                double a = Math.PI * 2 * i / SPLINTERS + crack;
                Vec3 out = aroundAim(a).add(dir.scale(0.2)).normalize();
                Vec3 base = at.add(out.scale((0.25 + (1f - crack) * 1.3) * scale));
                FxGeometry.shard(buffer, cam, base, base.add(out.scale(0.4 * scale)), 0.05f * scale * crack,
                        PALE, WHITE, 0.8f * crack * fade);
            }
        }

        /* the held cut line, fading out over CUT_TICKS */
        if (landed && hitAt != null) {
            // Zero at the chop and 1 after CUT_TICKS; glow is its inverse, so the line fades
            // linearly.
            float live = Math.min(1f, (t - chopTick) / (float) CUT_TICKS);
            float glow = live < 1f ? 1f - live : 0f;
            if (glow > 0.02f) {
                Vec3 across = aroundAim(0);
                Vec3 at = mark();
                double stop = stopY();
                // The line reaches 85% of the way from stopY up to topY, just short of the beam's
                // top.
                double head = stop + (topY() - stop) * 0.85;
                curtain(buffer, cam, at, across, stop, head, 0.055f * scale, 0.7f * glow * fade);
                FxGeometry.cylinder(buffer, cam, new Vec3(at.x, stop, at.z), new Vec3(at.x, head, at.z),
                        0.025f * scale, 0.012f * scale, 6, WHITE, GLARE, 0.85f * glow * fade, 0.3f * glow * fade);
            }
        }
    }
}
