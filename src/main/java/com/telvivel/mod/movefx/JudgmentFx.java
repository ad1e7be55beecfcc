/*
 * Stages a timed court effect in which a ring of seventeen coloured stone plates rises around the
 * midpoint between source and target. Each plate in turn sends a beam to a glowing sphere above
 * the target, then a light column strikes the target with a knockdown, and finally the plates
 * sink. onTick picks the phase from age and writes the shared intensities (sphere, column,
 * colFoot, seal and each plate's flare), which the render methods only read. renderDark draws the
 * stone bodies of the plates; renderCore draws rims, beams, sphere, column and seal on top. Every
 * timing constant is a nominal tick that beat rescales to the real duration.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class JudgmentFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int WHITE_GOLD = 0xFFFFF4C8;
    private static final int GOLD = 0xFFFFC53C;
    private static final int AMBER = 0xFFC98A12;
    private static final int STONE = 0xFF6E6659;
    private static final int DARK_STONE = 0xFF322E28;
    /**
     * One colour per plate, looked up by plate index in buildCourt, so PLATES must not exceed this
     * array's length or construction throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] TYPE_COLORS = {
            0xFFFF7A1E, 0xFF3F8BFF, 0xFF4CC24A, 0xFFF7DE3A, 0xFF8FE8FF,
            0xFFD24B3A, 0xFF9B4BD4, 0xFFD9B25C, 0xFFA8C8FF, 0xFFFF5FA0,
            0xFFA8D02A, 0xFFB08A50, 0xFF6B4FA8, 0xFF5A46D6, 0xFF7A6250,
            0xFFB9C4D0, 0xFFFFA8D8
    };
    private static final int PLATES = 17;

    /**
     * Reference duration that the nominal tick constants are written against; beat rescales them,
     * so with a duration of 152 every phase boundary doubles (RISE_END 20 becomes 40).
     */
    private static final int NOMINAL = 76;
    private static final int RISE_END = 20;
    private static final int JUDGE_START = 20;

    /**
     * Phases in nominal ticks: rise up to RISE_END, testimony from JUDGE_START to VERDICT, verdict
     * until VERDICT_END, sinking until SINK_END.
     */
    private static final int VERDICT = 34;
    private static final int VERDICT_END = 48;
    private static final int SINK_END = 72;

    private static final double RING_MIN = 13.0;
    private static final double APEX_HEIGHT = 15.0;
    /**
     * Full inward tilt of the plates in radians, about 19.5 degrees, reached shortly after the
     * rise ends.
     */
    private static final double LEAN = 0.34;
    /**
     * Four shockwave rings leave the target at the verdict, each starting RING_EVERY ticks after
     * the previous one.
     */
    private static final int SHOCK_RINGS = 4;
    private static final int RING_EVERY = 3;
    private static final int SEAL_SIDES = 9;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Per-plate state: foot sits on the ring, inward is the unit vector toward the hub and along
     * is the horizontal tangent used for width. born, speaks and sinks are absolute ticks, and
     * flare is a highlight that onTick decays every tick.
     */
    private static final class Plate {
        Vec3 foot;
        Vec3 inward;
        Vec3 along;
        int index;
        int color;
        int rim;
        int born;
        int speaks;
        int sinks;
        float flare;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final Vec3 hub;
    private final double fieldY;
    private final double ringRadius;
    private final double plateH;
    private final double plateW;
    private final double plateT;

    private final int riseEnd;
    private final int judgeStart;
    private final int verdictAt;
    private final int verdictEnd;
    private final int sinkEnd;

    /**
     * Intensities in 0..1 written only by the tick phases and read by the renderers; colFoot is
     * how far the column's foot has lifted.
     */
    private float sphere;
    private float column;
    private float colFoot;
    private float seal;

    /**
     * spoken counts plates that have fired their beam; sentenced and dismissed make the first-tick
     * work of verdict and dismiss run once.
     */
    private int spoken;
    private boolean sentenced;
    private boolean dismissed;

    JudgmentFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The whole court is built at the height of the bottom of the target's box.
        this.fieldY = targetBox.minY;
        this.riseEnd = beat(RISE_END);
        // The max clamps keep the phases ordered with minimum gaps at short durations; with
        // duration 20, beats give 5, 5, 9, 13 and 19, but the clamps yield judgeStart 5, verdictAt
        // 13, verdictEnd 21 and sinkEnd 33.
        this.judgeStart = Math.max(riseEnd, beat(JUDGE_START));
        this.verdictAt = Math.max(judgeStart + 8, beat(VERDICT));
        this.verdictEnd = Math.max(verdictAt + 8, beat(VERDICT_END));
        this.sinkEnd = Math.max(verdictEnd + 12, beat(SINK_END));

        Vec3 mid = source.add(targetCenter).scale(0.5);
        this.hub = new Vec3(mid.x, fieldY, mid.z);
        // The ring grows with the source-target distance but never below RING_MIN: distance 10
        // gives 15, while distance 5 gives 10.5, which is raised to 13.
        this.ringRadius = Math.max(RING_MIN, source.distanceTo(targetCenter) * 0.9 + 6.0);
        this.plateH = JudgmentCourt.plateHeight(targetBox.getYsize());
        this.plateW = JudgmentCourt.plateWidth(plateH, ringRadius, PLATES);
        // Slab thickness is 6% of plate height.
        this.plateT = plateH * 0.06;
        buildCourt();
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration and rounds it, never returning less than 1 so
        // even very short effects get distinct ticks.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // Plates stand evenly around the hub, facing inward, each with staggered rise/speak/sink ticks.
    private void buildCourt() {
        for (int i = 0; i < PLATES; i++) {
            Plate p = new Plate();
            double a = Math.PI * 2.0 * i / PLATES;
            p.index = i;
            // Plate i sits at angle 2πi/17 on the ring, lifted 0.02 above the field.
            p.foot = hub.add(Math.cos(a) * ringRadius, 0.02, Math.sin(a) * ringRadius);
            p.inward = new Vec3(-Math.cos(a), 0.0, -Math.sin(a));
            // along is inward rotated a quarter turn in the horizontal plane, so it runs tangent
            // to the ring.
            p.along = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
            p.color = TYPE_COLORS[i];
            // Rim colour is the plate colour blended 35% toward white.
            p.rim = FxGeometry.lerpColor(TYPE_COLORS[i], WHITE, 0.35f);
            // At nominal timing riseEnd is 20, so the window is max(17, 16) = 17 and plate i is
            // born on tick i.
            p.born = spread(i, Math.max(PLATES, riseEnd - 4));
            // Nominal case: judgeStart 20 and verdictAt 34 give a window of 13, so plate 16 speaks
            // at 21 + round(12.24) = 33, still inside judge's age ≤ verdictAt range.
            p.speaks = judgeStart + 1 + spread(i, Math.max(1, verdictAt - judgeStart - 1));
            // Nominal case: window max(1, 72 - 48 - 6) = 18, so plate 16 sinks at 48 +
            // round(16.94) = 65, leaving room for its 7-tick descent before sinkEnd.
            p.sinks = verdictEnd + spread(i, Math.max(1, sinkEnd - verdictEnd - 6));
            plates.add(p);
        }
    }

    private static int spread(int i, int window) {
        // Linear stagger: plate 0 gets 0 and later plates approach but stay below window, because
        // i is at most PLATES - 1.
        return Math.round(i * window / (float) PLATES);
    }

    private Vec3 apex() {
        return new Vec3(targetCenter.x, fieldY + APEX_HEIGHT, targetCenter.z);
    }

    /**
     * Tilts straight up toward the hub by lean radians, then scales by plateH times k, where k is
     * how far the plate has risen.
     */
    private Vec3 plateTop(Plate p, float k, double lean) {
        Vec3 up = UP.scale(Math.cos(lean)).add(p.inward.scale(Math.sin(lean))).normalize();
        return p.foot.add(up.scale(plateH * k));
    }

    private float standing(Plate p, float t) {
        // Rises over 6 ticks after born and falls over 7 ticks after sinks; taking the minimum
        // lets whichever ramp is lower govern.
        float up = Math.max(0f, Math.min(1f, (t - p.born) / 6f));
        float down = t <= p.sinks ? 1f : Math.max(0f, 1f - (t - p.sinks) / 7f);
        return Math.min(up, down);
    }

    private double lean(float t) {
        // Lean ramps from 0 to LEAN over 8 ticks starting 6 ticks before riseEnd; as a float it
        // also interpolates between ticks when rendering.
        float k = Math.max(0f, Math.min(1f, (t - (riseEnd - 6)) / 8f));
        return LEAN * k;
    }

    private float bore() {
        return JudgmentCourt.bore(targetBox.getSize());
    }

    @Override
    protected void onTick() {
        // The windows never overlap: raise needs age ≤ riseEnd and judge needs age > judgeStart,
        // which is at least riseEnd.
        if (age <= riseEnd) {
            raise();
        }
        if (age > judgeStart && age <= verdictAt) {
            judge();
        }
        if (age > verdictAt && age <= verdictEnd) {
            verdict();
        }
        if (age > verdictEnd) {
            dismiss();
        }
        for (Plate p : plates) {
            // Flare loses 14% per tick, so a full flare of 1 drops below the 0.05 disc threshold
            // after about 20 ticks.
            p.flare *= 0.86f;
        }
    }

    private void raise() {
        // One-time opening on the first tick: the caster channels until a few ticks past the
        // verdict.
        if (age == 1) {
            channelSelf(verdictAt + 4f);
            sound(hub, SoundEvents.BELL_RESONATE, 0.9f, 0.6f);
            sound(hub, SoundEvents.BEACON_ACTIVATE, 0.8f, 0.5f);
            sound(source, SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.4f);
        }
        gatherSelf(0.6f);
        for (Plate p : plates) {
            // Each plate's rise sounds, dust and motes fire on the tick after its birth tick, with
            // pitch stepping up by plate index.
            if (age != p.born + 1) {
                continue;
            }
            sound(p.foot, SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.5f + p.index * 0.03f);
            sound(p.foot, SoundEvents.STONE_FALL, 0.5f, 0.4f);
            for (int i = 0; i < 3; i++) {
                puff(p.foot.add(jitter(0.5)).add(0, 0.1, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 24 + rnd.nextInt(10), 0.34f, 0.045f, DARK_STONE, 0.3f);
            }
            mote(p.foot.add(0, 0.2, 0), new Vec3(0, 0.12, 0), 14, 0.07f * scale, p.rim, WHITE_GOLD, -0.004f, 0.96f);
        }
        if (age % 4 == 0) {
            sound(hub, SoundEvents.BEACON_AMBIENT, 0.45f, 0.5f + age * 0.01f);
        }
        // Screen shake grows linearly with rise progress, reaching 0.04 at riseEnd.
        traumaNear(0.04f * (age / (float) riseEnd), 40.0);
    }

    private void judge() {
        Vec3 top = apex();
        for (Plate p : plates) {
            if (age != p.speaks) {
                continue;
            }
            // Each plate that speaks bumps spoken, and the sphere grows to spoken/17; every fourth
            // one adds a level-up chime at the apex.
            spoken++;
            p.flare = 0.7f;
            sphere = Math.min(1f, spoken / (float) PLATES);
            sound(p.foot, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.6f + spoken * 0.07f);
            if (spoken % 4 == 0) {
                sound(top, SoundEvents.PLAYER_LEVELUP, 0.45f, 0.5f + spoken * 0.04f);
            }
            // Motes leave the tilted plate top aimed at the apex, at speed 0.5 to 0.8.
            Vec3 from = plateTop(p, 1f, lean(age));
            for (int i = 0; i < 3; i++) {
                mote(from.add(jitter(0.2)), top.subtract(from).normalize().scale(0.5 + rnd.nextDouble() * 0.3),
                        10, 0.06f * scale, p.rim, WHITE_GOLD, 0f, 0.97f);
            }
        }
        if (age % 3 == 0) {
            for (int i = 0; i < 2; i++) {
                // Every third tick two motes start 2 to 3.5 units out from the apex and drift
                // inward toward it.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(top.add(out.scale(2.0 + rnd.nextDouble() * 1.5)), out.scale(-0.16),
                        10, 0.06f * scale, WHITE_GOLD, GOLD, 0f, 0.95f);
            }
        }
        if (age % 5 == 0) {
            sound(top, SoundEvents.BEACON_AMBIENT, 0.5f, 0.8f + sphere * 0.8f);
        }
    }

    private void verdict() {
        // First verdict tick: saturate sphere, column and seal, flare every plate, play the
        // impact, hit the target with a knockdown and burst 44 sparks and 12 dust puffs at the
        // ground point.
        if (!sentenced) {
            sentenced = true;
            column = 1f;
            colFoot = 0f;
            sphere = 1f;
            seal = 1f;
            for (Plate p : plates) {
                p.flare = 1f;
            }
            sound(ground(), SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.45f);
            sound(ground(), SoundEvents.BELL_BLOCK, 1f, 0.7f);
            sound(ground(), SoundEvents.ANVIL_LAND, 0.9f, 0.5f);
            sound(apex(), SoundEvents.PLAYER_LEVELUP, 0.8f, 0.6f);
            traumaNear(0.9f, 48.0);
            strikeTarget(1.7f, React.KNOCKDOWN);
            for (int i = 0; i < 44; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(ground().add(0, 0.2, 0),
                        out.scale(0.25 + rnd.nextDouble() * 0.5).add(0, 0.18 + rnd.nextDouble() * 0.3, 0),
                        18 + rnd.nextInt(14), 0.09f * scale, rnd.nextInt(3) == 0 ? WHITE : WHITE_GOLD, GOLD, 0.025f, 0.96f);
            }
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(1.1)).add(0, 0.1, 0), jitter(0.05).add(0, 0.05, 0),
                        28 + rnd.nextInt(14), 0.45f, 0.06f, DARK_STONE, 0.3f);
            }
        }
        // Keeps pressing the target on every tick of the verdict window, not just the first.
        pressTarget(0.9f);
        if (age % 2 == 0) {
            Vec3 at = ground().add(jitter(bore() * 1.2));
            mote(new Vec3(at.x, fieldY + 0.1, at.z), new Vec3(0, 0.22 + rnd.nextDouble() * 0.2, 0),
                    14, 0.07f * scale, WHITE_GOLD, GOLD, -0.006f, 0.96f);
        }
        if (age % 4 == 0) {
            sound(ground(), SoundEvents.BEACON_AMBIENT, 0.6f, 0.4f);
        }
    }

    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            sound(apex(), SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.55f);
            sound(hub, SoundEvents.BELL_RESONATE, 0.7f, 0.45f);
        }
        // k runs from 0 to 1 across the sinking window; with a window of 24 at age verdictEnd +
        // 12, k is 0.5, colFoot is 0.8 and column is 0.4.
        float k = (age - verdictEnd) / (float) Math.max(1, sinkEnd - verdictEnd);
        colFoot = Math.min(1f, k * 1.6f);
        column = Math.max(0f, 1f - k * 1.2f);
        // The sphere loses 0.07 per tick, so from 1 it falls below the draw threshold of 0.03
        // after 14 ticks.
        sphere = Math.max(0f, sphere - 0.07f);
        // The seal holds until the last eight ticks before sinkEnd, then loses 0.12 per tick.
        seal = age > sinkEnd - 8 ? Math.max(0f, seal - 0.12f) : seal;
        for (Plate p : plates) {
            // Each plate's sink sound and dust fire on the tick after its sink tick.
            if (age == p.sinks + 1) {
                sound(p.foot, SoundEvents.DEEPSLATE_BREAK, 0.5f, 0.35f);
                puff(p.foot.add(0, 0.15, 0), new Vec3(0, 0.03, 0), 22, 0.3f, 0.04f, DARK_STONE, 0.24f);
            }
        }
        if (age % 4 == 0) {
            mote(ground().add(jitter(2.0)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    18, 0.05f * scale, GOLD, AMBER, -0.003f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order: rims first, then beams, sphere, column and seal above them.
        drawRims(buffer, cam, t);
        drawTestimony(buffer, cam, camLeft, camUp, t);
        drawSphere(buffer, cam, camLeft, camUp, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawSeal(buffer, cam, t);
    }

    private void drawRims(VertexConsumer buffer, Vec3 cam, float t) {
        double lean = lean(t);
        for (Plate p : plates) {
            float k = standing(p, t);
            // Plates that are nearly fully down or not yet up are skipped.
            if (k <= 0.02f) {
                continue;
            }
            Vec3 up = UP.scale(Math.cos(lean)).add(p.inward.scale(Math.sin(lean))).normalize();
            Vec3 top = p.foot.add(up.scale(plateH * k));
            Vec3 half = p.along.scale(plateW * 0.5);
            // Side edges stand 0.18 beyond the plate's half width, and face pushes every edge 1.2
            // thicknesses inward so the glow sits in front of the stone face drawn by renderDark.
            Vec3 clear = p.along.scale(plateW * 0.5 + 0.18);
            Vec3 face = p.inward.scale(plateT * 1.2);
            Vec3 lift = up.scale(0.18);
            int rim = p.flare > 0.02f ? FxGeometry.lerpColor(p.rim, WHITE, p.flare) : p.rim;
            // Flare whitens the rim and raises alpha from 0.55 to 1.0 of fade.
            float a = fade * (0.55f + 0.45f * p.flare);
            edge(buffer, cam, p.foot.add(clear).add(face), top.add(clear).add(face), rim, a);
            edge(buffer, cam, p.foot.subtract(clear).add(face), top.subtract(clear).add(face), rim, a);
            edge(buffer, cam, top.subtract(half).add(face).add(lift), top.add(half).add(face).add(lift), rim, a);
            if (p.flare > 0.05f) {
                FxGeometry.disc(buffer, cam, top.add(face), p.inward, (float) (plateW * 0.7) * p.flare,
                        10, WHITE, rim, 0.55f * p.flare * fade, 0f);
            }
        }
    }

    private void edge(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, int color, float alpha) {
        // A narrow white-cored strip plus a wider halo strip at 30% alpha.
        strip(buffer, cam, a, b, 0.1f * scale, WHITE, color, alpha);
        strip(buffer, cam, a, b, 0.22f * scale, color, color, alpha * 0.3f);
    }

    private void strip(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float halfWidth, int core, int skirt, float alpha) {
        Vec3 run = b.subtract(a);
        // A zero-length run has no direction to normalize, so nothing is drawn.
        if (run.lengthSqr() < 1e-8) {
            return;
        }
        // Width is perpendicular to both the run and UP; a vertical run makes that cross product
        // vanish, so the x axis is used instead.
        Vec3 off = run.cross(UP);
        if (off.lengthSqr() < 1e-6) {
            off = new Vec3(1, 0, 0);
        }
        off = off.normalize().scale(halfWidth);
        // Full alpha up to 85% of the run, then the last stretch fades to zero at b.
        Vec3 knee = a.add(run.scale(0.85));
        stripSpan(buffer, cam, a, knee, off, core, skirt, alpha, alpha);
        stripSpan(buffer, cam, knee, b, off, core, skirt, alpha, 0f);
    }

    private void stripSpan(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 off, int core, int skirt, float alphaA, float alphaB) {
        // Two quads, one on each side of the centreline, each shading from the core colour at
        // alpha down to the skirt colour at zero alpha for a soft edge.
        Vec3 a1 = a.add(off), b1 = b.add(off);
        Vec3 a2 = a.subtract(off), b2 = b.subtract(off);
        FxGeometry.quadShaded(buffer, cam,
                a1.x, a1.y, a1.z, skirt, 0f, a.x, a.y, a.z, core, alphaA,
                b.x, b.y, b.z, core, alphaB, b1.x, b1.y, b1.z, skirt, 0f);
        FxGeometry.quadShaded(buffer, cam,
                a.x, a.y, a.z, core, alphaA, a2.x, a2.y, a2.z, skirt, 0f,
                b2.x, b2.y, b2.z, skirt, 0f, b.x, b.y, b.z, core, alphaB);
    }

    private void drawTestimony(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No beams before testimony begins or once the effect is dying.
        if (t <= judgeStart || dying) {
            return;
        }
        Vec3 top = apex();
        double lean = lean(t);
        for (Plate p : plates) {
            if (t < p.speaks || t > p.sinks) {
                continue;
            }
            float k = standing(p, t);
            if (k <= 0.02f) {
                continue;
            }
            // held fades a beam in over 3 ticks after its plate speaks; alive fades all beams out
            // over 8 ticks after verdictEnd.
            float held = Math.min(1f, (t - p.speaks) / 3f);
            float alive = t > verdictEnd ? Math.max(0f, 1f - (t - verdictEnd) / 8f) : 1f;
            if (alive <= 0.02f) {
                continue;
            }
            Vec3 from = plateTop(p, k, lean);
            FxGeometry.cylinder(buffer, cam, from, top, 0.14f * scale, 0.05f * scale, 8,
                    p.rim, WHITE_GOLD, 0.55f * held * alive * fade, 0.25f * held * alive * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, top, 0.06f * scale, WHITE,
                    0.45f * held * alive * fade);
        }
    }

    private void drawSphere(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (sphere <= 0.03f) {
            return;
        }
        Vec3 top = apex();
        // Radius grows from 0.8 to 3.2 times scale as sphere goes from 0 to 1.
        float r = (float) (0.8 + 2.4 * sphere) * scale;
        FxGeometry.sphereBand(buffer, cam, top, UP, r, -1.57f, 1.57f, 4, 14, GOLD, WHITE_GOLD, 0.55f * sphere * fade, 0.75f * sphere * fade);
        FxGeometry.sphereBand(buffer, cam, top, UP, r * 0.55f, -1.57f, 1.57f, 3, 12, WHITE, WHITE, 0.9f * sphere * fade, 0.95f * sphere * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, top, r * 1.6f, 0.14f * scale, WHITE_GOLD, 0.45f * sphere * fade, 30);
        for (Plate p : plates) {
            if (t < p.speaks) {
                continue;
            }
            // Only plates that have spoken get a shard. Azimuth comes from the plate index and
            // turns 0.012 rad per tick; latitude is scattered within ±0.7 rad, and reach pulses
            // between 0.9r and 1.6r.
            double a = Math.PI * 2.0 * p.index / PLATES + t * 0.012;
            double lat = Math.sin(p.index * 1.9) * 0.7;
            Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
            float reach = r * (1.25f + 0.35f * (float) Math.sin(t * 0.14 + p.index));
            FxGeometry.shard(buffer, cam, top.add(out.scale(r * 0.92)), top.add(out.scale(reach)),
                    r * 0.16f, p.rim, WHITE_GOLD, (0.45f + 0.45f * p.flare) * sphere * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, top.x, top.y, top.z, 0.3f, 0.11f,
                8, WHITE_GOLD, WHITE, 0.28f * sphere * fade, t * 0.05f);
    }

    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (column <= 0.03f) {
            return;
        }
        Vec3 top = apex();
        // As colFoot goes to 1 the foot lifts 14 units, shrinking the column up toward the apex,
        // which sits 15 above the field.
        double footY = fieldY + 0.05 + colFoot * 14.0;
        Vec3 foot = new Vec3(targetCenter.x, footY, targetCenter.z);
        float r = bore() * column;
        float a = column * fade;
        FxGeometry.cylinder(buffer, cam, top, foot, r * 0.55f, r * 1.25f, 18, GOLD, WHITE_GOLD, 0.22f * a, 0.32f * a);
        FxGeometry.cylinder(buffer, cam, top, foot, r * 0.3f, r * 0.7f, 14, WHITE_GOLD, WHITE, 0.45f * a, 0.65f * a);
        FxGeometry.cylinder(buffer, cam, top, foot, r * 0.1f, r * 0.22f, 10, WHITE, WHITE, 0.95f * a, 0.95f * a);
        // The ground splash is drawn only while the column foot is still near the ground.
        if (colFoot < 0.05f) {
            FxGeometry.disc(buffer, cam, new Vec3(foot.x, fieldY + 0.06, foot.z), UP, r * 2.2f, 24, WHITE, GOLD, 0.6f * a, 0.04f * a);
        }
        // Nominal case: verdictAt 34 and sinkEnd 72 give a 26-tick life. Ring i starts 3i ticks
        // after the verdict, grows by 14 from 1.2r (capped at 18) and fades linearly, with segment
        // count growing with radius up to 96.
        float ringLife = Math.max(8f, sinkEnd - verdictAt - 12);
        for (int i = 0; i < SHOCK_RINGS; i++) {
            float since = t - verdictAt - i * RING_EVERY;
            if (since < 0) {
                continue;
            }
            float k = since / ringLife;
            if (k > 1f) {
                continue;
            }
            float rad = Math.min(18f, r * 1.2f + k * 14f);
            int segs = (int) Math.min(96f, 24f + rad * 3f);
            FxGeometry.ring(buffer, cam, targetCenter.x, fieldY + 0.05 + i * 0.01, targetCenter.z, rad,
                    0.45f * scale, i % 2 == 0 ? WHITE_GOLD : GOLD, 0.55f * (1f - k) * fade, segs);
        }
        // The camera-facing ring widens from 1.6r to 3.6r as the column fades.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, r * (1.6f + (1f - column) * 2f), 0.2f * scale, WHITE, 0.4f * a, 30);
    }

    private void drawSeal(VertexConsumer buffer, Vec3 cam, float t) {
        if (seal <= 0.03f) {
            return;
        }
        Vec3 g = ground();
        // Two glyphs at twice the bore radius, rotating in opposite directions at different
        // speeds.
        float r = bore() * 2.0f;
        FxGeometry.glyph(buffer, cam, g.x, fieldY + 0.07, g.z, r, SEAL_SIDES, 0.16f * scale, t * 0.02, GOLD, 0.55f * seal * fade, true);
        FxGeometry.glyph(buffer, cam, g.x, fieldY + 0.08, g.z, r * 0.55f, SEAL_SIDES, 0.1f * scale, -t * 0.035, WHITE_GOLD, 0.45f * seal * fade, false);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double lean = lean(t);
        for (Plate p : plates) {
            float k = standing(p, t);
            if (k <= 0.02f) {
                continue;
            }
            Vec3 up = UP.scale(Math.cos(lean)).add(p.inward.scale(Math.sin(lean))).normalize();
            Vec3 top = p.foot.add(up.scale(plateH * k));
            Vec3 half = p.along.scale(plateW * 0.5);
            Vec3 face = p.inward.scale(plateT);
            int lit = FxGeometry.lerpColor(STONE, p.color, 0.7f);
            int flank = FxGeometry.lerpColor(STONE, p.color, 0.45f);
            float a = 0.95f * fade * JudgmentCourt.sightFade(cam.x, cam.z, targetCenter.x, targetCenter.z,
                    p.foot.x, p.foot.z, plateW * 0.5);
            slab(fog, cam, p.foot, top, half, face, lit, a);
            slab(fog, cam, p.foot, top, half, face.scale(-1), DARK_STONE, a);
            // Swapping half and face turns the quad to span the thickness, offset to each side by
            // the half width, which forms the flanks.
            slab(fog, cam, p.foot, top, face, half, flank, a);
            slab(fog, cam, p.foot, top, face, half.scale(-1), flank, a);
        }
    }

    private void slab(VertexConsumer fog, Vec3 cam, Vec3 foot, Vec3 top, Vec3 half, Vec3 off, int color, float alpha) {
        // One quad from foot to top, spanning ±half and shifted by off.
        Vec3 a0 = foot.add(half).add(off);
        Vec3 a1 = foot.subtract(half).add(off);
        Vec3 b1 = top.subtract(half).add(off);
        Vec3 b0 = top.add(half).add(off);
        FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, b1.x, b1.y, b1.z, b0.x, b0.y, b0.z, color, alpha);
    }
}
