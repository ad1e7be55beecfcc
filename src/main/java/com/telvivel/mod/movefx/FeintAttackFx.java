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

// Feint Attack, drawn in the world.
//
//   I   roll-in  the user's road is drawn from their start toward the target
//                while a pair of guard hoops rides with them;
//   II  fold     at the road's end the user's stance becomes a hollow of dark
//                ribs, and a seam arcs from it to the target's blind quarter;
//   III blow     a wedge plunges into the target from the blind quarter, two
//                walls slam shut around it, the struck side flashes white and
//                the hollow shatters into chips;
//   IV  withdraw the road retracts back to its start.
final class FeintAttackFx extends AbstractMoveFx {

    // palette
    private static final int NIGHT = 0xFF120A1C;        // dark fill of hollow, slam, wedge and chips
    private static final int MURK = 0xFF241636;         // shaded margin of the dark fill
    private static final int VIOLET = 0xFF6E3AC8;       // rim and road colour
    private static final int VIOLET_PALE = 0xFFC7A8FF;  // bright highlight colour
    private static final int FLASH = 0xFFFFFFFF;        // struck-side whiteout
    private static final int DUST = 0xFF4A443C;         // ground dust at the blow

    // ---- timeline ----
    private static final int HIDE = 16;
    private static final int TELEPORT = 22;      // seam fully drawn
    private static final int APPEAR = 24;
    private static final int HIDE_BACK = 36;     // echo at the blind side
    private static final int APPEAR_BACK = 40;

    // ---- local beats ----
    private static final int APPROACH_END = 16;  // reach the road's end
    private static final int VANISH_TICK = 16;   // stance folds into the hollow
    private static final int BLOW_TICK = 26;     // the blow lands, flash peaks
    private static final int GHOST_END = 27;     // hollow starts fading out
    private static final int WITHDRAW_START = 40;// road starts retracting
    private static final int MOVE_END = 48;

    // ---- geometry ----
    private static final int RAIL_SEGMENTS = 12;
    private static final int RAIL_SIDES = 4;
    private static final int FOOTFALLS = 7;
    private static final int GHOST_RIBS = 8;
    private static final int HOOP_SEGMENTS = 12;
    private static final int HOOP_SIDES = 4;
    private static final double GUARD_GAP = 1.15;    // wedge base distance, x body span
    private static final double BLIND_TURN = 2.3;    // rad away from the road (~132 deg)
    private static final int SEAM_POINTS = 11;
    private static final int SLIVERS = 5;
    private static final int MAX_CHIPS = 26;
    private static final int RING_SIDES = 22;
    private static final int WALL_SIDES = 4;
    private static final double ROAD_LIFT = 0.07;    // above the pavement

    // ---- blow ----
    private static final float BLOW_POWER = 1.3F;
    private static final float BLOW_TRAUMA = 0.7F;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A fragment of the broken hollow. */
    private static final class Chip {
        Vec3 pos, prev, vel, along;
        float size;
        double spin;
        int age, life;
    }

    private final List<Chip> chips = new ArrayList<>();
    private final int side;
    private final int approachEnd, vanishAt, blowAt, ghostEnd, withdrawStart, moveEnd;
    private double floorY;

    /** Start of the road, at the user's feet. */
    private Vec3 roadFrom;
    private AABB ghostBox;            // the hollow where they folded
    private AABB ghostStance;         // their box at the road's end, fixed once
    private Vec3 blindDir;            // unit, horizontal body -> blind quarter
    private boolean vanished, struck, broken;
    private float flash;

    FeintAttackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        // Picks once, at random, the side the seam bends to and the blind quarter turns to.
        this.side = rnd.nextBoolean() ? 1 : -1;
        this.approachEnd = APPROACH_END;
        this.vanishAt = VANISH_TICK;
        this.blowAt = BLOW_TICK;
        this.ghostEnd = GHOST_END;
        this.withdrawStart = WITHDRAW_START;
        this.moveEnd = MOVE_END;
        this.roadFrom = userFeet();
    }

    // ---- pose helpers ----

    private final Entity user;

    // The user's live box, or a box around the source once the user is gone.
    private AABB userBox() {
        return user != null && !user.isRemoved() ? AbstractMoveFx.drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private Vec3 userFeet() {
        AABB b = userBox();
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    /**
     * Both spans have a floor of 0.9, so geometry scaled by them keeps a minimum size for small
     * mobs.
     */
    private double userSpan() { return Math.max(0.9, userBox().getSize()); }

    private double bodySpan() { return Math.max(0.9, targetBox.getSize()); }

    private Vec3 lateral() {
        Vec3 s = dir.cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
    }

    private Vec3 above(Vec3 p) {
        // Lifts any point below floorY + 0.06 up to that height; the horizontal position is kept.
        return p.y >= floorY + 0.06 ? p : new Vec3(p.x, floorY + 0.06, p.z);
    }

    private static float clamp01(float f) { return f < 0f ? 0f : (f > 1f ? 1f : f); }

    /**
     * Smoothstep: 0 at 0, 1 at 1, 0.5 at 0.5, with zero slope at both ends.
     */
    private static float ease(float f) { return f * f * (3.0F - 2.0F * f); }

    /** End of the road: the target's ground point, pulled back toward the
     *  road's start by about half a body span. */
    private Vec3 roadEnd() {
        Vec3 g = ground();
        Vec3 run = new Vec3(g.x - roadFrom.x, 0.0, g.z - roadFrom.z);
        // Falls back to the flat part of dir when the user starts on the target's ground point; if
        // dir is vertical this normalizes a zero vector.
        Vec3 flat = run.lengthSqr() < 1e-6 ? new Vec3(dir.x, 0.0, dir.z).normalize() : run.normalize();
        // Pulls the end back by 0.55 body spans along the road, so a 0.9-wide target gives a road
        // that stops about 0.5 blocks short of its ground point.
        return new Vec3(g.x, floorY + ROAD_LIFT, g.z).subtract(flat.scale(bodySpan() * 0.55));
    }

    private Vec3 roadPoint(double f) {
        Vec3 a = new Vec3(roadFrom.x, floorY + ROAD_LIFT, roadFrom.z);
        return a.lerp(roadEnd(), f);
    }

    /** The user's box moved to the road's end. Horizontal translation only. */
    private AABB poseAtRoadEnd() {
        // The vertical part of the shift is dropped, so the stance keeps the user's live height
        // rather than the road's lifted height.
        Vec3 shift = roadEnd().subtract(userFeet());
        return userBox().move(shift.x, 0.0, shift.z);
    }

    /** Horizontal perpendicular to the road, falling back to lateral(). */
    private Vec3 roadSide() {
        Vec3 run = roadEnd().subtract(roadFrom);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        if (flat.lengthSqr() < 1e-6) return lateral();
        Vec3 s = flat.normalize().cross(UP);
        return s.lengthSqr() < 1e-6 ? lateral() : s.normalize();
    }

    /** Progress of the head along the road: walks forward, holds, then
     *  retracts to the start once withdrawing. */
    private float roadHead(float t) {
        // approachEnd is 16 here; if it were 0, t <= 0 would return the NaN that clamp01 lets
        // through unchanged.
        if (t <= approachEnd) return clamp01(t / approachEnd);
        if (t <= withdrawStart) return 1f;
        // The retract runs over at least 2 ticks; with the defaults it takes 8 (40 to 48), and at
        // t=44 the head is at 0.5.
        return 1f - clamp01((t - withdrawStart) / Math.max(2, moveEnd - withdrawStart));
    }

    /** Horizontal unit from the target toward the quarter the blow comes from:
     *  the direction to the road's start turned by BLIND_TURN, locked once set. */
    private Vec3 blindQuarter() {
        // Once fold() stores blindDir, every later caller sees the same direction even as the
        // target moves; before that it is recomputed from the live target centre on each call.
        if (blindDir != null) return blindDir;
        Vec3 from = new Vec3(roadFrom.x - targetCenter.x, 0.0, roadFrom.z - targetCenter.z);
        // Fallbacks for a road that starts at the target's centre: first the reverse of dir, then
        // world +x, so normalize() never sees a zero vector.
        if (from.lengthSqr() < 1e-6) from = new Vec3(-dir.x, 0.0, -dir.z);
        if (from.lengthSqr() < 1e-6) from = new Vec3(1.0, 0.0, 0.0);
        from = from.normalize();
        double a = BLIND_TURN * side, c = Math.cos(a), s = Math.sin(a);
        // Rotates the flat direction toward the road's start by BLIND_TURN about the vertical
        // axis; side picks the turn's sign, so the wedge comes from the left or right of the road
        // for the whole move.
        return new Vec3(from.x * c - from.z * s, 0.0, from.x * s + from.z * c).normalize();
    }

    private Vec3 wedgeBase() {
        return above(targetCenter.add(blindQuarter().scale(bodySpan() * GUARD_GAP))
                .add(0.0, bodySpan() * 0.05, 0.0));
    }

    private Vec3 wedgeTip() {
        return above(targetCenter.add(blindQuarter().scale(bodySpan() * 0.26)));
    }

    /** Flash point on the struck side: where the wedge meets the silhouette. */
    private Vec3 blindSurface() {
        return above(targetCenter.add(blindQuarter().scale(
                targetBox.getXsize() * 0.5 + bodySpan() * 0.14)));
    }

    // ---- live tick ----

    @Override
    protected void onTick() {
        // floorY only ever drops: it follows the lowest of the start value, the ground under the
        // target and the user's feet, so effects never settle into a floor that rose later.
        floorY = Math.min(floorY, Math.min(ground().y, userBox().minY));
        // Decays the whiteout each tick: from 1.0 after the blow it falls to about 0.61 after two
        // ticks and passes 0.04 near the thirteenth, where drawFlash stops.
        flash *= 0.78f;

        if (age == 1) {
            // The road's start is taken again on the first tick, replacing the value set in the
            // constructor, so it matches where the user stands when the move begins.
            roadFrom = userFeet();
            sound(roadFrom, SoundEvents.STONE_STEP, 0.35F, 0.8F);
            sound(userBox().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3F, 0.6F);
        }

        // ---- I: roll-in ----
        if (age <= approachEnd) {
            if (age % 3 == 0) {
                sound(roadPoint(roadHead(age)), SoundEvents.STONE_STEP,
                        0.32F, 0.8F + rnd.nextFloat() * 0.25F);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 at = guardCenter().add(jitter(userSpan() * 0.22));
                mote(above(at), jitter(0.02).subtract(0.0, 0.012, 0.0),
                        10 + rnd.nextInt(5), 0.04F * scale, VIOLET, MURK, 0.002F, 0.95F);
            }
        }

        // ---- II: the fold ----
        if (age == vanishAt - 1) ghostStance = poseAtRoadEnd();
        if (!vanished && age >= vanishAt) fold();

        // ---- III: the blow ----
        if (!struck && age >= blowAt) blow();
        if (struck && age <= blowAt + 6 && age % 2 == 0) {
            mote(blindSurface().add(jitter(bodySpan() * 0.18)),
                    blindQuarter().scale(-0.06).add(jitter(0.04)),
                    9 + rnd.nextInt(5), 0.045F * scale, VIOLET_PALE, VIOLET, 0.006F, 0.94F);
        }
        if (age == HIDE_BACK) {
            sound(blindSurface(), SoundEvents.ENDERMAN_TELEPORT, 0.55F, 1.25F);
            for (int i = 0; i < 8; i++) {
                mote(blindSurface().add(jitter(bodySpan() * 0.22)), jitter(0.03).add(0, 0.02, 0),
                        9 + rnd.nextInt(5), 0.04F * scale, VIOLET, MURK, 0.003F, 0.94F);
            }
        }

        // ---- IV: the walk back ----
        if (age == withdrawStart) {
            sound(roadFrom, SoundEvents.STONE_STEP, 0.34F, 0.72F);
            sound(userBox().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.32F, 0.52F);
        }
        if (age > withdrawStart && age < moveEnd && age % 2 == 0) {
            sound(roadPoint(roadHead(age)), SoundEvents.STONE_STEP,
                    0.24F, 0.7F);
        }

        advanceChips();
    }

    /** The stance at the road's end becomes the hollow; the blind side is locked. */
    private void fold() {
        vanished = true;
        ghostBox = ghostStance != null ? ghostStance : poseAtRoadEnd();
        blindDir = blindQuarter();
        sound(ghostBox.getCenter(), SoundEvents.ENDERMAN_TELEPORT, 0.85F, 0.95F);
        sound(ghostBox.getCenter(), SoundEvents.GLASS_PLACE, 0.55F, 1.55F);
        sound(ghostBox.getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 0.62F);
        for (int i = 0; i < 12; i++) {
            Vec3 at = inBox(ghostBox);
            mote(above(at), jitter(0.05).add(0, 0.02, 0),
                    10 + rnd.nextInt(6), 0.05F * scale, VIOLET_PALE, VIOLET, 0.004F, 0.94F);
        }
        for (int i = 0; i < 6; i++) {
            puff(inBox(ghostBox), jitter(0.03), 16 + rnd.nextInt(8), 0.26F, 0.03F, MURK, 0.280F);
        }
    }

    /** The blow lands: whiteout, the hollow shatters, motes burst out the far side. */
    private void blow() {
        struck = true;
        flash = 1.0F;
        // if the user is actually standing well off the road's side, the blow
        // comes from where they are instead.
        Vec3 live = new Vec3(userBox().getCenter().x - targetCenter.x, 0.0,
                userBox().getCenter().z - targetCenter.z);
        Vec3 roadWay = new Vec3(roadFrom.x - targetCenter.x, 0.0,
                roadFrom.z - targetCenter.z);
        // Only overrides when the user is more than 0.5 blocks from the target horizontally and
        // the road's start is off the target's centre; both vectors are normalized just below.
        if (live.lengthSqr() > 0.25 && roadWay.lengthSqr() > 1e-6) {
            Vec3 l = live.normalize();
            // A dot below 0.5 means the user now stands more than 60 degrees away from the road's
            // start as seen from the target; the blow then comes from the user's live side.
            if (l.dot(roadWay.normalize()) < 0.5) blindDir = l;
        }
        // Called after blindDir may be overridden, so the chips fly along the final blow
        // direction.
        breakHollow();
        // no shove on the user.
        thrustSelf(0.0F);
        strikeTarget(BLOW_POWER, React.SNAP);
        traumaNear(BLOW_TRAUMA, 30.0);

        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.82F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F, 0.7F);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.4F, 1.9F);
        sound(impactPoint, SoundEvents.CHAIN_HIT, 0.5F, 0.7F);

        Vec3 through = blindQuarter().scale(-1.0);
        for (int i = 0; i < 26; i++) {
            Vec3 out = through.scale(0.8).add(jitter(0.75)).add(0.0, 0.2, 0.0).normalize();
            mote(above(onTargetBody()), out.scale(0.18 + rnd.nextDouble() * 0.3),
                    12 + rnd.nextInt(9), 0.06F * scale,
                    rnd.nextInt(3) == 0 ? FLASH : VIOLET_PALE, VIOLET, 0.009F, 0.95F);
        }
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(new Vec3(targetCenter.x, floorY + 0.08, targetCenter.z).add(out.scale(bodySpan() * 0.45)),
                    out.scale(0.04 + rnd.nextDouble() * 0.03).add(0.0, 0.025, 0.0),
                    20 + rnd.nextInt(10), 0.26F, 0.035F, DUST, 0.260F);
        }
    }

    /** The hollow shatters into chips, once. */
    private void breakHollow() {
        if (broken) return;
        broken = true;
        // broken is set before the null check, so a blow without a hollow never produces chips
        // later.
        if (ghostBox == null) return;
        sound(ghostBox.getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, 0.48F);
        sound(ghostBox.getCenter(), SoundEvents.GLASS_BREAK, 0.55F, 0.62F);
        Vec3 away = blindQuarter();
        // One chip per rib, eight at most, and never beyond MAX_CHIPS in the list.
        for (int i = 0; i < GHOST_RIBS && chips.size() < MAX_CHIPS; i++) {
            double a = (Math.PI * 2.0 / GHOST_RIBS) * i;
            Chip c = new Chip();
            // pos and prev start as the same vector, so the first interpolated frame has no
            // streak.
            c.pos = c.prev = above(ribBase(a).add(0.0, ghostBox.getYsize() * rnd.nextDouble(), 0.0));
            c.vel = away.scale(0.25 + rnd.nextDouble() * 0.15)
                    .add(new Vec3(Math.cos(a), 0.0, Math.sin(a)).scale(0.06))
                    .add(0.0, 0.05 + rnd.nextDouble() * 0.05, 0.0);
            c.along = UP;
            c.size = (float) (ghostBox.getYsize() * (0.12 + rnd.nextDouble() * 0.1));
            c.spin = (rnd.nextDouble() - 0.5) * 0.3;
            c.life = 18 + rnd.nextInt(10);
            chips.add(c);
        }
    }

    /** A rib position on the hollow's perimeter at the given angle, at its floor. */
    private Vec3 ribBase(double angle) {
        AABB b = ghostBox;
        double rx = b.getXsize() * 0.45, rz = b.getZsize() * 0.45;
        return new Vec3(b.getCenter().x + Math.cos(angle) * rx,
                b.minY, b.getCenter().z + Math.sin(angle) * rz);
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            // Gravity is added first, then 5% drag, so the fall speed levels out near 0.34 per
            // tick.
            c.vel = c.vel.add(0.0, -0.018, 0.0).scale(0.95);
            Vec3 next = c.pos.add(c.vel);
            // Chips slide along the floor instead of falling through it; the clamp height matches
            // above().
            c.pos = next.y < floorY + 0.06 ? new Vec3(next.x, floorY + 0.06, next.z) : next;
            double co = Math.cos(c.spin), si = Math.sin(c.spin);
            // Turns along about the z axis by spin radians each tick; normalizing stops rounding
            // from changing its length.
            c.along = new Vec3(c.along.x * co - c.along.y * si, c.along.x * si + c.along.y * co, c.along.z).normalize();
            // Chips are removed while iterating through the iterator, which avoids a
            // concurrent-modification error on the list.
            if (++c.age >= c.life) it.remove();
        }
    }

    /** Where the guard sits: just ahead of the user, resolved through
     *  orbAnchor. Used by onTick and renderCore both. */
    private Vec3 guardCenter() {
        AABB b = userBox();
        Vec3 fallback = b.getCenter().add(dir.scale(b.getXsize() * 0.55))
                .add(0.0, b.getYsize() * 0.1, 0.0);
        return above(orbAnchor(fallback));
    }

    // ---- glass ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        drawRoad(buffer, cam, t);
        drawGuard(buffer, cam, t);
        drawHollowRims(buffer, cam, t);
        drawSeam(buffer, cam, camLeft, camUp, t);
        drawSlamLip(buffer, cam, t);
        drawFlash(buffer, cam, camLeft, camUp, t);
    }

    /** The road: two rails and footfalls, riding out to the end and back. */
    private void drawRoad(VertexConsumer buffer, Vec3 cam, float t) {
        float head = roadHead(t);
        if (head <= 0.02f) return;
        float alpha = 0.50f * fade;
        Vec3 off = roadSide().scale(Math.max(0.22, userSpan() * 0.2));
        float tube = (float) Math.max(0.045, userSpan() * 0.035);
        // two parallel rails, fading toward the head.
        for (int rail = -1; rail <= 1; rail += 2) {
            Vec3 shift = off.scale(rail);
            Vec3 prev = roadPoint(0.0).add(shift);
            for (int i = 1; i <= RAIL_SEGMENTS; i++) {
                float f0 = (i - 1) / (float) RAIL_SEGMENTS, f1 = i / (float) RAIL_SEGMENTS;
                // Segments wholly past the head are skipped, and the last one is cut at head, so
                // the rails grow smoothly and do not jump a segment at a time.
                if (f0 >= head) break;
                double reach = Math.min(f1, head);
                Vec3 next = roadPoint(reach).add(shift);
                // The brightness multiplier drops from 1.0 at the start to about 0.5 at the last
                // segment.
                float lit = alpha * (0.45f + 0.55f * (1f - f0));
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, RAIL_SIDES,
                        VIOLET, VIOLET_PALE, lit, lit * 0.8f);
                prev = next;
            }
        }
        // footfalls: chevrons on the pavement pointing along the road.
        float step = (float) Math.max(0.1, userSpan() * 0.13);
        double lift = floorY + 0.08;
        for (int i = 0; i < FOOTFALLS; i++) {
            float f = (i + 0.5f) / FOOTFALLS;
            if (f > head) break;
            // A footfall starts at full strength when the head reaches it and dims as the head
            // passes; k reaches 1 once the head is about 0.29 further along.
            float k = clamp01((head - f) * 3.5f);
            float a = (0.75f - 0.45f * k) * fade;
            // Skips footfalls too faint to see, but checks the later ones too.
            if (a <= 0.03f) continue;
            Vec3 at = roadPoint(f); at = new Vec3(at.x, lift, at.z);
            Vec3 ahead = roadPoint(Math.min(1.0, f + 0.08)).subtract(at);
            ahead = new Vec3(ahead.x, 0.0, ahead.z);
            ahead = ahead.lengthSqr() < 1e-6 ? new Vec3(dir.x, 0.0, dir.z).normalize()
                    : ahead.normalize();
            Vec3 across = roadSide().scale(step * 1.6);
            Vec3 point = at.add(ahead.scale(step * 1.5));
            FxGeometry.cylinder(buffer, cam, at.subtract(across), point, step * 0.12f, step * 0.12f,
                    RAIL_SIDES, VIOLET, VIOLET_PALE, a, a * 0.85f);
            FxGeometry.cylinder(buffer, cam, at.add(across), point, step * 0.12f, step * 0.12f,
                    RAIL_SIDES, VIOLET, VIOLET_PALE, a, a * 0.85f);
        }
    }

    /** The guard: two open hoops, one either side of the user, facing along dir. */
    private void drawGuard(VertexConsumer buffer, Vec3 cam, float t) {
        // The hoops open over the first 45% of the approach, close right away once the approach
        // ends, and open again over the first half of the withdraw.
        float open = t <= approachEnd ? clamp01(t / Math.max(1f, approachEnd * 0.45f))
                : t >= withdrawStart ? clamp01((t - withdrawStart) / Math.max(2f, (moveEnd - withdrawStart) * 0.5f))
                : Math.max(0f, 1f - (t - approachEnd) / Math.max(2f, vanishAt - approachEnd));
        if (open <= 0.03f) return;
        Vec3 at = guardCenter();
        float r = (float) Math.max(0.24, userSpan() * 0.26);
        float tube = r * 0.13f;
        Vec3 across = lateral();
        for (int hand = -1; hand <= 1; hand += 2) {
            Vec3 c = at.add(across.scale(r * 1.15 * hand));
            openHoop(buffer, cam, c, dir, r, tube, VIOLET, VIOLET_PALE, 0.55f * open * fade);
        }
    }

    /** The hollow where they were: a foot ring and a cap ring, empty inside. */
    private void drawHollowRims(VertexConsumer buffer, Vec3 cam, float t) {
        if (ghostBox == null) return;
        float alive = hollowAlive(t);
        if (alive <= 0.03f) return;
        Vec3 c = ghostBox.getCenter();
        float r = (float) Math.max(0.3, ghostBox.getXsize() * 0.48);
        FxGeometry.ring(buffer, cam, c.x, ghostBox.minY + 0.05, c.z, r, r * 0.22f, VIOLET,
                0.55f * alive * fade, RING_SIDES);
        FxGeometry.ring(buffer, cam, c.x, ghostBox.maxY - 0.05, c.z, r * 0.82f, r * 0.18f, VIOLET_PALE,
                0.5f * alive * fade, RING_SIDES);
    }

    private float hollowAlive(float t) {
        if (t < vanishAt) return 0f;
        float in = clamp01((t - vanishAt) / 2f);
        // The hollow fades in over 2 ticks from vanishAt and fades out over 3 from ghostEnd, so it
        // is gone by tick 30.
        float out = 1f - clamp01((t - ghostEnd) / 3f);
        return Math.max(0f, in * out);
    }

    /** The seam: an arcing ribbon from the hollow to the wedge's base. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam,
                          org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        if (ghostBox == null || t < vanishAt || t > blowAt + 3) return;
        // The seam grows over TELEPORT - vanishAt ticks, at least 2; with the defaults, 6 ticks,
        // fully drawn at tick 22.
        float draw = clamp01((t - vanishAt) / Math.max(2f, TELEPORT - vanishAt));
        float alive = t <= blowAt ? 1f : Math.max(0f, 1f - (t - blowAt) / 3f);
        Vec3 from = new Vec3(ghostBox.getCenter().x,
                ghostBox.minY + ghostBox.getYsize() * 0.7, ghostBox.getCenter().z);
        Vec3 to = wedgeBase();
        Vec3 bend = roadSide().scale(bodySpan() * 1.5 * side);
        Vec3[] pts = new Vec3[SEAM_POINTS];
        // At least two points are kept so the ribbon always has one segment; 11 points at draw 0.5
        // gives 6.
        int shown = Math.max(2, Math.round(SEAM_POINTS * draw));
        for (int i = 0; i < SEAM_POINTS; i++) {
            double u = i / (double) (SEAM_POINTS - 1);
            Vec3 straight = from.lerp(to, u);
            // The bend is zero at both ends and largest at the middle, so the arc leaves the
            // hollow and meets the wedge base exactly.
            pts[i] = above(straight.add(bend.scale(Math.sin(u * Math.PI))));
        }
        // drop the not-yet-drawn tail so the seam grows outward.
        Vec3[] cut = new Vec3[shown];
        System.arraycopy(pts, 0, cut, 0, shown);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, cut,
                (float) (userSpan() * 0.045), (float) (userSpan() * 0.015),
                VIOLET, VIOLET_PALE, 0.42f * alive * fade, 0.0f);
    }

    /** Whiteout: a five-spoked star at the blow point, white to pale violet. */
    private void drawFlash(VertexConsumer buffer, Vec3 cam,
                           org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        if (flash <= 0.04f) return;
        Vec3 at = blindSurface();
        Vec3 axis = blindQuarter();
        Vec3 a = axis.cross(UP); a = a.lengthSqr() < 1e-6 ? lateral() : a.normalize();
        // a and b are perpendicular to the blind direction, so the star's spokes fan out across
        // the struck face.
        Vec3 b = a.cross(axis).normalize();
        float len = (float) Math.max(0.6, bodySpan() * 0.9) * flash;
        for (int i = 0; i < 5; i++) {
            // The spin offset grows with flash, so the star turns slightly as it fades.
            double ang = (Math.PI * 2.0 / 5.0) * i + flash * 0.6;
            Vec3 out = a.scale(Math.cos(ang)).add(b.scale(Math.sin(ang))).normalize();
            FxGeometry.shard(buffer, cam, at, at.add(out.scale(len * (0.8 + 0.4 * (i % 2 == 0 ? 1.0 : 0.6)))),
                    len * 0.13f, FLASH, VIOLET_PALE, 0.85f * flash * fade);
        }
    }

    // ---- fog ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        if (fade <= 0.02f) return;
        drawHollow(fog, cam, t);
        drawSlam(fog, cam, t);
        drawWedge(fog, cam, t);
        drawChips(fog, cam, t);
    }

    /** Horizontal direction along the slam walls, perpendicular to the blind
     *  direction. */
    private Vec3 slamAcross() {
        Vec3 s = blindQuarter().cross(UP);
        return s.lengthSqr() < 1e-6 ? lateral() : s.normalize();
    }

    private float slamLength() { return (float) Math.max(0.6, targetBox.getXsize() * 1.4); }

    private float slamHeight() { return (float) Math.max(0.6, targetBox.getYsize() * 0.9); }

    /**
     * Keeps the walls' foot above the floor even for a target whose centre is near the ground.
     */
    private double slamFoot() { return Math.max(floorY + 0.06, targetCenter.y - slamHeight() * 0.5); }

    /** The walls close onto the target in the two ticks after the blow. */
    private float slamClosed(float t) { return ease(clamp01((t - blowAt) / 2f)); }

    private float slamAlive(float t) { return Math.max(0f, 1f - clamp01((t - blowAt) / 8f)); }

    private void drawSlam(VertexConsumer fog, Vec3 cam, float t) {
        if (!struck) return;
        float alive = slamAlive(t);
        if (alive <= 0.03f) return;
        Vec3 axis = blindQuarter(), across = slamAcross();
        float len = slamLength(), h = slamHeight();
        // The walls start 0.85 body spans either side of the target and meet at its centre once
        // slamClosed reaches 1.
        double open = bodySpan() * 0.85 * (1.0 - slamClosed(t));
        Vec3 foot = new Vec3(targetCenter.x, slamFoot(), targetCenter.z);
        for (int face = -1; face <= 1; face += 2) {
            Vec3 c = foot.add(axis.scale(open * face));
            FxGeometry.wall(fog, cam, c.add(across.scale(-len * 0.5)),
                    c.add(across.scale(len * 0.5)), h,
                    NIGHT, MURK, 0.92f * alive * fade, 0.62f * alive * fade);
        }
    }

    /** The impact lip: bright bars along the bottom and top of the closed walls. */
    private void drawSlamLip(VertexConsumer buffer, Vec3 cam, float t) {
        if (!struck) return;
        // The lip only shows once the walls have started closing and fades with them.
        float alive = slamAlive(t) * slamClosed(t);
        if (alive <= 0.03f) return;
        Vec3 across = slamAcross();
        float len = slamLength();
        float tube = (float) Math.max(0.035, bodySpan() * 0.045);
        Vec3 low = new Vec3(targetCenter.x, slamFoot(), targetCenter.z);
        Vec3 high = low.add(0.0, slamHeight(), 0.0);
        for (Vec3 lip : new Vec3[]{low, high}) {
            FxGeometry.cylinder(buffer, cam, lip.add(across.scale(-len * 0.5)),
                    lip.add(across.scale(len * 0.5)), tube, tube, RAIL_SIDES,
                    VIOLET_PALE, FLASH, 0.9f * alive * fade, 0.9f * alive * fade);
        }
    }

    /** The hollow: ribs of darkness around its perimeter over a dark disc. */
    private void drawHollow(VertexConsumer fog, Vec3 cam, float t) {
        if (ghostBox == null) return;
        float alive = hollowAlive(t);
        if (alive <= 0.03f) return;
        double h = ghostBox.getYsize();
        float tube = (float) Math.max(0.05, ghostBox.getXsize() * 0.075);
        for (int i = 0; i < GHOST_RIBS; i++) {
            double a = (Math.PI * 2.0 / GHOST_RIBS) * i;
            Vec3 foot = above(ribBase(a));
            Vec3 crown = foot.add(0.0, h * 0.95, 0.0);
            // each rib leans in toward the hollow's centre.
            Vec3 lean = new Vec3(ghostBox.getCenter().x - foot.x, 0.0,
                    ghostBox.getCenter().z - foot.z).scale(0.35);
            FxGeometry.cylinder(fog, cam, foot, crown.add(lean),
                    tube, tube * 0.6f, RAIL_SIDES, NIGHT, MURK, 0.90f * alive * fade, 0.55f * alive * fade);
        }
        FxGeometry.disc(fog, cam, new Vec3(ghostBox.getCenter().x, floorY + 0.03, ghostBox.getCenter().z),
                UP, (float) (ghostBox.getXsize() * 0.55), 16, NIGHT, MURK, 0.80f * alive * fade, 0.25f * alive * fade);
    }

    /** The wedge: plunges from the blind side into the target. */
    private void drawWedge(VertexConsumer fog, Vec3 cam, float t) {
        if (!struck) return;
        // The wedge shrinks and fades over the 8 ticks after the blow, on the same curve as the
        // slam.
        float alive = 1f - clamp01((t - blowAt) / 8f);
        if (alive <= 0.03f) return;
        Vec3 base = wedgeBase(), tip = wedgeTip();
        // The head reaches the tip 2.5 ticks after the blow, slightly after the walls close.
        Vec3 at = base.lerp(tip, ease(clamp01((t - blowAt) / 2.5f)));
        Vec3 back = at.add(base.subtract(tip).normalize().scale(bodySpan() * 0.55));
        // the wedge head, pointed at the body.
        FxGeometry.shard(fog, cam, back, at, (float) (bodySpan() * 0.32 * alive),
                NIGHT, MURK, 0.92f * alive * fade);
        // a tapering shaft from the base to the head's back.
        FxGeometry.cylinder(fog, cam, base, back,
                (float) (bodySpan() * 0.11 * alive), (float) (bodySpan() * 0.30 * alive),
                6, NIGHT, MURK, 0.55f * alive * fade, 0.85f * alive * fade);
    }

    /** The hollow's debris: chips thrown away from the blind side, falling. */
    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        if (chips.isEmpty()) return;
        // Fraction of the current tick, used to place chips between their last two positions.
        float partial = clamp01(t - age);
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            float left = 1f - (float) c.age / c.life;
            FxGeometry.shard(fog, cam, at.subtract(c.along.scale(c.size * 0.5)),
                    at.add(c.along.scale(c.size * 0.5)),
                    c.size * 0.26f, NIGHT, MURK, 0.85f * Math.min(1f, left * 2.2f) * fade);
        }
    }

    /** An open hoop around axis: a chain of tube segments leaving a gap. */
    private static void openHoop(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                 float radius, float tube, int colorA, int colorB, float alpha) {
        if (alpha <= 0.02f || radius <= 0.02f) return;
        // A zero axis falls back to vertical; the reference vector switches to x when the axis is
        // nearly vertical, so the cross product stays nonzero.
        Vec3 w = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();
        // About 33 degrees is left out on each side of angle 0, leaving a gap of about 66 degrees
        // in the hoop.
        double from = 0.575, to = Math.PI * 2.0 - 0.575;
        Vec3 prev = center.add(u.scale(Math.cos(from) * radius)).add(v.scale(Math.sin(from) * radius));
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double a = from + (to - from) * i / HOOP_SEGMENTS;
            Vec3 next = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES,
                    colorA, colorB, alpha, alpha * 0.8f);
            prev = next;
        }
    }
}
