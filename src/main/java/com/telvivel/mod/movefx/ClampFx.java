/*
 * Plays a timed water-grip effect in three phases driven by onTick: a draw phase that charges load
 * and stains the ground under the bracing foot, a closing phase that streams motes toward the
 * target, and a seize beat that snaps the collar shut and then tightens it notch by notch until
 * the settle beat. The constructor fixes every beat once by scaling reference ticks from a 50-tick
 * length, so the tick logic only compares age against these fields. The fields load, shut, stage,
 * seamAt and the drops list are written by the tick methods and read by renderCore and renderDark.
 * onMissed clears the collar state so the render methods stop drawing it.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Clamp move: the caster draws water in, a collar closes around the target at the seize beat and then
// tightens notch by notch, wringing drops out of the held target.
final class ClampFx extends AbstractMoveFx {
    private static final int FOAM = 0xFFFFFFFF;
    private static final int PALE = 0xFFE4F8FF;
    private static final int BLUE = 0xFF4FB4FF;
    private static final int DEEP = 0xFF0F5E9E;
    private static final int MIST = 0xFFA9DCEF;
    private static final int WET = 0xFF16323F;
    private static final int SILT = 0xFF3F4A44;
    private static final float DUR_REF = 50f;
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    private static final int SEIZE_REF = 26;
    private static final int HEADBUTT_LAG = 5;
    private static final int SETTLE_REF = 44;
    private static final int DRAW_REF = 12;
    /**
     * Notch count; it also spaces the notch bands, which drawCollar places at fifths of the collar
     * height.
     */
    private static final int STEPS = 4;                // notches the collar tightens through
    private static final float COLLAR_MAX = 1.85f, COLLAR_MIN = 1.1f;
    private static final float COLLAR_R = 0.34f;
    private static final float SEAM_LIFE = 30f;
    private static final float SHUT_LIFE = 8f;
    private static final float MUD_LIFE = 30f;
    /**
     * Lifetime handed to both edgeFlow calls in drawStrain.
     */
    private static final long HELD_LIFE_MS = 240L;
    private static final int GIRTH_SEGS = 22, DISC_SEGS = 18;
    private static final int WRINGPUFFS_PER_NOTCH = 14;
    private static final int MUD_LIFE_TICKS = 30;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A squeezed-out drop. rest stays at negative infinity until tickMud first samples the surface
     * below it, and that sentinel is how the code tells an unsampled drop from a grounded one.
     */
    private static final class Drop {
        Vec3 pos, vel;
        Vec3 roll;
        double rest = Double.NEGATIVE_INFINITY;
        boolean down; float size; int age, life;
    }

    private final Entity user;
    private final List<Drop> drops = new ArrayList<>();
    private final int drawEnd, seizeAt, settleAt;
    private final int gestureAt;
    private final int notchEvery, gripSide;

    /**
     * load is the charge that sizes the strain effects; shut is the collar tightness, which is
     * only ever set to 0 or 1 here.
     */
    private float load, shut;
    private Vec3 seamOffset;
    /**
     * seamAt is -1 until the seize tick and again after a miss, and drawSeam skips while it is
     * negative.
     */
    private int seamAt = -1;
    /**
     * stage counts the notches taken; breathAt is the tick of the last notch or of the seize, and
     * the next notch waits notchEvery ticks from it.
     */
    private int stage, breathAt = -1;
    private boolean drawn, closing, seized;
    /**
     * Last bracing-foot ground point from the draw phase, used by renderDark for the fading wet
     * stain.
     */
    private Vec3 mud;

    ClampFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The seize lands inside the contact window, as close to its nominal beat as the window allows.
        int holdFrom = (int) Math.ceil(this.duration * CONTACT_MIN);
        int holdTo = (int) Math.floor(this.duration * CONTACT_MAX);
        this.seizeAt = Math.max(holdFrom, Math.min(holdTo, beat(SEIZE_REF)));
        this.gestureAt = Math.max(1, seizeAt - HEADBUTT_LAG);
        this.drawEnd = Math.max(2, Math.min(this.gestureAt - 2, beat(DRAW_REF)));
        // Settle comes at least 8 ticks after the seize.
        this.settleAt = Math.max(this.seizeAt + 8, Math.min(this.duration - 1, beat(SETTLE_REF)));
        this.notchEvery = Math.max(2, (settleAt - seizeAt) / STEPS);
        // Bracing side is picked from the timing parity.
        this.gripSide = ((this.duration + seizeAt) & 1) == 0 ? 1 : -1;
    }

    /**
     * Rescales a reference tick to this duration and rounds it, never below 1. For a duration of
     * 20, beat(26) is round(10.4) = 10.
     */
    private int beat(int ref) { return Math.max(1, Math.round(ref * duration / DUR_REF)); }
    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /**
     * Prefers the posed box and then the live user's drawn box. It falls back to a box around
     * source that reaches 1.2 below it and 0.4 above it.
     */
    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }
    /**
     * Largest extent of the caster box, used as the size unit for strain and stain; it is 1.0 when
     * the box is degenerate.
     */
    private double reach() {
        AABB b = body();
        double h = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return h > 0.001 ? h : 1.0;
    }
    private AABB heldBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }
    // Half of the widest horizontal span of the held box.
    private double heldHalf() {
        AABB b = heldBox();
        double w = Math.max(b.getXsize(), b.getZsize());
        return (w > 0.001 ? w : 1.0) * 0.5;
    }

    /**
     * Horizontal part of dir, normalized; it falls back to +X when dir is nearly vertical.
     */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 front() {
        AABB b = body();
        return b.getCenter().add(flatAim().scale(b.getXsize() * 0.5));
    }

    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /**
     * Uses the live lead foot when one is available. Otherwise it steps 30% of the body width
     * forward and 22% sideways toward gripSide from the caster's ground point.
     */
    private Vec3 braceFoot() {
        Vec3 live = leadFoot(null);
        if (live != null) return live;
        AABB b = body();
        return casterGround().add(flatAim().scale(b.getXsize() * 0.30))
                .add(flatSide().scale(b.getXsize() * 0.22 * gripSide));
    }
    /**
     * Only the vertical part of the seam offset is applied, so the collar stays horizontally
     * centred on the target but sits at the impact height.
     */
    private Vec3 collarCenter() {
        double dy = seamOffset != null ? seamOffset.y : 0.0;
        return new Vec3(targetCenter.x, targetCenter.y + dy, targetCenter.z);
    }
    /**
     * The radius moves from 1.85 times heldHalf when open to 1.1 times heldHalf when shut. With a
     * heldHalf of 0.3, the shut collar is 0.33 wide.
     */
    private float collarRadius() { return (float) (heldHalf() * (COLLAR_MAX + (COLLAR_MIN - COLLAR_MAX) * shut)); }
    /**
     * Half of 34% of the held height. A 1.8-tall target gives 0.306, and heldHalf*2 stands in for
     * a flat box.
     */
    private float collarHalfRise() {
        AABB b = heldBox(); double h = b.getYsize() > 0.001 ? b.getYsize() : heldHalf() * 2.0;
        return (float) (h * COLLAR_R * 0.5);
    }

    @Override
    protected void onTick() {
        // The close check runs before the seize check, so close still runs on the seize tick and
        // stops from the next tick. hold also runs on the seize tick, but the notch gap keeps it
        // from tightening then.
        if (age <= drawEnd) bite();
        else if (!seized) close();
        if (age == gestureAt) headbuttSelf(0f);
        if (age == seizeAt && !seized) { seized = true; seizure(); }
        if (seized) hold();
        tickMud();
    }

    private void bite() {
        // Climbs linearly to a 0.45 cap by drawEnd; with drawEnd at 12, it adds 0.0375 per tick.
        load = Math.min(0.45f, load + 0.45f / drawEnd);
        if (!drawn) {
            drawn = true;
            Vec3 mouth = body().getCenter();
            sound(mouth, SoundEvents.BOTTLE_FILL, 0.5f, 0.6f);
            sound(mouth, SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.42f, 1.15f);
        }
        Vec3 jaw = mainHand(front());
        for (int i = 0; i < 2; i++) {
            Vec3 p = onCasterBody();
            Vec3 v = jaw.subtract(p);
            // Skips motes that spawn on the hand itself, because a zero vector cannot be
            // normalized.
            if (v.lengthSqr() < 1e-4) continue;
            mote(p, v.normalize().scale(0.05 + rnd.nextDouble() * 0.04),
                    12 + rnd.nextInt(6), 0.042f * scale,
                    BLUE, PALE, 0f, 0.94f);
        }
        Vec3 foot = floorUnder(braceFoot());
        // Overwritten on every draw tick, so the stain marks the foot position at drawEnd.
        mud = foot;
        if (age % 3 == 0) {
            sound(foot, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.7f + rnd.nextFloat() * 0.2f);
            puff(foot.add(jitter(0.14)).add(0, 0.04, 0), flatAim().scale(-0.03).add(0, 0.022, 0),
                    20 + rnd.nextInt(8), 0.18f, 0.026f, WET, 0.24f, 0.002f, 0.93f);
        }
    }

    private void close() {
        // Adds 0.7 over the ticks from drawEnd to the seize, with at least 2 as divisor, so load
        // reaches about 1 at the seize and the cap covers any excess.
        load = Math.min(1.0f, load + 0.7f / Math.max(2, (seizeAt - drawEnd)));
        if (!closing) {
            closing = true;
            sound(body().getCenter(), SoundEvents.PLAYER_SPLASH, 0.58f, 0.8f);
            sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.45f, 0.72f);
        }
        // While closing, motes stream forward from the hand and rise off the target.
        Vec3 jaw = mainHand(front());
        for (int i = 0; i < 2; i++)
            mote(jaw.add(jitter(0.16 * scale)), flatAim().scale(0.05).add(jitter(0.025)),
                    10, 0.042f * scale, PALE, FOAM, 0f, 0.93f);
        if (age % 2 == 0 && !missed) {
            Vec3 m = onTargetBody();
            mote(m, new Vec3(0, 0.02, 0).add(jitter(0.02)),
                    12, 0.035f * scale, BLUE, MIST,
                    0.004f, 0.95f);
        }
    }

    private void seizure() {
        load = 1.0f;
        shut = 1.0f;
        // Fixed here so that collarCenter keeps the impact height for the rest of the hold.
        seamOffset = impactPoint.subtract(targetCenter);
        seamAt = age;
        // Starts the notch clock at the seize, so with notchEvery 4 the notches come at ticks 30,
        // 34, 38 and 42 in the 50-tick example.
        breathAt = age;
        strikeTarget(1.15f, React.CRUMPLE);
        traumaNear(0.46f, 28.0);
        Vec3 mid = collarCenter();
        sound(mid, SoundEvents.IRON_DOOR_CLOSE, 0.95f, 0.55f);
        sound(mid, SoundEvents.GENERIC_SPLASH, 1.0f, 0.75f);
        sound(mid, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.7f);
        // Collar slams shut: a ring of motes flung outward, mist around it, drops and ground silt.
        sound(mid, SoundEvents.ANVIL_LAND, 0.45f, 0.62f);
        float r = collarRadius();
        for (int i = 0; i < 26; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(mid.add(o.scale(r * 0.9)),
                    o.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.04 + rnd.nextDouble() * 0.05, 0),
                    14 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextBoolean() ? FOAM : PALE, BLUE,
                    0.03f, 0.94f);
        }
        for (int i = 0; i < 9; i++)
            puff(mid.add(jitter(0.28)), jitter(0.03).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.042f, MIST,
                    0.3f, 0.0012f, 0.95f);
        // First burst of drops, 12 falling from the lower rim and 12 thrown up from the upper rim.
        trip(24);
        Vec3 gd = groundAt(mid.x, mid.z);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(gd.add(flat.scale(0.3 + rnd.nextDouble() * 0.55)).add(0, 0.05, 0),
                    flat.scale(0.055 + rnd.nextDouble() * 0.045).add(0, 0.022, 0),
                    24 + rnd.nextInt(10), 0.30f, 0.044f, SILT,
                    0.26f, 0.0018f, 0.94f);
        }
    }

    private void hold() {
        pressTarget(0.9f);
        // Decays by 10% per tick after the seize, so the strain from load 1 drops below its 0.04
        // cutoff after about 31 ticks.
        load *= 0.9f;
        // The hold push still applies on a miss, but the notches, drips and settle sound do not.
        if (missed) return;
        // Tighten one notch at a time until the settle beat.
        if (age <= settleAt && stage < STEPS && age >= breathAt + notchEvery) {
            stage++;
            breathAt = age;
            Vec3 mid = collarCenter();
            // Pitch rises with each notch: 0.73, 0.84, 0.95, 1.06.
            float pch = 0.62f + 0.11f * stage; // metal notes walking up a scale
            sound(mid, SoundEvents.CHAIN_HIT, 0.52f, pch);
            sound(mid, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.55f, pch + 0.25f); // air forced through
            trip(WRINGPUFFS_PER_NOTCH);
        }
        if (age % 2 == 0) {
            Vec3 mid = collarCenter();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(collarRadius() * 0.85);
            mote(mid.add(o).add(0, -collarHalfRise() * 0.6, 0),
                    new Vec3(0, 0.035 + rnd.nextDouble() * 0.02, 0).add(jitter(0.008)),
                    16 + rnd.nextInt(8), 0.032f * scale, PALE, MIST,
                    0f, 0.98f);
        }
        if (age == settleAt)
            sound(collarCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.42f, 0.88f);
    }

    // Squeezes drops out of the collar, alternating between its lower and upper rim.
    private void trip(int puffs) {
        Vec3 mid = collarCenter();
        float r = collarRadius(), rise = collarHalfRise();
        for (int i = 0; i < puffs; i++) {
            // Even indices go down and odd ones go up, so 14 puffs give 7 each way.
            boolean down = (i & 1) == 0;
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
            Drop d = new Drop();
            d.down = down;
            // Drops spawn at 65% of the current radius on the chosen rim, so later notches start
            // them from the collar at its current width.
            d.pos = mid.add(o.scale(r * 0.65)).add(0, down ? -rise : rise, 0);
            d.vel = o.scale(0.05 + rnd.nextDouble() * 0.07)
                    .add(0, down ? -(0.06 + rnd.nextDouble() * 0.05) : 0.16 + rnd.nextDouble() * 0.12, 0);
            d.size = (float) (heldHalf() * (0.055 + rnd.nextDouble() * 0.055));
            d.roll = jitter(1.0).normalize();
            d.life = MUD_LIFE_TICKS + rnd.nextInt(12);
            drops.add(d);
        }
    }

    private void tickMud() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // Gravity is applied before drag, so a drop at rest gains -0.028*0.955 every tick and
            // is pushed back onto the surface again.
            d.vel = d.vel.add(0, -0.028, 0).scale(0.955);
            // The surface is sampled once, at the first tick a drop moves downward. For upward
            // drops that is at the top of their arc, before this tick's move.
            if (d.rest == Double.NEGATIVE_INFINITY && d.vel.y < 0) d.rest = surfaceUnder(d.pos.x, d.pos.z, targetBox.minY);
            d.pos = d.pos.add(d.vel);
            // A grounded drop is pinned 0.04 above the surface, keeps 30% of its horizontal speed,
            // and grows by 0.012 on each tick it stays there, so puddles widen over time.
            if (d.rest != Double.NEGATIVE_INFINITY && d.pos.y < d.rest + 0.04) {
                d.pos = new Vec3(d.pos.x, d.rest + 0.04, d.pos.z);
                d.vel = new Vec3(d.vel.x * 0.3, 0, d.vel.z * 0.3);
                d.size += 0.012f;
            }
            if (++d.age >= d.life) it.remove();
        }
    }

    @Override
    protected void onMissed() { seamOffset = null; seamAt = -1; shut = 0f; drops.clear(); }

    // ---- render ---------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 c, Vector3f L, Vector3f U, float T) {
        // Skips all core drawing once the fade is almost gone; the order puts the strain first and
        // the spill last.
        if (fade <= 0.03f) return;
        drawStrain(buf, c, L, U);
        drawCollar(buf, c, T);
        drawSeam(buf, c, L, U, T);
        drawSpill(buf, c);
    }

    private void drawStrain(VertexConsumer buf, Vec3 c, Vector3f L, Vector3f U) {
        if (load <= 0.04f) return;
        double reach = reach();
        float w = (float) (reach * 0.05 * load);
        float a = 0.68f * load * fade;
        // Strain flows along the caster's edges while charging.
        if (edgeFlow(buf, c, L, U, gripSide, HELD_LIFE_MS, w, BLUE, PALE, a)) return;
        if (edgeFlow(buf, c, L, U, -gripSide, HELD_LIFE_MS, w, BLUE, PALE, a)) return;
        // Lens in front of the caster when no edge flow could be drawn.
        Vec3 mouth = front().add(dir.scale(reach * 0.14));
        float rr = (float) (reach * 0.32 * load);
        FxGeometry.disc(buf, c, mouth, dir, rr, DISC_SEGS, PALE, BLUE, 0.28f * load * fade, 0f);
        FxGeometry.ringDir(buf, c, mouth.x, mouth.y, mouth.z, dir, rr, (float) (reach * 0.028), BLUE, 0.40f * load * fade, DISC_SEGS);
    }

    private void drawCollar(VertexConsumer buf, Vec3 c, float T) {
        if (shut <= 0.02f && load <= 0.25f) return;
        if (missed) return;
        // Before the seize, a faint wide collar appears as load passes 0.25. For example, a load
        // of 0.7 gives (0.45/0.75)*0.55 = 0.33 openness, and after the seize it is fully open.
        float open = seized ? 1.0f : clamp01((load - 0.25f) / 0.75f) * 0.55f;
        if (open <= 0.02f) return;
        Vec3 mid = collarCenter();
        // The collar starts at 2.1 times heldHalf and jumps to the shut radius at the seize, with
        // no easing in between.
        float r = seized ? collarRadius() : (float) (heldHalf() * 2.1f);
        float rise = collarHalfRise();
        Vec3 ceiling = mid.add(0, rise, 0), floor = mid.subtract(0, rise, 0);
        float a = (seized ? 0.55f : 0.26f) * open * fade;
        FxGeometry.cylinder(buf, c, floor, ceiling, r, r, GIRTH_SEGS, BLUE, PALE, a, a * 0.7f);
        FxGeometry.ringDir(buf, c, ceiling.x, ceiling.y, ceiling.z, UP, r, (float) (heldHalf() * 0.13), PALE, a * 1.35f, GIRTH_SEGS);
        FxGeometry.ringDir(buf, c, floor.x, floor.y, floor.z, UP, r, (float) (heldHalf() * 0.13), PALE, a * 1.35f, GIRTH_SEGS);
        // One pulsing band per notch taken, stacked up the collar.
        for (int i = 0; i < stage; i++) {
            // Bands sit at 0.2, 0.4, 0.6 and 0.8 of the way from floor to ceiling, and their
            // radius is slightly larger so they sit outside the cylinder.
            double k = (i + 1) / (STEPS + 1.0);
            Vec3 ring = floor.lerp(ceiling, k);
            float pulse = 0.65f + 0.35f * (float) Math.sin(T * 0.22 + i * 1.4);
            FxGeometry.ringDir(buf, c, ring.x, ring.y, ring.z, UP, r * 1.02f, (float) (heldHalf() * 0.07), FOAM, a * 0.9f * pulse, GIRTH_SEGS);
        }
    }

    private void drawSeam(VertexConsumer buf, Vec3 c, Vector3f L, Vector3f U, float T) {
        if (seamAt < 0 || missed) return;
        // T and seamAt are compared on the same tick scale, so since counts ticks after the seize.
        float since = T - seamAt;
        if (since < 0) return;
        float k = clamp01(since / SEAM_LIFE);
        // Alpha eases from full to 35% over the 30-tick seam life and then holds there.
        float a = (0.35f + 0.65f * (1f - k)) * fade;
        Vec3 mid = collarCenter();
        float r = (float) (heldHalf() * 1.04);
        // Bright seam ring with a wider soft halo.
        FxGeometry.ringDir(buf, c, mid.x, mid.y, mid.z, UP, r, (float) (heldHalf() * 0.10 * (1f - k * 0.45f)), FOAM, 0.65f * a, GIRTH_SEGS);
        FxGeometry.ringDir(buf, c, mid.x, mid.y, mid.z, UP, r, (float) (heldHalf() * 0.22), BLUE, 0.32f * a, GIRTH_SEGS);
        // The star burst lasts the first 8 ticks after the seize and sits just off the collar
        // centre, opposite dir. Its radius grows from 0.5 to 1.5 of 0.85 times heldHalf while its
        // alpha fades to zero.
        if (since < SHUT_LIFE) {
            float ring = 1f - since / SHUT_LIFE;
            Vec3 burst = mid.subtract(dir.scale(heldHalf() * 0.9));
            FxGeometry.starBurst(buf, c, L, U, burst.x, burst.y, burst.z,
                    (float) (heldHalf() * 0.85 * (0.5f + (1f - ring))), (float) (heldHalf() * 0.14), 4, FOAM, PALE, 0.45f * ring * fade, T * 0.2f);
        }
    }

    private void drawSpill(VertexConsumer buf, Vec3 c) {
        if (drops.isEmpty()) return;
        for (Drop d : drops) {
            // Drops fade linearly with age, so a drop halfway through its life draws at 40% times
            // fade.
            float a = (1f - (float) d.age / d.life) * 0.80f * fade;
            if (a <= 0.02f) continue;
            // The 0.05 band is slightly above the 0.04 pin height, so any pinned drop renders as a
            // puddle.
            if (d.rest != Double.NEGATIVE_INFINITY && d.pos.y <= d.rest + 0.05) {
                // Landed drops spread into a flat puddle.
                FxGeometry.disc(buf, c, d.pos, UP, d.size * 1.8f, 10, PALE, BLUE, a * 0.55f, 0f);
                continue;
            }
            Vec3 v = d.vel;
            // A motionless airborne drop points straight down or up according to its rim, because
            // there is no velocity to point along.
            Vec3 head = d.pos.add(v.lengthSqr() > 1e-6 ? v.normalize().scale(d.size * 1.6) : new Vec3(0, d.down ? -1 : 1, 0).scale(d.size * 1.6));
            FxGeometry.shard(buf, c, d.pos, head, d.size, d.roll, PALE, FOAM, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f L, Vector3f U, float T) {
        if (fade <= 0.03f) return;
        // The stain lingers for 30 ticks after drawEnd, shrinking in alpha from 0.40 to zero, and
        // its radius is 22% of the caster's reach.
        if (mud != null && T < drawEnd + MUD_LIFE) {
            float k = clamp01((T - drawEnd) / MUD_LIFE);
            FxGeometry.disc(fog, c, mud.add(0, 0.02, 0), UP, (float) (reach() * 0.22), 12,
                    WET, SILT, (1f - k) * 0.40f * fade, 0f);
        }
        if (!seized || missed) return;
        // Dark core inside the closed collar.
        Vec3 mid = collarCenter();
        // The dark core is 82% of the collar radius and 90% of its height, so the bright shell
        // still surrounds it.
        float rise = collarHalfRise(), r = collarRadius() * 0.82f;
        float a = 0.42f * fade;
        FxGeometry.cylinder(fog, c, mid.subtract(0, rise * 0.9, 0), mid.add(0, rise * 0.9, 0),
                r, r, GIRTH_SEGS, DEEP, WET, a, a * 0.7f);
    }
}
