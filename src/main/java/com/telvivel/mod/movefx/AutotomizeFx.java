package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self-targeted shell effect. A lattice of rings and meridians draws in around the body
 * bottom to top, dark plates fill its cells, then the plates are cut loose ring by ring
 * from the crown down, tumble and settle on the floor. At the lean beat the lattice
 * flashes and pinches in onto the body, and skid marks trail behind it.
 *
 * Beats are authored on a 48-tick timeline and mapped onto the actual duration.
 */
final class AutotomizeFx extends AbstractSelfFx {

    private static final int PLATE = 0xFF8C99A6;       // plate face grey
    private static final int PLATE_DARK = 0xFF39414A;  // plate underside / edge
    private static final int SEAM = 0xFFFF8A2A;        // seam orange
    private static final int SEAM_HOT = 0xFFFFD9A0;    // hot seam flash
    private static final int WHITE = 0xFFFFF6E8;       // pale cream highlight

    private static final int AUTHORED = 48;            // authored timeline length in ticks
    private static final int SEAM_AUTHORED = 16;       // seam fill ends
    private static final int SHED_AUTHORED = 16;       // release begins
    private static final int LEAN_AUTHORED = 30;       // lean beat
    private static final int TRAIL_AUTHORED = 40;      // skid marks and rim flashes begin

    private static final int ROWS = 4;
    private static final int COLS = 8;
    // Shell latitudes (rad): ring chord / seams between the ROWS plate rows.
    private static final double[] ROW_EDGE = { -1.15, -0.58, 0.00, 0.56, 1.12 };
    private static final double CELL_PAD = 0.055;      // radians trimmed each side: seams
    private static final double LON_PAD = 0.1;

    private static final float PLATE_GRAVITY = 0.05f;
    private static final float PLATE_DRAG = 0.985f;
    private static final float CUT_GLOW = 8.0f;        // ticks a freshly cut plate's edges glow

    // Lattice pinch after the lean beat: shrinks onto the body over LEAN_SPAN ticks.
    private static final float LEAN_PINCH = 0.95f;
    private static final float LEAN_SPAN = 6.0f;
    private static final float CUT_HEIGHT = 1.03f;     // shell stretch before the pinch
    private static final float GHOST_GROW = 1.3f;
    private static final float GHOST_SPAN = 12.0f;
    private static final int RING_SIDES = 16;
    private static final int LON_STEPS = 6;
    private static final int MAX_LANDING_SOUNDS = 5;

    // Seam cut lines: flash for CUTLINE_LIFE ticks, drawn slightly outside the shell.
    private static final int CUTLINE_LIFE = 5;
    private static final float CUTLINE_GROW = 1.1f;

    // Skid marks behind the body, growing from trailTick up to SKID_MAX.
    private static final double SKID_GROW = 0.35;
    private static final double SKID_MAX = 3.0;
    private static final int SKID_STEPS = 8;
    private static final float SKID_THICK = 0.07f;

    // Brief outline flashes over landed plates.
    private static final int RIM_LIFE = 3;
    private static final int MAX_RIM_FLASHES = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Plate {
        int row;
        int col;
        int cutAt = -1;        // tick the seam blew (drives the edge flash)
        boolean free;
        boolean down;
        Vec3 pos, prev, vel;   // centre, previous tick's centre, velocity
        Vec3 u, v;             // plate tangent axes
        Vec3 axis;             // tumble axis
        double spin, angle, yaw; // tumble rate / free-flight angle / landed orientation
        float halfU, halfV, lift; // half extents; lift staggers settle heights (no z-fight)
    }

    private record CutLine(int row, int born) {}
    private record RimFlash(int plate, int born) {}

    private final List<Plate> plates = new ArrayList<>();
    private final List<CutLine> cutLines = new ArrayList<>();
    private final List<RimFlash> rimFlashes = new ArrayList<>();

    private Vec3 face = new Vec3(0, 0, 1);
    private float leanFlash;
    private int landingSounds;

