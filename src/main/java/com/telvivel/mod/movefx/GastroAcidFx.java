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
 * GASTRO ACID — the caster heaves up bile that floods across the ground to
 * the target, then a sigil appears on the target's chest and the acid eats
 * it away stroke by stroke, leaving a dark socket behind.
 */
final class GastroAcidFx extends AbstractMoveFx {

    // bile / acid tints (ARGB)
    private static final int BILE = 0xFFB9C42A;          // bright spit
    private static final int BILE_DEEP = 0xFF5A6412;     // pool body
    private static final int BILE_SPENT = 0xFF3B3E22;    // pool rim when eaten out
    private static final int BILE_WET = 0xFFE8F77A;      // fresh wet stripe
    private static final int EAT_WHITE = 0xFFF6FFD2;     // the eating edge
    private static final int SIGIL_GOLD = 0xFFFFD07A;    // sigil ink
    private static final int SOCKET = 0xFF14100A;        // dissolved chest hole

    // ---- timeline. 48 reference ticks, scaled to the move's duration ----
    private static final int SPEC_TICKS = 48;
    private static final int HEAVE_END = 16;      // vomiting: neck swells travel up
    private static final int LAND_TICK = 22;      // the pool seats itself
    private static final int SPREAD_END = 28;
    private static final int SIGIL_OPEN = 28;     // sigil appears
    private static final int ACID_REACHES = 30;   // the bite lands
    private static final int SIGIL_GONE = 40;     // fully eaten, hole notches
    private static final int STROKES = 9;
    private static final float STROKE_STAGGER = 0.85f; // spec ticks between starts
    private static final float EAT_TICKS = 3.2f;       // spec ticks to eat one
    private static final int RUNS = 7;
    private static final int LOBES = 5;
    private static final int MAX_DRIPS = 22;
    private static final int NECK_SEGMENTS = 5;
    private static final int FLOOD_PANELS = 12;
    private static final double FLOOD_SPEED = 0.6; // minimum blocks per tick

    /**
     * One airborne acid droplet; position and velocity are in world units per tick, thick is the
     * streak's head radius.
     */
    private static final class Drip {
        Vec3 pos;
        Vec3 vel;
        float thick;
    }

    private final List<Drip> drips = new ArrayList<>();

    // flow directions / spread weights (stable per cast)
    private final double[] runAngle = new double[RUNS];   // around the aim
    private final double[] runReach = new double[RUNS];
    private final double[] lobeAngle = new double[LOBES];
    private final double[] lobeSpread = new double[LOBES];

    // ---- live state ----
    private Vec3 slugPos;        // the gathering thrown-up slug (heave), then its vanguard (flood)
    private Vec3 splatOffset;    // where the pool seated itself, relative to current body
    private float heave;         // slug swell 0→1
    private float spread;        // pool radius factor 0→1
    private float sigilLight;    // sigil brightness
    private float socket;        // how open the dissolved hole is
    private boolean landed;
    private boolean struck;
    private float lastTick;
    private int eatenStarted;    // glyph strokes whose acid-eat has spawned its burst FX

    GastroAcidFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        slugPos = source;
        for (int i = 0; i < RUNS; i++) {
            // evenly fanned around the aim with a little jitter
            runAngle[i] = -0.9 + (1.8 * (i / (double) (RUNS - 1))) + (rnd.nextDouble() - 0.5) * 0.18;
            runReach[i] = 0.55 + rnd.nextDouble() * 0.45;
        }
        for (int i = 0; i < LOBES; i++) {
            lobeAngle[i] = rnd.nextDouble() * Math.PI * 2;
            lobeSpread[i] = 0.35 + rnd.nextDouble() * 0.65;
        }
    }

    // =================== timing ===================

    private int beat(int specTick) { return Math.round(specTick * duration / (float) SPEC_TICKS); }

    /**
     * Unrounded counterpart of beat() for render-time comparisons against the partial tick t.
     */
    private float beatF(int specTick) { return specTick * duration / (float) SPEC_TICKS; }

    /**
     * Floored at 0.8 so small or zero-size targets still get a readable neck, pool and sigil.
     */
    private double bodySize() { return Math.max(0.8, targetBox.getSize()); }

    private double floorY() { return targetBox.minY; }

    // =================== geometry ===================

    /** Neck points: a straight line from a root behind and below the mouth up to the mouth. */
    private Vec3[] neckPoints() {
        Vec3 mouth = source;
        Vec3 root = mouth.subtract(dir.scale(bodySize() * 0.42))
                .subtract(0, bodySize() * 0.30, 0); // pulled back and down
        Vec3[] pts = new Vec3[NECK_SEGMENTS + 1];
        for (int i = 0; i <= NECK_SEGMENTS; i++) {
            pts[i] = root.add(mouth.subtract(root).scale(i / (double) NECK_SEGMENTS));
        }
        return pts;
    }

    /** Heave bulge: a swell travels from the root up to the mouth. */
    private float neckRadius(int i, float t) {
        // Bulge i peaks at spec tick 2 + 3i, matching the pop sounds in onTick, so the last
        // segment peaks at 17, just past HEAVE_END.
        float peak = beatF(2 + i * 3);                       // bulge i is born later toward the mouth
        float span = Math.max(0.6f, beatF(3) * 1.25f);
        float d = Math.abs(t - peak) / span;
        // Parabolic falloff: full swell at the peak, zero once the distance reaches one span.
        float s = d >= 1 ? 0 : 1 - d * d;
        return (float) (bodySize() * (0.06 + 0.16 * s));
    }

    private Vec3 pourFoot() { // where the spit lands in front of the player
        return new Vec3(source.x + dir.x * 0.25, floorY() + 0.02, source.z + dir.z * 0.25);
    }

    private Vec3 floodAim() {
        return new Vec3(impactPoint.x, floorY() + 0.02, impactPoint.z);
    }

    /** Flood progress 0→1: the puddle starts in front of the player and flows to the victim. */
    private float floodFraction(float t) {
        float from = beatF(HEAVE_END);
        // Span is at least one tick so a very short duration, where both beats round together,
        // cannot divide by zero.
        float span = Math.max(1f, beatF(LAND_TICK) - from);
        // Distance is floored at 0.5 so the division below never blows up when caster and target
        // stand on the same spot.
        double dist = Math.max(0.5, floodAim().subtract(pourFoot()).length());
        double perTick = Math.max(FLOOD_SPEED, dist / span);
        // The front moves at least FLOOD_SPEED blocks per tick, so on a long throw it arrives
        // after LAND_TICK and the fraction snaps to 1 when the landing branch takes over; on short
        // throws it reaches the aim exactly at LAND_TICK.
        return (float) Math.min(1.0, Math.max(0, t - from) * perTick / dist);
    }

    private Vec3 floodFront(float t) {
        Vec3 a = pourFoot();
        return a.add(floodAim().subtract(a).scale(floodFraction(t)));
    }

    /** Flood front arc on the ground: a bowed sheet bulging forward along the aim. */
    private Vec3[] floodArc(float t) {
        Vec3 front = floodFront(t);
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // When the aim is vertical the cross product vanishes, so a fixed x axis keeps the arc
        // from normalising a zero vector.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        double half = bodySize() * (0.35 + 0.55 * floodFraction(t));
        Vec3[] pts = new Vec3[FLOOD_PANELS + 1];
        for (int i = 0; i <= FLOOD_PANELS; i++) {
            double f = (i / (double) FLOOD_PANELS) * 2 - 1;  // -1..1 across the lip
            double bow = (1 - f * f) * half * 0.45;          // center sits ahead of the wings
            Vec3 p = front.add(side.scale(f * half)).add(dir.scale(bow));
            pts[i] = new Vec3(p.x, floorY() + 0.02, p.z);
        }
        return pts;
    }

    /** Sigil anchor: a little above the target's center. */
    private Vec3 chest() { return targetCenter.add(0, targetBox.getYsize() * 0.12, 0); }

    private Vec3 chestFront() {
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        return chest().subtract(dir.scale(half + 0.12));
    }

    /** The render's resolved camera-facing wall point (chest offset toward the camera). */
    private Vec3 sigilAt(Vec3 cam) {
        Vec3 c = chest();
        Vec3 toCam = cam.subtract(c);
        // Camera inside the chest point: fall back to the chest itself instead of normalising a
        // zero vector.
        if (toCam.lengthSqr() < 1e-6) return c;
        toCam = toCam.normalize();
        double standoff = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 + 0.18;
        return c.add(toCam.scale(standoff));
    }

    /** Orthonormal u/v spanning the sigil plane whose normal is {@code axis}. */
    private static Vec3[] planeFrame(Vec3 axis) {
        // A zero axis would make cross products degenerate; +z is used instead.
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : axis.normalize();
        // The reference axis switches to x when the normal is nearly vertical so the cross product
        // stays well conditioned.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /** The spit stands where the pool seated itself (stable even if the target moves). */
    private Vec3 splat() { return splatOffset == null ? impactPoint : targetCenter.add(splatOffset); }

    /**
     * Clamped to 0.35..1.4 before scaling, so very small or very large bodies keep a usable sigil
     * size.
     */
    private double sigilRadius() { return Math.max(0.35, Math.min(1.4, bodySize() * 0.30)) * scale; }

    /** The hexagon's six corners on the sigil plane. */
    private static Vec3[] sigilCorners(Vec3 at, Vec3[] f, double r) {
        Vec3[] corner = new Vec3[6];
        for (int k = 0; k < 6; k++) {
            double a = Math.PI / 6 + (Math.PI / 3) * k;
            corner[k] = at.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
        }
        return corner;
    }

    /** Stroke endpoints: hexagon sides first, then the three chords through the center. */
    private static Vec3[] strokeEndsOf(int k, Vec3[] corner) {
        // Strokes 0..5 are hexagon sides, wrapping from corner 5 back to 0; 6..8 join opposite
        // corners d and d+3. The render loops must keep this same indexing so eaten(k) lines up.
        if (k < 6) return new Vec3[]{corner[k], corner[(k + 1) % 6]};
        int d = k - 6;
        return new Vec3[]{corner[d], corner[d + 3]};
    }

    private Vec3 lobeCenter(int i) {
        double reach = lobeSpread[i] * spread * bodySize() * 0.34;
        return splat().add(aroundAim(lobeAngle[i]).scale(reach)).add(dir.scale(0.04));
    }

    /** Nearest settled lobe to a world point (the bile strand's anchor). */
    private Vec3 nearestLobe(Vec3 to) {
        Vec3 best = splat();
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < LOBES; i++) {
            Vec3 c = lobeCenter(i);
            double d = c.distanceToSqr(to);
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    /** 0 untouched → 1 eaten, for glyph stroke idx at tick t. */
    private float eaten(int i, float t) {
        // Stroke i starts STROKE_STAGGER spec ticks after stroke i-1; with duration 48 the last
        // stroke (i=8) starts at 30 + 6.8 = 36.8 and is fully eaten at 40, exactly SIGIL_GONE.
        float start = beatF(ACID_REACHES) + i * STROKE_STAGGER * (duration / (float) SPEC_TICKS);
        float f = (t - start) / (EAT_TICKS * (duration / (float) SPEC_TICKS));
        return f < 0 ? 0 : Math.min(1, f);
    }

    private void addDrip(Vec3 at, Vec3 vel, float thick) {
        // Capped at MAX_DRIPS; further drips are silently dropped rather than replacing old ones.
        if (drips.size() >= MAX_DRIPS) return;
        Drip d = new Drip();
        d.pos = at;
        d.vel = vel;
        d.thick = thick;
        drips.add(d);
    }

    // =================== simulation ===================

    @Override
    protected void onTick() {
        // Drips advance before lastTick is updated so render extrapolation measures from the
        // positions just computed.
        advanceDrips();
        lastTick = age;

        if (age <= beat(HEAVE_END)) {
            // Divisor floored at 1 so a zero HEAVE_END beat on tiny durations does not divide by
            // zero.
            heave = Math.min(1, age / (float) Math.max(1, beat(HEAVE_END)));
            Vec3[] neck = neckPoints();
            slugPos = neck[NECK_SEGMENTS];
            gatherSelf(0.5f + heave * 0.4f);
            if (age == 1) {
                sound(source, SoundEvents.PLAYER_BURP, 0.9f, 0.55f);
                sound(source, SoundEvents.SLIME_SQUISH, 0.7f, 0.6f);
            }
            for (int i = 0; i <= NECK_SEGMENTS; i++) {
                if (age == beat(2 + i * 3)) { // bulge pops travel with the swells
                    sound(neck[i], SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 0.6f + i * 0.09f);
                    sound(neck[i], SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.2f, 0.55f + i * 0.09f);
                }
            }
        } else if (age <= beat(LAND_TICK)) {
            // One-shot on the first tick after the heave; if HEAVE_END and LAND_TICK share a beat
            // this branch is never entered and the pour sound is skipped.
            if (age == beat(HEAVE_END) + 1) {
                thrustSelf(0);
                sound(source, SoundEvents.PLAYER_BURP, 0.8f, 0.5f);
                sound(pourFoot(), SoundEvents.SLIME_BLOCK_FALL, 0.85f, 0.55f);
            }
            slugPos = floodFront(age);
            if (age % 2 == 0) {
                sound(slugPos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 0.7f);
                puff(slugPos.add(jitter(0.25)), jitter(0.012).add(0, 0.015, 0), 16, 0.22f, 0.025f, BILE_DEEP, 0.2f);
            }
        } else {
            if (!landed) {
                landed = true;
                // The landing point is stored relative to the target so the pool follows it if it
                // moves.
                splatOffset = impactPoint.subtract(targetCenter);
                slugPos = impactPoint;
                sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1f, 0.6f);
                sound(impactPoint, SoundEvents.SLIME_BLOCK_FALL, 0.9f, 0.5f);
                sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.7f, 1.5f);
                traumaNear(0.12f, 18);
                for (int i = 0; i < 16; i++) { // spatter
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                            .add(jitter(0.4)).normalize();
                    addDrip(impactPoint.add(out.scale(0.15)), out.scale(0.05 + rnd.nextDouble() * 0.07).add(0, 0.03, 0),
                            0.045f);
                }
                for (int i = 0; i < 8; i++) { // the steam off a fresh puddle
                    puff(impactPoint.add(jitter(0.3)), jitter(0.03).add(0, 0.02, 0),
                            24 + rnd.nextInt(10), 0.3f, 0.035f, BILE_DEEP, 0.26f);
                }
            }
            if (age <= beat(SPREAD_END)) {
                // Divisor floored at 1 for durations where the land and spread beats round
                // together.
                spread = (age - beat(LAND_TICK)) / (float) Math.max(1, beat(SPREAD_END) - beat(LAND_TICK));
                if (age % 2 == 0) {
                    sound(impactPoint, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f, 1.4f + spread * 0.4f);
                    mote(onTargetBody(), jitter(0.03).add(0, 0.02, 0), 10, 0.045f, BILE_WET, BILE, -0.004f, 0.95f);
                }
            } else {
                spread = 1;
            }
            if (age == beat(SIGIL_OPEN)) {
                sigilLight = 1;
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.5f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.7f);
            }
            // struck guards the hit so it fires at most once even if the same beat is seen again.
            if (age == beat(ACID_REACHES) && !struck) {
                struck = true;
                strikeTarget(0.4f, React.WOOZY);
                sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.6f);
                sound(targetCenter, SoundEvents.LAVA_POP, 0.5f, 0.7f);
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.55f);
            }
            if (age > beat(ACID_REACHES) && age <= beat(SIGIL_GONE)) {
                // Decays 3% per tick but never below 0.25, so the sigil stays visible until
                // SIGIL_GONE zeroes it.
                sigilLight = Math.max(0.25f, sigilLight * 0.97f);
                int started = 0;
                // eaten() is monotonic in time and strokes start in index order, so this count
                // equals how many strokes have begun eating.
                for (int k = 0; k < STROKES; k++) if (eaten(k, age) > 0) started++;
                // eatenStarted only grows, so each stroke vents its burst once even when several
                // strokes start on the same tick; a tick that starts two strokes loops twice.
                while (eatenStarted < started) { // each newly-eaten glyph-end vents its acid burst ONCE
                    for (int p = 0; p < 2; p++) {
                        puff(chestFront().add(jitter(0.22)), jitter(0.02).add(0, 0.025, 0),
                                20 + rnd.nextInt(8), 0.22f, 0.03f, BILE_DEEP, 0.28f);
                    }
                    eatenStarted++;
                }
                if (age % 2 == 0) {
                    sound(targetCenter, SoundEvents.LAVA_POP, 0.22f, 1.5f + rnd.nextFloat() * 0.4f);
                    mote(chestFront().add(jitter(0.2)), jitter(0.02).add(0, 0.03, 0),
                            9, 0.04f, EAT_WHITE, BILE, -0.003f, 0.94f);
                }
                if (age % 3 == 0) {
                    puff(chestFront().add(jitter(0.25)), new Vec3(0, 0.03, 0),
                            18, 0.2f, 0.025f, BILE_DEEP, 0.2f);
                }
            }
            if (age == beat(SIGIL_GONE)) {
                socket = 1;
                sigilLight = 0;
                sound(targetCenter, SoundEvents.GLASS_BREAK, 0.55f, 0.55f); // the notch
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_BREAK, 0.45f, 0.6f);
            }
            if (age > beat(SIGIL_GONE)) {
                // Keeps at least 35% open so the hole lingers until the effect ends.
                socket = Math.max(0.35f, socket * 0.96f);
                if (age % 4 == 0) { // acid drips from the belly after
                    Vec3 belly = new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.18, targetCenter.z)
                            .subtract(dir.scale(Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.45))
                            .add(jitter(0.2));
                    addDrip(belly, new Vec3(0, -0.03, 0), 0.04f);
                    sound(belly, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.9f);
                }
            }
        }
    }

    private void advanceDrips() {
        Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            Drip d = it.next();
            d.vel = d.vel.add(0, -0.016, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // Drips are removed once they reach just above the floor, with a landing sound;
            // nothing bounces.
            if (d.pos.y <= floorY() + 0.03) {
                sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f, 1.3f);
                it.remove();
            }
        }
    }

    // =================== render ===================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Acid runs trickling down from the splat: one wet-to-deep ribbon per run.
        if (landed && splatOffset != null) {
            for (int i = 0; i < RUNS; i++) {
                Vec3[] path = runPath(i, t);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.09f * scale, 0.02f * scale,
                        BILE_WET, BILE_DEEP, 0.26f * runFade(t) * fade, 0f);
            }
        }

        // The sigil on their chest, drawn on a plane facing the camera so it
        // never reads edge-on.
        if (age >= beat(SIGIL_OPEN) && sigilLight > 0.02f) {
            Vec3 at = sigilAt(cam);
            Vec3 axis = cam.subtract(at);
            Vec3[] f = planeFrame(axis);
            double r = sigilRadius();
            Vec3[] corner = sigilCorners(at, f, r);
            float w = (float) (r * 0.10);
            for (int k = 0; k < 6; k++) { // hexagon sides
                // Sides use indices 0..5 and chords 6..8, matching strokeEndsOf.
                stroke(buffer, cam, corner[k], corner[(k + 1) % 6], eaten(k, t), w, sigilLight);
            }
            for (int k = 0; k < 3; k++) { // the three chords through the center
                stroke(buffer, cam, corner[k], corner[k + 3], eaten(6 + k, t), w * 0.8f, sigilLight);
            }
            float left = 0;
            // left is the average uneaten fraction: 1 before any bite, 0 when all strokes are
            // gone.
            for (int k = 0; k < STROKES; k++) left += 1 - eaten(k, t);
            left /= STROKES;
            // a glow behind the glyphs that dims as strokes are eaten
            FxGeometry.sphereBand(buffer, cam, at, axis, (float) (r * 0.55), -1.2f, 1.2f, 2, 10,
                    SIGIL_GOLD, SIGIL_GOLD, 0.16f * left * sigilLight * fade, 0.05f * left * sigilLight * fade);
        }

        // The socket: a dark ring and disc where the sigil was.
        if (socket > 0.02f && age >= beat(SIGIL_GONE)) {
            Vec3 at = sigilAt(cam);
            Vec3 axis = cam.subtract(at);
            double r = sigilRadius();
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    (float) (r * 0.9), (float) (r * 0.1), BILE_SPENT, 0.22f * socket * fade, 18);
            FxGeometry.disc(buffer, cam, at, axis, (float) (r * 0.7), 14,
                    SOCKET, BILE_SPENT, 0.10f * socket * fade, 0.02f * socket * fade);
        }
    }

    private void stroke(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float eat, float width, float light) {
        // A stroke that is almost gone is skipped entirely rather than drawn as a sliver.
        if (eat >= 0.99f) return;
        // the acid eats the stroke from b back toward a
        Vec3 end = a.add(b.subtract(a).scale(1 - eat));
        Vec3 mid = a.add(end.subtract(a).scale(0.5));
        FxGeometry.cylinder(buffer, cam, a, mid, width, width, 6,
                SIGIL_GOLD, SIGIL_GOLD, 0.7f * light * fade, 0.7f * light * fade);
        FxGeometry.cylinder(buffer, cam, mid, end, width, width * 1.25f, 6,
                SIGIL_GOLD, eat > 0.01f ? EAT_WHITE : SIGIL_GOLD, 0.7f * light * fade, 0.85f * light * fade);
        if (eat > 0.01f) {
            FxGeometry.sphereBand(buffer, cam, end, new Vec3(0, 1, 0), width * 2.2f, -1.57f, 1.57f,
                    2, 8, EAT_WHITE, BILE, 0.55f * light * fade, 0.35f * light * fade);
        }
    }

    private Vec3[] runPath(int i, float t) {
        // Between ticks the reach grows slightly with the partial tick, but never past runReach.
        double reach = runReach[i] * Math.min(1f, spread + (t - age) * 0.02f);
        double drop = targetBox.getYsize() * 0.55 * reach;
        Vec3 side = aroundAim(runAngle[i]);
        Vec3[] pts = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            double s = k / 3.0;
            double lat = Math.sqrt(s) * 0.32 * bodySize(); // spreads sideways quickly, then sags down
            double y = splat().y - drop * s;
            double floor = floorY() + 0.06;
            Vec3 p = splat().add(side.scale(lat * 0.5)).add(dir.scale(-0.04 * s));
            // Points are clamped to just above the floor so runs never sink into the ground on
            // short targets.
            pts[k] = new Vec3(p.x, Math.max(floor, y), p.z);
        }
        return pts;
    }

    private float runFade(float t) {
        float gone = beatF(SIGIL_GONE);
        if (t <= gone) return 1;
        // After SIGIL_GONE the runs fade over 10 spec ticks, but not below 35% opacity.
        return Math.max(0.35f, 1 - (t - gone) / beatF(10));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The heaving neck: segments whose radii swell as each bulge passes.
        if (!landed && t <= beatF(HEAVE_END) + 1) {
            Vec3[] neck = neckPoints();
            for (int i = 0; i < NECK_SEGMENTS; i++) {
                FxGeometry.cylinder(fog, cam, neck[i], neck[i + 1],
                        neckRadius(i, t), neckRadius(i + 1, t), 9,
                        BILE_DEEP, BILE, 0.9f * fade, 0.9f * fade);
            }
        }
        // The pour: a ribbon from the mouth down to the ground in front.
        if (!landed && t > beatF(HEAVE_END)) {
            Vec3 m = source;
            Vec3 foot = pourFoot();
            Vec3 mid = m.add(foot.subtract(m).scale(0.55)).add(dir.scale(0.12));
            FxGeometry.ribbon(fog, cam, camLeft, camUp, new Vec3[]{m, mid, foot},
                    (float) (bodySize() * 0.35), (float) (bodySize() * 0.22),
                    BILE_DEEP, BILE, 0.88f * fade, 0.8f * fade);
            // the flood: discs along the ground from the foot to the advancing
            // front, widening toward it
            Vec3 from = pourFoot();
            Vec3 front = floodFront(t);
            for (int k = 0; k <= 5; k++) {
                double f = k / 5.0;
                Vec3 p = from.add(front.subtract(from).scale(f));
                float rr = (float) (bodySize() * (0.22 + 0.30 * f));
                FxGeometry.disc(fog, cam, new Vec3(p.x, floorY() + 0.02, p.z),
                        new Vec3(0, 1, 0), rr, 10, BILE_DEEP, BILE_SPENT, 0.60f * fade, 0.10f * fade);
            }
            // the BOW: a sheet lip bulging ahead of the wings with a bright rim
            Vec3[] arc = floodArc(t);
            float sheet = (float) (bodySize() * 0.16);
            float lip = (float) (bodySize() * 0.10);
            for (int i = 0; i < arc.length - 1; i++) {
                FxGeometry.wall(fog, cam, arc[i], arc[i + 1], sheet,
                        BILE_DEEP, BILE, 0.84f * fade, 0.28f * fade);
                FxGeometry.cylinder(fog, cam, arc[i], arc[i + 1], lip, lip, 5,
                        BILE, BILE_DEEP, 0.9f * fade, 0.9f * fade);
            }
        }
        // A bile strand reaching from the nearest lobe to the sigil.
        if (landed && splatOffset != null && t >= beatF(SPREAD_END) && t <= beatF(SIGIL_GONE) + beatF(4)) {
            // Max(1, ...) avoids dividing by zero when SPREAD_END and ACID_REACHES map to the same
            // time.
            float f = Math.min(1, (t - beatF(SPREAD_END)) / Math.max(1f, beatF(ACID_REACHES) - beatF(SPREAD_END)));
            Vec3 mark = sigilAt(cam);
            Vec3 from = nearestLobe(mark);
            Vec3 to = from.add(mark.subtract(from).scale(f));
            FxGeometry.cylinder(fog, cam, from, to, (float) (bodySize() * 0.10), 0.05f * scale, 7,
                    BILE_DEEP, BILE, 0.85f * fade, 0.85f * fade);
        }
        // The bite: a dark blob at each stroke's eating edge.
        if (landed && t >= beatF(ACID_REACHES) && t <= beatF(SIGIL_GONE)) {
            Vec3 at = sigilAt(cam);
            Vec3 axis = cam.subtract(at);
            Vec3[] fr = planeFrame(axis);
            double r = sigilRadius();
            Vec3[] corner = sigilCorners(at, fr, r);
            float w = (float) (r * 0.10);
            for (int k = 0; k < STROKES; k++) {
                float eat = eaten(k, t);
                // Skip strokes not yet bitten or already gone, matching stroke()'s cut-offs.
                if (eat <= 0.01f || eat >= 0.99f) continue;
                Vec3[] e = strokeEndsOf(k, corner);
                // Same eating-edge point stroke() computes, so the dark blob sits on the gold
                // stroke's end.
                Vec3 end = e[0].add(e[1].subtract(e[0]).scale(1 - eat));
                float ww = (k < 6 ? w : w * 0.8f) * 3.2f;
                FxGeometry.sphereBand(fog, cam, end, axis, ww, -1.57f, 1.57f, 2, 8,
                        BILE_DEEP, BILE_SPENT, 0.80f * fade, 0.80f * fade);
            }
        }
        // Pool lobes + floor runs: bright wet skins while they hold, cooling
        // to spent bile as the acid leaves them.
        if (landed && splatOffset != null) {
            for (int i = 0; i < LOBES; i++) {
                Vec3 c = lobeCenter(i);
                float lr = (float) (bodySize() * 0.16 * (0.5 + spread * 0.7));
                FxGeometry.sphereBand(fog, cam, c, dir, lr, -0.5f, 0.5f, 2, 9,
                        BILE_DEEP, runFade(t) > 0.6f ? BILE : BILE_SPENT, 0.78f * fade, 0.78f * fade);
            }
            for (int i = 0; i < RUNS; i++) {
                Vec3[] p = runPath(i, t);
                int wet = runFade(t) > 0.6f ? BILE_DEEP : BILE_SPENT;
                for (int k = 0; k < p.length - 1; k++) {
                    float w0 = (float) (0.055 * scale * (1 - k * 0.22));
                    float w1 = (float) (0.055 * scale * (1 - (k + 1) * 0.22));
                    FxGeometry.cylinder(fog, cam, p[k], p[k + 1], w0, w1, 6,
                            wet, wet, 0.8f * fade, 0.7f * fade);
                }
                FxGeometry.sphereBand(fog, cam, p[p.length - 1], new Vec3(0, 1, 0), 0.05f * scale,
                        -1.57f, 1.57f, 2, 8, wet, wet, 0.8f * fade, 0.8f * fade);
            }
        }
        // Drips: tapered streaks extrapolated between ticks.
        float ex = Math.max(0f, Math.min(12f, t - lastTick));
        for (Drip d : drips) {
            Vec3 head = d.pos.add(d.vel.scale(ex));
            // Extrapolated heads are clamped to the same floor height at which advanceDrips
            // removes drips.
            head = new Vec3(head.x, Math.max(floorY() + 0.03, head.y), head.z);
            Vec3 tail = head.subtract(d.vel.scale(1.6));
            FxGeometry.cylinder(fog, cam, tail, head, d.thick * 0.35f, d.thick, 6,
                    BILE_DEEP, BILE, 0.7f * fade, 0.85f * fade);
        }
        // The dissolved hole: a dark ball at the sigil spot.
        if (socket > 0.02f) {
            Vec3 at = sigilAt(cam);
            FxGeometry.sphereBand(fog, cam, at, cam.subtract(at), (float) (bodySize() * 0.18) * scale,
                    -0.8f, 0.8f, 2, 10, SOCKET, SOCKET, 0.55f * socket * fade, 0.35f * socket * fade);
        }
    }
}
