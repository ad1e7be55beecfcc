package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Liquidation — a spectral water blade. It forms on the wielder, reaches out along
 * the aim line, slides a curved aqua cutting edge across the target's body, then
 * bursts into flung crystal splinters and a ground shockwave.
 */
final class LiquidationFx extends AbstractMoveFx {
    // Palette — white edge, pale aqua, bright cyan, deep blue rim, muted mist.
    private static final int DEEP = 0xFF0F4E9C;
    private static final int CYAN = 0xFF3FD2F5;
    private static final int PALE = 0xFF9EEAFF;
    private static final int EDGE = 0xFFFFFFFF;
    private static final int MIST = 0xFF62808F;

    // ── Beat. Every marker is a fraction of the cast duration, scaled from a
    //    nominal cast length.
    private static final int NOMINAL_TICKS = 50;

    private static final int EDGE_END = 12; // edge forms; then the forward rush
    private static final int DRIVE_END = 24; // blade reaches full extension — committed
    private static final int CUT_TICK = 25; // one precise defined slash
    private static final int CUT_END = 30; // the cut ends and the blade bursts

    private static final int BLADE_SEGS = 7;
    private static final float BLADE_CURVE = 0.26f;
    private static final int WAKE_POINTS = 8;
    private static final double WAKE_MIN_SPAN = 0.3;

    private static final double CUT_SPAN = 1.18; // the arc's span (~68°), one clean slash
    private static final int CUT_SEGS = 18;
    private static final double CUT_TILT = 1.05; // the slash plane's angle around the aim

    private static final int BURST_SHARDS = 22;
    private static final int FAN_DROPS = 9;
    private static final int GROUND_RINGS = 3;

    private static final float SLEEVE_DROP = 0.45f;
    private static final float SLEEVE_RISE = 0.7f;

    private final Entity user;

    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<Splinter> splinters = new ArrayList<>();

    private final int edgeEnd;
    private final int driveEnd;
    private final int cutTick;
    private final int cutEnd;
    private final double floorY;

    private float form;
    private float stroke;
    private float flash;
    private float pressure;
    private boolean honed;
    private boolean driving;
    private boolean cut;
    private boolean burst;

    /** The cut's two end points — the scar the blade leaves. */
    private Vec3 cutFrom;
    private Vec3 cutTo;

