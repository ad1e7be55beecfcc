package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sweeping leg kick - a heavy knockdown. A collar marks the kick point on the
 * target while dust sifts under the planted boot, the sweep flicks from the boot
 * into the mark, then the target's box tips over a hinge on its far side. A
 * center-of-mass plumb line shows when the fall commits (the center passes the
 * hinge); on landing, smear and dust walls rise along the fallen slab and sand
 * settles off it.
 */
final class LowKickFx extends AbstractMoveFx {
    private static final int LINE = 0xFFF6F2E8;
    private static final int TAN = 0xFFBFA982;
    private static final int DEEP_TAN = 0xFF7A6547;
    private static final int GREY = 0xFF8A857C;
    private static final int DUST = 0xFF6B5F4E;
    private static final int SMEAR = 0xFF393126;

    private static final int NOMINAL = 46;
    private static final int MARK_END = 14;
    private static final int KICK_END = 24;
    private static final int TIP_END = 34;

    private static final float MARK_HEIGHT = 0.22f;
    private static final float COLLAR_OPEN = 1.75f;
    private static final int COLLAR_SEGMENTS = 22;
    private static final int COLLAR_TICKS = 3;
    private static final float BOB_RADIUS = 0.11f;
    private static final int BOB_SIDES = 8;
    private static final float POLE = 1.5708f;
    private static final float TIP_MIN = 0.62f;
    private static final float TIP_MAX = 1.48f;
    private static final double HEAVY_VOLUME = 6.0;

    private static final int FRAME_SIDES = 5;
    private static final int CHEVRONS = 7;
    private static final int SMEAR_TICKS = 16;
    private static final int FALL_PANELS = 8;
    private static final int CHOCK_TICKS = 5;

    private final Entity user;
    private final double fieldY;
    private final int markEnd;
    private final int kickEnd;
    private final int tipEnd;
    private final int tipTick;

    private float mark;
    private float chock;
    private float thud;
    private boolean sighted;
    private boolean kicking;
    private boolean struck;
    private boolean tipping;
    private boolean landed;
    /** The tick the sweep started - drives the chock flick. */
    private int kickTick = -1;
    /** The tick the center of mass passed the hinge. */
    private int commitTick = -1;

    private int tipStart = -1;
    private Vec3 hinge;
    private Vec3 tipAxis = new Vec3(0, 0, 1);
    /** Where the volume fell, flat to the floor - the landing point. */
    private Vec3 fell;

    LowKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
              float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The floor level is taken once from the target's box at construction; later phases read
        // fieldY so the fall stays on this floor if the target moves or is removed.
        this.fieldY = targetBox.minY;
        this.markEnd = beat(MARK_END);
        // The sweep always gets at least five ticks after the mark phase, however short the
        // duration.
        this.kickEnd = Math.max(markEnd + 5, beat(KICK_END));
        // tipEnd is clamped to at most duration - 6 so the settle phase keeps some ticks, but the
        // outer max wins: it is never less than kickEnd + 6, even if that runs past duration - 6
        // on a short effect.
        this.tipEnd = Math.max(kickEnd + 6, Math.min(duration - 6, beat(TIP_END)));
        // the tip opens two ticks after the sweep connects
        this.tipTick = Math.min(tipEnd - 2, kickEnd + 2);
    }

    /**
     * Scales a beat written for a 46-tick run to the actual duration, never below tick 1. With
     * duration 23, KICK_END 24 maps to round(24 * 23 / 46) = 12.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        // Without a live user, a 1.2 x 1.6 x 1.2 box hung mostly below the source point stands in
        // for the body.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private Vec3 fwdFlat() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical aim has no horizontal heading, so +X stands in to keep normalize() from
        // dividing by zero.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 across() {
        Vec3 f = fwdFlat();
        // Perpendicular to the forward heading in the horizontal plane, turned a quarter turn; it
        // is unit length because fwdFlat() is.
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 boot() {
        AABB box = body();
        // The boot sits at most 0.28 above the box floor, or lower for short bodies: 12% of the
        // height.
        Vec3 foot = new Vec3(box.getCenter().x, box.minY + Math.min(0.28, box.getYsize() * 0.12),
            box.getCenter().z);
        return foot.add(fwdFlat().scale(box.getXsize() * 0.55));
    }

    private Vec3 markPoint() {
        // low on the near side of the target
        return new Vec3(targetCenter.x, fieldY + targetBox.getYsize() * MARK_HEIGHT,
            targetCenter.z).subtract(fwdFlat().scale(targetBox.getXsize() * 0.28));
    }

    /** The collar's radius at a tick - squeezing shut around the mark. */
    private float collarRadius(float t) {
        // close runs 0 to 1 over the mark phase; the max keeps the divisor at least 1 when markEnd
        // is zero.
        float close = Math.max(0f, Math.min(1f, t / Math.max(1, markEnd)));
        float base = (float) Math.max(0.5, targetBox.getXsize() * 0.62);
        // The radius shrinks from 1.75 to 1.0 times the base as close goes 0 to 1. With a box 1.0
        // wide: 1.085 at the start, 0.62 at the end.
        return base * (COLLAR_OPEN - 0.75f * close);
    }

    /** The plumb line is drawn beside the mass so it stays readable. */
    private Vec3 plumbOffset() {
        return across().scale(Math.max(0.45, targetBox.getZsize() * 0.62));
    }

    // ---- the physics -----------------------------------------------------

    /** 0.25 up to 1.6, from the target box's volume. */
    private double heaviness() {
        double volume = targetBox.getXsize() * targetBox.getYsize() * targetBox.getZsize();
        // A box of volume 6 gives heaviness 1.0; a 0.6 x 1.8 x 0.6 box (volume 0.648) gives 0.108,
        // which is clamped to 0.25.
        return Math.max(0.25, Math.min(1.6, volume / HEAVY_VOLUME));
    }

    /** The tip limit in radians, growing with heaviness. */
    private float tipLimit() {
        // At heaviness 0.25 the limit is 0.775 rad; TIP_MAX caps it at 1.48 once heaviness passes
        // about 1.39.
        return (float) Math.min(TIP_MAX, TIP_MIN + 0.62 * heaviness());
    }

    /** The animated tip angle at a tick: zero until tipOver starts it, then eased up to the limit. */
    private float tipAngle(float t) {
        if (tipStart < 0) return 0f;
        // The divisor is at least 1, so a tipEnd equal to tipStart jumps to k = 1 instead of
        // dividing by zero.
        float k = Math.max(0f, Math.min(1f, (t - tipStart) / Math.max(1, tipEnd - tipStart)));
        // slow start, still moving when it reaches the limit
        return tipLimit() * k * k * (2f - k);
    }

    private Vec3 hingeAt() {
        // Before tipOver sets the hinge, this builds the same far-side point tipOver will use, so
        // the plumb test has a pivot during the mark and kick phases.
        return hinge != null ? hinge
            : new Vec3(targetCenter.x, fieldY + 0.04, targetCenter.z).add(fwdFlat().scale(targetBox.getXsize() * 0.45));
    }

    /** Rodrigues rotation of a point about a pivot along an axis. */
    private static Vec3 rotateAbout(Vec3 p, Vec3 pivot, Vec3 axis, double ang) {
        Vec3 v = p.subtract(pivot);
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        // v cos + (axis x v) sin + axis (axis . v)(1 - cos). The axis must be unit length; tipAxis
        // is normalized in tipOver.
        return pivot.add(v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c))));
    }

    /** The center-of-mass position - the heart of the topple - at a tick. */
    private Vec3 comAt(float t) {
        Vec3 rest = new Vec3(targetCenter.x, fieldY + targetBox.getYsize() * 0.5, targetCenter.z);
        float ang = tipAngle(t);
        // With no tilt, the rest point is returned as is, which also skips the rotation before any
        // hinge exists.
        if (ang <= 0f) return rest;
        return rotateAbout(rest, hingeAt(), tipAxis, ang);
    }

    /** True once the center of mass has passed over the hinge - the committed fall. */
    private boolean pastTheHinge(float t) {
        Vec3 com = comAt(t);
        Vec3 h = hingeAt();
        // Past means the center has moved beyond the hinge along the kick direction. At rest the
        // center lies 0.45 box-widths behind it, so this stays false until the tilt carries it
        // over.
        return com.subtract(h).dot(fwdFlat()) > 0.0;
    }

    @Override
    protected void onMissed() {
        // the target is gone - re-anchor the hinge and the landing point on the last known box
        if (tipping) hinge = new Vec3(targetCenter.x, fieldY + 0.04, targetCenter.z)
            .add(fwdFlat().scale(targetBox.getXsize() * 0.45));
        if (landed) fell = ground();
    }

    // ---- tick phases -----------------------------------------------------

    @Override
    protected void onTick() {
        AABB box = body();
        // The mark and kick phases are exclusive by age; the checks below run on their own
        // thresholds so that each one-shot event still fires when a phase is short.
        if (age <= markEnd) markAct(box);
        else if (age <= kickEnd) kickAct(box);

        // The struck, tipping, landed and commitTick guards make each event fire exactly once,
        // even though its age test stays true on every later tick.
        if (age >= kickEnd && !struck) connect();
        if (age >= tipTick && !tipping) tipOver();
        // the committed moment - the center of mass has passed the hinge
        if (tipping && !landed && commitTick < 0 && pastTheHinge(age)) commit();
        if (tipping && !landed && age >= tipEnd) land();
        if (landed) settleAct();

        // thud decays by 15% each tick, from 1.0 at the connect; drawThud stops once it falls to
        // 0.03, about 22 ticks later.
        thud *= 0.85f;
    }

    /** Lay the volume flat at the landing point. */
    private void land() {
        landed = true;
        fell = ground();
        Vec3 f = fwdFlat();
        sound(fell, SoundEvents.GENERIC_BIG_FALL, 0.95f, 0.6f);
        sound(fell, SoundEvents.GRAVEL_BREAK, 1.0f, 0.5f);
        sound(fell, SoundEvents.SAND_BREAK, 0.8f, 0.6f);
        traumaNear(0.35f, 26);
        // dust along the fall's reach, with tan crumbs thrown up every third puff
        double len = Math.max(1.0, targetBox.getYsize() * 0.8);
        for (int i = 0; i < 22; i++) {
            // along ranges from -0.2 to 0.8 of len, so four fifths of the dust lands ahead of the
            // fall point.
            double along = (rnd.nextDouble() - 0.2) * len;      // mostly the long end out ahead
            Vec3 at = fell.add(f.scale(along))
                .add(across().scale((rnd.nextDouble() - 0.5) * 0.8));
            puff(at.add(0, 0.06, 0), across().scale((rnd.nextDouble() - 0.5) * 0.14).add(0, 0.035, 0),
                26 + rnd.nextInt(14), 0.34f, 0.05f, DUST, 0.38f);
            if (i % 3 == 0) {
                mote(at.add(0, 0.1, 0), new Vec3(0, 0.06, 0).add(jitter(0.05)),
                    12 + rnd.nextInt(8), 0.045f * scale, TAN, DEEP_TAN, 0.02f, 0.94f);
            }
        }
    }

    /** The low breath after the slam - sand sifts off the fallen slab as it settles. */
    private void settleAct() {
        // Runs every third tick; the sand sound plays on ticks that are multiples of 9, which also
        // pass the first check.
        if (age % 3 != 0) return;
        Vec3 f = fwdFlat();
        double len = Math.max(1.0, targetBox.getYsize() * 0.8);
        puff(fell.add(f.scale((rnd.nextDouble() - 0.2) * len)).add(jitter(0.3)).add(0, 0.08, 0),
            new Vec3(0, 0.015, 0), 24 + rnd.nextInt(10), 0.26f, 0.02f, DUST, 0.18f);
        if (age % 9 == 0) sound(fell, SoundEvents.SAND_FALL, 0.55f, 0.65f);
    }

    private void markAct(AABB box) {
        // The divisor is at least 2, so mark reaches 1 in at least two ticks.
        mark = Math.min(1f, mark + 1f / Math.max(2, markEnd));
        gatherSelf(0.8f);
        if (!sighted) {
            sighted = true;
            // testing the footing before the commitment - the soul-sand and sand tick beneath
            sound(box.getCenter(), SoundEvents.SOUL_SAND_STEP, 0.55f, 0.65f);
            sound(box.getCenter(), SoundEvents.SAND_STEP, 0.45f, 0.7f);
        }
        if (age % 3 == 0) {
            sound(markPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.5f + mark * 0.4f);
        }
        // grit sifting underfoot as the boot winds up
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(boot().add(out.scale(0.30 + rnd.nextDouble() * 0.3)).subtract(0, 0.05, 0),
                out.scale(0.025).add(0, 0.012, 0), 18 + rnd.nextInt(8), 0.2f, 0.028f, DUST, 0.22f);
        }
    }

    private void kickAct(AABB box) {
        mark = 1f;
        // chock reaches 1 after four kick ticks: 0.28 x 4 = 1.12, clamped.
        chock = Math.min(1f, chock + 0.28f);
        if (!kicking) {
            kicking = true;
            kickTick = age;
            // the whip of the leg
            thrustSelf(0f);
            sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_STRONG, 0.85f, 0.8f);
            sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.25f);
        }
        // a sheet of sand sifting off the boot as it sweeps
        for (int i = 0; i < 3; i++) {
            puff(boot().subtract(fwdFlat().scale(rnd.nextDouble() * 0.5)).add(jitter(0.16)),
                fwdFlat().scale(-0.04).add(0, 0.02, 0), 16 + rnd.nextInt(8), 0.22f, 0.03f, DUST, 0.26f);
        }
    }

    private void connect() {
        struck = true;
        thud = 1f;
        sound(markPoint(), SoundEvents.BONE_BLOCK_HIT, 0.85f, 0.55f);
        sound(markPoint(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.9f);
        traumaNear(0.2f, 22);
        // the connect: a burst of dust around the mark
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
            puff(markPoint().add(out.scale(0.2 + rnd.nextDouble() * 0.35)),
                out.scale(0.07).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.26f, 0.04f, DUST, 0.32f);
        }
    }

    /** The fall starts - the hinge is set on the far side of the target and the knockdown lands. */
    private void tipOver() {
        tipping = true;
        tipStart = age;
        Vec3 f = fwdFlat();
        hinge = new Vec3(targetCenter.x, fieldY + 0.04, targetCenter.z)
            .add(f.scale(targetBox.getXsize() * 0.45));
        // The axis is forward rotated a quarter turn the opposite way from across(), so a positive
        // angle tips the top of the box forward over the far-side hinge.
        tipAxis = new Vec3(f.z, 0, -f.x).normalize();
        sound(hinge, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.8f, 0.6f);
        sound(hinge, SoundEvents.SOUL_SAND_STEP, 0.6f, 0.5f);
        strikeTarget(1.5f, React.KNOCKDOWN);
        traumaNear(0.8f, 34);
    }

    /** The fall commit - the center of mass crossing the hinge. */
    private void commit() {
        commitTick = age;
        Vec3 h = hingeAt();
        sound(h, SoundEvents.BONE_BLOCK_HIT, 0.9f, 0.6f);
        sound(h, SoundEvents.GRAVEL_BREAK, 0.85f, 0.7f);
        traumaNear(0.3f, 26);
        // dust blasting out to both sides of the hinge
        for (int i = 0; i < 10; i++) {
            Vec3 out = across().scale((rnd.nextDouble() - 0.5) * 2.0).add(jitter(0.2));
            puff(h.add(out.scale(0.5)).add(0, 0.05, 0), out.scale(0.05).add(0, 0.03, 0),
                22 + rnd.nextInt(10), 0.3f, 0.045f, DUST, 0.34f);
        }
    }

    // ---- rendering ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (mark > 0.02f && !landed) drawMark(buffer, cam, camLeft, camUp, t);
        drawPlumb(buffer, cam, camLeft, camUp, t);
        // The sweep shard is hidden once the fall starts, and the frame takes over.
        if (chock > 0.02f && !tipping) drawChock(buffer, cam, t);
        if (tipping) drawFrame(buffer, cam, t);
        if (thud > 0.03f) drawThud(buffer, cam, camLeft, camUp);
    }

    private void drawMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 at = markPoint();
        float r = collarRadius(t);
        // Dimmed to 35% once the tip starts, so the frame reads over the collar.
        float a = mark * fade * (tipping ? 0.35f : 1f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, source, at, 0.022f, LINE, 0.35f * a);
        FxGeometry.ring(buffer, cam, at.x, at.y, at.z, r, 0.05f, LINE, 0.55f * a, 22);
        for (int i = 0; i < 3; i++) {
            double ang = (Math.PI * 2 / 3) * i + 0.4;
            Vec3 on = MoveFxDraw.onFlatRing(at, r, ang);
            FxGeometry.shard(buffer, cam, on, on.add(0, 0.16, 0), 0.03f, LINE, TAN, 0.6f * a);
        }
    }

    /** The center-of-mass plumb line and its lean readout: grey while stable,
        bright once the center has passed the hinge. */
    private void drawPlumb(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (mark <= 0.02f || landed) return;
        Vec3 aside = plumbOffset();
        Vec3 com = comAt(t).add(aside);
        Vec3 foot = new Vec3(com.x, fieldY + 0.04, com.z);
        boolean past = tipping && pastTheHinge(t);
        int c = past ? LINE : GREY;
        float a = mark * fade * (past ? 0.85f : 0.5f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, com, foot, 0.02f, c, a);
        // the bob resting at the plumb foot
        FxGeometry.sphereBand(buffer, cam, foot.add(0, BOB_RADIUS, 0), new Vec3(0, 1, 0), BOB_RADIUS,
            -POLE, POLE, 2, BOB_SIDES, DEEP_TAN, c, 0.5f * a, 0.75f * a);
        if (!tipping) return;
        // the lean readout - stacked tick shards climbing the tip arc
        float ang = tipAngle(t);
        for (int i = 1; i <= CHEVRONS; i++) {
            float k = i / (float) CHEVRONS;
            // Each tick shard sits a fraction k of the current tilt along the arc traced by the
            // center of mass, so the readout climbs as the box leans.
            Vec3 arcPoint = rotateAbout(new Vec3(targetCenter.x, fieldY + targetBox.getYsize() * 0.5, targetCenter.z),
                hingeAt(), tipAxis, ang * k);
            Vec3 radial = arcPoint.subtract(hingeAt()).normalize().scale(0.18);
            Vec3 was = arcPoint.add(aside);
            FxGeometry.shard(buffer, cam, was.subtract(radial), was.add(radial), 0.045f, TAN, LINE, 0.45f * k * fade);
        }
    }

    /** The sweep - a shard flung from the boot toward the mark and drawn back. */
    private void drawChock(VertexConsumer buffer, Vec3 cam, float t) {
        if (kickTick < 0) return;                    // nothing to draw before the kick starts
        // The shard reaches the mark at 2.5 ticks and returns over the CHOCK_TICKS (5) ticks;
        // sin(k * pi) rises to 1 at k = 0.5 and back to 0.
        float k = Math.min(1f, (t - kickTick) / CHOCK_TICKS);
        float reach = (float) Math.sin(k * Math.PI);
        if (reach <= 0.03f) return;
        Vec3 from = boot();
        Vec3 to = from.lerp(markPoint(), reach);
        FxGeometry.shard(buffer, cam, from, to, (float) (0.13 * (1 - reach * 0.4)), DEEP_TAN, LINE, 0.65f * chock * fade);
        FxGeometry.cylinder(buffer, cam, from, to, 0.05f, 0.02f, 6, TAN, LINE, 0.3f * chock * fade, 0.55f * chock * fade);
    }

    /** The tipping frame - the target box's edges rotated about the hinge, fading out after landing. */
    private void drawFrame(VertexConsumer buffer, Vec3 cam, float t) {
        float ang = tipAngle(t);
        Vec3 h = hingeAt();
        Vec3 f = fwdFlat();
        Vec3 s = across();
        double hx = Math.max(0.3, targetBox.getXsize() * 0.5);
        double hz = Math.max(0.3, targetBox.getZsize() * 0.5);
        double hy = Math.max(0.6, targetBox.getYsize());
        // After landing the frame fades linearly to nothing over 8 ticks.
        float a = fade * (landed ? Math.max(0f, 1f - (age - tipEnd) / 8f) : 1f);
        if (a <= 0.02f) return;

        Vec3 c = new Vec3(targetCenter.x, fieldY + 0.02, targetCenter.z);
        Vec3[] feet = new Vec3[4];
        Vec3[] heads = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            // The corners go round the footprint in order (-,-), (+,-), (+,+), (-,+), so the edge
            // from i to i + 1 never cuts across a diagonal.
            double sx = (i == 0 || i == 3) ? -hx : hx;
            double sz = (i < 2) ? -hz : hz;
            Vec3 foot = c.add(f.scale(sx)).add(s.scale(sz));
            feet[i] = rotateAbout(foot, h, tipAxis, ang);
            heads[i] = rotateAbout(foot.add(0, hy, 0), h, tipAxis, ang);
        }
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            FxGeometry.cylinder(buffer, cam, feet[i], heads[i], 0.09f, 0.06f, FRAME_SIDES, TAN, LINE, 0.8f * a, 0.6f * a);
            FxGeometry.cylinder(buffer, cam, heads[i], heads[j], 0.07f, 0.07f, FRAME_SIDES, LINE, LINE, 0.65f * a, 0.65f * a);
            FxGeometry.cylinder(buffer, cam, feet[i], feet[j], 0.07f, 0.07f, FRAME_SIDES, TAN, TAN, 0.7f * a, 0.7f * a);
        }
        // the hinge bar, thick at the commit and thinning back over three ticks
        float bar = 0.045f;
        if (commitTick >= 0 && t - commitTick <= 3f) {
            // At the commit tick the bar is 0.14 thick, thinning to 0.045 three ticks later.
            bar = 0.14f - 0.095f * Math.max(0f, (t - commitTick) / 3f);
        }
        Vec3 h0 = h.subtract(s.scale(hz * 1.1));
        Vec3 h1 = h.add(s.scale(hz * 1.1));
        FxGeometry.cylinder(buffer, cam, h0, h1, bar, bar, 6, LINE, LINE, 0.8f * a, 0.8f * a);
    }

    private void drawThud(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        Vec3 at = markPoint();
        FxGeometry.disc(buffer, cam, at, fwdFlat(), 0.5f * thud + 0.2f, 12, LINE, TAN, 0.4f * thud * fade, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, 0.35f + (1 - thud) * 0.9f, 0.06f, TAN, 0.35f * thud * fade, 18);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        if (chock > 0.02f && !landed) drawScuff(fog, cam);
        if (tipping && !landed) drawHingeHeave(fog, cam, t);
        if (landed && fell != null) {
            drawSmear(fog, cam, t);
            drawFallDust(fog, cam, t);
        }
    }

    /** A dark scuff dragged on the floor behind the boot as it sweeps. */
    private void drawScuff(VertexConsumer fog, Vec3 cam) {
        Vec3 f = fwdFlat();
        Vec3 s = across().scale(0.16);
        Vec3 from = new Vec3(boot().x, fieldY + 0.02, boot().z).subtract(f.scale(0.7));
        Vec3 to = new Vec3(boot().x, fieldY + 0.02, boot().z);
        float a = 0.45f * chock * fade;
        FxGeometry.quadShaded(fog, cam, from.x + s.x, from.y, from.z + s.z, SMEAR, 0f,
            from.x - s.x, from.y, from.z - s.z, SMEAR, 0f,
            to.x - s.x, to.y, to.z - s.z, SMEAR, a,
            to.x + s.x, to.y, to.z + s.z, SMEAR, a);
    }

    /** The ground heaving up past the hinge as the fall loads. */
    private void drawHingeHeave(VertexConsumer fog, Vec3 cam, float t) {
        float ang = tipAngle(t);
        float limit = tipLimit();
        // The heave only shows in the second half of the tilt; k then runs from 0 at half the
        // limit to 1 at the limit.
        if (ang <= limit * 0.5f) return;            // only once it is actually coming over
        float k = Math.min(1f, (ang - limit * 0.5f) / (limit * 0.5f));
        float a = 0.7f * fade;
        Vec3 h = hingeAt();
        Vec3 s = across();
        Vec3 f = fwdFlat();
        double hz = Math.max(0.3, targetBox.getZsize() * 0.5) * 1.2;
        float tall = (float) (0.35 * (ang / limit) * Math.max(0.6, targetBox.getYsize()));
        Vec3 base = new Vec3(h.x, fieldY + 0.02, h.z).add(f.scale(0.12 + 0.35 * k));
        // a low wall along the hinge, tallest in the middle and tapering toward both ends
        for (int i = 0; i < FALL_PANELS; i++) {
            double u0 = -1.0 + 2.0 * i / FALL_PANELS;
            double u1 = -1.0 + 2.0 * (i + 1) / FALL_PANELS;
            Vec3 p0 = base.add(s.scale(hz * u0));
            Vec3 p1 = base.add(s.scale(hz * u1));
            // The cosine of the segment's middle, scaled by 1.2, gives the taper: about 0.93 near
            // the middle and 0.41 at the outermost segments.
            float bank = (float) Math.cos((u0 + u1) * 0.5 * 1.2);
            FxGeometry.wall(fog, cam, p0, p1, Math.max(0.05f, tall * bank * k), DUST, DEEP_TAN, a, 0f);
        }
    }

    /** A dark smear along the floor where the volume landed, fading out. */
    private void drawSmear(VertexConsumer fog, Vec3 cam, float t) {
        float k = (t - tipEnd) / (float) SMEAR_TICKS;
        // The smear only shows for the SMEAR_TICKS (16) ticks after tipEnd, fading linearly.
        if (k < 0 || k >= 1) return;
        float a = 0.55f * (1 - k) * fade;
        Vec3 f = fwdFlat();
        Vec3 s = across();
        double len = Math.max(1.0, targetBox.getYsize() * 0.8);
        double wide = Math.max(0.35, targetBox.getZsize() * 0.4);
        Vec3 base = new Vec3(fell.x, fieldY + 0.03, fell.z);
        Vec3 head = base.add(f.scale(len));
        Vec3 tail = base.subtract(f.scale(len * 0.25));
        FxGeometry.quadShaded(fog, cam, tail.x + s.x * wide * 0.5, tail.y, tail.z + s.z * wide * 0.5, SMEAR, a * 0.3f,
            tail.x - s.x * wide * 0.5, tail.y, tail.z - s.z * wide * 0.5, SMEAR, a * 0.3f,
            head.x - s.x * wide, head.y, head.z - s.z * wide, SMEAR, a,
            head.x + s.x * wide, head.y, head.z + s.z * wide, SMEAR, a);
    }

    /** The landfall dust - low walls blooming along both long sides of the fallen slab,
        thinning as they spread. */
    private void drawFallDust(VertexConsumer fog, Vec3 cam, float t) {
        float k = (t - tipEnd) / 12f;
        if (k < 0 || k >= 1) return;
        // Fades in over the first quarter (the k * 4 term) and out linearly over the 12 ticks.
        float a = 0.42f * (1 - k) * Math.min(1f, k * 4f) * fade;
        Vec3 f = fwdFlat();
        Vec3 s = across();
        double len = Math.max(1.0, targetBox.getYsize() * 0.8);
        double spread = Math.max(0.5, targetBox.getZsize() * 0.5) * (0.6 + k * 1.6);
        Vec3 base = new Vec3(fell.x, fieldY + 0.02, fell.z);
        // one wall per side, humped in the middle and low toward both ends
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 8; i++) {
                // The walls cover -0.25 to 1.0 of len along the fall, matching the smear's tail
                // and head.
                double u0 = -0.25 + 1.25 * i / 8.0;
                double u1 = -0.25 + 1.25 * (i + 1) / 8.0;
                Vec3 p0 = base.add(f.scale(len * u0)).add(s.scale(side * spread));
                Vec3 p1 = base.add(f.scale(len * u1)).add(s.scale(side * spread));
                float h = (float) (0.55 * (1 - k * 0.6f) * Math.sin(Math.PI * (i + 0.5) / 8.0));
                FxGeometry.wall(fog, cam, p0, p1, Math.max(0.05f, h), DUST, DEEP_TAN, a, 0f);
            }
        }
    }

    }
