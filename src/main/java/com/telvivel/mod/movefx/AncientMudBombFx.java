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

/**
 * Ancient Mud Bomb: the caster stamps, digs a crater in front of itself, packs the
 * spoil into a mud shell above the breach, then lobs it skimming low toward the
 * target. Where it breaks, mud panels rise in an arc in front of the target, a
 * soft veil wraps its mid-body and clods tumble out and settle on the ground.
 * Bright pieces (rim, sheen, wake, crests) draw in the core pass; the shell, wall,
 * veil and clods draw in the dark pass.
 */
final class AncientMudBombFx extends AbstractMoveFx {

    // Palette (ARGB).
    private static final int MUD_WET = 0xFF4A3524;
    private static final int MUD_DEEP = 0xFF2B1E13;
    private static final int MUD_DRY = 0xFF7D6C56;
    private static final int GRIT = 0xFF8C8578;
    private static final int GRIT_DARK = 0xFF4E4A42;
    private static final int SHEEN = 0xFFB59B76;
    private static final int DUST = 0xFF6A5C48;

    // Timing: beats are authored against NOMINAL ticks and scaled to the real duration by beat().
    private static final int NOMINAL = 50; // the stock fuse, ticks
    private static final int STOMP_LAG = 5;
    private static final int SHELL_END = 19; // nominal fire beat
    private static final int RISE_SPAN = 7; // the engulf builds, then recedes after the break
    private static final int FALL_SPAN = 13;

    // Crater + breach geometry.
    private static final float BREAK_F = 0.55F; // break at this fraction of the duration
    private static final double CRATER_R = 0.62; // dug rim x reach
    private static final double SHELL_R = 0.17; // shell radius x reach
    private static final double SHELL_LIFT = 0.42; // heaped shell centre above the breach ground
    private static final int RIM_SEGS = 14; // crater rim facets
    private static final int STRANDS = 4; // breach strands
    private static final int SHELL_RINGS = 3; // shell latitude rings
    private static final int SHELL_SIDES = 12; // shell longitude facets
    private static final int STONES = 6; // stones strapped to the shell

    // The skim + the burst geometry.
    private static final double SKIM_SAG = 0.1; // arc height x reach at mid-hurl
    private static final int WAKE_SIDES = 12; // wake ring facets
    private static final int MAX_CLODS = 16; // live clods cap

    // The enveloping sheet.
    private static final int PANELS = 7; // sheet panels across the target face
    private static final double PANEL_SPAN = 1.7453; // ~100 degrees facing
    private static final double STANDOFF = 0.55; // break distance short of the target x reach
    private static final int VEIL_RINGS = 2; // soft sphere latitude rings
    private static final int VEIL_SIDES = 14; // soft sphere longitude facets
    private static final double VEIL_OUT = 1.22; // soft sphere radius x target half-width
    private static final double VEIL_LOW = 0.45; // veil lower edge height fraction
    private static final double VEIL_HIGH = 0.95; // veil upper edge height fraction

    // Surface.
    private static final double FLOOR_LIFT = 0.04; // clearance for flat pieces above the ground
    private static final double GROUND_CLEAR = 0.55; // box this close to the surface = on the floor

    // Clod ballistics.
    private static final double CLOD_SKID = 0.38; // horizontal speed kept on landing
    private static final double CLOD_STILL = 0.28;
    private static final double PROBE_LIFT = 0.5;
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final float GRIT_FALL = 0.003f;
    private static final float GRIT_DRAG = 0.93f;

    private static final float POLE = 1.5708f;
    private static final Vec3 UPRIGHT = new Vec3(0, 1, 0);
    private static final int HISS_EVERY = 11;

    private static final class Clod {
        Vec3 pos = Vec3.ZERO, prev = Vec3.ZERO, vel = Vec3.ZERO;
        double yaw, spin;   // heading and its turn per tick
        float size;
        long seed;
        double floor = Double.NaN;
        boolean landed;
        int age, life;
    }

