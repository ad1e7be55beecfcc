package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * JAW LOCK — a jaw of bone opens in front of the caster, snaps shut on the
 * target and holds it, then an iron chain is forged between the two bodies and
 * pulled taut.
 *
 * <ul>
 *   <li><b>The jaw.</b> Two rims of bone hinge off the caster's mouth; the
 *       gape opens, snaps shut, then partly reopens on release. Strings stretch
 *       across the open mouth and two of them snap while it widens.</li>
 *   <li><b>Fangs.</b> Each rim carries a row of fangs pointing into the mouth,
 *       raked slightly back toward the hinge.</li>
 *   <li><b>The chain.</b> Links are laid end to end, each turned at a right
 *       angle to its neighbours, and grow from the caster to the target. A
 *       collar locks onto each body.</li>
 *   <li><b>The tug.</b> When the chain goes taut a ring runs along it and the
 *       target is struck.</li>
 * </ul>
 */
final class JawLockFx extends AbstractMoveFx {
    // Palette.
    private static final int BLACK_VIOLET = 0xFF160A22;
    private static final int VIOLET       = 0xFF7A2FD0;
    private static final int PALE_VIOLET  = 0xFFC9A2FF;
    private static final int BONE         = 0xFFF1E4C8;
    private static final int BONE_DARK    = 0xFF8E8168;
    private static final int IRON         = 0xFF6E747C;
    private static final int IRON_DARK    = 0xFF23272D;
    private static final int GRIME        = 0xFF17121B;

    /** The authored timing was built for a 52-tick cast; every beat below is
     * {@link #beat expressed in that clock and scaled} by the live duration. */
    private static final int CANON_TICKS = 52;

    /**
     * Converts a beat from the 52-tick authored clock to this cast's length, e.g. 14 canon ticks
     * at a 26-tick duration gives 7. Results are never below 1, so every division by a beat stays
     * finite even on very short casts.
     */
    private int beat(int canonTicks) {
        return Math.max(1, Math.round(canonTicks * duration / (float) CANON_TICKS));
    }

    private static final int GAPE_END_CANON = 14;
    private static final int SHUT_CANON     = 3;
    private static final int FORGE_CANON    = 24;
    private static final int TAUT_CANON     = 30;
    private static final int RELEASE_CANON  = 36;
    private static final float GAPE_MAX = 0.92F;
    private static final float GAPE_SHUT = 0.055F;

    private static final int   FANGS_PER_RIM = 6;
    private static final int   RIM_SEGMENTS  = 8;
    private static final int   RIM_SIDES     = 5;

    private static final int   STRINGS      = 7;
    private static final int   STRING_POINTS = 6;
    private static final int[]   STRING_BREAKS   = { 1, 4 };
    private static final float[] STRING_BREAK_AT = { 0.46F, 0.71F };

    private static final int   LINKS       = 8;
    private static final int   LINK_SIDES  = 6;
    private static final double SHOCK_SPEED = 0.16;

    private static final int COLLAR_SIDES = 14;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * When non-null and not removed, the jaw and the chain are built off this
     * entity's box; otherwise off the static {@link #source} point.
     * See {@link #body()}.
     */
    private final Entity user;

    private final int[] snappedAt = new int[STRINGS];
    private boolean gaping;
    private boolean locked;
    private boolean forging;
    private boolean drawn;
    private boolean released;
    private float shock;
    private double shockRun;

    JawLockFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // -1 marks a string as still intact. Any value of 0 or more is the tick it snapped, which
        // render uses to time the fade.
        for (int i = 0; i < STRINGS; i++) snappedAt[i] = -1;
    }

    /** The live caster's box, or a small box around the source once it is gone. */
    private AABB body() {
        if (this.user != null && !this.user.isRemoved()) return drawnBox(this.user);
        // The fallback box spans 1 below to 0.5 above the source, so the source reads roughly as a
        // head or mouth height.
        return new AABB(this.source.subtract(0.5, 1.0, 0.5), this.source.add(0.5, 0.5, 0.5));
    }

    private double floorY() {
        return Math.min(this.targetBox.minY, body().minY);
    }

    private Vec3 lateral() {
        Vec3 right = this.dir.cross(UP);
        // The aim runs almost straight up or down, so the cross product with UP collapses. A fixed
        // X axis stands in so normalize never sees a zero vector.
        if (right.lengthSqr() < 1.0E-6) right = new Vec3(1, 0, 0);
        return right.normalize();
    }

