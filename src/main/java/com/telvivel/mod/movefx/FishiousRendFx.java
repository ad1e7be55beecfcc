/*
 * Animates a water-jawed bite on a timeline that goes through four phases: gape, seize, rend and
 * release. onTick chooses the phase act from age against tick marks scaled to the effect's
 * duration, and each act eases the shared state floats (jaws, gape, bite, roll, seal, tear) and
 * spawns motes, puffs and sounds. The render passes read that same state to place the hinge and
 * the jaw geometry, so tooth, jet, tether and curtain positions all follow the current bite and
 * roll. renderCore advances the thrown spray droplets once per tick and then draws the water
 * layers, while renderDark draws the bone jaws and teeth into the fog buffer.
 */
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
 * Fishious Rend — toothed jaws gape open, clamp onto the victim, roll to rend
 * it apart, then let go, leaving thrown spray and falling water curtains.
 */
final class FishiousRendFx extends AbstractMoveFx {

    private static final int WATER = 0xFF3EA8E8;
    private static final int PALE = 0xFFDCF3FF;
    private static final int DEEP = 0xFF11447F;
    private static final int BONE = 0xFFE8DCC0;
    private static final int BONE_DARK = 0xFF8E7F62;
    private static final int WOUND = 0xFFD8203A;
    private static final int MIST = 0xFF5D7684;

    /**
     * Phase marks are written against a 50-tick timeline and rescaled by beat(); the real tick
     * marks are kept in gapeEnd, seizeTick, rendTick and releaseTick.
     */
    private static final int NOMINAL = 50;
    private static final int GAPE_END = 14;
    private static final int SEIZE_TICK = 16;
    private static final int REND_TICK = 26;
    private static final int RELEASE_TICK = 38;

    /**
     * GAPE_MAX is the full opening angle in radians between the two jaws, and each jaw takes half
     * of it; REND_ROLL is the total twist in radians applied during the rend.
     */
    private static final float GAPE_MAX = 0.8f;
    private static final int TEETH_PER_JAW = 7;
    private static final float TOOTH_SPAN = 0.30f;
    private static final float PLATE_THICK = 0.09f;
    private static final double REND_ROLL = 2.1;
    private static final double DRAG_STEP = 0.1;

    private static final int JET_SIDES = 8;
    private static final float JET_SPAN = 1.35f;
    private static final int STRANDS = 3;
    private static final int STRAND_POINTS = 9;
    private static final double STRAND_TURNS = 1.15;
    private static final int CURTAINS = 5;
    private static final float CURTAIN_TICKS = 10f;
    private static final int TEAR_JETS = 9;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    /**
     * Eased 0..1 levels shared by the act and draw methods, except roll, which is an angle in
     * radians; tear decays by 0.86 each tick, so from 1 it falls below 0.05 after about 20 ticks.
     */
    private float jaws, gape, bite, roll, seal, tear;
    /**
     * One-shot latches, so the opening sound and burst of each phase fire only once even though
     * each act runs on every tick of its phase.
     */
    private boolean gaping, seized, rent, released;
    private int rendAt = -1, releasedAt = -1;

    /**
     * Seam position pinned at the moment of seizure; while it is null, seam() and hinge() fall
     * back to the live impactPoint.
     */
    private Vec3 seamAt;
    private final List<Spray> spray = new ArrayList<>();
    /**
     * Last age at which spray was stepped; renderCore uses it to step the spray once per tick
     * rather than once per frame.
     */
    private int lastAdvanced = -1;

    /**
     * Ground height taken once from the target box at construction, used as the floor that keeps
     * the jaws, teeth, strands and spray above ground.
     */
    private final double fieldY;
    private final int gapeEnd, seizeTick, rendTick, releaseTick;

    FishiousRendFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;

