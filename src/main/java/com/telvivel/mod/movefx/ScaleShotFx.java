/*
 * Stages a volley of plates that bristle around the user, fire at the target, stick and then
 * vanish. Thirty plates rest on a shell inside a user body box estimated from the source point.
 * They launch in four timed volleys of five and then a final shower of ten, each flying in a
 * straight line to a point inside the target box. onTick moves the shared scale and cut lists
 * along this timeline and sets the bristle and shower levels. renderCore and renderDark only read
 * that state to draw plates, fading cuts, the shower burst and, after showerEnd, bands falling
 * down the user body. Every timing constant is a tick on a nominal 52-tick timeline, rescaled to
 * the real duration in the constructor.
 */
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

final class ScaleShotFx extends AbstractMoveFx {
    private static final int PLATE = 0xFF2A0F52, PLATE_DARK = 0xFF150727;
    private static final int VIOLET = 0xFF7B3CE8, RIM = 0xFFD8BCFF, CUT = 0xFFFFFFFF, GRIT = 0xFF241436;

    /**
     * The tick constants below are positions on this nominal timeline; beat maps each one onto the
     * actual duration.
     */
    private static final int NOMINAL_TICKS = 52;
    private static final int BRISTLE_END = 10;
    private static final int VOLLEY_FIRST = 10;
    private static final int VOLLEY_SPACING = 7;
    private static final int SHOWER_TICK = 38;
    private static final int SHOWER_END = 44;
    private static final int SPEED_END = 52;

    private static final int VOLLEYS = 4;
    private static final int PER_VOLLEY = 5;
    private static final int SHOWER_SCALES = 10;
    private static final int SHOWER_PLATES = 7;
    /**
     * 4 × 5 + 10 = 30 plates. The first 20 belong to volleys 0 to 3, and the last 10 carry volley
     * index VOLLEYS, which marks them as shower plates.
     */
    private static final int SCALES = VOLLEYS * PER_VOLLEY + SHOWER_SCALES;
    /**
     * Flight time in ticks from launch to land. It is not rescaled, so it stays 5 ticks at any
     * duration.
     */
    private static final int FLIGHT = 5;

    private static final double LIFT = 0.28;
    private static final int CHIP_SIDES_REST = 6, CHIP_SIDES_FLIGHT = 8;
    private static final float CHIP_RADIUS = 0.17F;
    private static final float SPENT_TICKS = 5F;

    /**
     * A cut lives CUT_LIFE ticks. Once CUT_MAX cuts are alive, further bites add no cut.
     */
    private static final int CUT_LIFE = 10, CUT_MAX = 26;
    private static final int BANDS = 2, BAND_SIDES = 14;
    private static final float BAND_DEPTH = 0.14F, BAND_FALL_SHARE = 0.55F, BAND_STAGGER_SHARE = 0.22F;

    private static final int OUTLINE_SHARDS = 14;

    /**
     * Estimated from the source point, not read from an entity box.
     */
    private final AABB userBody;
    private final double floorY;

    private final int bristleEnd;
    private final int volleyFirst;
    private final int volleySpacing;
    private final int showerTick;
    private final int showerEnd;
    private final int speedEnd;
    /**
     * The taller of the two boxes, at least 1. Chip radius and lift grow with it.
     */
    private final double unit;
    private final float chipRadius;
    private final float chipThick;
    private final double lift;

    private final List<Scale> scales = new ArrayList<>();
    private final List<Cut> cuts = new ArrayList<>();

    /**
     * bristle climbs to 1 over the bristle phase and sizes the resting plates. shower jumps to 1
     * on the shower tick and then decays.
     */
    private float bristle;
    private float shower;
    /**
     * Counts volleys whose launch sounds and strike have played, so each volley triggers them
     * once.
     */
    private int volleysFired;
    private boolean showered;

    ScaleShotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        bristleEnd = beat(BRISTLE_END);
        // Worked for duration 52: bristleEnd 10, volleyFirst 10, spacing 7, showerTick 38,
        // showerEnd 44, speedEnd 52. For duration 26 the same lines give 5, 5, 4, 18, 20 and 26.
        volleyFirst = Math.max(bristleEnd, beat(VOLLEY_FIRST));
        volleySpacing = Math.max(2, beat(VOLLEY_SPACING));
        int train = Math.max(volleyFirst + VOLLEYS * volleySpacing, beat(SHOWER_TICK));
        // showerTick is kept after the first volley and capped at duration − 8. The lower bound
        // wins if the two conflict.
        showerTick = Math.max(volleyFirst + 1, Math.min(duration - 8, train));
        showerEnd = Math.min(Math.max(showerTick + 4, beat(SHOWER_END)), Math.max(showerTick + 2, duration - 6));
        speedEnd = Math.max(showerEnd + 3, Math.min(duration, beat(SPEED_END)));

        floorY = targetBox.minY;
        // Height is 1.25 × the vertical gap to the target floor, clamped to [1.2, 4.0]. A gap of 2
        // gives h 2.5, half-width 1.05 and feet 1.8 below the source, so the source sits at 72% of
        // the body height.
        double h = Math.max(1.2, Math.min(4.0, Math.abs(source.y - floorY) * 1.25));
        double w = Math.max(0.55, h * 0.42);
        double feet = source.y - h * 0.72;
        Vec3 c = new Vec3(source.x, feet + h * 0.5, source.z);
        userBody = new AABB(c.subtract(w, h * 0.5, w), c.add(w, h * 0.5, w));

        unit = Math.max(1.0, Math.max(userBody.getYsize(), targetBox.getYsize()));
        // Radius is at least 0.17 and 0.14 of unit otherwise, so unit 2 gives 0.28. Thickness is a
        // fifth of the radius.
        chipRadius = Math.max(CHIP_RADIUS, (float) (unit * 0.14));
        chipThick = chipRadius * 0.2F;
        lift = Math.max(LIFT, unit * 0.12);

