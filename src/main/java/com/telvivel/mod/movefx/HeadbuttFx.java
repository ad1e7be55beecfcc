package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HEADBUTT — a coil, a thrust, a skull-on-skull impact and a head shake.
 *
 * The script (42 nominal ticks):
 *  <ul>
 *   <li>TUCK (<b>0–12</b>): the brow lowers, the neck coils and the head dome
 *       appears; dust gathers behind the feet.</li>
 *   <li>DRIVE (<b>12–20</b>): the body drives forward and the neck snaps out
 *       with a small overshoot; dust kicks up from the feet.</li>
 *   <li>KNOCK (<b>20</b>): the dome flattens against the struck point, a pale
 *       flash disc and shock hoop open, whip-lines of force fly from the victim's
 *       crown and back from the brow, a dent and a ground dust ring spread.</li>
 *   <li>SHAKE (<b>30–42</b>): the head wiggles on the neck in decaying swings,
 *       with two grit lines off the brow and settling dust.</li>
 *  </ul>
 */
final class HeadbuttFx extends AbstractMoveFx {
    // ── palette ─────────────────────────────────────────────────────────
    private static final int FLASH    = 0xFFFFFFFF; // flash / whip core
    private static final int PALE     = 0xFFF0E9DA; // flash rim / shock hoop / whips
    private static final int BONE     = 0xFFCDC2A8; // head dome highlight
    private static final int BONE_DARK = 0xFF6A6252; // head dome shade / cap
    private static final int HIDE     = 0xFF5C5145; // neck, lit side
    private static final int HIDE_DARK = 0xFF2A2420; // neck shade / dent
    private static final int TAN      = 0xFFB9A688; // ground spray / inner dust ring
    private static final int DUST     = 0xFF6E6154; // dust puffs / outer dust ring

    // ── segment nominals @ NOMINAL ──────────────────────────────────────
    private static final int NOMINAL   = 42;
    private static final int TUCK_END  = 12;  // coil complete
    private static final int DRIVE_END = 20;  // thrust complete / impact
    private static final int KNOCK_END = 30;  // knockback done
    /** Collar segments along the neck. */
    private static final int COLLARS = 7;
    /** Sides of each neck collar cylinder. */
    private static final int COLLAR_SIDES = 10;

    /** Neck reach along the axis (× span). */
    private static final float NAPE_SPAN     = 1.05f;
    /** Radial clearance added past the body half-width (× span). */
    private static final float COLLAR_CLEAR  = 0.08f;
    /** Neck length multiplier at rest and when fully coiled. */
    private static final float NECK_LOOSE = 1.00f;
    private static final float NECK_TIGHT = 0.52f;
    /** Ticks the neck takes to snap back when the head is released. */
    private static final float RELEASE_TICKS = 3f;
    /** Fraction of overshoot past the rest length on release. */
    private static final float OVERSHOOT = 0.12f;

    // ── the head dome ───────────────────────────────────────────────────
    private static final int DOME_RINGS = 3;
    private static final int DOME_SIDES = 10;
    /** Upper latitude of the dome band (≈ π/2). */
    private static final float POLE = 1.5708f;

    // ── impact ──────────────────────────────────────────────────────────
    private static final int FLASH_SIDES = 18;
    private static final int HOOP_SIDES = 22;
    /** Shockwave flash lifetime (ticks). */
    private static final float SHOCK_TICKS = 7f;
    /** Lifetime of the dent at the struck point (ticks). */
    private static final float DENT_TICKS = 12f;
    /** Ticks the head stays flattened against the struck point. */
    private static final float PANCAKE_TICKS = 4f;

    // ── force whip-lines ────────────────────────────────────────────────
    private static final int WHIP_POINTS = 5;
    private static final float WHIP_TICKS = 5f;
    private static final float GRIT_TICKS = 4f;
    private static final float GRIT_LENGTH = 0.45f; // × span

    // ── ground dust ring ────────────────────────────────────────────────
    private static final float RING_NEAR  = 0.55f; // × span
    private static final float RING_FAR   = 2.4f;
    private static final float RING_TICKS = 18f;

    // ── post-hit shaker ─────────────────────────────────────────────────
    /** Peak yaw of the head wiggle, radians; decays over the recoil. */
    private static final float SHAKE_SWING = 0.55f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double fieldY;

    // ── scaled segment ends (beats) ─────────────────────────────────────
    private final int tuckEnd;
    private final int driveEnd;
    private final int knockEnd;