    private final int seamEnd, shedStart, rowStep, leanTick, trailTick;

    AutotomizeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The beats are clamped in order so that seamEnd <= shedStart < leanTick < trailTick. At
        // short durations the authored beats would otherwise collapse onto each other. The lean
        // always comes at least 8 ticks after the first cut.
        seamEnd = Math.max(4, beat(SEAM_AUTHORED));
        shedStart = Math.max(seamEnd, beat(SHED_AUTHORED));
        leanTick = Math.max(shedStart + 8, beat(LEAN_AUTHORED));
        // Splits the time from the first cut to the lean, less the cut-line flash, across the four
        // rows, so the last row is cut about CUTLINE_LIFE ticks before the lean. Example:
        // shedStart 16, leanTick 30 gives (30 - 16 - 5) / 4 = 2.25, which rounds to 2. The floor
        // of 2 keeps rows from being cut on the same tick.
        rowStep = Math.max(2, Math.round((leanTick - shedStart - CUTLINE_LIFE) / (float) ROWS));
        // trailTick lands at least 2 ticks after the lean. It is also pulled back to duration - 4
        // so the skids get a few ticks to grow, but the lean floor wins when the two conflict.
        trailTick = Math.max(leanTick + 2, Math.min(Math.max(leanTick + 4, beat(TRAIL_AUTHORED)), duration - 4));

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                Plate p = new Plate();
                p.row = r;
                p.col = c;
                p.axis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5,
                        rnd.nextDouble() - 0.5).normalize();
                p.spin = (rnd.nextDouble() - 0.5) * 0.30;
                p.yaw = rnd.nextDouble() * Math.PI;
                p.lift = (float) rnd.nextDouble();
                plates.add(p);
            }
        }
    }

    /** Beats are authored on a 48-tick timeline; map them onto the actual duration. */
    private int beat(int authored) {
        // Example: with a 60-tick duration, beat(30) = round(60 * 30 / 48) = round(37.5) = 38. The
        // result is never below 1, so no beat falls on tick 0.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    // Horizontal shell radius from the body's footprint, with a floor for thin bodies.
    private float rx() {
        return (float) Math.max(0.38, Math.max(body().getXsize(), body().getZsize()) * 0.56);
    }

    private float ry() {
        return (float) (height() * 0.5);
    }

    private Vec3 shellCenter() {
        return new Vec3(center().x, feet().y + ry(), center().z);
    }

    private Vec3 surface(double lat, double lon, float growXZ, float growY) {
        Vec3 c = shellCenter();
        return c.add(Math.cos(lat) * Math.cos(lon) * rx() * growXZ,
                Math.sin(lat) * ry() * growY,
                Math.cos(lat) * Math.sin(lon) * rx() * growXZ);
    }

    // Top ring (row 3) flashes first — the shed migrates crown to root.
    private int cutTick(int row) {
        // Row 3 is cut at shedStart, row 2 at shedStart + rowStep, and so on, so row 0 goes last
        // at shedStart + 3 * rowStep.
        return shedStart + (ROWS - 1 - row) * rowStep;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    /** Seam fill progress over the opening beat: 0 = nothing drawn, 1 = full lattice. */
    private float fill(float t) {
        return clamp01(t / seamEnd);
    }

    /** Per-ring reveal, staggered bottom to top along the fill. */
    private float ringReveal(int i, float t) {
        // Ring i starts showing once fill passes i * 0.11 and is fully drawn 1/1.8 (about 0.56) of
        // the fill later. The top ring (i = 4) therefore starts at 0.44 and completes near fill 1.
        return clamp01((fill(t) - i * 0.11f) * 1.80f);
    }

    /** Longitude meridians knit in along the sweep too. */
    private float lonReveal(float t) {
        return clamp01((fill(t) - 0.40f) * 1.90f);
    }

    /** Hold the lattice at shell size until the lean, then pinch it in onto the body. */
    private float latticeGrow(float t) {
        if (t <= leanTick) return CUT_HEIGHT;
        float k = clamp01((t - leanTick) / LEAN_SPAN);
        // Smoothstep, 3k² - 2k³, eases the pinch in and out so the scale does not jump at leanTick
        // or at leanTick + LEAN_SPAN.
        float e = k * k * (3 - 2 * k);
        // Goes from CUT_HEIGHT (1.03) down to LEAN_PINCH (0.95) and then holds at 0.95.
        return CUT_HEIGHT - (CUT_HEIGHT - LEAN_PINCH) * e;
    }

    /** One continuous spin for every shell element (free plates turn at their own rate). */
    private double spin(float t) {
        // Slow idle turn, then a faster roll after the lean.
        return t * 0.02 + Math.max(0, t - leanTick) * 0.085;
    }

    /**
     * Rodrigues rotation of v about the axis by ang radians. The axis is normalised here, so
     * callers may pass one of any length.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        Vec3 k = axis.normalize();
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.scale(c).add(k.cross(v).scale(s))
                .add(k.scale(k.dot(v) * (1 - c)));
    }

    /** Corner of one shell cell (0 = lat0/lon0, 1 = lat0/lon1, 2 = lat1/lon1, 3 = lat1/lon0). */
    private Vec3 cellCorner(Plate p, int corner, float growXZ, float t) {
        double lat0 = ROW_EDGE[p.row] + CELL_PAD;
        double lat1 = ROW_EDGE[p.row + 1] - CELL_PAD;
        // The cell's longitudes are its column centre ± half. COLS = 8 gives a 45° column, so half
        // is π/8 minus LON_PAD radians.
        double half = Math.PI / COLS - LON_PAD;  // 22.5° half-width minus 0.1 rad each side for the seam gaps
        // The same spin(t) as the lattice, so attached plates stay inside their drawn cells.
        double lon = p.col * (Math.PI * 2 / COLS) + spin(t);
        double lat = corner == 0 || corner == 1 ? lat0 : lat1;
        double dl = corner == 0 || corner == 3 ? -half : half;
        return surface(lat, lon + dl, growXZ, CUT_HEIGHT);
    }

    private void release(Plate p) {
        // Corners are taken at the current tick and at the full CUT_HEIGHT grow, so a plate leaves
        // from where the un-pinched shell shows it. This also means plates cut after the lean do
        // not match the pinched lattice.
        Vec3 a = cellCorner(p, 0, CUT_HEIGHT, age);
        Vec3 b = cellCorner(p, 1, CUT_HEIGHT, age);
        Vec3 c = cellCorner(p, 2, CUT_HEIGHT, age);
        Vec3 d = cellCorner(p, 3, CUT_HEIGHT, age);
        // The centre is the average of the four corners. The plate's size and axes come from the
        // cell edges a→b (along the longitude) and a→d (along the latitude).
        p.pos = a.add(b).add(c).add(d).scale(0.25);
        p.prev = p.pos;
        Vec3 out = p.pos.subtract(shellCenter());
        // Falls back to the facing direction if the centre coincides with the shell centre, so
        // normalize never sees a zero vector.
        out = out.lengthSqr() < 1.0E-9 ? face : out.normalize();
        Vec3 acrossU = b.subtract(a);
        Vec3 acrossV = d.subtract(a);
        // The 0.06 floor keeps plates from thin rows, or from small bodies, visible.
        p.halfU = (float) Math.max(0.06, acrossU.length() * 0.5);
        p.halfV = (float) Math.max(0.06, acrossV.length() * 0.5);
        p.u = acrossU.lengthSqr() < 1.0E-9 ? UP : acrossU.normalize();
        p.v = acrossV.lengthSqr() < 1.0E-9 ? face : acrossV.normalize();
        // The outward speed grows with body size but never falls below the scale-1 speed. The
        // downward kick starts the fall right away.
        p.vel = out.scale((0.03 + rnd.nextDouble() * 0.045) * Math.max(1, size()))
                .add(0, -0.05 - rnd.nextDouble() * 0.03, 0);
        p.free = true;
        // cutAt also serves as the base tick for the edge flash in drawCutEdges.
        p.cutAt = age;
    }

    @Override
    protected void onTick() {
        // The facing is refreshed every tick so the skids and the fallbacks follow the user's
        // turning. If the entity is gone, the last facing is kept.
        updateFace();

        if (age == 1) {
            sound(center(), SoundEvents.SMITHING_TABLE_USE, 0.7f, 0.8f);
            sound(center(), SoundEvents.AXE_SCRAPE, 0.55f, 0.7f);
        }

        // --- seam fill: the lattice draws in ring by ring, motes rising off each revealed seam ---
        if (age <= seamEnd) {
            gatherSelf(0.6f);
            float k = fill(age);
            if (age % 2 == 0) sound(center(), SoundEvents.LAVA_POP, 0.26f, 1.1f + k * 0.7f);
            if (age % 5 == 0) sound(center(), SoundEvents.COPPER_BREAK, 0.28f, 1.3f + k * 0.4f);
            for (int i = 0; i < 3; i++) {
                int edge = rnd.nextInt(ROW_EDGE.length);
                // This keeps motes from appearing on a ring that is not drawn yet.
                if (ringReveal(edge, age) <= 0.02f) continue; // never glow an invisible seam
                double lon = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = surface(ROW_EDGE[edge], lon, 1.05f, CUT_HEIGHT);
                mote(at, at.subtract(shellCenter()).normalize().scale(0.04).add(0, 0.02, 0),
                        8, 0.045f * scale, SEAM_HOT, SEAM, 0.004f, 0.94f);
            }
        }

        // --- the shed: seams flash and fade, the shell opens at the crown, plates fly ---
        for (int r = ROWS - 1; r >= 0; r--) {
            if (age != cutTick(r)) continue;
            cutLines.add(new CutLine(r, age));
            braceSelf(0.9f);
            {
                double y = shellCenter().y + Math.sin((ROW_EDGE[r] + ROW_EDGE[r + 1]) * 0.5) * ry();
                Vec3 at = new Vec3(center().x, y, center().z);
                sound(at, SoundEvents.METAL_BREAK, 0.6f, 0.85f + (ROWS - 1 - r) * 0.10f);
                sound(at, SoundEvents.SHIELD_BREAK, 0.35f, 0.95f + (ROWS - 1 - r) * 0.08f);
                sound(at, SoundEvents.CHAIN_BREAK, 0.35f, 1.20f);       // tethers sever with the plates
                traumaNear(0.07f, 16);
            }
            for (Plate p : plates) {
                // The !p.free check means a plate is never released twice.
                if (p.row == r && !p.free) release(p);
            }
            for (int i = 0; i < 8; i++) { // hot chips leaping off the opened seam
                double lon = rnd.nextDouble() * Math.PI * 2;
                Vec3 e = surface((ROW_EDGE[r] + ROW_EDGE[r + 1]) * 0.5, lon, 1.06f, CUT_HEIGHT);
                mote(e, e.subtract(shellCenter()).normalize().scale(0.08 + rnd.nextDouble() * 0.06)
                                .add(0, -0.02, 0),
                        10 + rnd.nextInt(6), 0.05f * scale, SEAM_HOT, SEAM, 0.010f, 0.93f);
            }
        }

        // --- plates fall, tumble and settle on the floor ---
        double groundY = feet().y + 0.02;
        for (Plate p : plates) {
            if (!p.free || p.down) continue;
            p.prev = p.pos;
            p.pos = p.pos.add(p.vel);
            // Position is advanced before velocity (explicit Euler). Drag scales the whole
            // velocity, gravity included.
            p.vel = p.vel.add(0, -PLATE_GRAVITY, 0).scale(PLATE_DRAG);
            p.angle += p.spin;
            if (p.pos.y <= groundY) {
                // Snaps the plate onto the floor with a small random lift, between 0 and 0.02, so
                // overlapping landed plates don't z-fight.
                p.pos = new Vec3(p.pos.x, groundY + 0.01 + p.lift * 0.02, p.pos.z);
                p.down = true;
                // Caps the landing clinks. The climbing
                // pitch sets each landing apart.
                if (landingSounds < MAX_LANDING_SOUNDS) {
                    landingSounds++;
                    sound(p.pos, SoundEvents.ANVIL_PLACE, 0.32f, 1.05f + landingSounds * 0.12f);
                }
            }
        }

        // --- lean beat: the lattice flashes and motes rush inward ---
        if (age == leanTick) {
            leanFlash = 1;
            swaySelf(2, 4.0f);
            sound(center(), SoundEvents.WIND_CHARGE_BURST.value(), 0.55f, 1.85f);
            sound(center(), SoundEvents.SMITHING_TABLE_USE, 0.4f, 1.6f);
            sound(feet(), SoundEvents.IRON_DOOR_CLOSE, 0.45f, 1.55f);
            traumaNear(0.08f, 18);
            for (int i = 0; i < 16; i++) {
                double lon = rnd.nextDouble() * Math.PI * 2;
                double lat = -1 + rnd.nextDouble() * 2;
                Vec3 e = surface(lat, lon, 1.03f, CUT_HEIGHT);
                mote(e, center().subtract(e).normalize().scale(0.1 + rnd.nextDouble() * 0.05),
                        10 + rnd.nextInt(6), 0.05f * scale, WHITE, SEAM_HOT, 0.0f, 0.95f);
            }
        }

        // --- trail: outline flashes on landed plates and a soft ticking ---
        if (age >= trailTick) {
            if (rimFlashes.size() < MAX_RIM_FLASHES) {
                // A rim flash is added once per tick at most, and only while fewer than six are
                // live. Expired flashes are pruned at the end of the tick.
                int pick = pickLandedPlate();
                if (pick >= 0) rimFlashes.add(new RimFlash(pick, age));
            }
            if (age % 5 == 0) {
                sound(feet(), SoundEvents.COPPER_HIT, 0.20f, 1.90f);
                sound(feet(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.15f, 2.0f);
            }
        }

        // Pruning runs after every spawn, so each entry lives CUTLINE_LIFE + 1 (or RIM_LIFE + 1)
        // ticks of age. The renderers still cut the fade at k > 1.
        cutLines.removeIf(cl -> age - cl.born() > CUTLINE_LIFE);
        rimFlashes.removeIf(rf -> age - rf.born() > RIM_LIFE);
        // The flash decays to about 0.86^n after n ticks, so it is mostly gone within about 15
        // ticks.
        leanFlash *= 0.86f;
    }

    private int pickLandedPlate() {
        int down = 0;
        for (Plate p : plates) if (p.down) down++;
        if (down == 0) return -1;
        int want = rnd.nextInt(down);
        for (int i = 0; i < plates.size(); i++) {
            // Returns the index of the want-th landed plate. The post-decrement counts want down
            // only on landed plates.
            if (plates.get(i).down && want-- == 0) return i;
        }
        return -1;
    }

    // --- lines ---

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order here sets the layering in the buffer. The ghost goes first, under the live
        // lattice.
        drawGhostLattice(buffer, cam, camLeft, camUp, t);
        drawLattice(buffer, cam, camLeft, camUp, t);
        drawCutLines(buffer, cam, camLeft, camUp, t);
        drawCutEdges(buffer, cam, camLeft, camUp, t);
        drawSkids(buffer, cam, camLeft, camUp, t);
        drawRimFlashes(buffer, cam, camLeft, camUp, t);
    }

    private void drawLattice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float growXZ = latticeGrow(t);
        float pinch = clamp01((t - leanTick) / LEAN_SPAN);
        float heat = 0.65f + 0.35f * (float) Math.sin(t * 0.35);
        // The seams whiten either with the pinch or with the decaying lean flash, whichever is
        // stronger.
        int color = FxGeometry.lerpColor(SEAM, WHITE, Math.max(pinch, leanFlash));
        int hot = FxGeometry.lerpColor(SEAM_HOT, WHITE, pinch);

        // Pulses with the heat and brightens as the lean pinches in.
        float alpha = (0.55f + 0.30f * heat + 0.15f * pinch) * fade;
        if (alpha <= 0.02f) return;

        // Spun once, applied to rings AND meridians - draw the shell where it stands.
        double lonSpin = spin(t);
        for (int e = 0; e < ROW_EDGE.length; e++) {
            float reveal = ringReveal(e, t);
            if (reveal <= 0.02f) continue;
            // Each ring is 16 segments of π/8. Reveal sweeps them in, and the leading segment is
            // drawn hot until the ring is complete.
            int shown = Math.max(1, (int) Math.ceil(RING_SIDES * reveal));
            Vec3 prev = surface(ROW_EDGE[e], lonSpin, growXZ, CUT_HEIGHT);
            for (int i = 1; i <= shown; i++) {
                Vec3 next = surface(ROW_EDGE[e], lonSpin + i * (Math.PI / 8), growXZ, CUT_HEIGHT);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.055f * scale,
                        i == shown && reveal < 1 ? hot : color, alpha);
                prev = next;
            }
        }
        float lonShown = lonReveal(t);
        if (lonShown <= 0.02f) return;
        double low = ROW_EDGE[0];
        double span = ROW_EDGE[ROW_EDGE.length - 1] - low;
        for (int c = 0; c < COLS; c++) {
            double lon = lonSpin + c * (Math.PI * 2 / COLS);
            // each meridian knits bottom->top within the lon sweep
            int shown = Math.max(1, (int) Math.ceil(LON_STEPS * lonShown));
            Vec3 prev = surface(low, lon, growXZ, CUT_HEIGHT);
            for (int i = 1; i <= shown; i++) {
                Vec3 next = surface(low + span * i / LON_STEPS, lon, growXZ, CUT_HEIGHT);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.045f * scale, color, alpha * 0.85f);
                prev = next;
            }
            // a hot node where each meridian crosses the equator
            Vec3 node = surface(ROW_EDGE[2], lon, growXZ, CUT_HEIGHT);
            FxGeometry.spark(buffer, cam, camLeft, camUp, node.x, node.y, node.z,
                    0.030f * scale, hot, color, 0.45f * alpha);
            FxGeometry.sphereBand(buffer, cam, node, UP, 0.055f * scale, -1.2f, 1.2f, 1, 6,
                    hot, WHITE, alpha, alpha);
        }
    }

    /** An enlarged copy of the lattice that fades out over the ticks after the lean. */
    private void drawGhostLattice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ghost shows only in the first GHOST_SPAN ticks after the lean, at
        // GHOST_GROW scale.
        float k = (t - leanTick) / GHOST_SPAN;
        if (k < 0 || k > 1) return;
        float alpha = 0.5f * (1 - k) * fade;
        if (alpha <= 0.02f) return;
        double lonSpin = spin(t);
        for (double edge : ROW_EDGE) {
            Vec3 prev = surface(edge, lonSpin, GHOST_GROW, CUT_HEIGHT);
            for (int i = 1; i <= RING_SIDES; i++) {
                Vec3 next = surface(edge, lonSpin + i * (Math.PI / 8), GHOST_GROW, CUT_HEIGHT);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.050f * scale, SEAM, alpha);
                prev = next;
            }
        }
        double low = ROW_EDGE[0];
        double span = ROW_EDGE[ROW_EDGE.length - 1] - low;
        for (int c = 0; c < COLS; c++) {
            double lon = lonSpin + c * (Math.PI * 2 / COLS);
            Vec3 prev = surface(low, lon, GHOST_GROW, CUT_HEIGHT);
            for (int i = 1; i <= LON_STEPS; i++) {
                Vec3 next = surface(low + span * i / LON_STEPS, lon, GHOST_GROW, CUT_HEIGHT);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.040f * scale, SEAM, alpha * 0.8f);
                prev = next;
            }
        }
    }

    /** Blown seams: both edges of the cut row flash bright then fade out. */
    private void drawCutLines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (cutLines.isEmpty()) return;
        double lonSpin = spin(t);
        for (CutLine cl : cutLines) {
            // Uses the partial tick t, so the fade is smooth between ticks. Both rings bordering
            // the cut row flash.
            float k = (t - cl.born()) / (float) CUTLINE_LIFE;
            if (k < 0 || k > 1) continue;
            float alpha = (1 - k) * 0.85f * fade;
            for (int e = 0; e < 2; e++) {
                double lat = ROW_EDGE[cl.row() + e];
                Vec3 prev = surface(lat, lonSpin, CUTLINE_GROW, CUT_HEIGHT);
                for (int i = 1; i <= RING_SIDES; i++) {
                    Vec3 next = surface(lat, lonSpin + i * (Math.PI / 8), CUTLINE_GROW, CUT_HEIGHT);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                            0.070f * scale * (1 - 0.5f * k), SEAM_HOT, alpha);
                    prev = next;
                }
            }
        }
    }

    /** Two skid marks trailing behind the body, lengthening over time and tapering along their length. */
    private void drawSkids(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < trailTick) return;
        // Example: SKID_GROW 0.35 reaches the SKID_MAX of 3.0 about 8.6 ticks after trailTick.
        double len = Math.min(SKID_MAX, (t - trailTick) * SKID_GROW);
        if (len <= 0.05) return;
        float alpha = 0.85f * fade;
        if (alpha <= 0.02f) return;
        Vec3 back = face.scale(-1);
        // Horizontal perpendicular to the facing. The two marks sit ±0.45 * rx to either side of
        // the centre.
        Vec3 across = new Vec3(-face.z, 0, face.x);
        double y = feet().y + 0.03;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 from = new Vec3(center().x, y, center().z)
                    .add(across.scale(s * rx() * 0.45));
            Vec3 prev = from;
            for (int i = 1; i <= SKID_STEPS; i++) {
                float f = i / (float) SKID_STEPS;
                Vec3 next = from.add(back.scale(len * f));
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                        SKID_THICK * scale * (1 - 0.55f * f),
                        FxGeometry.lerpColor(WHITE, PLATE, f), alpha * (1 - 0.75f * f));
                prev = next;
            }
        }
    }

    /** Outline flash over a landed plate. */
    private void drawRimFlashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (RimFlash rf : rimFlashes) {
            float k = (t - rf.born()) / (float) RIM_LIFE;
            if (k < 0 || k > 1) continue;
            Plate p = plates.get(rf.plate());
            // A flash index stays valid because plates are never removed from the list.
            if (!p.down) continue;
            float alpha = (1 - k) * 0.9f * fade;
            Vec3[] q = freeCorners(p, t);
            for (int i = 0; i < 4; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, q[i], q[(i + 1) % 4],
                        0.045f * scale, WHITE, alpha);
            }
        }
    }

    /** Freshly cut plates glow at their edges for a few ticks. */
    private void drawCutEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Plate p : plates) {
            if (!p.free) continue;
            // Plates that have never been cut have cutAt = -1 and are
            // skipped by the free check.
            float k = (t - p.cutAt) / CUT_GLOW;
            if (k < 0 || k > 1) continue;
            float alpha = (1 - k) * 0.8f * fade;
            Vec3[] q = freeCorners(p, t);
            for (int i = 0; i < 4; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, q[i], q[(i + 1) % 4],
                        0.035f * scale, (i % 2 == 0) ? SEAM_HOT : SEAM, alpha);
            }
        }
    }

    // --- solid plates ---

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Attached plates fade in over the second half of the seam fill; free plates draw on their own.
        float cut = clamp01((fill(t) - 0.45f) * 2.0f);
        for (Plate p : plates) {
            if (!p.free) {
                if (cut <= 0.02f) continue;
                // Drawn at 1.02, just outside a body-sized shell, while release uses the
                // CUT_HEIGHT grow, so a plate shifts slightly at the moment it is cut.
                Vec3 a = cellCorner(p, 0, 1.02f, t);
                Vec3 b = cellCorner(p, 1, 1.02f, t);
                Vec3 c = cellCorner(p, 2, 1.02f, t);
                Vec3 d = cellCorner(p, 3, 1.02f, t);
                float alpha = 0.85f * cut * fade;
                FxGeometry.quadShaded(fog, cam,
                        a.x, a.y, a.z, PLATE_DARK, alpha, b.x, b.y, b.z, PLATE_DARK, alpha,
                        c.x, c.y, c.z, PLATE, alpha, d.x, d.y, d.z, PLATE, alpha);
            } else {
                drawFreePlate(fog, cam, p, t);
            }
        }
    }

    /** The spun footprint corners of a shed plate - one source for plate and edge flash. */
    private Vec3[] freeCorners(Plate p, float t) {
        Vec3 u, v;
        if (p.down) {
            // Landed plates lie flat, turned by their random yaw. The tumble angle is ignored once
            // down.
            u = new Vec3(Math.cos(p.yaw), 0, Math.sin(p.yaw));
            v = new Vec3(-Math.sin(p.yaw), 0, Math.cos(p.yaw));
        } else {
            // Extrapolates the tumble by the partial tick so the rotation renders smoothly between
            // ticks.
            double turn = p.angle + p.spin * (t - age);
            u = rotate(p.u, p.axis, turn);
            v = rotate(p.v, p.axis, turn);
        }
        Vec3 du = u.scale(p.halfU), dv = v.scale(p.halfV);
        // Interpolates the flight position from the previous tick. The fraction is clamped to
        // 0..1, and landed plates use their resting position.
        Vec3 at = !p.down && p.prev != null ? p.prev.lerp(p.pos, Math.max(0, Math.min(1, t - age))) : p.pos;
        return new Vec3[] { at.subtract(du).subtract(dv), at.add(du).subtract(dv),
                at.add(du).add(dv), at.subtract(du).add(dv) };
    }

    private void drawFreePlate(VertexConsumer fog, Vec3 cam, Plate p, float t) {
        Vec3[] q = freeCorners(p, t);
        Vec3 n = q[1].subtract(q[0]).cross(q[3].subtract(q[0]));
        // The normal is scaled to the half thickness. Degenerate corners fall back to UP.
        n = n.lengthSqr() < 1.0E-9 ? UP.scale(0.025 * scale) : n.normalize().scale(0.025 * scale);
        float alpha = 0.9f * fade;
        // Two faces offset along the normal, plus one dark edge band between them.
        for (int s = -1; s <= 1; s += 2) {
            int top = s > 0 ? PLATE : PLATE_DARK;
            int low = s > 0 ? FxGeometry.lerpColor(PLATE, WHITE, 0.15f) : PLATE_DARK;
            Vec3 a = q[0].add(n.scale(s)), b = q[1].add(n.scale(s));
            Vec3 c = q[2].add(n.scale(s)), d = q[3].add(n.scale(s));
            FxGeometry.quadShaded(fog, cam,
                    a.x, a.y, a.z, low, alpha, b.x, b.y, b.z, low, alpha,
                    c.x, c.y, c.z, top, alpha, d.x, d.y, d.z, top, alpha);
        }
        // Only the q0–q1 edge gets a band, which joins the two faces along that single side.
        Vec3 e0 = q[0].add(n), e1 = q[1].add(n), e2 = q[1].subtract(n), e3 = q[0].subtract(n);
        FxGeometry.quadFace(fog, cam, e0.x, e0.y, e0.z, e1.x, e1.y, e1.z,
                e2.x, e2.y, e2.z, e3.x, e3.y, e3.z, PLATE_DARK, alpha);
    }
}