    private final List<Clod> clods = new ArrayList<>();

    // Phase ticks, scaled to the duration by beat().
    private final int craterTick = Math.max(2, 6);
    private final int fireTick;
    /**
     * The break comes at BREAK_F of the duration but never sooner than six ticks after the dig
     * begins. This field initialiser runs before the constructor body, so fireTick can be derived
     * from it there.
     */
    private final int breakTick = Math.max(craterTick + 6, Math.round(duration * BREAK_F));
    private final int riseSpan;
    private final int fallSpan;

    // Per-tick state.
    private float dug;      // 0..1 crater opening
    private float packed;   // 0..1 the spoil packing into the shell
    private boolean fired;
    private boolean broke;
    private float wall;     // 0..1 engulf height -> 0
    private float veil;     // 0..1 the sheet rising onto the target

    private Vec3 launch;    // the breach, and where the skim begins
    private Vec3 burst;     // the break point in front of the target
    // Snapshots measured once per tick in onTick().
    private AABB casterNow;
    private double reachNow;
    private AABB victimNow;

    AncientMudBombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The fire tick is clamped to at least three ticks after the dig starts and at least four
        // before the break, so the dig and the skim each get some ticks. The beat only decides it
        // between those bounds.
        fireTick = Math.max(craterTick + 3, Math.min(breakTick - 4, beat(SHELL_END)));
        riseSpan = Math.max(2, beat(RISE_SPAN));
        // The fall must outlast the rise by at least two ticks, so the divisor fallSpan - riseSpan
        // in eruptAct stays positive.
        fallSpan = Math.max(riseSpan + 2, beat(FALL_SPAN));
    }

    private int beat(int nominalTicks) {
        // Rescales a nominal beat to the real duration, never below one tick. With duration 100,
        // SHELL_END 19 becomes 38; with duration 25 it becomes round(9.5) = 10.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0 : (k > 1 ? 1 : k); }
    private static float ease(float k) { return 1 - (1 - k) * (1 - k) * (1 - k); }

    // --- Measurement ------------------------------------------------------------

    /** The caster's posed box, its drawn box, or a box around the source. */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        return user != null
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }

    /** The caster's largest box dimension -- the whole FX scales off this. */
    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box would make every size zero, so a reach of 1 stands in when the longest
        // side is under 1.0E-3.
        return longest > 1.0E-3 ? longest : 1;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** The victim's posed box, or the target box on a miss or when unposed. */
    private AABB measureVictim() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    /** Half the victim's largest horizontal extent -- the engulf scales by it. */
    private double victimHalf() {
        AABB v = victim();
        // At least 0.05, so a thin or empty victim box still gives the wall and veil a visible
        // radius.
        return Math.max(0.05, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    /** The dig centre: the caster's ground point pushed a little along the aim. */
    private Vec3 craterAt() {
        Vec3 g = casterGround();
        // Only the horizontal part of the aim is used, so the crater stays on the caster's ground
        // however steep the aim is.
        return g.add(dir.x * reach() * 0.3, 0, dir.z * reach() * 0.3);
    }

    /** The shell's heaped centre above the breach ground. */
    private Vec3 breechAt() {
        Vec3 c = craterAt();
        // The shell centre rises from 35% of SHELL_LIFT to its full height as the packing
        // completes. With reach 2 and packed 0.5, that is 0.84 * 0.675 ≈ 0.57 above the ground.
        return new Vec3(c.x, surfaceUnder(c.x, c.z, c.y) + reach() * SHELL_LIFT * (0.35 + 0.65 * packed), c.z);
    }

    /** The break point: short of the target along the aim, on the floor. */
    private Vec3 burstAt() {
        Vec3 c = victim().getCenter();
        // Backing off by the victim half-width plus the standoff puts the break in front of the
        // victim's surface rather than its centre.
        double back = victimHalf() + STANDOFF * reach();
        double x = c.x - dir.x * back, z = c.z - dir.z * back;
        return new Vec3(x, surfaceUnder(x, z, targetBox.minY) + FLOOR_LIFT, z);
    }

    /** The shell position along the skim: straight line from launch to burst plus a sine arc. */
    private Vec3 shellAt(float t) {
        if (launch == null || burst == null) return breechAt();
        // k runs 0..1 from fireTick to breakTick. The max(1, …) guards the division when the two
        // ticks coincide.
        float k = clamp01((t - fireTick) / Math.max(1f, breakTick - fireTick));
        Vec3 line = launch.lerp(burst, k);
        // sin(k·π) is zero at both ends, so the arc starts exactly at the launch and lands exactly
        // at the burst. At mid-hurl with reach 2 it peaks 0.2 high.
        double sag = Math.sin(k * Math.PI) * reach() * SKIM_SAG; // rises out of the breach, dips to the burst
        return line.add(0, sag, 0);
    }

    private boolean casterGrounded() {
        AABB b = casterBox();
        Vec3 c = b.getCenter();
        // A box counts as grounded within GROUND_CLEAR of the surface, or within 35% of its own
        // height for a tall box, whichever is larger.
        return b.minY - surfaceUnder(c.x, c.z, b.minY) <= Math.max(GROUND_CLEAR, b.getYsize() * 0.35);
    }

    private boolean victimGrounded() {
        AABB v = victim();
        Vec3 c = v.getCenter();
        return v.minY - surfaceUnder(c.x, c.z, v.minY) <= Math.max(GROUND_CLEAR, v.getYsize() * 0.35);
    }

    // --- The story --------------------------------------------------------------

    @Override
    protected void onTick() {
        // Caster, reach and victim are measured once here, so every act and render call in this
        // tick sees the same boxes. The accessors below fall back to measuring live only until
        // this first runs.
        casterNow = measureCaster();
        reachNow = measureReach();
        victimNow = measureVictim();

        // The acts are checked in story order. fireAct sets fired before the skim check, so the
        // shell skims on its fire tick. breakAct sets broke before the erupt check, so the engulf
        // starts on the break tick.
        if (age == 1) stampAct();
        if (age >= craterTick && age < fireTick) digAct();
        if (age >= fireTick && !fired) fireAct();
        // The skim runs until the break flag is set, including the break tick itself, so the trail
        // reaches the burst point.
        if (fired && !broke) skimAct();
        if (age >= breakTick && !broke) breakAct();
        if (broke) eruptAct();
        advanceClods();
    }

    private void stampAct() {
        stompSelf(0);
        sound(casterBox().getCenter(), SoundEvents.ROOTED_DIRT_BREAK, 0.45f, 0.7f);
    }

    /** The dig: spoil heaped around the crater, motes packing into the shell overhead. */
    private void digAct() {
        float span = Math.max(1f, fireTick - craterTick);
        // The crater opens on BREAK_F (55%) of the dig span, so it is fully open before the shell
        // finishes packing.
        dug = ease(clamp01((age - craterTick) / (span * BREAK_F)));
        packed = ease(clamp01((age - craterTick) / span));
        if (age == craterTick) {
            Vec3 c = craterAt();
            sound(c, SoundEvents.GRAVEL_BREAK, 0.85f, 0.65f);
            sound(c, SoundEvents.MUD_BREAK, 0.7f, 0.7f);
            traumaNear(0.2f, 22);
        }
        // The blend values above still advance when this returns, so the shell still grows and the
        // rim shows once the caster lands.
        if (!casterGrounded()) return; // no spoil when the caster is off the ground
        Vec3 c = craterAt();
        double r = reach() * CRATER_R;

        // Spoil dust around the rim, puffing up and out.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = c.add(flat.scale(r * (0.5 + rnd.nextDouble() * 0.7)));
            puff(groundAt(p.x, p.z).add(0, FLOOR_LIFT, 0).add(jitter(0.1)),
                    flat.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.045, 0),
                    20 + rnd.nextInt(12), 0.24f, 0.034f, DUST, 0.32f, 0.002f, 0.93f);
        }
        // Packing: motes drawn up off the floor into the shell.
        Vec3 breech = breechAt();
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = c.add(flat.scale(r * 0.45));
            Vec3 at = groundAt(from.x, from.z).add(0, FLOOR_LIFT, 0);
            // Each mote is aimed to cover 16% of the gap to the shell per tick.
            mote(at, breech.subtract(at).scale(0.16).add(jitter(0.02)), 9 + rnd.nextInt(5),
                    (float) (reach() * 0.045), MUD_WET, SHEEN, 0, 0.95f);
        }
    }

    private void fireAct() {
        fired = true;
        packed = 1;
        launch = breechAt();
        burst = burstAt();
        Vec3 at = launch;
        sound(at, SoundEvents.SAND_PLACE, 0.8f, 0.6f);
        sound(at, SoundEvents.WIND_CHARGE_THROW, 0.65f, 0.75f);
        sound(at, SoundEvents.SPLASH_POTION_THROW, 0.55f, 0.65f);
        traumaNear(0.18f, 20);
        // The launch burst: a ring of dust thrown out around the aim, biased back from the toss.
        for (int i = 0; i < 14; i++) {
            // The backward bias tilts the launch ring away from the throw direction. normalize
            // keeps every particle on the same speed band.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.35)).normalize();
            puff(at.add(jitter(reach() * 0.12)), out.scale(0.055 + rnd.nextDouble() * 0.045),
                    16 + rnd.nextInt(10), 0.22f, 0.03f, DUST, 0.3f, 0.0016f, 0.93f);
        }
    }

    /** The skim: the shell in flight, shedding wet grit down its wake. */
    private void skimAct() {
        // The burst point is refreshed every tick, so the straight line in shellAt bends toward a
        // moving target.
        burst = burstAt(); // follow the target if it moves mid-hurl
        Vec3 at = shellAt(age);
        // The trail: wet grit thrown out the sides and drifting back.
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.035 + rnd.nextDouble() * 0.03);
            mote(at.add(jitter(reach() * 0.1)), out.add(dir.scale(-0.05)).add(0, -0.01, 0),
                    22 + rnd.nextInt(14), (float) (reach() * 0.038), MUD_WET, MUD_DRY, 0.003f, 0.93f);
        }
        // A clod is thrown every third skim tick, and only while fewer than MAX_CLODS are alive.
        if (age % 3 == 0 && clods.size() < MAX_CLODS) { // a wet clod flung free
            throwClod(at, aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.06).add(dir.scale(0.1)).add(0, 0.02, 0),
                    (float) (reach() * 0.055));
        }
    }

    /** The break: dust ring, grit spray, clods thrown out and mud spattered on the target. */
    private void breakAct() {
        broke = true;
        burst = burstAt();
        Vec3 at = burst;
        sound(at, SoundEvents.MUD_BREAK, 1f, 0.6f);
        sound(at, SoundEvents.GRAVEL_BREAK, 0.9f, 0.55f);
        sound(at, SoundEvents.ROOTED_DIRT_PLACE, 0.75f, 0.6f);
        sound(at, SoundEvents.STONE_BREAK, 0.55f, 0.65f);
        traumaNear(0.52f, 30);
        strikeTarget(1.2f, React.WOOZY);

        // The dust ring rolling off across the floor.
        for (int i = 0; i < 26; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = at.add(flat.scale(reach() * (0.2 + rnd.nextDouble() * 0.9)));
            puff(groundAt(p.x, p.z).add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    flat.scale(0.055 + rnd.nextDouble() * 0.055).add(0, 0.075 + rnd.nextDouble() * 0.05, 0),
                    26 + rnd.nextInt(14), 0.3f, 0.045f, DUST, 0.36f, 0.0022f, 0.93f);
        }
        // The release spray: grit motes bursting wide.
        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(at.add(jitter(0.25)), out.scale(0.08 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.1, 0),
                    28 + rnd.nextInt(18), 0.07f * scale, GRIT, MUD_DRY, GRIT_FALL, GRIT_DRAG);
        }
        // Clods shower out.
        for (int i = 0; i < 7 && clods.size() < MAX_CLODS; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            throwClod(at.add(0, 0.12, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.07).add(0, 0.17 + rnd.nextDouble() * 0.09, 0),
                    (float) (reach() * (0.055 + rnd.nextDouble() * 0.045)));
        }
        // Mud spattered across the target's body (skipped on a miss).
        if (!missed) {
            for (int i = 0; i < 16; i++) {
                mote(onTargetBody(), jitter(0.03).add(0, -0.01, 0),
                        30 + rnd.nextInt(16), 0.055f * scale, MUD_WET, MUD_DRY, 0.003f, 0.93f);
            }
        }
    }

    /** The engulf: the wall rises, then falls away, while the veil builds on the target. */
    private void eruptAct() {
        int since = age - breakTick;
        wall = since <= riseSpan
                ? ease(clamp01((float) since / riseSpan))
                : 1 - clamp01((float) (since - riseSpan) / (fallSpan - riseSpan));
        // The veil grows 0.085 per tick, so it is full after 12 ticks and never recedes.
        veil = Math.min(1, veil + 0.085f);

        // The climb: spray leaping off the floor in front of the panels.
        if (since <= riseSpan && victimGrounded()) {
            for (int i = 0; i < 3; i++) {
                // The angle is a random heading within ±PANEL_SPAN/2 of the aim, so the spray
                // lands in front of the panels.
                double a = -PANEL_SPAN * 0.5 + rnd.nextDouble() * PANEL_SPAN;
                Vec3 out = rotate(dir, a);
                Vec3 p = burst.add(out.scale(victimHalf() * (0.4 + rnd.nextDouble() * 1.5)));
                puff(groundAt(p.x, p.z).add(0, FLOOR_LIFT, 0),
                        out.scale(0.03).add(0, 0.11 + rnd.nextDouble() * 0.06, 0),
                        24 + rnd.nextInt(12), 0.26f, 0.04f, MUD_DEEP, 0.4f, 0.0026f, 0.94f);
            }
        }
        // The hold: dust swirling around the target's mid-body.
        if (!missed && age % 2 == 0) {
            AABB v = victim();
            Vec3 c = v.getCenter();
            double r = victimHalf();
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tangent = new Vec3(-flat.z, 0, flat.x);
            double high = v.getYsize() * (VEIL_LOW + rnd.nextDouble() * (VEIL_HIGH - VEIL_LOW));
            puff(new Vec3(c.x, v.minY + high, c.z).add(flat.scale(r * VEIL_OUT)).add(jitter(r * 0.18)),
                    tangent.scale(0.022).add(0, -0.004, 0), 34 + rnd.nextInt(16),
                    (float) (r * 0.34), 0.012f, DUST, 0.34f, 0.0004f, 0.97f);
        }
        if (age % HISS_EVERY == 0) sound(missed ? burst : victim().getCenter(), SoundEvents.SAND_FALL, 0.35f, 0.6f);
    }

    /** Turn the horizontal part of {@code v} by {@code angle} radians about up; unit result, +X if {@code v} is vertical. */
    private static Vec3 rotate(Vec3 v, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 flat = new Vec3(v.x, 0, v.z);
        // When v has no horizontal part, +X stands in for the direction.
        if (flat.lengthSqr() < 1.0E-6) return new Vec3(1, 0, 0);
        flat = flat.normalize();
        return new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c);
    }

    // --- Clods: tumbling, falling chunks ---------------------------------------------------

    private void throwClod(Vec3 at, Vec3 vel, float size) {
        Clod c = new Clod();
        c.pos = at;
        c.prev = at;
        c.vel = vel;
        c.size = size;
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.3;
        c.seed = rnd.nextLong();
        // Every clod is removed after 60..89 ticks, landed or not.
        c.life = 60 + rnd.nextInt(30);
        clods.add(c);
    }

    /** The surface a clod at {@code at} rests on, or NO_FLOOR if none is found (it never lands). */
    private static double restFloor(Vec3 at) {
        double probe = at.y + PROBE_LIFT;
        double found = surfaceUnder(at.x, at.z, probe);
        // The probe starts half a block above the clod. If surfaceUnder reports nothing below the
        // probe height, there is no floor and the clod never lands.
        return found >= probe - 1.0e-6 ? NO_FLOOR : found;
    }

    private void advanceClods() {
        for (Iterator<Clod> it = clods.iterator(); it.hasNext(); ) {
            Clod c = it.next();
            c.prev = c.pos;
            if (!c.landed) {
                // Gravity is applied before drag, so the terminal fall speed settles near 0.032 *
                // 0.965 / 0.035 ≈ 0.88 per tick.
                c.vel = c.vel.add(0, -0.032, 0).scale(0.965);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                if (c.vel.y < 0) {
                    // The floor is probed once, on the first falling tick, and cached. Later
                    // ground changes under a clod are not seen.
                    if (Double.isNaN(c.floor)) c.floor = restFloor(c.pos);
                    // The clod rests on the floor raised by its own size, so the boulder does not
                    // sink into the ground.
                    if (c.pos.y < c.floor + c.size) { // landing: sit on the floor and keep some slide
                        c.pos = new Vec3(c.pos.x, c.floor + c.size, c.pos.z);
                        c.vel = new Vec3(c.vel.x * CLOD_SKID, 0, c.vel.z * CLOD_SKID);
                        c.spin *= CLOD_STILL;
                        c.landed = true;
                        // No landing sound in the last four ticks of the effect.
                        if (age < duration - 4) {
                            sound(c.pos, SoundEvents.MUD_BREAK, 0.28f, 0.85f + (float) rnd.nextDouble() * 0.3f);
                        }
                    }
                }
            } else if (c.vel.lengthSqr() > 1.0e-5) { // landed clods bleed off their slide
                c.vel = c.vel.scale(0.72);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                c.spin *= 0.7;
            }
            // Removal goes through the iterator, so clods can be dropped while the list is being
            // walked.
            if (++c.age >= c.life) it.remove();
        }
    }

    // --- Render -----------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        // The crater rim is drawn only while the caster stands on the ground.
        if (dug > 0.02f && casterGrounded()) drawCraterRim(buffer, cam);
        if (packed > 0.02f && !fired) drawShellSheen(buffer, cam, camLeft, camUp, t);
        if (fired && !broke) drawWake(buffer, cam, t);
        if (broke && wall > 0.02f) drawCrests(buffer, cam);
    }

    /** The dug rim: a ring of alternating arcs, each placed on its own ground. */
    private void drawCraterRim(VertexConsumer buffer, Vec3 cam) {
        Vec3 c = craterAt();
        float r = (float) (CRATER_R * reach() * dug);
        float thick = (float) (reach() * 0.075);
        for (int i = 0; i < RIM_SEGS; i++) {
            double a0 = Math.PI * 2 / RIM_SEGS * i;
            double a1 = a0 + Math.PI * 2 / RIM_SEGS;
            double mx = c.x + Math.cos((a0 + a1) * 0.5) * r;
            double mz = c.z + Math.sin((a0 + a1) * 0.5) * r;
            // Each segment takes the height of the surface under its own midpoint, so the rim
            // follows uneven ground.
            double y = surfaceUnder(mx, mz, c.y) + FLOOR_LIFT; // each segment on its own ground
            FxGeometry.ringArc(buffer, cam, c.x, y, c.z, r, thick, a0, a1,
                    (i % 2 == 0) ? SHEEN : MUD_DRY, 0.28f * dug * fade, 2);
        }
    }

    /** The packing shell's sheen, with wet strands running up from the crater into it. */
    private void drawShellSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 at = breechAt();
        float r = (float) (SHELL_R * reach() * (0.45f + 0.55f * packed));
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y + r * 0.45f, at.z,
                r * 0.85f, SHEEN, MUD_DRY, 0.3f * packed * fade, 10);
        // Strands turning around the crater, each running up into the shell.
        Vec3 c = craterAt();
        double cr = CRATER_R * reach() * 0.5;
        for (int i = 0; i < STRANDS; i++) {
            // Four strands sit a quarter turn apart and rotate slowly with the partial tick t.
            double a = Math.PI * 0.5 * i + t * 0.03;
            double fx = c.x + Math.cos(a) * cr, fz = c.z + Math.sin(a) * cr;
            Vec3 from = new Vec3(fx, surfaceUnder(fx, fz, c.y) + FLOOR_LIFT, fz);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, at, (float) (reach() * 0.03 * packed), MUD_WET, 0.26f * packed * fade);
        }
    }

    /** The skim wake: a ring trailing behind the shell and a disc just ahead of it. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 at = shellAt(t);
        float r = (float) (SHELL_R * reach());
        Vec3 back = at.subtract(dir.scale(r * 1.6));
        FxGeometry.ringDir(buffer, cam, back.x, back.y, back.z, dir, r * 1.5f, r * 0.3f, MUD_DRY, 0.3f * fade, WAKE_SIDES);
        // Spray just ahead of the shell.
        FxGeometry.disc(buffer, cam, at.add(dir.scale(r * 0.55)), dir, r * 0.75f, WAKE_SIDES, SHEEN, MUD_DRY, 0.24f * fade, 0f);
    }

    /** The crests: bright ridges along the top of each wall panel. */
    private void drawCrests(VertexConsumer buffer, Vec3 cam) {
        double half = victimHalf();
        double height = Math.max(reach() * 0.6, victim().getYsize() * 0.95) * wall;
        for (int i = 0; i < PANELS; i++) {
            double a0 = -PANEL_SPAN * 0.5 + PANEL_SPAN * i / PANELS;
            double a1 = -PANEL_SPAN * 0.5 + PANEL_SPAN * (i + 1) / PANELS;
            Vec3 p0 = panelFoot(a0, half);
            Vec3 p1 = panelFoot(a1, half);
            double k0 = 1 - Math.abs(a0) / (PANEL_SPAN * 0.5) * 0.45, k1 = 1 - Math.abs(a1) / (PANEL_SPAN * 0.5) * 0.45;
            double top = height * (k0 + k1) * 0.5;
            Vec3 c0 = p0.add(0, top, 0);
            Vec3 c1 = p1.add(0, top, 0);
            Vec3 off = p1.subtract(p0);
            // A zero-length span falls back to a small +X offset, so normalize is never called on
            // a zero vector.
            off = off.lengthSqr() < 1.0E-6 ? new Vec3(0.05, 0, 0) : off.normalize().scale(half * 0.1);
            FxGeometry.ridgeSpan(buffer, cam, c0, c1, off, off,
                    new Vec3(0, half * 0.12, 0), new Vec3(0, half * 0.12, 0),
                    SHEEN, MUD_DRY, 0.3f * wall * fade, 0.3f * wall * fade);
        }
    }

    private Vec3 panelFoot(double angle, double half) {
        Vec3 out = rotate(dir, angle);
        // Panel feet sit on an arc 1.25 half-widths from the burst, each snapped to its own
        // ground.
        double x = burst.x + out.x * half * 1.25;
        double z = burst.z + out.z * half * 1.25;
        return new Vec3(x, surfaceUnder(x, z, burst.y) + FLOOR_LIFT, z);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        if (packed > 0.02f && !broke) drawShell(fog, cam, t);
        if (broke && wall > 0.02f) drawWall(fog, cam);
        if (broke && veil > 0.02f && !missed) drawVeil(fog, cam);
        drawClods(fog, cam, t);
    }

    /** The mud shell: a dark sphere with stones turning on its surface. */
    private void drawShell(VertexConsumer fog, Vec3 cam, float t) {
        Vec3 at = fired ? shellAt(t) : breechAt();
        // In flight the shell keeps its full radius. While packing it grows from 45% to 100%.
        float r = (float) (SHELL_R * reach() * (fired ? 1f : 0.45f + 0.55f * packed));
        FxGeometry.sphereBand(fog, cam, at, UPRIGHT, r, -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                MUD_DEEP, MUD_WET, 0.85f * fade, 0.7f * fade);
        // Stones turning around the shell at wobbling latitudes.
        double spin = t * 0.12;
        for (int i = 0; i < STONES; i++) {
            double a = spin + Math.PI * 2 / STONES * i;
            // The latitude wobbles within ±0.55 rad, so the stones stay clear of the poles.
            double lat = Math.sin(a * 1.7 + i) * 0.55;
            Vec3 on = at.add(Math.cos(a) * r * Math.cos(lat),
                    Math.sin(lat) * r, Math.sin(a) * r * Math.cos(lat));
            FxGeometry.boulder(fog, cam, on, r * 0.26f, r * 0.2f, r * 0.24f,
                    0.35f, stoneSeed(i), a, GRIT, GRIT_DARK, 0.8f * fade);
        }
    }

    private long stoneSeed(int i) {
        // The seed depends only on the duration and the stone index, so each stone keeps its shape
        // from frame to frame.
        return duration * 0x9E3779B97F4A7C15L ^ (i * 7146057691288625177L);
    }

    /** The mud wall: panels in an arc before the target, tallest in the middle. */
    private void drawWall(VertexConsumer fog, Vec3 cam) {
        double half = victimHalf();
        double height = Math.max(reach() * 0.6, victim().getYsize() * 0.95) * wall;
        for (int i = 0; i < PANELS; i++) {
            double a0 = -PANEL_SPAN * 0.5 + PANEL_SPAN * i / PANELS;
            double a1 = -PANEL_SPAN * 0.5 + PANEL_SPAN * (i + 1) / PANELS;
            // The height falls off linearly to 55% at the arc ends. Each panel takes the mean of
            // its two edges.
            double k0 = 1 - Math.abs(a0) / (PANEL_SPAN * 0.5) * 0.45, k1 = 1 - Math.abs(a1) / (PANEL_SPAN * 0.5) * 0.45;
            Vec3 p0 = panelFoot(a0, half);
            Vec3 p1 = panelFoot(a1, half);
            FxGeometry.wall(fog, cam, p0, p1, (float) (height * (k0 + k1) * 0.5), MUD_DEEP, MUD_WET, 0.85f * fade, 0.2f * fade);
        }
    }

    /** The veil: a soft sphere band wrapping the target's mid-body. */
    private void drawVeil(VertexConsumer fog, Vec3 cam) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = victimHalf() * VEIL_OUT;
        double low = v.minY + v.getYsize() * VEIL_LOW;
        double high = v.minY + v.getYsize() * VEIL_HIGH;
        Vec3 mid = new Vec3(c.x, (low + high) * 0.5, c.z);
        double band = (high - low) * 0.5;
        // asin needs band/r ≤ 1. A band taller than the radius covers the whole sphere instead.
        float lat = band >= r ? POLE : (float) Math.asin(band / r); // clamp: the band is taller than the sphere
        FxGeometry.sphereBand(fog, cam, mid, UPRIGHT, (float) r, -lat, lat, VEIL_RINGS, VEIL_SIDES,
                DUST, MUD_DRY, 0.34f * veil * fade, 0.22f * veil * fade);
    }

    /** The clods, interpolated between ticks and fading with age. */
    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        if (clods.isEmpty()) return;
        // Only the fractional part of t is used to place clods between their previous and current
        // tick positions.
        float pt = t - (float) Math.floor(t);
        for (Clod c : clods) {
            float k = 1 - (float) c.age / c.life;
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.78f, c.size * 0.92f,
                    0.38f, c.seed, c.yaw, MUD_WET, MUD_DEEP, Math.min(0.85f, (0.85f * (0.35f + k))) * fade);
        }
    }
}