    /** A flung blade splinter, simulated in world space under gravity. */
    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float len;
        float girth;
        int age;
        int life;
    }

    LiquidationFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.edgeEnd = beat(EDGE_END);
        // Each marker is forced at least one tick past the previous one, so short casts keep every
        // phase non-empty and in order; cutEnd gets three ticks so the arc has room to open.
        this.driveEnd = Math.max(edgeEnd + 1, beat(DRIVE_END));
        this.cutTick = Math.max(driveEnd + 1, beat(CUT_TICK));
        // For a 10-tick cast the beats are 2, 5, 5 and 6; the clamps lift them to edgeEnd 2,
        // driveEnd 5, cutTick 6 and cutEnd 9.
        this.cutEnd = Math.max(cutTick + 3, beat(CUT_END));
        // The target's feet are captured once at construction; splinters, the cut arc and the
        // lances are held above this fixed floor even if the target moves afterwards.
        this.floorY = targetBox.minY;
    }

    private int beat(int nominal) {
        // Scales a nominal tick to this cast's length, rounded and never below 1. With a 25-tick
        // cast, EDGE_END 12 becomes round(6.0) = 6 and CUT_TICK 25 becomes round(12.5) = 13.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** The wielder's body box — the live drawn box, else a fixed standing-height one. */
    private AABB body() {
        // A removed or absent wielder falls back to a 1.2-wide box reaching 1.2 below and 0.6
        // above the source point.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6)) : drawnBox(user);
    }

    /** The blade's hilt anchor, in front of the wielder's chest. */
    private Vec3 hilt() {
        AABB box = body();
        return orbAnchor(box.getCenter().add(dir.scale(box.getXsize() * 0.45)).add(0, box.getYsize() * 0.12, 0));
    }

    private float bladeLength() {
        // Never shorter than 2.2 blocks; otherwise 1.15 times the taller of wielder and target, so
        // a 1.8-tall pair gives 2.07, which is clamped up to 2.2.
        return (float) Math.max(2.2, Math.max(body().getYsize(), targetBox.getYsize()) * 1.15);
    }

    /**
     * Blade spine at extension fraction {@code f}: straight from the hilt along the
     * aim, bowed gently along a fixed out-of-plane axis.
     */
    private Vec3 spine(Vec3 hilt, float f, float len) {
        Vec3 bow = aroundAim(CUT_TILT);
        // The bow peaks where sin is 1, at f of about 0.81, and eases off toward the tip, since
        // 0.62 of a half turn stops short of returning to zero.
        return hilt.add(dir.scale(len * f)).add(bow.scale(len * BLADE_CURVE * Math.sin(f * Math.PI * 0.62)));
    }

    /** The cut's centre — just in front of the impact point, held above the floor. */
    private Vec3 cutCenter() {
        Vec3 c = impactPoint.subtract(dir.scale(0.15));
        // Kept 0.35 above the floor so the arc does not sink into the ground when the impact point
        // is low.
        return new Vec3(c.x, Math.max(floorY + 0.35, c.y), c.z);
    }

    /**
     * World point on the cut arc at {@code angle} in the plane spanned by
     * {@code u} and {@code v}, held above the floor.
     */
    private Vec3 onStroke(Vec3 u, Vec3 v, double angle, float radius) {
        Vec3 d = u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
        Vec3 p = cutCenter().add(d.scale(radius));
        return new Vec3(p.x, Math.max(floorY + 0.35, p.y), p.z);
    }

    @Override
    protected void onTick() {
        Vec3 hilt = hilt();
        boolean justCut = false;

        // ── The wind-up: the blade forms on the wielder. ──
        if (age <= edgeEnd) {
            if (!honed) {
                honed = true;
                sound(hilt, SoundEvents.BOTTLE_FILL, 0.9f, 0.6f);
                sound(hilt, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8f, 0.7f);
            }
            gatherSelf(0.7f);
            // Grows by 1/edgeEnd per tick and reaches 1 exactly at edgeEnd; edgeEnd is at least 1,
            // so this never divides by zero.
            form = Math.min(1f, form + 1f / edgeEnd);
            if (age == edgeEnd) {
                sound(hilt, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.6f);
                sound(hilt, SoundEvents.GLASS_PLACE, 0.6f, 1.4f);
            }
            // Motes gather along the partial blade when there are no hands to carry the edge.
            if (age % 3 == 0) {
                sound(hilt, SoundEvents.WATER_AMBIENT, 0.45f, 0.9f + form * 0.5f);
            }
            if (!hasHands()) {
                for (int i = 0; i < 3; i++) {
                    float f = rnd.nextFloat();
                    Vec3 at = spine(hilt, f * form, bladeLength());
                    mote(at.add(jitter(0.12)), jitter(0.05).add(0, -0.03, 0), 10 + rnd.nextInt(6),
                            0.06f * scale, PALE, CYAN, 0.02f, 0.95f);
                }
            }
            // The wind-up returns early, so the cut, burst and decay below never run during it.
            return;
        }

        // Pinned to full here because rounding can leave form just short of 1 when the wind-up
        // ends.
        form = 1f;

        // ── The forward rush: the blade reaches out along the aim line, trailing mist. ──
        if (age <= driveEnd) {
            if (!driving) {
                driving = true;
                thrustSelf(0); // commit into the strike
                sound(hilt, SoundEvents.BOAT_PADDLE_WATER, 0.6f, 1.1f);
                sound(hilt, SoundEvents.BREEZE_WHIRL, 0.5f, 1.3f);
            }
            if (!hasHands()) {
                wake.addFirst(spine(hilt, 1f, bladeLength()));
                // Keeps only the newest WAKE_POINTS tip positions; the head is the newest point
                // and the tail the oldest.
                while (wake.size() > WAKE_POINTS) {
                    wake.removeLast();
                }
                for (int i = 0; i < 2; i++) {
                    Vec3 at = spine(hilt, 0.55f + rnd.nextFloat() * 0.45f, bladeLength());
                    mote(at.add(jitter(0.1)), dir.scale(-0.1).add(jitter(0.05)), 8 + rnd.nextInt(6),
                            0.055f * scale, PALE, DEEP, 0.024f, 0.96f);
                }
            }
            // The rush also returns early, so nothing from the cut onward can fire before
            // driveEnd.
            return;
        }

        // ── The cut: one clean slash, the bright fill following the same curve. ──
        if (age >= cutTick && !cut) {
            cut = true;
            // justCut shields the stroke from the same tick's decay, so the first rendered frame
            // of the arc is at full strength.
            justCut = true;
            stroke = 1f;
            flash = 1f;
            Vec3 u = aroundAim(CUT_TILT);
            Vec3 v = aroundAim(CUT_TILT + Math.PI / 2);
            float r = cutRadius();
            // The chord ends are stored here so the scar keeps this shape even after the arc stops
            // drawing at cutEnd.
            cutFrom = onStroke(u, v, -CUT_SPAN / 2, r);
            cutTo = onStroke(u, v, CUT_SPAN / 2, r);

            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.85f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.2f);
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 0.9f, 0.95f);
            traumaNear(0.7f, 32); // the whole battlefield feels the cut
            strikeTarget(1.4f, AbstractMoveFx.React.SPIN); // the torso spins as the aqua edge lands
            // A fine cut spray along the arc.
            for (int i = 0; i < 34; i++) {
                Vec3 out = u.scale((rnd.nextDouble() - 0.5) * 1.6).add(dir.scale(0.4 + rnd.nextDouble() * 0.5))
                        .add(jitter(0.3)).normalize();
                mote(onTargetBody(), out.scale(0.28 + rnd.nextDouble() * 0.36).add(0, 0.14, 0),
                        16 + rnd.nextInt(12), (0.075f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextBoolean() ? EDGE : PALE, CYAN, 0.03f, 0.965f);
            }
            for (int i = 0; i < 10; i++) {
                puff(onTargetBody(), dir.scale(0.05).add(0, 0.05, 0).add(jitter(0.03)), 24 + rnd.nextInt(12),
                        0.34f, 0.045f, MIST, 0.24f);
            }
        }

        // ── The burst: the blade shatters into crystal splinters and the ground pulses. ──
        if (age >= cutEnd && !burst) {
            burst = true;
            pressure = 1f;
            sound(hilt, SoundEvents.GLASS_BREAK, 0.9f, 1.35f);
            sound(hilt, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 1.0f);
            sound(ground(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.7f, 0.8f);
            traumaNear(0.2f, 24);

            // Splinters flung from the hilt in a ring around the aim, tilted forward.
            for (int i = 0; i < BURST_SHARDS; i++) {
                // Each shard is spaced by a fixed step plus up to 0.2 radians of random offset.
                double a = 0.28559933214452665 * i + rnd.nextDouble() * 0.2;
                // Adding a quarter of the aim tilts the ring forward before normalising it back to
                // unit length.
                Vec3 out = aroundAim(a).add(dir.scale(0.25)).normalize();
                Splinter s = new Splinter();
                s.pos = hilt.add(out.scale(0.3));
                // prev starts equal to pos so the first rendered frame does not stretch the
                // splinter back to the origin.
                s.prev = s.pos;
                s.vel = out.scale(0.3 + rnd.nextDouble() * 0.22).add(0, 0.08, 0);
                s.len = (float) (0.55 + rnd.nextDouble() * 0.6);
                s.girth = 0.09f + rnd.nextFloat() * 0.06f;
                s.life = 18 + rnd.nextInt(12);
                splinters.add(s);
            }
        }

        // ── Hang: drips, falling droplets and low mist linger after the burst. ──
        if (burst) {
            if (age % 4 == 0) {
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.8f + rnd.nextFloat() * 0.5f);
            }
            if (age % 2 == 0) {
                Vec3 at = onTargetBody();
                mote(at, new Vec3(0, -0.12, 0).add(jitter(0.02)), 12 + rnd.nextInt(6),
                        0.05f * scale, PALE, CYAN, 0.028f, 0.97f);
            }
            if (age % 3 == 0) {
                puff(ground().add(jitter(0.8)).add(0, 0.15, 0), new Vec3(0, 0.03, 0), 22 + rnd.nextInt(10),
                        0.28f, 0.035f, MIST, 0.16f);
            }
        }

        advanceSplinters();
        if (!justCut) {
            // Decays to about 0.74^n of its peak, so roughly 0.07 after nine ticks.
            stroke *= 0.74f;
        }
        flash *= 0.9f;
        pressure *= 0.93f;
    }

    /** The cut's reach — most of the target's size, at least one block. */
    private float cutRadius() {
        // Never less than one block; a box with an average side of 2 gives a radius of 1.7.
        return (float) Math.max(1.0, targetBox.getSize() * 0.85);
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity is applied before drag each tick, and the result is integrated into the
            // position afterwards.
            s.vel = s.vel.add(0, -0.03, 0).scale(0.982);
            s.pos = s.pos.add(s.vel);
            if (s.pos.y < floorY + 0.05) {
                // Only the height is clamped and the velocity is kept, so a grounded splinter
                // slides along the floor rather than bouncing.
                s.pos = new Vec3(s.pos.x, floorY + 0.05, s.pos.z);
            }
            // A splinter is removed once it has lived for life ticks, which is between 18 and 29.
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 hilt = hilt();
        float len = bladeLength();

        // The gather — twin counter-turning currents spiral up to the hilt in the wind-up.
        if (t <= edgeEnd && !dying) {
            Vec3 armBase = hilt.subtract(0, SLEEVE_DROP, 0);
            FxGeometry.spiral(buffer, cam, armBase.x, armBase.y, armBase.z, 0.32f, SLEEVE_RISE, 2.6f,
                    t * 0.62f, 0.12f * scale, CYAN, 0.6f * fade, 22, 1f);
            FxGeometry.spiral(buffer, cam, armBase.x, armBase.y, armBase.z, 0.26f, SLEEVE_RISE, -2.2f,
                    -t * 0.48f, 0.12f * scale, PALE, 0.65f * fade, 18, 1f);
            // A faint spiral around the body while the blade is still mostly unformed.
            if (form <= 0.6f) {
                AABB box = body();
                Vec3 base = new Vec3(box.getCenter().x, box.minY + box.getYsize() * 0.25, box.getCenter().z);
                float wrap = (float) Math.max(0.45, box.getXsize() * 0.48);
                float rise = (float) box.getYsize() * 0.55f;
                FxGeometry.spiral(buffer, cam, base.x, base.y, base.z, wrap, rise, 2.2f,
                        t * 0.62f, 0.14f * scale, CYAN, 0.2f * (1f - form) * fade, 18, 1f);
            }
        }

        // The blade itself, until the cut ends.
        if (form > 0.03f && t < cutEnd && !dying) {
            drawBlade(buffer, cam, camLeft, camUp, hilt, len, form);
        }

        // The forward wake — a bright ribbon trailing the blade tip along the rush.
        if (wake.size() > 2 && t <= driveEnd + 4 && !dying
                && wake.getFirst().distanceToSqr(wake.getLast()) > WAKE_MIN_SPAN) {
            Vec3[] pts = wake.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.3f * scale, 0.03f * scale,
                    PALE, DEEP, 0.45f * fade, 0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.11f * scale, 0.01f * scale,
                    EDGE, CYAN, 0.65f * fade, 0f);
        }

        // The cut — an arc that opens across the target over the first half of the cut.
        if (t >= cutTick && t < cutEnd && !dying) {
            // The arc opens fully over the first half of the cut window. With cutTick 25 and
            // cutEnd 30 it opens over 2.5 ticks; the denominator is at least 1.
            float grown = Math.min(1f, (t - cutTick) / Math.max(1f, (cutEnd - cutTick) * 0.5f));
            Vec3 u = aroundAim(CUT_TILT);
            Vec3 v = aroundAim(CUT_TILT + Math.PI / 2);
            Vec3 centre = cutCenter();
            float r = cutRadius();
            // A wide deep-to-cyan band under a thin bright pale-to-white edge.
            float alpha = (0.30f + 0.55f * stroke) * fade;
            double from = -CUT_SPAN / 2;
            // The arc grows from one fixed end rather than from its middle.
            double to = from + CUT_SPAN * grown;
            crescent(buffer, cam, centre, u, v, r, r * 0.42f, from, to, DEEP, CYAN, alpha * 0.6f, CUT_SEGS);
            crescent(buffer, cam, centre, u, v, r * 1.03f, r * 0.12f, from, to, PALE, EDGE, alpha, CUT_SEGS);
        }

        // The scar — from the cut on, the stored cut chord is stamped in front of and
        // through the target, shrinking with the flash.
        if (flash > 0.03f && cutFrom != null) {
            Vec3 back = dir.scale(-0.1);
            // The target box's extent measured along the aim, used to push the second stamp
            // through to the far side of the body.
            double depth = Math.abs(dir.x) * targetBox.getXsize() + Math.abs(dir.y) * targetBox.getYsize()
                    + Math.abs(dir.z) * targetBox.getZsize();
            Vec3 through = dir.scale(depth * 0.5 + 0.1);
            stampCut(buffer, cam, camLeft, camUp, cutFrom.add(back), cutTo.add(back), 1f);
            stampCut(buffer, cam, camLeft, camUp, cutFrom.add(through), cutTo.add(through), 0.75f);
            // A fan of crystal lances along the cut arc, pushed outward and pulled back
            // toward the dealer as the flash fades.
            Vec3 star = impactPoint.subtract(dir.scale(0.2));
            Vec3 su = aroundAim(CUT_TILT);
            Vec3 sv = aroundAim(CUT_TILT + Math.PI / 2);
            float thrown = 1f - flash; // 0 at the cut -> 1 as the flash fades
            float rr = cutRadius();
            int lances = FAN_DROPS;
            for (int i = 0; i < lances; i++) {
                // With FAN_DROPS at 9 the lances sit CUT_SPAN/8 apart and include both ends of the
                // arc; this needs at least two lances.
                double a = -CUT_SPAN / 2 + CUT_SPAN * i / (lances - 1);
                Vec3 out = su.scale(Math.cos(a)).add(sv.scale(Math.sin(a)));
                Vec3 base = star.add(out.scale(rr * (0.55 + 0.45 * thrown)));
                Vec3 tip = base.add(out.scale(rr * 0.3 * (0.4 + thrown)))
                        .add(sv.scale(rr * 0.18))
                        .subtract(dir.scale(rr * 0.25 * thrown));
                FxGeometry.shard(buffer, cam, new Vec3(base.x, Math.max(floorY + 0.15, base.y), base.z),
                        new Vec3(tip.x, Math.max(floorY + 0.15, tip.y), tip.z),
                        0.09f * scale * flash, PALE, EDGE, 0.8f * flash * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, star.x, star.y, star.z,
                    0.30f * scale * flash, 0.09f * scale, 4, PALE, EDGE, 0.28f * flash * fade, t * 0.18f);
        }

        // Flung splinters — each drawn as a shard stretched along its own velocity,
        // thinning and fading over its life.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            float left = 1f - (float) s.age / s.life;
            // A nearly stationary splinter points along the aim, because normalising a zero vector
            // is undefined.
            Vec3 along = s.vel.lengthSqr() > 1e-6 ? s.vel.normalize() : dir;
            FxGeometry.shard(buffer, cam, at, at.add(along.scale(s.len)),
                    s.girth * left, DEEP, EDGE, 0.7f * left * fade);
        }

        // The shockwave — at the burst, staggered rings and a low ground disc expand
        // outward from the ground point and fade.
        if (pressure > 0.03f) {
            Vec3 g = ground();
            float open = 1f - pressure; // 0 at burst -> 1 as the pulse expands away
            for (int i = 0; i < GROUND_RINGS; i++) {
                // Each ring trails the previous one by 0.18 of the pulse and stays hidden until
                // its lead turns positive.
                float lead = open - i * 0.18f;
                if (lead <= 0f) {
                    continue;
                }
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.05 + i * 0.02, g.z,
                        (0.9f + lead * 5f) * scale, (0.34f - i * 0.08f) * scale,
                        i == 0 ? EDGE : CYAN, 0.45f * pressure * (1f - lead) * fade, 28);
            }
            FxGeometry.disc(buffer, cam, g.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    (0.8f + open * 1.6f) * scale, 18, PALE, DEEP, 0.22f * pressure * fade, 0f);
        }
    }

    /** Stamps the cut — a wide cyan groove with a brighter white core along the chord. */
    private void stampCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 from, Vec3 to, float weight) {
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, 0.46f * scale * flash,
                CYAN, 0.35f * flash * weight * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, 0.15f * scale * flash,
                EDGE, 0.9f * flash * weight * fade);
    }

    /**
     * The blade: an edge flowing along the wielder's hand when it has hands (trying
     * one side, then the other), else a procedural blade built along the spine.
     */
    private void drawBlade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 hilt, float len, float grown) {
        if (hasHands()) {
            float w = (float) Math.max(0.06, body().getSize() * 0.06);
            // Tries one side first; edgeFlow's false result means that side gave no edge, so the
            // other side is tried.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260, w, CYAN, EDGE, 0.95f * grown * fade)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260, w, CYAN, EDGE, 0.95f * grown * fade);
            }
            return;
        }
        Vec3 flat = aroundAim(CUT_TILT + Math.PI / 2);
        Vec3 out = aroundAim(CUT_TILT);
        float thick = 0.09f * scale;
        Vec3[] edge = new Vec3[BLADE_SEGS + 1];

        for (int i = 0; i <= BLADE_SEGS; i++) {
            // Scaling by grown draws the partial blade growing from the hilt rather than fading in
            // at full length.
            float f = (i / (float) BLADE_SEGS) * grown;
            float w = (0.30f - 0.24f * (i / (float) BLADE_SEGS)) * scale;
            Vec3 p = spine(hilt, f, len);
            edge[i] = p.add(out.scale(w * 1.9)); // the cutting rim, offset out from the spine

            if (i == BLADE_SEGS) {
                // The tip only records a rim point and has no next segment to face toward.
                break;
            }
            float f1 = ((i + 1) / (float) BLADE_SEGS) * grown;
            float w1 = (0.30f - 0.24f * ((i + 1) / (float) BLADE_SEGS)) * scale;
            Vec3 p1 = spine(hilt, f1, len);

            // Two faces, one to each side of the blade plane, each with a lighter bevel
            // toward the rim.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a = p.add(flat.scale(thick * side));
                Vec3 b = p1.add(flat.scale(thick * side));
                FxGeometry.shard(buffer, cam, a, b, Math.max(0.02f, w), DEEP, CYAN, 0.55f * grown * fade);
                FxGeometry.shard(buffer, cam, a.add(out.scale(w * 1.2)), b.add(out.scale(w1 * 1.2)),
                        Math.max(0.015f, w * 0.45f), CYAN, PALE, 0.5f * grown * fade);
            }
        }
        // The keen rim — a crisp white-to-pale cutting edge.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, edge, 0.13f * scale, 0.03f * scale,
                EDGE, PALE, 0.95f * grown * fade, 0.35f * grown * fade);
        // A soft glow at the hilt.
        FxGeometry.puff(buffer, cam, camLeft, camUp, hilt.x, hilt.y, hilt.z, 0.38f * scale * grown,
                PALE, CYAN, 0.42f * grown * fade, 10);
    }

    /**
     * A crescent strip — {@code segs} quads along the arc, shaded from the inner to
     * the outer colour, with alpha tapering by a sine toward both ends.
     */
    private static void crescent(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 u, Vec3 v,
            float radius, float thickness, double from, double to, int inner, int outer, float alpha,
            int segs) {
        double step = (to - from) / segs;
        // The inner radius is clamped above 0.05 so a thick band cannot fold through the centre.
        double rIn = Math.max(0.05, radius - thickness / 2f);
        double rOut = radius + thickness / 2f;
        for (int i = 0; i < segs; i++) {
            double a0 = from + step * i;
            double a1 = a0 + step;
            // Alpha is 0 at both ends and full at the middle of whatever span is drawn; the max
            // guards against a zero-width span.
            float f0 = (float) Math.sin((a0 - from) / Math.max(1e-4, to - from) * Math.PI);
            float f1 = (float) Math.sin((a1 - from) / Math.max(1e-4, to - from) * Math.PI);
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 p00 = center.add(d0.scale(rIn));
            Vec3 p01 = center.add(d0.scale(rOut));
            Vec3 p11 = center.add(d1.scale(rOut));
            Vec3 p10 = center.add(d1.scale(rIn));
            FxGeometry.quadShaded(buffer, cam,
                    p00.x, p00.y, p00.z, inner, alpha * f0,
                    p01.x, p01.y, p01.z, outer, alpha * f0,
                    p11.x, p11.y, p11.z, outer, alpha * f1,
                    p10.x, p10.y, p10.z, inner, alpha * f1);
        }
    }

}
