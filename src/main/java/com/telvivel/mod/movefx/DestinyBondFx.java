package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>Destiny Bond</h2>
 * A black thread with a violet sheen, drawn from the user's chest to the nearest foe ahead. It is
 * drawn out, crosses with a sag, pulls taut as it sinks in, lights the far chest and then holds,
 * with pulses travelling along it.
 */
final class DestinyBondFx extends AbstractSelfFx {

    /** Thread and glow colours. */
    private static final int THREAD_BLACK = 0xFF07060C;
    private static final int PALE_LIGHT = 0xFFEFF4FF;
    private static final int VIOLET_SHEEN = 0xFF9A7BE8;
    private static final int DIM_VIOLET = 0xFF37294F;

    /** Phase ends on the move's nominal beat: drawn out / crossed / kindled, held beyond. */
    private static final int NOMINAL_TICKS = 50;
    private static final int DRAW_END_N = 16;
    private static final int CROSS_END_N = 32;
    private static final int KINDLE_END_N = 42;

    /** How far ahead of the user the thread reaches when there is no partner. */
    private static final double FALLBACK_REACH = 7.0;

    /** How far around the user a partner is sought. */
    private static final double SEARCH_RANGE = 26.0;

    /** Minimum alignment of a partner's direction with the user's facing. */
    private static final double FRONT_DOT = 0.85;

    /** A partner must be at least this fraction of the user's own size. */
    private static final double PARTNER_MIN_SIZE = 0.5;

    /** The cord's tessellation and thickness. */
    private static final int CORD_JOINTS = 22;
    private static final int CORD_SIDES = 7;
    private static final double CORD_FRACTION = 0.055;
    private static final double CORD_MIN = 0.09;
    private static final float SHEEN_MULT = 2.0F;

    /** The thread trembles: lateral waves along its length, moving over time. */
    private static final double SHIVER_WAVE = 3.0;
    private static final double SHIVER_RATE = 0.2;
    private static final double SHIVER_AMPLITUDE = 0.03;

    /** The sag below the chest line while it crosses, as a fraction of the span. */
    private static final double SAG = 0.16;

    /** Ticks for the thread to pull taut after it has crossed. */
    private static final int TAUT_TICKS = 3;

    /** The violet ribs outlining the user. */
    private static final int RIBS = 10;
    private static final int RIB_JOINTS = 5;
    private static final float RIB_WIDTH = 0.055F;
    private static final float OUTLINE_PEAK = 0.55F;
    // Rib opacity left once the draw-out has faded.
    private static final float OUTLINE_FLOOR = 0.10F;
    private static final double OUTLINE_SPREAD = 0.62;

    /** The chest lights. */
    private static final int LIGHT_RINGS = 3;
    private static final int LIGHT_SIDES = 10;
    private static final double LIGHT_FRACTION = 0.16;
    private static final float LIGHT_SHELL = 2.2F;
    private static final float GIVEN_AWAY = 0.62F;

    /** Pulses travelling along the thread once it has sunk in. */
    private static final int PULSES = 2;
    private static final double PULSE_SPEED = 0.055;
    private static final double PULSE_WINDOW = 0.12;
    private static final double PULSE_THROW = 0.06;

    /** Minimum height of the thread above the ground line. */
    private static final double GROUND_CLEAR = 0.3;

    private final int drawEnd;
    private final int crossEnd;
    private final int kindleEnd;

    private Entity partner;
    private boolean partnerSought;

    /** The far chest, remembered while the partner lives and kept if it goes away. */
    private Vec3 latchedFar;
    private boolean sank;
    private boolean tolled;

    /** The user's own chest light: full at first, given away as the thread is drawn and crosses. */
    private float ownLight = 1.0F;

    DestinyBondFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.drawEnd = beat(DRAW_END_N);
        // Very short durations would round the beats into each other, so the crossing is forced to
        // last at least 8 ticks and the kindle at least 6; the effect can then outlast the nominal
        // phase ends.
        this.crossEnd = Math.max(drawEnd + 8, beat(CROSS_END_N));
        this.kindleEnd = Math.max(crossEnd + 6, beat(KINDLE_END_N));
    }

    /** A nominal-tick beat scaled to the played duration, floored to one tick. */
    private int beat(int nominalTicks) {
        // Worked example: with a 100-tick duration, beat(16) = round(16 * 100 / 50) = 32 ticks;
        // with a 10-tick duration, beat(16) = round(3.2) = 3. The floor of 1 keeps the phase
        // divisors below from reaching zero.
        return Math.max(1, Math.round(nominalTicks * (float) duration / NOMINAL_TICKS));
    }

    /** The user's horizontal facing, with +X as the fallback. */
    private Vec3 facing() {
        Entity user = targetEntity();
        if (user == null) {
            return new Vec3(1, 0, 0);
        }
        double yaw = Math.toRadians(user.getYRot());
        // Minecraft yaw 0 faces +Z and grows clockwise seen from above, so the forward vector is
        // (-sin yaw, 0, cos yaw); at yaw 90 this gives (-1, 0, 0).
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** The chosen partner, sought again if the pick was removed. */
    private Entity partner() {
        // A pick is made lazily once, and again only when the chosen entity has been removed; a
        // search that found nothing is not repeated here.
        if (!partnerSought || (partner != null && partner.isRemoved())) {
            seekPartner();
        }
        return partner;
    }

    /** Picks the nearest living non-player ahead of the user that is at least half the user's size. */
    private Entity seekPartner() {
        partnerSought = true;
        // Cleared before the early returns so that a missing user or level leaves no stale partner
        // behind.
        partner = null;
        Entity user = targetEntity();
        ClientLevel level = Minecraft.getInstance().level;
        if (user == null || level == null) {
            return partner;
        }
        Vec3 me = center();
        Vec3 fwd = facing();
        double mine = drawnBox(user).getSize();
        double best = Double.MAX_VALUE;
        for (Entity e : level.getEntities(user, drawnBox(user).inflate(SEARCH_RANGE))) {
            if (e.isRemoved() || !(e instanceof LivingEntity) || e instanceof Player
                    || drawnBox(e).getSize() < mine * PARTNER_MIN_SIZE) {
                continue;
            }
            Vec3 to = drawnBox(e).getCenter().subtract(me);
            double d = to.lengthSqr();
            // d is a squared distance: under 1 means within one block of the user's centre.
            // FRONT_DOT 0.85 allows roughly 32 degrees either side of the facing, and d >= best
            // keeps the nearest, with the first one found winning a tie.
            if (d < 1.0 || to.normalize().dot(fwd) < FRONT_DOT || d >= best) {
                continue;
            }
            best = d;
            partner = e;
        }
        return partner;
    }

    /** The user's chest point, where the thread leaves: a little forward and above the centre. */
    private Vec3 ownChest() {
        return center().add(facing().scale(size() * 0.26)).add(0, height() * 0.06, 0);
    }

    /** The partner's chest point on the side facing the user, else the latched or fallback end. */
    private Vec3 farChest() {
        Entity other = partner();
        if (other != null && !other.isRemoved()) {
            AABB b = drawnBox(other);
            Vec3 c = b.getCenter();
            Vec3 back = ownChest().subtract(c);
            Vec3 flat = new Vec3(back.x, 0, back.z);
            // A partner straight above or below the user gives no horizontal direction, so the
            // near side is taken as facing the user head-on.
            flat = flat.lengthSqr() < 1.0E-6 ? facing().scale(-1) : flat.normalize();
            // The point sits at 58% of the partner's height, pushed a quarter of its box size
            // toward the user so the thread meets its surface rather than its middle.
            return new Vec3(c.x, b.minY + b.getYsize() * 0.58, c.z).add(flat.scale(b.getSize() * 0.26));
        }
        // No live partner: the last remembered far end, else a fixed reach ahead.
        return latchedFar != null ? latchedFar : ownChest().add(facing().scale(FALLBACK_REACH));
    }

    /**
     * How much of the thread has crossed: a slow draw up to 0.16 during the draw-out, then an
     * eased crossing to full reach.
     */
    private float carried(float now) {
        if (now <= drawEnd) {
            // Only 16% of the reach is drawn during the draw-out, so the thread stays close to the
            // chest until the crossing begins.
            return Math.max(0.0F, now / Math.max(1, drawEnd) * 0.16F);
        }
        if (now >= crossEnd) {
            return 1.0F;
        }
        // k runs from 0 to 1 across the crossing; the Math.max guard only matters if crossEnd
        // equals drawEnd, which the constructor prevents.
        float k = (now - drawEnd) / Math.max(1, crossEnd - drawEnd);
        // Smoothstep from the 0.16 already drawn up to full reach.
        return 0.16F + 0.84F * (k * k * (3 - 2 * k));
    }

    /** 0 = sagging, 1 = taut; rises over a few ticks after the crossing. */
    private float tautness(float now) {
        if (now <= crossEnd) {
            return 0;
        }
        // With TAUT_TICKS 3, tautness is 1/3, 2/3 and then 1 on the three ticks after crossEnd, so
        // the sag is gone quickly once the thread sinks in.
        return Math.min(1, (now - crossEnd) / (float) TAUT_TICKS);
    }

    /** The cord radius, scaled with the user, with a minimum. */
    private float cordRadius() {
        return (float) Math.max(CORD_MIN, size() * CORD_FRACTION);
    }

    /** A horizontal side axis for the cord's profiles. */
    private Vec3 across(Vec3 a, Vec3 b) {
        Vec3 s = b.subtract(a).cross(new Vec3(0, 1, 0));
        // A thread running straight up or down has no horizontal perpendicular, so +X is used
        // instead of normalizing a zero vector.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /**
     * One point along the thread: the chord lowered by the sag, shivered sideways, thrown by the
     * passing pulses once it has sunk in, and kept above the sloping ground line.
     */
    private Vec3 cordPoint(double f, Vec3 a, Vec3 b, double sag, float now) {
        // sin(pi*f) is 0 at both ends and 1 at mid-span, so the chest points stay fixed and the
        // full sag is at the middle.
        Vec3 p = a.add(b.subtract(a).scale(f))
                .subtract(0, Math.sin(Math.PI * f) * sag, 0);
        double lateral = Math.sin(f * Math.PI * SHIVER_WAVE + now * SHIVER_RATE)
                * size() * SHIVER_AMPLITUDE;
        if (sank) {
            // Passing pulses throw the cord sideways.
            lateral += pulseGlow(f, now) * size() * PULSE_THROW;
        }
        return liftAlong(p.add(across(a, b).scale(lateral)), f, b);
    }

    /** Brightness of the travelling pulses at parameter {@code f} (0 between them). */
    private float pulseGlow(double f, float now) {
        float best = 0;
        for (int i = 0; i < PULSES; i++) {
            // Pulses are spaced 1/PULSES apart and wrap around the thread; Java's % keeps the sign
            // of the dividend, so a negative phase before crossEnd is brought back into [0, 1).
            double centre = ((now - crossEnd) * PULSE_SPEED + (double) i / PULSES) % 1.0;
            if (centre < 0) {
                centre += 1;
            }
            double d = f - centre;
            if (Math.abs(d) >= PULSE_WINDOW) {
                continue;
            }
            // A half-sine across the window: 0 at its edges and 1 at the pulse centre. For
            // example, d = 0 gives sin(pi/2) = 1.
            float g = (float) Math.sin(Math.PI * ((d + PULSE_WINDOW) / (2 * PULSE_WINDOW)));
            if (g > best) {
                best = g;
            }
        }
        return best;
    }

    /** Keeps a point above the user's ground line. */
    private Vec3 lift(Vec3 at) {
        double rest = feet().y + GROUND_CLEAR;
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    /** Keeps a point above a ground line sloping from the user's feet to below the far end. */
    private Vec3 liftAlong(Vec3 at, double f, Vec3 b) {
        double farFloor = b.y - height() * 0.5;
        // The floor rises linearly from the user's feet at f = 0 to half a body height below the
        // far end at f = 1, so a thread that crosses onto a slope is not clamped to the user's
        // ground level.
        double rest = feet().y + (farFloor - feet().y) * f + GROUND_CLEAR;
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            partner();
            // The channel lasts at least 8 ticks, even when the draw-out is shorter.
            channelSelf(Math.max(8.0F, drawEnd));
            // Opening: a soul's hush and a low drum note.
            sound(ownChest(), SoundEvents.SOUL_ESCAPE.value(), 0.4F, 0.6F);
            sound(ownChest(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.3F, 0.52F);
        }
        // The search is repeated only on these two ticks, so a partner that appears later in a
        // phase is not picked up until the next edge.
        if (age == drawEnd || age == crossEnd) {
            // Re-seek at the phase edges if the partner is gone.
            if (partner == null || partner.isRemoved()) {
                seekPartner();
            }
        }
        // This runs before the phase method on the same tick, so latchedFar is only filled from
        // the tick after sink(). If the partner is gone, farChest() keeps returning the last
        // stored end.
        if (sank && partner != null && !partner.isRemoved()) {
            // Remember the far end while the partner lives.
            latchedFar = farChest();
        }

        if (age <= drawEnd) {
            drawOut();
        } else if (age <= crossEnd) {
            cross();
        } else if (age <= kindleEnd) {
            kindle();
        } else {
            hold();
        }
    }

    /** Phase 1 -- the draw-out: the user's light dims, chains clink and pale motes gather. */
    private void drawOut() {
        float pull = age / (float) Math.max(1, drawEnd);
        // By the end of the draw-out the own light has fallen to 1 - 0.62 * 0.55, about 0.66.
        ownLight = 1 - GIVEN_AWAY * pull * 0.55F;
        if (age % 4 == 0) {
            sound(ownChest(), SoundEvents.CHAIN_HIT, 0.13F, 0.55F + rnd.nextFloat() * 0.15F);
        }
        if (age % 2 == 0) {
            // Pale motes drifting forward from the chest.
            Vec3 at = ownChest().add(jitter(size() * 0.22));
            mote(lift(at), facing().scale(0.02).add(0, 0.008, 0), 16 + rnd.nextInt(8),
                    0.035F, PALE_LIGHT, VIOLET_SHEEN, 0.0F, 0.96F);
        }
    }

    /** Phase 2 -- the thread crosses to the partner. */
    private void cross() {
        braceSelf(0.35F);
        float out = carried(age);
        // Each crossing tick gives away a further 0.62 * 0.04, about 0.025, until the light
        // reaches the 0.38 floor.
        ownLight = Math.max(0.38F, ownLight - GIVEN_AWAY * 0.04F);
        if (age % 5 == 0) {
            sound(ownChest(), SoundEvents.CHAIN_HIT, 0.11F, 0.5F);
        }
        if (age % 3 == 0) {
            // Motes peel off at the thread's tip.
            Vec3 at = cordPoint(out, ownChest(), farChest(), sagDepth(age), age);
            mote(at, jitter(0.012), 14 + rnd.nextInt(6), 0.03F,
                    PALE_LIGHT, VIOLET_SHEEN, 0.0F, 0.97F);
        }
        // sink() runs once, on the last crossing tick. If that exact tick is skipped, sank stays
        // false and the pulses never start.
        if (age == crossEnd) {
            sink();
        }
    }

    /** The thread sinks in at the far end: sounds, a small shake nearby and a burst of motes. */
    private void sink() {
        sank = true;
        Vec3 far = farChest();
        sound(far, SoundEvents.AMETHYST_BLOCK_PLACE, 0.42F, 0.52F);
        sound(far, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.5F);
        sound(far, SoundEvents.CHAIN_HIT, 0.45F, 0.5F);
        traumaNear(0.1F, 16);
        for (int i = 0; i < 10; i++) {
            // Violet motes fading toward pale.
            mote(far, jitter(0.05), 14 + rnd.nextInt(8), 0.035F,
                    VIOLET_SHEEN, PALE_LIGHT, 0.0F, 0.94F);
        }
    }

    /** Phase 3 -- the far chest kindles, with a bell just before the phase ends. */
    private void kindle() {
        // Testing >= instead of == still sounds the bell once when kindleEnd - 1 falls inside a
        // very short kindle, and the tolled flag stops it from repeating.
        if (!tolled && age >= kindleEnd - 1) {
            tolled = true;
            sound(farChest(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 0.55F);
        }
        if (age % 3 == 0) {
            Vec3 at = farChest().add(jitter(size() * 0.2));
            mote(at, jitter(0.01).add(0, 0.012, 0), 16 + rnd.nextInt(8), 0.032F,
                    PALE_LIGHT, VIOLET_SHEEN, 0.0F, 0.96F);
        }
    }

    /** Phase 4 -- the hold: a quiet drum every ten ticks. */
    private void hold() {
        if (age % 10 == 0) {
            sound(ownChest(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.12F, 0.5F);
        }
    }

    /** The sag depth: full while crossing, gone once taut. */
    private double sagDepth(float now) {
        double span = ownChest().distanceTo(farChest());
        // The sag scales with the current span, so a distant partner droops further; it falls to
        // zero as the thread pulls taut.
        return SAG * span * (1 - tautness(now));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        outline(buffer, cam, camLeft, camUp, t);
        sheen(buffer, cam, t);
        chestLights(buffer, cam, camLeft, camUp, t);
    }

    /** Violet ribs around the user's body, bright during the draw-out and dimming to a floor. */
    private void outline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Over the first two ticks the ribs ramp up from nothing instead of popping in.
        float kindleIn = Math.min(1, t / 2.0F);
        float dim = t <= drawEnd ? 1 - t / Math.max(1, drawEnd) : 0.0F;
        // Worked example: at t = 0, before the ramp, the opacity is 0.55; after the draw-out it
        // rests at 0.10, both multiplied by the kindle ramp and fade.
        float a = (OUTLINE_FLOOR + (OUTLINE_PEAK - OUTLINE_FLOOR) * dim) * kindleIn * fade;
        if (a <= 0.02F) {
            return;
        }
        double r = Math.max(body().getXsize(), body().getZsize()) * OUTLINE_SPREAD;
        double bottom = feet().y + 0.15;
        double top = head().y;
        for (int i = 0; i < RIBS; i++) {
            // The ribs are spaced evenly around the body and turn slowly, by 0.012 radians per
            // tick.
            double ang = (Math.PI * 2 * i) / RIBS + t * 0.012;
            Vec3[] pts = new Vec3[RIB_JOINTS];
            for (int j = 0; j < RIB_JOINTS; j++) {
                double f = j / (double) (RIB_JOINTS - 1);
                // Bulging mid-height, tapering to the ends.
                double bulge = Math.sin(Math.PI * f) * r;
                pts[j] = new Vec3(center().x + Math.cos(ang) * bulge,
                        bottom + (top - bottom) * f, center().z + Math.sin(ang) * bulge);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, RIB_WIDTH, RIB_WIDTH * 0.4F,
                    VIOLET_SHEEN, DIM_VIOLET, a, a * 0.25F);
        }
    }

    /** The violet sheen around the thread, brightened by the pulses once it has sunk in. */
    private void sheen(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 a = ownChest();
        Vec3 b = farChest();
        double sag = sagDepth(t);
        float out = carried(t);
        float sheenR = cordRadius() * SHEEN_MULT;
        // The segment count follows how far the thread has crossed, but never drops below 2; the
        // 0.08 minimum keeps a short thread from collapsing to a single segment.
        int joints = Math.max(2, (int) (CORD_JOINTS * Math.max(0.08F, out)));
        for (int i = 0; i < joints; i++) {
            double f0 = out * i / (double) joints;
            double f1 = out * (i + 1) / (double) joints;
            // The sheen has a base opacity of 0.20, raised up to 0.45 where a pulse is passing.
            float a0 = 0.20F + 0.25F * (sank ? pulseGlow(f0, t) : 0);
            float a1 = 0.20F + 0.25F * (sank ? pulseGlow(f1, t) : 0);
            FxGeometry.cylinder(buffer, cam, cordPoint(f0, a, b, sag, t), cordPoint(f1, a, b, sag, t),
                    sheenR, sheenR, CORD_SIDES, DIM_VIOLET, VIOLET_SHEEN,
                    a0 * fade, a1 * fade);
        }
        // A light at the thread's tip while it is still crossing.
        if (!sank) {
            Vec3 at = cordPoint(out, a, b, sag, t);
            float r = (float) (size() * 0.16);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * LIGHT_SHELL,
                    -Mth.HALF_PI, Mth.HALF_PI, 2, 10, DIM_VIOLET, VIOLET_SHEEN,
                    0.16F * fade, 0.24F * fade);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, -Mth.HALF_PI, Mth.HALF_PI,
                    3, 10, VIOLET_SHEEN, PALE_LIGHT, 0.85F * fade, 1.0F * fade);
        }
    }

    /** The chest lights: the user's from the start, the partner's once the thread has crossed. */
    private void chestLights(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t) {
        // ownLight is changed only in onTick, so its value between ticks is not interpolated with
        // the partial tick.
        float own = ownLight;
        Vec3 mine = ownChest();
        chestLight(buffer, cam, camLeft, camUp, mine, own);
        // The far light stays hidden until the thread has crossed, then reaches full power by
        // kindleEnd.
        if (t <= crossEnd) {
            return;
        }
        // The far light rises over the kindle phase.
        float far = Math.min(1, (t - crossEnd) / Math.max(1, kindleEnd - crossEnd));
        chestLight(buffer, cam, camLeft, camUp, farChest(), far);
    }

    /** One chest light: a dim violet shell, a bright violet-to-pale core and a pale puff. */
    private void chestLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3 at, float power) {
        if (power <= 0.03F) {
            return;
        }
        // The light's radius shrinks to 55% of its full size as its power falls toward 0.
        float r = (float) (size() * 0.16 * (0.55F + power * 0.45F));
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * LIGHT_SHELL,
                -Mth.HALF_PI, Mth.HALF_PI, LIGHT_RINGS - 1, LIGHT_SIDES, DIM_VIOLET, VIOLET_SHEEN,
                0.14F * power * fade, 0.22F * power * fade);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, -Mth.HALF_PI, Mth.HALF_PI,
                LIGHT_RINGS, LIGHT_SIDES, VIOLET_SHEEN, PALE_LIGHT,
                0.80F * power * fade, 1.0F * power * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 2.6F,
                PALE_LIGHT, VIOLET_SHEEN, 0.26F * power * fade, 12);
    }

    /** The black thread itself, sagging while it crosses and taut once it has sunk in. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        Vec3 a = ownChest();
        Vec3 b = farChest();
        double sag = sagDepth(t);
        float out = carried(t);
        float r = cordRadius();
        // This uses the same segment count and curve points as sheen(), so the black core and its
        // violet halo stay aligned.
        int joints = Math.max(2, (int) (CORD_JOINTS * Math.max(0.08F, out)));
        for (int i = 0; i < joints; i++) {
            double f0 = out * i / (double) joints;
            double f1 = out * (i + 1) / (double) joints;
            FxGeometry.cylinder(fog, cam, cordPoint(f0, a, b, sag, t), cordPoint(f1, a, b, sag, t),
                    r, r, CORD_SIDES, THREAD_BLACK, THREAD_BLACK, 0.92F * fade, 0.92F * fade);
        }
    }
}