        for (int i = 0; i < SCALES; i++) {
            Scale s = new Scale();
            // Plates 0–4 are volley 0, 5–9 volley 1, and so on. Plates 20 and up launch with the
            // shower.
            s.volley = i < VOLLEYS * PER_VOLLEY ? i / PER_VOLLEY : VOLLEYS;
            s.launch = s.volley < VOLLEYS ? volleyFirst + s.volley * volleySpacing : showerTick;
            s.land = s.launch + FLIGHT;
            double a = rnd.nextDouble() * Math.PI * 2;
            // Latitude falls in [−0.52, 0.78) radians, biased upward, so more plates sit above the
            // body centre than below.
            double lat = (rnd.nextDouble() - 0.4) * 1.3;
            Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat)).normalize();
            s.restAxis = out;
            // Each rest point reaches out from the body centre by 45% of the box width and 42% of
            // its height along the random direction.
            s.rest = userBody.getCenter().add(out.x * userBody.getXsize() * 0.45,
                    out.y * userBody.getYsize() * 0.42, out.z * userBody.getZsize() * 0.45);
            // Fractions in [0.2, 0.8) of each target box axis, so aim points avoid the box edges.
            s.nx = 0.2 + rnd.nextDouble() * 0.6;
            s.ny = 0.2 + rnd.nextDouble() * 0.6;
            s.nz = 0.2 + rnd.nextDouble() * 0.6;
            s.spin = 0.55 + rnd.nextDouble() * 0.5;
            s.wobble = rnd.nextDouble() * Math.PI * 2;
            scales.add(s);
        }
    }

    /**
     * Dividing by a float avoids integer truncation before rounding. Nominal 7 at duration 26
     * gives 3.5, which rounds to 4. The result is never below 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0F ? 0F : (f > 1F ? 1F : f);
    }

    /**
     * Per-plate state. fired and landed only go from false to true, set in that order by onTick.
     */
    private static final class Scale {
        int volley;
        Vec3 rest;
        Vec3 restAxis;
        Vec3 from;
        double nx, ny, nz;
        double spin;
        double wobble;
        int launch, land;
        boolean fired;
        boolean landed;
        /**
         * Stays −1 until bite records the landing tick.
         */
        int stuckAt = -1;
        Vec3 stuckAxis;
    }

    /**
     * A slash segment across the impact point. Its weight is 1 for shower plates and 0.7 for
     * volley plates.
     */
    private static final class Cut {
        Vec3 from, to;
        int born;
        float weight;
    }

    /**
     * Returns 0 before landing. It then ramps linearly to 1 over SPENT_TICKS from stuckAt.
     * Renderers shrink size and alpha by 1 − spent and skip the plate at 1.
     */
    private float spentOf(Scale s, float t) {
        if (!s.landed) return 0F;
        if (s.stuckAt >= 0 && s.stuckAxis != null) {
            return clamp01((t - s.stuckAt) / SPENT_TICKS);
        }
        return 1F;
    }

    /**
     * Recomputed from targetBox on every call, not stored.
     */
    private Vec3 innerOf(Scale s) {
        return new Vec3(targetBox.minX + s.nx * targetBox.getXsize(),
                targetBox.minY + s.ny * targetBox.getYsize(),
                targetBox.minZ + s.nz * targetBox.getZsize());
    }

    // Where the flight line first enters the (slightly grown) target box, else the inner point itself.
    private Vec3 aimOf(Scale s) {
        Vec3 inner = innerOf(s);
        // Before a plate fires, the rest point stands in for the launch point.
        Vec3 from = s.from != null ? s.from : s.rest;
        return targetBox.inflate(0.06).clip(from, inner).orElse(inner);
    }

    /**
     * A fired plate is lerped from its launch point to the aim point, clamped so it holds there
     * after FLIGHT ticks. The aim is recomputed each call. A resting plate is pushed out along
     * restAxis by 0.4 to 1.0 of lift, scaled by bristle.
     */
    private Vec3 scaleAt(Scale s, float t) {
        if (s.fired && s.from != null) {
            float k = clamp01((t - s.launch) / (float) FLIGHT);
            return s.from.lerp(aimOf(s), k);
        }
        double breathe = lift * (0.7 + 0.3 * Math.sin(t * 0.35 + s.wobble)) * bristle;
        return s.rest.add(s.restAxis.scale(breathe));
    }

    /**
     * At rest, the plate normal turns at 0.12 rad per tick in the plane perpendicular to restAxis.
     * In flight, it mixes the flight direction (weight 0.9) with a horizontal side vector,
     * tumbling at spin rad per tick.
     */
    private Vec3 plateAxis(Scale s, float t) {
        if (!s.fired) {
            double turn = t * 0.12 + s.wobble;
            Vec3 side = new Vec3(-s.restAxis.z, 0, s.restAxis.x);
            // A vertical restAxis would give a zero side vector.
            if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0);
            side = side.normalize();
            Vec3 up = side.cross(s.restAxis).normalize();
            return side.scale(Math.cos(turn)).add(up.scale(Math.sin(turn))).normalize();
        }
        Vec3 along = aimOf(s).subtract(s.from);
        // Falls back to dir when the aim point coincides with the launch point.
        along = along.lengthSqr() > 1.0E-6 ? along.normalize() : dir;
        Vec3 side = along.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        double tilt = t * s.spin + s.wobble;
        return along.scale(Math.cos(tilt) * 0.9).add(side.scale(Math.sin(tilt))).normalize();
    }

    @Override
    protected void onTick() {
        // Age as a float, so the same position helpers serve both ticking and rendering.
        float t = age;
        boolean justShowered = false;

        if (age <= bristleEnd) {
            if (age == 1) {
                sound(userBody.getCenter(), SoundEvents.ENDER_DRAGON_FLAP, 0.8F, 1.35F);
                sound(userBody.getCenter(), SoundEvents.AMETHYST_CLUSTER_PLACE, 0.7F, 0.8F);
            }
            gatherSelf(0.7F);
            // Grows by 1/bristleEnd per tick and reaches 1 at bristleEnd; with 10, that is 0.1 per
            // tick.
            bristle = Math.min(1F, bristle + 1F / bristleEnd);
            if (age % 2 == 0) {
                sound(userBody.getCenter(), SoundEvents.COPPER_HIT, 0.45F, 1.4F + rnd.nextFloat() * 0.5F);
            }
            for (int i = 0; i < 3; i++) {
                // Picked at random, so one plate may be picked more than once in a tick.
                Scale s = scales.get(rnd.nextInt(scales.size()));
                mote(scaleAt(s, t), s.restAxis.scale(0.03).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.045F * scale, RIM, VIOLET, 0.002F, 0.95F);
            }
        }

        for (Scale s : scales) {
            // Any unfired plate whose launch tick has arrived fires now. Its launch point is
            // captured from where it was last shown, so the flight starts without a jump.
            if (s.fired || age < s.launch) continue;
            s.fired = true;
            s.from = scaleAt(s, t);
            // Plates are listed in volley order, so only the first plate of each volley matches
            // volleysFired. Shower plates never match.
            if (s.volley < VOLLEYS && volleysFired == s.volley) {
                volleysFired++;
                thrustSelf(0F);
                // Pitch rises by 0.12 with each volley.
                sound(s.from, SoundEvents.SHULKER_SHOOT, 0.7F, 1.15F + s.volley * 0.12F);
                sound(s.from, SoundEvents.COPPER_HIT, 0.6F, 1.6F);
                strikeTarget(0.35F, 5F, React.SNAP);
            }
            for (int i = 0; i < 3; i++) {
                mote(s.from, s.restAxis.scale(0.06).add(jitter(0.05)),
                        8 + rnd.nextInt(6), 0.05F * scale, VIOLET, RIM, 0.004F, 0.94F);
            }
        }

        // Runs once. justShowered skips this tick's decay, so renderers see shower at a full 1.
        if (age >= showerTick && !showered) {
            showered = true;
            justShowered = true;
            shower = 1F;
            thrustSelf(0F);
            sound(userBody.getCenter(), SoundEvents.ENDER_DRAGON_GROWL, 0.65F, 1.25F);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0F, 0.85F);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6F, 1.5F);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.9F, 0.95F);
            traumaNear(0.5F, 28D);
            strikeTarget(1F, 5F, React.SPIN);
        }

        for (Scale s : scales) {
            // Each plate lands exactly once, FLIGHT ticks after launch. Shower plates get the big
            // bite.
            if (!s.fired || s.landed || age < s.land) continue;
            s.landed = true;
            bite(s, s.volley >= VOLLEYS);
        }

        for (Scale s : scales) {
            // Trails only for plates still in flight, on even ticks. Plates that landed this tick
            // were already flagged and are skipped.
            if (!s.fired || s.landed || age % 2 != 0) continue;
            mote(scaleAt(s, t).add(jitter(0.08)), dir.scale(-0.06).add(jitter(0.03)),
                    8 + rnd.nextInt(4), 0.04F * scale, VIOLET, RIM, 0.002F, 0.96F);
        }

        // From showerEnd on, every third tick spawns a downward-moving mote inside the user body,
        // alongside the bands drawn by drawSpeed.
        if (age >= showerEnd) {
            if (age == showerEnd) {
                sound(userBody.getCenter(), SoundEvents.BEACON_POWER_SELECT, 0.7F, 1.9F);
                sound(userBody.getCenter(), SoundEvents.ELYTRA_FLYING, 0.5F, 1.45F);
            }
            if (age % 3 == 0) {
                Vec3 at = inBox(userBody);
                mote(at, new Vec3(0, -0.1, 0).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.05F * scale, RIM, VIOLET, -0.004F, 0.95F);
            }
        }

        // Expired cuts are pruned here. The renderer also skips a cut whose remaining life reaches
        // 0 between ticks.
        cuts.removeIf(c -> age - c.born > CUT_LIFE);
        // Decays by 0.88 per tick: about 0.28 after 10 ticks, and below the 0.03 draw threshold
        // after 28.
        if (!justShowered) shower *= 0.88F;
    }

    /**
     * Builds a frame at the impact point: along is the flight direction, across is horizontal and
     * perpendicular to it, and lay is across turned by the plate's wobble. lay orients the cut and
     * the splinter spread. The stick tick and axis are also recorded here for spentOf and the
     * renderers.
     */
    private void bite(Scale s, boolean big) {
        Vec3 at = aimOf(s);
        Vec3 along = at.subtract(s.from);
        along = along.lengthSqr() > 1.0E-6 ? along.normalize() : dir;
        Vec3 across = along.cross(new Vec3(0, 1, 0));
        across = across.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : across.normalize();
        double turn = s.wobble;
        Vec3 up = across.cross(along).normalize();
        Vec3 lay = across.scale(Math.cos(turn)).add(up.scale(Math.sin(turn))).normalize();
        s.stuckAt = age;
        // The stuck plate leans about 25 degrees toward its flight direction.
        Vec3 lean = plateAxis(s, age).scale(Math.cos(0.436)).add(along.scale(Math.sin(0.436)));
        // Falls back to the flight direction if the blend cancels out.
        s.stuckAxis = lean.lengthSqr() < 1.0E-6 ? along : lean.normalize();

        // AABB.getSize is the mean edge length. A 1×2×1 box gives about 1.33, so cuts are 0.73
        // long for shower plates and 0.51 for volley plates, never under 0.45.
        double len = Math.max(0.45, targetBox.getSize() * (big ? 0.55 : 0.38));
        if (cuts.size() < CUT_MAX) {
            Cut c = new Cut();
            // The cut is centred 0.08 back along the flight line from the impact point.
            Vec3 back = at.subtract(along.scale(0.08));
            c.from = back.subtract(lay.scale(len * 0.5));
            c.to = back.add(lay.scale(len * 0.5));
            c.born = age;
            c.weight = big ? 1.0F : 0.7F;
            cuts.add(c);
        }

        sound(at, big ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.COPPER_HIT,
                big ? 0.8F : 0.55F, big ? 0.9F : 1.5F + rnd.nextFloat() * 0.3F);
        // Volley bites add a crit sound and light trauma. Shower bites rely on the shower tick's
        // heavier trauma.
        if (!big) {
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.45F, 1.5F);
            traumaNear(0.05F, 20D);
        }

        int splinters = big ? 8 : 5;
        for (int i = 0; i < splinters; i++) {
            // Splinters spread ±1 along lay, push back against the flight by 0.3 to 0.7, and are
            // jittered. Speed is 0.18 to 0.44 plus a 0.1 upward kick.
            Vec3 out = lay.scale((rnd.nextDouble() - 0.5) * 2.0)
                    .subtract(along.scale(0.3 + rnd.nextDouble() * 0.4))
                    .add(jitter(0.3)).normalize();
            mote(at, out.scale(0.18 + rnd.nextDouble() * 0.26).add(0, 0.1, 0),
                    12 + rnd.nextInt(10), (0.055F + rnd.nextFloat() * 0.04F) * scale,
                    rnd.nextBoolean() ? CUT : RIM, VIOLET, 0.024F, 0.955F);
        }
        // Grit puffs appear only for shower plates.
        if (big) {
            for (int i = 0; i < 3; i++) {
                puff(at.add(jitter(0.35)), jitter(0.03).add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.28F, 0.035F, GRIT, 0.22F);
            }
        }
    }

    /**
     * Draws plates with their flight shards, the cut slashes, the shower burst while shower is
     * above 0.03, and the speed bands after showerEnd.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Scale s : scales) {
            // Resting plates stay hidden until bristle passes 0.03.
            if (!s.fired && bristle < 0.03F) continue;
            float spent = spentOf(s, t);
            if (spent >= 1F) continue;
            // A landed plate stays at its aim point with the axis frozen at bite time.
            Vec3 at = s.landed ? aimOf(s) : scaleAt(s, t);
            Vec3 axis = s.landed ? s.stuckAxis : plateAxis(s, t);
            int sides = s.fired ? CHIP_SIDES_FLIGHT : CHIP_SIDES_REST;
            // Flying plates are 1.15× the base radius and resting plates scale with bristle. Both
            // shrink as spent rises.
            float r = chipRadius * (s.fired ? 1.15F : bristle) * (1F - spent);
            float a = (s.fired ? 0.9F : 0.75F * bristle) * (1F - spent) * fade;
            chipRim(buffer, cam, at, axis, r, chipThick * (1F - spent), sides, a);
            if (s.fired && !s.landed) {
                // The shard edge is perpendicular to both the plate axis and dir. It runs from −r
                // to +1.25r, so it sticks out further on one side.
                Vec3 edge = axis.cross(dir);
                edge = edge.lengthSqr() < 1.0E-6 ? aroundAim(0) : edge.normalize();
                FxGeometry.shard(buffer, cam, at.subtract(edge.scale(r)), at.add(edge.scale(r * 1.25)),
                        r * 0.22F, VIOLET, CUT, 0.85F * fade);
            }
        }

        // Cuts are 0.035 of the mean target box edge wide, at least 0.035.
        float cutWidth = Math.max(0.035F, (float) (targetBox.getSize() * 0.035));
        for (Cut c : cuts) {
            // Life falls linearly from 1 to 0 over CUT_LIFE. The heat boost starts at 1.6 and
            // falls to 1 over 3 ticks, so 1.5 ticks after birth gives left 0.85 and hot 1.3.
            float left = 1F - (t - c.born) / (float) CUT_LIFE;
            if (left <= 0F) continue;
            float hot = 1F + 0.6F * clamp01(1F - (t - c.born) / 3F);
            float w = cutWidth * c.weight * hot;
            // A wide faint underlay is drawn first, then the narrow bright slash.
            scratch(buffer, cam, c.from, c.to, w * 1.9F, VIOLET, VIOLET, 0.35F * left * fade);
            scratch(buffer, cam, c.from, c.to, w, VIOLET, CUT, 0.95F * left * fade);
        }

        if (shower > 0.03F) {
            // open grows as shower decays. The ring widens from 0.8 to 3.6 × scale, and the plates
            // move outward from the impact point, back against dir and slightly up.
            float open = 1F - shower;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (0.8F + 2.8F * open) * scale, 0.22F * scale, RIM, 0.55F * shower * fade, 24);
            for (int i = 0; i < SHOWER_PLATES; i++) {
                Vec3 out = aroundAim((Math.PI * 2 / SHOWER_PLATES) * i);
                Vec3 at = impactPoint.add(out.scale(chipRadius * (1.1 + open * 3.4)))
                        .subtract(dir.scale(chipRadius * (0.35 + open * 1.9)))
                        .add(0, chipRadius * open * 0.8, 0);
                // Each plate rolls at 0.55 rad per tick, offset 1.3 rad from its neighbour.
                double roll = t * 0.55 + i * 1.3;
                Vec3 axis = out.scale(Math.cos(roll)).add(dir.scale(Math.sin(roll)));
                axis = axis.lengthSqr() < 1.0E-6 ? out : axis.normalize();
                float pr = chipRadius * (1.1F - 0.3F * open);
                float pa = 0.9F * shower * fade;
                chipRim(buffer, cam, at, axis, pr, chipThick, CHIP_SIDES_REST, pa);
                FxGeometry.disc(buffer, cam, at.subtract(axis.scale(chipThick)), axis,
                        pr * 0.85F, CHIP_SIDES_REST, PLATE, RIM, 0F, pa * 0.75F);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30F, 0.11F, 5, VIOLET, CUT, 0.30F * shower * fade, t * 0.25F);
        }

        if (t >= showerEnd) {
            drawSpeed(buffer, cam, t);
        }
    }

    /**
     * Two shards run from the midpoint outward, so the root colour sits at the centre and the tip
     * colour at both ends.
     */
    private static void scratch(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float width,
                                int rootColor, int tipColor, float alpha) {
        Vec3 mid = a.lerp(b, 0.5);
        FxGeometry.shard(buffer, cam, mid, a, width, rootColor, tipColor, alpha);
        FxGeometry.shard(buffer, cam, mid, b, width, rootColor, tipColor, alpha);
    }

    /**
     * A cylinder 2 × thick deep along the axis forms the rim, with a face disc on the front side
     * only.
     */
    private void chipRim(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis,
                         float radius, float thick, int sides, float alpha) {
        Vec3 front = at.add(axis.scale(thick));
        Vec3 back = at.subtract(axis.scale(thick));
        FxGeometry.cylinder(buffer, cam, back, front, radius, radius, sides,
                VIOLET, RIM, alpha, alpha);
        FxGeometry.disc(buffer, cam, front, axis, radius * 0.85F, sides, PLATE, RIM, 0F, alpha * 0.8F);
    }

    /**
     * Each band falls from the top of the body to its feet over fall ticks, the second starting
     * stagger ticks later. Duration 52 gives span 8, fall 4.4 and stagger 1.76, so band 0 shows
     * from 44 to 48.4.
     */
    private void drawSpeed(VertexConsumer buffer, Vec3 cam, float t) {
        float span = Math.max(2F, speedEnd - showerEnd);
        float fall = span * BAND_FALL_SHARE;
        float stagger = span * BAND_STAGGER_SHARE;
        // Band radius is 0.62 of the wider horizontal body size, at least 0.5.
        float r = (float) Math.max(0.5, Math.max(userBody.getXsize(), userBody.getZsize()) * 0.62);
        Vec3 c = userBody.getCenter();
        double feet = userBody.minY;
        for (int i = 0; i < BANDS; i++) {
            float k = (t - showerEnd - i * stagger) / fall;
            if (k <= 0F || k >= 1F) continue;
            double y = userBody.maxY - userBody.getYsize() * k;
            // The swell peaks at 1.18 halfway down.
            float swell = 1F + 0.18F * (float) Math.sin(k * Math.PI);
            // Kept 0.05 above the feet so the band never sinks below the body box.
            Vec3 lo = new Vec3(c.x, Math.max(feet + 0.05, y), c.z);
            FxGeometry.cylinder(buffer, cam, lo, lo.add(0, BAND_DEPTH, 0), r * swell, r * swell * 0.94F,
                    BAND_SIDES, VIOLET, RIM, 0.7F * fade, 0.35F * fade);
            for (int j = 0; j < BAND_SIDES; j++) {
                double a = (Math.PI * 2 / BAND_SIDES) * j + i * 0.22;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 base = lo.add(out.scale(r * swell));
                Vec3 tip = base.add(out.scale(0.35)).add(0, 0.28, 0);
                // Spikes fade in as the band falls.
                FxGeometry.shard(buffer, cam, base, tip, 0.05F, VIOLET, RIM, 0.7F * k * fade);
            }
            // In the last 18% of the fall, a ground ring grows from 1.2r to 3r while fading out.
            if (k > 0.82F) {
                float arrive = (k - 0.82F) / 0.18F;
                FxGeometry.ring(buffer, cam, c.x, feet + 0.06, c.z,
                        r * (1.2F + 1.8F * arrive), 0.2F * scale, RIM, 0.5F * (1F - arrive) * fade, 22);
            }
        }
    }

    /**
     * Draws dark faces for every visible plate, with the same visibility, placement and shrink
     * rules as renderCore. The radius is 0.92× and the alpha a little higher. Cuts, shower and
     * bands are not drawn here.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Scale s : scales) {
            if (!s.fired && bristle < 0.03F) continue;
            float spent = spentOf(s, t);
            if (spent >= 1F) continue;
            Vec3 at = s.landed ? aimOf(s) : scaleAt(s, t);
            Vec3 axis = s.landed ? s.stuckAxis : plateAxis(s, t);
            int sides = s.fired ? CHIP_SIDES_FLIGHT : CHIP_SIDES_REST;
            float r = chipRadius * (s.fired ? 1.15F : bristle) * (1F - spent);
            float thick = chipThick * (1F - spent);
            float a = (s.fired ? 0.95F : 0.85F * bristle) * (1F - spent) * fade;
            // The front face shades from PLATE to PLATE_DARK and the back face the other way.
            FxGeometry.disc(fog, cam, at.add(axis.scale(thick)), axis, r * 0.92F, sides,
                    PLATE, PLATE_DARK, a, a);
            FxGeometry.disc(fog, cam, at.subtract(axis.scale(thick)), axis, r * 0.92F, sides,
                    PLATE_DARK, PLATE, a, a);
        }
    }
}
