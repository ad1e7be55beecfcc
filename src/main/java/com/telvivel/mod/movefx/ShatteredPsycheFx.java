package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shattered Psyche. The mark is gripped while motes snap in and spinning
 * hoops close around it (SEIZE), fourteen fibonacci-sphere panes lock onto a
 * shell one by one (GLAZE), the shell squeezes shut while cracks branch
 * across every pane (PRESS), and then it BREAKS: a flash, sixty shards flung
 * outward that fall under gravity, bounce once on a hard landing and come to
 * rest on the ground, and a dark stain that slowly bleeds out.
 */
final class ShatteredPsycheFx extends AbstractMoveFx {
    // ---- palette ----
    private static final int CORE = 0xFFFFF2FF; // pale hot core
    private static final int MAGENTA = 0xFFE24BFF; // pane tint / hoops
    private static final int PINK = 0xFFFF7ED8; // light slivers
    private static final int VIOLET = 0xFF8A3BFF; // shatter mist
    private static final int DEEP = 0xFF4A1F8C; // mid-lens tint
    private static final int MATTER = 0xFF1B0B33; // stain deep
    private static final int HAZE = 0xFF241536; // soft stain / mist

    // ---- act plan (beats at the nominal 100-tick authoring length) ----
    private static final int NOMINAL = 100;
    private static final int SEIZE = 14; // grip seizes, dust snaps in
    private static final int GLAZE = 40; // shell glazes, panes lock on
    private static final int PRESS = 56; // panes crack under the squeeze
    private static final int BREAK = 58; // detonate

    private static final int CRUSH_LAG = 4; // crushSelf this many ticks before the break

    // ---- shell plan ----
    private static final int PANES = 14;
    private static final int HOOPS = 4;
    private static final int CRACKS_PER_PANE = 5;
    private static final int CRACK_JOINTS = 4;
    private static final double SHELL_OPEN = 1.05; // × span, before the squeeze
    private static final double SHELL_SHUT = 0.62; // × span, crushed shut
    private static final double PANE_SPAN = 0.62; // pane half × shell radius
    private static final int SHARDS = 60;
    private static final double SHARD_FALL = 0.034;
    private static final double SHARD_DRAG = 0.978;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- shell and shard state ----
    private static final class Pane {
        int locked; // age the pane locked onto the shell; -1 still loose
        Vec3 normal; // outward (out the shell centre)
        Vec3 roll; // random reference axis for the pane basis
        double radiusF; // × shell radius — the seat it settles into
        double spin; // held rotation, no twitch
        long seed; // its crack pattern
    }

    private static final class Shard {
        Vec3 pos, prev, vel, roll, lie;
        float len, wide;
        double floor = Double.NaN;
        int age, life;
        boolean resting;
        int tint;
    }

    private final Pane[] panes = new Pane[PANES];
    private final List<Shard> shards = new ArrayList<>();

    private final int seizeEnd;
    private final int glazeEnd;
    private final int pressEnd;
    private final int breakAt;

    private float grip, glaze, press, craze, flash, stain;
    private int chips;

    ShatteredPsycheFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each act end is floored against the previous one, so the acts keep their order and a
        // minimum width however short the duration is; at duration 50, seizeEnd is 7, glazeEnd 20
        // and pressEnd 28.
        this.seizeEnd = Math.max(2, beat(SEIZE));
        this.glazeEnd = Math.max(seizeEnd + 6, beat(GLAZE));
        this.pressEnd = Math.max(glazeEnd + 4, beat(PRESS));
        // The break is clamped to at least eight ticks before the end so the shards and stain
        // still play, but never before the press ends; on very short durations the press floor
        // wins.
        this.breakAt = Math.max(pressEnd + 1, Math.min(duration - 8, beat(BREAK)));
        buildShell();
    }

    private int beat(int ticksAt100) {
        // Scales a beat authored at 100 ticks to the real duration; at 200 ticks, beat(40) gives
        // 80. The result is never below 1.
        return Math.max(1, Math.round(ticksAt100 * duration / (float) NOMINAL));
    }

    // ---- sphere plumbing ----

    private void buildShell() {
        // A fixed seed keeps the pane layout, rolls and crack seeds the same on every run.
        Random g = new Random(4177L);
        // The golden angle in radians, about 2.4; stepping longitude by it keeps neighbouring
        // panes from lining up in columns.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < PANES; i++) {
            // The first pane sits at y = 1 and the last at y = -1, so the latitudes span pole to
            // pole; PANES must be above 1 or this divides by zero.
            double y = 1.0 - (i / (double) (PANES - 1)) * 2.0; // latitude, pole to pole
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double theta = golden * i; // longitude, irrational stride
            Pane pa = new Pane();
            pa.normal = new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring).normalize();
            Vec3 r = new Vec3(g.nextDouble() - 0.5, g.nextDouble() - 0.5, g.nextDouble() - 0.5);
            // A near-zero random vector would have no direction, so UP takes its place.
            pa.roll = r.lengthSqr() > 1.0e-6 ? r.normalize() : UP; // basis() de-aligns anyway
            pa.radiusF = 0.9 + g.nextDouble() * 0.28;
            pa.spin = (g.nextDouble() - 0.5) * 0.9;
            pa.seed = g.nextLong();
            pa.locked = -1;
            panes[i] = pa;
        }
    }

    /** Posed target box, else the static one. */
    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double span() {
        AABB b = victimShell();
        // Uses the largest box side, floored at 0.2, so a tiny or flat box still gets a visible
        // shell.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private Vec3 heart() {
        return victimShell().getCenter();
    }

    /** The shell's current radius: opens wider than the target, squeezes shut. */
    private float shellRadius() {
        double open = span() * SHELL_OPEN;
        double shut = span() * SHELL_SHUT;
        // Eased press moves the radius from open to shut; at span 2 it goes from 2.1 down to 1.24.
        return (float) (open + (shut - open) * ease(press));
    }

    private static float ease(float f) {
        float x = Math.max(0f, Math.min(1f, f));
        // Smoothstep on input clamped to 0..1: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope
        // at both ends.
        return x * x * (3f - 2f * x);
    }

    /** In-plane axes for a facet's roll. */
    private static Vec3[] basis(Vec3 normal, Vec3 roll) {
        Vec3 n = normal.lengthSqr() < 1.0e-9 ? UP : normal.normalize();
        Vec3 a = n.cross(roll);
        // If roll is parallel to the normal the cross product vanishes, so UP is tried and then
        // the X axis; at least one of them works for any unit normal.
        if (a.lengthSqr() < 1.0e-8) a = n.cross(UP);
        if (a.lengthSqr() < 1.0e-8) a = n.cross(new Vec3(1, 0, 0));
        a = a.normalize();
        Vec3 b = n.cross(a).normalize();
        return new Vec3[] { a, b };
    }

    private Vec3 paneCentre(Pane pa) {
        return heart().add(pa.normal.scale(shellRadius() * pa.radiusF));
    }

    private float paneHalf() {
        return (float) (shellRadius() * PANE_SPAN);
    }

    /** Panes lock in index order, spread evenly across the glaze act. */
    private int lockTick(int i) {
        // Pane i locks at (i+1)/PANES of the glaze span, so the last pane locks exactly at
        // glazeEnd and no pane locks on seizeEnd itself.
        return seizeEnd + Math.round((glazeEnd - seizeEnd) * ((i + 1) / (float) PANES));
    }

    // ---- act curve ----

    @Override
    protected void onTick() {
        if (age == 1) openAct();
        if (age <= seizeEnd) seizeAct();
        if (age > seizeEnd && age <= glazeEnd) glazeAct();
        if (age > glazeEnd && age <= pressEnd) pressAct();
        // Fires CRUSH_LAG ticks before the break. If breakAt is within four ticks of the start,
        // this tick is never reached.
        if (age == breakAt - CRUSH_LAG) crushSelf();
        if (age == breakAt) breakAct();
        if (age > breakAt) fallAct();
        // The flash decays every tick, so it falls below the 0.03 draw cutoff about 16 ticks after
        // the break.
        flash *= 0.8f;
        // Shards advance on every tick, including ticks before they exist, so the shards list may
        // be empty here.
        advanceShards();
    }

    private void openAct() {
        sound(heart(), SoundEvents.BEACON_ACTIVATE, 0.85f, 1.3f);
        sound(heart(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.68f);
        sound(heart(), SoundEvents.ENDER_EYE_DEATH, 0.6f, 0.72f);
        traumaNear(0.14f, 34);
    }

    private void seizeAct() {
        grip = Math.min(1f, age / (float) seizeEnd);
        pressTarget(0.3f + 0.35f * grip);
        for (int i = 0; i < 4; i++) {
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            Vec3 from = heart().add(out.scale(span() * (1.5 + rnd.nextDouble() * 0.9)));
            mote(from, out.scale(-(0.06 + rnd.nextDouble() * 0.045)), 9 + rnd.nextInt(5),
                    (float) (span() * 0.045), rnd.nextInt(3) == 0 ? CORE : PINK, MAGENTA, 0f, 0.95f);
        }
        if (age % 3 == 0) sound(heart(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 0.8f + grip * 0.55f);
    }

    private void glazeAct() {
        grip = 1f;
        glaze = Math.min(1f, (age - seizeEnd) / (float) Math.max(1, glazeEnd - seizeEnd));
        pressTarget(0.55f);
        for (int i = 0; i < PANES; i++) {
            Pane pa = panes[i];
            // Each pane locks once: locked stays at its first tick, so its sound and motes are not
            // repeated.
            if (pa.locked < 0 && age >= lockTick(i)) {
                pa.locked = age;
                Vec3 at = paneCentre(pa);
                sound(at, SoundEvents.GLASS_PLACE, 0.46f, 1f + i * 0.055f);
                for (int k = 0; k < 4; k++) { // the pane rings shut in light
                    mote(at.add(jitter(paneHalf() * 0.5)), pa.normal.scale(0.02).add(jitter(0.02)),
                            12 + rnd.nextInt(7), (float) (span() * 0.04), CORE, VIOLET, 0.004f, 0.95f);
                }
            }
        }
        if (age == seizeEnd + 1) sound(heart(), SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.35f);
        stain = Math.min(0.7f, stain + 0.025f);
    }

    private void pressAct() {
        glaze = 1f;
        press = Math.min(1f, (age - glazeEnd) / (float) Math.max(1, pressEnd - glazeEnd));
        craze = press;
        pressTarget(0.7f + 0.6f * press);
        if (age == glazeEnd + 1) {
            sound(heart(), SoundEvents.WARDEN_SONIC_CHARGE, 0.75f, 1.45f);
            sound(heart(), SoundEvents.GLASS_HIT, 0.55f, 0.7f);
        }
        if (age % 3 == 0) sound(heart(), SoundEvents.GLASS_HIT, 0.34f, 0.85f + press * 0.85f);
        for (int i = 0; i < 3; i++) { // a pane cracks: pale fracture vapor
            Pane pa = panes[rnd.nextInt(PANES)];
            Vec3 at = paneCentre(pa).add(jitter(paneHalf() * 0.6));
            mote(at, pa.normal.scale(0.03 + rnd.nextDouble() * 0.03).add(jitter(0.02)),
                    10 + rnd.nextInt(6), (float) (span() * 0.032), CORE, MAGENTA, 0.008f, 0.94f);
        }
        stain = Math.min(1f, stain + 0.035f);
    }

    private void breakAct() {
        press = 1f;
        craze = 1f;
        flash = 1f;
        stain = 1f;
        strikeTarget(1.9f, React.CRUMPLE);
        traumaNear(0.85f, 40);
        Vec3 at = heart();
        sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.6f); // the shell, bottomed out
        sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.72f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.9f);
        sound(at, SoundEvents.WARDEN_SONIC_BOOM, 0.85f, 1.25f);
        float r = shellRadius();
        for (int i = 0; i < SHARDS; i++) {
            // Sixty shards over 14 panes: each pane seeds four or five shards, scattered over 1.6
            // of its half width.
            Pane pa = panes[i % PANES];
            Vec3[] b = basis(pa.normal, pa.roll);
            double du = (rnd.nextDouble() - 0.5) * paneHalf() * 1.6;
            double dv = (rnd.nextDouble() - 0.5) * paneHalf() * 1.6;
            Vec3 from = paneCentre(pa).add(b[0].scale(du)).add(b[1].scale(dv));
            Vec3 out = from.subtract(at);
            // A shard starting at the heart has no outward direction of its own, so it uses its
            // pane normal.
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : pa.normal;
            Shard sh = new Shard();
            sh.pos = from;
            sh.prev = from;
            sh.vel = out.scale(0.16 + rnd.nextDouble() * 0.20).add(0, 0.045 + rnd.nextDouble() * 0.07, 0);
            sh.len = (float) (r * (0.16 + rnd.nextDouble() * 0.20));
            sh.wide = (float) (r * (0.03 + rnd.nextDouble() * 0.035));
            sh.roll = pa.roll;
            sh.life = 56 + rnd.nextInt(30);
            sh.tint = (i % 3 == 0) ? PINK : MAGENTA;
            shards.add(sh);
        }
        for (int i = 0; i < 22; i++) { // pale + violet fracture motes
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : UP;
            mote(at.add(out.scale(r * 0.5)), out.scale(0.11 + rnd.nextDouble() * 0.14).add(0, 0.04, 0),
                    18 + rnd.nextInt(14), (float) (span() * 0.05), CORE, VIOLET, 0.018f, 0.95f);
        }
        for (int i = 0; i < 7; i++) { // the first mist of the stain
            Vec3 out = jitter(1.0);
            puff(at.add(jitter(r * 0.6)), out.scale(0.045).add(0, 0.025, 0),
                    26 + rnd.nextInt(14), (float) (span() * 0.30), 0.040f, HAZE, 0.24f, 0.0014f, 0.94f);
        }
    }

    private void fallAct() {
        // After the break the stain fades by 0.022 per tick, so from 1 it drops below the 0.03
        // cutoff in about 45 ticks; after that, flakes and chimes stop.
        stain = Math.max(0f, stain - 0.022f); // the stain bleeds out
        if (stain <= 0.03f) return;
        if (rnd.nextInt(2) == 0) { // residual glaze flakes off the form
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)), 20 + rnd.nextInt(12),
                    (float) (span() * 0.034), PINK, VIOLET, 0.012f, 0.96f);
        }
        if (age % 9 == 0) sound(groundAt(targetCenter.x, targetCenter.z), SoundEvents.AMETHYST_BLOCK_CHIME,
                0.22f * stain, 1.3f + rnd.nextFloat() * 0.4f);
    }

    /** Steps the shards: gravity, drag, a bounce on hard landings, then rest. */
    private void advanceShards() {
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard sh = it.next();
            // prev is always taken before the move so drawShards can interpolate, even for resting
            // shards.
            sh.prev = sh.pos;
            if (!sh.resting) {
                sh.vel = sh.vel.add(0, -SHARD_FALL, 0).scale(SHARD_DRAG);
                Vec3 next = sh.pos.add(sh.vel);
                if (sh.vel.y < 0) {
                    // The floor is looked up once per fall; NaN marks it as not yet known, and a
                    // bounce resets it to NaN.
                    if (Double.isNaN(sh.floor)) {
                        double f = surfaceUnder(next.x, next.z, next.y);
                        // If no surface lies below the next point, the floor becomes negative
                        // infinity so the shard never lands.
                        sh.floor = f < next.y ? f : Double.NEGATIVE_INFINITY; // nothing below: falls on
                    }
                    double rest = sh.floor + sh.wide; // wedge-thickness above the face
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only falls faster than 0.11 per tick bounce. The bounce keeps 22% of the
                        // vertical speed, which is below that threshold, so the next landing
                        // always comes to rest.
                        if (sh.vel.y < -0.11) { // hard landings bounce instead of laying flat
                            sh.vel = new Vec3(sh.vel.x * 0.45, -sh.vel.y * 0.22, sh.vel.z * 0.45);
                            sh.floor = Double.NaN;
                        } else {
                            sh.resting = true;
                            sh.lie = flatten(sh.vel, sh.roll);
                            sh.vel = Vec3.ZERO;
                            chip(next);
                        }
                    }
                }
                sh.pos = next;
            }
            // Shards age and expire whether or not they are resting, so shards at rest still
            // disappear after their life of 56 to 85 ticks.
            if (++sh.age >= sh.life) it.remove();
        }
    }

    private static Vec3 flatten(Vec3 vel, Vec3 roll) {
        Vec3 h = new Vec3(vel.x, 0, vel.z);
        // A straight-down landing has no horizontal heading, so the roll axis sets it instead, and
        // the X axis if that is vertical too.
        if (h.lengthSqr() < 1.0e-6) h = new Vec3(roll.x, 0, roll.z); // came down dead vertical
        return h.lengthSqr() > 1.0e-6 ? h.normalize() : new Vec3(1, 0, 0);
    }

    private void chip(Vec3 at) {
        // At most seven landing chips make a sound over the whole effect; later landings are
        // silent.
        if (chips < 7) {
            chips++;
            sound(at, SoundEvents.GLASS_HIT, 0.24f, 1.4f + rnd.nextFloat() * 0.45f);
        }
    }

    // ---- render: shell, panes, shards ----

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (fade <= 0.03f) return;
        drawHoops(buf, cam, age);
        drawPanes(buf, cam, left, up, age);
        drawBreak(buf, cam, left, up, age);
        drawShards(buf, cam, age);
    }

    /** The squeeze-hoop rings shutting the sphere. */
    private void drawHoops(VertexConsumer buf, Vec3 cam, float age) {
        // The hoops hide once the break arrives, along with the panes.
        if (grip <= 0.02f || age >= breakAt) return;
        Vec3 c = heart();
        float r = shellRadius() * (1.45f - 0.35f * ease(grip)); // rings tighten onto the shell
        float a = fade * (0.55f + 0.35f * grip) * (1f - 0.5f * glaze);
        for (int h = 0; h < HOOPS; h++) {
            double lat = Math.PI * h / HOOPS;
            Vec3 axis = new Vec3(Math.cos(lat), (h % 2 == 0) ? 0.35 : -0.35, Math.sin(lat)).normalize();
            double spin = age * (0.06 + 0.02 * h) * ((h % 2 == 0) ? 1 : -1);
            FxGeometry.ringArcDir(buf, cam, c.x, c.y, c.z, axis, r, r * 0.055f,
                    spin, spin + Math.PI * 1.55, MAGENTA, 0.7f * a, 28);
            FxGeometry.ringArcDir(buf, cam, c.x, c.y, c.z, axis, r * 1.04f, r * 0.022f,
                    spin + 0.3, spin + Math.PI * 1.2, CORE, 0.5f * a, 24); // hot seam
        }
    }

    /** A surviving pane: a translucent tinted quad + a cage rim + its cracks. */
    private void drawPanes(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (age >= breakAt) return;
        float half = paneHalf();
        for (Pane pa : panes) {
            if (pa.locked < 0) continue;
            // A pane locked on this tick gets zero weight and is skipped, then swells to full size
            // over four ticks.
            float settleK = Math.min(1f, (age - pa.locked) / 4f); // just locked: swells on
            if (settleK <= 0f) continue;
            Vec3 c = paneCentre(pa);
            Vec3[] b = basis(pa.normal, pa.roll);
            double roll = pa.spin + age * 0.012 * pa.spin; // held — no twitch
            Vec3 u = b[0].scale(Math.cos(roll)).add(b[1].scale(Math.sin(roll)));
            Vec3 v = b[0].scale(-Math.sin(roll)).add(b[1].scale(Math.cos(roll)));
            float hw = half * (0.55f + 0.45f * settleK);
            float alpha = fade * (0.26f + 0.24f * press) * settleK;
            Vec3 v0 = c.add(u.scale(hw)).add(v.scale(hw));
            Vec3 v1 = c.add(u.scale(-hw)).add(v.scale(hw));
            Vec3 v2 = c.add(u.scale(-hw)).add(v.scale(-hw));
            Vec3 v3 = c.add(u.scale(hw)).add(v.scale(-hw));
            FxGeometry.quadShaded(buf, cam,
                    v0.x, v0.y, v0.z, PINK, alpha * 0.75f,
                    v1.x, v1.y, v1.z, MAGENTA, alpha,
                    v2.x, v2.y, v2.z, DEEP, alpha * 1f,
                    v3.x, v3.y, v3.z, MAGENTA, alpha * 0.75f);
            float rim = fade * (0.45f + 0.4f * press) * settleK;
            edge(buf, cam, left, up, v0, v1, hw, rim); // the cage edges
            edge(buf, cam, left, up, v1, v2, hw, rim);
            edge(buf, cam, left, up, v2, v3, hw, rim);
            edge(buf, cam, left, up, v3, v0, hw, rim);
            if (craze > 0.05f) drawCracks(buf, cam, left, up, pa, c, u, v, hw);
        }
    }

    private void edge(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 a, Vec3 b, float hw, float alpha) {
        FxGeometry.segment(buf, cam, left, up, a, b, hw * 0.10f, CORE, alpha);
    }

    /** Deterministic branching crack polylines on one pane (PRESS act onward). */
    private void drawCracks(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up,
            Pane pa, Vec3 c, Vec3 u, Vec3 v, float hw) {
        // Re-seeding from the pane's seed every frame redraws the same crack paths; only their
        // length grows, through craze.
        Random r = new Random(pa.seed);
        float run = ease(craze);
        for (int k = 0; k < CRACKS_PER_PANE; k++) {
            double a0 = r.nextDouble() * Math.PI * 2;
            double reach = (0.45 + r.nextDouble() * 0.75) * hw * run;
            Vec3 from = c.add(u.scale((r.nextDouble() - 0.5) * hw * 0.4))
                    .add(v.scale((r.nextDouble() - 0.5) * hw * 0.4));
            Vec3 prev = from;
            for (int j = 1; j <= CRACK_JOINTS; j++) {
                double ang = a0 + (r.nextDouble() - 0.5) * 1.1;
                double step = reach / CRACK_JOINTS;
                Vec3 nxt = prev.add(u.scale(Math.cos(ang) * step)).add(v.scale(Math.sin(ang) * step));
                FxGeometry.segment(buf, cam, left, up, prev, nxt, hw * 0.07f, CORE, 0.75f * run * fade);
                prev = nxt;
            }
        }
    }

    /** The detonation: shockwave band + camera rings + a CORE-bright pop. */
    private void drawBreak(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (flash <= 0.03f) return;
        Vec3 c = heart();
        float r = shellRadius();
        // `since` is zero until the break, so the rings start at the shell and grow with the
        // partial-tick age.
        float since = Math.max(0f, age - breakAt);
        // the shockwave sphere blasting outward
        FxGeometry.sphereBand(buf, cam, c, UP, r * (1f + since * 0.16f),
                -1.57f, 1.57f, 3, 18, CORE, PINK, 0.42f * flash * fade, 0.2f * flash * fade);
        // two flat camera rings for the read
        MoveFxDraw.camRing(buf, cam, left, up, c, r * (1.1f + since * 0.52f), r * 0.1f, CORE, 0.8f * flash * fade, 30);
        MoveFxDraw.camRing(buf, cam, left, up, c, r * (0.8f + since * 0.34f), r * 0.2f, MAGENTA, 0.5f * flash * fade, 26);
        // the released body: a bright spreading pop
        FxGeometry.disc(buf, cam, c, dir, r * (1.2f + since * 0.6f), 22,
                CORE, VIOLET, 0.3f * flash * fade, 0f);
    }

    /** The shard host — every live sliver, interpolated light slivers. */
    private void drawShards(VertexConsumer buf, Vec3 cam, float age) {
        if (shards.isEmpty()) return;
        // The render age's fraction past the current tick gives the interpolation weight, clamped
        // to 0..1.
        float partial = Math.max(0f, Math.min(1f, age - this.age));
        for (Shard sh : shards) {
            // The remaining life fraction; the alpha stays at full until about 58% of the life has
            // passed, then fades to zero.
            float left = 1f - sh.age / (float) sh.life;
            Vec3 at = sh.prev.lerp(sh.pos, partial);
            Vec3 heading = sh.resting ? sh.lie
                    : (sh.vel.lengthSqr() > 1.0e-6 ? sh.vel.normalize() : UP);
            Vec3 tip = at.add(heading.scale(sh.resting ? sh.len * 0.85 : sh.len));
            FxGeometry.shard(buf, cam, at, tip, sh.wide, sh.roll,
                    sh.resting ? VIOLET : sh.tint, CORE, Math.min(1f, left * 2.4f) * 0.7f * fade);
        }
    }

    // ---- render: stain ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (fade <= 0.03f || stain <= 0.03f) return;
        Vec3 c = heart();
        // The stained shell is only drawn until the break; after it, only the ground pool stays,
        // and it shrinks as the stain bleeds out.
        if (age < breakAt) {
            // the tinted glass gone grey: a translucent stained shell
            FxGeometry.sphereBand(fog, cam, c, UP, shellRadius() * 0.94f,
                    -1.57f, 1.57f, 3, 16, MATTER, HAZE, 0.38f * stain * fade, 0.22f * stain * fade);
        }
        // the stain pooled on the ground under the target
        Vec3 under = groundAt(targetCenter.x, targetCenter.z);
        FxGeometry.disc(fog, cam, under.add(0, 0.03, 0), UP, (float) (span() * (0.6 + 0.5 * stain)), 18,
                HAZE, MATTER, 0.30f * stain * fade, 0f);
    }
}
