package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A bronze bell is cast above the user's head from converging slivers, then swings and
 * strikes three times. Each strike sends a coloured ripple across the ground and throws
 * musical notes that drift upward, spin and fade. After the last strike the bell dissolves
 * and rises away, a dome of healing light grows around the user's feet with two pulse bands
 * climbing it, and small marks rise off the body.
 *
 * <p><b>Build</b> ({@code age ≤ formEnd}): slivers converge on the apex while the swing
 * direction turns slowly; the user channels until the clear.
 *
 * <p><b>Strikes</b> ({@code strikeStep} ticks apart): each one swings the bell, rings it,
 * adds a ground ripple and throws notes from the rim.
 *
 * <p><b>Clear</b> ({@code age ≥ clearStart}): a single {@link #swaySelf(int, float) sway},
 * the healing dome and its pulse bands, and a steady stream of rising marks.
 */
final class HealBellFx extends AbstractSelfFx {

    // Bell
    private static final int BRONZE = 0xFFC98A3C;
    private static final int HIGHLIGHT = 0xFFFFE9A8;
    private static final int WHITE = 0xFFFFFFFF;

    // Strike, note and clearing accents
    private static final int CURE = 0xFF9FE8C0;
    private static final int HEAL = 0xFF7FE9A0;
    private static final int LEAF = 0xFF2E9B62;
    private static final int MARK = 0xFF3A1A52;

    private static final int NOMINAL_TICKS = 50;

    // Beat offsets @ 50 ticks (scaled to the actual duration by beat())
    private static final int FORM_N = 12;       // slivers converge, bell rings in
    private static final int STRIKE_STEP_N = 8; // three strikes, this far apart
    private static final int CLEAR_N = 36;      // bell dissolves, light the team

    private static final int STRIKES = 3;
    private static final int RING_LIFE = 20;    // per-strike ground ripple, in ticks
    private static final int NOTE_LIFE = 30;    // note flight, in ticks
    private static final int MAX_NOTES = 18;    // 3 strikes * 6 notes
    private static final int NOTES_PER_STRIKE = 6;
    private static final int SKIRT_SIDES = 14;  // bell shell tessellation
    private static final int NOTE_SIDES = 6;    // petal faces — crisp vertices, NOT a smooth blob
    private static final float SWING_MAX = 0.38F;
    private static final float HALF_PI = (float) (Math.PI / 2.0);
    private static final int CAST_SLIVERS = 6;
    private static final int SLIVER_IN = 4;     // a sliver's reach into the bell, ticks
    private static final int MARK_LIFE = 10;
    private static final int MARK_STEP = 3;
    // period of the clearing's pulse bands, in ticks
    private static final float WAVE_PERIOD = 12.0F;

    private static final class Note {
        Vec3 pos;
        Vec3 vel;
        double yaw;
        double spin;
        int born;
        float size;
    }

    private static final class Sliver {
        double angle;
        int born;
    }

    private static final class Mark {
        Vec3 pos;
        int born;
    }

    /** A strike's expanding ground ripple. */
    private static final class Toll {
        int born;
        int index;
    }

    private final List<Toll> tolls = new ArrayList<>();

    private final List<Note> notes = new ArrayList<>();
    private final List<Sliver> slivers = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();
    private final int formEnd;
    private final int strikeStep;
    private final int clearStart;
    private Vec3 swingDir = new Vec3(1, 0, 0);
    private float swing;
    private int lastStrike = -99;
    private int struck;
    private int cast;
    private float clear;

    HealBellFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.formEnd = beat(FORM_N);
        // The floor of 4 ticks keeps strikes apart when the duration is short, so each swing shows
        // before the next strike resets it.
        this.strikeStep = Math.max(4, beat(STRIKE_STEP_N));
        // Pushes the clear back until all three strikes have landed. For example, at 20 ticks
        // formEnd is 5 and strikeStep is 4, so the strikes end at 17, later than beat(36) = 14,
        // and clearStart becomes 17.
        this.clearStart = Math.max(formEnd + strikeStep * STRIKES, beat(CLEAR_N));
    }

    private int beat(int nominal) {
        // Converts an offset written for a 50-tick effect into this one's duration. For example,
        // 100 ticks turns FORM_N 12 into 24 and CLEAR_N 36 into 72. The floor of 1 keeps formEnd
        // usable as a divisor in bellGain and the gather ratio.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private float bellHeight() {
        return (float) (size() * 0.85);
    }

    private float bellRadius() {
        return (float) (size() * 0.5);
    }

    /** How materialised the bell is — condenses from the slivers, de-casts at the clear. */
    private float bellGain(float t) {
        float in = Math.min(1.0F, t / formEnd);
        float out = t <= clearStart ? 1.0F
                : Math.max(0.0F, 1.0F - (t - clearStart) / Math.max(4, duration - clearStart));
        // Smoothstep on the build-in, times a linear fade after the clear. The fade spans at least
        // 4 ticks, so it still runs when clearStart meets or passes the duration.
        return in * in * (3.0F - 2.0F * in) * out;
    }

    /** The bell's anchor — the apex it hangs from, above the head, settling as it dissolves. */
    private Vec3 apex(float t) {
        float lift = t <= clearStart ? 0.0F : (t - clearStart) * 0.06F;
        // As the gain falls the apex climbs, up to 1.2 sizes at zero gain. The dissolving bell
        // therefore rises away rather than shrinking in place.
        double settle = (1.0F - bellGain(t)) * size() * 1.2;
        return head().add(0.0, size() * 0.55 + bellHeight() * 0.35 + lift + settle, 0.0);
    }

    /** The swing angle from the vertical, toward {@link #swingDir} — zero when it hangs still. */
    private float lean(float t) {
        float roll = t <= formEnd ? (float) (Math.sin(t * 0.18) * 0.06) : 0.0F;
        // The swing is a sine of the ticks since the last strike, weighted by the decaying swing.
        // Before any strike, swing is 0, so the -99 start of lastStrike has no effect. The small
        // roll applies only during the build.
        return swing * SWING_MAX * (float) Math.sin((t - lastStrike) * 0.55) + roll;
    }

    /** Unit vector from the swung apex down to the rim. */
    private Vec3 axis(float t) {
        double a = lean(t);
        // swingDir is a horizontal unit vector, so this is already unit length. normalize only
        // guards against rounding.
        return swingDir.scale(Math.sin(a)).add(0, -Math.cos(a), 0).normalize();
    }

    private static float clamp01(float f) {
        return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
    }

    @Override
    protected void onTick() {
        // The setup runs once, on the first tick. The channel lasts until clearStart, so the user
        // is held through every strike.
        if (age == 1) {
            channelSelf(clearStart);
            Entity user = targetEntity();
            double yaw = Math.toRadians(user != null ? user.getYRot() : 0.0);
            // Starts the swing on the user's facing direction. With no target entity, yaw 0 is
            // used.
            swingDir = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            sound(center(), SoundEvents.BELL_RESONATE, 0.5F, 1.6F);
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 1.35F);
        }

        // Gather — the slivers converge while the swing direction turns slowly
        if (age <= formEnd) {
            gatherSelf(0.3F + 0.4F * (age / (float) formEnd));
            // Turns swingDir 0.13 rad per tick during the build. Re-normalising each tick stops
            // rounding from changing its length across repeated rotations.
            double turn = 0.13;
            swingDir = new Vec3(
                    swingDir.x * Math.cos(turn) - swingDir.z * Math.sin(turn), 0.0,
                    swingDir.x * Math.sin(turn) + swingDir.z * Math.cos(turn)).normalize();
            // One sliver on each odd tick, capped at six. A formEnd under 11 ends the build before
            // all six are cast.
            if (cast < CAST_SLIVERS && age % 2 == 1) {
                Sliver s = new Sliver();
                s.angle = cast * (Math.PI * 2.0 / CAST_SLIVERS) + (rnd.nextDouble()) * 0.5;
                s.born = age;
                slivers.add(s);
                cast++;
                sound(apex(age), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45F, 1.1F + cast * 0.09F);
            }
        }
        // A sliver is dropped once it is more than SLIVER_IN ticks old, which matches the 0..1
        // progress in drawCasting.
        slivers.removeIf(s -> age - s.born > SLIVER_IN);

        // Three strikes — swing, toll, ring out, and throw notes
        if (struck < STRIKES && age >= formEnd + struck * strikeStep) {
            // The rim is taken from the pose before this strike resets swing and lastStrike.
            // Sounds and notes therefore start where the bell was drawn.
            Vec3 rim = apex(age).add(axis(age).scale(bellHeight()));
            Toll toll = new Toll();
            toll.born = age;
            toll.index = struck;
            tolls.add(toll);
            swing = 1.0F;
            lastStrike = age;
            thrustSelf(0.0F);
            sound(rim, SoundEvents.BELL_BLOCK, 0.95F, 0.8F + struck * 0.12F);
            sound(rim, SoundEvents.BELL_RESONATE, 0.75F, 0.95F + struck * 0.1F);
            sound(rim, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 1.15F + struck * 0.15F);
            // Notes are thrown before struck is incremented, so the pitch steps and the toll index
            // both count from 0.
            traumaNear(0.05F, 18.0);
            for (int i = 0; i < NOTES_PER_STRIKE; i++) {
                throwNote(rim);
            }
            struck++;
        }
        // A ripple is dropped after RING_LIFE ticks, the same span over which drawTolls grows it
        // from 0 to full radius.
        tolls.removeIf(r -> age - r.born > RING_LIFE);

        // Clear — the bell dissolves and the team is lit
        if (age == clearStart) {
            swaySelf(2, 14.0F);
            sound(center(), SoundEvents.BONE_MEAL_USE, 0.8F, 0.8F);
            sound(center(), SoundEvents.BELL_RESONATE, 0.6F, 1.5F);
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 1.05F);
        }
        if (age >= clearStart) {
            // The clearing grows by 0.09 per tick and reaches full size in 12 ticks.
            clear = Math.min(1.0F, clear + 0.09F);
            // A mark every MARK_STEP ticks with a life of MARK_LIFE means no more than about four
            // exist at once.
            if (age % MARK_STEP == 0) {
                Mark m = new Mark();
                m.pos = onBody();
                m.born = age;
                marks.add(m);
                mote(m.pos, new Vec3(0, 0.09 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)), 22,
                        0.06F, HEAL, WHITE, -0.002F, 0.97F);
            }
            if (age % 7 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35F, 1.6F);
            }
        }
        marks.removeIf(m -> age - m.born > MARK_LIFE);

        advanceNotes();
        // The swing decays geometrically, to about 0.35 after 10 ticks, so each strike's sway dies
        // out before the next.
        swing *= 0.9F;
    }

    private void throwNote(Vec3 rim) {
        // With three strikes of six notes each, this cap is reached only if notes from every
        // strike are still alive. Notes past it are dropped silently.
        if (notes.size() >= MAX_NOTES) {
            return;
        }
        Note n = new Note();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        n.pos = rim.add(out.scale(bellRadius() * 0.9));
        // Notes start with an outward push plus an upward one. advanceNotes applies drag and a
        // small lift to them.
        n.vel = out.scale(0.04 + rnd.nextDouble() * 0.04).add(0, 0.11 + rnd.nextDouble() * 0.06, 0);
        n.yaw = rnd.nextDouble() * Math.PI * 2.0;
        n.spin = (rnd.nextDouble() - 0.5) * 0.3;
        n.born = age;
        n.size = (float) (size() * (0.16 + rnd.nextDouble() * 0.08));
        notes.add(n);
    }

    private void advanceNotes() {
        Iterator<Note> it = notes.iterator();
        while (it.hasNext()) {
            Note n = it.next();
            // Each tick keeps 97% of the velocity and adds 0.002 upward, so notes slow sideways
            // but keep rising.
            n.vel = n.vel.scale(0.97).add(0, 0.002, 0);
            n.pos = n.pos.add(n.vel);
            n.yaw += n.spin;
            // The note is moved before this age check, so it advances on its final tick too.
            if (age - n.born >= NOTE_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float gain = bellGain(t);

        drawCasting(buffer, cam, t);
        // Below 2% gain the bell would not show, so it is skipped.
        if (gain > 0.02F) {
            drawBell(buffer, cam, camLeft, camUp, t, gain * fade);
        }
        drawTolls(buffer, cam, t);
        drawNotes(buffer, cam, t);
        drawClearing(buffer, cam, camLeft, camUp, t);
        drawMarks(buffer, cam, t);
    }

    /** The bell's forming — slivers converging to the apex as it is cast. */
    private void drawCasting(VertexConsumer buffer, Vec3 cam, float t) {
        if (slivers.isEmpty()) {
            return;
        }
        Vec3 at = apex(t);
        float len = (float) (size() * 0.5);
        for (Sliver s : slivers) {
            float k = clamp01((t - s.born) / (float) SLIVER_IN);
            // A sliver is skipped once it is almost merged into the apex, where it would only be a
            // sliver of a shard.
            if (k >= 0.92F) {
                continue;
            }
            Vec3 out = new Vec3(Math.cos(s.angle), 0.0, Math.sin(s.angle));
            Vec3 base = at.add(out.scale(bellRadius() * 2.4 * (1.0F - k)))
                    .add(0, (1.0F - k) * bellHeight() * 0.7, 0);
            Vec3 tip = base.add(at.subtract(base).normalize().scale(len));
            FxGeometry.shard(buffer, cam, base, tip, 0.1F, HIGHLIGHT, WHITE, (1.0F - k) * 0.95F * fade);
        }
    }

    /** The tolling-bell itself — a bronze shell on a hood, bright brim, rim ring, knob and clapper. */
    private void drawBell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        Vec3 top = apex(t);
        Vec3 d = axis(t);
        Vec3 up = d.scale(-1.0);
        float g = bellGain(t);
        // The bell grows from 15% of full size to full size as the gain rises, so it never draws
        // as a zero-size shell.
        float h = bellHeight() * (0.15F + 0.85F * g);
        float r = bellRadius() * (0.15F + 0.85F * g);
        Vec3 rim = top.add(d.scale(h));
        float alpha = 0.8F * a;

        // Bronze shell, narrow hood to flared brim, with a fainter inner shell
        FxGeometry.cylinder(buffer, cam, top, rim, r * 0.3F, r, SKIRT_SIDES,
                BRONZE, HIGHLIGHT, 0.65F * a, alpha);
        FxGeometry.cylinder(buffer, cam, top.add(d.scale(h * 0.08)), rim.subtract(d.scale(h * 0.04)),
                r * 0.22F, r * 0.8F, 10, HIGHLIGHT, BRONZE, 0.3F * a, 0.45F * a);

        // Dome over the hood, and the bright band on the rim
        FxGeometry.sphereBand(buffer, cam, top, up, r * 0.34F, 0.0F, HALF_PI, 2, 10,
                BRONZE, HIGHLIGHT, 0.7F * a, 0.9F * a);
        FxGeometry.sphereBand(buffer, cam, rim, up, r, -0.18F, 0.18F, 1, 14,
                HIGHLIGHT, WHITE, 0.85F * a, 0.85F * a);

        // Yoke and knob riding over the crown
        Vec3 crownBase = top.add(up.scale(r * 0.28));
        FxGeometry.cylinder(buffer, cam, crownBase, top.add(up.scale(r * 0.62)),
                r * 0.12F, r * 0.07F, 8, BRONZE, HIGHLIGHT, 0.8F * a, 0.65F * a);
        FxGeometry.sphereBand(buffer, cam, top.add(up.scale(r * 0.66)), up, r * 0.12F,
                -HALF_PI, HALF_PI, 2, 8, HIGHLIGHT, WHITE, 0.75F * a, 0.75F * a);

        // The clapper swings on its own lag behind the bell
        double lead = lean(t + 1.4F) * 1.8;
        Vec3 clapper = top.add(d.scale(h * 0.8)).add(swingDir.scale(Math.sin(lead) * r * 0.62));
        FxGeometry.cylinder(buffer, cam, top.add(d.scale(h * 0.15)), clapper,
                r * 0.045F, r * 0.045F, 6, BRONZE, HIGHLIGHT, 0.55F * a, 0.55F * a);
        FxGeometry.sphereBand(buffer, cam, clapper, new Vec3(0, 1, 0), r * 0.17F,
                -HALF_PI, HALF_PI, 2, 8, HIGHLIGHT, WHITE, 0.9F * a, 0.9F * a);
    }

    /** Each strike's ground ripple — grows and fades over {@code RING_LIFE}; hue per strike: leaf, cure, heal. */
    private void drawTolls(VertexConsumer buffer, Vec3 cam, float t) {
        // The ripple reaches at least 16 blocks whatever the scale.
        float span = (float) Math.max(16.0, size() * 6.0);
        Vec3 f = feet();
        Vec3 stand = new Vec3(f.x, f.y + 0.05, f.z);
        for (Toll toll : tolls) {
            float k = (t - toll.born) / (float) RING_LIFE;
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            // A quadratic fade, so a ripple is faint well before it reaches its full span.
            float a = (1.0F - k) * (1.0F - k) * fade;
            float radius = span * k;
            // Any index past 1 uses HEAL. Only indices 0 to 2 are produced.
            int color = toll.index == 0 ? LEAF : (toll.index == 1 ? CURE : HEAL);
            FxGeometry.sphereBand(buffer, cam, stand, new Vec3(0, 1, 0), radius, 0.0F, 0.22F,
                    1, 36, color, WHITE, 0.75F * a, 0.3F * a);
            FxGeometry.sphereBand(buffer, cam, stand, new Vec3(0, 1, 0), radius * 0.72F, 0.3F, 0.55F,
                    1, 30, color, WHITE, 0.6F * a, 0.25F * a);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, radius, 0.45F, color, 0.45F * a, 40);
        }
    }

    /** The musical notes in flight — each a small petal of colour with a thin stem, drifting and spinning. */
    private void drawNotes(VertexConsumer buffer, Vec3 cam, float t) {
        for (Note n : notes) {
            float k = (t - n.born) / (float) NOTE_LIFE;
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            // Stays nearly opaque early and drops off steeply near the end of the note's life.
            float a = (1.0F - k * k) * 0.85F * fade;
            Vec3 stemUp = new Vec3(Math.sin(n.yaw) * 0.35, 1.0, Math.cos(n.yaw) * 0.35).normalize();
            Vec3 head = n.pos;
            Vec3 tip = head.add(stemUp.scale(n.size * 2.4));
            // Petal head with NOTE_SIDES crisp vertices instead of one smooth blob
            FxGeometry.sphereBand(buffer, cam, head, stemUp, n.size * 0.55F, -HALF_PI, HALF_PI,
                    1, NOTE_SIDES, LEAF, CURE, a, a);
            FxGeometry.cylinder(buffer, cam, head, tip, n.size * 0.14F, n.size * 0.1F, 5,
                    CURE, WHITE, a, a * 0.8F);
            // Little pennant off the stem — the bit that makes it read as a note, not a pebble
            Vec3 flag = tip.add(new Vec3(Math.cos(n.yaw), -0.5, Math.sin(n.yaw)).normalize().scale(n.size * 1.1));
            FxGeometry.shard(buffer, cam, tip, flag, n.size * 0.22F, CURE, WHITE, a * 0.9F);
        }
    }

    /** The whole-team reveal — a breathing dome of healing light, two climbing pulse bands, and two ground rings. */
    private void drawClearing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (clear <= 0.02F) {
            return;
        }
        float grow = clamp01(clear);
        Vec3 f = feet();
        float r = (float) Math.max(4.5, size() * 2.2) * grow;
        float breathe = 0.85F + 0.15F * (float) Math.sin(t * 0.16);
        FxGeometry.sphereBand(buffer, cam, f, new Vec3(0, 1, 0), r, 0.0F, HALF_PI, 4, 18,
                LEAF, HEAL, 0.22F * grow * breathe * fade, 0.34F * grow * fade);
        // Two bands climbing the dome half a period apart
        for (int w = 0; w < 2; w++) {
            // The phase wraps every WAVE_PERIOD ticks and maps to a latitude of 0..π/2. The second
            // band is offset half a period, 6 ticks.
            float lat = ((t - clearStart + w * (WAVE_PERIOD * 0.5F)) % WAVE_PERIOD)
                    / WAVE_PERIOD * HALF_PI;
            FxGeometry.sphereBand(buffer, cam, f, new Vec3(0, 1, 0), r, lat, lat + 0.16F,
                    1, 24, HEAL, WHITE, 0.55F * grow * fade, 0.25F * grow * fade);
        }
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, r, 0.4F, HEAL, 0.4F * grow * fade, 36);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, r * 0.55F, 0.18F, CURE, 0.25F * grow * fade, 28);
    }

    /** Rising marks — shards that climb away and thin as they age. */
    private void drawMarks(VertexConsumer buffer, Vec3 cam, float t) {
        for (Mark m : marks) {
            float k = clamp01((t - m.born) / (float) MARK_LIFE);
            float left = 1.0F - k;
            if (left <= 0.03F) {
                continue;
            }
            // A mark rises 0.09 per tick from its spawn point, and its shard shortens and thins as
            // it ages.
            Vec3 base = m.pos.add(0, (t - m.born) * 0.09, 0);
            Vec3 tip = base.add(0, size() * 0.4 * left, 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (size() * 0.08 * left), MARK, HEAL, 0.9F * left * fade);
        }
    }
}
