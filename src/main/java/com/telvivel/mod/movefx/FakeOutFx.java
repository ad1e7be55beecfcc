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
 * Fake Out: the caster sets at chest height, throws a quick jab and a clap lands on the target,
 * which cowers while rings climb its body and grit scuffs at its feet.
 */
final class FakeOutFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int TAN = 0xFFB9A688;
    private static final int DUST = 0xFF6E6154;
    private static final int SCUFF = 0xFF4C443C;

    private static final int NOMINAL = 30;     // nominal duration the beats are written against
    private static final int SET_NOMINAL = 7;  // end of the set
    private static final int LAND_NOMINAL = 16;// the clap
    private static final int FLINCH_NOMINAL = 24;
    private static final float BITE_FROM = 0.46f, BITE_TO = 0.62f;
    private static final int JAB_TO_IMPACT = 3;
    private static final int LEAD = 1;         // tick the opening sound plays on
    private static final int CLAP_SIDES = 20;
    private static final int HOOP_SIDES = 22;
    private static final int SHOCK_RINGS = 3;

    private static final double SET_CLEAR = 0.15;
    private static final double SHOCK_CLEAR = 0.18;
    private static final float GRIT_FALL = 0.0018f, GRIT_DRAG = 0.942f;
    private static final double FLOOR_LIFT = 0.04;

    private final Entity user;
    private final int setEnd, land, throwTick, flinchEnd;
    private Vec3 floorAt, clapAt;                  // caster floor spot (refreshed each tick) & the clap point

    private float set, crack, startle, refill;     // set progress | clap tail | flinch progress | refill motes
    private boolean flicked, cracked;

    FakeOutFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // At least two ticks so the wind-up progress in setAct has room to rise before the throw.
        this.setEnd = Math.max(2, beat(SET_NOMINAL));
        // Lands in the 46%–62% window of the actual duration whatever the nominal beat gives, so
        // the clap stays mid-effect; e.g. duration 30 gives beat 16 clamped to [14, 19] = 16,
        // duration 10 gives beat 5 clamped to [5, 6] = 5.
        this.land = Mth.clamp(beat(LAND_NOMINAL), Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        // Aims three ticks before the clap, but never earlier than the end of the set nor later
        // than one tick before the clap; the max keeps the upper bound from dropping below setEnd.
        this.throwTick = Mth.clamp(land - JAB_TO_IMPACT, setEnd, Math.max(setEnd, land - 1));
        // At least three ticks after the clap and, room permitting, two ticks short of the end;
        // when land + 3 passes duration - 2 the flinch runs to land + 3 anyway.
        this.flinchEnd = Mth.clamp(beat(FLINCH_NOMINAL), land + 3, Math.max(land + 3, duration - 2));
    }

    /** Nominal beat count scaled to the actual duration; every beat at least one tick. */
    private int beat(int nominal) {
        // Float division keeps rounding instead of truncating; e.g. nominal 7 at duration 20 gives
        // round(4.67) = 5, and the floor of one keeps very short effects from collapsing beats
        // onto tick zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** Caster hitbox, or a box around the source when the caster is gone. */
    private AABB box() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    /** The caster's posed box when available, otherwise {@link #box()}. */
    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : box();
    }

    /** The target's posed box when available, otherwise the target box. */
    private AABB drawnVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double userReach() {
        AABB b = drawnBody();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The aim flattened onto the horizontal plane; +X when the aim is vertical. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Guards normalize against a near-zero length, which happens when the aim points straight
        // up or down.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Where the jab leaves from: chest-high, a step out along the aim. */
    private Vec3 setAt() {
        AABB b = drawnBody();
        Vec3 c = b.getCenter();
        // 0.58 of the box height is the chest line; the offset is half the box width plus a
        // fraction of the largest dimension, so larger casters set farther out.
        return new Vec3(c.x, b.minY + b.getYsize() * 0.58, c.z)
                .add(flatAim().scale(b.getXsize() * 0.5 + userReach() * SET_CLEAR));
    }

    private Vec3 clapPoint() {
        // Before the clap this falls back to the live impact point; after it, the point frozen at
        // the clap is used so the tail does not follow the target.
        return clapAt != null ? clapAt : impactPoint;
    }

    private static float ease(float k) {
        float c = Mth.clamp(k, 0, 1);
        // Smoothstep: 0 and 1 at the ends with flat slopes, 0.5 at the midpoint.
        return c * c * (3 - 2 * c);
    }

    @Override
    protected void onTick() {
        // Tests equality so the opening chime plays once, on tick LEAD.
        if (age == LEAD) {
            begin();
        }
        if (age < throwTick) {
            setAct();
        }
        // The flag keeps the throw from firing twice if the same tick is seen again.
        if (age == throwTick && !flicked) {
            flick();
        }
        // Uses >= with a flag so the clap still fires once if age steps past land without
        // equalling it.
        if (age >= land && !cracked) {
            clap();
        }
        if (age > land) {
            flinchAct();
        }
        // Refreshed after the acts so drawFloor follows a moving caster during the clap tail.
        floorAt = casterGround();
        // Per-tick decay; crack falls below 0.03 after about 18 ticks, ending the clap drawing.
        crack *= 0.82f;
        refill *= 0.9f;
    }

    /** Opening: a faint chime at the set point. */
    private void begin() {
        sound(setAt(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f, 1.75f);
    }

    /** The wind-up: set progress rises and motes pull in toward the set point. */
    private void setAct() {
        set = Mth.clamp((float) age / setEnd, 0, 1);
        Vec3 at = setAt();
        if (age % 2 == 0) {
            Vec3 out = jitter(1.0);
            // A random offset can come out near zero; fall back to the aim so normalize stays
            // defined.
            out = out.lengthSqr() < 1.0e-6 ? flatAim() : out.normalize();
            Vec3 from = at.add(out.scale(userReach() * (0.30 + rnd.nextDouble() * 0.20)));
            // Velocity points back toward the set point, so motes drift inward.
            mote(from, from.subtract(at).scale(-0.14), 10 + rnd.nextInt(4),
                    0.04f * scale, PALE, FLASH, 0, 0.93f);
        }
    }

    /** The throw: the jab gesture fires on the rig and a sweep sound plays. */
    private void flick() {
        flicked = true;
        // Forces full set progress in case the throw comes before setEnd was reached.
        set = 1;
        // The caster may be absent; the gesture is skipped but the sound still plays from the
        // fallback box.
        if (user != null) {
            RigGestures.jab(user.getId(), 1, targetId());
        }
        sound(box().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.85f);
    }

    /** The clap: layered sounds at the impact point, the target struck into a cower, a burst of
        motes around the aim and floor grit flung under both caster and target. */
    private void clap() {
        cracked = true;
        crack = 1;
        refill = 1;
        // Freezes the impact point for the tail; clapPoint reads this from here on.
        clapAt = impactPoint;

        sound(clapAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.95f, 1.55f);
        sound(clapAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 1.4f);
        sound(clapAt, SoundEvents.WOOL_BREAK, 0.85f, 0.7f);
        sound(clapAt, SoundEvents.GENERIC_EXPLODE.value(), 0.3f, 1.9f);

        traumaNear(0.34f, 26);
        strikeTarget(0.75f, React.COWER);

        for (int i = 0; i < 18; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
            mote(clapAt, out.scale(0.22 + rnd.nextDouble() * 0.26), 10 + rnd.nextInt(8),
                    0.055f * scale, rnd.nextBoolean() ? FLASH : PALE, TAN, 0, 0.9f);
        }

        snapFloor(casterGround(), 6, userReach());
        snapFloor(groundAt(targetCenter.x, targetCenter.z), 9, Math.max(drawnVictim().getXsize(), drawnVictim().getZsize()));
    }

    /** Floor grit flung in one snap: puffs spread around {@code from} drifting outward and up. */
    private void snapFloor(Vec3 from, int count, double span) {
        for (int i = 0; i < count; i++) {
            // Unit direction on the horizontal plane, reused for both placement and outward drift.
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = from.add(out.scale(span * (0.35 + rnd.nextDouble() * 0.55)));
            // Re-grounds each puff at its own spot so grit sits on uneven floor rather than at the
            // centre's height.
            puff(groundAt(at.x, at.z).add(0, 0.04, 0), out.scale(0.055 + rnd.nextDouble() * 0.045).add(0, 0.045, 0),
                    18 + rnd.nextInt(8), 0.20f, 0.032f, rnd.nextBoolean() ? DUST : SCUFF, 0.26f, GRIT_FALL, GRIT_DRAG);
        }
    }

    /** The flinch: pale motes stream off the target along the aim, grit scuffs at its feet and
        motes pull back in toward the clap point while the refill lasts. */
    private void flinchAct() {
        // At least one tick so the division below cannot divide by zero when flinchEnd equals
        // land.
        float span = Math.max(1, flinchEnd - land);
        startle = Mth.clamp((age - land) / span, 0, 1);
        // Once the flinch completes no more particles spawn; startle stays at 1, which hides
        // drawStartle.
        if (startle >= 1) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            Vec3 away = flatAim().add(jitter(0.55)).normalize();
            mote(onTargetBody(), away.scale(0.07 + rnd.nextDouble() * 0.09).add(0, 0.05, 0),
                    14 + rnd.nextInt(8), 0.045f * scale, PALE, FLASH, 0, 0.94f);
        }
        if (age % 3 == 0) {
            Vec3 scuff = groundAt(targetCenter.x, targetCenter.z);
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = scuff.add(out.scale(drawnVictim().getXsize() * 0.5));
            puff(groundAt(at.x, at.z).add(0, 0.04, 0), out.scale(0.03).add(0, 0.022, 0),
                    16 + rnd.nextInt(6), 0.16f, 0.024f, DUST, 0.2f, GRIT_FALL, GRIT_DRAG);
        }
        // Refill decays by 0.9 per tick from the clap, so this stream stops about 24 ticks later.
        if (refill > 0.08f && age % 2 == 0) {
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() < 1.0e-6 ? flatAim() : out.normalize();
            // The spawn radius shrinks with refill, pulling the stream tighter as it fades.
            Vec3 from = clapPoint().add(out.scale(userReach() * 0.55 * refill));
            mote(from, from.subtract(clapPoint()).scale(-0.16), 8 + rnd.nextInt(4),
                    0.038f * scale, PALE, FLASH, 0, 0.92f);
        }
    }

    // --- drawing (alpha scaled by fade throughout) ---

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawSet(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawClap(buffer, cam, camLeft, camUp, t);
        drawStartle(buffer, cam, t);
        drawFloor(buffer, cam);
    }

    /** The set: two rings facing the aim at the set point, tightening as the set fills, with a
        small star inside. Gone once the clap lands. */
    private void drawSet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The set fades out twice as fast as the flinch progresses.
        float lit = set * (1 - Math.min(1f, startle * 2));
        if (lit <= 0.03f || cracked || dying) {
            return;
        }
        Vec3 at = setAt();
        float r = (float) (userReach() * 0.26 * (1.35 - 0.45 * set));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, flatAim(), r, (float) (userReach() * 0.03), PALE,
                0.4f * lit * fade, HOOP_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, flatAim(), r * 0.62f, (float) (userReach() * 0.018), FLASH,
                0.28f * lit * fade, HOOP_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.45f, r * 0.1f, 4, FLASH, PALE,
                0.22f * lit * fade, t * 0.22f);
    }

    /** The thrown edge: a ribbon over the caster from the throw on, held faintly while the
        flinch runs; tries one direction and falls back to the other. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!flicked || dying) {
            return;
        }
        // Holds a 0.35 floor while the flinch runs, then only the clap tail carries it.
        float a = Math.max(crack, startle < 1 ? 0.35f : 0) * fade;
        if (a <= 0.04f) {
            return;
        }
        float w = (float) (userReach() * 0.055);
        // edgeFlow reports whether it drew; if the first direction fails the opposite one is
        // tried.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 180, w, PALE, FLASH, 0.8f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 180, w, PALE, FLASH, 0.8f * a);
        }
    }

    /** The clap: a plate and disc at the clap point, two widening rings, a trailing cone back
        along the aim and a star, all fading with the clap tail. */
    private void drawClap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crack <= 0.03f) {
            return;
        }
        Vec3 at = clapPoint();
        AABB vb = drawnVictim();
        float span = (float) Math.max(vb.getXsize(), vb.getZsize());
        // Runs 0 to 1 as the clap tail decays; the shapes grow with it while alpha falls with
        // crack.
        float spent = 1 - crack;
        float a = crack * fade;

        float plate = span * (0.45f + spent * 1.5f);
        FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(0.08 * scale)),
                at.add(dir.scale(0.22 * scale)), plate * 0.5f, plate, CLAP_SIDES, FLASH, PALE, 0.55f * a, 0);
        FxGeometry.disc(buffer, cam, at, dir, plate, CLAP_SIDES, FLASH, PALE, 0.5f * a, 0);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, span * (0.4f + spent * 2.3f),
                0.10f * scale, PALE, 0.42f * a, HOOP_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, span * (0.3f + spent * 1.3f),
                0.06f * scale, FLASH, 0.3f * a, HOOP_SIDES);
        // The cone runs backward against the aim from the clap point, lengthening as the tail is
        // spent.
        FxGeometry.cylinder(buffer, cam, at, at.subtract(dir.scale(span * (0.7 + spent * 0.9))),
                0.04f * scale, span * (0.35f + spent * 0.75f), CLAP_SIDES, FLASH, TAN, 0.4f * a, 0);

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, span * 0.55f * crack,
                span * 0.12f, 4, FLASH, PALE, 0.3f * a, t * 0.25f);
    }

    /** The flinch: staggered pale rings climb the target's body and widen as they rise, with
        a faint ring swaying around the waist. */
    private void drawStartle(VertexConsumer buffer, Vec3 cam, float t) {
        // Drawn only during the flinch proper: after the clap and while startle lies strictly
        // between 0 and 1.
        if (!cracked || startle <= 0 || startle >= 1 || dying) {
            return;
        }
        AABB vb = drawnVictim();
        Vec3 c = vb.getCenter();
        double base = vb.minY + vb.getYsize() * 0.12;   // start just above the feet
        double climb = vb.getYsize() * 0.82;            // stop short of the top
        float r0 = (float) (Math.max(vb.getXsize(), vb.getZsize()) * (0.5 + SHOCK_CLEAR));
        float a = (1 - ease(startle)) * fade;
        for (int i = 0; i < SHOCK_RINGS; i++) {
            // Each later ring starts 0.22 behind; the 1.35 factor lets the last ring (offset 0.44)
            // still reach 1 before startle does.
            float k = Mth.clamp(startle * 1.35f - i * 0.22f, 0, 1);   // staggered per ring
            if (k <= 0) {
                continue;
            }
            double y = base + climb * ease(k);
            float r = r0 * (0.80f + 0.65f * k);                  // widening as it rises
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, new Vec3(0, 1, 0), r,
                    (float) (vb.getYsize() * 0.03), PALE, 0.45f * a * (1 - k * 0.55f), HOOP_SIDES);
        }
        // The waist ring bobs 6% of the body height around the middle.
        double waist = vb.minY + vb.getYsize() * (0.48 + 0.06 * Math.sin(t * 0.9));
        FxGeometry.ringDir(buffer, cam, c.x, waist, c.z, new Vec3(0, 1, 0), r0 * 1.04f,
                (float) (vb.getYsize() * 0.018), FLASH, 0.26f * a, HOOP_SIDES);
    }

    /** Floor rings opening under the caster and under the target during the clap tail. */
    private void drawFloor(VertexConsumer buffer, Vec3 cam) {
        // floorAt is null until the first tick has run.
        if (crack <= 0.03f || floorAt == null) {
            return;
        }
        float spent = 1 - crack;
        FxGeometry.ring(buffer, cam, floorAt.x, floorAt.y + FLOOR_LIFT, floorAt.z,
                (float) (userReach() * (0.45 + 1.35 * spent)), 0.20f * scale,
                PALE, 0.34f * crack * fade, 26);
        Vec3 g = groundAt(targetCenter.x, targetCenter.z);
        FxGeometry.ring(buffer, cam, g.x, g.y + FLOOR_LIFT, g.z,
                (float) (Math.max(drawnVictim().getXsize(), drawnVictim().getZsize()) * (0.55 + 1.6 * spent)),
                0.24f * scale, PALE, 0.40f * crack * fade, 26);
    }

    /** A dark dust puff at the clap point during the clap tail. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A higher cutoff than the bright layers, so the dust clears slightly earlier.
        if (crack <= 0.06f || dying) {
            return;
        }
        Vec3 at = clapPoint();
        float span = (float) Math.max(drawnVictim().getXsize(), drawnVictim().getZsize());
        FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                span * (0.35f + (1 - crack) * 0.55f), SCUFF, DUST, 0.30f * crack * fade, 10);
    }
}
