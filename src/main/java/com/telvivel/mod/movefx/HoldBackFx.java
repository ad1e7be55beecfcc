package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hold Back: a charge gathers in front of the caster, the throw is committed,
 * and at the impact tick it is called off. The tap lands as a light snap on the
 * target, and a scoured line tears out along the aim with a lingering wash of
 * motes and dust.
 */
final class HoldBackFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int HELD = 0xFFFFE8A0;          // the charge
    private static final int TAN = 0xFFB9A688;
    private static final int DUST = 0xFF6E6154;
    private static final int SCUFF = 0xFF4C443C;
    private static final int PRESSED = 0xFF352C22;       // the dark pass under the scour

    // Timing, in ticks of a nominal NOMINAL-tick move; scaled by beat().
    private static final int NOMINAL = 52;
    private static final int WIND_NOMINAL = 20;           // the throw builds
    private static final int LAND_NOMINAL = 28;           // the call-off: the throw would land here
    private static final int VENT_NOMINAL = 42;           // the committed line, swept then gone
    private static final float BITE_FROM = 0.46F;         // the land tick is kept within this share of the duration
    private static final float BITE_TO = 0.62F;
    private static final int FINISHER_TO_IMPACT = 6;      // the throw commits this many ticks before the land
    private static final int CHECK_NOMINAL = 4;
    private static final int LEAD = 1;

    private static final int HOOP_SIDES = 22;
    private static final int BLOOM_RINGS = 3;
    private static final int BLOOM_SIDES = 12;
    private static final int SCOUR_PANELS = 7;
    private static final double SCOUR_RANGE = 2.4;        // length of the committed line, in caster reaches
    private static final double BLOOM_CLEAR = 0.16;       // how far the charge sits out in front of the body
    private static final double VENT_CLEAR = 0.55;        // side offset of the wash points from the victim
    private static final float GRIT_FALL = 0.002F;
    private static final float GRIT_DRAG = 0.94F;

    private static final double FLOOR_LIFT =
            0.04;

    private static final float POLE =
            1.5708F;

    private final Entity user;
    private final int windEnd;      // tick where the wind-up is fully charged
    private final int land;         // tick the throw would land
    private final int throwTick;    // tick the throw is committed
    private final int checkEnd;     // tick the recall has finished
    private final int ventEnd;      // tick the committed line finishes tearing out

    private Vec3 floorAt;
    private Vec3[] scour;           // the committed line, flat on the ground, victim-end first
    private Vec3[] ventFoot;        // the two points on either side of the victim where the wash rises
    private float wind;
    private float recall;           // eased [0..1]: how much of the charge has been taken back
    private float tap;
    private float vent;             // how far the committed line has torn out
    private boolean checked;        // the call-off cue played once
    private boolean thrown;         // the committed strike went in
    private boolean tapped;         // the check landed

    HoldBackFx(Vec3 source, Entity user, Entity target,
               Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Example: with a 104-tick duration beat(28) is 56, inside the clamp range of 48 to 64, so
        // the land stays at 56; for 30 ticks beat gives 16, clamped to 14.
        land = Mth.clamp(beat(LAND_NOMINAL),
                Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        // The wind-up ends at least 2 ticks before the land and never before tick 3; the Math.max
        // keeps the clamp bounds ordered when the land is very early.
        windEnd = Mth.clamp(beat(WIND_NOMINAL), 3, Math.max(3, land - 2));
        // The throw is committed FINISHER_TO_IMPACT ticks before the land, and
        // the recall runs from there, finishing no later than the land.
        throwTick = Mth.clamp(land - FINISHER_TO_IMPACT, windEnd, Math.max(windEnd, land - 1));
        // The recall takes at least 2 ticks but is cut off at the land, so checkAct never outlasts
        // the throw's landing.
        checkEnd = Math.min(land, throwTick + Math.max(2, beat(CHECK_NOMINAL)));
        // ventEnd is kept at least 4 ticks past the land, so ventAct always has a span of 4 or
        // more even when the duration is short.
        ventEnd = Mth.clamp(beat(VENT_NOMINAL), land + 4, Math.max(land + 4, duration - 2));
    }

    private int beat(int nominal) {
        // Scales a nominal tick count to this duration, rounded and never below 1; for example a
        // nominal 4 over a 26-tick move gives 2.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /* ── anatomy ─────────────────────────────────────────── */

    private AABB box() {
        // Falls back to a fixed box around the source once the caster is gone, so the geometry
        // below always has a body to measure.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : box();
    }

    private AABB drawnVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double userReach() {
        AABB b = drawnBody();
        // The largest extent of the drawn body is used as the single size unit for all the offsets
        // and widths derived from it.
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double victimSpan() {
        AABB v = drawnVictim();
        return Math.max(v.getXsize(), v.getZsize());
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A near-vertical aim has no horizontal heading, so +X is used to keep the normalize from
        // dividing by zero.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 flank() {
        Vec3 f = flatAim();
        // This is the flat aim turned a quarter turn about the vertical, so it always stays
        // horizontal and perpendicular to the line.
        return new Vec3(-f.z, 0, f.x);
    }

    /**
     * Where the charge is held: at chest height, out in front of the body by
     * half its width plus `userReach·BLOOM_CLEAR`.
     */
    private Vec3 bloom() {
        AABB b = drawnBody();
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY + b.getYsize() * 0.58, c.z)
                .add(flatAim().scale(b.getXsize() * 0.5 + userReach() * BLOOM_CLEAR));
    }

    /** The charge still stored: built by the wind-up, then taken back by the recall. */
    private float charge() {
        // It stays zero or above even if recall were to exceed 1; at full recall no charge
        // remains, whatever the wind-up built.
        return Math.max(0, wind * (1 - recall));
    }

    private static float ease(float k) {
        float c = Mth.clamp(k, 0, 1);
        // Smoothstep: the input is clamped to [0..1], and the slope is flat at both ends, so 0.5
        // maps to 0.5 and 0.25 to about 0.16.
        return c * c * (3 - 2 * c);
    }

    @Override
    protected void onTick() {
        // The ordering matters: the commit must run before checkAct on the same tick so the
        // gesture and the recall start together.
        if (age == LEAD) begin();
        if (age <= windEnd) windAct();
        if (age > windEnd && age < throwTick) holdAct();
        // The thrown flag makes the commit run once, so the gesture is not re-sent if the throw
        // tick is ever reached again.
        if (age == throwTick && !thrown) commit();
        if (age >= throwTick && age <= checkEnd) checkAct();
        // This uses >= together with the tapped flag, so the tap still fires once even if the
        // exact land tick is passed over.
        if (age >= land && !tapped) tapAct();
        if (age > land) ventAct();
        // The ground is sampled every tick so the ring under the caster follows them as they move.
        floorAt = casterGround();
        // The tap decays by 14% a tick, so drawTap drops below its 0.03 cutoff about 23 ticks
        // after the hit.
        tap *= 0.86F;
    }

    private void begin() {
        sound(bloom(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55F, 0.9F);
        sound(box().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.4F, 0.55F);
    }

    /**
     * The wind-up: motes drift from the body towards the charge point, grit is
     * kicked back off the feet, and a rising tick plays as the charge builds.
     */
    private void windAct() {
        // The wind runs linearly from 0 to 1 over the wind-up; windEnd is at least 3, so the
        // division is never by zero.
        wind = Mth.clamp(age / (float) windEnd, 0, 1);
        Vec3 to = bloom();
        for (int i = 0; i < 2; i++) {
            Vec3 on = onCasterBody();
            Vec3 run = to.subtract(on);
            // This skips a mote that would start on the charge point itself, where the heading
            // would be meaningless.
            if (run.lengthSqr() < 1.0E-4) continue;
            mote(on, run.scale(0.12).add(jitter(0.012)), 12 + rnd.nextInt(6),
                    0.05F * scale, HELD, FLASH, 0, 0.93F);
        }
        if (age % 3 == 0) {
            // grit carried back off the feet, behind the caster
            Vec3 push = casterGround();
            Vec3 back = flatAim().scale(-1).add(jitter(0.5)).normalize();
            Vec3 at = push.add(back.scale(userReach() * (0.25 + rnd.nextDouble() * 0.2)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0), back.scale(0.04).add(0, 0.038, 0), 20 + rnd.nextInt(8),
                    0.2F, 0.03F, DUST, 0.26F, GRIT_FALL, GRIT_DRAG);
        }
        if (age % 4 == 0) {
            sound(to, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26F, 0.7F + wind * 0.65F);
        }
    }

    /**
     * The hold between the wind-up and the throw: the charge stays full and
     * motes are drawn in towards it from around.
     */
    private void holdAct() {
        wind = 1;
        if (age % 2 == 0) {
            Vec3 out = jitter(1.0);
            // A jitter of almost zero length cannot be normalized, so the aim is used as the
            // direction instead.
            out = out.lengthSqr() < 1.0E-6 ? flatAim() : out.normalize();
            Vec3 at = bloom().add(out.scale(userReach() * 0.22));
            mote(at, at.subtract(bloom()).scale(-0.1), 10 + rnd.nextInt(5),
                    0.045F * scale, HELD, FLASH, 0, 0.91F);
        }
    }

    /** The throw is committed: the rig plays the finisher gesture towards the target. */
    private void commit() {
        thrown = true;
        if (user != null) RigGestures.finisher(user.getId(), LEAD, targetId(), 0);
        sound(box().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 0.7F);
    }

    /** The recall: the charge is taken back into the body between the throw and the land. */
    private void checkAct() {
        // This is at least 1 so the division stays finite when checkEnd equals throwTick.
        float span = Math.max(1, checkEnd - throwTick);
        recall = ease(Mth.clamp((age - throwTick) / span, 0, 1));
        // The call-off sounds play only on the first recall tick.
        if (!checked) {
            checked = true;
            sound(bloom(), SoundEvents.BEACON_DEACTIVATE, 0.6F, 0.95F);
            sound(bloom(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55F, 0.55F);
        }
        // the charge unwinds, flying back from the held point towards the body
        Vec3 from = bloom();
        for (int i = 0; i < 3; i++) {
            Vec3 on = onCasterBody();
            Vec3 run = on.subtract(from);
            if (run.lengthSqr() < 1.0E-4) continue;
            mote(from.add(jitter(userReach() * 0.08)), run.scale(0.16), 8 + rnd.nextInt(4),
                    0.046F * scale, HELD, PALE, 0, 0.92F);
        }
    }

    /**
     * The call-off at the land tick: a light tap on the target with a SNAP
     * reaction, a spray of motes around the impact point, and the committed
     * line torn out.
     */
    private void tapAct() {
        tapped = true;
        tap = 1;
        // Forcing recall to 1 here clears any leftover charge if the recall curve had not finished
        // by the land.
        recall = 1;     // the full call-off: nothing of the charge remains
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_WEAK, 0.7F, 1.15F);
        sound(impactPoint, SoundEvents.WOOL_BREAK, 0.4F, 1.25F);

        traumaNear(0.14F, 20);
        strikeTarget(0.45F, React.SNAP);

        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.35)).normalize();
            mote(impactPoint,
                    out.scale(0.09 + rnd.nextDouble() * 0.11).add(0, 0.05, 0), 12 + rnd.nextInt(8),
                    0.045F * scale, PALE, FLASH, 0, 0.93F);
        }
        // The scour must be laid before ventAct and drawVent read it; until then they return early
        // on a null scour.
        tearScour();
    }

    /**
     * Lays out the committed line: SCOUR_PANELS panels on the ground from below
     * the victim's centre, `userReach·SCOUR_RANGE` along the aim, and the two
     * wash points set to either side of the victim.
     */
    private void tearScour() {
        Vec3 f = flatAim();
        Vec3 start = groundAt(targetCenter.x, targetCenter.z);
        double range = userReach() * SCOUR_RANGE;
        // This gives SCOUR_PANELS+1 points, because each panel i spans from point i to point i+1.
        scour = new Vec3[SCOUR_PANELS + 1];
        for (int i = 0; i <= SCOUR_PANELS; i++) {
            double k = i / (double) SCOUR_PANELS;
            Vec3 at = start.add(f.scale(range * k));
            // Each point is snapped to the ground separately so the line follows uneven terrain.
            scour[i] = groundAt(at.x, at.z);
        }
        Vec3 side = flank();      // the wash points sit perpendicular to the line
        double clear = victimSpan() * VENT_CLEAR;
        ventFoot = new Vec3[2];
        for (int i = 0; i < 2; i++) {
            Vec3 at = start.add(side.scale(clear * (i == 0 ? -1 : 1)));
            ventFoot[i] = groundAt(at.x, at.z);
        }

        sound(scour[SCOUR_PANELS / 2], SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.9F, 0.8F);
        sound(scour[SCOUR_PANELS / 2], SoundEvents.GRAVEL_BREAK, 0.65F, 0.7F);
    }

    /** The after-wash: wind and dust carried along the committed line until ventEnd. */
    private void ventAct() {
        float span = Math.max(1, ventEnd - land);
        vent = Mth.clamp((age - land) / span, 0, 1);
        // The vent is already updated before this return so that drawVent can see it reach 1 and
        // stop drawing.
        if (vent >= 1 || scour == null) return;

        // motes rise beside the victim and stream away along the aim
        for (int s = -1; s <= 1; s += 2) {
            // This maps s of -1 and 1 to indices 0 and 1 of ventFoot.
            Vec3 foot = ventFoot[(s + 1) / 2];
            Vec3 at = foot.add(0, drawnVictim().getYsize() * (0.25 + rnd.nextDouble() * 0.45), 0);
            mote(at.add(jitter(victimSpan() * 0.12)),
                    flatAim().scale(0.26 + rnd.nextDouble() * 0.18).add(jitter(0.03)),
                    12 + rnd.nextInt(6), 0.05F * scale, PALE, HELD, 0, 0.94F);
        }

        if (age % 2 == 0) {
            // grit lifted off the line and carried out
            int i = rnd.nextInt(SCOUR_PANELS);
            Vec3 on = scour[i];
            Vec3 out = flatAim().add(jitter(0.4)).normalize();
            puff(on.add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    out.scale(0.07 + rnd.nextDouble() * 0.06).add(0, 0.055, 0), 24 + rnd.nextInt(10),
                    0.26F, 0.038F, rnd.nextBoolean() ? DUST : SCUFF, 0.32F, GRIT_FALL, 0.94F);
            // and paler dust thrown up higher
            mote(on.add(0, FLOOR_LIFT, 0),
                    out.scale(0.06 + rnd.nextDouble() * 0.07).add(0, 0.13 + rnd.nextDouble() * 0.07, 0),
                    32 + rnd.nextInt(14), 0.042F * scale, TAN, DUST, 0.03F, 0.958F);
        }
    }

    /* ── render ──────────────────────────────────────────── */

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the fade is almost gone.
        if (fade <= 0.03f) return;
        drawCharge(b, cam, camLeft, camUp, t);
        drawEdge(b, cam, camLeft, camUp);
        drawTap(b, cam, camLeft, camUp, t);
        drawVent(b, cam);
    }

    /**
     * The held charge in front of the caster: a curved band facing along the
     * aim, a soft glow, two rings and a star, plus a ring around the body's
     * waist. Everything scales with the stored charge.
     */
    private void drawCharge(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lit = charge();
        if (lit <= 0.03f || dying) return;
        Vec3 at = bloom();
        // The radius runs from 45% of the full size at a trace of charge up to the full size at
        // full charge.
        float r = (float) (userReach() * 0.20 * (0.45f + lit * 0.55f));
        FxGeometry.sphereBand(b, cam, at, flatAim(),
                r, -POLE, POLE, BLOOM_RINGS, BLOOM_SIDES,
                HELD, FLASH, 0.30f * lit * fade, 0.62f * lit * fade);
        FxGeometry.puff(b, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.9f, HELD, TAN, 0.34f * lit * fade, 12);
        // As the charge fills, the outer ring tightens from 2.2r to 1.3r.
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, flatAim(), r * (2.2f - 0.9f * lit), (float) (userReach() * 0.026), HELD, 0.40f * lit * fade, 22);
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, flatAim(), r * (1.5f - 0.5f * lit), (float) (userReach() * 0.016), FLASH, 0.28f * lit * fade, 22);
        FxGeometry.starBurst(b, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.6f, r * 0.32f, 4, FLASH, HELD, 0.28f * lit * fade, t * 0.20f);
        // a horizontal ring around the body, bobbing slightly about the waist
        AABB ub = drawnBody();
        Vec3 c = ub.getCenter();
        double waist = ub.minY + ub.getYsize() * (0.45 + 0.07 * Math.sin(t * 0.16));
        FxGeometry.ringDir(b, cam, c.x, waist, c.z, new Vec3(0, 1, 0),
                (float) (Math.max(ub.getXsize(), ub.getZsize()) * 0.5 + userReach() * 0.16),
                (float) (userReach() * 0.020), HELD, 0.30f * lit * fade, 22);
    }

    /**
     * The tether from the caster to the victim, drawn once the throw is
     * committed and never while dying.
     */
    private void drawEdge(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!thrown || dying) return;
        // After the charge is gone, the tap keeps the tether visible at up to half strength.
        float a = Math.max(charge(), tap * 0.5f) * fade;
        if (a <= 0.04f) return;
        float w = (float) (userReach() * 0.06);
        // edgeFlow returns whether it drew; if not, try the other direction
        if (!edgeFlow(b, cam, camLeft, camUp, LEAD, 220L, w, HELD, FLASH, 0.85f * a)) {
            edgeFlow(b, cam, camLeft, camUp, -1, 220L, w, HELD, FLASH, 0.85f * a);
        }
    }

    /** The tap at the impact point: a widening ring, a disc and a star, fading with `tap`. */
    private void drawTap(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (tap <= 0.03f) return;
        float a = tap * fade;
        float spent = 1 - tap;
        // The ring widens as the tap decays, growing from 0.22 to 0.77 of the victim's span.
        float r = (float) (victimSpan() * (0.22 + spent * 0.55));
        FxGeometry.ringDir(b, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir, r,
                0.07f * scale, PALE, a * 0.4f, 22);
        FxGeometry.disc(b, cam, impactPoint, dir, r * 0.55f, 22,
                FLASH, PALE, a * 0.34f, 0);
        FxGeometry.starBurst(b, cam, camLeft, camUp,
                impactPoint.x, impactPoint.y, impactPoint.z,
                r * 0.6f * tap, r * 0.14f, 4, FLASH, PALE, a * 0.26f,
                t * 0.22f);
    }

    /**
     * The committed line and its wash: two streams beside the victim, the
     * scour panels lighting up one after another along the line, a ring at its
     * far end and a shrinking ring under the caster.
     */
    private void drawVent(VertexConsumer b, Vec3 cam) {
        if (scour == null || vent >= 1 || dying) return;
        // The wash fades out along the smoothstep as the vent runs to 1.
        float a = (1f - ease(vent)) * fade;
        if (a <= 0.03f) return;
        Vec3 side = flank();
        AABB v = drawnVictim();
        for (int s = -1; s <= 1; s += 2) {
            Vec3 from = ventFoot[(s + 1) / 2].add(0, v.getYsize() * 0.45, 0);
            Vec3 to = from.add(flatAim().scale(userReach() * 2.4 * (0.35 + vent * 0.65)));
            FxGeometry.cylinder(b, cam, from, to, (float) (victimSpan() * 0.30), (float) (victimSpan() * 0.06), 10,
                    HELD, PALE, 0.34f * a, 0);
        }
        // each panel narrows along the line and lights up once the vent reaches it
        for (int i = 0; i < SCOUR_PANELS; i++) {
            float k0 = i / (float) SCOUR_PANELS;
            float k1 = (i + 1) / (float) SCOUR_PANELS;
            Vec3 p0 = scour[i].add(0, FLOOR_LIFT, 0);
            Vec3 p1 = scour[i + 1].add(0, FLOOR_LIFT, 0);
            // The panels taper from 0.55 to 0.15 of the victim's span along the line.
            float w0 = (float) (victimSpan() * (0.55 - 0.4 * k0));
            float w1 = (float) (victimSpan() * (0.55 - 0.4 * k1));
            // Each panel reaches full brightness a third of the vent after the vent arrives at it;
            // for example panel 0 is full at a vent of 0.33.
            float reached = Mth.clamp((vent - k0) * 3.0f, 0, 1);
            if (reached <= 0) continue;
            Vec3 o0 = side.scale(w0), o1 = side.scale(w1);
            float lit = 0.45f * a * reached;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 e0 = p0.add(o0.scale(s)), e1 = p1.add(o1.scale(s));
                FxGeometry.quadShaded(b, cam, p0.x, p0.y, p0.z, HELD, lit,
                        p1.x, p1.y, p1.z, HELD, lit, e1.x, e1.y, e1.z, PALE, 0, e0.x, e0.y, e0.z, PALE, 0);
            }
        }
        Vec3 end = scour[SCOUR_PANELS];
        FxGeometry.ring(b, cam, end.x, end.y + FLOOR_LIFT, end.z,
                (float) (victimSpan() * (0.30 + 0.9 * vent)), 0.18f * scale, HELD, 0.36f * a, 24);
        if (floorAt != null) {
            FxGeometry.ring(b, cam, floorAt.x, floorAt.y + FLOOR_LIFT, floorAt.z,
                    (float) (userReach() * (0.4 + 0.55 * (1 - vent))), 0.16f * scale, PALE, 0.24f * a, 22);
        }
    }

    /** The dark pass: a narrower pressed band under the scour panels. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (scour == null || dying) return;
        // The dark band fades only to 65% and is still drawn after the vent ends, so it lingers
        // until the fade.
        float a = 0.55f * (1f - vent * 0.35f) * fade;
        if (a <= 0.03f) return;
        Vec3 side = flank();
        for (int i = 0; i < SCOUR_PANELS; i++) {
            float k0 = i / (float) SCOUR_PANELS;
            float k1 = (i + 1) / (float) SCOUR_PANELS;
            // This uses the same reveal rule as drawVent, so the dark band lights up together with
            // the lit panels above it.
            float reached = Mth.clamp((vent - k0) * 3.0f, 0, 1);
            if (reached <= 0) continue;
            Vec3 p0 = scour[i].add(0, 0.02, 0);
            Vec3 p1 = scour[i + 1].add(0, 0.02, 0);
            // It is narrower than the lit panels, tapering from 0.38 to 0.12 of the span, and sits
            // lower at 0.02 so it lies underneath them.
            float w0 = (float) (victimSpan() * (0.38 - 0.26 * k0));
            float w1 = (float) (victimSpan() * (0.38 - 0.26 * k1));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 e0 = p0.add(side.scale(w0 * s)), e1 = p1.add(side.scale(w1 * s));
                FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, PRESSED, a * reached,
                        p1.x, p1.y, p1.z, PRESSED, a * reached, e1.x, e1.y, e1.z, SCUFF, 0, e0.x, e0.y, e0.z, SCUFF, 0);
            }
        }
    }
}
