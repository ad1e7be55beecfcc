/*
 * Plays a move effect on a scaled timeline, with four "echoes" around the user's body. During the
 * gather phase the four echoes appear one after another at fixed stations and are absorbed, and
 * each absorption adds a quarter to carry. During the charge, motes stream and ribbons trail
 * behind each station. On the first tick after the charge, the blow lands once on the target. The
 * blast it starts decays each tick, and after blowEnd the stations shatter into falling splinters.
 * onTick moves the phase flags and values (carry, blast, running, landed, broken) forward by age,
 * while renderCore only reads them, apart from stepping the splinters once per age value.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Move effect: four echoes (fist, flame, ring, blade) appear around the user and are absorbed into it, the
 * charged user drives at the target and the blow lands, and afterwards the echoes shatter into splinters.
 */
final class LastResortFx extends AbstractMoveFx {
    // --- colour ----------------------------------------------------------------------------------------------
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE_GOLD = 0xFFFFE9B0;
    private static final int HINT_FIST = 0xFFFFA9A9;
    private static final int HINT_FLAME = 0xFFFFC98A;
    private static final int HINT_RING = 0xFFAEE8FF;
    private static final int HINT_BLADE = 0xFFD8B6FF;
    private static final int DUST = 0xFF6E5E4A;

    // --- timeline (nominal 56 ticks): gather the echoes → charge → blow → aftermath with splinters -----------
    private static final int NOMINAL = 56;
    private static final int GATHER_END = 18;
    private static final int CHARGE_END = 30;
    private static final int BLOW_END = 42;

    private static final int ECHOES = 4;
    /**
     * Indices into echoTick and the kind passed to the switches below; those switches use default
     * for BLADE, so any other index is treated as a blade.
     */
    private static final int FIST = 0, FLAME = 1, RING = 2, BLADE = 3;
    private static final float ECHO_IN = 0.34f, ECHO_ABSORB = 0.68f; // phase cuts: fade-in / hold / absorb

    // --- geometry budgets -------------------------------------------------------------------------------------
    private static final int KNUCKLES = 4;
    private static final int HOOP_SIDES = 22;
    private static final int FLAME_TONGUES = 3;
    private static final int BLOW_HOOPS = 2;
    /**
     * Lifetime in ticks of each expanding hoop after the blow; it is the divisor that turns
     * elapsed time into a 0..1 progress.
     */
    private static final float HOOP_LIFE = 13f;
    /**
     * Counts splinters per station, so a shatter of all four stations adds 20.
     */
    private static final int CUTS = 2;
    private static final int SPLINTERS = 5;
    /**
     * Age in ticks at which advanceSplinters removes a splinter; drawSplinters also fades alpha
     * linearly to zero over this span.
     */
    private static final int SPLINTER_LIFE = 26;

    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Mutable state of one falling shard, advanced in place each tick; axis follows the velocity
     * so the shard points where it flies.
     */
    private static final class Splinter {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;
        float len;
        float w;
        int color;
        int age;
    }

    private final List<Splinter> splinters = new ArrayList<>();

    private final double groundY; // target's ground level at spawn; splinters vanish below it
    private final int[] echoTick = new int[ECHOES]; // tick at which each echo appears
    /**
     * Ticks an echo takes from appearing to being absorbed; echoPhase divides by it, and the
     * absorb tick is echoTick plus its rounded value.
     */
    private final float echoShow;
    private final int gatherEnd; // end of the gather phase
    private final int chargeEnd;
    private final int blowEnd;

    private float carry; // the four-fold charge held in the body: 0 empty .. 1 full
    private float blast; // 1 at the moment of impact, decaying
    private boolean running; // the charge has begun, with full carry
    private boolean landed;
    private boolean broken; // the echoes have shattered
    /**
     * Stays -1 until the blow lands; the blow hoops measure their progress from it.
     */
    private int blowTick = -1;
    /**
     * Last age for which splinters were stepped, so several render frames within one tick advance
     * them only once.
     */
    private int lastAdvanced = -1;
    private Vec3 blowAt;
    private Vec3 blowDir = new Vec3(1, 0, 0);