    /** Forward reach from the hinge to a rim tip, sized off the wider of the two boxes. */
    private double jawReach() {
        double bodyW = Math.max(body().getXsize(), this.targetBox.getXsize());
        return Mth.clamp(bodyW * 0.95, 0.85, 2.4);
    }

    /**
     * The jaw's hinge point, just ahead of the caster's mouth and kept above
     * the floor; both rims share it.
     */
    private Vec3 hinge() {
        Vec3 h = mouth().add(dir.scale(jawReach() * 0.12));
        double floor = floorY() + 0.12;
        // Only the Y is raised. Horizontal placement keeps following the mouth.
        return h.y < floor ? new Vec3(h.x, floor, h.z) : h;
    }

    // ---- gape --------------------------------------------------------------

    private static float smooth(float t) {
        if (t < 0f) return 0f;
        if (t > 1f) return 1f;
        return t * t * (3f - 2f * t);
    }

    /**
     * Hinge-to-tip angle: opens, snaps shut, then partly reopens on release,
     * capped so the lower rim stays off the floor.
     */
    private float gape(float t) {
        int open = beat(GAPE_END_CANON);
        // The shut phase runs from the open beat until release, but only its first SHUT beat
        // moves; after that k clamps to 1 and the jaw holds at GAPE_SHUT.
        int rel = beat(RELEASE_CANON);
        if (t <= 0f) return 0f;
        float v;
        if (t < open) {
            v = GAPE_MAX * smooth(t / open);
        } else if (t < rel) {
            float k = smooth((t - open) / beat(SHUT_CANON));
            v = GAPE_MAX + (GAPE_SHUT - GAPE_MAX) * k;
        } else {
            float k = smooth((t - rel) / beat(8));
            // The reopen settles at GAPE_SHUT + 0.5154, about 0.57, which stays below GAPE_MAX.
            v = GAPE_SHUT + 0.5154f * k;
        }
        // Keep the lower rim above the floor.
        double toTip = hinge().y - (floorY() + 0.1 + jawReach() * 0.26);
        // The ratio is clamped to at most 1 so asin stays defined. The floor of 0.18 keeps the cap
        // from dropping to zero or going negative when the hinge is low. With a reach of 1, the
        // cap is about 0.18 rad even on the floor.
        float pitchCap = (float) Math.asin(Math.min(1.0, Math.max(0.18, toTip) / jawReach()));
        return Math.min(v, pitchCap);
    }

    /**
     * A point on one rim: sign picks the upper (+1) or lower (-1) jaw, u runs
     * across the mouth along the side axis.
     */
    private Vec3 rimPoint(Vec3 hinge, Vec3 side, float gape, int sign, float u) {
        double reach = jawReach();
        // The rim pulls in toward its corners. At u = ±1 it reaches 70% of the full length.
        double taper = 1.0 - 0.30 * u * u;
        double forward = reach * taper * Math.cos(gape);
        // Positive sign raises the point and negative sign lowers it, so the two rims open
        // symmetrically about the hinge height.
        double drop = sign * reach * taper * Math.sin(gape);
        return hinge.add(dir.scale(forward))
            .add(0, drop, 0)
            .add(side.scale(u * reach * 0.52));
    }

    // ---- chain endpoints + forge ------------------------------------------

