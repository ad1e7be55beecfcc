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
 * Endeavor: a rung stack rises beside the user and a taller one beside the foe; jaws clamp the top of the
 * foe's stack, then its rungs are struck off one by one down to the user's height, where the level strike lands.
 * Struck rungs fall away as plates that grey out and settle on the floor.
 */
final class EndeavorFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int PALE_GOLD = 0xFFEFD98C;
    private static final int GOLD_HOT = 0xFFFFF7DC;
    private static final int GOLD_DEEP = 0xFF9A7A2A;
    private static final int GREY_DISCARD = 0xFF6E6E6A;
    private static final int GREY_DEAD = 0xFF3A3A38;
    private static final int FRAME = 0xFF20201C;
    private static final int FRAME_LIT = 0xFF4A4A40;

    // ---- nominal beat schedule @52t; every boundary maps through beat() ----
    private static final int NOMINAL = 52;
    private static final int NOMINAL_BARS_END = 16; // stacks rise rung by rung
    private static final int NOMINAL_GRIP_END = 30; // jaws close on the foe's top rung
    private static final int NOMINAL_DRAG_END = 42; // foe's stack struck down to the user's height
    private static final int NOMINAL_END = 52; // tail
    private static final int TARGET_RUNGS = 11; // rungs on the foe's stack
    private static final int USER_RUNGS = 3; // rungs on the user's stack; the foe is brought down to this
    private static final int RUNG_SIDES = 10;
    private static final int POST_SIDES = 4;
    private static final int COLLAR_SIDES = 16;
    private static final int JAWS = 2;
    private static final int GREYING = 6; // ticks for a plate to fade from gold to grey
    private static final int PLATE_LIFE = 40; // ticks a discarded plate lives, fading over its last 8
    private static final int MAX_PLATES = 10;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private final Entity user;

    /** One struck-off rung: a plate that is flung aside, falls and settles on the floor. */
    private static final class Plate { Vec3 pos, prev, vel; double yaw, spin; float size; long seed; int age; boolean down; }
    private final List<Plate> plates = new ArrayList<>();

    /** unit horizontal axis perpendicular to the aim — the stacks sit out along it, the JAWS open/close along it */
    private final Vec3 side;
    private final int barsEnd;
    private final int gripEnd;
    private final int dragEnd;
    private final int endTick;
    private final int outGate; // ticks between rungs going out in the tail

    private Vec3 userFoot;   // pinned base of the user's stack
    private Vec3 foeFootPinned;   // pinned base of the foe's stack
    private double floorY; // lowest floor seen so far
    private int builtUser, builtFoe, foeRungs, outCount;
    private float grip;      // 0 -> 1 as the jaws close
    private float levelFlash; // decays; climax burst
    private boolean raised, gripped, levelled, released;

    EndeavorFx(Vec3 source, Entity user,
               Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetFallback.y;
        Vec3 s = this.dir.cross(UP);
        Vec3 flat = new Vec3(s.x, 0.0, s.z);
        // The cross product collapses when the aim is vertical, so +X is used as the side axis
        // instead.
        this.side = flat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
        this.barsEnd = beat(NOMINAL_BARS_END);
        // each act keeps a minimum length so short durations don't merge them
        this.gripEnd = Math.max(this.barsEnd + 6, beat(NOMINAL_GRIP_END));
        this.dragEnd = Math.max(this.gripEnd + 8, beat(NOMINAL_DRAG_END));
        // Clamped to the duration, so a short duration can cut the tail, or even the drag act,
        // below the minimum gaps set above.
        this.endTick = Math.min(duration, Math.max(this.dragEnd + 6, beat(NOMINAL_END)));
        // Spreads the four rung-out steps across the tail, with a minimum of 1. For example, a
        // 10-tick tail gives a gate of 2.
        this.outGate = Math.max(1, (this.endTick - this.dragEnd) / 4);
    }

    /**
     * Scales a nominal 52-tick boundary to the real duration, never below 1. For example, a
     * duration of 26 maps 16 to 8 and 42 to 21.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL)); }
    private static float clamp01(float f) { return f < 0f ? 0f : f > 1f ? 1f : f; }

    private net.minecraft.world.phys.AABB body() {
        return this.user != null && !this.user.isRemoved() ? drawnBox(this.user)
                : new AABB(this.source.subtract(0.6, 1.2, 0.6), this.source.add(0.6, 0.5, 0.6));
    }
    /**
     * The stack is 1.45 times the taller of the two bodies, and never shorter than 2.2 blocks. The
     * 11 rungs divide it evenly in pitch().
     */
    private float barHeight() { return (float) Math.max(2.2, Math.max(this.targetBox.getYsize(), body().getYsize()) * 1.45); }
    private float pitch() { return barHeight() / TARGET_RUNGS; }
    private float rungRadius() { return (float) Math.max(0.3, Math.max(this.targetBox.getXsize(), body().getXsize()) * 0.45); }

    @Override
    protected void onTick() {
        // floorY only ever moves down, so plates never rise when the boxes move up. The bases are
        // pinned from the floor seen on the first call.
        this.floorY = Math.min(this.floorY, Math.min(this.targetBox.minY, body().minY));
        // These run every tick but set the bases only on the first call. After that, the foot
        // positions stay fixed even if the entities move.
        userFoot(); foeFoot(); // pin both stack bases early so the stacks never jump
        if (this.age <= this.barsEnd) buildAct();
        else if (this.age <= this.gripEnd) gripAct();
        else if (this.age <= this.dragEnd) dragAct();
        else levelAct();
        advancePlates();
        this.levelFlash *= 0.88f;
    }

    private Vec3 foeFoot() {
        // Offset by at least 1 block, plus 0.85 of the box width. For example, a 0.6-wide target
        // gives max(1.0, 1.06) = 1.06.
        if (this.foeFootPinned == null) { // pinned once, beside the target and clear of its width
            double off = Math.max(1.0, this.targetBox.getXsize() * 0.85 + 0.55);
            this.foeFootPinned = new Vec3(this.targetCenter.x, this.floorY + 0.05, this.targetCenter.z).add(this.side.scale(off));
        }
        return this.foeFootPinned;
    }
    private Vec3 userFoot() {
        if (this.userFoot == null) {
            // pinned once, beside the user's body and clear of its width, on the lower of the floor and the body's feet
            net.minecraft.world.phys.AABB box = body();
            double off = Math.max(1.0, box.getXsize() * 0.85 + 0.55);
            this.userFoot = new Vec3(box.getCenter().x, Math.min(this.floorY, box.minY) + 0.05, box.getCenter().z).add(this.side.scale(off));
        }
        return this.userFoot;
    }
    private Vec3 rungAt(Vec3 foot, int index) { return foot.add(0.0, (index + 0.5) * pitch(), 0.0); }
    // top remaining rung of the foe's stack; the grip and the impact ride it
    private Vec3 foeTop() { return rungAt(foeFoot(), Math.max(0, this.foeRungs - 1)); }

    // ---- acts ----
    private void buildAct() {
        gatherSelf(0.5f);
        if (!this.raised) {
            this.raised = true;
            channelSelf(this.barsEnd + 4f);
            sound(userFoot(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.7f);
            sound(userFoot(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.5f);
            sound(foeFoot(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.62f);
        }
        // Rungs appear linearly from age 1 and all 11 land by barsEnd-2, leaving the last ticks of
        // the build still. With barsEnd 16: age 1 gives 1, age 8 gives 6, age 14 and after give
        // 11.
        int want = Math.min(TARGET_RUNGS, (this.age - 1) * TARGET_RUNGS / Math.max(1, this.barsEnd - 2) + 1);
        while (this.builtFoe < want) {
            this.builtFoe++;
            this.foeRungs = this.builtFoe;
            // each new rung ticks a little higher in pitch
            sound(rungAt(foeFoot(), this.builtFoe - 1), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, Math.min(2.0f, 0.6f + this.builtFoe * 0.11f));
            for (int i = 0; i < 3; i++) {
                mote(rungAt(foeFoot(), this.builtFoe - 1).add(jitter(rungRadius() * 0.9)), jitter(0.02).add(0.0, 0.03, 0.0),
                        10 + this.rnd.nextInt(5), 0.04f * this.scale, PALE_GOLD, GOLD_HOT, 0.0f, 0.95f);
            }
            if (this.builtUser < USER_RUNGS) {
                this.builtUser++;
                sound(rungAt(userFoot(), this.builtUser - 1), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, Math.min(2.0f, 0.6f + this.builtUser * 0.11f));
            }
        }
    }

    private void gripAct() {
        // Forces full stacks, so a build act cut short by a short duration still grips a complete
        // stack.
        this.builtFoe = TARGET_RUNGS; this.builtUser = USER_RUNGS; this.foeRungs = TARGET_RUNGS;
        // Each tick adds 1/(0.7 of the grip act), so the jaws shut at about 70% through the act
        // and then hold. The divisor is kept at 2 or more.
        this.grip = Math.min(1f, this.grip + 1f / Math.max(2f, (this.gripEnd - this.barsEnd) * 0.7f));
        braceSelf(0.7f);
        if (!this.gripped) {
            this.gripped = true;
            thrustSelf(0f);
            sound(foeTop(), SoundEvents.CHAIN_PLACE, 0.5f, 0.7f);
            sound(foeTop(), SoundEvents.ANVIL_PLACE, 0.45f, 0.6f);
            sound(foeTop(), SoundEvents.COPPER_HIT, 0.4f, 0.7f);
        }
        if (this.age % 4 == 0) {
            sound(foeTop(), SoundEvents.CHAIN_HIT, 0.2f, 0.6f + this.rnd.nextFloat() * 0.25f); // the hold is heard every 4 ticks
        }
        if (this.grip >= 0.98f && this.age % 3 == 0) {
            mote(foeTop().add(jitter(rungRadius())), jitter(0.02), 10, 0.04f * this.scale, GOLD_HOT, PALE_GOLD, 0.0f, 0.95f);
        }
    }

    private void dragAct() {
        this.grip = 1f;
        pressTarget(0.7f);
        // Removes 8 rungs linearly over the drag act, from 11 down to the floor of USER_RUNGS. For
        // example, a 12-tick act gives want 7 at 6 ticks and 3 at 12 ticks.
        int want = Math.max(USER_RUNGS, TARGET_RUNGS - (this.age - this.gripEnd) * 8 / Math.max(1, this.dragEnd - this.gripEnd));
        while (this.foeRungs > want) strikeOffRung();
        // The levelled flag makes the climax fire only once, on the tick the foe's stack first
        // reaches the user's height.
        if (!this.levelled && this.foeRungs <= USER_RUNGS) {
            this.levelled = true; this.levelFlash = 1.0f;
            strikeTarget(1.4f, React.CRUMPLE);
            traumaNear(0.75f, 32.0);
            sound(this.impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 0.7f);
            sound(this.impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.55f);
            sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.7f);
            sound(foeTop(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.9f);
            for (int i = 0; i < 18; i++) { // burst of motes out from the levelled top
                Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(foeTop().add(jitter(rungRadius() * 1.2)), out.scale(0.1 + this.rnd.nextDouble() * 0.16).add(0.0, 0.05, 0.0),
                        14 + this.rnd.nextInt(8), 0.05f * this.scale, GOLD_HOT, PALE_GOLD, 0.006f, 0.94f);
            }
        }
    }

    private void levelAct() {
        // The jaws open over about 9 ticks after the drag ends.
        this.grip = Math.max(0f, this.grip - 0.12f);
        if (!this.released) { // the jaws let go
            this.released = true;
            sound(foeTop(), SoundEvents.CHAIN_BREAK, 0.4f, 0.85f);
            sound(foeTop(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.95f);
        }
        // outCount runs 1 to 4. The first three dim one rung each on both stacks, top-down, and
        // the fourth darkens the rest of the foe's stack.
        if ((this.age - this.dragEnd) % this.outGate == 0 && this.outCount <= 3) {
            this.outCount++;
            if (this.outCount <= USER_RUNGS) // rungs go out top-down, each a little lower in pitch
                sound(rungAt(foeFoot(), USER_RUNGS - this.outCount), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, Math.max(0.5f, 0.85f - this.outCount * 0.12f));
        }
    }

    /** Knocks the top rung off the foe's stack: a falling plate plus a dust puff. */
    private void strikeOffRung() {
        Vec3 at = foeTop();
        // The plate starts at the old top rung, captured before the decrement.
        this.foeRungs--;
        // Pitch falls as the stack nears the user's height and is held at 0.5.
        sound(at, SoundEvents.ANVIL_LAND, 0.38f, Math.max(0.5f, 0.55f + (this.foeRungs - USER_RUNGS) * 0.11f));
        // one chain tap per two rungs
        if (this.foeRungs % 2 == 0) sound(at, SoundEvents.CHAIN_HIT, 0.2f, 0.75f);
        // Plates over the cap are not spawned, but the sound and dust still play.
        if (this.plates.size() < MAX_PLATES) {
            Plate p = new Plate();
            p.pos = at; p.prev = at;
            p.vel = this.side.scale(0.14 + this.rnd.nextDouble() * 0.10) // flung out along +side
                .add(this.dir.scale((this.rnd.nextDouble() - 0.5) * 0.10))
                .add(0.0, 0.10 + this.rnd.nextDouble() * 0.07, 0.0);
            p.size = rungRadius(); p.seed = this.rnd.nextLong(); p.yaw = this.rnd.nextDouble() * Math.PI * 2.0;
            p.spin = (this.rnd.nextDouble() - 0.5) * 0.45;
            this.plates.add(p);
        }
        for (int i = 0; i < 5; i++) {
            mote(at.add(jitter(rungRadius() * 0.8)), this.side.scale(0.05 + this.rnd.nextDouble() * 0.05).add(0.0, 0.04, 0.0),
                    12 + this.rnd.nextInt(6), 0.045f * this.scale, PALE_GOLD, GREY_DISCARD, 0.008f, 0.94f);
        }
    }

    // ---- plates: fall under gravity with drag, settle on the floor, expire after PLATE_LIFE ----
    private void advancePlates() {
        Iterator<Plate> it = this.plates.iterator();
        while (it.hasNext()) {
            Plate p = it.next();
            p.prev = p.pos;
            if (!p.down) {
                // Gravity is added before the 2.5% drag, so the fall speed settles near 1.4 blocks
                // per tick.
                p.vel = p.vel.add(0.0, -0.036, 0.0).scale(0.975);
                p.pos = p.pos.add(p.vel);
                p.yaw += p.spin;
                // A plate rests a third of its size above the floor, so its slab sits on the
                // ground rather than through it.
                if (p.pos.y <= this.floorY + p.size * 0.35) { // landed: rest on the floor and mostly stop spinning
                    p.pos = new Vec3(p.pos.x, this.floorY + p.size * 0.35, p.pos.z); p.down = true; p.spin *= 0.2;
                    sound(p.pos, SoundEvents.COPPER_PLACE, 0.22f, 0.6f + this.rnd.nextFloat() * 0.25f);
                }
            }
            // Plates expire by age whether or not they have landed. Removal goes through the
            // iterator to stay valid during iteration.
            if (++p.age >= PLATE_LIFE) it.remove();
        }
    }

    // ---- geometry ----
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawStack(buffer, cam, userFoot(), litUser(), t);
        drawStack(buffer, cam, foeFoot(), litFoe(), t);
        drawGrip(buffer, cam, camLeft, camUp);
        drawLevel(buffer, cam, camLeft, camUp);
    }
    /**
     * Rungs go out from the top by shrinking the lit count. Both stacks share outCount, so they
     * empty together.
     */
    private int litUser() { return Math.max(0, this.builtUser - this.outCount); }
    private int litFoe() { return Math.max(0, this.foeRungs - this.outCount); }

    /** the lit rungs of one stack, a bright rim on the top rung and a bead climbing the column */
    private void drawStack(VertexConsumer buffer, Vec3 cam, Vec3 foot, int lit, float t) {
        if (lit <= 0) return;
        float r = rungRadius();
        float thick = pitch() * 0.7f;
        for (int i = 0; i < lit; i++) {
            Vec3 c = rungAt(foot, i);
            float a = (0.8f + 0.2f * this.levelFlash) * this.fade;
            FxGeometry.cylinder(buffer, cam, c.subtract(0.0, thick * 0.5, 0.0), c.add(0.0, thick * 0.5, 0.0), r, r, RUNG_SIDES, GOLD_DEEP, PALE_GOLD, a * 0.55f, a);
            FxGeometry.disc(buffer, cam, c.add(0.0, thick * 0.5, 0.0), UP, r, RUNG_SIDES, GOLD_HOT, PALE_GOLD, a * 0.8f, a * 0.3f); // lit top face
            FxGeometry.disc(buffer, cam, c.add(0.0, thick * 0.18, 0.0), UP, r * 1.15f, RUNG_SIDES, GOLD_DEEP, GOLD_HOT, a * 0.3f, a * 0.7f);
        }
        // bright rim on the top rung
        Vec3 top = rungAt(foot, lit - 1).add(0.0, thick * 0.55, 0.0);
        FxGeometry.disc(buffer, cam, top, UP, r * 1.25f, RUNG_SIDES, GOLD_HOT, GOLD_DEEP, (0.75f + 0.25f * this.levelFlash) * this.fade, 0.0f);
        // a bright bead climbing the column
        double climb = (t * 0.04) % 1.0; // one climb per cycle
        Vec3 bead = foot.add(0.0, climb * lit * pitch() + pitch() * 0.2, 0.0);
        FxGeometry.disc(buffer, cam, bead, UP, r * 0.6f, 8, GOLD_HOT, PALE_GOLD, 0.35f * this.fade, 0.0f);
    }

    /** the two jaws closing along the side axis onto the foe's top rung */
    private void drawGrip(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The grip is skipped once it has nearly opened, or when no foe rungs are lit.
        if (this.grip <= 0.03f || litFoe() <= 0) return;
        Vec3 at = foeTop();
        float r = rungRadius();
        float close = this.grip;
        for (int j = 0; j < JAWS; j++) {
            Vec3 out = j == 0 ? this.side : this.side.scale(-1.0);
            // At grip 0 the root sits 2.6r out; at grip 1 it sits 1.1r out, meeting the tip near
            // the rung's edge.
            Vec3 root = at.add(out.scale(r * (2.6 - 1.5 * close))); // open -> meeting at the rung
            Vec3 tip = at.add(out.scale(r * (1.05 + 0.25 * (1.0f - close))));
            FxGeometry.shard(buffer, cam, root, tip, r * 0.45f, GOLD_DEEP, GOLD_HOT, 0.85f * this.grip * this.fade);
            FxGeometry.shard(buffer, cam, root.add(0.0, r * 0.5, 0.0), tip.add(0.0, r * 0.2, 0.0), r * 0.28f, GOLD_DEEP, PALE_GOLD, 0.6f * this.grip * this.fade);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (1.35f + 0.5f * (1.0f - close)), r * 0.16f, GOLD_HOT, 0.65f * this.grip * this.fade, 16);
    }

    /** the climax burst once levelled — rings bloom out from both stack tops and across the floor. */
    private void drawLevel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // levelFlash falls by 12% each tick, so the burst shows for about 25 ticks after
        // levelling.
        if (this.levelFlash <= 0.04f) return;
        float open = 1.0f - this.levelFlash;
        float r = rungRadius();
        Vec3 a = rungAt(userFoot(), Math.max(0, litUser() - 1));
        Vec3 b = rungAt(foeFoot(), Math.max(0, litFoe() - 1));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, a, r * (1.4f + open * 5.0f), r * 0.18f, GOLD_HOT, 0.55f * this.levelFlash * this.fade, 16);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, b, r * (1.4f + open * 5.0f), r * 0.18f, GOLD_HOT, 0.55f * this.levelFlash * this.fade, 16);
        FxGeometry.ring(buffer, cam, b.x, this.floorY + 0.05, b.z, (float) (this.targetBox.getSize() * (0.7 + open * 2.4)), r * 0.8f, PALE_GOLD, 0.4f * this.levelFlash * this.fade, 26); // a low ring across the floor
    }

    /** the dark frames behind both stacks and the falling plates. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The frames reach full height at half of barsEnd, using at least 2 ticks.
        float reveal = clamp01(t / Math.max(2.0f, this.barsEnd * 0.5f)); // frames grow upward over the first half of the build
        drawFrame(fog, cam, userFoot(), reveal);
        drawFrame(fog, cam, foeFoot(), reveal);
        // t minus age gives the fraction of the current tick, clamped to 0..1 for interpolating
        // between prev and pos.
        double sub = Math.max(0.0, Math.min(1.0, t - this.age)); // partial tick for interpolating plate motion
        for (Plate p : this.plates) {
            // The plate's alpha goes from 1 to 0 over its last 8 ticks of PLATE_LIFE.
            float left = 1.0f - clamp01((p.age - (PLATE_LIFE - 8)) / 8.0f);
            if (left <= 0.02f) continue;
            float greying = clamp01(p.age / (float) GREYING);
            int face = FxGeometry.lerpColor(PALE_GOLD, GREY_DISCARD, greying);
            Vec3 at = p.prev.lerp(p.pos, sub);
            FxGeometry.boulder(fog, cam, at, p.size, p.size * 0.26f, p.size, 0.10f, p.seed, p.yaw + p.spin * sub, face, GREY_DEAD, 0.9f * left * this.fade);
        }
    }

    /** a stack's frame: two posts along the side axis and cross bars at every rung pitch, up to the revealed height. */
    private void drawFrame(VertexConsumer fog, Vec3 cam, Vec3 foot, float reveal) {
        if (reveal <= 0.02f) return;
        float r = rungRadius();
        float h = barHeight() * reveal;
        float a = 0.8f * this.fade;
        for (int s = -1; s <= 1; s += 2) { // the two posts
            Vec3 post = foot.add(this.side.scale(s * r * 1.22));
            FxGeometry.cylinder(fog, cam, post, post.add(0.0, h, 0.0), r * 0.16f, r * 0.13f, POST_SIDES, FRAME_LIT, FRAME, a, a);
        }
        for (int i = 0; i <= TARGET_RUNGS; i++) {
            double y = i * pitch();
            // Bars stop at the revealed height. The loop includes the bar at the full stack top.
            if (y > h) break;
            Vec3 at = foot.add(0.0, y, 0.0);
            // every fifth bar drawn brighter
            FxGeometry.cylinder(fog, cam, at.subtract(this.side.scale(r * 1.3)), at.add(this.side.scale(r * 1.3)), r * 0.085f, r * 0.085f, POST_SIDES, FRAME, FRAME_LIT, a * (i % 5 == 0 ? 1.0f : 0.65f), a * 0.65f);
        }
    }
}