    /**
     * Scales the phase boundaries and keeps each phase long enough. For example, with duration 28:
     * gather = max(6, round(18*28/56)) = 9; echoTick = 1, 3, 5, 7; echoShow = max(3, 1.8) = 3;
     * gatherEnd = max(9, 7+3) = 10; chargeEnd = max(16, 15) = 16; blowEnd = max(24, 21) = 24. With
     * duration 56 the ticks come out as 2, 6, 10, 14, then 18, 30 and 42.
     */
    LastResortFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        groundY = targetBox.minY;
        int gather = Math.max(6, beat(GATHER_END));
        for (int k = 0; k < ECHOES; k++) {
            // Spreads the four appearance ticks evenly through gather at fractions 0.5/4.5,
            // 1.5/4.5 and so on; the k+1 floor keeps them strictly increasing and above zero for
            // very short runs.
            echoTick[k] = Math.max(k + 1, Math.round(gather * (k + 0.5f) / (ECHOES + 0.5f)));
        }
        echoShow = Math.max(3f, gather / 5f);
        // Makes the gather phase last at least until the last echo's absorb tick, so all four
        // absorptions happen inside the gather branch of onTick.
        gatherEnd = Math.max(gather, echoTick[ECHOES - 1] + Math.round(echoShow));
        chargeEnd = Math.max(gatherEnd + 6, beat(CHARGE_END));
        blowEnd = Math.max(chargeEnd + 8, beat(BLOW_END));
    }

    private final Entity user;

    private int beat(int nominal) {
        // Rounds nominal*duration/56 and never returns less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // When the user is gone, it uses a 1.2-wide box reaching from 1.2 below to 0.4 above the
        // source.
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.6D, 1.2D, 0.6D), source.add(0.6D, 0.4D, 0.6D))
            : drawnBox(user);
    }

    private double reach() {
        // AABB.getSize averages the three edge lengths. A 0.6×1.8×0.6 box gives 1.0 and so a reach
        // of 0.55; the fallback box gives 4/3 and a reach of about 0.73. Most echo, streak and
        // splinter sizes scale from this value.
        return Math.max(0.6D, body().getSize() * 0.55D);
    }

    /** Side axis relative to the aim. */
    private Vec3 side() {
        return aroundAim(0);
    }

    /** Rest stations: 0 FIST low before him, 1 FLAME behind and above, 2 RING at his centre, 3 BLADE at his side. */
    private Vec3 station(int kind) {
        // Stations are recomputed from the current body box on each call, so they follow the user
        // as it moves.
        AABB box = body();
        Vec3 c = box.getCenter();
        double w = Math.max(0.5D, box.getSize() * 0.5D);
        double h = Math.max(0.6D, box.getYsize());
        return switch (kind) {
            // For a 0.6×1.8×0.6 body, w = 0.5 and h = 1.8. The fist sits 0.575 ahead along the aim
            // and 0.09 below centre, the flame 0.225 behind and 0.99 up, and the blade 0.525 to
            // the side and about 0.5 up.
            case FIST -> c.add(dir.scale(w * 1.15D)).add(0, -h * 0.05D, 0);
            case FLAME -> c.subtract(dir.scale(w * 0.45D)).add(0, h * 0.55D, 0);
            case RING -> c;
            default -> c.add(side().scale(w * 1.05D)).add(0, h * 0.28D, 0);
        };
    }

    /** 0 before an echo's tick, rising to 1 over {@code echoShow} ticks. */
    private float echoPhase(int kind, float t) {
        // With echoShow 3.6, a render time 2 ticks after the echo's tick gives 2/3.6 ≈ 0.56, which
        // is the hold band between ECHO_IN and ECHO_ABSORB.
        return Math.max(0f, Math.min(1f, (t - echoTick[kind]) / echoShow));
    }

    private float echoPitch(int kind) {
        return switch (kind) {
            case FIST -> 0.85f;
            case FLAME -> 1.05f;
            case RING -> 1.6f;
            default -> 1.25f;
        };
    }

    private int echoColor(int kind) {
        return switch (kind) {
            case FIST -> HINT_FIST;
            case FLAME -> HINT_FLAME;
            case RING -> HINT_RING;
            default -> HINT_BLADE;
        };
    }

    @Override
    protected void onTick() {
        // The decay runs before any branch, so on the landing tick blast stays at 1 through that
        // tick's render and drops to 0.86 on the next. It falls below the 0.03 drawing cutoff
        // after 24 ticks.
        blast *= 0.86f;
        AABB box = body();
        Vec3 centre = box.getCenter();

        // Gather phase, including the gatherEnd tick itself; its argument to gatherSelf ramps from
        // 0.45 toward 0.95.
        if (age <= gatherEnd) {
            gatherSelf(0.45f + 0.5f * (age / (float) gatherEnd));
            if (age == 1) {
                sound(centre, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.65f, 1.0f);
                sound(centre, SoundEvents.BEACON_ACTIVATE, 0.75f, 1.2f);
                sound(centre, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.7f);
            }
            for (int k = 0; k < ECHOES; k++) {
                if (age == echoTick[k]) {
                    // the echo appears at its station
                    Vec3 rest = station(k);
                    SoundEvent spell = switch (k) {
                        case FIST -> SoundEvents.PLAYER_ATTACK_KNOCKBACK;
                        case FLAME -> SoundEvents.FIRECHARGE_USE;
                        case RING -> SoundEvents.AMETHYST_CLUSTER_BREAK;
                        default -> SoundEvents.PLAYER_ATTACK_SWEEP;
                    };
                    sound(rest, spell, 0.75f, echoPitch(k));
                    for (int i = 0; i < 6; i++) {
                        mote(station(k).add(jitter(reach() * 0.4D)), jitter(0.03D),
                            10 + rnd.nextInt(6), 0.05F * scale, echoColor(k), WHITE, 0f, 0.95f);
                    }
                }
                // Absorb tick for echo k. The gatherEnd bound makes all four land by gatherEnd, so
                // carry reaches exactly 1.
                if (age == echoTick[k] + Math.round(echoShow)) {
                    // the echo is absorbed into the body: carry grows by a quarter
                    carry = Math.min(1f, carry + 0.25f);
                    sound(centre, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.7f + k * 0.18f);
                    sound(centre, SoundEvents.BREEZE_DEFLECT, 0.4f, 1.1f + k * 0.15f);
                    traumaNear(0.05f, 16D);
                    for (int i = 0; i < 8; i++) {
                        Vec3 out = jitter(1D).normalize();
                        mote(centre.add(out.scale(reach() * 0.5D)), out.scale(-0.07D),
                            9, 0.05F * scale, WHITE, echoColor(k), 0f, 0.94f);
                    }
                }
            }
            return;
        }

        // Charge phase. Carry is pinned to 1 here in case gather ended without four absorptions
        // having counted.
        if (age < chargeEnd) {
            carry = 1f;
            if (!running) {
                // start of the charge
                running = true;
                thrustSelf(0f);
                sound(centre, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.6f);
                sound(centre, SoundEvents.BREEZE_SHOOT, 0.8f, 0.55f);
                sound(centre, SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.75f);
            }
            if (age % 2 == 0) {
                // Picks a station every second tick, cycling through all four every 8 ticks: age
                // 20 gives k = 2, the ring.
                int k = (age / 2) % ECHOES;
                sound(station(k), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, echoPitch(k) * 0.8f);
                traumaNear(0.1f, 26D);
            }
            // motes stream backwards from each station
            Vec3 back = dir.scale(-1D);
            for (int i = 0; i < 4; i++) {
                int k = i % ECHOES;
                mote(station(k).add(jitter(reach() * 0.35D)),
                    back.scale(0.12D + rnd.nextDouble() * 0.1D).add(jitter(0.04D)),
                    9 + rnd.nextInt(6), 0.055F * scale, echoColor(k), WHITE, 0f, 0.95f);
            }
            return;
        }

        // Runs once on the first tick at or after chargeEnd. It returns, so the after-blow spray
        // starts on the following tick.
        if (!landed) {
            landed = true;
            blowTick = age;
            // Freezes the impact point and aim for drawBlow; before this blowAt is null, and
            // drawBlow checks for that.
            blowAt = impactPoint;
            blowDir = dir;
            blast = 1f;
            strikeTarget(1.7f, React.KNOCKDOWN);

            traumaNear(0.9f, 44D);
            sound(blowAt, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.0f);
            sound(blowAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.55f);
            sound(blowAt, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
            sound(blowAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.8f);
            sound(blowAt, SoundEvents.IRON_GOLEM_DAMAGE, 0.85f, 0.55f);
            sound(blowAt, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.9f);

            for (int k = 0; k < ECHOES; k++) {
                // each echo bursts from the target's body in its own colour
                for (int i = 0; i < 9; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5D)).normalize();
                    mote(onTargetBody(), out.scale(0.24D + rnd.nextDouble() * 0.4D).add(0, 0.14D, 0),
                        16 + rnd.nextInt(12), 0.085F * scale, echoColor(k), WHITE, 0.022f, 0.95f);
                }
            }
            for (int i = 0; i < 14; i++) {
                // dust thrown up from the ground at the impact
                puff(new Vec3(blowAt.x, groundY + 0.25D, blowAt.z)
                        .add(jitter(targetBox.getXsize() * 0.7D)),
                    jitter(0.05D).add(0, 0.07D, 0),
                    28 + rnd.nextInt(14), 0.46F, 0.065F, DUST, 0.34f);
            }
            return;
        }

        if (age < blowEnd) {
            if (age % 4 == 0) {
                sound(blowAt, SoundEvents.GRAVEL_BREAK, 0.5f, 0.45f + rnd.nextFloat() * 0.2f);
            }
            // motes spray outward around the impact point
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(blowAt.add(out.scale(targetBox.getSize() * 0.45D)), out.scale(0.12D).add(0, 0.08D, 0),
                    12 + rnd.nextInt(8), 0.055F * scale, PALE_GOLD, WHITE, 0.015f, 0.96f);
            }
            return;
        }

        // Shatter runs once on the first tick at or after blowEnd. Setting carry to 0 also turns
        // off the streaks, and broken stops drawEchoes.
        if (!broken) {
            // the held charge breaks: each station shatters into splinters
            broken = true;
            carry = 0f;
            swaySelf(4, 18f);
            recoilSelf(0.4f, 0f);
            sound(centre, SoundEvents.GLASS_BREAK, 0.85f, 0.7f);
            sound(centre, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.85f);
            sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.6f, 0.7f);
            for (int k = 0; k < ECHOES; k++) {
                shatter(k);
            }
        }
        // Like the statements after it, the periodic sound runs every remaining tick of the
        // effect.
        if (age % 6 == 0) {
            sound(centre, SoundEvents.BREEZE_DEFLECT, 0.45f, 0.8f + rnd.nextFloat() * 0.2f);
        }
    }

    @Override
    protected void onMissed() {
        // once landed, the blow follows the current impact point and aim
        if (landed) {
            blowAt = impactPoint;
            blowDir = dir;
        }
    }

    private void shatter(int kind) {
        Vec3 at = station(kind);
        for (int i = 0; i < SPLINTERS; i++) {
            Vec3 out = jitter(1D);
            // A near-zero jitter cannot be normalised, so it falls back to straight up.
            out = out.lengthSqr() < 1.0E-6D ? UP : out.normalize();
            if (out.y < 0) {
                // Downward directions are mirrored upward at 0.6 of their vertical part, for
                // example y = -0.5 becomes 0.3. The vector is not renormalised afterwards.
                out = out.multiply(1D, -0.6D, 1D);
            }
            Splinter s = new Splinter();
            s.pos = at.add(out.scale(reach() * 0.3D));
            s.vel = out.scale(0.1D + rnd.nextDouble() * 0.14D).add(0, 0.06D, 0);
            s.axis = out;
            s.len = (float) (reach() * (0.22D + rnd.nextDouble() * 0.24D));
            s.w = (float) (reach() * (0.04D + rnd.nextDouble() * 0.04D));
            s.color = echoColor(kind);
            splinters.add(s);
        }
    }

    private void advanceSplinters() {
        for (var it = splinters.iterator(); it.hasNext(); ) {
            Splinter s = it.next();
            // Gravity of 0.014 per tick is added before a 5% drag, then the position moves by the
            // new velocity.
            s.vel = s.vel.add(0, -0.014D, 0).scale(0.95D);
            s.pos = s.pos.add(s.vel);
            if (s.vel.lengthSqr() > 1.0E-6D) {
                s.axis = s.vel.normalize();
            }
            // A splinter is removed at SPLINTER_LIFE or once it drops within 0.05 of the
            // spawn-time ground level, whichever comes first.
            if (++s.age >= SPLINTER_LIFE || s.pos.y < groundY + 0.05D) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Splinters are stepped from the render path, guarded by age, so their motion follows
        // ticks and not the frame rate.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceSplinters();
        }
        drawEchoes(buffer, cam, camLeft, camUp, t);
        drawStreaks(buffer, cam, camLeft, camUp, t);
        drawBlow(buffer, cam, camLeft, camUp, t);
        drawSplinters(buffer, cam);
    }

    /** During the charge, each station trails a wobbling ribbon behind the user. */
    private void drawStreaks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Streaks draw only between the start of the charge and landing, with alpha scaled by
        // carry.
        if (!running || landed || dying || carry <= 0.03f) {
            return;
        }
        Vec3 back = dir.scale(-1D);
        Vec3 s = side();
        // Builds a vertical-ish axis perpendicular to both the side axis and the aim for the
        // wobble offsets.
        Vec3 up = s.cross(dir).normalize();
        double r = reach();
        Vec3[] pts = new Vec3[6];
        for (int k = 0; k < ECHOES; k++) {
            Vec3 at = station(k);
            for (int i = 0; i < pts.length; i++) {
                double u = i / (double) (pts.length - 1);
                // The wobble amplitude grows with u, so each ribbon stays fixed at its station and
                // swings most at the tail, 1.9 reach behind.
                double wob = Math.sin(t * 0.35D + k * 1.7D + u * 4D) * r * 0.22D * u;
                pts[i] = at.add(back.scale(r * 1.9D * u)).add(s.scale(wob)).add(up.scale(wob * 0.5D));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (r * 0.34D), 0.02F,
                echoColor(k), WHITE, 0.7f * carry * fade, 0f);
        }
    }

    private void drawEchoes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (broken || dying) {
            return;
        }
        for (int k = 0; k < ECHOES; k++) {
            float alpha;
            float size = 1f;
            Vec3 at = station(k);
            // Uses fractional render time t, not age, so fade-in and absorption run smoothly
            // between ticks.
            if (t <= gatherEnd) {
                float p = echoPhase(k, t);
                if (p <= 0f) {
                    continue;
                }
                if (p < ECHO_IN) {
                    alpha = p / ECHO_IN; // fading in
                } else if (p < ECHO_ABSORB) {
                    alpha = 1f;
                } else {
                    float a = (p - ECHO_ABSORB) / (1f - ECHO_ABSORB); // pulled into the body
                    alpha = 1f - a;
                    // In the absorb band the echo slides toward the body centre and shrinks; at p
                    // = 1 it reaches 30% size with zero alpha.
                    at = at.lerp(body().getCenter(), a);
                    size = 1f - a * 0.7f;
                }
            } else {
                // After gather, the echoes stay drawn at their stations at full carry through the
                // charge and the blow.
                alpha = carry; // held inside the body
            }
            if (alpha <= 0.03f) {
                continue;
            }
            drawEcho(k, buffer, cam, camLeft, camUp, at, size, alpha * fade, t);
        }
    }

    private void drawEcho(int kind, VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 at, float size, float alpha, float t) {
        double r = reach() * size;
        int hue = echoColor(kind);
        switch (kind) {
            case FIST -> drawFist(buffer, cam, camLeft, camUp, at, r, hue, alpha, t);
            case FLAME -> drawFlame(buffer, cam, camLeft, camUp, at, r, alpha, t);
            case RING -> drawRing(buffer, cam, camLeft, camUp, at, r, hue, alpha, t);
            default -> drawBlade(buffer, cam, camLeft, camUp, at, r, hue, alpha, t);
        }
    }

    private void drawFist(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 at, double r, int hue, float alpha, float t) {
        Vec3 s = side();
        Vec3 up = s.cross(dir).normalize();
        double k = r * 0.3D;
        int sides = 8;
        for (int i = 0; i < KNUCKLES; i++) {
            // Spaces four knuckles evenly about the station: offsets -1.35k, -0.45k, 0.45k and
            // 1.35k along the side axis.
            double off = (i - (KNUCKLES - 1) / 2.0D) * k * 0.9D;
            Vec3 c = at.add(s.scale(off)).add(up.scale(Math.sin(i * 1.3D + t * 0.1D) * k * 0.08D));
            FxGeometry.cylinder(buffer, cam, c.subtract(dir.scale(k * 0.9D)), c.add(dir.scale(k * 0.55D)),
                (float) (k * 0.42D), (float) (k * 0.5D), sides, hue, WHITE, 0.3f * alpha, 0.55f * alpha);
            FxGeometry.disc(buffer, cam, c.add(dir.scale(k * 0.55D)), dir, (float) (k * 0.5D), 10,
                WHITE, hue, 0.6f * alpha, 0.1f * alpha);
        }
        // A wider cylinder further back along the reverse aim, from 0.3r to 0.85r behind the
        // station.
        FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(r * 0.85D)), at.subtract(dir.scale(r * 0.3D)),
            (float) (k * 0.95D), (float) (k * 1.15D), 10, hue, WHITE, 0.22f * alpha, 0.38f * alpha);
    }

    private void drawFlame(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 at, double r, float alpha, float t) {
        for (int i = 0; i < FLAME_TONGUES; i++) {
            // Three tongues 120° apart on a horizontal circle of radius 0.22r, turning with t and
            // leaning away from the aim.
            double a = i * (Math.PI * 2D / FLAME_TONGUES) + t * 0.08D;
            Vec3 foot = at.add(new Vec3(Math.cos(a) * r * 0.22D, 0, Math.sin(a) * r * 0.22D));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp,
                foot.x, foot.y, foot.z, (float) (r * (0.85D + 0.25D * Math.sin(t * 0.3D + i))), 0.22f,
                (float) (-dir.x * r * 0.35D), (float) (-dir.z * r * 0.35D),
                echoColor(FLAME), PALE_GOLD, WHITE, 0.7f * alpha, t * 0.6f + i * 2.1f, 6);
        }
    }

    private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 at, double r, int hue, float alpha, float t) {
        // The ring's axis is mostly vertical and tilted slightly toward the aim; its two hoops
        // turn in opposite directions at different rates.
        Vec3 axis = UP.add(dir.scale(0.22D)).normalize();
        hoop(buffer, cam, camLeft, camUp, at, axis, (float) (r * 1.05D), 0.09F * scale, hue, 0.8f * alpha, t * 0.14D);
        hoop(buffer, cam, camLeft, camUp, at, axis, (float) (r * 0.72D), 0.06F * scale, WHITE, 0.55f * alpha, -t * 0.19D);
    }

    private void drawBlade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 at, double r, int hue, float alpha, float t) {
        // The blade axis points mostly up, leaning forward and to the side; the tip is 1.5r out,
        // the base 0.4r back, and the tip sways sideways by up to 0.1r.
        Vec3 along = dir.scale(0.45D).add(0, 1, 0).add(side().scale(0.2D)).normalize();
        double tilt = Math.sin(t * 0.12D) * 0.1D;
        Vec3 tip = at.add(along.scale(r * 1.5D)).add(side().scale(tilt * r));
        Vec3 base = at.subtract(along.scale(r * 0.4D));
        FxGeometry.shard(buffer, cam, base, tip, (float) (r * 0.16D), hue, WHITE, 0.55f * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, base, tip, 0.06F * scale, WHITE, 0.85f * alpha);
    }

    private static void hoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 center, Vec3 axis, float radius, float width, int color, float alpha, double roll) {
        // Builds an orthonormal pair u, v across the axis. The reference switches to the X axis
        // when the axis is near vertical, so the cross product never collapses.
        Vec3 a = axis.lengthSqr() < 1.0E-9D ? UP : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9D ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        Vec3 prev = null;
        // Computes HOOP_SIDES + 1 points, so the last point coincides with the first and the 22
        // segments close the loop.
        for (int i = 0; i <= HOOP_SIDES; i++) {
            double ang = roll + (Math.PI * 2 / HOOP_SIDES) * i;
            Vec3 p = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, width, color, alpha);
            }
            prev = p;
        }
    }

    private void drawBlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed || blowAt == null) {
            return;
        }
        // Blow sizes come from the target box with a 0.8 floor, so a small or missing target still
        // gets a visible blow.
        float tw = (float) Math.max(0.8D, targetBox.getSize() * 0.55D);
        double th = Math.max(0.8D, targetBox.getYsize());
        Vec3 s = side();
        Vec3 up = s.cross(blowDir).normalize();

        if (blast > 0.03f) {
            // Spread rises from 0 to 1 as blast decays, so the shards, cuts and ground cracks grow
            // outward while they fade.
            float spread = 1f - blast;
            float a = blast * fade;
            for (int i = 0; i < 4; i++) {
                // one shard per echo, pointing out to the four quarters
                double ang = i * (Math.PI / 2);
                Vec3 out = s.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
                // Shard length goes from 1.12·tw at impact toward 2.24·tw as spread approaches 1.
                FxGeometry.shard(buffer, cam, blowAt, blowAt.add(out.scale(tw * 1.6D * (0.7D + spread * 0.7D))),
                    tw * 0.16F, echoColor(i), WHITE, 0.85f * a);
            }
            for (int i = 0; i < 4; i++) {
                // four knuckle bars across the impact
                double off = (i - 1.5D) * tw * 0.45D;
                Vec3 c = blowAt.add(s.scale(off));
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                    c.subtract(up.scale(tw * 0.5D)), c.add(up.scale(tw * 0.5D)),
                    0.15F * scale, HINT_FIST, 0.8f * a);
            }
            Vec3 shoulder = targetCenter.add(0, th * 0.3D, 0);
            FxGeometry.sphereBand(buffer, cam, shoulder, UP, tw * (0.7F + spread * 1.1F),
                -HALF_PI, HALF_PI, 4, 14, HINT_FLAME, WHITE, 0.45f * a, 0.7f * a);
            for (int i = 0; i < FLAME_TONGUES * 2; i++) {
                double ang = i * (Math.PI * 2 / (FLAME_TONGUES * 2)) + t * 0.1D;
                Vec3 out = aroundAim(ang);
                Vec3 foot = shoulder.add(out.scale(tw * 0.55D));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    foot.x, foot.y, foot.z, out.add(0, 0.6D, 0).normalize(), tw * 1.0F, 0.2F,
                    HINT_FLAME, WHITE, 0.75f * a, t * 0.6f + i * 1.7f);
            }
            Vec3 flank = targetCenter.add(s.scale(tw * 0.55D));
            for (int i = 0; i < 2; i++) {
                // two crossed blade cuts at the target's flank
                double ang = Math.PI / 4 + i * (Math.PI / 2);
                Vec3 out = up.scale(Math.cos(ang)).add(blowDir.scale(Math.sin(ang)));
                Vec3 a0 = flank.subtract(out.scale(tw * (1.0D + spread * 1.2D)));
                Vec3 b0 = flank.add(out.scale(tw * (1.0D + spread * 1.2D)));
                FxGeometry.shard(buffer, cam, a0, b0, tw * 0.1F, HINT_BLADE, WHITE, 0.7f * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a0, b0, 0.07F * scale, WHITE, 0.85f * a);
            }
            Vec3 g = new Vec3(blowAt.x, groundY + 0.05D, blowAt.z);
            for (int i = 0; i < 4; i++) {
                // Four ground cracks on the diagonals around the aim, each growing from 0.3·tw to
                // as much as 3.6·tw out.
                Vec3 out = aroundAim(i * (Math.PI / 2) + Math.PI / 4);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                    g.add(out.scale(tw * 0.3D)), g.add(out.scale(tw * (1.0D + spread * 2.6D))),
                    0.22F * scale, echoColor(i), 0.55f * a);
            }
        }

        for (int i = 0; i < BLOW_HOOPS; i++) {
            // The second hoop starts 3 ticks after the first. Each hoop grows from 0.7·tw to
            // 3.7·tw over HOOP_LIFE ticks, and its alpha falls as (1-k)².
            float k = (t - (blowTick + i * 3f)) / HOOP_LIFE;
            if (k <= 0f || k >= 1f) {
                continue;
            }
            hoop(buffer, cam, camLeft, camUp, targetCenter, UP, tw * (0.7F + k * 3.0F), 0.16F * scale,
                i == 0 ? HINT_RING : WHITE, 0.6f * (1f - k) * (1f - k) * fade, t * 0.18D + i * 1.4D);
        }
    }

    private void drawSplinters(VertexConsumer buffer, Vec3 cam) {
        for (Splinter s : splinters) {
            // Alpha follows the splinter's own age, so splinters from one shatter fade together
            // unless they hit the ground first.
            float life = 1f - s.age / (float) SPLINTER_LIFE;
            FxGeometry.shard(buffer, cam, s.pos, s.pos.add(s.axis.scale(s.len)), s.w, s.color, WHITE, 0.8f * life * fade);
        }
    }
}
