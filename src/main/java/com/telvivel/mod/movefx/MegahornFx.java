package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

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
 * MEGAHORN: the user throws the full weight of its body into the strike.
 *
 * <p>A horn grows out along the user's aim while it gathers itself, then it braces and charges,
 * leaving a dust wake behind its feet. If the rig exposes a live head, the horn geometry is skipped
 * and only the aura bands are drawn from that head.
 *
 * <p>Contact is a <b>headbutt</b>: the foe crumples and is lifted, held pinned on the point for a
 * beat, then thrown. Shell chips shear off at the blow and at the throw, fall to the floor and fade.
 * The landing raises a dust wall ring and a ground ring.
 *
 * <p>All beats are authored at {@link #MOVE_END} ticks and scaled down proportionally for shorter
 * durations (never below 40%, never stretched past the authored length).
 */
final class MegahornFx extends AbstractMoveFx {

    private static final int HORN_PALE = 0xFFDDF2C0;  // bone
    private static final int HORN_LIT = 0xFFF6FFE8;   // the loaded point
    private static final int HORN_BASE = 0xFF8FB08A;  // horn root
    private static final int AURA = 0xFFCDF7C2;       // the gathering aura
    private static final int CHITIN = 0xFF8A3B17;     // the foe's shell, sheared off
    private static final int CHITIN_DARK = 0xFF3A1206;
    private static final int DUST = 0xFF4A4034;

    // The whole move is authored at this length; shorter durations compress it proportionally.
    private static final int LOWER_END = 12;   // the horn grows while the body gathers
    private static final int CHARGE_END = 26;  // the charge ends; the point is loaded
    private static final int GORE_TICK = 26;   // the blow: crunch, knockback, shell shear
    private static final float LIFT_TICKS = 8.0f; // the lift on the foe (liftTarget)
    private static final int THROW_TICK = 34;  // the throw
    private static final int FLICK_TICKS = 4;  // the upward flick of the horn during the throw
    private static final int LAND_TICK = 38;   // touchdown: the landing beat (thud, dust)
    private static final int HORN_FADE = 8;
    private static final int MOVE_END = 52;
    private static final int HORN_SIDES = 8;
    private static final int RIDGES = 3;
    private static final int AURA_RIBBONS = 5;
    private static final int AURA_POINTS = 7;
    private static final int HOOP_SEGMENTS = 22; // vertical ring over the gore point
    private static final int HOOP_SIDES = 4;
    private static final int CHITIN_PIECES = 18;
    private static final int CHITIN_LIFE = 40;
    private static final int WAKE_POINTS = 8;
    private static final int WAKE_FADE = 8;
    private static final int DUST_PANELS = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final List<MegahornFx.Chip> chitin = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final Vec3 lateral;
    private final double floorY;
    private final float beatScale;

    private float grow;       // the horn growing (0..1)
    private float goreGlow;   // decays after the blow
    private float landGlow;   // the landing accent (decays)
    private float hornFade = 1.0f;
    private boolean gored;
    private boolean thrown;
    private boolean landed;
    private Vec3 gorePoint;
    private int wakeEnd;
    private int lastAdvanced = -1;

    /** A sheared shell chip: it owns its flight and its fall. */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float hx, hy, hz;
        long seed;
        double yaw;
        double spin;
        int age;
        int life;
        boolean down;
    }

    MegahornFx(final Vec3 source, final Entity user, final Entity target, final Vec3 targetFallback,
            final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        final Vec3 side = dir.cross(UP);
        // Falls back to +X when the aim is vertical and its cross with UP is near zero, so the
        // hoops and ridges always have a plane.
        this.lateral = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Clamped to 0.4..1.0: a 26-tick duration gives 26/52 = 0.5, so the blow lands at tick 13;
        // a 10-tick duration still plays at 0.4 (blow at tick 10); a 104-tick duration stays at
        // 1.0 and the beats keep their authored ticks.
        this.beatScale = Math.max(0.4f, Math.min(1.0f, duration / (float) MOVE_END));
    }

    /** A beat tick scaled to the actual playable length - order preserved, never stretched past 1.0. */
    private int beat(final int designTick) {
        // Never below 1, so no beat collapses onto tick 0 where the per-tick checks would not see
        // it. With beatScale 0.5, LOWER_END 12 maps to 6 and THROW_TICK 34 maps to 17.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private AABB body() {
        return this.user != null && !this.user.isRemoved() ? drawnBox(this.user) : new AABB(this.source.subtract(0.5, 1.0, 0.5), this.source.add(0.5, 0.5, 0.5));
    }

    /** LIVE head anchor while the rig poses the user (the on-screen head leads the stale body box). */
    private Vec3 liveHead() {
        final Entity u = userEntity();
        return u == null ? null : RigPose.part(u.getId(), PokemonRig.Role.HEAD);
    }

    private Vec3 hornBase(final AABB box) {
        final Vec3 live = liveHead();
        if (live != null) return live;
        // Without a live head, the base sits 32% of the box width forward along the aim and 30% of
        // its height above the centre.
        return box.getCenter().add(this.dir.scale(box.getXsize() * 0.32)).add(0, box.getYsize() * 0.30, 0);
    }

    private double hornLength(final AABB box) {
        final double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // At least 2.4 blocks; otherwise 1.35 times the longest box side, so a 2-block-tall user
        // gets a 2.7-block horn.
        return Math.max(2.4, longest * 1.35);
    }

    /** Elevation eased from raised down to the low charging aim, then flicked up for the throw. */
    private Vec3 hornAim(final float t) {
        final double pitch;
        // With beatScale 1, from tick 0 to 12 the pitch eases by smoothstep from 0.75 rad (raised)
        // to -0.07 rad (slightly down).
        if (t <= beat(LOWER_END)) {
            final double k = Math.min(1.0, (double) t / beat(LOWER_END));
            pitch = 0.75 - (0.75 + 0.07) * (k * k * (3 - 2 * k));
        } else if (t < beat(THROW_TICK)) {
            pitch = -0.07;
        } else {
            // The flick uses unscaled FLICK_TICKS: over 4 ticks after the throw the pitch rises
            // from -0.07 to 0.98 rad.
            final double k = Math.min(1.0, (t - beat(THROW_TICK)) / (double) FLICK_TICKS);
            pitch = -0.07 + (0.95 + 0.10) * (k * k * (3 - 2 * k));
        }
        // The pitch is applied to the flat aim direction and the result renormalised to unit
        // length.
        return this.dir.scale(Math.cos(pitch)).add(0, Math.sin(pitch), 0).normalize();
    }

    private float hornAlpha(final float t) {
        if (this.dying) return 0f;
        // The horn stays full until FLICK_TICKS after the throw, then fades linearly over
        // HORN_FADE ticks. With beatScale 1 it is fully gone at 34+4+8 = 46.
        final float out = 1.0f - Math.max(0f, t - (beat(THROW_TICK) + FLICK_TICKS)) / HORN_FADE;
        // Clamped to 0..1 and multiplied by grow, the post-throw hornFade decay and the global
        // fade.
        return Math.max(0f, Math.min(1f, this.grow) * Math.min(1f, out) * this.hornFade) * this.fade;
    }

    /** Where the impact's accents and shears are drawn: locked on contact (a miss re-targets it). */
    private Vec3 gorePoint() {
        return this.gorePoint != null ? this.gorePoint : this.impactPoint;
    }

    @Override
    protected void onMissed() {
        // Before contact the gore point is unset and gorePoint() already follows the impact point,
        // so only a locked point needs re-targeting.
        if (this.gored) this.gorePoint = this.impactPoint; // the blow lands where the impact point is now
    }

    @Override
    protected void onTick() {
        final AABB box = body();
        // Per-tick decay: goreGlow falls below the 0.03 draw cutoff about 22 ticks after the blow
        // (0.85^22 is about 0.028).
        this.goreGlow *= 0.85f;
        // landGlow at 0.88 per tick falls below 0.03 in about 28 ticks.
        this.landGlow *= 0.88f;
        final Vec3 feet = new Vec3(box.getCenter().x, box.minY, box.getCenter().z);

        // The wake shortens once the charge stops laying it.
        if (this.age > this.wakeEnd + 1 && !this.wake.isEmpty()) this.wake.removeLast();

        // Wind-up: the body gathers itself while the horn grows.
        if (this.age <= beat(LOWER_END)) {
            // Grows by 1/beat(LOWER_END) per tick, so the horn is full exactly at the end of the
            // wind-up.
            this.grow = Math.min(1f, this.grow + 1f / beat(LOWER_END));
            gatherSelf(0.7f);
            // Tick 1 is the first tick of the wind-up.
            if (this.age == 1) {
                sound(box.getCenter(), SoundEvents.BONE_BLOCK_BREAK, 0.9f, 0.55f);
                sound(box.getCenter(), SoundEvents.CHORUS_FLOWER_GROW, 0.8f, 0.7f);
                sound(box.getCenter(), SoundEvents.MOSS_BREAK, 0.6f, 0.6f);
            }
            if (this.age % 3 == 0) {
                sound(box.getCenter(), SoundEvents.BONE_BLOCK_BREAK, 0.35f, 0.7f + this.grow * 0.5f);
            }

            // Motes stream along the growing horn when no live head is rigged.
            final Vec3 base = hornBase(box);
            final Vec3 aim = hornAim(this.age);
            if (liveHead() == null) {
                for (int i = 0; i < 3; i++) {
                    final double s = this.rnd.nextDouble();
                    mote(base.add(aim.scale(hornLength(box) * this.grow * s)).add(jitter(0.16)),
                            aim.scale(-0.08).add(jitter(0.03)), 10 + this.rnd.nextInt(6),
                            0.055f * this.scale, AURA, HORN_PALE, -0.003f, 0.95f);
                }
            }
        }

        // The charge: fully grown, bracing, running at the foe.
        if (this.age > beat(LOWER_END) && this.age < beat(CHARGE_END)) {
            this.grow = 1f;
            braceSelf(0.6f);
            // Charge sounds play once, on the first tick after the wind-up.
            if (this.age == beat(LOWER_END) + 1) {
                sound(box.getCenter(), SoundEvents.RAVAGER_STEP, 0.9f, 0.7f);
                sound(box.getCenter(), SoundEvents.BREEZE_JUMP, 0.7f, 0.6f);
            }
            // The charge wake trails the running body.
            this.wake.addFirst(feet.add(0, 0.08, 0));
            this.wakeEnd = this.age;
            while (this.wake.size() > WAKE_POINTS) this.wake.removeLast();
            if (this.age % 2 == 0) {
                sound(feet, SoundEvents.STONE_BREAK, 0.45f, 0.65f + this.rnd.nextFloat() * 0.2f);
                for (int i = 0; i < 2; i++) { // hooves tearing the ground
                    puff(feet.add(jitter(0.4)).add(0, 0.1, 0),
                            this.dir.scale(-0.05).add(0, 0.04, 0).add(jitter(0.03)),
                            20 + this.rnd.nextInt(10), 0.34f, 0.045f, DUST, 0.30f);
                }
            }
            // Motes shed from the horn tip.
            if (liveHead() == null) {
                final Vec3 tip = hornBase(box).add(hornAim(this.age).scale(hornLength(box)));
                mote(tip.add(jitter(0.1)), this.dir.scale(-0.10).add(jitter(0.03)), 7,
                        0.06f * this.scale, HORN_LIT, AURA, 0f, 0.95f);
            }
        }

        // Contact: the body is the weapon - a headbutt into the foe that crumples and lifts it.
        if (this.age >= beat(CHARGE_END) && !this.gored) {
            this.gored = true;
            this.goreGlow = 1f;
            // The gore point is frozen here; later accents stay where the blow landed even if the
            // foe moves. Only onMissed moves it.
            this.gorePoint = this.impactPoint;
            headbuttSelf(0.0f);
            strikeTarget(1.6f, React.CRUMPLE);       // the head meets the foe
            liftTarget(LIFT_TICKS);                  // the foe goes up with the blow
            traumaNear(0.85f, 40);
            sound(gorePoint(), SoundEvents.RAVAGER_ATTACK, 1.0f, 0.75f);
            sound(gorePoint(), SoundEvents.BONE_BLOCK_BREAK, 1.0f, 0.6f);
            sound(gorePoint(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.7f);
            sound(gorePoint(), SoundEvents.GENERIC_EXPLODE.value(), 0.65f, 1.35f);
            shear(gorePoint(), CHITIN_PIECES); // shell chips fly off the impact
            for (int i = 0; i < 34; i++) { // flakes bursting from the point
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(gorePoint(), out.scale(0.22 + this.rnd.nextDouble() * 0.36).add(0, 0.12, 0),
                        14 + this.rnd.nextInt(12), 0.07f * this.scale,
                        this.rnd.nextBoolean() ? HORN_LIT : AURA, HORN_BASE, 0.022f, 0.95f);
            }
            for (int i = 0; i < 12; i++) { // dust thrown up by the impact
                puff(gorePoint().add(jitter(0.6)), jitter(0.05).add(0, 0.05, 0),
                        24 + this.rnd.nextInt(12), 0.42f, 0.055f, DUST, 0.34f);
            }
        }

        // The foe hangs pinned on the point for a beat before the throw.
        if (this.gored && this.age > beat(CHARGE_END) && this.age < beat(THROW_TICK)) {
            pressTarget(0.7f); // pressing weight into the foe
            if (this.age % 2 == 0) {
                sound(gorePoint(), SoundEvents.BONE_BLOCK_BREAK, 0.4f, 1.1f + this.rnd.nextFloat() * 0.3f);
                mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.03)), 12, 0.05f * this.scale,
                        AURA, HORN_PALE, -0.002f, 0.96f);
            }
        }

        // The throw: the foe is slammed off the horn, with a second shear of shell chips.
        if (this.age >= beat(THROW_TICK) && this.gored && !this.thrown) {
            this.thrown = true;
            this.goreGlow = Math.max(this.goreGlow, 0.7f);
            slamTarget();
            traumaNear(0.4f, 34);
            thrustSelf(0.0f);
            sound(gorePoint(), SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.65f);
            sound(gorePoint(), SoundEvents.WIND_CHARGE_BURST.value(), 0.8f, 0.85f);
            sound(gorePoint(), SoundEvents.RAVAGER_ROAR, 0.7f, 1.25f);
            shear(gorePoint(), 8);
            for (int i = 0; i < 20; i++) { // motes flung up and out around the aim
                final Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).normalize();
                mote(gorePoint().add(out.scale(0.4)), out.scale(0.16).add(0, 0.30 + this.rnd.nextDouble() * 0.2, 0),
                        16 + this.rnd.nextInt(10), 0.065f * this.scale, HORN_LIT, AURA, 0.028f, 0.95f);
            }
        }

        // Touchdown: dust ring, quake, the foe faceplants, and a last shear of shell chips.
        if (this.thrown && !this.landed && this.age >= beat(LAND_TICK)) {
            this.landed = true;
            this.landGlow = 1f;
            final Vec3 g = ground();
            faceplantTarget(0.0f);                   // it comes down hard
            traumaNear(0.35f, 30);
            sound(g, SoundEvents.RAVAGER_STEP, 1.0f, 0.5f);
            sound(g, SoundEvents.GRAVEL_BREAK, 1.0f, 0.55f);
            sound(g, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.6f);
            for (int i = 0; i < 16; i++) { // the landing ring blasts out
                final double a = this.rnd.nextDouble() * Math.PI * 2;
                final Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(g.add(out.scale(Math.max(0.9, this.targetBox.getSize()) * 0.6)).add(0, 0.12, 0),
                        out.scale(0.10 + this.rnd.nextDouble() * 0.09).add(0, 0.05, 0),
                        26 + this.rnd.nextInt(12), 0.48f, 0.06f, DUST, 0.38f);
            }
            shear(g.add(0, 0.2, 0), 6);
        }

        // After the throw the horn is multiplied by 0.9 each tick; this runs alongside the timed
        // fade in hornAlpha.
        if (this.thrown) {
            this.hornFade *= 0.9f;
            if (this.age % 3 == 0) {
                sound(ground().add(jitter(1.2)), SoundEvents.BONE_BLOCK_BREAK, 0.25f, 1.3f + this.rnd.nextFloat() * 0.4f);
            }
        }
    }

    /** The foe's shell shearing off, to fall and fade. */
    private void shear(final Vec3 at, final int count) {
        // Chip size scales with the foe box but never drops below 0.9 of its base scale, so chips
        // stay visible on small foes.
        final double size = Math.max(0.9, this.targetBox.getSize());
        for (int i = 0; i < count; i++) {
            final double a = this.rnd.nextDouble() * Math.PI * 2;
            final Chip c = new Chip();
            c.pos = at.add(jitter(0.45));
            c.prev = c.pos;
            // Ring-biased: chips fly out around the aim line and upward.
            c.vel = aroundAim(a).scale(0.20 + this.rnd.nextDouble() * 0.3)
                    .add(0, 0.18 + this.rnd.nextDouble() * 0.22, 0);
            final double k = 0.75 + this.rnd.nextDouble() * 0.5;
            c.hx = (float) (size * 0.30 * k);
            c.hy = (float) (size * 0.06 * k);
            c.hz = (float) (size * 0.24 * k);
            c.seed = this.rnd.nextLong();
            c.yaw = this.rnd.nextDouble() * Math.PI * 2;
            c.spin = (this.rnd.nextDouble() - 0.5) * 0.36;
            c.life = CHITIN_LIFE;
            this.chitin.add(c);
        }
    }

    private void advanceChitin() {
        final Iterator<Chip> it = this.chitin.iterator();
        while (it.hasNext()) {
            final Chip c = it.next();
            c.prev = c.pos;
            if (!c.down) {
                // Gravity first, then 2% drag, then move: a chip launched at 0.3 up peaks after
                // about 7 ticks.
                c.vel = c.vel.add(0, -0.042, 0).scale(0.98);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                // Landing rests the chip with its half-height above the floor, so its bottom face
                // sits on the foe's box floor rather than sinking into it.
                if (c.pos.y <= this.floorY + c.hy) {
                    c.down = true;
                    c.pos = new Vec3(c.pos.x, this.floorY + c.hy, c.pos.z);
                }
            }
            // Chips are dropped by age alone, grounded or not, so each lives exactly CHITIN_LIFE
            // advances.
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        // Render runs several times per tick; the chips advance once per new age, so their flight
        // speed does not depend on the frame rate.
        if (this.age != this.lastAdvanced) {
            this.lastAdvanced = this.age;
            advanceChitin();
        }
        final float alpha = hornAlpha(t);
        if (alpha > 0.02f) {
            renderHornLight(buffer, cam, camLeft, camUp, t, alpha);
            renderAura(buffer, cam, camLeft, camUp, t, alpha);
        }
        renderGore(buffer, cam);
        renderChitinRims(buffer, cam, t);
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        final float alpha = hornAlpha(t);
        if (alpha > 0.02f) renderHornBody(fog, cam, t, alpha);
        renderWake(fog, cam, camLeft, camUp, t);
        renderLanding(fog, cam);
        renderChitin(fog, cam, t);
    }

    private void renderHornBody(final VertexConsumer fog, final Vec3 cam, final float t, final float alpha) {
        // With a live head the rig already draws the head, so only the aura bands remain, and they
        // start at the head.
        if (liveHead() != null) return;
        final AABB box = body();
        final Vec3 base = hornBase(box);
        final Vec3 aim = hornAim(t);
        final double len = hornLength(box) * Math.min(1f, this.grow);
        final Vec3 tip = base.add(aim.scale(len));
        final float w = (float) (len * 0.085);
        // The shaft: dark at the root, pale toward the point.
        FxGeometry.shard(fog, cam, base, tip, w, HORN_BASE, HORN_PALE, 0.95f * alpha);
        // A dark sheath around the root.
        FxGeometry.cylinder(fog, cam, base.subtract(aim.scale(len * 0.06)), base.add(aim.scale(len * 0.20)),
                w * 1.55f, w * 1.05f, HORN_SIDES, CHITIN_DARK, HORN_BASE, 0.95f * alpha, 0.9f * alpha);
        // Ridge spurs along the shaft.
        final Vec3 side = aim.cross(UP);
        // Same vertical-aim guard as in the constructor: a straight-up flick would make the cross
        // product zero and normalize() meaningless.
        final Vec3 s = side.lengthSqr() < 1e-6 ? this.lateral : side.normalize();
        final Vec3 o = s.cross(aim).normalize();
        for (int i = 0; i < RIDGES; i++) {
            final double a = (2 * Math.PI / RIDGES) * i + 0.4;
            final Vec3 out = s.scale(Math.cos(a)).add(o.scale(Math.sin(a)));
            for (int k = 1; k <= 3; k++) {
                final double s2 = 0.22 + k * 0.2;
                final Vec3 on = base.add(aim.scale(len * s2));
                FxGeometry.shard(fog, cam, on, on.add(out.scale(w * (1.6 - s2))).add(aim.scale(len * 0.05)),
                        w * 0.4f, HORN_BASE, HORN_PALE, 0.9f * alpha);
            }
        }
    }

    private void renderHornLight(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t, final float alpha) {
        if (liveHead() != null) return;
        final AABB box = body();
        final Vec3 base = hornBase(box);
        final Vec3 aim = hornAim(t);
        final double len = hornLength(box) * Math.min(1f, this.grow);
        final Vec3 tip = base.add(aim.scale(len));
        final float w = (float) (len * 0.085);
        // A light column along the shaft, a bright point at the tip and a slowly turning star on it.
        FxGeometry.segment(buffer, cam, camLeft, camUp, base.add(aim.scale(len * 0.12)), tip,
                w * 0.55f, HORN_PALE, 0.55f * alpha);
        FxGeometry.shard(buffer, cam, tip.subtract(aim.scale(len * 0.18)), tip.add(aim.scale(len * 0.04)),
                w * 0.5f, AURA, HORN_LIT, 0.9f * alpha);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                (float) (len * 0.10), (float) (len * 0.025), 4, HORN_LIT, HORN_LIT, 0.55f * alpha, t * 0.35f);
    }

    /** Bands of light spiralling back from the horn over the body. */
    private void renderAura(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t, final float alpha) {
        final AABB box = body();
        final Vec3 base = hornBase(box);
        final Vec3 aim = hornAim(t);
        final double len = hornLength(box) * Math.min(1f, this.grow);
        final Vec3 side = aim.cross(UP);
        final Vec3 s = side.lengthSqr() < 1e-6 ? this.lateral : side.normalize();
        final Vec3 o = s.cross(aim).normalize();
        final Vec3[] pts = new Vec3[AURA_POINTS];
        final float wide = (float) (len * 0.08);
        // Bands run from 0.95 of the horn length back to -0.1, i.e. from near the tip to just
        // behind the base; with a live head they start at the head itself.
        final double from = liveHead() != null ? 0.0 : 0.95; // start the bands at the head once the live rig leads
        for (int i = 0; i < AURA_RIBBONS; i++) {
            final double a = t * 0.16 + i * (2 * Math.PI / AURA_RIBBONS);
            final Vec3 out = s.scale(Math.cos(a)).add(o.scale(Math.sin(a)));
            for (int k = 0; k < AURA_POINTS; k++) {
                // s2 runs from 0 to 1 over the AURA_POINTS points; the flare widens from 0.8 to 5
                // times the base width toward the tail.
                final double s2 = k / (double) (AURA_POINTS - 1);
                final double along = len * (from - s2 * 1.05);
                final double flare = wide * (0.8 + s2 * 4.2) * (1.0 + 0.2 * Math.sin(t * 0.5 + i));
                pts[k] = base.add(aim.scale(along)).add(out.scale(flare));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, wide * 1.1f, wide * 0.12f,
                    HORN_LIT, AURA, 0.55f * alpha, 0f);
        }
    }

    /** The charge wake: a dust ribbon fading out after the run that laid it. */
    private void renderWake(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
            final Vector3f camUp, final float t) {
        // A ribbon needs at least 3 points.
        if (this.wake.size() < 3 || this.dying) return;
        // Fades linearly over WAKE_FADE ticks from the last tick that laid a point.
        final float k = Math.max(0f, 1f - (t - this.wakeEnd) / WAKE_FADE);
        if (k <= 0.02f) return;
        final Vec3[] pts = this.wake.toArray(new Vec3[0]);
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.75f, 0.1f, DUST, DUST, 0.35f * k * this.fade, 0f);
    }

    /** The landing: a ring of dust walls expanding around the ground point. */
    private void renderLanding(final VertexConsumer fog, final Vec3 cam) {
        if (this.landGlow <= 0.03f) return;
        final Vec3 g = ground();
        // The radius grows from 0.55 to 1.3 times 2.2 times the foe size as landGlow decays from 1
        // to 0.
        final double r = 2.2 * Math.max(0.9, this.targetBox.getSize()) * (0.55 + (1 - this.landGlow) * 0.75);
        final float a = 0.55f * this.landGlow * this.fade;
        final float h = 0.7f * (0.6f + this.landGlow * 0.6f);
        Vec3 prev = null;
        // Goes one step past the last panel so the final wall closes the ring back onto angle 0.
        for (int i = 0; i <= DUST_PANELS; i++) {
            final double ang = (Math.PI * 2 / DUST_PANELS) * i;
            final Vec3 p = new Vec3(g.x + Math.cos(ang) * r, g.y + 0.02, g.z + Math.sin(ang) * r);
            if (prev != null) FxGeometry.wall(fog, cam, prev, p, h, DUST, DUST, a, 0f);
            prev = p;
        }
    }

    /** The blow on the foe and the landing: the upright hoops at the gore point and the ground rings. */
    private void renderGore(final VertexConsumer buffer, final Vec3 cam) {
        // Landing ring expanding at touchdown.
        if (this.landGlow > 0.03f) {
            final Vec3 lg = ground();
            final float k = 1f - this.landGlow;
            FxGeometry.ring(buffer, cam, lg.x, lg.y + 0.05, lg.z,
                    (float) (Math.max(0.9, this.targetBox.getSize()) * (1.0 + k * 2.0)), 0.4f,
                    AURA, 0.45f * this.landGlow * this.fade, 30);
        }
        if (this.goreGlow <= 0.03f) return;
        final float spread = 1f - this.goreGlow;
        final Vec3 gp = gorePoint();
        // Raised to at least 55% of the foe's height above the floor, so hoops centred on a low
        // impact point still clear the ground.
        final Vec3 at = new Vec3(gp.x, Math.max(gp.y, this.floorY + this.targetBox.getYsize() * 0.55), gp.z);
        final float r = (float) (Math.max(0.9, this.targetBox.getSize() * 0.8) * (0.7 + spread * 2.6));
        // Upright hoops opening over the foe, with a disc facing along the aim.
        uprightHoop(buffer, cam, at, r, r * 0.06f, HORN_LIT, AURA, 0.7f * this.goreGlow * this.fade);
        uprightHoop(buffer, cam, at, r * 0.6f, r * 0.04f, AURA, HORN_PALE, 0.5f * this.goreGlow * this.fade);
        FxGeometry.disc(buffer, cam, at.subtract(this.dir.scale(0.12)), this.dir,
                r * 0.55f, 18, HORN_LIT, AURA, 0.45f * this.goreGlow * this.fade, 0f);
        // A ring on the ground under the foe that opens out as the glow decays.
        final Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                (float) (Math.max(0.9, this.targetBox.getSize()) * (0.8 + spread * 3.2)), 0.35f,
                AURA, 0.4f * this.goreGlow * this.fade, 28);
    }

    /** A vertical hoop in the plane of the lateral axis and up. Skips segments below the floor. */
    private void uprightHoop(final VertexConsumer buffer, final Vec3 cam, final Vec3 center,
            final float radius, final float tube, final int colorA, final int colorB, final float alpha) {
        Vec3 prev = null;
        for (int i = 0; i <= HOOP_SEGMENTS; i++) {
            final double a = (2 * Math.PI / HOOP_SEGMENTS) * i;
            final Vec3 p = center.add(this.lateral.scale(Math.cos(a) * radius)).add(0, Math.sin(a) * radius, 0);
            // Segments under the floor are skipped and the chain is broken, so no cylinder bridges
            // across the gap.
            if (p.y < this.floorY + 0.12) { prev = null; continue; }
            if (prev != null) {
                // The end alpha dims toward the hoop's sides.
                final float k = (float) Math.abs(Math.sin(a));
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, HOOP_SIDES, colorA, colorB,
                        alpha, alpha * (0.5f + 0.5f * k));
            }
            prev = p;
        }
    }

    private void renderChitin(final VertexConsumer fog, final Vec3 cam, final float t) {
        if (this.chitin.isEmpty()) return;
        // Partial tick in 0..1 between the chip's last two tick positions; clamped so a late or
        // early frame never extrapolates past them.
        final float partial = Math.max(0f, Math.min(1f, t - this.age));
        for (final Chip c : this.chitin) {
            final Vec3 at = c.prev.lerp(c.pos, partial);
            final float life = 1f - c.age / (float) c.life;
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.25f, c.seed,
                    c.yaw + c.spin * partial, CHITIN, CHITIN_DARK, 0.92f * Math.min(1f, life * 2.4f) * this.fade);
        }
    }

    private void renderChitinRims(final VertexConsumer buffer, final Vec3 cam, final float t) {
        if (this.chitin.isEmpty()) return;
        final float partial = Math.max(0f, Math.min(1f, t - this.age));
        for (final Chip c : this.chitin) {
            final Vec3 at = c.prev.lerp(c.pos, partial).add(0, c.hy, 0);
            final float life = 1f - c.age / (float) c.life;
            final double yaw = c.yaw + c.spin * partial;
            final Vec3 edge = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)).scale(c.hx);
            FxGeometry.shard(buffer, cam, at.subtract(edge), at.add(edge), c.hy * 0.9f,
                    CHITIN, HORN_LIT, 0.5f * Math.min(1f, life * 2.0f) * this.fade);
        }
    }
}
