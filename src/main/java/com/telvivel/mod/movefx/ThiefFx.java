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
 * Thief move effect, in three acts:
 * <ol>
 *   <li><b>The Gaze</b> — a split eye opens over the target's item.</li>
 *   <li><b>The Strike</b> — a blade sweeps across, slivers fly, and a scar is left where the item sat.</li>
 *   <li><b>The Take</b> — the item is drawn along a cord to the user's side and sinks into them.</li>
 * </ol>
 */
final class ThiefFx extends AbstractMoveFx {

    private static final int SHADOW = 0xFF150A22;
    private static final int VIOLET = 0xFF7B3BD6;
    private static final int VIOLET_PALE = 0xFFC9A6FF;
    private static final int FLASH = 0xFFFFFFFF;

    private static final int ITEM_SHELL = 0xFF4A3A22;
    private static final int ITEM_AMBER = 0xFFE8A52C;
    private static final int ITEM_PALE = 0xFFFFE2A0;

    // ---------- choreography, in 20 Hz ticks ----------
    private static final int NOMINAL_TICKS = 46;
    private static final int EYE_END       = 12;   // the gaze fully opens
    private static final int STRIKE_TICK   = 22;   // the blade fires
    private static final int TAKE_END      = 32;   // the item reaches the user
    private static final int MOVE_END      = 46;   // fully withdrawn

    private static final int CORD_POINTS = 7;
    private static final int HOOP_SEGMENTS = 10;
    private static final int HOOP_SIDES = 4;
    private static final int PARCEL_RINGS = 3;
    private static final int PARCEL_SIDES = 10;
    private static final float POLE = 1.5708F;
    private static final int ARC_SEGS = 18;
    private static final double FLOURISH_FROM = 1.05;
    private static final double FLOURISH_TO = -1.15;
    private static final int FLOURISH_SLIVERS = 4;
    private static final double TAKE_HEIGHT = 0.28;
    private static final int MAX_SLIVERS = 22;
    private static final int SWIPE_PANELS = 12;
    private static final float STRIKE_POWER = 1.2F;
    private static final float STRIKE_TRAUMA = 0.65F;
    private static final float LOOK_POWER = 0.3F;

    private final Entity user;
    private final List<Sliver> slivers = new ArrayList<>();
    private final int itemSide;

    private final int eyeEnd;
    private final int strikeAt;
    private final int takeEnd;
    private final int moveEnd;
    private double floorY;
    private boolean flourished;
    private boolean struck;
    private boolean took;
    private boolean lookedDown;
    private float flash;
    private float flush;
    private Vec3 socketOffset;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    ThiefFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        this.itemSide = rnd.nextBoolean() ? 1 : -1;

