/*
 * Plays a timed ground effect around the move's user: a ring of stones rises one after another,
 * light threads reach from the stones toward the user, a flash marks the take, and then the stones
 * sink. Each tick, onTick measures the user's box and size, then calls one phase method chosen by
 * age. At age 1, wake builds the hub, hoop and stone seats that both render passes read. The tick
 * phases set the intensities hoopLit, thread, flash and lit. renderCore draws the glowing parts
 * and renderDark draws the boulders, with stone heights taken from stand.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Stone-circle effect on the ground around the caster (hub fixed on the floor, each point nailed to the surface height under it). A pale hoop lights up, stones rise one by one, light threads run from their crowns to the caster, a flash marks the take, then the stones sink.
final class NaturePowerFx extends AbstractMoveFx {

    /**
     * Colours are ARGB ints with full alpha.
     */
    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFF0F3F8, CREAM = 0xFFFFF8E4, GRIT = 0xFF8C8578, GRIT_DARK = 0xFF4E4A42, DUST = 0xFF6A5C48;
    /**
     * Phase ticks for a 44-tick effect; beat rescales them to the real duration.
     */
    private static final int NOMINAL = 44, CALL_END = 8, RISE_END = 26, TAKE = 32, SINK_END = 40;
    /**
     * THREAD_PTS is a segment count, so each thread is drawn through THREAD_PTS + 1 points.
     */
    private static final int STONES = 5, STAND_TICKS = 5, STAGGER = 3, HOOP_SEGS = 24, THREAD_PTS = 8;
    /**
     * HOOP_R, SLAB_H and LEAN are multiples of reach, so the effect grows with the user's size;
     * FLOOR_LIFT is a fixed offset in blocks that keeps ground shapes just above the surface.
     */
    private static final double HOOP_R = 1.45, SLAB_H = 0.8, LEAN = 0.18, FLOOR_LIFT = 0.04;
    /**
     * Passed to mote for the falling grit, in the two slots where the lighter motes pass 0f and
     * about 0.95f.
     */
    private static final float GRIT_FALL = 0.0028f, GRIT_DRAG = 0.93f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Phase boundaries in ticks, set once in the constructor and rising in the order callEnd,
     * riseEnd, takeTick, sinkEnd.
     */
    private final int callEnd, riseEnd, takeTick, sinkEnd, stagger, standTicks;
    /**
     * Null until wake runs at age 1, so both render passes check for null and draw nothing before
     * then.
     */
    private Vec3 hub; private Vec3[] hoop; private Vec3[] seat; private double[] seatYaw; private long[] seatSeed;
    /**
     * Marks each stone whose break burst has fired, so the burst plays once even if its tick is
     * seen again.
     */
    private final boolean[] broke = new boolean[STONES];
    /**
     * Refreshed at the start of every tick; casterBox and reach measure directly while these are
     * still unset.
     */
    private AABB casterNow; private double reachNow; private Vec3 litSeat;
    /**
     * Intensities from 0 to 1 written by the tick phases and read during rendering; taken makes
     * takeAct run only once.
     */
    private float hoopLit, thread, flash, lit; private boolean taken;

    NaturePowerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) { super(source, target, targetFallback, scale, durationTicks);
        // Phase ticks scale by duration/NOMINAL but are pushed apart so the phases never overlap.
        // With duration 44: callEnd 8, riseEnd max(8+5+12+1=26, 26) = 26, takeTick 32, sinkEnd
        // min(42, max(37, 40)) = 40. riseEnd must leave room for the last stone's staggered start
        // plus its full rise; stagger and rise length scale by duration too.
        stagger = beat(STAGGER); standTicks = beat(STAND_TICKS);
        callEnd = Math.max(3, beat(CALL_END)); riseEnd = Math.max(callEnd + standTicks + (STONES - 1) * stagger + 1, beat(RISE_END));
        takeTick = Math.max(riseEnd + 3, beat(TAKE)); sinkEnd = Math.min(duration - 2, Math.max(takeTick + STAND_TICKS, beat(SINK_END))); }
    /**
     * Example: n 8 with duration 22 gives round(8 * 22 / 44.0) = 4; with duration 10 it gives
     * round(1.82) = 2. The result is never below 1.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }
    /**
     * Smoothstep: t 0.5 gives 0.5, and t 0.25 gives 0.0625 * 2.5 = 0.156. Input is clamped first,
     * so values before or after a phase hold at 0 or 1.
     */
    private static float ease(float t) { t = clamp01(t); return t * t * (3f - 2f * t); }

    // box of the user (posed or drawn), or a fixed box around the source when there is no user
    private AABB measureCaster() {
        // A posed box takes priority over the user entity's drawn box.
        AABB p = posedUserBox(); if (p != null) return p;
        Entity c = userEntity();
        // The fallback box is 1.2 wide and runs from 1.2 below the source to 0.4 above it.
        return c != null ? drawnBox(c) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }
    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }
    /**
     * Reach is the largest edge of the box: 0.6 by 1.8 by 0.6 gives 1.8, and the fallback box
     * gives 1.6. A near-zero box falls back to 1.0.
     */
    private double measureReach() { AABB b = casterBox(); double e = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())); return e > 1.0E-3 ? e : 1.0; }
    private double reach() { return reachNow > 0.0 ? reachNow : measureReach(); }

    // every ground build re-nails the surface actually under THAT point — the hoop/circle/pebbles follow the ground near the caster
    private Vec3 floorAt(double x, double z, double nearY) { return new Vec3(x, surfaceUnder(x, z, nearY), z); }

    private void wake() {
        hub = casterGround();
        // With reach 1.8 the hoop radius is 2.61. The stones use the same radius, so they sit on
        // the hoop.
        final double r = reach() * HOOP_R;
        hoop = new Vec3[HOOP_SEGS];
        // 24 points 15 degrees apart, each placed at the surface under it. The hub height is
        // passed as the search hint.
        for (int i = 0; i < HOOP_SEGS; i++) { double a = i * (Math.PI * 2.0 / HOOP_SEGS); hoop[i] = floorAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r, hub.y); }
        seat = new Vec3[STONES]; seatYaw = new double[STONES]; seatSeed = new long[STONES];
        // A random start angle turns the stone ring differently on each cast; the five stones then
        // sit 72 degrees apart.
        double phase = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < STONES; i++) { double a = phase + i * (Math.PI * 2.0 / STONES);
            seat[i] = floorAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r, hub.y);
            // At angle 0 the yaw is atan2(-1, 0) = -π/2. The per-stone seed is passed to boulder,
            // so each stone keeps the same shape on every frame.
            seatYaw[i] = Math.atan2(-Math.cos(a), Math.sin(a)); seatSeed[i] = rnd.nextLong(); }
    }

    // height factor of a stone: staggered rise, then a sink after the take (both eased => no jump cut)
    private float stand(int i, float a) {
        // Stone i starts rising stagger ticks after stone i-1. Its break effects in answerAct fire
        // one tick later, at callEnd + i*stagger + 1.
        float rise = ease((a - (callEnd + i * stagger)) / (float) standTicks);
        // Sink runs from takeTick to sinkEnd, and the max(1) guards against a zero span. With
        // default phases, stone 2 starts rising at 14 and is full at 19; at 36 the sink is
        // ease(4/8) = 0.5, so it stands at half height.
        float sink = ease((a - takeTick) / (float) Math.max(1, sinkEnd - takeTick));
        return rise * (1f - sink);
    }
    // horizontal lean toward the caster, in the ground plane
    private Vec3 inward(int i) { Vec3 d = new Vec3(hub.x - seat[i].x, 0, hub.z - seat[i].z);
        // Falls back to +X when a seat lies on the hub, which avoids normalizing a zero vector.
        return d.lengthSqr() > 1.0E-6 ? d.normalize() : new Vec3(1, 0, 0); }
    // the stone's tip — rises from the seat and leans toward the hub
    private Vec3 crown(int i, float a) { float s = stand(i, a); double h = reach() * SLAB_H * s;
        // With reach 1.8 and full stand, the crown is 1.44 above the seat and shifted 0.26 toward
        // the hub.
        return seat[i].add(0, h, 0).add(inward(i).scale(h * LEAN)); }
    // fixed mark on the caster's body, on the side facing away from the hub toward stone i
    private Vec3 hide(int i) { AABB b = casterBox(); Vec3 c = b.getCenter(); double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        Vec3 toward = inward(i).scale(-1);
        // Uses the larger horizontal half-size, so on a box that is not square the mark can sit
        // past the narrower face.
        return new Vec3(c.x, b.minY + b.getYsize() * 0.66, c.z).add(toward.scale(half * 0.98)); }
    // sunlit thread flight: straight chord lifted by a sine arc (tracks the live crown AND the fixed face)
    private Vec3 threadAt(int i, float a, double k) { Vec3 p0 = crown(i, a), p2 = hide(i);
        Vec3 chord = p0.add(p2.subtract(p0).scale(k));
        double sag = p0.distanceTo(p2) * 0.22;
        // The lift is sin(πk), which is 0 at both ends and 1 at k 0.5. For a gap of 3, the
        // midpoint rises 0.66 above the chord.
        return chord.add(0, Math.sin(Math.PI * k) * sag, 0); }

    @Override protected void onTick() {
        // The box and reach are refreshed before any phase runs, so this tick's phase uses this
        // tick's size. flash drops by 16% each tick; after 10 ticks it is about 0.18.
        casterNow = measureCaster(); reachNow = measureReach(); flash *= 0.84f;
        if (age == 1) { wake();
            // The channel runs until two ticks before takeTick, so it ends before the flash.
            channelSelf(takeTick - 2); // channel on the user until just before the take
            sound(hub, SoundEvents.DEEPSLATE_BREAK, 0.45f, 0.55f);
            sound(hub, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 0.75f); }
        // With default phases: call runs for ages 1 to 8, answer for 9 to 26, gather for 27 to 31,
        // take at 32, and hold from 33 on.
        if (age <= callEnd) callAct();
        if (age > callEnd && age <= riseEnd) answerAct();
        if (age > riseEnd && age < takeTick) gatherAct();
        if (age >= takeTick && !taken) takeAct();
        if (age > takeTick) holdAct();
    }

    /**
     * hoopLit climbs from ease(1/8) to 1 by callEnd. Two random hoop points release a rising mote
     * each tick.
     */
    private void callAct() { hoopLit = ease(age / (float) callEnd);
        for (int i = 0; i < 2; i++) { Vec3 p = hoop[rnd.nextInt(HOOP_SEGS)];
            mote(p.add(0, FLOOR_LIFT, 0).add(jitter(reach() * 0.04)), new Vec3(0, 0.028 + rnd.nextDouble() * 0.02, 0), 10 + rnd.nextInt(6), (float) (reach() * 0.03), PALE, WHITE, 0f, 0.95f); }
        // The step plays every 7 ticks and its pitch rises 0.02 per tick: at age 7 it is 0.84.
        if (age % 7 == 0) sound(hub, SoundEvents.GRAVEL_STEP, 0.26f, 0.7f + age * 0.02f);
    }

    private void answerAct() {
        // With default phases the bursts fire at 9, 12, 15, 18 and 21, all inside the answer
        // window that ends at 26.
        for (int i = 0; i < STONES; i++) { int at = callEnd + i * stagger + 1;
            if (age == at && !broke[i]) { broke[i] = true; Vec3 s = seat[i];
                // Even stones play a dirt break and odd stones a stone place, with pitch rising by
                // index.
                if (i % 2 == 0) sound(s, SoundEvents.ROOTED_DIRT_BREAK, 0.6f, 0.55f + i * 0.04f); else sound(s, SoundEvents.STONE_PLACE, 0.55f, 0.6f + i * 0.04f);
                if (i == 0) sound(s, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.45f, 0.85f);
                traumaNear(0.04f, 16.0);
                // Eight grit motes per stone start in a ring 0.08 to 0.18 reach out and fly
                // outward and upward.
                for (int k = 0; k < 8; k++) { double a = rnd.nextDouble() * Math.PI * 2.0; Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Vec3 p = s.add(flat.scale(reach() * (0.08 + rnd.nextDouble() * 0.1))).add(0, FLOOR_LIFT, 0);
                    mote(p, flat.scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.09 + rnd.nextDouble() * 0.06, 0), 18 + rnd.nextInt(10), (float) (reach() * 0.032), GRIT, PALE, GRIT_FALL, GRIT_DRAG); }
                for (int k = 0; k < 4; k++) { double a = rnd.nextDouble() * Math.PI * 2.0; Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(s.add(flat.scale(reach() * 0.10)).add(0, FLOOR_LIFT, 0), flat.scale(0.03).add(0, 0.05, 0), 18 + rnd.nextInt(8), (float) (reach() * 0.18), 0.03f, DUST, 0.30f, 0.002f, 0.93f); }
            } }
        // Crowns only sparkle once a stone stands at least 30%, and only on even ticks.
        for (int i = 0; i < STONES; i++) { if (stand(i, age) < 0.3f) continue;
            if (age % 2 == 0) { Vec3 c = crown(i, age); mote(c.add(jitter(reach() * 0.05)), new Vec3(0, 0.02, 0).add(jitter(0.01)), 8 + rnd.nextInt(5), (float) (reach() * 0.028), CREAM, WHITE, 0f, 0.95f); } }
    }

    /**
     * Example with defaults: at age 27 thread is ease(1/6), about 0.07; it would reach 1 at
     * takeTick.
     */
    private void gatherAct() { thread = ease((age - riseEnd) / (float) Math.max(1, takeTick - riseEnd));
        if (age == riseEnd + 1) sound(casterBox().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 0.9f);
        for (int i = 0; i < STONES; i++) { if (stand(i, age) < 0.5f) continue;
            Vec3 from = crown(i, age), to = hide(i); int flight = 6;
            // The velocity is one sixth of the crown-to-mark gap, matching the life of 6 passed as
            // the next argument.
            mote(from, to.subtract(from).scale(1.0 / flight).add(0, 0.02, 0), flight, (float) (reach() * 0.034), WHITE, CREAM, 0f, 1f); }
        // With defaults this chime plays at age 26 + 3 = 29, halfway through gathering.
        if (age == riseEnd + Math.max(1, (takeTick - riseEnd) / 2)) sound(casterBox().getCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.3f, 1.5f); }

    /**
     * flash and lit jump to full here; flash then decays in onTick and lit decays in holdAct.
     */
    private void takeAct() { taken = true; flash = 1f; lit = 1f; litSeat = casterGround();
        AABB b = casterBox(); Vec3 top = new Vec3(b.getCenter().x, b.maxY, b.getCenter().z);
        sound(top, SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.3f);
        sound(top, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 1.1f);
        sound(hub, SoundEvents.GRAVEL_BREAK, 0.55f, 0.6f);
        traumaNear(0.12f, 20.0);
        for (int k = 0; k < 24; k++) { Vec3 on = onCasterBody(); Vec3 out = on.subtract(b.getCenter());
            // A point at the exact box centre has no outward direction, so it is pushed straight
            // up.
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            mote(on, out.scale(0.06 + rnd.nextDouble() * 0.08).add(0, 0.05, 0), 14 + rnd.nextInt(8), (float) (reach() * 0.036), WHITE, CREAM, 0f, 0.92f); }
        // Every seat gives off four dust puffs at the moment of the take.
        for (int i = 0; i < STONES; i++)
            for (int k = 0; k < 4; k++) { double a = rnd.nextDouble() * Math.PI * 2.0; Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(seat[i].add(flat.scale(reach() * 0.08)).add(0, FLOOR_LIFT, 0), flat.scale(0.025).add(0, 0.03, 0), 16 + rnd.nextInt(8), (float) (reach() * 0.16), 0.024f, DUST, 0.26f, 0.0018f, 0.93f); }
    }

    /**
     * Per tick, hoopLit drops by 0.06 (about 17 ticks from full), thread drops by 0.15 (about 7
     * ticks), and lit stops at 0.45 so the ground ring stays visible. litSeat follows the user's
     * ground each tick.
     */
    private void holdAct() { hoopLit = Math.max(0f, hoopLit - 0.06f); thread = Math.max(0f, thread - 0.15f); lit = Math.max(0.45f, lit - 0.03f); litSeat = casterGround();
        if (age % 2 == 0) { mote(onCasterBody(), new Vec3(0, 0.02 + rnd.nextDouble() * 0.015, 0).add(jitter(0.006)), 12 + rnd.nextInt(8), (float) (reach() * 0.028), CREAM, WHITE, 0f, 0.96f); }
        // holdAct runs on every tick after takeTick, so this sound fires at sinkEnd, 40 with
        // defaults.
        if (age == sinkEnd) sound(hub, SoundEvents.ROOTED_DIRT_PLACE, 0.4f, 0.55f);
    }

    @Override protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (fade <= 0.03f || hoop == null) return;
        drawHoop(buf, cam, L, U, pt);
        drawCrowns(buf, cam, L, U, pt);
        drawThreads(buf, cam, L, U, pt);
        if (flash > 0.03f) { AABB b = casterBox(); Vec3 top = new Vec3(b.getCenter().x, b.maxY + reach() * 0.06, b.getCenter().z);
            FxGeometry.starBurst(buf, cam, L, U, top.x, top.y, top.z, (float) (reach() * 0.34) * flash, (float) (reach() * 0.07), 6, WHITE, CREAM, 0.34f * flash * fade, pt * 0.2f);
            FxGeometry.puff(buf, cam, L, U, top.x, top.y, top.z, (float) (reach() * 0.30) * flash, WHITE, CREAM, 0.30f * flash * fade, 10);
            // The ring spreads as the flash fades: flash 1 gives 0.4 reach and flash 0 gives 1.85
            // reach, which is 0.4 plus HOOP_R.
            float ringR = (float) (reach() * (0.4 + (1f - flash) * 1.45));
            FxGeometry.ring(buf, cam, hub.x, hub.y + FLOOR_LIFT, hub.z, ringR, (float) (reach() * 0.16), PALE, 0.42f * flash * fade, 26); }
        // After the take, lit never falls below 0.45, so only fade can switch off this ring.
        if (lit > 0.03f && litSeat != null) { Vec3 g = litSeat;
            FxGeometry.ring(buf, cam, g.x, g.y + FLOOR_LIFT, g.z, (float) (reach() * 0.46), (float) (reach() * 0.10), CREAM, 0.16f * lit * fade, 20); }
    }

    private void drawHoop(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        // The 0.55 base swings by 0.15 with pt, scaled by hoopLit and fade.
        float a = hoopLit * fade * (0.55f + 0.15f * (float) Math.sin(pt * 0.25));
        if (a <= 0.03f) return; double rise = reach() * 0.05; Vec3 lift = new Vec3(0, rise, 0);
        for (int i = 0; i < HOOP_SEGS; i++) {
            // The wrapped index joins the last point to the first, which closes the hoop.
            Vec3 p0 = hoop[i].add(0, FLOOR_LIFT, 0), p1 = hoop[(i + 1) % HOOP_SEGS].add(0, FLOOR_LIFT, 0);
            // off points away from the hub at 1.4 times the lift height; a point on the hub uses
            // +X.
            Vec3 off = p0.subtract(hub); off = off.lengthSqr() < 1.0E-6 ? new Vec3(rise, 0, 0) : off.normalize().scale(rise * 1.4);
            FxGeometry.ridgeSpan(buf, cam, p0, p1, off, off, lift, lift, WHITE, PALE, a, a);
            FxGeometry.segment(buf, cam, L, U, p0.add(lift), p1.add(lift), (float) (reach() * 0.04), CREAM, a * 0.6f); }
    }

    private void drawCrowns(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        // Render passes pt where tick code passes age, so stone height comes from the same stand
        // curve.
        for (int i = 0; i < STONES; i++) { float s = stand(i, pt); if (s <= 0.03f) continue;
            Vec3 c = crown(i, pt); Vec3 foot = seat[i].add(0, FLOOR_LIFT, 0).add(inward(i).scale(reach() * 0.07));
            float a = s * fade;
            FxGeometry.segment(buf, cam, L, U, foot, c.add(inward(i).scale(reach() * 0.05)), (float) (reach() * 0.035), CREAM, 0.45f * a);
            FxGeometry.spark(buf, cam, L, U, c.x, c.y, c.z, (float) (reach() * 0.09), WHITE, CREAM, (0.4f + 0.3f * thread) * a);
            FxGeometry.ring(buf, cam, seat[i].x, seat[i].y + FLOOR_LIFT, seat[i].z, (float) (reach() * 0.16), (float) (reach() * 0.05), PALE, 0.30f * a, 12); }
    }

    private void drawThreads(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (thread <= 0.03f) return;
        // Threads are skipped for stones standing under 20%, so none attach to stones barely risen
        // or nearly sunk.
        for (int i = 0; i < STONES; i++) { float s = stand(i, pt); if (s <= 0.2f) continue;
            float a = thread * s * fade;
            Vec3[] pts = new Vec3[THREAD_PTS + 1];
            for (int k = 0; k <= THREAD_PTS; k++) pts[k] = threadAt(i, pt, k / (double) THREAD_PTS);
            FxGeometry.ribbon(buf, cam, L, U, pts, (float) (reach() * 0.035), (float) (reach() * 0.07), CREAM, WHITE, 0.45f * a, 0.75f * a);
            // The head wraps from 0 to 1 as pt grows by about 8.3. Each stone is offset by 0.2, so
            // the heads move out of step.
            double head = (pt * 0.12 + i * 0.2) % 1.0; Vec3 h = threadAt(i, pt, head);
            FxGeometry.spark(buf, cam, L, U, h.x, h.y, h.z, (float) (reach() * 0.07), WHITE, CREAM, 0.7f * a); }
    }

    @Override protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (fade <= 0.03f || seat == null) return;
        for (int i = 0; i < STONES; i++) { float s = stand(i, pt); if (s <= 0.03f) continue;
            double h = reach() * SLAB_H * s;
            // mid sits halfway between seat and crown, and boulder is given half the height, so
            // the stone spans from the seat up to the crown.
            Vec3 mid = seat[i].add(0, h * 0.5, 0).add(inward(i).scale(h * LEAN * 0.5));
            FxGeometry.boulder(buf, cam, mid, (float) (reach() * 0.11), (float) (h * 0.5), (float) (reach() * 0.06), 0.30f, seatSeed[i], seatYaw[i], GRIT, GRIT_DARK, 0.92f * fade);
            // A dark ring at each seat, fading with the stone's height.
            FxGeometry.ringDir(buf, cam, seat[i].x, seat[i].y + FLOOR_LIFT, seat[i].z, UP, (float) (reach() * 0.15), (float) (reach() * 0.06), GRIT_DARK, 0.55f * s * fade, 10); }
    }
}
