package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Giga Impact: the user winds up, charges along the aim, slams into the
 * target and slides to a stop.
 *
 * Timeline in nominal beats (rescaled to the actual duration by beat()):
 * windup 0-16, sonic boom at 23, impact 30, impact ends 42, slide ends 60.
 *
 *   1. WINDUP: strands, motes and shrinking rings draw in around him while
 *      he braces; halfway through, the floor under his feet cracks.
 *   2. CHARGE: he launches; a helix winds around his trailing wake and a
 *      sonic boom ring goes off at the halfway beat.
 *   3. IMPACT: the target is knocked down; a ground sheet, shock rings, a
 *      blast dome and spikes spread from the impact point.
 *   4. UNWIND: rings drift off behind him and skid ruts fade out while he
 *      slides to a stop.
 */
final class GigaImpactFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFDF2;
    private static final int GOLD = 0xFFFFD98A;
    private static final int ORANGE = 0xFFFF7A1E;
    private static final int EMBER = 0xFFC2440A;
    private static final int DUST = 0xFF6B5B46;
    private static final int SCORCH = 0xFF1B1512;

    // Nominal timeline on the 64-tick beat grid; beat() rescales.
    private static final int NOMINAL = 64;
    private static final int WINDUP_END = 16;
    private static final int HALFWAY = 23;
    private static final int IMPACT = 30;
    private static final int IMPACT_END = 42;
    private static final int SLIDE_END = 60;

    private static final float HALF_PI = 1.5707964F;

    private final Entity user;
    private final double groundY;
    private final double targetW;
    private final int windupEnd;
    private final int halfway;
    private final int impactAt;
    private final int impactEnd;
    private final int slideEnd;

    // Trailing wake of body centers: the spine of the helix.
    private final Deque<Vec3> wake = new ArrayDeque<>();
    // Contraction rings (thin rings that shrink inward).
    private final List<Contract> contracts = new ArrayList<>();
    // Floor fracture seams radiating under his feet.
    private final List<Seam> seams = new ArrayList<>();

    private static final class Contract {
        int born;
        float tilt;
    }

    private static final class Seam {
        Vec3 a;
        Vec3 b;
        Vec3 side;
        double half;
        int born;
    }

    private float wind;
    private float boom;
    private Vec3 boomAt;
    private float blast;
    private boolean cracked;
    private boolean sonic;
    private boolean landed;
    private boolean spent;

    GigaImpactFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.targetW = Math.max(1.0, targetBox.getSize());
        this.windupEnd = beat(WINDUP_END);
        // Each phase boundary is forced past the one before it, so on short durations the windup,
        // charge, impact and slide never collapse into each other. With duration 16, beat() gives
        // windup 4, halfway 6 and impact 8, so the floors give 7, 11, 19 and 27.
        this.halfway = Math.max(windupEnd + 3, beat(HALFWAY));
        this.impactAt = Math.max(halfway + 4, beat(IMPACT));
        this.impactEnd = Math.max(impactAt + 8, beat(IMPACT_END));
        this.slideEnd = Math.max(impactEnd + 8, beat(SLIDE_END));
    }

    /** Scale a nominal-64 beat onto the actual duration. */
    private int beat(int nominal) {
        // Rounds nominal * duration / 64 and clamps to at least 1, so a zero-length phase cannot
        // occur. For example beat(30) with duration 40 is round(18.75) = 19.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // Once the user is gone, a fixed box around the source stands in, so every body-relative
        // size and position still resolves.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private double bodyW() {
        return Math.max(1.0, body().getSize());
    }

    private Vec3 bodyPoint(AABB box) {
        return new Vec3(box.minX + rnd.nextDouble() * box.getXsize(),
                box.minY + rnd.nextDouble() * box.getYsize(),
                box.minZ + rnd.nextDouble() * box.getZsize());
    }

    /** His soles, not his render center: where grit and wakes belong. */
    private Vec3 feet() {
        AABB box = body();
        // The y value never sinks below the target's floor, so grit and seams stay on the ground
        // even while the body box dips under it.
        return new Vec3(box.getCenter().x, Math.max(groundY, box.minY) + 0.05, box.getCenter().z);
    }

    // ---- path helpers ----

    /** A helical strand wound around the trajectory spine. */
    private static Vec3[] windAround(Vec3[] spine, double phase, double turns, double radius) {
        int n = spine.length;
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference, clamped to one-sided at either end. A
            // degenerate spine falls back to +Z so normalize() never divides by zero.
            Vec3 tan = spine[Math.min(i + 1, n - 1)].subtract(spine[Math.max(i - 1, 0)]);
            if (tan.lengthSqr() < 1e-6) tan = new Vec3(0, 0, 1);
            tan = tan.normalize();
            Vec3 side = tan.cross(new Vec3(0, 1, 0));
            // When the tangent is vertical the cross product with up vanishes, so +X is used as
            // the side axis instead.
            if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
            side = side.normalize();
            Vec3 up = side.cross(tan).normalize();
            // The angle sweeps `turns` full turns across the whole spine. Math.max keeps a
            // one-point spine from dividing by zero.
            double a = phase + turns * Math.PI * 2.0 * i / Math.max(1, n - 1);
            out[i] = spine[i].add(side.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
        }
        return out;
    }

    /** Subdivide each spine segment into {@code per} linear steps. */
    private static Vec3[] densify(Vec3[] in, int per) {
        // With fewer than two points, or fewer than two steps per segment, the input array itself
        // is returned rather than a copy.
        if (in.length < 2 || per < 2) return in;
        int n = (in.length - 1) * per + 1;
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double f = (double) i / per;
            // Clamping the segment index makes the last point land exactly on the final input. f -
            // s is then 1 on the last segment, not 0 on a segment that does not exist.
            int s = Math.min((int) f, in.length - 2);
            out[i] = in[s].lerp(in[s + 1], f - s);
        }
        return out;
    }

    // ---- shared builders ----

    /** A spiral strand coiling in around his body. */
    private Vec3[] inflowStrand(int i, float t, Vec3 center) {
        Vec3[] pts = new Vec3[14];
        // At full wind the reach shrinks to 45% of its starting size, which draws the strands in
        // toward him.
        double reach = bodyW() * 3.4 * (1.0 - 0.55 * wind); // draws in as the windup builds
        for (int k = 0; k < 14; k++) {
            double s = k / 13.0;
            double r = bodyW() * 0.55 + reach * s;
            // The three strands are offset by a third of a turn each and spin with t.
            double a = t * 0.24 + i * (Math.PI * 2 / 3) + s * 5.4;
            double lift = bodyW() * 1.3 * s * s;
            pts[k] = center.add(Math.cos(a) * r, lift, Math.sin(a) * r);
        }
        return pts;
    }

    /** Cracks radiating out from his feet. */
    private void splitFloor() {
        Vec3 at = feet();
        for (int i = 0; i < 6; i++) {
            // There are six seams, about 60° apart, each with up to 0.4 rad of random scatter.
            double a = i * (Math.PI / 3) + rnd.nextDouble() * 0.4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Seam s = new Seam();
            s.a = new Vec3(at.x, groundY + 0.04, at.z).add(out.scale(bodyW() * 0.3));
            s.b = new Vec3(at.x, groundY + 0.04, at.z).add(out.scale(bodyW() * (1.0 + rnd.nextDouble() * 1.4)));
            // This is the horizontal perpendicular of the seam direction, and it sets the seam's
            // width.
            s.side = new Vec3(-out.z, 0, out.x);
            s.half = 0.12 + rnd.nextDouble() * 0.16;
            s.born = age;
            seams.add(s);
        }
    }

    @Override
    protected void onTick() {
        // The boom and blast intensities decay every tick from the moment they are set to 1, so
        // their draws fade out on their own.
        boom *= 0.85f;
        blast *= 0.87f;
        AABB box = body();
        Vec3 center = box.getCenter();
        // The wake only starts recording once the charge begins, which keeps the helix spine to
        // the path of the charge. At most 11 centers are kept, newest first.
        if (age >= windupEnd) {
            wake.addFirst(center);
            while (wake.size() > 11) wake.removeLast();
        }

        // The windup owns every tick up to and including windupEnd, and its early return keeps the
        // later phases from running.
        if (age <= windupEnd) {
            // 1. WINDUP. Everything flows inward; brace built.
            wind = (float) age / windupEnd;
            braceSelf(0.5f + 0.5f * wind);
            if (age == 1) {
                sound(center, SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 0.6f);
                sound(center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.5f);
                sound(center, SoundEvents.BEACON_ACTIVATE, 0.7f, 0.45f);
            }
            // A ring is added every other tick, up to 9 alive at once. Each one is dropped after 9
            // ticks, matching the 9-tick life that drawWindUp uses.
            if (age % 2 == 0 && contracts.size() < 9) {
                Contract c = new Contract();
                c.born = age;
                c.tilt = (float) (rnd.nextDouble() * Math.PI);
                contracts.add(c);
                sound(center, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.6f + wind * 1.2f);
            }
            // The cracked flag makes the floor split exactly once, at the windup's midpoint.
            if (!cracked && age >= windupEnd / 2) {
                cracked = true;
                splitFloor(); // the floor takes the compression before the hit
                sound(feet(), SoundEvents.GRAVEL_BREAK, 0.9f, 0.4f);
                sound(feet(), SoundEvents.STONE_BREAK, 0.9f, 0.35f);
                traumaNear(0.18f, 28.0);
            }
            // Motes drawn inward from all around him; they start closer and
            // move faster as the windup builds.
            for (int i = 0; i < 4; i++) {
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.5, rnd.nextDouble() - 0.5)
                        .normalize().scale(bodyW() * (2.6 - wind * 1.4));
                mote(center.add(out), out.normalize().scale(-(0.18 + wind * 0.14)),
                        9, 0.06f + 0.05f * wind, rnd.nextBoolean() ? WHITE : GOLD, ORANGE, 0f, 0.97f);
            }
            // Dust rising around his feet.
            if (age % 3 == 0) {
                puff(feet().add(jitter(bodyW() * 0.5)).add(0, 0.1, 0), jitter(0.03).add(0, 0.035, 0),
                        24 + rnd.nextInt(10), 0.3f, 0.045f, DUST, 0.26f);
            }
            contracts.removeIf(c -> age - c.born > 9);
            return;
        }

        if (age < impactAt) {
            // 2. CHARGE: he launches along the aim.
            wind = 1.0f;
            // This fires only on the first charge tick, because the windup branch handles
            // windupEnd itself.
            if (age == windupEnd + 1) {
                thrustSelf(0.0f); // launch begins
                sound(center, SoundEvents.ELYTRA_FLYING, 1.0f, 0.6f);
                sound(center, SoundEvents.PHANTOM_SWOOP, 1.0f, 0.55f);
                sound(center, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.5f);
                traumaNear(0.25f, 30.0);
            }
            if (age % 3 == 0) sound(center, SoundEvents.BREEZE_SHOOT, 0.45f, 0.45f + rnd.nextFloat() * 0.2f);
            // Warden sonic boom cracks the pressure front at half way.
            if (!sonic && age >= halfway) {
                sonic = true;
                boom = 1f;
                boomAt = center;
                sound(center, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.6f);
                sound(center, SoundEvents.BREEZE_DEFLECT, 0.9f, 0.5f);
                traumaNear(0.3f, 34.0);
                for (int i = 0; i < 24; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(center.add(out.scale(bodyW() * 0.7)),
                            out.scale(0.3 + rnd.nextDouble() * 0.3).subtract(dir.scale(0.18)),
                            12 + rnd.nextInt(8), 0.08f, WHITE, GOLD, 0.008f, 0.96f);
                }
            }
            // Sparks peel off his body and stream backward.
            Vec3 back = dir.scale(-1.0);
            for (int i = 0; i < 5; i++) {
                mote(bodyPoint(box), back.scale(0.16 + rnd.nextDouble() * 0.16).add(jitter(0.06)),
                        10 + rnd.nextInt(7), 0.08f, rnd.nextBoolean() ? GOLD : ORANGE, EMBER, 0.004f, 0.965f);
            }
            // Ground slipstream wash from the soles.
            if (age % 2 == 0) {
                puff(feet().add(jitter(0.4)), back.scale(0.08).add(0, 0.05, 0),
                        22 + rnd.nextInt(10), 0.36f, 0.05f, DUST, 0.28f);
            }
            return;
        }

        // The landed flag runs the one-shot impact burst on the first tick at or after impactAt.
        // The block below then runs every tick through impactEnd.
        if (!landed) {
            // 3. IMPACT.
            landed = true;
            blast = 1f;
            strikeTarget(1.7f, React.KNOCKDOWN); // knocks the target down
            traumaNear(0.9f, 48.0);
            // The two explosion layers at different pitches give a low boom and a sharp crack.
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.4f); // low boom
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.85f); // sharp crack
            sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.45f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.8f, 0.4f);
            for (int i = 0; i < 48; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(impactPoint.add(out.scale(targetW * 0.3)),
                        out.scale(0.3 + rnd.nextDouble() * 0.45).add(dir.scale(0.2)),
                        16 + rnd.nextInt(14), 0.1f, rnd.nextInt(3) == 0 ? WHITE : ORANGE, EMBER, 0.02f, 0.955f);
            }
            for (int i = 0; i < 14; i++) {
                puff(new Vec3(impactPoint.x, groundY + 0.3, impactPoint.z)
                        .add(jitter(targetW * 0.8)), jitter(0.06).add(0, 0.07, 0),
                        30 + rnd.nextInt(16), 0.5f, 0.07f, DUST, 0.34f);
            }
        }
        // The target is held pressed down every tick until impactEnd, and the early return
        // postpones the unwind.
        if (age <= impactEnd) {
            pressTarget(0.8f);
            if (age % 4 == 0) {
                sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.6f, 0.4f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(impactPoint.add(out.scale(targetW * 0.5)), out.scale(0.16).add(0, 0.1, 0),
                        12 + rnd.nextInt(8), 0.07f, GOLD, ORANGE, 0.02f, 0.96f);
            }
            return;
        }

        // The spent flag runs the unwind burst once, on the first tick after impactEnd.
        if (!spent) {
            // 4. UNWIND: effects go quiet; he slides.
            spent = true;
            swaySelf(3, 15f);
            recoilSelf(0.5f, 0.0f);
            sound(feet(), SoundEvents.GENERIC_BIG_FALL, 0.9f, 0.5f);
            sound(body().getCenter(), SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.5f);
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.5f);
        }
        // Ambient slide effects stop at slideEnd, and nothing is spawned after that point.
        if (age < slideEnd) {
            if (age % 2 == 0) {
                Vec3 back = dir.scale(-1.0);
                puff(feet().add(back.scale(0.4)).add(jitter(0.45)), back.scale(0.05).add(0, 0.045, 0),
                        28 + rnd.nextInt(14), 0.38f, 0.055f, DUST, 0.32f);
            }
            if (age % 3 == 0) {
                mote(bodyPoint(body()), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        14 + rnd.nextInt(8), 0.05f, EMBER, ORANGE, -0.003f, 0.96f);
            }
            if (age % 5 == 0) {
                sound(feet(), SoundEvents.GRAVEL_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.25f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order follows the phases. The seam glow comes last so it lies over the other
        // effects.
        drawWindUp(buffer, cam, camLeft, camUp, t);
        drawHelix(buffer, cam, camLeft, camUp, t);
        drawSonic(buffer, cam, camLeft, camUp, t);
        drawImpact(buffer, cam, camLeft, camUp, t);
        drawUnwind(buffer, cam, camLeft, camUp, t);
        drawSeamGlow(buffer, cam, t);
    }

    /** 1. Windup: inflow strands, contracting rings and the pressure knot. */
    private void drawWindUp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After windupEnd, or once dying, the windup draw stops. The check on k also skips the
        // first near-zero frame.
        if (t > windupEnd || dying) return;
        AABB box = body();
        Vec3 center = box.getCenter();
        float k = wind;
        if (k <= 0.02f) return;
        // Inflow strands, white fading to orange.
        for (int i = 0; i < 3; i++) {
            Vec3[] pts = inflowStrand(i, t, center);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.46f, 0.09f, WHITE, ORANGE, 0.75f * k * fade, 0.12f * fade);
        }
        // Contraction rings shrinking inward like a closing iris.
        for (Contract c : contracts) {
            // Ring life is normalised over 9 ticks, the same age at which onTick removes it. Each
            // ring shrinks from 1.9 to 0.55 body widths.
            float age01 = (t - c.born) / 9.0f;
            if (age01 < 0 || age01 > 1) continue;
            float rad = (float) (bodyW() * (1.9 - 1.35 * age01));
            Vec3 axis = aroundAim(c.tilt);
            FxGeometry.cylinder(buffer, cam, center.subtract(axis.scale(0.06)), center.add(axis.scale(0.06)),
                    rad, rad, 14, GOLD, WHITE, 0.5f * (1f - age01) * fade, 0.22f * (1f - age01) * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, center, rad * 0.9f, 0.1f, WHITE, 0.45f * (1f - age01) * fade, 26);
        }
        // The pressure knot swelling around him as the windup builds.
        FxGeometry.sphereBand(buffer, cam, center, new Vec3(0, 1, 0), (float) (bodyW() * 0.45 * k),
                -HALF_PI, HALF_PI, 4, 12, ORANGE, WHITE, 0.22f * k * fade, 0.38f * k * fade);
    }

    /** 2. The helix wound around his trailing wake. */
    private void drawHelix(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wake.size() < 3 || dying) return;
        // Skip while the wake is too short to give a usable spine.
        if (wake.getFirst().distanceToSqr(wake.getLast()) < 0.7 * 0.7) return;
        // Full through the charge, then fades out after impact.
        float out = t <= impactAt ? 1f : Math.max(0f, 1f - (t - impactAt) / 8f);
        if (out <= 0.02f) return;
        // The wake runs newest to oldest, so the spine starts at the body and trails backward.
        // Densifying by 4 turns 11 points into 41.
        Vec3[] spine = densify(wake.toArray(new Vec3[0]), 4);
        double r = bodyW() * 0.62;
        // Hot core along the path he has taken.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, spine, (float) (r * 0.55), 0.06f, WHITE, ORANGE,
                0.75f * out * fade, 0.0f);
        // Two strands half a turn apart, each a gold sheath with a white core.
        for (int i = 0; i < 2; i++) {
            // Adding π to the phase puts the second strand half a turn from the first, so the pair
            // forms a double helix.
            Vec3[] strand = windAround(spine, t * 0.42 + i * Math.PI, 2.6, r);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, (float) (r * 0.62), 0.08f, GOLD, ORANGE, 0.28f * out * fade, 0.0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, (float) (r * 0.26), 0.04f, WHITE, GOLD, 0.8f * out * fade, 0.0f);
        }
    }

    /** 2. The warden sonic boom cracking the front at half way. */
    private void drawSonic(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawing stops once boom has decayed below 0.03. The boomAt check covers charges too
        // short for the boom to have fired.
        if (boom <= 0.03f || boomAt == null) return;
        // As boom decays from 1 to 0, the ring drifts back by up to 0.6 body widths and widens
        // from 0.8 to 4.2 body widths.
        Vec3 at = boomAt.subtract(dir.scale(bodyW() * (1f - boom) * 0.6)); // shock drifts back behind him
        float rad = (float) (bodyW() * (0.8 + (1f - boom) * 3.4));
        FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(0.08)), at.add(dir.scale(0.08)),
                rad, rad, 20, WHITE, GOLD, 0.55f * boom * fade, 0.2f * boom * fade);
        FxGeometry.disc(buffer, cam, at, dir, rad * 0.9f, 20, GOLD, ORANGE, 0.18f * boom * fade, 0);
    }

    /** 3. Ground sheet, shock rings, blast dome and spikes at the impact. */
    private void drawImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed) return;
        float since = t - impactAt;
        Vec3 g = new Vec3(impactPoint.x, groundY + 0.06, impactPoint.z);
        // A white-hot ground sheet that spreads and fades.
        float sheet = Math.max(0f, 1f - since / 9f);
        if (sheet > 0.02f) FxGeometry.disc(buffer, cam, g, new Vec3(0, 1, 0),
                (float) (targetW * (1.0 + (1f - sheet) * 4.5)), 30, WHITE, ORANGE, 0.42f * sheet * fade, 0);
        for (int i = 0; i < 4; i++) {
            // The four shock rings start 2 ticks apart and each lasts longer than the one before:
            // 12, 17, 22 and 27 ticks. Even-numbered rings lie flat on the ground, and
            // odd-numbered ones face the camera.
            float run = (since - i * 2f) / (12f + i * 5f);
            if (run <= 0 || run >= 1) continue;
            float rad = (float) (targetW * 0.8 + run * (targetW * 3.0 + 8.0));
            if (i % 2 == 0) {
                FxGeometry.ring(buffer, cam, g.x, g.y + i * 0.01, g.z, rad,
                        0.8f - i * 0.15f, i == 0 ? WHITE : GOLD, 0.55f * (1f - run) * fade, 42);
            } else {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, rad * 0.7f, 0.22f, ORANGE, 0.45f * (1f - run) * fade, 34);
            }
        }
        // Blast dome and spikes thrown out around the aim.
        if (blast > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, new Vec3(impactPoint.x, groundY + 0.05, impactPoint.z),
                    new Vec3(0, 1, 0), (float) (targetW * 1.9 * blast), 0, HALF_PI,
                    4, 16, ORANGE, WHITE, 0.45f * blast * fade, 0.72f * blast * fade);
            for (int i = 0; i < 6; i++) {
                double a = i * (Math.PI / 3) + t * 0.06;
                Vec3 out = aroundAim(a);
                Vec3 base = impactPoint.add(out.scale(targetW * 0.3));
                Vec3 tip = impactPoint.add(out.scale(targetW * (1.4 + blast * 2.2))).add(dir.scale(targetW * 0.5));
                // Spike tips are clamped to at least 0.3 above ground, so the forward tilt cannot
                // sink them into the floor.
                if (tip.y < groundY + 0.3) tip = new Vec3(tip.x, groundY + 0.3, tip.z);
                FxGeometry.shard(buffer, cam, base, tip, (float) (targetW * 0.13), ORANGE, WHITE, 0.8f * blast * fade);
            }
        }
    }

    /** 4. Rings drifting off behind him as he unwinds. */
    private void drawUnwind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!spent || dying) return;
        AABB box = body();
        Vec3 center = box.getCenter();
        Vec3 back = dir.scale(-1.0);
        for (int i = 0; i < 3; i++) {
            // The three rings start 5 ticks apart after impactEnd and each lives 14 ticks,
            // drifting back and up as they grow.
            float k = (t - impactEnd - i * 5f) / 14f;
            if (k <= 0 || k >= 1) continue;
            Vec3 at = center.add(back.scale(bodyW() * 0.6 * k)).add(0, bodyW() * 0.35 * k, 0);
            float rad = (float) (bodyW() * (0.55 + k * 1.5));
            Vec3 axis = aroundAim(i * 1.1 + t * 0.04);
            FxGeometry.cylinder(buffer, cam, at.subtract(axis.scale(0.05)), at.add(axis.scale(0.05)),
                    rad, rad * 1.15f, 16, GOLD, ORANGE, 0.35f * (1f - k) * fade, 0.1f * (1f - k) * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, rad * 0.85f, 0.1f, WHITE, 0.3f * (1f - k) * fade, 24);
        }
    }

    /** Glowing edge along each floor seam, cooling over time. */
    private void drawSeamGlow(VertexConsumer buffer, Vec3 cam, float t) {
        for (Seam s : seams) {
            // Seams glow until impactEnd, or for at least 12 ticks if that comes sooner. The max
            // also keeps the divisor positive.
            float heat = Math.max(0f, 1f - (t - s.born) / Math.max(12, impactEnd - s.born));
            if (heat <= 0.03f) continue;
            int hot = FxGeometry.lerpColor(EMBER, GOLD, heat);
            Vec3 w = s.side.scale(s.half * 0.5);
            FxGeometry.quadShaded(buffer, cam, s.a.x, s.a.y + 0.03, s.a.z, hot, 0.35f * heat * fade,
                    s.b.x, s.b.y + 0.03, s.b.z, hot, 0.35f * heat * fade,
                    s.b.x + w.x, s.b.y + 0.03, s.b.z + w.z, EMBER, 0f,
                    s.a.x + w.x, s.a.y + 0.03, s.a.z + w.z, EMBER, 0f);
        }
    }

    /** Dark floor seams and the skid ruts of the slide. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark floor seams, drawn for the whole effect.
        for (Seam s : seams) {
            float a = 0.9f * fade;
            // One half-quad is drawn on each side of the seam line, dark at the center and fading
            // to dust at the edge.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 ao = s.a.add(s.side.scale(s.half * side)).add(0, 0.07, 0);
                Vec3 bo = s.b.add(s.side.scale(s.half * side)).add(0, 0.07, 0);
                FxGeometry.quadShaded(fog, cam, s.a.x, s.a.y, s.a.z, SCORCH, a,
                        s.b.x, s.b.y, s.b.z, SCORCH, a,
                        bo.x, bo.y, bo.z, DUST, a * 0.5f,
                        ao.x, ao.y, ao.z, DUST, a * 0.5f);
            }
        }
        // Two skid ruts behind his feet, fading over the slide.
        if (!spent) return;
        // Ruts fade linearly across the slide. The constructor guarantees slideEnd - impactEnd is
        // at least 8, so this never divides by zero.
        float skid = Math.max(0f, 1f - (t - impactEnd) / (slideEnd - impactEnd));
        if (skid <= 0.03f) return;
        Vec3 at = feet();
        Vec3 back = dir.scale(-1.0);
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        // When the aim is vertical it has no horizontal perpendicular, so +X serves as the rut
        // spacing axis.
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 head = new Vec3(at.x, groundY + 0.04, at.z).add(across.scale(bodyW() * 0.28 * side));
            Vec3 tail = head.add(back.scale(bodyW() * 2.6));
            Vec3 w = across.scale(bodyW() * 0.12);
            FxGeometry.quadShaded(fog, cam, head.x - w.x, head.y, head.z - w.z, SCORCH, 0.8f * skid * fade,
                    head.x + w.x, head.y, head.z + w.z, SCORCH, 0.8f * skid * fade,
                    tail.x + w.x, tail.y, tail.z + w.z, DUST, 0f,
                    tail.x - w.x, tail.y, tail.z - w.z, DUST, 0f);
        }
    }
}