        this.eyeEnd = beat(EYE_END);
        // With duration 23 the beats come to eye 6, strike max(10, 11) = 11, take max(17, 16) =
        // 17, end max(29, 23) = 29, so the end can run past the nominal duration.
        this.strikeAt = Math.max(eyeEnd + 4, beat(STRIKE_TICK));
        this.takeEnd = Math.max(strikeAt + 6, beat(TAKE_END));
        // Each beat is clamped to sit after the previous one (strike at least 4 ticks after the
        // eye, take at least 6 after the strike, end at least 12 after the take), so a very short
        // duration cannot collapse or reorder the acts.
        this.moveEnd = Math.max(takeEnd + 12, beat(MOVE_END));
    }

    /** A nominal 46-tick beat, rescaled to this move's actual duration. */
    private int beat(int nominal) {
        // Rounds the rescaled tick and never returns 0. With a 23-tick move, EYE_END 12 maps to
        // round(12 * 23 / 46) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private AABB userBox() {
        // Once the user is gone or removed, a fixed 1.2 x 1.8 x 1.2 box hung around the source
        // stands in for it, so every user anchor still resolves.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6)) : drawnBox(user);
    }

    private double userSize() {
        return Math.max(0.9, userBox().getSize());
    }

    private double bodySize() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** The horizontal axis perpendicular to the user-to-target travel. */
    private Vec3 lateral() {
        // When travel is nearly vertical the cross product with UP vanishes, so world X is used to
        // keep the result a unit vector.
        Vec3 side = dir.cross(UP);
        return side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    private Vec3 above(Vec3 p) {
        // Keeps a point at least 0.14 above the lowest floor seen so far, so no geometry sinks
        // below the ground.
        return p.y >= floorY + 0.14 ? p : new Vec3(p.x, floorY + 0.14, p.z);
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : f > 1.0f ? 1.0f : f;
    }

    /** Smoothstep. */
    private static float ease(float f) {
        // Meant for input already clamped to 0..1. It gives 0 at 0, 0.5 at 0.5 and 1 at 1, with
        // zero slope at both ends.
        return f * f * (3.0f - 2.0f * f);
    }

    // ---------- the anchors the whole show is measured against ----------

    /** The item at rest: beside the target's center, on the chosen side. */
    private Vec3 itemHome() {
        return above(targetCenter.add(lateral().scale(targetBox.getXsize() * 0.58 * itemSide))
                .subtract(0, targetBox.getYsize() * 0.12, 0));
    }

    /** The item once taken: at the user's side, opposite the side it came from. */
    private Vec3 itemPocket() {
        AABB box = userBox();
        // -itemSide places the pocket on the user's side opposite the item's side on the target.
        return above(box.getCenter().add(lateral().scale(box.getXsize() * 0.48 * -itemSide))
                .subtract(0, box.getYsize() * 0.14, 0));
    }

    /** Near the top of the user's box. */
    private Vec3 userHead() {
        AABB box = userBox();
        return new Vec3(box.getCenter().x, box.minY + box.getYsize() * 0.86, box.getCenter().z);
    }

    /** Where their hand takes the cord, at their side. */
    private Vec3 lowHand() {
        AABB box = userBox();
        return above(box.getCenter().add(lateral().scale(box.getXsize() * 0.55 * -itemSide))
                .add(dir.scale(box.getXsize() * 0.35)).subtract(0, box.getYsize() * 0.22, 0));
    }

    /** Where the blade sweeps: at the impact point, high on the target. */
    private Vec3 flourishPoint() {
        return above(new Vec3(impactPoint.x, targetBox.minY + targetBox.getYsize() * 0.80, impactPoint.z));
    }

    // ---------- timing ----------

    private float taken(float t) {
        // 0 up to the strike and 1 from takeEnd on. The divisor is at least 1 so equal beats
        // cannot divide by zero.
        return clamp01((t - strikeAt) / Math.max(1, takeEnd - strikeAt));
    }

    /** 0 while the item is in their hand, 1 once it has sunk into them. */
    private float sunk(float t) {
        // The sink finishes 6 ticks before moveEnd, and its span is never shorter than 4 ticks.
        // With takeEnd 32 and moveEnd 46 it runs from 32 to 40.
        return clamp01((t - takeEnd) / Math.max(4, (moveEnd - 6) - takeEnd));
    }

    private Vec3 itemAt(float t) {
        float k = taken(t);
        if (k <= 0) {
            return itemHome();
        }
        if (k >= 1) {
            return itemPocket();
        }
        Vec3 from = itemHome();
        Vec3 to = itemPocket();
        // A sine hump across the trip. Because the bracket is subtracted below, the item dips
        // toward TAKE_HEIGHT above the floor in mid-flight, for example at k = 0.5 with ends 1.0
        // above the floor it drops 0.72.
        double lift = Math.sin(k * Math.PI) * (Math.min(from.y, to.y) - floorY - TAKE_HEIGHT);
        // A negative lift, where the endpoints already sit within TAKE_HEIGHT of the floor, is
        // ignored rather than raising the item, and above() then clamps the result.
        return above(from.lerp(to, ease(k)).subtract(0, Math.max(0, lift), 0));
    }

    private float itemSize(float t) {
        float base = (float) Math.max(0.3, bodySize() * 0.26);
        // Shrinks to 70% over the take and to zero as it sinks. A size of zero makes the item
        // renderers skip drawing.
        return base * (1.0f - 0.30f * taken(t)) * (1.0f - sunk(t));
    }

    @Override
    protected void onTick() {
        // floorY only ever moves down, so a later, lower ground or user box pulls every clamp down
        // with it, and nothing is raised if the ground rises.
        this.floorY = Math.min(floorY, Math.min(ground().y, userBox().minY));
        // flash and flush are set to 1 once, by strike() and pocket(), and from then on only decay
        // each tick, to about 0.03 after 15 ticks for flash and after 27 for flush.
        this.flash *= 0.80f;
        this.flush *= 0.88f;

        // opening: the user gathers and the first sounds play
        if (age == 1) {
            gatherSelf(0.6f);
            sound(userHead(), SoundEvents.ITEM_PICKUP, 0.5f, 0.6f);
            sound(userHead(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 0.7f);
            sound(itemHome(), SoundEvents.CHAIN_PLACE, 0.4f, 0.6f);
        }

        // amber motes drawn in around the item while the eye opens
        if (age <= eyeEnd) {
            gatherSelf(0.45f);
            if (age % 3 == 0) {
                sound(itemHome(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.45f + rnd.nextFloat() * 0.3f);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(itemHome().add(out.scale(itemSize(age) * 2.2)), out.scale(-0.04),
                        9 + rnd.nextInt(5), 0.04f * scale, ITEM_AMBER, ITEM_PALE, 0f, 0.95f);
            }
        }

        // act 1 — the blade sweep begins
        if (!flourished && age >= eyeEnd) {
            flourished = true;
            thrustSelf(0.0f);
            sound(flourishPoint(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.25f);
            sound(flourishPoint(), SoundEvents.GLASS_PLACE, 0.7f, 1.6f);
            sound(flourishPoint(), SoundEvents.CHAIN_HIT, 0.55f, 1.45f);
        }

        // white and pale violet motes trail the sweep until the strike
        if (age > eyeEnd && age < strikeAt) {
            braceSelf(0.6f);
            for (int i = 0; i < 2; i++) {
                mote(above(flourishPoint().add(jitter(bodySize() * 0.35))), jitter(0.05).add(0, 0.02, 0),
                        8 + rnd.nextInt(4), 0.05f * scale, FLASH, VIOLET_PALE, 0f, 0.94f);
            }
        }

        // act 2 — the strike
        if (!struck && age >= strikeAt) {
            strike();
        }
        // act 3 — the item crosses into them
        if (!took && age >= takeEnd) {
            pocket();
        }

        // the item travels to the user, clinking and shedding motes
        if (age > strikeAt && age < takeEnd && age % 2 == 0) {
            sound(itemAt(age), SoundEvents.CHAIN_HIT, 0.22f, 1.3f + rnd.nextFloat() * 0.25f);
            mote(itemAt(age).add(jitter(0.1)), jitter(0.03).subtract(0, 0.02, 0),
                    9 + rnd.nextInt(4), 0.04f * scale, ITEM_AMBER, ITEM_SHELL, 0.004f, 0.95f);
        }

        // the target crumples a moment after the item lands
        if (took && !lookedDown && age >= takeEnd + 2) {
            lookedDown = true;
            strikeTarget(LOOK_POWER, React.CRUMPLE);
            sound(itemHome(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.55f);
        }

        // low pulses while the item sinks in
        if (age > takeEnd && age <= moveEnd && age % 5 == 0) {
            sound(userBox().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.65f);
        }

        advanceSlivers();
    }

    private void strike() {
        struck = true;
        flash = 1.0f;
        // Stored relative to the target's center so the scar follows the target if it moves.
        socketOffset = itemHome().subtract(targetCenter);
        strikeTarget(STRIKE_POWER, React.SNAP);
        traumaNear(STRIKE_TRAUMA, 30);
        sound(flourishPoint(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.9f);
        sound(flourishPoint(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.8f);
        sound(flourishPoint(), SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.9f);
        sound(itemHome(), SoundEvents.ITEM_PICKUP, 0.55f, 1.45f);
        sound(itemHome(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.35f, 1.25f);

        // slivers flung both ways along the blade's line
        Vec3 blade = lateral().scale(itemSide).add(0, 0.25, 0).normalize();
        for (int i = 0; i < FLOURISH_SLIVERS; i++) {
            Sliver s = new Sliver();
            // Even and odd slivers fly in opposite directions along the blade line.
            Vec3 out = blade.scale(i % 2 == 0 ? 1 : -1).add(jitter(0.55)).normalize();
            s.pos = above(flourishPoint().add(out.scale(bodySize() * 0.25)));
            s.prev = s.pos;
            s.vel = out.scale(0.24 + rnd.nextDouble() * 0.20).add(0, 0.05, 0);
            s.axis = out;
            s.len = (float) (bodySize() * (0.45 + rnd.nextDouble() * 0.35));
            s.width = s.len * 0.14f;
            s.life = 12 + rnd.nextInt(6);
            // Slivers past MAX_SLIVERS are dropped silently.
            addSliver(s);
        }

        // a burst of motes and dark puffs off the strike point
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(above(flourishPoint().add(jitter(bodySize() * 0.3))),
                    out.scale(0.18 + rnd.nextDouble() * 0.26).add(0, 0.06, 0),
                    12 + rnd.nextInt(8), 0.06f * scale, rnd.nextInt(3) == 0 ? VIOLET_PALE : FLASH, VIOLET, 0.01f, 0.95f);
        }
        for (int i = 0; i < 7; i++) {
            puff(above(flourishPoint().add(jitter(bodySize() * 0.4))),
                    jitter(0.04).add(0, 0.03, 0), 20 + rnd.nextInt(10), 0.30f, 0.04f, SHADOW, 0.3f);
        }
    }

    private void pocket() {
        took = true;
        flush = 1.0f;
        sound(itemPocket(), SoundEvents.ITEM_PICKUP, 0.9f, 0.8f);
        sound(itemPocket(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.6f);
        sound(itemPocket(), SoundEvents.CHAIN_PLACE, 0.5f, 0.9f);
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(itemPocket().add(out.scale(userSize() * 0.25)), out.scale(0.03).add(0, 0.05, 0),
                    14 + rnd.nextInt(8), 0.05f * scale, ITEM_AMBER, VIOLET, -0.003f, 0.94f);
        }
    }

    private void addSliver(Sliver s) {
        if (slivers.size() >= MAX_SLIVERS) {
            return;
        }
        slivers.add(s);
    }

    private void advanceSlivers() {
        Iterator<Sliver> it = slivers.iterator();
        while (it.hasNext()) {
            Sliver s = it.next();
            s.prev = s.pos;
            // Gravity and drag are applied each tick, and landing pins y at 0.12 above the floor
            // without bouncing.
            s.vel = s.vel.add(0, -0.022, 0).scale(0.94);
            Vec3 next = s.pos.add(s.vel);
            s.pos = next.y < floorY + 0.12 ? new Vec3(next.x, floorY + 0.12, next.z) : next;
            // Removed once age reaches life, so the render fraction 1 - age/life stays above 0
            // while a sliver is drawn.
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02f) {
            return;
        }
        renderParcelBody(fog, cam, t);
        renderMark(fog, cam, t);
        renderLowCord(fog, cam, camLeft, camUp, t);
    }

    /**
     * The eye that watches — two dark shards above and below the item. It opens as the move starts
     * and fades out by the strike; it is not drawn while dying.
     */
    private void renderMark(VertexConsumer fog, Vec3 cam, float t) {
        // The eye is drawn only until the strike: it opens over the first 40% of eyeEnd, then
        // fades linearly up to strikeAt.
        if (t > strikeAt || dying) {
            return;
        }
        float alive = t <= eyeEnd ? clamp01(t / Math.max(1.0f, eyeEnd * 0.4f))
                : Math.max(0.0f, 1.0f - (t - eyeEnd) / Math.max(1, strikeAt - eyeEnd));
        if (alive <= 0.03f) {
            return;
        }
        Vec3 at = itemAt(t);
        float r = itemSize(t);
        if (r <= 0.02f) {
            return;
        }
        // a tall eye narrowing into a slit
        float close = clamp01(t / Math.max(1.0f, eyeEnd));
        // The lids start 1.8 item radii apart and close to 0.9, and each tip sits at 39% of the
        // lid's offset, which makes the slit.
        double open = r * (1.8 - 0.9 * close);
        double slit = open * 0.39;
        for (int lid = -1; lid <= 1; lid += 2) {
            Vec3 base = at.add(0, open * lid, 0);
            Vec3 tip = at.add(0, slit * lid, 0);
            FxGeometry.shard(fog, cam, base, tip, r * 0.22f, SHADOW, VIOLET, 0.8f * alive * fade);
        }
    }

    /** The item's dark body: a full sphere at its current size. */
    private void renderParcelBody(VertexConsumer fog, Vec3 cam, float t) {
        float s = itemSize(t);
        if (s <= 0.02f) {
            return;
        }
        Vec3 at = itemAt(t);
        FxGeometry.sphereBand(fog, cam, at, UP, s, -POLE, POLE, PARCEL_RINGS, PARCEL_SIDES, SHADOW, ITEM_SHELL, 0.92f * fade, 0.92f * fade);
    }

    /**
     * The cord from the user's low hand to the item. It pulls tight as the item comes in and fades
     * just after it arrives.
     */
    private void renderLowCord(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The cord is drawn from the strike until 3 ticks after takeEnd, fading over those final 3
        // ticks.
        if (t < strikeAt || t > takeEnd + 3) {
            return;
        }
        float k = clamp01((t - strikeAt) / Math.max(1, takeEnd - strikeAt));
        float alive = t <= takeEnd ? 1.0f : Math.max(0.0f, 1.0f - (t - takeEnd) / 3.0f);
        Vec3 from = lowHand();
        Vec3 to = itemAt(t);
        Vec3[] pts = new Vec3[CORD_POINTS];
        for (int i = 0; i < pts.length; i++) {
            // Points run evenly from the hand (u = 0) to the item (u = 1). CORD_POINTS has to be
            // at least 2, or this divides by zero.
            double u = i / (double) (pts.length - 1);
            double sag = Math.sin(u * Math.PI) * bodySize() * 0.10 * (1.0 - k);   // sag eases off as it is pulled in
            pts[i] = above(from.lerp(to, u).subtract(0, sag, 0));
        }
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (userSize() * 0.085),
                (float) (userSize() * 0.020), SHADOW, SHADOW, 0.62f * alive * fade, 0.0f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderParcelBands(buffer, cam, t);
        renderFlourish(buffer, cam, t);
        renderSlivers(buffer, cam, t);
        renderSocket(buffer, cam, t);
        renderFlush(buffer, cam, camLeft, camUp, t);
    }

    /** Two crossed amber hoops and a belt wrapped around the item. */
    private void renderParcelBands(VertexConsumer buffer, Vec3 cam, float t) {
        float s = itemSize(t);
        if (s <= 0.02f) {
            return;
        }
        Vec3 at = itemAt(t);
        float tube = s * 0.26f;
        band(buffer, cam, at, UP, s * 1.04f, tube, ITEM_AMBER, ITEM_PALE, 0.9f * fade, 0);
        band(buffer, cam, at, lateral(), s * 1.04f, tube, ITEM_AMBER, ITEM_PALE, 0.9f * fade, 0);
        // a belt around the lateral axis
        FxGeometry.sphereBand(buffer, cam, at, lateral(), s * 1.03f, -0.35f, 0.35f,
                2, 12, ITEM_AMBER, ITEM_PALE, 0.55f * fade, 0.3f * fade);
    }

    /** The held flourish of the opening, and the crossing flash of the strike. */
    private void renderFlourish(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < eyeEnd || dying) {
            return;
        }
        Vec3 at = flourishPoint();
        float swing = clamp01((t - eyeEnd) / Math.max(1, strikeAt - eyeEnd));
        // After the strike the blade stays visible only while the decaying flash does.
        float alive = t <= strikeAt ? 1.0f : Math.max(flash, 0.0f);
        if (alive <= 0.03f) {
            return;
        }
        // Yaw is taken from the horizontal travel direction, and FxGeometry.arc is handed the same
        // value so swipeFan's angles line up with it.
        float yaw = (float) (Math.atan2(-dir.x, dir.z) + Math.PI);
        // a horizontal sweep across the eye
        float from = 1.05f;
        float to = (float) (FLOURISH_FROM + -2.20 * ease(swing));
        float r = (float) Math.max(0.5, bodySize() * 0.55);
        float blade = (float) Math.max(0.3, bodySize() * 0.30);
        FxGeometry.arc(buffer, cam, impactPoint.x, at.y, impactPoint.z, yaw, from, to, r, blade, VIOLET_PALE, 0.45f * alive * fade, ARC_SEGS);
        FxGeometry.arc(buffer, cam, impactPoint.x, at.y, impactPoint.z, yaw, from, to, r, blade * 0.32f, FLASH, 0.85f * alive * fade, ARC_SEGS);
        // the strike flash — a fan where the steel crossed the eye
        if (flash > 0.04f) {
            swipeFan(buffer, cam, new Vec3(impactPoint.x, at.y, impactPoint.z), yaw, from, to, r, blade, 0.85f * flash * fade);
        }
    }

    /** A plane fan to match {@link FxGeometry#arc} so the flash sits exactly on the blade. */
    private void swipeFan(VertexConsumer buffer, Vec3 cam, Vec3 at, float yaw, float from, float to,
                          float r, float blade, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        int segs = SWIPE_PANELS;
        // The panels cover radii from 0.35r to 1.15r, fading from transparent at the inside to
        // full alpha at the outside, in one layer above and one below the blade's center height.
        double radius = r * 0.35;
        double bladeLen = r * 1.15;
        for (int leaf = -1; leaf <= 1; leaf += 2) {
            double y = at.y + blade * 0.5 * leaf;
            for (int i = 0; i < segs; i++) {
                double a0 = yaw + from + (to - from) * i / (double) segs;
                double a1 = yaw + from + (to - from) * (i + 1) / (double) segs;
                double sx0 = -Math.sin(a0), sz0 = Math.cos(a0);
                double sx1 = -Math.sin(a1), sz1 = Math.cos(a1);
                FxGeometry.quadShaded(buffer, cam,
                        at.x + sx0 * radius, y, at.z + sz0 * radius, VIOLET, 0f,
                        at.x + sx1 * radius, y, at.z + sz1 * radius, VIOLET, 0f,
                        at.x + sx1 * bladeLen, y, at.z + sz1 * bladeLen, FLASH, alpha,
                        at.x + sx0 * bladeLen, y, at.z + sz0 * bladeLen, FLASH, alpha);
            }
        }
    }

    private void renderSlivers(VertexConsumer buffer, Vec3 cam, float t) {
        if (slivers.isEmpty()) {
            return;
        }
        // This is the partial tick inside the current tick. It is clamped so interpolation never
        // extrapolates past the last step.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Sliver s : slivers) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            float left = 1.0f - (float) s.age / s.life;
            // white-to-pale-violet shards, thinning as they age
            FxGeometry.shard(buffer, cam, at.subtract(s.axis.scale(s.len * 0.3)),
                    at.add(s.axis.scale(s.len * 0.7)), s.width * left, FLASH, VIOLET_PALE, 0.8f * left * fade);
        }
    }

    /** The scar left where the item was — a violet hoop crossed by two shards. */
    private void renderSocket(VertexConsumer buffer, Vec3 cam, float t) {
        if (socketOffset == null || t < strikeAt) {
            return;
        }
        // The scar grows to full size over the 4 ticks after the strike.
        float open = clamp01((t - strikeAt) / 4.0f);
        if (open <= 0.03f) {
            return;
        }
        Vec3 at = above(targetCenter.add(socketOffset));
        float r = (float) Math.max(0.16, bodySize() * 0.15);
        Vec3 face = lateral().scale(itemSide);
        band(buffer, cam, at, face, r * open, r * 0.12f, VIOLET, VIOLET_PALE, 0.55f * open * fade, 0);
        Vec3 across = face.cross(UP);
        // This falls back to the travel direction when the face lies along UP.
        across = across.lengthSqr() < 1.0e-6 ? dir : across.normalize();
        FxGeometry.shard(buffer, cam, at.subtract(across.scale(r * open)),
                at.add(across.scale(r * open)), r * 0.07f, VIOLET, VIOLET_PALE, 0.5f * open * fade);
        FxGeometry.shard(buffer, cam, at.subtract(UP.scale(r * open)),
                at.add(UP.scale(r * open)), r * 0.07f, VIOLET, VIOLET_PALE, 0.5f * open * fade);
    }

    /** On the user: the sinking seam and the swell as the item seats home. */
    private void renderFlush(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flush <= 0.03f && sunk(t) <= 0.02f) {
            return;
        }
        AABB box = userBox();
        Vec3 mid = box.getCenter();
        // the item burying itself: a glowing seam shrinking inward
        float sink = sunk(t);
        // The seam shrinks from 0.32 of the user's size down to nothing as the item sinks, and it
        // slowly rotates with t.
        if (sink > 0.02f && sink < 1.0f) {
            float seam = (float) (userSize() * 0.32 * (1.0f - sink));
            band(buffer, cam, itemPocket(), lateral(), seam, seam * 0.18f, VIOLET, ITEM_AMBER, 0.7f * (1.0f - sink) * fade, t * 0.18);
        }
        if (flush > 0.03f) {
            // a shell around the user, swelling then relaxing
            float r = (float) (0.5 * Math.sqrt(box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize()
                    + box.getZsize() * box.getZsize())) * 1.05f + (float) (userSize() * 0.10 * (1.0f - flush));
            FxGeometry.sphereBand(buffer, cam, mid, UP, r, -POLE, POLE, PARCEL_RINGS, PARCEL_SIDES,
                    VIOLET, ITEM_AMBER, 0.14f * flush * fade, 0.28f * flush * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid,
                    (float) (userSize() * (0.45 + 1.2 * (1.0f - flush))), (float) (userSize() * 0.06), ITEM_PALE, 0.3f * flush * fade, 20);
        }
    }

    /** A torus hoop around {@code axis}, rims shaded so the band reads as volume at any tilt. */
    private static void band(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                             float radius, float tube, int colorA, int colorB, float alpha, double turn) {
        if (alpha <= 0.02f || radius <= 0.02f) {
            return;
        }
        Vec3 w = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // The reference axis changes when w is near vertical, so the cross product never
        // degenerates.
        Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();
        int segs = HOOP_SEGMENTS;
        int sides = HOOP_SIDES;
        // turn sets the starting angle, so a changing turn spins the hoop.
        Vec3 prev = center.add(u.scale(Math.cos(turn) * radius)).add(v.scale(Math.sin(turn) * radius));
        for (int i = 1; i <= segs; i++) {
            double a = turn + (Math.PI * 2 / segs) * i;
            Vec3 next = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            // Segments where |cos a| is high get full brightness on one rim, and the rest drop to
            // 60%.
            float lit = 0.6f + 0.4f * (float) Math.abs(Math.cos(a));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, sides, colorA, colorB, alpha, alpha * lit);
            prev = next;
        }
    }

    /** One splinter flung off the strike. */
    private static final class Sliver {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        float len;
        float width;
        int age;
        int life;
    }
}