    // ── act state ───────────────────────────────────────────────────────
    private float tuck;       // 0 extended → 1 coiled
    private float release;    // 0 coiled → 1 thrust snap
    private boolean tucking, driving, knocked, shaken;
    private int knockTick = -1;
    /** Ticks at which the two brow grit lines fired (-1 = not yet). */
    private final int[] gritTick = { -1, -1 };
    private Vec3 knockAt;     // where the skull met them
    private Vec3 knockGround;
    private Vec3 knockAxis;
    /** Upper-skull crown point, for the force whip-line tips. */
    private Vec3 victimCrown;

    HeadbuttFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.knockAxis = new Vec3(1, 0, 0);
        this.user = user;
        this.fieldY = targetBox.minY;
        // Scale the nominal beats into the actual duration, keeping each phase
        // at least a few ticks long.
        this.tuckEnd  = beat(TUCK_END);
        // Drive must outlast tuck by at least three ticks, so RELEASE_TICKS has room to finish the
        // snap before the knock; with duration 21, tuckEnd 6 and beat(20) 10, driveEnd stays 10.
        this.driveEnd = Math.max(tuckEnd + 3, beat(DRIVE_END));
        // Knock end sits at least four ticks after the drive and, when the duration allows, four
        // ticks before the end so the shake has time; the outer max wins when the two bounds
        // cross, so the shake can be squeezed to nothing on very short effects.
        this.knockEnd = Math.max(driveEnd + 4, Math.min(duration - 4, beat(KNOCK_END)));
    }

    /** Maps a nominal beat onto the actual duration (at least 1). */
    private int beat(int nominalBeat) {
        // Integer-free scaling: beat 12 of 42 in a 21-tick effect gives round(6.0) = 6; the floor
        // of 1 keeps a very short effect from collapsing a phase end to tick 0.
        return Math.max(1, Math.round(nominalBeat * duration / (float) NOMINAL));
    }

    // ── geometry helpers ────────────────────────────────────────────────

    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6),
                source.add(0.6, 0.4, 0.6));
    }

    /** Body span — scales the coils, dent, and whips to the actor's size. */
    private double span() {
        return Math.max(0.9, body().getSize());
    }

    /** Horizontal forward along the aim. */
    private Vec3 fwd() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Falls back to +X when the aim is straight up or down, since a vertical aim has no
        // horizontal part to normalise.
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal sideways axis (fwd × up). */
    private Vec3 side() {
        Vec3 s = fwd().cross(UP);
        // fwd() is always horizontal and unit length, so the cross product with UP is non-zero in
        // practice; the fallback only guards degenerate input.
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Body-centre ground point, a hair above the field so flat rings clear it. */
    private Vec3 feet() {
        AABB b = body();
        Vec3 c = b.getCenter();
        // Uses the higher of the target's floor and the actor's own feet, plus a small lift, so
        // flat rings are not hidden in the ground.
        return new Vec3(c.x, Math.max(fieldY, b.minY) + 0.03, c.z);
    }

    /** Brow anchor — where the head sits on the body. Dips with {@link #tuck}. */
    private Vec3 brow() {
        AABB b = body();
        // The head sits at least 45% of the way up the body, even if the source point is lower.
        double headY = Math.max(source.y, b.minY + b.getYsize() * 0.45);
        Vec3 base = new Vec3(source.x, headY, source.z);
        // The face faces forward — bias the crown down-range.
        return base.add(fwd().scale(span() * 0.10)).subtract(0, span() * 0.10 * tuck, 0);
    }

    /**
     * The post-hit shake: after the knock the head yaws on the neck in one full,
     * decaying sine swing over the rest of the effect. Returns the current yaw
     * (0 before the shake starts and after it ends).
     */
    private float shakeYaw(float t) {
        if (t < knockEnd) return 0f;
        // The shake spans the ticks after knockEnd, with a floor of 4 so a short tail cannot
        // divide by zero or swing absurdly fast; e.g. duration 42, knockEnd 30 gives 12 ticks of
        // shake.
        float p = (t - knockEnd) / Math.max(4f, duration - knockEnd);
        if (p >= 1f) return 0f;
        // One full sine period multiplied by a linear fade: at p = 0.25 the yaw is 0.55 × 1 × 0.75
        // ≈ 0.41 rad, and it returns to 0 at p = 1 so the head ends straight.
        return SHAKE_SWING * (float) Math.sin(p * Math.PI * 2.0) * (1f - p);
    }

    /** Neck axis = fwd rotated by the shake yaw. */
    private Vec3 napeAxis(float t) {
        float raw = shakeYaw(t);
        Vec3 f = fwd();
        double c = Math.cos(raw);
        double s = Math.sin(raw);
        // Rotation about the vertical axis only; Y stays 0, so the neck never tilts up or down
        // with the shake.
        return new Vec3(f.x * c - f.z * s, 0, f.x * s + f.z * c).normalize();
    }

    /**
     * The neck's length multiplier: shortens as it coils, then snaps back to rest
     * on release with a small overshoot.
     */
    private float neckLength() {
        // tuck 0 gives 1.00, tuck 1 gives 0.52; the neck shortens linearly as the coil builds.
        float base = NECK_LOOSE + (NECK_TIGHT - NECK_LOOSE) * tuck; // long idle, squashed tense
        float release3 = Math.min(1f, release);
        // The overshoot follows sin(release·π): it peaks at half release and is back to 0 when
        // release hits 1, so a finished snap rests at exactly the rest length with no leftover
        // stretch.
        float over = OVERSHOOT * (float) Math.sin(Math.min(1f, release) * Math.PI);
        // With tuck = 1 and release = 0.5: base 0.52, plus 0.48 × 0.5 = 0.76, plus 0.12 × 1 =
        // 0.88.
        return base + (1f - base) * release3 + over;
    }

    // ── per-tick staging ────────────────────────────────────────────────

    @Override protected void onTick() {
        AABB b = body();
        Vec3 centre = b.getCenter();

        // Tuck and drive are exclusive by age; a tick equal to tuckEnd still belongs to the tuck.
        if (age <= tuckEnd) {
            tuckAct(centre);
        } else if (age <= driveEnd) {
            driveAct(centre);
        }
        // The knock fires once the drive closes.
        if (age >= driveEnd && !knocked) knock();
        // After the knockback the head shakes out the rest of the effect.
        if (age > knockEnd) shakeAct(centre);
    }

    @Override protected void onMissed() {
        // Only after the knock has fired: the stored impact, ground and crown points are refreshed
        // so the renders that read them follow the updated impact point.
        if (knocked) {
            knockAt = impactPoint;
            knockGround = ground();
            victimCrown = crownOfTarget();
        }
    }

    /** The struck skull's upper crown. */
    private Vec3 crownOfTarget() {
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.12,
                targetCenter.z);
    }

    /** TUCK — the coil: neck coils tight, brow lowers, dust gathers. */
    private void tuckAct(Vec3 loc) {
        if (!tucking) {
            tucking = true;
            // The heavy coil: a bone creak under a warning growl.
            sound(loc, SoundEvents.BONE_BLOCK_BREAK, 0.70F, 0.50F);
            sound(loc, SoundEvents.POLAR_BEAR_WARNING, 0.60F, 0.70F);
        }
        // Coils fully over tuckEnd ticks; the floor of 2 stops a one-tick tuck from jumping
        // straight to full coil.
        tuck = Math.min(1f, tuck + 1f / Math.max(2, tuckEnd));
        // The coil reads on the body too.
        gatherSelf(0.85f);
        // Bone ticks rising in pitch as the coil tightens.
        if (age % 3 == 0) {
            sound(brow(), SoundEvents.BONE_BLOCK_HIT, 0.30F, 0.55f + tuck * 0.55f);
        }
        // a quiet gather puff behind the feet
        Vec3 behind = feet().subtract(fwd().scale(span() * 0.30));
        puff(behind.add(jitter(0.22)), new Vec3(0, 0.022, 0).add(jitter(0.012)),
                20 + rnd.nextInt(8), 0.22f, 0.030f, DUST, 0.22f);
    }

    /** DRIVE — the thrust: the body lunges and the neck snaps back out. */
    private void driveAct(Vec3 loc) {
        // Pinned at full coil through the drive so the neck length grows only through release.
        tuck = 1f;                          // cocked at full coil until it snaps
        if (!driving) {
            driving = true;
            thrustSelf(0.0f);
            // The remaining drive ticks, minus one, with a floor of one, timed so the head move
            // lands on the knock.
            headbuttSelf(Math.max(1f, driveEnd - age - 1f));
            // The lunge whoosh + the feet scuffing forward.
            sound(loc, SoundEvents.PLAYER_ATTACK_SWEEP, 0.75F, 0.55F);
            sound(feet(), SoundEvents.SAND_STEP, 0.60F, 0.50F);
        }
        release = Math.min(1f, release + 1f / RELEASE_TICKS);
        // Hear the feet drive forward over the gravel.
        if (age % 2 == 0) {
            sound(feet(), SoundEvents.GRAVEL_HIT, 0.40F, 0.50F + rnd.nextFloat() * 0.12F);
            traumaNear(0.06f, 20.0);
        }
        // a dash puff from the feet, blown backwards
        puff(feet().add(jitter(0.28)), fwd().scale(-0.04).add(0, 0.028, 0),
                20 + rnd.nextInt(8), 0.26f, 0.035f, DUST, 0.24f);
    }

    /** KNOCK — the impact beat: strike, recoil, impact sounds and dust bursts. */
    private void knock() {
        knocked = true;
        // Forces the snap complete even if the drive ended before RELEASE_TICKS ran out.
        release = 1f;
        knockTick = age;
        knockAt = impactPoint;
        knockGround = ground();
        // Captured once at impact so the flash, dent and whips keep the strike direction even if
        // the aim changes afterwards.
        knockAxis = fwd();
        victimCrown = crownOfTarget();

        strikeTarget(1.4f, AbstractMoveFx.React.RATTLE);
        recoilSelf(0.75F, 1.0F);
        traumaNear(0.75f, 34.0);

        // The heavy impact: anvil thud, mace smash and knockback crack...
        sound(knockAt, SoundEvents.ANVIL_LAND, 0.95F, 0.50F);
        sound(knockAt, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.75F);
        sound(knockAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.90F, 0.55F);
        // ...and the gravel breaking under it.
        sound(knockAt, SoundEvents.GRAVEL_BREAK, 0.95F, 0.52F);

        // a burst of dust blown out around the point of impact
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4));
            // The jitter can cancel the aim offset; fall back to straight up rather than normalise
            // a near-zero vector.
            out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
            puff(knockAt.add(out.scale(0.25 + rnd.nextDouble() * 0.5)),
                    out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    26 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.38f);
        }
        // and a low spray of grit skidding out across the ground
        for (int i = 0; i < 14; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            puff(knockGround.add(out.scale(0.4 + rnd.nextDouble() * 0.6)).add(0, 0.06, 0),
                    out.scale(0.09 + rnd.nextDouble() * 0.06).add(0, 0.02, 0),
                    28 + rnd.nextInt(14), 0.36f, 0.055f, TAN, 0.32f);
        }
    }

    /** SHAKE — the head shakes off the hit: one sway on the body, two grit lines
     *  off the brow and settling dust. */
    private void shakeAct(Vec3 loc) {
        if (!shaken) {
            shaken = true;
            // A tense sway on the body while the skull shakes off the hit.
            swaySelf(1, 6f);
            // One sharp bone tick as the shake starts, sand settling under it.
            sound(brow(), SoundEvents.BONE_BLOCK_HIT, 0.60F, 0.80F);
            sound(loc, SoundEvents.SAND_PLACE, 0.45F, 0.55F);
        }
        // The render's napeAxis yaw carries the wiggle; these arm the two grit lines.
        if (age == knockEnd + 3) gritTick[0] = age;
        if (age == knockEnd + 9) gritTick[1] = age;
        if (age % 4 == 0) {
            // subtle settling dust off the crown
            puff(brow().add(jitter(0.20)), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                    22, 0.18f, 0.025f, DUST, 0.18f);
            // a quiet gravel scuff under the feet
            sound(feet(), SoundEvents.GRAVEL_HIT, 0.28F, 0.55f + rnd.nextFloat() * 0.20f);
        }
    }

    // ── RENDER ──────────────────────────────────────────────────────────

    @Override protected void renderCore(VertexConsumer vc, Vec3 cam,
                                        Vector3f left, Vector3f up, float now) {
        drawGrit(vc, cam, left, up, now);
        // Grit is drawn before this guard because it belongs to the shake and needs no impact
        // state.
        if (!knocked || knockAt == null) return;
        float kAge = now - knockTick;
        // kAge is fractional because now carries the partial tick; negative values would come from
        // a render before the knock tick.
        if (kAge < 0 || kAge >= SHOCK_TICKS) return;
        float curT = kAge / SHOCK_TICKS;
        float env = (1f - curT) * fade;
        // The flash grows from 0.45 to 1.6 span-widths over SHOCK_TICKS while its alpha falls
        // linearly to 0.
        float r = (float) span() * (0.45f + 1.15f * curT);
        // a flat pale flash disc where the skull met them
        FxGeometry.disc(vc, cam, knockAt.subtract(knockAxis.scale(0.07)), knockAxis, r,
                FLASH_SIDES, FLASH, PALE, 0.55f * env, 0f);
        // the camera-facing shock hoop
        MoveFxDraw.camRing(vc, cam, left, up, knockAt, r * 1.25f,
                0.09f * (1f - curT) + 0.02f, PALE, 0.45f * env, HOOP_SIDES);
        drawWhips(vc, cam, left, up, kAge);
    }

    /** Force whips: one from the victim's crown along the strike (white core over a
     *  pale edge) and one back off the brow. */
    private void drawWhips(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float kAge) {
        if (kAge >= WHIP_TICKS) return;
        float curT = kAge / WHIP_TICKS;
        float env = (1f - curT) * fade;
        float len = (float) span() * (0.35f + 0.55f * curT);
        if (victimCrown != null) {
            FxGeometry.ribbon(vc, cam, left, up, whipPath(victimCrown, knockAxis, len),
                    0.140f, 0.020f, FLASH, PALE, 0.50f * env, 0f);
        }
        // ...and the rebound line off the attacker's own face (pale, quieter).
        FxGeometry.ribbon(vc, cam, left, up, whipPath(brow(), knockAxis.scale(-1), len * 0.65f),
                0.110f, 0.020f, PALE, PALE, 0.38f * env, 0f);
    }

    /** The brow grit lines during the shake, each decaying to nothing. */
    private void drawGrit(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float now) {
        for (int i = 0; i < gritTick.length; i++) {
            if (gritTick[i] < 0) continue;
            float gAge = now - gritTick[i];
            if (gAge < 0 || gAge >= GRIT_TICKS) continue;
            float g = (1f - gAge / GRIT_TICKS) * fade;
            // i=0 flicks off to one side of the brow, i=1 to the other.
            Vec3 brow = side().scale(i == 0 ? 1 : -1);
            FxGeometry.ribbon(vc, cam, left, up,
                    whipPath(brow(), brow, (float) span() * GRIT_LENGTH), 0.100f, 0.020f,
                    PALE, PALE, 0.42f * g, 0f);
        }
    }


    /** A short force-line: points expanding away from {@code from} along
     *  {@code along}, curving upward toward the tip. */
    private Vec3[] whipPath(Vec3 from, Vec3 along, float len) {
        Vec3[] pts = new Vec3[WHIP_POINTS];
        for (int i = 0; i < WHIP_POINTS; i++) {
            float s = i / (float) (WHIP_POINTS - 1);
            // The rise grows with the square of s, so the line starts flat and curls upward near
            // the tip; at the tip it rises 0.42 × len.
            pts[i] = from.add(along.scale(len * s)).add(0, len * 0.42 * s * s, 0);
        }
        return pts;
    }

    @Override protected void renderDark(VertexConsumer vc, Vec3 cam,
                                        Vector3f left, Vector3f up, float now) {
        // Below this fade the solid geometry would be near-invisible; skipping saves the
        // tessellation.
        if (fade <= 0.03f) return;
        drawNeck(vc, cam, now);
        drawDome(vc, cam, now);
        drawDent(vc, cam, now);
        drawDustRing(vc, cam, now);
    }

    /**
     * The neck: a row of collar cylinders running back from the brow along the
     * neck axis, shortening and thickening as it coils, and swinging sideways with
     * the shake yaw.
     */
    private void drawNeck(VertexConsumer vc, Vec3 cam, float now) {
        // Nothing at rest — the neck only exists once the coil has started.
        if (tuck <= 0.02f) return;
        AABB b = body();
        Vec3 axis = napeAxis(now);
        Vec3 brow = brow();
        float mult = neckLength();
        double len = span() * NAPE_SPAN * mult;
        // Volume-like thickening: at mult 0.52 girth is about 1.39, and the 0.3 floor caps it near
        // 1.83.
        float girth = (float) Math.sqrt(1f / Math.max(0.3f, mult)); // long = slim, short = thick
        float baseR = (float) (b.getXsize() * 0.5 + span() * COLLAR_CLEAR);
        // The 24.5 divisor makes each collar short compared with the neck, leaving gaps between
        // the seven segments.
        float cylR = (float) len / 24.5f; // half-length of each collar along the axis
        Vec3 swing = side().scale(Math.sin(shakeYaw(now)) * len);
        float fade3 = 0.92f * fade;
        for (int c = 0; c < COLLARS; c++) {
            float s = (c + 0.6f) / COLLARS;   // near 0 at the brow, 1 at the nape
            Vec3 p = brow.subtract(axis.scale(len * s)).add(0, span() * 0.05, 0)
                    .add(swing.scale(1f - s));
            float r = baseR * (0.72f + 0.42f * s) * girth;
            Vec3 lean = axis.scale(cylR);
            // Lighter toward the brow, darker toward the nape.
            float tBone = 0.35f + 0.50f * (1f - s);
            int mid = FxGeometry.lerpColor(HIDE_DARK, HIDE, tBone);
            FxGeometry.cylinder(vc, cam, p.subtract(lean), p.add(lean),
                    r, r * 1.06f, COLLAR_SIDES, mid, HIDE_DARK, fade3, fade3);
        }
    }

    /** The head: a dome on the neck axis ahead of the brow, capped by a disc;
     *  briefly flattened against the struck point right after the knock. */
    private void drawDome(VertexConsumer vc, Vec3 cam, float now) {
        // Drawn together with the neck.
        if (tuck <= 0.02f) return;
        float ds = 0.95f * fade;
        float r = (float) (body().getXsize() * 0.34) * (1f + 0.18f * tuck);
        Vec3 axis = napeAxis(now);

        // The struck skull: a squashed band pressed against the impact point that
        // recovers its depth over PANCAKE_TICKS.
        if (knocked && knockAt != null && now - knockTick < PANCAKE_TICKS) {
            float p = (now - knockTick) / PANCAKE_TICKS;
            // slam runs from 0.45 up to 1, so the band's offset from the struck point deepens as
            // it recovers; the band radius shrinks from 1.55r back to r at the same time.
            float slam = 1f - 0.55f * (1f - p);
            FxGeometry.sphereBand(vc, cam, knockAt.subtract(knockAxis.scale(r * slam * 0.5)),
                    knockAxis, r * (1f + 0.55f * (1f - p)), -0.55f, 0.55f, 2, DOME_SIDES,
                    BONE_DARK, BONE, ds, ds);
            return;
        }

        // The dome rides the neck tip, swinging with the shake.
        double reach = span() * NAPE_SPAN * neckLength();
        Vec3 at = brow().add(axis.scale(span() * 0.18)).add(side().scale(Math.sin(shakeYaw(now)) * reach));
        FxGeometry.sphereBand(vc, cam, at, axis, r, -0.25f, POLE, DOME_RINGS, DOME_SIDES,
                BONE_DARK, BONE, ds, ds);
        FxGeometry.disc(vc, cam, at, axis, r * 0.96f, DOME_SIDES, BONE_DARK, BONE_DARK, ds, ds);
    }

    /** The dent: a dark disc at the struck point that widens briefly and fades. */
    private void drawDent(VertexConsumer vc, Vec3 cam, float now) {
        if (!knocked || knockAt == null) return;
        float since = now - knockTick;
        if (since < 0 || since >= DENT_TICKS) return;
        float p = since / DENT_TICKS;
        // The radius grows over the first third of the dent's life, then holds at 0.36 span while
        // only the alpha fades.
        float r = (float) span() * (0.26f + 0.10f * Math.min(1f, p * 3f));
        float env = (1f - p) * 0.7f * fade;
        FxGeometry.disc(vc, cam, knockAt.subtract(knockAxis.scale(0.03)), knockAxis, r,
                10, HIDE_DARK, HIDE, env, env * 0.2f);
    }

    /** The ground dust ring: a dust ring and a tan inner ring fanning across the
     *  field from under the impact. */
    private void drawDustRing(VertexConsumer vc, Vec3 cam, float now) {
        if (!knocked || knockGround == null) return;
        float rt = (now - knockTick) / RING_TICKS;
        if (rt < 0 || rt >= 1) return;
        float r = (float) span() * (RING_NEAR + (RING_FAR - RING_NEAR) * rt);
        // Fast fade-in over the first fifth of the ring's life (rt × 5), then a linear fade-out,
        // so it never pops in at full strength.
        float env = (1f - rt) * Math.min(1f, rt * 5f) * fade;
        double y = fieldY + 0.02;
        // the gritty floor ring, then a smaller tan ring just above it
        FxGeometry.ring(vc, cam, knockGround.x, y, knockGround.z,
                r, (float) span() * 0.42f, DUST, 0.50f * env, 26);
        FxGeometry.ring(vc, cam, knockGround.x, y + 0.01, knockGround.z,
                r * 0.62f, (float) span() * 0.30f, TAN, 0.30f * env, 20);
    }

}