    /** The chain anchors a little above the middle of each body, not at feet or head. */
    private Vec3 userCollar() {
        AABB a = body();
        return new Vec3(a.getCenter().x, a.minY + a.getYsize() * 0.58, a.getCenter().z);
    }
    private Vec3 targetCollar() {
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.55, targetCenter.z);
    }
    private int linkCount() {
        double reach = userCollar().distanceTo(targetCollar());
        // The number of links follows distance over gauge, clamped to 3..LINKS. A very short or
        // very long span still gets at least 3 links and never more than 8; linkLength then
        // stretches or shrinks each link to fill the span.
        return Mth.clamp((int) Math.round(reach / linkGauge()), 3, LINKS);
    }
    private double linkGauge() {
        double bodyH = Math.max(body().getYsize(), this.targetBox.getYsize());
        return Mth.clamp(bodyH * 0.30, 0.22, 0.70);
    }
    private double linkLength() {
        // Distance is divided by linkCount, which is at least 3, so this never divides by zero
        // even when both collars coincide.
        return userCollar().distanceTo(targetCollar()) / linkCount();
    }

    private float forged(float t) {
        int start = beat(FORGE_CANON);
        int end = beat(TAUT_CANON);
        if (t < start) return 0f;
        // The span is floored at 1 because after scaling the taut and forge beats can round to the
        // same tick.
        return Math.min(1f, (t - start) / Math.max(1f, end - start));
    }

    // ---- tick --------------------------------------------------------------

    @Override
    protected void onTick() {
        Vec3 hinge = hinge();
        // Fixed per-beat durations scaled to this cast's length; range only
        // changes how many links the chain strings together.
        float gape = gape(age);
        int open = beat(GAPE_END_CANON);
        int forge = beat(FORGE_CANON);
        int taut = beat(TAUT_CANON);
        int release = beat(RELEASE_CANON);

        // Shock decays every tick from 1 at the tug, so the ring and flash fade out without any
        // extra state.
        shock *= 0.86f;

        // During the gape phase the tick returns early, so locking, forging and release cannot
        // start before the open beat ends.
        if (age < open) {
            if (!gaping) {
                gaping = true;
                sound(hinge, SoundEvents.BONE_BLOCK_BREAK, 0.65f, 0.55f);
                sound(hinge, SoundEvents.RAVAGER_ROAR, 0.7f, 1.55f);
                sound(hinge, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.5f);
            }
            gatherSelf(0.85f);
            // Two of the strings snap once the gape passes their break fraction.
            for (int i = 0; i < STRING_BREAKS.length; i++) {
                int s = STRING_BREAKS[i];
                // Each listed string snaps at most once. Its snap tick is kept for the shrink
                // animation in render.
                if (snappedAt[s] >= 0) continue;
                // Break thresholds are fractions of GAPE_MAX. If the floor cap holds the gape
                // below 0.46 or 0.71 of max, those strings never snap.
                if (gape >= GAPE_MAX * STRING_BREAK_AT[i]) {
                    snappedAt[s] = age;
                    sound(hinge, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.85f);
                }
            }
            if (age % 5 == 0) {
                sound(hinge, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.22f, 0.9f + rnd.nextFloat() * 0.4f);
            }
            for (int k = 0; k < 3; k++) {
                int s = rnd.nextBoolean() ? 1 : -1;
                Vec3 at = rimPoint(hinge, lateral(), gape, s,
                    (rnd.nextFloat() - 0.5f) * 1.6f);
                mote(at, dir.scale(-0.05).add(jitter(0.03)),
                    10 + rnd.nextInt(6), 0.055f, VIOLET, BLACK_VIOLET, 0.004f, 0.94f);
            }
            return;
        }

        // Once the jaw has had its beat to shut, it locks onto the target.
        if (!locked && age >= open + beat(3)) {
            locked = true;
            sound(this.impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.95f, 0.8f);
            sound(this.impactPoint, SoundEvents.BONE_BLOCK_HIT, 0.9f, 0.55f);
            sound(this.impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.7f, 0.55f);
            traumaNear(0.3f, 22.0);
            strikeTarget(0.6f, AbstractMoveFx.React.RATTLE);
            // Zero thrust: the call is kept for its other effect, not for moving the caster.
            thrustSelf(0.0f);
            for (int i = 0; i < 18; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a);
                mote(this.impactPoint.add(jitter(0.12)),
                    out.scale(0.12 + rnd.nextDouble() * 0.18),
                    12 + rnd.nextInt(8), 0.07f, PALE_VIOLET, VIOLET, 0.012f, 0.94f);
            }
            for (int i = 0; i < 6; i++) {
                Vec3 at = this.impactPoint.add(jitter(0.25));
                puff(at, jitter(0.03).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.3f, 0.035f, GRIME, 0.30f);
            }
        }

        // Keep pressing the target until the release beat.
        if (locked && age < release) {
            pressTarget(0.55f);
        }

        // Forging only occupies the window before taut. Afterwards forged() returns 1 and the full
        // chain stays drawn.
        if (age >= forge && age < taut) {
            if (!forging) {
                forging = true;
                sound(userCollar(), SoundEvents.CHAIN_PLACE, 0.55f, 0.6f);
            }
            float f = forged(age);
            // The pitch of the hammer strikes falls from 1.35 to 0.8 as the chain nears
            // completion.
            float stamp = 1.35f - 0.55f * f;
            if (age % 2 == 0) {
                sound(chainPoint(f), SoundEvents.CHAIN_HIT, 0.35f, stamp);
            }
            Vec3 at = chainPoint(f);
            for (int i = 0; i < 4; i++) {
                mote(at.add(jitter(0.12)),
                    jitter(0.05),
                    8 + rnd.nextInt(5), 0.06f, PALE_VIOLET, VIOLET, 0.004f, 0.9f);
            }
        }

        // taut, locked, tug
        if (age >= taut && !drawn) {
            drawn = true;
            shock = 1f;
            shockRun = 0;
            sound(targetCollar(), SoundEvents.CHAIN_HIT, 1f, 0.5f);
            sound(targetCollar(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.7f);
            sound(userCollar(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
            traumaNear(0.7f, 30.0);
            strikeTarget(1.5f, AbstractMoveFx.React.SNAP);
            recoilSelf(0.5f, 1.0f);
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a);
                mote(targetCollar().add(jitter(0.2)),
                    out.scale(0.2 + rnd.nextDouble() * 0.3), 14 + rnd.nextInt(10),
                    0.075f, rnd.nextBoolean() ? PALE_VIOLET : IRON, VIOLET, 0.02f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                Vec3 at = userCollar().lerp(targetCollar(), rnd.nextDouble())
                    .add(jitter(0.2));
                puff(at, jitter(0.03),
                    24 + rnd.nextInt(12), 0.26f, 0.03f, GRIME, 0.26f);
            }
        }
        // The ring moves SHOCK_SPEED of the chain per tick, reaching the target after about 7
        // ticks. Render clamps it at 1 after that.
        if (drawn) shockRun += SHOCK_SPEED;

        if (age >= release) {
            if (!released) {
                released = true;
                sound(hinge(), SoundEvents.BONE_BLOCK_BREAK, 0.6f, 0.95f);
                sound(hinge(), SoundEvents.CHAIN_PLACE, 0.5f, 0.6f);
            }
            if (age % 8 == 0) {
                sound(chainPoint(0.5f), SoundEvents.CHAIN_HIT,
                    0.22f, 0.7f + rnd.nextFloat() * 0.3f);
                Vec3 at = chainPoint(rnd.nextFloat());
                mote(at.add(jitter(0.1)),
                    new Vec3(0, -0.02, 0), 14, 0.05f, VIOLET, BLACK_VIOLET, 0.006f, 0.95f);
            }
        }

        if (locked && age % 3 == 0) {
            mote(impactPoint.add(jitter(0.18)),
                new Vec3(0, -0.03, 0).add(jitter(0.02)),
                16, 0.05f, VIOLET, BLACK_VIOLET, 0.008f, 0.96f);
        }
    }

    /** A point along the chain; on a miss the chain sags downward instead of
     * running taut. */
    private Vec3 chainPoint(float t) {
        Vec3 a = userCollar();
        Vec3 b = targetCollar();
        // t is clamped for the straight position, while the sag uses raw t. Callers pass values in
        // 0..1.
        Vec3 straight = a.lerp(b, Math.max(0f, Math.min(1f, t)));
        if (!this.missed) return straight;
        // The sag peaks at mid-chain at 14% of the span and is zero at both collars, so the ends
        // stay attached.
        double sag = Math.sin(Math.PI * t) * a.distanceTo(b) * 0.14;
        return straight.subtract(0, sag, 0);
    }

    // ---- draw --------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 hinge = hinge();
        Vec3 side = lateral();
        float gape = gape(t);
        int reformEnd = beat(RELEASE_CANON);
        // After release the core pass fades over 6 scaled ticks. The dark pass uses its own
        // 10-tick fade.
        float shown = t < reformEnd ? 1f : Math.max(0f, 1f - (t - reformEnd) / beat(6));

        // Strings are drawn only while the mouth is visibly open. The margin above GAPE_SHUT hides
        // them when the jaw is shut or nearly shut.
        if (gape > GAPE_SHUT + 0.033f && shown > 0.02f) {
            // Strings stretched across the open mouth between the two rims.
            for (int i = 0; i < STRINGS; i++) {
                // This spreads the strings across u in -0.85..0.85, matching the span the rim
                // lines cover.
                float t01 = (i / (float) (STRINGS - 1) - 0.5f) * 1.7f;
                // Each end is pulled 10% of reach inward from its rim so the string starts inside
                // the bone rather than on its surface.
                Vec3 a = rimPoint(hinge, side, gape, 1, t01).subtract(0, jawReach() * 0.10, 0);
                Vec3 b = rimPoint(hinge, side, gape, -1, t01).add(0, jawReach() * 0.10, 0);
                // The wider the gape, the smaller tight becomes, down to 0.12. A fully open mouth
                // gives thin, nearly straight strings.
                float tight = Math.max(0.12f, 1f - gape / GAPE_MAX);
                if (snappedAt[i] >= 0) {
                    // A snapped string: each half shrinks back toward its rim
                    // and fades out.
                    float since = Math.max(0f, t - snappedAt[i]);
                    float c = Math.min(1f, since / beat(5));
                    // Once the shrink is done the string is skipped entirely rather than drawn at
                    // zero size.
                    if (c >= 1f) continue;
                    drawString(buffer, cam, camLeft, camUp, a, a.lerp(b, 0.42 * (1 - c)), tight, (1 - c) * shown);
                    drawString(buffer, cam, camLeft, camUp, b, b.lerp(a, 0.42 * (1 - c)), tight, (1 - c) * shown);
                } else {
                    drawString(buffer, cam, camLeft, camUp, a, b, tight, shown);
                }
            }
        }

        // ---- bones ----

        // Dark glow inside the mouth, between the rims.
        if (gape > GAPE_SHUT + 0.033f) {
            float wash = 0.35f * (gape / GAPE_MAX) * this.fade;
            FxGeometry.sphereBand(buffer, cam, hinge.add(dir.scale(jawReach() * 0.20)),
                UP, (float) (jawReach() * 0.26), -1.5708f, 1.5708f, 2, 8,
                BLACK_VIOLET, VIOLET, wash, wash * 0.6f);
        }

        // Rim lines along each jaw, brighter while locked.
        float jawAlpha = locked && t < reformEnd ? 0.75f : 0.5f;
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 prev = rimPoint(hinge, side, gape, sign, -0.85f);
            for (int k = 1; k <= RIM_SEGMENTS; k++) {
                float u = -0.85f + 1.7f * k / RIM_SEGMENTS;
                Vec3 next = rimPoint(hinge, side, gape, sign, u);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                    (float) (jawReach() * 0.035), BONE, jawAlpha * this.fade);
                prev = next;
            }
        }

        // chain — growing link by link from the caster toward the target.
        float f = forged(t);
        if (f > 0f) {
            Vec3 a = userCollar();
            int n = linkCount();
            // At least one link shows as soon as forging starts. The head then jumps a whole link
            // at a time rather than sliding.
            int built = Math.max(1, (int) Math.ceil(f * n));
            Vec3 head = chainPoint((float) built / n);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, head,
                (float) (linkLength() * 0.16), VIOLET, 0.45f * this.fade);
            if (f < 1f) {
                // the glowing tip while the chain is still being forged
                FxGeometry.sphereBand(buffer, cam, head, UP, (float) (linkLength() * 0.34),
                    -1.5708f, 1.5708f, 2, 8, VIOLET, PALE_VIOLET,
                    0.55f * this.fade, 0.7f * this.fade);
            }
            // short bright stubs where the chain leaves each collar
            Vec3 b = targetCollar();
            Vec3 along = b.subtract(a);
            // If the collars coincide, the aim direction stands in so normalize never sees a zero
            // vector.
            along = along.lengthSqr() < 1.0E-6 ? this.dir : along.normalize();
            float lock = Math.min(1f, f * 1.6f);
            float ru = (float) (body().getXsize() * 0.52);
            float rt = (float) (this.targetBox.getXsize() * 0.52);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, a.add(along.scale(ru * 0.6)),
                ru * 0.18f, PALE_VIOLET, 0.8f * lock * this.fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, b, b.subtract(along.scale(rt * 0.6)),
                rt * 0.18f, PALE_VIOLET, 0.8f * lock * this.fade);
        }

        // tug ring travelling the chain (reads only once "taut")
        if (shock > 0.03f) {
            // shockRun keeps growing after the ring arrives, so it is clamped and the ring parks
            // at the target while shock fades.
            double c = Math.min(1.0, this.shockRun);
            Vec3 at = chainPoint((float) c);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                (float) (linkLength() * (0.8 + 1.8 * (1f - shock))),
                (float) (linkLength() * 0.18), PALE_VIOLET, 0.7f * shock * this.fade, 16);
            FxGeometry.segment(buffer, cam, camLeft, camUp, userCollar(), targetCollar(),
                (float) (linkLength() * 0.10), PALE_VIOLET, 0.55f * shock * this.fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.targetCollar(),
                (float) (this.targetBox.getXsize() * (0.5 + 1.1 * (1f - shock))),
                (float) (this.targetBox.getXsize() * 0.1), VIOLET, 0.55f * shock * this.fade, 22);
        }
    }

    /** One string between two rim points, sagging in the middle; it gets
     *  thinner and straighter the wider the jaw opens. */
    private void drawString(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3 from, Vec3 to, float tight, float alpha) {
        Vec3[] pts = new Vec3[STRING_POINTS];
        double sag = from.distanceTo(to) * 0.22 * tight;
        for (int i = 0; i < STRING_POINTS; i++) {
            double t = i / (double) (STRING_POINTS - 1);
            pts[i] = from.lerp(to, t).subtract(0, Math.sin(Math.PI * t) * sag, 0);
        }
        float half = (float) (jawReach() * 0.055 * tight);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, half, half,
            VIOLET, PALE_VIOLET, 0.55f * alpha * this.fade, 0.55f * alpha * this.fade);
    }

    // ---- dark pass ---------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 hinge = hinge();
        Vec3 side = lateral();
        float gape = gape(t);
        float boneAlpha = t < beat(RELEASE_CANON)
            ? 0.95f
            : Math.max(0f, 1f - (t - beat(RELEASE_CANON)) / beat(10));
        boneAlpha *= this.fade;

        // Jaw bones, fading out after the release.
        if (boneAlpha > 0.03f) {
            double reach = jawReach();
            for (int sign = -1; sign <= 1; sign += 2) {
                // rim bone, tapering toward the corners
                Vec3 prev = rimPoint(hinge, side, gape, sign, -0.85f);
                for (int k = 1; k <= RIM_SEGMENTS; k++) {
                    float u = -0.85f + 1.7f * k / RIM_SEGMENTS;
                    Vec3 next = rimPoint(hinge, side, gape, sign, u);
                    float taper = 1f - 0.45f * Math.abs(u);
                    FxGeometry.cylinder(fog, cam, prev, next,
                        (float) (reach * 0.085 * taper), (float) (reach * 0.085 * taper),
                        RIM_SIDES, BONE, BONE_DARK, boneAlpha, boneAlpha * 0.85f);
                    prev = next;
                }
                // ---- fangs along each rim, pointing into the mouth and raked
                // slightly back toward the hinge; shorter toward the corners ----
                for (int s = 0; s < FANGS_PER_RIM; s++) {
                    // Fangs cover u in -0.8..0.8, a little inside the rim ends at ±0.85, so no
                    // fang sits on a corner.
                    float u = (s / (float) (FANGS_PER_RIM - 1) - 0.5f) * 1.6f;
                    Vec3 root = rimPoint(hinge, side, gape, sign, u);
                    double depth = reach * (0.26 - 0.08 * Math.abs(u));
                    // Fangs point opposite to the rim's sign, so they aim into the mouth. They are
                    // also pushed back along dir by 30% of their depth, which gives the rake
                    // toward the hinge.
                    Vec3 tip = root.subtract(0, sign * depth, 0)
                        .subtract(dir.scale(depth * 0.30));
                    FxGeometry.shard(fog, cam, root, tip, (float) (reach * 0.055),
                        BONE, BONE_DARK, boneAlpha);
                }
            }
        }

        // ---- forged chain: END TO END, each link rotated ORTHOGONAL to its
        // neighbours so the eye reads "linked" ----
        float f = forged(t);
        if (f > 0f) {
            int n = linkCount();
            int built = Math.max(1, (int) Math.ceil(f * n));
            double len = linkLength();
            Vec3 a = userCollar();
            Vec3 b = targetCollar();
            Vec3 along = b.subtract(a);
            along = along.lengthSqr() < 1.0E-6 ? this.dir : along.normalize();
            // plane basis perpendicular to the chain span
            Vec3 flat = along.cross(UP);
            // A vertical chain makes the UP cross product vanish, so the jaw's lateral axis is
            // used instead.
            flat = flat.lengthSqr() < 1.0E-6 ? lateral() : flat.normalize();
            // The cross product of two perpendicular unit vectors already has unit length.
            // Normalizing only guards against rounding.
            Vec3 other = along.cross(flat).normalize();
            for (int i = 0; i < built; i++) {
                // Links sit at the centres of equal slots along the full chain, so built links
                // fill the forged part without overlap.
                float k = (i + 0.5f) / n;
                Vec3 at = chainPoint(k);
                // Odd links use the second perpendicular axis, which turns each link a right angle
                // from its neighbours.
                boolean turned = (i & 1) == 1;
                // the iron links pulse toward violet
                int warm = FxGeometry.lerpColor(IRON, VIOLET, 0.35f
                    + 0.25f * (float) Math.sin((t - beat(TAUT_CANON)) * 0.45));
                forgedLink(fog, cam, at, along, turned ? other : flat,
                    (float) (len * 0.48), (float) (len * 0.26), (float) (len * 0.09),
                    warm, IRON_DARK, 0.92f * this.fade);
            }
            // the two COLLARS, dark iron, locking each body
            float lock = Math.min(1f, f * 1.6f);
            collar(fog, cam, a, (float) (body().getXsize() * 0.52),
                (float) (body().getYsize() * 0.11), lock);
            collar(fog, cam, b, (float) (this.targetBox.getXsize() * 0.52),
                (float) (this.targetBox.getYsize() * 0.11), lock);
        }
    }

    /** A single link: four bars around a rectangle in the along/flat plane,
     * lit at one end and dark at the other. */
    private static void forgedLink(VertexConsumer buffer, Vec3 cam, Vec3 centre,
                                   Vec3 along, Vec3 flat, float halfLong, float halfShort,
                                   float bar, int color, int dark, float alpha) {
        Vec3 a = centre.add(along.scale(halfLong)).add(flat.scale(halfShort));
        Vec3 bb = centre.add(along.scale(halfLong)).subtract(flat.scale(halfShort));
        Vec3 c = centre.subtract(along.scale(halfLong)).subtract(flat.scale(halfShort));
        Vec3 d = centre.subtract(along.scale(halfLong)).add(flat.scale(halfShort));
        FxGeometry.cylinder(buffer, cam, a, bb, bar, bar, LINK_SIDES, color, color, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, bb, c, bar, bar, LINK_SIDES, color, dark, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, c, d, bar, bar, LINK_SIDES, dark, dark, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, d, a, bar, bar, LINK_SIDES, dark, color, alpha, alpha);
    }

    /** A forged iron collar around a body: two stacked bands and a lock plate. */
    private void collar(VertexConsumer fog, Vec3 cam, Vec3 at, float radius,
                        float halfHeight, float alpha) {
        if (alpha <= 0.02f) return;
        float a = alpha * 0.9f * this.fade;
        float r = radius;
        // halfHeight is doubled here, so the lower band is 4× the passed value tall.
        float hh = halfHeight * 2.0f;
        // lower band + narrower upper band stacked on top of it
        FxGeometry.cylinder(fog, cam, at.subtract(0, hh, 0), at.add(0, hh, 0), r, r, COLLAR_SIDES, IRON, IRON_DARK, a, a);
        FxGeometry.cylinder(fog, cam, at.add(0, hh * 1.02f, 0), at.add(0, hh * 1.7f, 0), r * 0.96f, r * 0.84f, COLLAR_SIDES, IRON_DARK, IRON, a, a);
        // ---- the lock plate, set back against the aim direction ----
        Vec3 plate = at.subtract(dir.scale(r * 0.98));
        // The fixed seed keeps the plate's shape the same every frame instead of reshuffling.
        FxGeometry.boulder(fog, cam, plate, r * 0.26f, hh * 1.5f, r * 0.26f, 0.12f, 7717L,
            0, IRON, IRON_DARK, a);
    }
}
