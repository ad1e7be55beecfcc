package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Flip Turn: a sprint behind a sheet of spray, a splash strike on the target, a forward
 *  loop, and a jet of water back to the starting mark.
 *
 *  Beat map (46 nominal ticks): approach · the hit · the loop · jet home.
 */
final class FlipTurnFx extends AbstractMoveFx {

    // ── palette ────────────────────────────────────────────────────────────
    private static final int DEEP  = 0xFF0C4A8E;
    private static final int BLUE  = 0xFF2B8FD8;
    private static final int PALE  = 0xFF8FE4FF;
    private static final int FOAM  = 0xFFEFFDFF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MIST  = 0xFF6D8795;
    private static final int WET   = 0xFF1F2A33;   // dark veil under the target

    // ── beat (nominal ticks, scaled by the duration slider) ───────────────
    private static final int NOMINAL_TICKS = 46;
    private static final int APPROACH_END = 12;  // sprint across
    private static final int HIT_TICK     = 14;  // strike lands
    private static final int HIT_END      = 20;  // loop starts after this
    private static final int FLIP_END     = 32;  // full rotation about the pivot
    private static final int EXIT_END     = 40;  // jet reaches home

    // ── geometry ───────────────────────────────────────────────────────────
    private static final double SHEET_REACH   = 3.4;   // nose throw, metres
    private static final double SHEET_TRAIL   = 1.1;   // sheet length behind the foot
    private static final int    SHEET_PANELS  = 8;
    private static final int    NOSE_POINTS   = 7;
    private static final double NOSE_BOW      = 0.7;
    private static final float  SHEET_LIFT    = 0.04f; // foot clears the floor (z-fight)
    private static final float  LIP_HEIGHT    = 0.26f;
    private static final int    SKID_PANELS   = 3;
    private static final int    FAN_SHEETS    = 7;
    private static final int    FAN_POINTS    = 4;
    private static final double FAN_SPAN      = 1.22; // ~70° either side of the nose
    private static final int    LOOP_POINTS   = 19;
    private static final double LOOP_TAIL     = 0.42; // how much the loop's oldest end is dimmed
    private static final float  LOOP_HOLD     = 8f;   // loop fades over this many ticks
    private static final int    JET_SLICES    = 6;
    private static final float  JET_FLATNESS  = 2.6f; // jet is a wide wedge, not a tube
    private static final int    JET_TEETH     = 5;
    private static final int    LAND_TICKS    = 6;
    private static final int    LAND_SHARDS   = 8;
    private static final double JET_LAG       = 0.55; // tail trails the nose by this fraction of the run
    private static final int    DROP_MAX      = 44;

    private static final class Drop {
        Vec3 pos, prev, vel;
        float len, girth;    // shard tip length / base girth
        int   age, life;
    }

    /** The mover; when missing or removed, a box around the source stands in. */
    private final Entity user;
    private final Vec3 homeMark;   // floor point under the user at spawn, where the jet returns
    private final double floorY;
    private final List<Drop> drops = new ArrayList<>();

    // one-shot phase flags
    private boolean running, slammed, turning, leaving, landed;
    /** Loop centre, fixed when the loop starts. */
    private Vec3  turnPoint;
    private float sheet;     // 0..1 — sheet of spray, walks out from your feet
    private float crown;     // 0..1 — splash crown at the impact
    private float splashDown; // 0..1 — dark splash under the target

    FlipTurnFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        approachEnd = beat(APPROACH_END);
        // Each boundary is forced past the one before it, so on a very short duration the phases
        // stay ordered and never collapse onto the same tick. The end can then run past the
        // nominal span.
        hitTick     = Math.max(approachEnd + 1, beat(HIT_TICK));
        // The hit gets at least two ticks before the loop starts, and the loop and the jet at
        // least six each, so flip() and exit() never divide by zero.
        hitEnd      = Math.max(hitTick + 2, beat(HIT_END));
        flipEnd     = Math.max(hitEnd + 6, beat(FLIP_END));
        exitEnd     = Math.max(flipEnd + 6, beat(EXIT_END));
        floorY = targetBox.minY;
        AABB box = body();
        homeMark = new Vec3(box.getCenter().x, floorY, box.getCenter().z);
    }

    /** The beats are authored at the nominal speed — stretch them with the slider. */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS)); }

    // phase boundaries in scaled ticks
    private final int approachEnd;
    private final int hitTick;     // the strike lands
    private final int hitEnd;      // loop starts after this
    private final int flipEnd;     // full rotation
    private final int exitEnd;

    /** The user's drawn box, or a stand-in around the source once the user is gone. */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private static Vec3 flatten(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A heading with no horizontal part, such as a target straight above or below, falls back
        // to +X so the later normalize never divides by zero.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal line from the home mark to the target. */
    private Vec3 heading() { return flatten(new Vec3(targetCenter.x - homeMark.x, 0, targetCenter.z - homeMark.z)); }
    /**
     * The heading turned a quarter about the vertical. It stays horizontal and unit length,
     * because heading() already is.
     */
    private Vec3 lateral() { Vec3 h = heading(); return new Vec3(-h.z, 0, h.x); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /**
     * Smoothstep: 0→0, 0.5→0.5, 1→1, with zero slope at both ends so motion eases in and out. It
     * expects an input already clamped to 0..1.
     */
    private static float smooth(float s) { return s * s * (3 - 2 * s); }

    private float flip(float t) { return smooth(clamp01((t - hitEnd) / (float) (flipEnd - hitEnd))); }
    private float exit(float t) { return smooth(clamp01((t - flipEnd) / (float) (exitEnd - flipEnd))); }

    /** Loop radius: three quarters of the body height, at least a metre. */
    private float loopRadius() { return (float) Math.max(1.0, body().getYsize() * 0.75); }

    /** Loop centre: a little behind the body, high enough that the loop clears the floor. */
    private Vec3 loopCenter() {
        float r = loopRadius();
        Vec3 c = body().getCenter().subtract(heading().scale(r * 0.35));
        // The centre is raised so the lowest point of the loop stays 0.15 above the floor. With r
        // = 1.35 and the floor at 64, the centre is at least 65.5.
        return new Vec3(c.x, Math.max(floorY + r + 0.15, c.y), c.z);
    }

    /** The pivot everything loop-shaped hangs on. */
    private Vec3 anchor() { return turnPoint != null ? turnPoint : loopCenter(); }

    /** Point at angle {@code s} on the vertical loop through the heading. */
    private Vec3 onLoop(Vec3 center, Vec3 head, double s, float r) {
        // s = 0 is ahead along the heading, π/2 is straight up and π is behind, so a growing s
        // sweeps up and back over the top.
        return center.add(head.scale(Math.cos(s) * r)).add(0, Math.sin(s) * r, 0);
    }

    /** How much of the loop FX is left at tick {@code t}: full until the flip ends,
     *  then fading to nothing over {@link #LOOP_HOLD} ticks. */
    private float loopHold(float t) { return 1f - clamp01((t - flipEnd) / LOOP_HOLD); }

    // ══════════════════════════════ simulation ═════════════════════════════

    @Override
    protected void onTick() {
        // The float copy feeds flip() and exit(). The integer age drives the phase checks and the
        // every-n-tick cadences.
        float t = age;
        Vec3 head = heading();

        // ── BEAT 1 · APPROACH — the sprint ─────────────────────────────────
        if (age <= approachEnd) {
            if (!running) {
                running = true;
                thrustSelf(0f);
                sound(homeMark, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9f, 0.85f);
                sound(homeMark, SoundEvents.BOAT_PADDLE_WATER, 0.8f, 0.95f);
            }
            braceSelf(0.6f);
            // Steps 1/approachEnd per tick, so the sheet reaches full reach on the last approach
            // tick. approachEnd is at least 1, so this never divides by zero.
            sheet = Math.min(1f, sheet + 1f / approachEnd);
            if (age % 3 == 0) {
                sound(body().getCenter(), SoundEvents.WATER_AMBIENT, 0.5f,
                        1f + rnd.nextFloat() * 0.3f);
            }

            Vec3 edge = sheetFoot().add(head.scale(SHEET_REACH * sheet));
            // foam thrown off the sheet's leading edge
            for (int i = 0; i < 3; i++) {
                Vec3 at = edge.add(lateral().scale((rnd.nextDouble() - 0.5) * sheetWidth() * 1.6))
                        .add(0, 0.1, 0);
                mote(at, head.scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.12, 0)
                                .add(jitter(0.04)), 10 + rnd.nextInt(6), 0.065f * scale,
                        FOAM, PALE, 0.02f, 0.95f);
            }
            if (age % 2 == 0) {
                throwDrop(edge.add(0, 0.12, 0),
                        head.scale(0.16 + rnd.nextDouble() * 0.10).add(0, 0.16, 0)
                                .add(lateral().scale((rnd.nextDouble() - 0.5) * 0.14)));
                puff(edge.add(jitter(0.5)).add(0, 0.2, 0), new Vec3(0, 0.04, 0),
                        18 + rnd.nextInt(8), 0.28f, 0.035f, MIST, 0.18f);
            }
            advanceDrops();
            // During the approach nothing else runs. The drops still have to advance here, because
            // the shared advanceDrops() call at the end is skipped.
            return;
        }
        // Pins the sheet at full from the end of the approach until the jet home, even if rounding
        // left it a little short.
        if (!leaving) sheet = 1f;

        // ── BEAT 2 · THE HIT ───────────────────────────────────────────────
        boolean justHit = false;
        // Uses >= with a flag instead of ==, so the strike fires exactly once even if a tick lands
        // past hitTick.
        if (age >= hitTick && !slammed) {
            slammed = true;
            justHit = true;
            // Set to full here; the !justHit check below stops it decaying on this same tick, so
            // the first frame shows the full crown.
            crown = 1f;
            splashDown = 1f;
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1f, 0.75f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.9f);
            sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 1.1f);
            traumaNear(0.45f, 28);
            strikeTarget(1f, React.SNAP);
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.3)
                                .add(0, 0.2, 0), 16 + rnd.nextInt(12),
                        (0.08f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextBoolean() ? WHITE : PALE, BLUE, 0.03f, 0.965f);
            }
            for (int i = 0; i < 10; i++) {                            // drops thrown off the impact
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                throwDrop(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.2)
                        .add(0, 0.26, 0));
            }
            for (int i = 0; i < 10; i++) {                            // mist at the target's feet
                puff(ground().add(jitter(1.0)).add(0, 0.25, 0),
                        new Vec3(0, 0.055, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(12), 0.38f, 0.05f, MIST, 0.26f);
            }
        }

        // ── BEAT 3 · THE LOOP — up, over and back around ─────────────────
        if (age > hitEnd && age <= flipEnd) {
            if (!turning) {
                turning = true;
                // Plant the centre once. anchor() returns this from now on, while the later
                // loopCenter() calls here and in the jet still track the live body.
                turnPoint = loopCenter();                             // plant here once, then hold fast
                recoilSelf(0.8f, 0);
                swaySelf(1, 8);
                sound(loopCenter(), SoundEvents.DOLPHIN_SPLASH, 1f, 1.05f);
                sound(loopCenter(), SoundEvents.PLAYER_SPLASH, 0.8f, 1.2f);
                traumaNear(0.16f, 22);
            }
            float k = flip(t);
            // One full turn over the loop phase. Because of flip(), the point starts and ends at s
            // = 0 in front of the pivot.
            double s = k * Math.PI * 2;
            Vec3 on = onLoop(anchor(), head, s, loopRadius());
            Vec3 out = on.subtract(anchor()).normalize();
            for (int i = 0; i < 4; i++) {                              // spray off the loop's leading point
                mote(on.add(jitter(0.16)), out.scale(0.14 + rnd.nextDouble() * 0.12)
                                .add(jitter(0.05)), 12 + rnd.nextInt(8), 0.07f * scale,
                        FOAM, BLUE, 0.018f, 0.955f);
            }
            if (age % 2 == 0) {                                        // drops flung outward
                throwDrop(on, out.scale(0.18 + rnd.nextDouble() * 0.14).add(0, 0.1, 0));
                sound(on, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.6f, 1.1f + k * 0.5f);
            }
        }

        // ── JET HOME — back to the starting mark ──────────────────────────
        if (age > flipEnd) {
            if (!leaving) {
                leaving = true;
                sound(loopCenter(), SoundEvents.BREEZE_SHOOT, 0.9f, 1.15f);
                sound(loopCenter(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 1.0f);
                for (int i = 0; i < 12; i++) {                         // burst where the loop closed
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                    mote(anchor(), out.scale(0.2).subtract(head.scale(0.18)).add(0, 0.06, 0),
                            12 + rnd.nextInt(8), 0.06f * scale, PALE, DEEP, 0.02f, 0.95f);
                }
            }
            // Decays geometrically, about 0.9^n, so after 29 ticks it drops under the 0.03 draw
            // cut-off in renderCore.
            sheet *= 0.9f;                                             // the sheet fades out
            float e = exit(t);
            Vec3 nose = jetNose(t);

            // drops shed from the fading tail of the loop
            float hold = loopHold(t);
            if (hold > 0f) {
                // Matches the trailing end in drawLoop with the lead at a full turn: at hold 0.5
                // it sits at 0.3 of a turn.
                Vec3 tail = onLoop(anchor(), head, Math.PI * 2 * (1.0 - hold) * 0.6, loopRadius());
                Vec3 outward = tail.subtract(anchor());
                // This guards normalize for the case where the tail point lands on the pivot.
                if (outward.lengthSqr() < 1.0e-6) outward = new Vec3(0, 1, 0);
                throwDrop(tail, outward.normalize().scale(0.18).add(0, 0.12, 0));
            }

            if (age % 2 == 0) {                                        // the jet tearing water loose
                throwDrop(nose.add(jitter(0.25)),
                        head.scale(-0.10).add(0, 0.12, 0).add(jitter(0.06)));
            }
            for (int i = 0; i < 2; i++) {                              // foam trailing the jet nose
                mote(nose.add(jitter(0.3)),
                        head.scale(-0.12).add(jitter(0.05)).add(0, 0.05, 0),
                        10 + rnd.nextInt(6), 0.055f * scale, FOAM, PALE, 0.012f, 0.96f);
            }
            if (age % 4 == 0) {
                sound(nose, SoundEvents.WATER_AMBIENT, 0.45f, 1.2f);
            }

            // exit() only reaches 1 once age passes exitEnd, so the landing runs once, then the
            // landed flag holds it.
            if (e >= 1f && !landed) {                                  // the jet reaches home
                landed = true;
                sound(homeMark, SoundEvents.GENERIC_SPLASH, 0.8f, 1.2f);
                sound(homeMark, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.9f);
                for (int i = 0; i < 14; i++) {
                    double ang = i * (Math.PI * 2 / 14);
                    Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    mote(homeMark.add(out.scale(0.4)).add(0, 0.1, 0),
                            out.scale(0.14).add(0, 0.1, 0), 14 + rnd.nextInt(8),
                            0.06f * scale, FOAM, PALE, 0.022f, 0.95f);
                }
                for (int i = 0; i < 10; i++) {
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    throwDrop(homeMark.add(out.scale(0.35)).add(0, 0.15, 0),
                            out.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.28, 0));
                }
            }
            if (landed && age % 5 == 0) {
                sound(homeMark, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f,
                        0.9f + rnd.nextFloat() * 0.4f);
            }
        }

        advanceDrops();
        // Only the crown is spared decay on the hit tick. splashDown starts fading at once.
        if (!justHit) {
            crown *= 0.86f;
        }
        splashDown *= 0.93f;
    }

    private void throwDrop(Vec3 at, Vec3 vel) {
        // New drops are dropped silently once the cap is reached. They are not queued, and no
        // older drop is replaced.
        if (drops.size() >= DROP_MAX) return;
        Drop d = new Drop();
        d.pos = at; d.prev = at; d.vel = vel;
        d.len = (float) (0.45 + rnd.nextDouble() * 0.55);
        d.girth = 0.08f + rnd.nextFloat() * 0.06f;
        d.life = 16 + rnd.nextInt(10);
        drops.add(d);
    }

    /** Ballistic droplets: gravity and drag, kept above the floor, removed when their life runs out. */
    private void advanceDrops() {
        var it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // The previous position is kept so rendering can interpolate between sim ticks.
            d.prev = d.pos;
            // Per tick: 0.03 of gravity first, then 1.5% drag on the whole velocity.
            d.vel = d.vel.add(0, -0.03, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // This clamps only the position. A drop on the floor keeps its downward velocity and
            // stays pinned until its life runs out.
            if (d.pos.y < floorY + 0.05) {                             // rest on the floor
                d.pos = new Vec3(d.pos.x, floorY + 0.05, d.pos.z);
            }
            // Age is counted before the check, so a drop with life 16 is removed after 16
            // advances.
            if (++d.age >= d.life) {
                it.remove();
            }
        }
    }

    /** Where the sheet is rooted — under the body, just over the floor. */
    private Vec3 sheetFoot() {
        AABB b = body();
        return new Vec3(b.getCenter().x, floorY + SHEET_LIFT, b.getCenter().z);
    }

    /** Sheet half-width, metres. */
    private double sheetWidth() { return Math.max(0.7, body().getXsize() * 0.85); }

    /** Head of the jet: from the loop centre to just above the home mark. */
    private Vec3 jetNose(float t) {
        // The jet ends above the floor by about half the loop radius, not on it.
        Vec3 home = homeMark.add(0, loopRadius() * 0.55, 0); // home, a little above the floor
        return anchor().lerp(home, exit(t));
    }

    /** Tail of the jet trails the nose by {@link #JET_LAG} of the run. */
    private Vec3 jetTail(float t) {
        Vec3 home = homeMark.add(0, loopRadius() * 0.55, 0);
        // The tail starts moving only after the nose has covered JET_LAG of the run. When the nose
        // is home, the tail is at 0.45, so the jet never fully closes.
        return anchor().lerp(home, Math.max(0f, exit(t) - (float) JET_LAG));
    }

    // ══════════════════════════════ rendering ══════════════════════════════

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 head = heading();

        // ── the spray sheet ─────────────────────────────────────────────────
        if (sheet > 0.03f) {
            if (t > flipEnd) {
                // after the flip the sheet runs under the jet
                Vec3 tail = jetTail(t);
                Vec3 run = jetNose(t).subtract(tail);
                // When the run is degenerate, for example at the start of the exit, the sheet
                // falls back to the heading.
                Vec3 along = run.lengthSqr() < 1.0e-6 ? head : flatten(run);
                drawSheet(buf, cam, left, up,
                        new Vec3(tail.x, floorY + SHEET_LIFT, tail.z), along, sheet);
            } else {
                drawSheet(buf, cam, left, up, sheetFoot(), head, sheet);
            }
        }

        // ── splash crown at the impact ──────────────────────────────────────
        if (crown > 0.03f) {
            drawCheck(buf, cam, left, up, head);
        }

        // ── THE LOOP — stays for a few ticks past the flip so it fades out ──
        if (t > hitEnd && t <= flipEnd + LOOP_HOLD) {
            drawLoop(buf, cam, left, up, head, t);
        }

        // ── JET HOME ───────────────────────────────────────────────────────
        if (t > flipEnd) {
            drawJet(buf, cam, left, up, t);
        }

        // ── water in flight (smoothed between sim ticks like every other FX) ──
        double pt = dying ? 1 : Math.max(0, Math.min(1, t - age));
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            // Remaining life from 1 down to near 0. It scales both the shard thickness and its
            // alpha.
            float left0 = 1f - d.age / (float) d.life;
            Vec3 along = d.vel.lengthSqr() > 1.0e-6 ? d.vel.normalize() : new Vec3(0, -1, 0);
            // girth is in metres, not multiplied by the fx scale
            FxGeometry.shard(buf, cam, at, at.add(along.scale(d.len)), d.girth * left0,
                    BLUE, FOAM, 0.66f * left0 * fade);
        }

        // ── landing ring at the home mark, spreading and thinning ──────────
        if (landed) {
            // The ring grows over LAND_TICKS, counted from exitEnd, the tick the jet lands.
            float since = smooth(clamp01((t - exitEnd) / (float) LAND_TICKS));
            float full = (float) Math.max(2.5, body().getXsize() * 2.2);   // final ring radius
            float r = 0.5f + (full - 0.5f) * since;             // 0.5 → full
            FxGeometry.ring(buf, cam, homeMark.x, homeMark.y + 0.06, homeMark.z, r, 0.28f,
                    FOAM, 0.62f * (1 - 0.6f * since) * fade, 26);
            for (int i = 0; i < LAND_SHARDS; i++) {
                double ang = i * (Math.PI * 2 / LAND_SHARDS);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 base = homeMark.add(out.scale(r)).add(0, 0.05, 0);
                Vec3 tip = base.add(out.scale(0.35)).add(0, 0.5, 0);
                FxGeometry.shard(buf, cam, base, tip, 0.09f, BLUE, FOAM,
                        0.72f * (1 - 0.55f * since) * fade);
            }
        }
    }

    /** Splash crown at the impact: stacked splash panels, a fan of arcing spray ribbons
     *  and a spreading ring on the ground. */
    private void drawCheck(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, Vec3 head) {
        // Opening is the inverse of the decaying crown, so the ribbons reach further and the ring
        // spreads as it fades.
        float open = 1f - crown;
        Vec3 side = lateral();
        double w = Math.max(0.6, targetBox.getXsize() * 0.9);
        double rise = Math.max(0.6, targetBox.getYsize() * 0.35);

        // three stacked panels rising from the impact point
        for (int i = 0; i < 3; i++) {
            float k0 = i / 3f, k1 = (i + 1) / 3f;
            double w0 = w * (1.0 - 0.2 * k0) * 0.5, w1 = w * (1.0 - 0.2 * k1) * 0.5;
            Vec3 lo = impactPoint.add(0, rise * k0, 0), hi = impactPoint.add(0, rise * k1, 0);
            int c0 = FxGeometry.lerpColor(WHITE, BLUE, k0), c1 = FxGeometry.lerpColor(WHITE, BLUE, k1);
            float a0 = (0.72f - 0.42f * k0) * crown * fade, a1 = (0.72f - 0.42f * k1) * crown * fade;
            FxGeometry.quadShaded(buf, cam,
                    lo.x - side.x * w0, lo.y, lo.z - side.z * w0, c0, a0,
                    lo.x + side.x * w0, lo.y, lo.z + side.z * w0, c0, a0,
                    hi.x + side.x * w1, hi.y, hi.z + side.z * w1, c1, a1,
                    hi.x - side.x * w1, hi.y, hi.z - side.z * w1, c1, a1);
        }

        // fan of spray arcs, falling under gravity and kept above the floor
        double len = Math.max(1.0, targetBox.getSize() * 1.2);
        for (int i = 0; i < FAN_SHEETS; i++) {
            // Spreads the FAN_SHEETS angles evenly from -FAN_SPAN to +FAN_SPAN. With 7 sheets, the
            // step is about 0.41 rad.
            double a = -FAN_SPAN + 2 * FAN_SPAN * i / (FAN_SHEETS - 1);
            Vec3 launch = new Vec3(0, Math.cos(a) * 0.8, 0).add(side.scale(Math.sin(a) * 0.55))
                    .add(head.scale(0.55)).normalize();
            Vec3[] pts = new Vec3[FAN_POINTS];
            for (int k = 0; k < FAN_POINTS; k++) {
                double u = k / (double) (FAN_POINTS - 1);
                Vec3 at = impactPoint.add(launch.scale(len * u * (0.35 + 0.65 * open)))
                        .subtract(0, u * u * len * 0.45, 0);
                pts[k] = at.y < floorY + 0.06 ? new Vec3(at.x, floorY + 0.06, at.z) : at;
            }
            FxGeometry.ribbon(buf, cam, left, up, pts, (float) (len * 0.16), (float) (len * 0.03),
                    WHITE, PALE, 0.78f * crown * fade, 0f);
        }

        Vec3 g = ground();
        FxGeometry.ring(buf, cam, g.x, g.y + 0.05, g.z, (0.9f + 4.2f * open) * scale, 0.36f * scale,
                PALE, 0.45f * crown * fade, 28);
    }

    /** The spray sheet along the heading: a shaded face from behind the foot out to the
     *  nose, with a bowed crest wall and ribbon across the nose. */
    private void drawSheet(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up,
                           Vec3 foot, Vec3 head, float amount) {
        Vec3 side = new Vec3(-head.z, 0, head.x);
        double nose = SHEET_REACH * amount;
        // The tail is negative, so the first panels sit behind the foot against the heading.
        double tail = -SHEET_TRAIL * amount;       // part of the sheet behind the foot
        double w = sheetWidth();

        for (int i = 0; i < SHEET_PANELS; i++) {   // face, tail → nose
            double f0 = tail + (nose - tail) * i / (double) SHEET_PANELS;
            double f1 = tail + (nose - tail) * (i + 1) / (double) SHEET_PANELS;
            // Width narrows to 65% at the nose. The 0.5 floor on the divisor keeps this bounded
            // while the reach is still tiny.
            double w0 = w * (1.0 - 0.35 * Math.max(0, f0 / Math.max(0.5, nose)));
            double w1 = w * (1.0 - 0.35 * Math.max(0, f1 / Math.max(0.5, nose)));
            float a0 = (float) (0.10 + 0.22 * Math.max(0, f0 / Math.max(0.5, nose))) * amount * fade;
            float a1 = (float) (0.10 + 0.22 * Math.max(0, f1 / Math.max(0.5, nose))) * amount * fade;
            Vec3 p0 = foot.add(head.scale(f0)), p1 = foot.add(head.scale(f1));
            FxGeometry.quadShaded(buf, cam,
                    p0.x - side.x * w0, p0.y, p0.z - side.z * w0, DEEP, a0,
                    p0.x + side.x * w0, p0.y, p0.z + side.z * w0, BLUE, a0,
                    p1.x + side.x * w1, p1.y, p1.z + side.z * w1, PALE, a1,
                    p1.x - side.x * w1, p1.y, p1.z - side.z * w1, PALE, a1);
        }

        // the crest: bowed back from the nose toward the edges
        Vec3[] crest = new Vec3[NOSE_POINTS];
        for (int i = 0; i < NOSE_POINTS; i++) {
            // Parameter across the width. k² bows the crest back by NOSE_BOW at both edges and not
            // at all in the middle.
            double k = i / (double) (NOSE_POINTS - 1) * 2 - 1;     // -1..1 across the width
            crest[i] = foot.add(head.scale(nose - k * k * NOSE_BOW)).add(side.scale(k * w));
        }
        for (int i = 0; i < NOSE_POINTS - 1; i++) {
            FxGeometry.wall(buf, cam, crest[i], crest[i + 1], LIP_HEIGHT * amount,
                    BLUE, FOAM, 0.40f * amount * fade, 0.10f * amount * fade);
        }
        FxGeometry.ribbon(buf, cam, left, up, crest, 0.34f * scale, 0.34f * scale,
                WHITE, FOAM, 0.70f * amount * fade, 0.50f * amount * fade);
    }

    /** The loop drawn so far: two ribbons, outward spray shards and a foam puff at the
     *  leading point. After the flip the trailing end catches up with the lead while
     *  everything fades, so the loop dissolves instead of popping. */
    private void drawLoop(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, Vec3 head, float t) {
        float k = flip(t);
        float r = loopRadius();
        Vec3 c = anchor();
        float hold = loopHold(t);                           // ALL of the loop FX fades together
        // Below this the loop is skipped entirely, because it is almost invisible.
        if (hold <= 0.02f) return;
        double lead = k * Math.PI * 2;
        // The trailing end only moves after the flip. During the flip hold is 1 and from is 0, so
        // the whole swept arc shows.
        double from = lead * (1.0 - hold) * 0.6;            // trailing end catches up as the hold runs out
        // Skips arcs shorter than 0.15 rad, which also covers the first frames of the flip, where
        // the points would nearly coincide.
        if (lead - from < 0.15) return;                     // nothing real left to draw

        Vec3[] pts = new Vec3[LOOP_POINTS];
        for (int i = 0; i < LOOP_POINTS; i++) {
            double s = from + (lead - from) * i / (double) (LOOP_POINTS - 1);
            pts[i] = onLoop(c, head, s, r);
        }
        float oldest = (float) Math.max(0, 1 - LOOP_TAIL); // dimmer at the old end
        // outer ribbon
        FxGeometry.ribbon(buf, cam, left, up, pts, 0.14f * scale, 0.46f * scale,
                DEEP, PALE, 0.18f * oldest * hold * fade, 0.55f * hold * fade);
        // bright inner ribbon
        FxGeometry.ribbon(buf, cam, left, up, pts, 0.05f * scale, 0.16f * scale,
                PALE, WHITE, 0.28f * oldest * hold * fade, 0.85f * hold * fade);
        // spray shards pointing away from the centre
        for (int i = 1; i < LOOP_POINTS; i += 3) {
            Vec3 on = pts[i];
            Vec3 out = on.subtract(c).normalize();
            FxGeometry.shard(buf, cam, on, on.add(out.scale(r * 0.3)), r * 0.07f, BLUE, FOAM, 0.6f * hold * fade);
        }
        // foam at the leading point
        Vec3 headPt = pts[LOOP_POINTS - 1];
        FxGeometry.puff(buf, cam, left, up, headPt.x, headPt.y, headPt.z,
                0.55f * scale, WHITE, PALE, 0.55f * hold * fade, 12);
    }

    /** The jet home: a flat wedge from tail to nose in {@link #JET_SLICES} widening slices,
     *  a lit core, a foamed nose with spray teeth, a ring on the floor and a disc at the
     *  nose. The tail lags the nose, so the jet grows on the way and shrinks once home. */
    private void drawJet(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 nose = jetNose(t);
        Vec3 tail = jetTail(t);
        Vec3 run = nose.subtract(tail);
        // Skipped until the nose is more than 0.2 m from the tail, so the normalize below stays
        // well defined.
        if (run.lengthSqr() < 0.04) return;
        Vec3 along = run.normalize();
        Vec3 side = lateral();
        float depth = (float) Math.max(0.2, body().getYsize() * 0.22);
        float half = depth * JET_FLATNESS;          // wide and flat, not a tube

        for (int i = 0; i < JET_SLICES; i++) {
            float f0 = i / (float) JET_SLICES, f1 = (i + 1) / (float) JET_SLICES;
            Vec3 a = tail.lerp(nose, f0), b = tail.lerp(nose, f1);
            // Slices widen and brighten from 35% at the tail to full at the nose.
            float w0 = half * (0.35f + 0.65f * f0), w1 = half * (0.35f + 0.65f * f1);
            float d0 = depth * (0.35f + 0.65f * f0), d1 = depth * (0.35f + 0.65f * f1);
            float al0 = (0.12f + 0.34f * f0) * fade, al1 = (0.12f + 0.34f * f1) * fade;
            int c0 = FxGeometry.lerpColor(DEEP, PALE, f0), c1 = FxGeometry.lerpColor(DEEP, PALE, f1);

            // top + bottom faces
            jetFace(buf, cam, a, b, side, w0, w1, d0, d1, 1, c0, c1, al0, al1);
            jetFace(buf, cam, a, b, side, w0, w1, d0, d1, -1, c0, c1, al0, al1);
            // side strips
            jetSide(buf, cam, a, b, side, w0, w1, d0, d1, 1, c0, c1, al0 * 0.8f, al1 * 0.8f);
            jetSide(buf, cam, a, b, side, w0, w1, d0, d1, -1, c0, c1, al0 * 0.8f, al1 * 0.8f);
        }
        // lit core through the middle so it never reads hollow
        FxGeometry.cylinder(buf, cam, tail, nose, depth * 0.25f, depth * 0.45f, 8,
                PALE, WHITE, 0.30f * fade, 0.60f * fade);

        // foam at the nose and a glow along the run
        FxGeometry.puff(buf, cam, left, up, nose.x, nose.y, nose.z, half * 0.45f, WHITE, FOAM, 0.45f * fade, 12);
        FxGeometry.segment(buf, cam, left, up, tail, nose, half * 0.5f, FOAM, 0.22f * fade);

        // spray teeth off the nose, fanned around it and pointing ahead
        for (int i = 0; i < JET_TEETH; i++) {
            // Teeth fan from -0.9 to +0.9 rad around the nose's vertical, so they stay in the
            // upper half.
            double a = -0.9 + 1.8 * i / (double) (JET_TEETH - 1);
            Vec3 out = side.scale(Math.sin(a) * half * 0.9).add(0, Math.cos(a) * depth * 0.9, 0);
            Vec3 base = nose.add(out);
            Vec3 tip = base.add(along.scale(half * 0.7)).add(out.scale(0.25));
            FxGeometry.shard(buf, cam, base, tip, depth * 0.18f, PALE, WHITE, 0.75f * fade);
        }
        // ring on the floor under the nose, and a disc facing along the run
        Vec3 under = new Vec3(nose.x, floorY + 0.05, nose.z);
        FxGeometry.ring(buf, cam, under.x, under.y, under.z, half * 1.6f, 0.22f * scale, PALE, 0.35f * fade, 20);
        FxGeometry.disc(buf, cam, nose, along, half * 0.9f, 14, WHITE, PALE, 0.45f * fade, 0f);
    }

    /** One flat face of the jet wedge: {@code up} = ±1. */
    private static void jetFace(VertexConsumer buf, Vec3 cam, Vec3 a, Vec3 b, Vec3 side,
                                float w0, float w1, float d0, float d1, int up,
                                int c0, int c1, float a0, float a1) {
        Vec3 pa = a.add(0, d0 * up, 0), pb = b.add(0, d1 * up, 0);
        FxGeometry.quadShaded(buf, cam, pa.x - side.x * w0, pa.y, pa.z - side.z * w0, c0, a0,
                pa.x + side.x * w0, pa.y, pa.z + side.z * w0, c0, a0,
                pb.x + side.x * w1, pb.y, pb.z + side.z * w1, c1, a1,
                pb.x - side.x * w1, pb.y, pb.z - side.z * w1, c1, a1);
    }

    /** One vertical side strip of the jet wedge: {@code out} = ±1. */
    private static void jetSide(VertexConsumer buf, Vec3 cam, Vec3 a, Vec3 b, Vec3 side,
                                float w0, float w1, float d0, float d1, int out,
                                int c0, int c1, float a0, float a1) {
        Vec3 pa = a.add(side.scale(w0 * out)), pb = b.add(side.scale(w1 * out));
        FxGeometry.quadShaded(buf, cam, pa.x, pa.y - d0, pa.z, c0, a0,
                pa.x, pa.y + d0, pa.z, c0, a0,
                pb.x, pb.y + d1, pb.z, c1, a1,
                pb.x, pb.y - d1, pb.z, c1, a1);
    }

    /** Dark wet splash under the target, spreading as it fades. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Skipped while dying, and once the veil is faint.
        if (splashDown <= 0.03f || dying) return;
        Vec3 g = ground();
        float r = (float) Math.max(1.0, targetBox.getXsize() * 1.1);
        FxGeometry.disc(fog, cam, new Vec3(g.x, floorY + 0.02, g.z), new Vec3(0, 1, 0),
                r * (0.8f + 0.5f * (1 - splashDown)), 18,
                WET, WET, 0.30f * splashDown * fade, 0);
    }
}
