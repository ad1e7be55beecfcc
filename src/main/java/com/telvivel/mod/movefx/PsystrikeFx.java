package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * PSYSTRIKE. A knot of warped loops gathers just in front of the source,
 * flies across to hover near the target and tightens, then hardens into a
 * spear that drives into the target. After the impact flash the spear
 * breaks into drifting chunks and fades back into warped loops and motes.
 */
final class PsystrikeFx extends AbstractMoveFx {

    private static final int WARP_VIOLET = 0xFF7B3CFF;
    private static final int WARP_PALE = 0xFFC9A6FF;
    private static final int SPEAR_WHITE = 0xFFFFFFFF;
    private static final int SPEAR_EDGE = 0xFFE4D6FF;
    private static final int MATTER = 0xFF190B2E;
    private static final int HAZE = 0xFF241536;

    private static final int THOUGHT_END = 16;
    private static final int FLIGHT_END = 30;
    private static final int SNAP_AT = 38;         // the knot hardens into the spear
    private static final int IMPACT_AT = 40;       // 2 ticks later
    private static final int UNMAKE_START = 42;
    private static final int MOVE_END = 52;

    /** Warped halo loops orbiting the core. */
    private static final int LOOPS = 6;
    private static final int LOOP_POINTS = 16;
    private static final int FLASH_LOOPS = 3;
    private static final int WAKE_RINGS = 3;
    private static final int WAKE_GAP = 4;
    private static final float WAKE_LIFE = 14F;
    private static final int SHAFT_CHUNKS = 4;
    /** Fraction of the spear length where the shaft ends and the head begins. */
    private static final float HEAD_START = 0.78F;
    /** How far the tip sinks past the impact point along dir, as a fraction of the spear length. */
    private static final float EMBED = 0.22F;

    private static final class Wake {
        final Vec3 at;
        final float born;
        final float radius;

        Wake(Vec3 at, float born, float radius) {
            this.at = at;
            this.born = born;
            this.radius = radius;
        }
    }

    private final double floorY;
    private final int end;
    private final List<Wake> wake = new ArrayList<>();

    private Vec3 launch;               // knot position when the flight starts
    private Vec3 struckAt;             // point the spear lands on
    private boolean sent;
    private boolean snapped;
    private boolean landed;
    private boolean unmade;

    PsystrikeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Points are kept above a floor taken from the target box, since the
        // aim can point steeply down at close range.
        this.floorY = targetBox.minY;
        this.end = Math.min(MOVE_END, durationTicks);
    }

    private double bodyR() {
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    private Vec3 aboveFloor(Vec3 p, double clearance) {
        double min = floorY + clearance;
        return p.y >= min ? p : new Vec3(p.x, min, p.z);
    }

    /** Just in front of the source, where the knot gathers. */
    private Vec3 gatherPoint() {
        return aboveFloor(source.add(dir.scale(1.15D)), 0.6D);
    }

    /** Where the knot is held: just shy of the target body along the ray. */
    private Vec3 hoverPoint() {
        return aboveFloor(targetCenter.subtract(dir.scale(bodyR() * 1.9D)), 0.6D);
    }

    /** The knot's centre: starts at the gather point, flies across, then hovers. */
    private Vec3 knotAt(float t) {
        // Until flightTick records launch, the knot stays at the gather point, so the flight lerp
        // never reads a null start.
        if (t <= THOUGHT_END || launch == null) return gatherPoint();
        if (t >= FLIGHT_END) {
            // Hovers with a slight wobble.
            double wob = Math.sin(t * 0.45D) * bodyR() * 0.10D;
            return hoverPoint().add(aroundAim(t * 0.30D).scale(wob));
        }
        // k runs 0..1 across ticks 16..30. At t = 23 it is 0.5, and smoothstep leaves 0.5
        // unchanged, so the knot is halfway.
        float k = (t - THOUGHT_END) / (float) (FLIGHT_END - THOUGHT_END);
        k = k * k * (3F - 2F * k);   // ease in-out
        return launch.lerp(hoverPoint(), k);
    }

    /** Swells while gathering, tightens while waiting for the strike. */
    private float knotRadius(float t) {
        // The knot never shrinks below 12% of full size. At t = 8 it is half grown, and from t =
        // 16 onward it stays fully grown.
        float grow = Math.min(1F, Math.max(0.12F, t / THOUGHT_END));
        float tighten = t <= FLIGHT_END ? 1F
                : Math.max(0.42F, 1F - ((t - FLIGHT_END) / 8F) * 0.58F);
        return (float) (bodyR() * 0.95D) * grow * tighten;
    }

    /** 0 = the knot, 1 = solid spear, blended over about a tick. */
    private float solid(float t) {
        if (t < SNAP_AT) return 0F;
        // The blend reaches fully solid at t = 39.2, which is before the impact at 40. That keeps
        // the impact flash from overlapping a half-formed knot.
        return Math.min(1F, (t - SNAP_AT) / 1.2F);
    }

    /** 0 = intact spear, 1 = fully broken apart. */
    private float unmaking(float t) {
        if (t <= UNMAKE_START) return 0F;
        // The divisor is held at 1 or more, so a duration that cuts end to 42 or less cannot
        // divide by zero or go negative. The value then jumps straight to fully broken.
        return Math.min(1F, (t - UNMAKE_START) / Math.max(1F, end - UNMAKE_START));
    }

    /** Intensity of the impact flash: full at impact, decaying after. */
    private float flashAt(float t) {
        if (!landed || t < IMPACT_AT) return 0F;
        // The flash decays to 0.8^n of full strength n ticks after impact. After 15 ticks it is
        // about 0.035, just above the 0.03 cut-off used in drawFlash.
        return (float) Math.pow(0.80D, t - IMPACT_AT);
    }

    /** The spear: long enough to read as a weapon on any target box. */
    private float spearLength() {
        return (float) Math.max(2.4D, targetBox.getSize() * 1.7D);
    }

    /** Tip position: EMBED along dir past the struck point after impact. */
    private Vec3 spearTip(float t) {
        // Before impact, struckAt is unset, so the tip aims at the live impactPoint. Once struck,
        // the spear stays where it landed.
        Vec3 home = struckAt != null ? struckAt : impactPoint;
        Vec3 buried = aboveFloor(home.add(dir.scale(spearLength() * EMBED)), 0.35D);
        if (t >= IMPACT_AT) return buried;
        // Before impact it drives from the hover point toward the buried position.
        float k = Math.max(0F, (t - SNAP_AT) / 2F);
        return aboveFloor(hoverPoint().lerp(buried, k * k), 0.35D);
    }

    @Override
    protected void onTick() {
        // Beats are chosen by age, so each tick runs exactly one handler. The ranges are 1..16
        // thought, 17..29 flight, 30..37 wait, 38..40 strike and 41 onward unmake. The sent,
        // snapped, landed and unmade flags make each beat's one-off effects fire once, even if a
        // tick is entered twice.
        if (age <= THOUGHT_END) thoughtTick();
        else if (age < FLIGHT_END) flightTick();
        else if (age < SNAP_AT) waitTick();
        else if (age <= IMPACT_AT) strikeTick();
        else unmakeTick();
    }

    // ── Tick beats ─────────────────────────────────────────────────────────

    private void thoughtTick() {
        if (age == 1) {
            // The channel duration is SNAP_AT, so the source's channel pose lasts until the spear
            // forms.
            channelSelf(SNAP_AT);
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.70F, 0.65F);
            sound(source, SoundEvents.ELDER_GUARDIAN_CURSE, 0.45F, 1.70F);
        }
        gatherSelf(0.7F);

        Vec3 at = gatherPoint();
        if (age % 3 == 0) {
            mote(at.add(jitter(knotRadius(age) * 1.6D)), jitter(0.02D), 12,
                    0.045F, WARP_PALE, WARP_VIOLET, 0F, 0.95F);
        }
        if (age % 4 == 0) {
            // Pitch falls 0.03 per bell. At tick 4 it is 1.48, and by tick 16 it is 1.12.
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30F, 1.60F - age * 0.03F);
        }
        if (age % 6 == 0) {
            sound(at, SoundEvents.GLASS_HIT, 0.28F, 0.60F);
        }
    }

    private void flightTick() {
        if (!sent) {
            sent = true;
            // The flight starts from where the knot sat while gathering. knotAt depends on this
            // value being set here.
            launch = gatherPoint();
            thrustSelf(0F);
            sound(launch, SoundEvents.SHULKER_SHOOT, 0.7F, 0.60F);
            sound(launch, SoundEvents.GLASS_HIT, 0.6F, 0.50F);
        }

        Vec3 at = knotAt(age);
        if (age % WAKE_GAP == 0) {
            wake.add(new Wake(at, age, knotRadius(age)));
            // Only the newest WAKE_RINGS + 2 rings are kept, so the list stays bounded however
            // long the flight runs.
            if (wake.size() > WAKE_RINGS + 2) wake.remove(0);
        }
        if (age % 2 == 0) {
            mote(at.add(jitter(knotRadius(age))), dir.scale(-0.04D).add(jitter(0.02D)),
                    10, 0.045F, WARP_PALE, WARP_VIOLET, 0F, 0.95F);
        }
        if (age % 3 == 0) {
            sound(at, SoundEvents.GLASS_HIT, 0.24F, 0.70F + rnd.nextFloat() * 0.3F);
        }
    }

    private void waitTick() {
        if (age == FLIGHT_END) {
            sound(hoverPoint(), SoundEvents.BEACON_POWER_SELECT, 0.60F, 0.65F);
        }
        // k goes from 0 at tick 30 to 0.875 at tick 37, so the bell rises from pitch 0.90 to about
        // 1.78.
        float k = (age - FLIGHT_END) / (float) (SNAP_AT - FLIGHT_END);
        if (age % 2 == 0) {
            sound(hoverPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30F, 0.90F + k * 1.0F);
        }
        mote(hoverPoint().add(jitter(knotRadius(age) * 1.3D)), jitter(0.015D), 8,
                0.04F, WARP_VIOLET, WARP_PALE, 0F, 0.94F);
        traumaNear(0.04F, 20D);
    }

    private void strikeTick() {
        if (!snapped) {
            snapped = true;
            Vec3 at = hoverPoint();
            sound(at, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.90F, 0.50F);
            sound(at, SoundEvents.NETHERITE_BLOCK_PLACE, 0.80F, 0.60F);
            sound(at, SoundEvents.GLASS_PLACE, 0.70F, 0.80F);
            traumaNear(0.18F, 26D);
            // A ring of motes rushing inward as the spear forms.
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2D;
                Vec3 out = aroundAim(a).add(jitter(0.3D)).normalize();
                mote(at.add(out.scale(knotRadius(age))), out.scale(-0.16D), 8,
                        0.05F, WARP_PALE, SPEAR_WHITE, 0F, 0.92F);
            }
        }

        // The impact happens on exactly one tick. If age skips 40, the impact, hit and struckAt
        // never happen, and later code falls back to impactPoint and targetCenter.
        if (age == IMPACT_AT && !landed) {
            landed = true;
            // The impact point is frozen here, so the spear, flash and motes stay put if the
            // target moves.
            struckAt = this.impactPoint;
            Vec3 at = struckAt;
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.90F, 0.75F);
            sound(at, SoundEvents.ANVIL_LAND, 0.80F, 1.20F);
            sound(at, SoundEvents.WARDEN_SONIC_BOOM, 0.70F, 1.60F);
            traumaNear(0.55F, 28D);
            strikeTarget(1.5F, AbstractMoveFx.React.CRUMPLE);

            // Sparks thrown back out of the entry point.
            for (int i = 0; i < 26; i++) {
                // These sparks travel back toward the source, out of the entry wound.
                Vec3 out = dir.scale(-1D).add(jitter(1D)).normalize();
                mote(at, out.scale(0.16D + rnd.nextDouble() * 0.3D), 14 + rnd.nextInt(10), 0.07F,
                        rnd.nextBoolean() ? SPEAR_WHITE : WARP_PALE, WARP_VIOLET, 0.01F, 0.94F);
            }
            for (int i = 0; i < 6; i++) {
                puff(at.add(jitter(0.5D)), jitter(0.04D), 26 + rnd.nextInt(12), 0.34F, 0.05F, HAZE, 0.3F);
            }
        }
    }

    private void unmakeTick() {
        if (age > UNMAKE_START && !unmade) {
            unmade = true;
            sound(struckAt == null ? targetCenter : struckAt,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, 0.50F, 1.40F);
        }
        // Motes keep rising where the spear struck.
        if (age % 3 == 0) {
            Vec3 at = (struckAt == null ? this.impactPoint : struckAt)
                    .add(jitter(bodyR() * 1.2D));
            mote(at, jitter(0.03D).add(0D, 0.02D, 0D), 16,
                    0.05F, WARP_VIOLET, WARP_PALE, -0.002F, 0.96F);
        }
        if (age % 5 == 0) {
            sound(struckAt == null ? targetCenter : struckAt,
                    SoundEvents.NOTE_BLOCK_BELL.value(), 0.28F, 1.80F);
        }
    }

    // ── Rendering ──────────────────────────────────────────────────────────

    /** Orthonormal basis perpendicular to {@code axis}. */
    private static Vec3[] frame(Vec3 axis) {
        // A zero axis falls back to up, so normalize never gets a zero-length vector.
        Vec3 a = axis.lengthSqr() < 1e-9D ? new Vec3(0D, 1D, 0D) : axis.normalize();
        // The reference vector is switched when the axis is near vertical, so the cross product
        // does not collapse to zero.
        Vec3 ref = Math.abs(a.y) < 0.9D ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    /** One warped loop around {@code axis}, drawn as a ribbon. */
    private void warpLoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 center, Vec3 axis, float radius, float ripple, double phase,
                          float width, int color, int edge, float alpha) {
        Vec3[] f = frame(axis);
        Vec3[] pts = new Vec3[LOOP_POINTS + 1];
        // LOOP_POINTS + 1 points are made because the last one repeats angle 2π. This closes the
        // ribbon.
        for (int i = 0; i <= LOOP_POINTS; i++) {
            double ang = i * (Math.PI * 2D / LOOP_POINTS);
            // Radial warp: bulges and pinches as it turns.
            double warp = 1D + ripple * (Math.sin(ang * 3D + phase) * 0.5D
                    + Math.sin(ang * 5D - phase * 1.7D) * 0.3D);
            double r = radius * warp;
            pts[i] = aboveFloor(center.add(f[0].scale(Math.cos(ang) * r))
                    .add(f[1].scale(Math.sin(ang) * r)), 0.12D);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width, width * 0.55F, color, edge,
                alpha, alpha * 0.35F);
    }

    private Vec3 loopAxis(int i, float t) {
        // The loop axes are spaced evenly in height over the sphere, and the golden-angle step in
        // phi spreads them around it. Even and odd loops spin in opposite directions.
        double y = 1D - (i + 0.5D) * 2D / LOOPS;
        double rr = Math.sqrt(Math.max(0D, 1D - y * y));
        double phi = i * 2.39996D + t * (0.035D + i * 0.012D) * (i % 2 == 0 ? 1D : -1D);
        return new Vec3(Math.cos(phi) * rr, y, Math.sin(phi) * rr).normalize();
    }

    /**
     * Spear radius at fraction {@code k} of its length: widens along the
     * shaft up to {@link #HEAD_START}, then tapers to a point over the head.
     */
    private float shaftRadius(float k, float len) {
        if (k >= HEAD_START) {
            float head = (k - HEAD_START) / (1F - HEAD_START);
            // The radius peaks at 0.115 * len at the neck and falls to 0 at the tip. It matches
            // the shaft's end value, 0.040 + 0.075, so the two parts join without a step.
            return len * 0.115F * (1F - head);
        }
        return len * (0.040F + 0.075F * (k / HEAD_START));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawKnot(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp, t);
        drawSpear(buffer, cam, camLeft, camUp, t);
        drawFlash(buffer, cam, camLeft, camUp, t);
    }

    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hard = solid(t);
        // Once the spear is fully solid, the knot is not drawn at all.
        if (hard >= 1F) return;
        float a = fade * (1F - hard);
        if (a <= 0.03F) return;

        Vec3 c = knotAt(t);
        float r = knotRadius(t);
        // Gentle warp until the hover, then it writhes harder toward the strike.
        float writhe = t <= FLIGHT_END ? 0.30F : 0.30F + 0.35F * ((t - FLIGHT_END) / 8F);

        // Six warped halos, spread over the sphere, spinning at staggered
        // rates on their own slow axes.
        for (int i = 0; i < LOOPS; i++) {
            // Loop radius cycles through 55%, 77.5% and 100% of r.
            float lr = r * (0.55F + 0.45F * (i % 3 / 2F));
            warpLoop(buffer, cam, camLeft, camUp, c, loopAxis(i, t), lr, writhe,
                    t * (0.22D + 0.06D * i), r * 0.13F, WARP_VIOLET, WARP_PALE, 0.55F * a);
        }
        // Soft glow at the centre.
        FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * 1.5F,
                WARP_VIOLET, WARP_VIOLET, 0.12F * a, 12);
    }

    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wake.isEmpty()) return;
        for (Wake w : wake) {
            float left = 1F - (t - w.born) / WAKE_LIFE;
            // Rings past 95% of their life are skipped. A ring whose born is later than t, from
            // the render lag between partial ticks, makes left exceed 1 and is also skipped.
            if (left <= 0.05F || left > 1F) continue;
            // They widen as they fade behind the knot.
            float r = w.radius * (1F + 0.9F * (1F - left));
            warpLoop(buffer, cam, camLeft, camUp, w.at, dir, r, 0.22F,
                    w.born * 0.3D, r * 0.10F, WARP_VIOLET, WARP_PALE, 0.32F * left * fade);
        }
    }

    private void drawSpear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hard = solid(t);
        if (hard <= 0.02F) return;
        float d = unmaking(t);
        // Fully broken chunks keep 15% opacity in this pass, while the dark core in renderDark
        // fades out completely.
        float a = fade * hard * (1F - d * 0.85F);
        if (a <= 0.02F) return;

        float len = spearLength();
        Vec3 tip = spearTip(t);
        Vec3 butt = tip.subtract(dir.scale(len));

        // Shaft: tapered cylinder chunks. Unmaking pushes chunks apart
        // independently so the spear breaks up.
        for (int i = 0; i < SHAFT_CHUNKS; i++) {
            // The shaft covers 0..HEAD_START of the length, split into equal chunks. With 4 chunks
            // each chunk spans 0.195.
            float k0 = HEAD_START * i / SHAFT_CHUNKS;
            float k1 = HEAD_START * (i + 1) / SHAFT_CHUNKS;
            Vec3 off = chunkDrift(i, t, d, len);
            Vec3 p0 = aboveFloor(butt.add(dir.scale(len * k0)).add(off), 0.2D);
            Vec3 p1 = aboveFloor(butt.add(dir.scale(len * k1)).add(off), 0.2D);
            FxGeometry.cylinder(buffer, cam, p0, p1,
                    shaftRadius(k0, len), shaftRadius(k1, len), 8,
                    SPEAR_EDGE, SPEAR_WHITE, a * 0.85F, a);
            // Bright core rib down the axis.
            FxGeometry.cylinder(buffer, cam, p0, p1,
                    len * 0.018F, len * 0.018F, 5, SPEAR_WHITE, SPEAR_WHITE, a, a);
            // While breaking up, each chunk is wrapped in a growing warped loop.
            if (d > 0.05F) {
                Vec3 wc = p0.lerp(p1, 0.5D);
                warpLoop(buffer, cam, camLeft, camUp, wc, dir, len * 0.1F * (1F + d * 3F),
                        0.35F, t * 0.3D + i, len * 0.03F, WARP_VIOLET, WARP_PALE, 0.5F * d * fade);
            }
        }

        // Head: a shard from the neck to the tip, a bright inner keel, and
        // two barbs swept back along dir.
        Vec3 headOff = chunkDrift(SHAFT_CHUNKS, t, d, len);
        Vec3 neck = aboveFloor(butt.add(dir.scale(len * HEAD_START)).add(headOff), 0.2D);
        Vec3 point = aboveFloor(tip.add(headOff), 0.2D);
        FxGeometry.shard(buffer, cam, neck, point,
                shaftRadius(HEAD_START, len), SPEAR_EDGE, SPEAR_WHITE, a);
        FxGeometry.shard(buffer, cam, neck, point.lerp(neck, 0.25D),
                len * 0.035F, SPEAR_WHITE, SPEAR_WHITE, a);
        for (int e = -1; e <= 1; e += 2) {
            Vec3 outward = aroundAim(e > 0 ? 0D : Math.PI);
            Vec3 root = neck.add(outward.scale(len * 0.03D));
            Vec3 barb = aboveFloor(neck.add(outward.scale(len * 0.16D)).subtract(dir.scale(len * 0.2D)), 0.2D);
            FxGeometry.shard(buffer, cam, root, barb, len * 0.03F,
                    WARP_PALE, SPEAR_WHITE, a * 0.9F);
        }

        // Butt disc: end cap at the far end.
        FxGeometry.disc(buffer, cam, aboveFloor(butt.add(chunkDrift(0, t, d, len)), 0.2D), dir,
                shaftRadius(0F, len) * 1.2F, 8, SPEAR_EDGE, WARP_VIOLET, a * 0.7F, 0F);
    }

    /** Unmaking drift: chunks pull apart sideways and back along the aim. */
    private Vec3 chunkDrift(int index, float t, float d, float len) {
        if (d <= 0.001F) return Vec3.ZERO;
        double ang = index * 1.9D + 0.7D;
        // Sideways drift grows with d squared, so the break-up starts gently. The backward pull
        // grows with the chunk index, so chunk 0, the butt, never slides back.
        return aroundAim(ang).scale(d * d * len * (0.18D + 0.05D * index))
                .add(dir.scale(-d * len * 0.10D * index));
    }

    private void drawFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = flashAt(t);
        // Without struckAt there is no fixed point to flash at, so nothing is drawn. This happens
        // if the impact tick was missed.
        if (k <= 0.03F || struckAt == null) return;

        float spread = 1F - k;   // expands while it fades
        float r = (float) (bodyR() * (0.8D + spread * 2.6D));
        // The flash centre is lifted to at least 0.8 body radii plus 0.1 above the floor, so the
        // ring does not sink into the ground.
        Vec3 c = new Vec3(struckAt.x, Math.max(struckAt.y, floorY + (float) (bodyR() * 0.8D) + 0.1D),
                struckAt.z);

        // Camera-facing ring, warped loops around the impact point and a
        // fading beam back along the aim line.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, r * 0.10F,
                WARP_PALE, 0.70F * k * fade, 28);
        for (int i = 0; i < FLASH_LOOPS; i++) {
            Vec3 ax = aroundAim(i * 2.09D + t * 0.05D);
            float lr = (float) (bodyR() * (0.45D + spread * 1.8D)) * (0.72F + 0.14F * i);
            warpLoop(buffer, cam, camLeft, camUp, struckAt, ax, lr, 0.4F,
                    t * 0.35D + i * 1.7D, lr * 0.12F, WARP_VIOLET, WARP_PALE, 0.55F * k * fade);
        }
        FxGeometry.cylinder(buffer, cam, struckAt,
                struckAt.subtract(dir.scale(bodyR() * (0.5D + spread * 1.6D))),
                (float) (bodyR() * 0.30D) * k, 0F, 10, SPEAR_WHITE, WARP_PALE, 0.75F * k * fade, 0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, struckAt.x, struckAt.y, struckAt.z,
                0.26F * k, 0.06F, 6, SPEAR_WHITE, WARP_PALE, 0.28F * k * fade, t * 0.22F);

        // Ground ring spreading from under the target.
        FxGeometry.ring(buffer, cam, targetCenter.x, floorY + 0.06D, targetCenter.z,
                (float) (bodyR() * (1.2D + spread * 3.2D)), (float) (bodyR() * 0.28D),
                WARP_VIOLET, 0.35F * k * fade, 30);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // A dark core inside the knot, fading as it hardens.
        float hard = solid(t);
        if (hard < 1F) {
            Vec3 c = knotAt(t);
            float r = knotRadius(t) * 0.62F;
            FxGeometry.sphereBand(fog, cam, c, new Vec3(0D, 1D, 0D),
                    r, -1.5708F, 1.5708F, 3, 12, MATTER, MATTER,
                    0.55F * (1F - hard) * fade, 0.4F * (1F - hard) * fade);
        }
        // A dark core inside the spear, following its chunks and head.
        if (hard > 0.02F) {
            float d = unmaking(t);
            float a = 0.80F * hard * (1F - d) * fade;
            // Returning here ends renderDark. That is safe only because the spear core is its last
            // step.
            if (a <= 0.02F) return;
            float len = spearLength();
            Vec3 tip = spearTip(t);
            Vec3 butt = tip.subtract(dir.scale(len));
            for (int i = 0; i < SHAFT_CHUNKS; i++) {
                float k0 = HEAD_START * i / SHAFT_CHUNKS;
                float k1 = HEAD_START * (i + 1) / SHAFT_CHUNKS;
                Vec3 off = chunkDrift(i, t, d, len);
                Vec3 p0 = aboveFloor(butt.add(dir.scale(len * k0)).add(off), 0.2D);
                Vec3 p1 = aboveFloor(butt.add(dir.scale(len * k1)).add(off), 0.2D);
                FxGeometry.cylinder(fog, cam, p0, p1,
                        shaftRadius(k0, len) * 0.62F, shaftRadius(k1, len) * 0.62F, 6,
                        MATTER, MATTER, a, a);
            }
            Vec3 headOff = chunkDrift(SHAFT_CHUNKS, t, d, len);
            FxGeometry.shard(fog, cam, aboveFloor(butt.add(dir.scale(len * HEAD_START)).add(headOff), 0.2D),
                    aboveFloor(tip.add(headOff), 0.2D),
                    shaftRadius(HEAD_START, len) * 0.6F, MATTER, MATTER, a);
        }
    }
}