        // The max() chain keeps the phases in order with minimum gaps even for short effects; with
        // a duration of 25, gapeEnd=7, seizeTick=8, rendTick=13 and releaseTick=19.
        this.gapeEnd = beat(GAPE_END);
        this.seizeTick = Math.max(gapeEnd + 1, beat(SEIZE_TICK));
        this.rendTick = Math.max(seizeTick + 4, beat(REND_TICK));
        this.releaseTick = Math.max(rendTick + 6, beat(RELEASE_TICK));
    }

    /**
     * Scales a nominal tick to the actual duration and rounds it, never returning below 1; for
     * example, 26 at a duration of 50 stays 26.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Length of the rend roll in ticks, 85% of the rend phase with a floor of 4;
     * releaseTick-rendTick=12 gives 10.2.
     */
    private float rendTicks() {
        return Math.max(4f, (releaseTick - rendTick) * 0.85f);
    }

    /**
     * The jaws pull back 0.1 block for each tick held after seizeTick, frozen at releaseTick;
     * seizeTick 16 and age 30 give 1.4, and any age from 38 on gives 2.2.
     */
    private double dragBack() {
        if (!seized) return 0.0;
        int held = Math.min(age, releaseTick) - seizeTick;
        return Math.max(0, held) * DRAG_STEP;
    }

    /**
     * When the user is gone or missing, a fixed box around source stands in, so the hinge can
     * still be placed.
     */
    private AABB body() {
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    private AABB victim() {
        Entity e = targetEntity();
        return e != null ? drawnBox(e) : targetBox;
    }

    /**
     * Rodrigues rotation of v about axis by ang; the axis must be unit length or the result is
     * distorted.
     */
    private static Vec3 spinAbout(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.scale(c).add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /**
     * The hinge axis is the aim's sideways vector twisted by the current roll, so the whole jaw
     * rolls about dir as roll grows.
     */
    private Vec3 across() {
        return spinAbout(aroundAim(0.0), dir, roll);
    }

    private Vec3 plateUp() {
        return spinAbout(aroundAim(Math.PI / 2.0), dir, roll);
    }

    /**
     * Jaw size follows the victim's box, with floors so that small targets still get visible jaws.
     */
    private float jawLength() {
        return (float) Math.max(0.9, victim().getSize() * 0.85);
    }

    private float halfWidth() {
        return (float) Math.max(0.35, victim().getXsize() * 0.55);
    }

    private float toothLength() {
        return jawLength() * TOOTH_SPAN;
    }

    private float gapeAngle() {
        return GAPE_MAX * gape;
    }

    /**
     * While bite rises from 0 to 1, the hinge slides from just ahead of the user's mouth to a
     * point behind the seam, pulled back further by dragBack. The drop floor is the open lower
     * jaw's fall (sin of the gape angle times the jaw length) plus a tooth and a margin, so the
     * lower jaw and its teeth stay above fieldY.
     */
    private Vec3 hinge() {
        Vec3 carried = mouth().add(dir.scale(Math.max(0.35, body().getXsize() * 0.35)));
        Vec3 landed = (seamAt != null ? seamAt : impactPoint)
                .subtract(dir.scale(jawLength() * 0.62 + dragBack()));
        Vec3 at = carried.lerp(landed, bite);
        double drop = Math.sin(gapeAngle()) * jawLength() + toothLength() + 0.18;
        double floor = fieldY + drop;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /**
     * row is -1 for the lower jaw and 1 for the upper jaw; each jaw tilts half the gape angle to
     * its own side of dir, about the hinge axis.
     */
    private Vec3 jawDir(int row) {
        return spinAbout(dir, across(), row * gapeAngle() * 0.5);
    }

    /**
     * Inward-facing normal of a jaw plate; when jawDir is parallel to across, the cross product
     * vanishes and the rolled up vector stands in.
     */
    private Vec3 plateFace(int row) {
        Vec3 n = jawDir(row).cross(across());
        return n.lengthSqr() < 1e-9 ? plateUp().scale(-row) : n.normalize().scale(row);
    }

    private Vec3 hingeCorner(int side) {
        return hingeCorner(side, hinge(), across(), halfWidth());
    }

    private Vec3 rimCorner(int row, int side) {
        return rimCorner(row, side, hinge(), across(), jawLength(), halfWidth());
    }

    /**
     * The overloads that take h, ax, jl and hw let renderDark compute the hinge, axis and sizes
     * once and reuse them for every tooth instead of recomputing the hinge.
     */
    private Vec3 hingeCorner(int side, Vec3 h, Vec3 ax, float hw) {
        return h.add(ax.scale(side * hw));
    }

    /**
     * The rim is narrowed to 78% of the hinge width, so each plate tapers toward its tip.
     */
    private Vec3 rimCorner(int row, int side, Vec3 h, Vec3 ax, float jl, float hw) {
        return h.add(ax.scale(side * hw * 0.78)).add(jawDir(row).scale(jl));
    }

    /**
     * A fixed pattern, not random, so tooth lengths do not flicker between frames; (i*7+3)%5 for
     * i=0..6 gives 3,0,2,4,1,3,0, so the factors run from 0.55 to 1.19.
     */
    private float toothLength(int i, float jl) {
        return jl * TOOTH_SPAN * (0.55f + ((i * 7 + 3) % 5) * 0.16f);
    }

    /**
     * Teeth are spaced evenly along the rim from side -1 to side 1, which needs TEETH_PER_JAW of
     * at least 2 to avoid dividing by zero.
     */
    private Vec3 toothRoot(int row, int i, Vec3 h, Vec3 ax, float jl, float hw) {
        double u = i / (double) (TEETH_PER_JAW - 1);
        return rimCorner(row, -1, h, ax, jl, hw).lerp(rimCorner(row, 1, h, ax, jl, hw), u);
    }

    private Vec3 toothTip(int row, int i, Vec3 root, float jl) {
        float len = toothLength(i, jl);
        // Teeth point along the plate normal toward the opposite jaw, with a quarter-length lean
        // forward along the jaw.
        Vec3 into = plateFace(row).scale(len).add(jawDir(row).scale(len * 0.25));
        Vec3 tip = root.add(into);
        double floor = fieldY + 0.08;
        return tip.y < floor ? new Vec3(tip.x, floor, tip.z) : tip;
    }

    /**
     * The bite point is lifted at least 0.30 above ground, so effects centred on it do not sink
     * into the floor.
     */
    private Vec3 seam() {
        Vec3 at = seamAt != null ? seamAt : impactPoint;
        double floor = fieldY + 0.30;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    @Override
    protected void onTick() {
        // tear decays before the phase dispatch, so the burst set by rendAct starts fading on the
        // next tick.
        tear *= 0.86f;

        // The phase ranges are inclusive of gapeEnd and exclusive of rendTick and releaseTick; the
        // seize phase covers the gap before seizeTick while bite is still ramping.
        if (age <= gapeEnd) {
            gapeAct();
        } else if (age < rendTick) {
            seizeAct();
        } else if (age < releaseTick) {
            rendAct();
        } else {
            releaseAct();
        }
    }

    @Override
    protected void onMissed() {
        // After a seize, a miss re-pins the seam to the current impactPoint.
        if (seized) seamAt = impactPoint;
    }

    private void gapeAct() {
        if (!gaping) {
            gaping = true;
            sound(mouth(), SoundEvents.BONE_BLOCK_HIT, 0.85f, 0.5f);
            sound(mouth(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.75f, 0.6f);
            sound(mouth(), SoundEvents.BOTTLE_FILL, 0.6f, 0.55f);
        }
        // jaws reaches full two ticks before gape does; with gapeEnd=14, jaws steps by 1/12 and
        // gape by 1/14 each tick, and both are capped at 1.
        jaws = Math.min(1f, jaws + 1f / Math.max(2, gapeEnd - 2));
        gape = Math.min(1f, gape + 1f / Math.max(2, gapeEnd));
        gatherSelf(0.5f + 0.5f * gape);

        if (age % 2 == 0) {
            sound(hinge(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.6f + gape * 0.5f);
        }

        // Water jets and mist stream backward from the hinge corners while the mouth opens.
        Vec3 back = dir.scale(-1);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 at = hingeCorner(side).add(back.scale(jawLength() * rnd.nextDouble() * JET_SPAN));
            mote(at.add(jitter(0.08)), back.scale(0.16 + rnd.nextDouble() * 0.14).add(jitter(0.04)),
                    9 + rnd.nextInt(5), 0.055f * scale, PALE, WATER, 0.014f, 0.96f);
        }
        if (age % 3 == 0) {
            puff(hinge().add(back.scale(jawLength() * 0.7)).add(jitter(0.3)),
                    back.scale(0.08).add(0, 0.03, 0), 16 + rnd.nextInt(8), 0.26f, 0.035f, MIST, 0.22f);
        }
    }

    private void seizeAct() {
        jaws = 1f;
        // bite rises by 0.24 per tick, so the jaws reach the victim in five ticks of this phase.
        bite = Math.min(1f, bite + 0.24f);

        // The latch makes the seizure fire once, on the first seize-phase tick at or after
        // seizeTick; seamAt is pinned there so later impactPoint movement no longer moves the
        // bite.
        if (!seized && age >= seizeTick) {
            seized = true;
            seamAt = impactPoint;
            seal = 1f;
            pressTarget(1f);
            traumaNear(0.22f, 22.0);
            headbuttSelf(0f);
            sound(seam(), SoundEvents.FOX_BITE, 1f, 0.5f);
            sound(seam(), SoundEvents.BONE_BLOCK_BREAK, 0.85f, 0.6f);
            sound(seam(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.6f);
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(seam().add(out.scale(halfWidth() * 0.8)),
                        out.scale(0.12 + rnd.nextDouble() * 0.16).add(0, 0.06, 0),
                        12 + rnd.nextInt(8), 0.055f * scale, PALE, WATER, 0.018f, 0.95f);
            }
        }

        if (seized) {
            // After the seizure the jaws snap shut by 0.30 per tick but keep a 0.1 gap.
            gape = Math.max(0.1f, gape - 0.30f);
            pressTarget(1f);
            if (age % 3 == 0) {
                sound(seam(), SoundEvents.CHAIN_HIT, 0.35f, 0.55f + rnd.nextFloat() * 0.15f);
                mote(seam().add(jitter(halfWidth() * 0.6)),
                        jitter(0.03).add(0, 0.04, 0), 10, 0.05f * scale, WATER, PALE, 0.01f, 0.95f);
            }
        }
    }

    private void rendAct() {
        jaws = 1f;
        bite = 1f;
        gape = Math.max(0.06f, gape - 0.05f);
        // roll follows smoothstep k²(3−2k), going from 0 to REND_ROLL over rendTicks() with zero
        // speed at both ends; at k=0.5 it is 1.05 radians.
        float k = Math.min(1f, (age - rendTick) / rendTicks());
        roll = (float) (REND_ROLL * k * k * (3f - 2f * k));

        // The first rend tick strikes the target, sets tear to 1 and throws the spray; all of
        // these happen once.
        if (!rent) {
            rent = true;
            rendAt = age;
            tear = 1f;
            strikeTarget(1.6f, AbstractMoveFx.React.SNAP);
            traumaNear(0.68f, 36.0);
            sound(seam(), SoundEvents.GENERIC_SPLASH, 0.95f, 0.95f);
            sound(seam(), SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.75f);
            sound(seam(), SoundEvents.BONE_BLOCK_BREAK, 1f, 0.5f);
            sound(seam(), SoundEvents.RAVAGER_ATTACK, 0.8f, 0.6f);
            spawnSpray();
        }

        if (age % 2 == 0) {
            sound(seam(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.55f + rnd.nextFloat() * 0.3f);
        }
        pressTarget(1f);

        // Debris flies off one side of the hinge axis at random; one mote in four on average uses
        // the wound colour.
        Vec3 out = across().scale(rnd.nextBoolean() ? 1 : -1);
        mote(seam().add(jitter(halfWidth() * 0.7)),
                out.scale(0.18 + rnd.nextDouble() * 0.20).add(0, 0.1, 0),
                12 + rnd.nextInt(8), 0.06f * scale, rnd.nextInt(4) == 0 ? WOUND : PALE,
                WATER, 0.022f, 0.95f);
        if (age % 3 == 0) {
            puff(seam().add(jitter(halfWidth())), out.scale(0.06).add(0, 0.04, 0),
                    20 + rnd.nextInt(10), 0.30f, 0.04f, MIST, 0.28f);
        }
    }

    private void spawnSpray() {
        // Droplets live until about two ticks before the effect ends, but at least 14 ticks.
        int life = Math.max(14, duration - age - 2);
        for (int i = 0; i < 24; i++) {
            Spray s = new Spray();
            // Directions spread in the rolled plate plane with a small fore-aft part; a near-zero
            // sum falls back to plateUp before normalizing.
            Vec3 out = across().scale((rnd.nextDouble() - 0.5) * 2.0)
                    .add(plateUp().scale((rnd.nextDouble() - 0.5) * 2.0))
                    .add(dir.scale(-0.3 + rnd.nextDouble() * 0.6));
            out = out.lengthSqr() < 1e-6 ? plateUp() : out.normalize();
            s.pos = seam().add(out.scale(halfWidth() * 0.6));
            s.prev = s.pos;
            s.vel = out.scale(0.24 + rnd.nextDouble() * 0.30).add(0, 0.10, 0);
            s.len = (0.30f + rnd.nextFloat() * 0.45f) * scale;
            s.girth = (0.050f + rnd.nextFloat() * 0.05f) * scale;
            // Indices 0, 6, 12 and 18 make four of the 24 droplets red.
            s.red = (i % 6) == 0;
            s.life = life;
            spray.add(s);
        }
    }

    private void releaseAct() {
        if (!released) {
            released = true;
            releasedAt = age;
            // Pins roll at its full value, so the jaws hold the final twist whatever k had reached
            // when the rend phase ended.
            roll = (float) REND_ROLL;
            sound(seam(), SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.8f);
            sound(hinge(), SoundEvents.BONE_BLOCK_HIT, 0.6f, 0.7f);
        }
        // Fades the jaws out over about 22 ticks while they reopen, pull off the victim and the
        // seal collar fades.
        jaws = Math.max(0f, jaws - 0.045f);
        gape = Math.min(1f, gape + 0.14f);
        bite = Math.max(0f, bite - 0.05f);
        seal *= 0.88f;

        if (age % 3 == 0) {
            sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 0.7f + rnd.nextFloat() * 0.5f);
            // Drips fall from the lower jaw's rim, a random side each time.
            mote(rimCorner(-1, rnd.nextBoolean() ? 1 : -1).add(jitter(0.12)),
                    new Vec3(0, -0.14, 0).add(jitter(0.02)), 12 + rnd.nextInt(6),
                    0.05f * scale, PALE, WATER, 0.03f, 0.97f);
        }
        if (age % 4 == 0) {
            puff(ground().add(jitter(halfWidth() * 1.2)).add(0, 0.1, 0),
                    new Vec3(0, 0.02, 0), 20 + rnd.nextInt(10), 0.26f, 0.035f, MIST, 0.16f);
        }
    }

    /**
     * Explicit integration with gravity 0.032 and drag 0.972 per tick; prev keeps the last
     * position for interpolation between frames.
     */
    private void advanceSpray() {
        Iterator<Spray> it = spray.iterator();
        while (it.hasNext()) {
            Spray s = it.next();
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.032, 0).scale(0.972);
            s.pos = s.pos.add(s.vel);
            // Landing clamps the droplet to the ground, stops its fall and keeps 30% of its
            // sideways speed so it skids.
            if (s.pos.y < fieldY + 0.06) {
                s.pos = new Vec3(s.pos.x, fieldY + 0.06, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.3, 0, s.vel.z * 0.3);
            }
            // Droplets are removed once age reaches life, so the list empties by itself.
            if (++s.age >= s.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Rendering can run more than once per tick, so spray is stepped only when age has
        // changed.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceSpray();
        }
        if (fade <= 0.03f) return;
        drawJets(buffer, cam, camLeft, camUp, t);
        drawSeal(buffer, cam, camLeft, camUp, t);
        drawTether(buffer, cam, camLeft, camUp);
        drawStrands(buffer, cam, camLeft, camUp, t);
        drawWound(buffer, cam, camLeft, camUp, t);
        drawSpray(buffer, cam, t);
        drawCurtains(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Jets show only before release; once seized they run at full drive and stretch by up to 1.6×
     * as bite completes.
     */
    private void drawJets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (jaws <= 0.04f || dying || released) return;
        float drive = seized ? 1f : gape;
        if (drive <= 0.06f) return;
        float len = jawLength() * JET_SPAN * drive * (1f + 0.6f * bite);
        float r = halfWidth() * 0.30f;
        float a = drive * jaws * fade;
        Vec3 back = dir.scale(-1);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = hingeCorner(side);
            Vec3 to = from.add(back.scale(len));
            FxGeometry.cylinder(buffer, cam, from, to, r, r * 0.25f, JET_SIDES, PALE, DEEP, 0.55f * a, 0f);
            FxGeometry.cylinder(buffer, cam, from, to.lerp(from, 0.45), r * 0.42f, r * 0.12f,
                    JET_SIDES, PALE, PALE, 0.85f * a, 0.25f * a);
            // The double modulo keeps the pulse in [0,1) even for side -1, whose offset is
            // negative, so the ring on each side runs half a cycle apart.
            double pulse = ((t * 0.22 + side * 0.5) % 1.0 + 1.0) % 1.0;
            Vec3 at = from.lerp(to, pulse);
            FxGeometry.disc(buffer, cam, at, dir, r * (0.7f + 0.9f * (float) pulse), 12,
                    PALE, WATER, 0.4f * a * (1f - (float) pulse), 0f);
        }
    }

    /**
     * A thin collar, backing disc and camera-facing ring mark the clamp at the seam and fade with
     * seal after release.
     */
    private void drawSeal(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!seized || seal <= 0.03f) return;
        Vec3 at = seam();
        float r = halfWidth() * 1.15f;
        float a = seal * fade;
        FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(0.06)), at.add(dir.scale(0.06)),
                r, r * 1.12f, 22, PALE, WATER, 0.70f * a, 0.15f * a);
        FxGeometry.disc(buffer, cam, at.subtract(dir.scale(0.10)), dir, r * 1.35f, 18, PALE, WATER, 0.25f * a, 0f);
        float squeeze = 0.65f + 0.35f * (float) Math.sin(t * 0.55);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (1.4f + 0.2f * squeeze),
                0.06f * scale, PALE, 0.35f * a * squeeze, 18);
    }

    private void drawTether(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!seized || released || dying) return;
        Vec3 from = hinge();
        Vec3 to = seam();
        // The tether thins and dims as the drag-back grows: drag 1.4 against jaw length 1 gives
        // 1.4/0.6, capped at pull 1.
        float pull = (float) Math.min(1.0, dragBack() / Math.max(0.3, jawLength() * 0.6));
        float r = halfWidth() * 0.10f * (1f - 0.35f * pull);
        float a = fade * (0.75f - 0.25f * pull);
        FxGeometry.cylinder(buffer, cam, from, to, r * 2.2f, r * 2.2f, 10, PALE, WATER, 0.22f * a, 0.10f * a);
        FxGeometry.cylinder(buffer, cam, from, to, r, r * 0.7f, 10, PALE, WATER, 0.85f * a, 0.45f * a);
    }

    /**
     * Three spiral strands 120° apart, each turning 1.15 times over nine points, spread out and
     * fade over 1.6 rend lengths after rendAt and turn with roll.
     */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rendAt < 0 || roll <= 0.05f || dying) return;
        // t is measured on the same tick scale as rendAt, so k is the fraction of the strand
        // lifetime already spent.
        float k = Math.min(1f, (t - rendAt) / (rendTicks() * 1.6f));
        if (k >= 1f) return;
        float a = (1f - k) * fade;
        Vec3 at = seam();
        float r = halfWidth() * (1f + 1.4f * k);
        double span = jawLength() * 1.5;
        for (int s = 0; s < STRANDS; s++) {
            Vec3[] pts = new Vec3[STRAND_POINTS];
            double phase = roll + s * (Math.PI * 2 / STRANDS);
            for (int i = 0; i < STRAND_POINTS; i++) {
                double f = i / (double) (STRAND_POINTS - 1);
                double ang = phase + f * STRAND_TURNS * Math.PI * 2;
                Vec3 p = at.add(dir.scale(-span * 0.35 + span * f))
                        .add(aroundAim(ang).scale(r * (0.4 + 0.8 * f)));
                pts[i] = p.y < fieldY + 0.12 ? new Vec3(p.x, fieldY + 0.12, p.z) : p;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, halfWidth() * 0.32f, 0.02f * scale,
                    WATER, DEEP, 0.55f * a, 0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, halfWidth() * 0.12f, 0.01f * scale,
                    PALE, WATER, 0.75f * a, 0f);
        }
    }

    private void drawWound(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!rent || missed) return;
        // The wound glow fades linearly from rendAt to the end of the effect, over at least 12
        // ticks.
        float live = Math.max(0f, 1f - (t - rendAt) / Math.max(12f, duration - rendAt));
        if (live <= 0.02f) return;
        Vec3 at = seam();
        float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.5);
        float r = halfWidth() * 0.55f;
        FxGeometry.sphereBand(buffer, cam, at, dir, r * (0.8f + 0.3f * tear), -1.2f, 1.2f, 2, 10,
                WOUND, PALE, 0.55f * live * pulse * fade, 0.30f * live * fade);
        if (tear > 0.05f) {
            // open grows as tear decays, so the shock ring widens and the tear jets sweep sideways
            // and lengthen while they thin.
            float open = 1f - tear;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, halfWidth() * (1f + open * 3.2f),
                    0.18f * scale, PALE, 0.65f * tear * fade, 26);
            for (int i = 0; i < TEAR_JETS; i++) {
                double ang = roll * 1.6 + i * (Math.PI * 2 / TEAR_JETS);
                Vec3 out = aroundAim(ang);
                Vec3 swept = out.add(aroundAim(ang + Math.PI / 2).scale(0.45 * open));
                swept = swept.lengthSqr() < 1e-6 ? out : swept.normalize();
                Vec3 from = at.add(out.scale(halfWidth() * 0.45));
                Vec3 to = from.add(swept.scale(halfWidth() * (0.9 + open * 2.4)))
                        .subtract(dir.scale(halfWidth() * 0.35 * open));
                FxGeometry.cylinder(buffer, cam, from, to, halfWidth() * 0.22f * tear, 0.01f, 7,
                        i % 4 == 0 ? WOUND : PALE, WATER, 0.80f * tear * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.3f, 0.11f, 5, WATER, PALE, 0.28f * tear * fade, t * 0.2f);
        }
    }

    private void drawSpray(VertexConsumer buffer, Vec3 cam, float t) {
        if (spray.isEmpty()) return;
        // t - age is the fraction of the current tick, clamped to [0,1], used to blend each
        // droplet from prev to pos.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Spray s : spray) {
            float left = 1f - (float) s.age / s.life;
            if (left <= 0f) continue;
            Vec3 at = s.prev.lerp(s.pos, pt);
            // A droplet with near-zero velocity, such as one resting on the ground, is drawn along
            // dir.
            Vec3 along = s.vel.lengthSqr() > 1e-6 ? s.vel.normalize() : dir;
            FxGeometry.shard(buffer, cam, at, at.add(along.scale(s.len)), s.girth * left,
                    s.red ? WOUND : DEEP, PALE, 0.65f * left * fade);
        }
    }

    private void drawCurtains(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!released || releasedAt < 0) return;
        // Curtains last CURTAIN_TICKS after release; the water reaches the ground by k=0.625
        // (1/1.6), then fades while the ground ring spreads.
        float k = (t - releasedAt) / CURTAIN_TICKS;
        if (k < 0f || k >= 1f) return;
        float a = (1f - k) * fade;
        Vec3 left = rimCorner(-1, -1);
        Vec3 right = rimCorner(-1, 1);
        for (int i = 0; i < CURTAINS; i++) {
            // Five columns spaced evenly from one lower-rim corner to the other.
            double u = i / (double) (CURTAINS - 1);
            Vec3 top = left.lerp(right, u);
            double fall = Math.max(0.0, top.y - (fieldY + 0.05)) * Math.min(1.0, k * 1.6);
            Vec3 bottom = new Vec3(top.x, top.y - fall, top.z);
            FxGeometry.cylinder(buffer, cam, top, bottom, halfWidth() * 0.16f, halfWidth() * 0.05f,
                    6, PALE, WATER, 0.55f * a, 0f);
        }
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, halfWidth() * (1.2f + 1.8f * k),
                0.26f * scale, WATER, 0.35f * a, 24);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (jaws <= 0.04f || fade <= 0.03f) return;
        float a = 0.94f * jaws * fade;
        Vec3 h = hinge();
        Vec3 ax = across();
        float jl = jawLength();
        float hw = halfWidth();
        // Each jaw plate gets its own row of teeth, and then a single bar is drawn along the hinge
        // edge that both plates share.
        for (int row = -1; row <= 1; row += 2) {
            plate(fog, cam, row, a, h, ax, jl, hw);
            for (int i = 0; i < TEETH_PER_JAW; i++) {
                Vec3 root = toothRoot(row, i, h, ax, jl, hw);
                FxGeometry.shard(fog, cam, root, toothTip(row, i, root, jl),
                        hw * 0.11f, BONE, PALE, a);
            }
        }
        FxGeometry.cylinder(fog, cam, hingeCorner(-1, h, ax, hw), hingeCorner(1, h, ax, hw),
                hw * 0.22f, hw * 0.22f, 10, BONE_DARK, BONE_DARK, a, a);
    }

    /**
     * Each plate is a slab PLATE_THICK times the half-width thick, at least 0.35: a lighter inner
     * face, a dark outer face and bands along both sides and the rim, with the hinge edge covered
     * by the bar.
     */
    private void plate(VertexConsumer fog, Vec3 cam, int row, float alpha, Vec3 h, Vec3 ax, float jl, float hw) {
        Vec3 n = plateFace(row).scale(PLATE_THICK * Math.max(0.35, hw));
        Vec3 h0 = hingeCorner(-1, h, ax, hw);
        Vec3 h1 = hingeCorner(1, h, ax, hw);
        Vec3 r0 = rimCorner(row, -1, h, ax, jl, hw);
        Vec3 r1 = rimCorner(row, 1, h, ax, jl, hw);
        int lit = FxGeometry.lerpColor(BONE_DARK, BONE, 0.85f);
        face(fog, cam, h0.add(n), h1.add(n), r1.add(n), r0.add(n), lit, alpha);
        face(fog, cam, h0.subtract(n), h1.subtract(n), r1.subtract(n), r0.subtract(n), BONE_DARK, alpha);
        band(fog, cam, h0, r0, n, FxGeometry.lerpColor(BONE_DARK, BONE, 0.5f), alpha);
        band(fog, cam, r1, h1, n, FxGeometry.lerpColor(BONE_DARK, BONE, 0.5f), alpha);
        band(fog, cam, r0, r1, n, BONE, alpha);
    }

    private static void face(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        FxGeometry.quadFace(fog, cam,
                a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, color, alpha);
    }

    /**
     * Builds a quad across the slab thickness along edge a→b, offsetting both ends by ±n.
     */
    private static void band(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 n, int color, float alpha) {
        Vec3 a0 = a.add(n), a1 = a.subtract(n), b0 = b.add(n), b1 = b.subtract(n);
        FxGeometry.quadFace(fog, cam,
                a0.x, a0.y, a0.z, b0.x, b0.y, b0.z, b1.x, b1.y, b1.z, a1.x, a1.y, a1.z, color, alpha);
    }

    /**
     * Per-droplet state; prev and pos are one tick apart for interpolation, and red picks the
     * wound colour.
     */
    private static final class Spray {
        Vec3 pos, prev, vel;
        float len, girth;
        int age, life;
        boolean red;
    }
}
