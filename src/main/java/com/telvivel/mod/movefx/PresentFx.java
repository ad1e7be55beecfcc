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
 * Present — the caster wraps a gift box in front of them, lobs it at the target,
 * and the box bursts open into confetti, a rising spout of light and paper scraps
 * that fall to the floor.
 */
final class PresentFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE  = 0xFFF0E9DA;
    private static final int BONE  = 0xFFCDC2A8;
    private static final int TAN   = 0xFFB9A688;
    private static final int RIBBON = 0xFFFFE070;
    private static final int PAPER   = 0xFF6A5E4E;
    private static final int PAPER_DARK = 0xFF2E2620;

    private static final int NOMINAL = 50;
    private static final int WRAP_END = 16;
    private static final int LOB_AT = 20;
    private static final int OPEN_AT = 31;

    /** Ticks before the lob at which the caster's thrust ends. */
    private static final int THRUST_LAG = 4;
    private static final double BOX_OF_BODY = 0.20;   // box edge as fraction of caster reach
    private static final float WRAP_FROM = 0.15f;     // box spawns at a sliver, not a point
    private static final int BANDS = 4;
    private static final int BOW_LOOPS = 4;

    private static final int BAND_SIDES = 4;
    private static final double LOB_FALL = 0.034;
    private static final double TURN_A = 0.11;        // carried-box tumble
    private static final double TURN_B = 0.06;
    private static final int TRAIL_POINTS = 12;
    private static final int WRAP_EVERY = 4;
    private static final int TWINKLE_EVERY = 5;
    private static final float OPEN_TICKS = 10f;
    private static final int SPOUT_SIDES = 14;
    private static final int CONFETTI = 30;
    private static final int SCRAPS = 12;
    private static final double FLOOR_LIFT = 0.05;
    private static final float PAPER_FALL = 0.0016f, PAPER_DRAG = 0.90f;

    /** Torn wrapping scrap peeled off the open box and tumbling to the floor. */
    private static final class Scrap {
        Vec3 pos, prev, vel, along;
        double spin;
        float size;
        int color;
        double rest = Double.NaN;
        boolean down;
        int age, life;
    }

    private final Entity user;
    private final int wrapEnd, lobAt, openAt;

    private final List<Scrap> scraps = new ArrayList<>();
    private final List<Vec3> trail = new ArrayList<>();
    /** Carried box's own world frame, tumbled in flight. */
    private Vec3 up = new Vec3(0, 1, 0), side = new Vec3(1, 0, 0), face = new Vec3(0, 0, 1);
    private Vec3 boxPos, boxPrev;
    private Vec3 boxVel = Vec3.ZERO;
    private boolean lobbed, opened;
    private int openedAt = -100;
    private Vec3 mark;
    private Vec3 openPos;
    private Vec3 openFloor;

    PresentFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.wrapEnd = Math.max(2, beat(WRAP_END));
        this.lobAt = Math.max(wrapEnd + 1, beat(LOB_AT));
        // Each beat is clamped to land after the previous one, so the order wrap, lob, open holds
        // even for very short durations. With duration 5, wrapEnd is 2 (beat gives 2), lobAt is 3
        // and openAt is 8, later than the run itself.
        this.openAt = Math.max(lobAt + 5, beat(OPEN_AT));
    }

    private int beat(int nominal) {
        // Scales a tick count written against a NOMINAL 50-tick run to the real duration, never
        // below 1. With duration 100, beat(31) gives 62; with duration 25, beat(31) gives 16 (15.5
        // rounded).
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    /** Smoothstep — the shared ease so wrap-on, lob and crack-open breathe the same way. */
    private static float ease(float k) {
        return k * k * (3f - 2f * k);
    }

    /** The caster's box: posed if available, else drawn, else a small box around the source. */
    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double reach() {
        AABB box = casterBox();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box with almost no extent falls back to a reach of 1, so sizes derived from
        // it never collapse to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private float boxSize() {
        return (float) (reach() * BOX_OF_BODY);
    }

    /** Where the box sits while held: just in front of the caster, slightly raised. */
    private Vec3 held() {
        AABB box = casterBox();
        Vec3 fallback = box.getCenter().add(dir.scale(box.getXsize() * 0.5 + boxSize()))
                .add(0, box.getYsize() * 0.1, 0);
        return orbAnchor(fallback);
    }

    private AABB receiverBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Box position at render time, interpolated while in flight. */
    private Vec3 boxAt(float t) {
        if (boxPos == null) {
            return held();
        }
        if (lobbed && boxPrev != null) {
            // t is age plus the partial tick, so t - age, clamped to 0..1, is the fraction of the
            // current tick. Before the lob boxPrev equals boxPos, so this path matters only in
            // flight.
            return boxPrev.lerp(boxPos, clamp01(t - age));
        }
        return boxPos;
    }

    /** Wrap progress: grows from WRAP_FROM to full size over the wrap phase. */
    private float wrapped(float t) {
        // WRAP_FROM plus 0.85 reaches exactly 1 at the end of the wrap, so the box grows from 15%
        // to full size.
        return WRAP_FROM + 0.85f * ease(clamp01(t / wrapEnd));
    }

    /** 1 while the box is closed, falling to 0 over OPEN_TICKS after it opens. */
    private float shut(float t) {
        if (!opened) {
            return 1f;
        }
        // At 5 ticks after opening with OPEN_TICKS 10, this is 0.5. The box shrinks toward 55% of
        // its size and fades out together.
        return 1f - clamp01((t - openedAt) / OPEN_TICKS);
    }

    // ---- tick ----------------------------------------------------------------

    @Override
    protected void onTick() {
        // The tumble runs before this tick's movement, and only in flight. The frame freezes at
        // opening, so the lid and walls shed in openAct use the last tumbled axes.
        if (lobbed && !opened) {
            turn();
        }

        if (age == 1) {
            wrapStart();
        }
        if (!lobbed) {
            // boxPrev is set equal to boxPos while held, so boxAt never interpolates a held box
            // between two stale positions.
            boxPos = held();                 // locked in place while the hands work
            boxPrev = boxPos;
            if (age <= wrapEnd) {
                wrapAct();
            }
            if (age >= lobAt) {
                lobAct();
            }
        } else if (!opened) {
            flyAct();
        } else {
            spoutAct();
        }
        advanceScraps();
    }

    /** Tumble the box's basis by two small fixed rotations: up toward face, then side
     *  toward face. */
    private void turn() {
        double c1 = Math.cos(TURN_A), s1 = Math.sin(TURN_A);
        Vec3 nu = up.scale(c1).add(face.scale(s1));
        // Each pair of updates rotates two basis vectors within their shared plane. The new face
        // is computed from the old up, then reused for the side rotation. Normalising afterwards
        // keeps rounding drift from growing over many ticks.
        Vec3 nf = face.scale(c1).subtract(up.scale(s1));
        double c2 = Math.cos(TURN_B), s2 = Math.sin(TURN_B);
        Vec3 ns = side.scale(c2).add(nf.scale(s2));
        // nf is overwritten only after ns has used the value from the first rotation. Swapping
        // these two lines would rotate side against the wrong face.
        nf = nf.scale(c2).subtract(side.scale(s2));
        up = nu.normalize();
        face = nf.normalize();
        side = ns.normalize();
    }

    private void wrapStart() {
        Vec3 at = casterBox().getCenter();
        sound(at, SoundEvents.WOOL_PLACE, 0.55f, 1.20f);
        sound(at, SoundEvents.NOTE_BLOCK_HARP.value(), 0.45f, 1.5f);
        // The thrust lasts until THRUST_LAG ticks before the lob, never a negative span. With
        // lobAt 20 it lasts 15 ticks.
        thrustSelf(Math.max(0f, lobAt - 1 - THRUST_LAG));
    }

    /** The gift gathering in the caster's hands: motes drawn in toward the box, with a
     *  rising sparkle every few ticks. */
    private void wrapAct() {
        Vec3 at = held();
        float s = boxSize();
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = side.scale(Math.cos(a)).add(face.scale(Math.sin(a)));
            Vec3 from = at.add(out.scale(s * (2.2 + rnd.nextDouble())));
            mote(from, at.subtract(from).normalize().scale(0.07 + rnd.nextDouble() * 0.05),
                    10 + rnd.nextInt(5), s * 0.26f, RIBBON, PALE, 0f, 0.95f);
        }
        if (age % WRAP_EVERY == 0) {
            mote(at.add(jitter(s * 0.9)), new Vec3(0, 0.012, 0).add(jitter(0.01)), 14, s * 0.20f,
                    FLASH, PALE, 0f, 0.96f);
            sound(at, SoundEvents.WOOL_HIT, 0.32f, 1.3f + age * 0.02f);
        }
    }

    private void lobAct() {
        lobbed = true;
        // The box is re-anchored to the hand and the launch point is recorded before launch(),
        // which measures delta from boxPos.
        boxPos = held(); boxPrev = boxPos;
        mark = impactPoint;
        trail.add(boxPos);
        launch();

        sound(boxPos, SoundEvents.WOOL_BREAK, 0.60f, 1.35f);
        sound(boxPos, SoundEvents.ALLAY_ITEM_GIVEN, 0.65f, 1.1f);
        float s = boxSize();
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundAim(a).add(jitter(0.4)).normalize();
            mote(boxPos.add(jitter(s * 0.6)), out.scale(0.04 + rnd.nextDouble() * 0.05)
                            .add(0, 0.03, 0), 12 + rnd.nextInt(6), s * 0.22f, RIBBON, PALE, 0.0012f, 0.94f);
        }
    }

    /** Velocity that carries the box from its current position to the mark by the
     *  opening beat under LOB_FALL gravity. */
    private void launch() {
        // Flight is at least 4 ticks, so a late lob or a re-aim near openAt never divides by zero
        // or aims for a near-instant arrival.
        int flight = Math.max(4, openAt - age);
        Vec3 delta = mark.subtract(boxPos);
        // Constant gravity g over n ticks needs an extra initial vertical speed of g*n/2 so the
        // box comes back down onto the straight line to the mark. With flight 11 and LOB_FALL
        // 0.034, about 0.187 is added to y.
        boxVel = delta.scale(1.0 / flight).add(0, LOB_FALL * flight * 0.5, 0);
    }

    private void flyAct() {
        boxPrev = boxPos;
        boxVel = boxVel.subtract(0, LOB_FALL, 0);
        boxPos = boxPos.add(boxVel);
        trail.add(boxPos);
        while (trail.size() > TRAIL_POINTS) {
            trail.remove(0);
        }

        if (age % 3 == 0) {
            mote(boxPos.add(jitter(boxSize() * 0.7)), boxVel.scale(-0.1), 10 + rnd.nextInt(5),
                    boxSize() * 0.18f, RIBBON, PALE, 0.001f, 0.94f);
        }

        // Open on the beat, or early once the box is within its own size of the mark.
        if (age >= openAt || boxPos.distanceToSqr(mark) < (boxSize()) * (boxSize())) {
            openAct();
        }
    }

    private void openAct() {
        opened = true;
        openedAt = age;
        openPos = boxPos;
        openFloor = groundAt(openPos.x, openPos.z).add(0, FLOOR_LIFT, 0);
        strikeTarget(0.9f, React.SNAP);
        traumaNear(0.28f, 22);

        sound(openPos, SoundEvents.FIREWORK_ROCKET_BLAST, 0.80f, 1.30f);
        sound(openPos, SoundEvents.WOOL_BREAK, 0.75f, 0.9f);
        sound(openPos, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.7f);
        sound(openPos, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.4f);

        float s = boxSize();
        for (int i = 0; i < CONFETTI; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5,
                    0.55 + rnd.nextDouble() * 0.7, rnd.nextDouble() - 0.5).normalize();
            mote(openPos.add(jitter(s * 0.5)), out.scale(0.12 + rnd.nextDouble() * 0.22),
                    18 + rnd.nextInt(12), s * 0.24f, rnd.nextInt(3) == 0 ? RIBBON : FLASH,
                    PALE, PAPER_FALL, PAPER_DRAG);
        }
        // The box comes apart: lid up, four walls out, then loose scraps.
        shed(openPos.add(up.scale(s * 0.9)), up, s * 1.3f, PAPER, 0.16, 0.20);
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * 2 * i / 4.0;
            Vec3 out = side.scale(Math.cos(a)).add(face.scale(Math.sin(a))).normalize();
            shed(openPos.add(out.scale(s * 0.8)), out, s * 0.85f, RIBBON, 0.20, 0.14);
        }
        for (int i = 0; i < SCRAPS; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6,
                    rnd.nextDouble() - 0.5).normalize();
            shed(openPos.add(out.scale(s * 0.6)), out, s * (0.30f + rnd.nextFloat() * 0.26f),
                    rnd.nextBoolean() ? PAPER : RIBBON, 0.14, 0.12);
        }
    }

    private void shed(Vec3 at, Vec3 out, float size, int color, double throwOut, double lift) {
        Scrap p = new Scrap();
        p.pos = at; p.prev = at;
        p.vel = out.scale(throwOut * (0.6 + rnd.nextDouble() * 0.8))
                .add(0, lift + rnd.nextDouble() * 0.08, 0);
        // A near-zero out vector would normalise to NaN, so the x axis is used instead.
        p.along = out.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : out.normalize();
        p.spin = (rnd.nextDouble() - 0.5) * 0.3;
        p.size = size;
        p.color = color;
        // A scrap's life covers the rest of the effect plus 14 ticks, at least 30. Sheets shed at
        // age 35 of a 50-tick effect live 30 ticks.
        p.life = Math.max(30, duration - age + 14);   // every sheet outlasts the effect
        scraps.add(p);
    }

    private void spoutAct() {
        // The spout only emits during the first OPEN_TICKS ticks after opening. Its mote size
        // shrinks linearly toward the end of that window.
        float k = clamp01((age - openedAt) / OPEN_TICKS);
        if (k >= 1f) {
            return;
        }
        float s = boxSize();
        if (age % 2 == 0) {
            mote(openPos.add(jitter(s * 0.4)),
                    new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0).add(jitter(0.03)),
                    14 + rnd.nextInt(8), s * 0.20f * (1f - k), FLASH, PALE, PAPER_FALL, PAPER_DRAG);
        }
        if (age % TWINKLE_EVERY == 0) {
            sound(openPos, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.30f, 1.4f);
        }
    }

    @Override
    protected void onMissed() {
        if (lobbed && !opened) {
            // Only an airborne box is re-aimed. Before the lob, lobAct reads impactPoint itself,
            // and after opening there is nothing to steer.
            mark = impactPoint;     // re-aim the box in flight at the updated impact point
            launch();
        }
    }

    /** Scraps fall with drag and spin until they settle on the surface below, then lie
     *  flat until their life runs out. */
    private void advanceScraps() {
        Iterator<Scrap> it = scraps.iterator();
        while (it.hasNext()) {
            Scrap p = it.next();
            p.prev = p.pos;
            if (!p.down) {
                p.vel = p.vel.subtract(0, 0.014, 0).scale(0.94);
                p.pos = p.pos.add(p.vel);
                double co = Math.cos(p.spin);
                double si = Math.sin(p.spin);
                // The heading turns about the vertical axis by spin each tick, and its y part
                // shrinks by 3% each tick, so airborne scraps slowly level out.
                p.along = new Vec3(p.along.x * co - p.along.z * si, p.along.y * 0.97,
                        p.along.x * si + p.along.z * co).normalize();
                if (p.vel.y < 0) {
                    // The surface is looked up once, when the scrap first starts falling, and then
                    // cached. NaN marks it as not yet found.
                    if (Double.isNaN(p.rest)) {
                        p.rest = surfaceUnder(p.pos.x, p.pos.z, p.pos.y);
                    }
                    // The scrap rests a tenth of its size above the surface so the flat quad stays
                    // off the ground. The y is snapped here so it never sinks below that height.
                    double sit = p.rest + p.size * 0.1;
                    if (p.pos.y <= sit) {
                        p.pos = new Vec3(p.pos.x, sit, p.pos.z);
                        p.down = true;
                        Vec3 flat = new Vec3(p.vel.x, 0, p.vel.z);
                        // After landing, the scrap lies along its last horizontal heading. A
                        // purely vertical fall falls back to the x axis, because normalising a
                        // zero vector would give NaN.
                        p.along = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
                        p.vel = Vec3.ZERO;
                        sound(p.pos, SoundEvents.WOOL_FALL, 0.18f, 1.1f + rnd.nextFloat() * 0.4f);
                    }
                }
            }
            // Landed scraps keep ageing, so every scrap is removed when its life ends.
            if (++p.age >= p.life) {
                it.remove();
            }
        }
    }

    // ---- forward render ------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        // Nearly invisible frames skip all geometry.
        if (fade <= 0.03f) {
            return;
        }
        drawBands(buffer, cam, t);
        drawBow(buffer, cam, camLeft, camUp, t);
        drawTails(buffer, cam, camLeft, camUp);
        drawSpout(buffer, cam, camLeft, camUp, t);
        drawFloorRing(buffer, cam, t);
    }

    // ---- dark render ---------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawBox(fog, cam, t);
        drawScraps(fog, cam, t);
    }

    /** The wrapped box body: six paper faces, each shaded differently. */
    private void drawBox(VertexConsumer fog, Vec3 cam, float t) {
        float hold = shut(t);
        if (hold <= 0.02f) {
            return;
        }
        float h = boxSize() * 0.5f * wrapped(t) * (0.55f + 0.45f * hold);
        Vec3 at = boxAt(t);
        float a = 0.94f * hold * fade;

        Vec3[] p = corners(at, side, up, face, h, h, h);
        // Each face lists the corners of one side in cyclic order, per the bit layout in corners.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3},
                {2, 3, 7, 6}, {0, 4, 5, 1}};
        float[] shade = {0.55f, 0.28f, 0.82f, 0.44f, 1.0f, 0.18f};
        for (int i = 0; i < 6; i++) {
            int c = FxGeometry.lerpColor(PAPER_DARK, PAPER, shade[i]);
            Vec3 v0 = p[faces[i][0]], v1 = p[faces[i][1]], v2 = p[faces[i][2]], v3 = p[faces[i][3]];
            FxGeometry.quadFace(fog, cam, v0.x, v0.y, v0.z, v1.x, v1.y, v1.z, v2.x, v2.y, v2.z,
                    v3.x, v3.y, v3.z, c, a);
        }
    }

    /** The wrapping around the box while it is shut: edge trims and ribbon bands. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        float hold = shut(t);
        if (hold <= 0.02f) {
            return;
        }

        float w = wrapped(t);
        float h = boxSize() * 0.5f * w * (0.55f + 0.45f * hold);
        Vec3 at = boxAt(t);
        float a = (0.5f + 0.35f * w) * hold * fade;
        float r = h * 0.14f;

        // Edges of the wrapped box, slightly oversized so the bands hug it.
        Vec3[] p = corners(at, side, up, face, h * 1.02f, h * 1.02f, h * 1.02f);
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) {
            FxGeometry.cylinder(buffer, cam, p[e[0]], p[e[1]], r * 0.45f, r * 0.45f, BAND_SIDES, TAN,
                    BONE, a * 0.55f, a * 0.55f);
        }

        // Ribbon bands across the top and bottom along both horizontal axes.
        Vec3[] meridians = {side, face};
        for (Vec3 m : meridians) {
            Vec3 arm = m.scale(h * 1.06);
            Vec3 rise = up.scale(h * 1.06);
            FxGeometry.cylinder(buffer, cam, at.subtract(arm).add(rise), at.add(arm).add(rise), r, r,
                    BAND_SIDES, RIBBON, PALE, a, a);
            FxGeometry.cylinder(buffer, cam, at.subtract(arm).subtract(rise), at.add(arm).subtract(rise), r, r,
                    BAND_SIDES, RIBBON, TAN, a * 0.7f, a * 0.7f);
        }
    }

    /** Ribbon bow on top of the box: four loops and a small star. */
    private void drawBow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hold = shut(t);
        if (hold <= 0.02f) {
            return;
        }

        float w = wrapped(t);
        float h = boxSize() * 0.5f * w * (0.55f + 0.45f * hold);
        Vec3 at = boxAt(t).add(up.scale(h * 1.12));
        float a = 0.8f * w * hold * fade;

        for (int i = 0; i < BOW_LOOPS; i++) {
            // The bow loops are offset 45° so they point toward the box corners rather than across
            // the ribbon bands.
            double ang = Math.PI / 2 * i + Math.PI / 4;
            Vec3 out = side.scale(Math.cos(ang)).add(face.scale(Math.sin(ang))).normalize();
            Vec3 tip = at.add(out.scale(h * 0.85)).add(up.scale(h * 0.42));
            FxGeometry.ringDir(buffer, cam, (at.x + tip.x) * 0.5, (at.y + tip.y) * 0.5,
                    (at.z + tip.z) * 0.5, out.cross(up).normalize(), h * 0.4f, h * 0.1f, RIBBON, a, 10);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, h * 0.55f, h * 0.16f,
                4, FLASH, RIBBON, 0.35f * a, t * 0.15f);
    }

    /** Ribbon trail behind the box while it is in flight. */
    private void drawTails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!lobbed || opened || trail.size() < 2) {
            return;
        }

        Vec3[] pts = new Vec3[trail.size()];
        for (int i = 0; i < pts.length; i++) {
            // The trail list is stored oldest first, so it is reversed here for ribbon, which
            // takes points newest first.
            pts[i] = trail.get(pts.length - 1 - i);   // newest first
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, boxSize() * 0.4f, boxSize() * 0.06f,
                RIBBON, PALE, 0.5f * fade, 0f);
    }

    /** The spout rising from the opened box: an outer cone, a thinner bright core, a
     *  widening ring and a star burst. */
    private void drawSpout(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!opened || openPos == null) {
            return;
        }
        float k = clamp01((t - openedAt) / OPEN_TICKS);
        float on = 1f - k;
        if (on <= 0.02f) {
            return;
        }

        float s = boxSize();
        Vec3 top = openPos.add(0, s * (1.2 + 4.2 * ease(k)), 0);

        FxGeometry.cylinder(buffer, cam, openPos, top, s * 0.95f * on, s * 0.30f * on,
                SPOUT_SIDES, FLASH, PALE, 0.55f * on * fade, 0f);
        FxGeometry.cylinder(buffer, cam, openPos, top, s * 0.40f * on, s * 0.10f * on,
                SPOUT_SIDES, FLASH, FLASH, 0.70f * on * fade, 0f);

        FxGeometry.ringDir(buffer, cam, openPos.x, openPos.y, openPos.z, new Vec3(0, 1, 0),
                s * (1.0f + 3.0f * ease(k)), s * 0.22f * on, PALE, 0.45f * on * fade, 24);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, openPos.x, openPos.y, openPos.z,
                s * 2.4f * on, s * 0.5f, 5, FLASH, RIBBON, 0.35f * on * fade, t * 0.2f);
    }

    /** A ring spreading over the floor under the opened box, sized to the receiver. */
    private void drawFloorRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (!opened || openFloor == null) {
            return;
        }
        // The floor ring spreads over 24 ticks, outlasting the 10-tick spout.
        float k = clamp01((t - openedAt) / 24f);
        float on = (1f - k) * fade;
        if (on <= 0.02f) {
            return;
        }

        AABB v = receiverBox();
        float span = (float) (Math.max(v.getXsize(), v.getZsize()) * 1.15);
        FxGeometry.ring(buffer, cam, openFloor.x, openFloor.y, openFloor.z,
                span * (0.3f + 0.7f * ease(k)), span * 0.16f, PALE, 0.4f * on, 26);
    }

    /** Wrapping scraps torn off the box, drawn as flat quads fading at the end of life. */
    private void drawScraps(VertexConsumer fog, Vec3 cam, float t) {
        if (scraps.isEmpty()) {
            return;
        }
        // The same partial-tick fraction used for the box interpolates every scrap between its
        // previous and current position.
        float partial = clamp01(t - age);
        for (Scrap p : scraps) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            float life = 1f - (float) p.age / p.life;
            // Alpha holds at full strength until the last third of a scrap's life, then fades
            // linearly to zero.
            float a = 0.88f * Math.min(1f, life * 3f) * fade;
            if (a <= 0.02f) {
                continue;
            }
            // Long along the scrap's direction, narrower across it horizontally.
            Vec3 lie = p.along.cross(new Vec3(0, 1, 0));
            // Falls back to the x axis when the heading is vertical and the cross product
            // vanishes.
            if (lie.lengthSqr() < 1e-6) {
                lie = new Vec3(1, 0, 0);
            }
            lie = lie.normalize().scale(p.size * 0.32);
            Vec3 run = p.along.scale(p.size * 0.5);
            Vec3 a0 = at.subtract(run).subtract(lie), a1 = at.add(run).subtract(lie);
            Vec3 a2 = at.add(run).add(lie), a3 = at.subtract(run).add(lie);
            FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z,
                    a2.x, a2.y, a2.z, a3.x, a3.y, a3.z, p.color, a);
        }
    }

    /** Box corners: index bit set picks the +w/+n/+f side along each local axis. */
    private static Vec3[] corners(Vec3 center, Vec3 w, Vec3 n, Vec3 f, float hw, float hn, float hf) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of the index selects the ±w side, bit 1 the ±n side and bit 2 the ±f side. The
            // face and edge index tables in drawBox and drawBands depend on this numbering.
            p[i] = center.add(w.scale((i & 1) == 0 ? -hw : hw))
                    .add(n.scale((i & 2) == 0 ? -hn : hn))
                    .add(f.scale((i & 4) == 0 ? -hf : hf));
        }
        return p;
    }
}
