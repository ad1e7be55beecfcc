/*
 * Drives a timed sound-and-visual effect for a heavy melee move. Eighteen plates seat onto an
 * ellipsoid shell around the user, then the shell creeps forward leaving ground cracks and strikes
 * the target. Afterwards the plates release in reverse seating order, and the six that seated last
 * fall away as debris. The constructor rescales nominal 52-tick act boundaries to the real
 * duration and builds a fixed plate layout. onTick advances the acts by age and sets the flags,
 * timestamps and decaying levels (shell, sheen, panel, slamTick, slamFwd) that the two render
 * passes read. renderDark also steps the debris physics once per tick before drawing.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Heavy Slam: plates gather and lock into a shell around the user, the
 * shell charges forward leaving ground cracks, then slams into the target
 * with a panel burst and grooves. Afterwards the plates unlock one by one
 * in reverse order and the last few fall to the ground as debris.
 */
final class HeavySlamFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF2F8FF, SPARK = 0xFFDCEBFF;
    private static final int STEEL = 0xFFC9D4DC, IRON = 0xFF7E8A92;
    private static final int STEEL_DARK = 0xFF4A535A, CRACK = 0xFF23282B;
    private static final int GRIT = 0xFF5A5F63;

    /**
     * Act boundaries are written on a 52-tick timeline and converted by beat(). PLATES must match
     * the three belts of six built in buildShell.
     */
    private static final int NOMINAL = 52, LOCK_END = 16, CHARGE_END = 28,
            SLAM_END = 38, PLATES = 18;
    private static final float OPEN_OFFSET = 0.55f, PLATE_THICK = 0.09f, SHELL_SWELL = 1.16f;
    private static final int SHEEN_TICKS = 6, SHEEN_SEGMENTS = 20,
            FOOT_PERIOD = 3, CRACK_ARMS = 5, MAX_CRACKS = 8, BOW_PANELS = 6,
            PANEL_BAYS = 8, PANEL_TICKS = 9, PRINT_BARS = 12, PRINT_TICKS = 8,
            SHOVE_TICKS = 7, PRESS_TICKS = 5, UNLOCK_LEAD = 3, PLATES_SHED = 6;
    private static final float PANEL_WIDTH = 2.4f, PANEL_HEIGHT = 1.35f;

    /** One plate: a patch of the shell, home position by yaw/pitch. */
    private static final class Plate {
        double yaw, pitch;            // home position on the shell
        double halfW, halfH;          // plate size (fraction of span)
        int lockTick;                 // beat the plate seats
        /**
         * Stays 0 until unlockAct assigns every plate a release tick; plateOpen treats 0 as not
         * yet released.
         */
        int unlockTick;               // beat the plate releases
        boolean sheds;                // last of the set — falls as debris
        /**
         * fallPrev holds the previous step's position so drawPlates can interpolate between ticks.
         */
        Vec3 fallPos, fallPrev, fallVel; // debris flight
        double fallYaw, fallSpin;
        boolean grounded;
    }

    /**
     * A ground crack point. The seed lets drawCracks regenerate the same arm angles and lengths on
     * every frame.
     */
    private static final class CrackStar {
        Vec3 at; int born; long seed;
    }

    private final Entity user;
    private final List<Plate> plates = new ArrayList<>();
    private final List<CrackStar> cracks = new ArrayList<>();
    /**
     * Ground height taken once from the bottom of the target box at construction. Cracks, grooves,
     * the bow wave and debris landing all use it.
     */
    private final double fieldY;

    /**
     * Real-tick act boundaries, with at least six ticks between consecutive acts.
     */
    private final int lockEnd, chargeEnd, slamEnd;

    private float shell;              // 0→1 plates locked home
    private float sheen;              // shell-seated sheen ride
    private float panel;              // panel bloom
    /**
     * Last age at which debris was stepped, so renderDark advances the physics at most once per
     * tick however many frames it draws.
     */
    private int lastAdvanced = -1;
    private boolean opened, charging, slammed, unlocking;
    /**
     * seated is the highest count of seated plates seen so far, so the seat sound fires once per
     * increase. slamTick stays -1 until the slam.
     */
    private int slamTick = -1, seated;
    private Vec3 slamAt, slamGround;
    /**
     * Defaults to +X so the render code has a direction before the slam records the real one.
     */
    private Vec3 slamFwd = new Vec3(1, 0, 0);

    HeavySlamFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.lockEnd = beat(LOCK_END);
        this.chargeEnd = Math.max(lockEnd + 6, beat(CHARGE_END));
        // Example with duration 26: lockEnd = beat(16) = 8. chargeEnd = max(14, beat(28) = 14) =
        // 14. slamEnd = max(20, min(20, beat(38) = 19)) = 20, so the six-tick gap wins over the
        // nominal value.
        this.slamEnd = Math.max(chargeEnd + 6, Math.min(duration - 6, beat(SLAM_END)));
        buildShell();
    }

    /**
     * Scales a nominal tick by duration/52 in float, rounds it, and floors the result at 1. With
     * duration 104, beat(16) = 32; with duration 2, beat(16) = round(0.615) = 1.
     */
    private int beat(int nominal52) {
        return Math.max(1, Math.round(nominal52 * duration / (float) NOMINAL));
    }

    private void buildShell() {
        Random r = new Random(1370193425L); // fixed shell layout
        int perBelt = 6;
        for (int belt = 0; belt < 3; belt++) {
            // The belts sit at pitches -0.75, 0 and 0.75 radians. The pitch jitter below adds at
            // most ±0.06.
            double pitch = -0.75 + belt * 0.75;        // low / mid / high
            for (int i = 0; i < perBelt; i++) {
                Plate p = new Plate();
                // idx runs from 0 to 17 and sets the lock timing: lockTick = 1 + round(idx·max(1,
                // lockEnd-2)/17). With lockEnd 32, plate 0 seats at tick 1 and plate 17 at tick
                // 31.
                int idx = belt * perBelt + i;
                // Plates in a belt are 60° apart, and each belt is rotated a further 0.35 rad from
                // the one below.
                p.yaw = (Math.PI * 2 / perBelt) * i + belt * 0.35; // staggered belts
                p.pitch = pitch + (r.nextDouble() - 0.5) * 0.12;
                p.halfW = 0.48 + r.nextDouble() * 0.06;
                p.halfH = 0.30 + r.nextDouble() * 0.04;
                // Plates lock one after another in index order across the lock act.
                p.lockTick = 1 + Math.round(idx * Math.max(1, lockEnd - 2) / (float) (PLATES - 1));
                // Indices 12–17 shed, which is exactly the high belt.
                p.sheds = idx >= PLATES - PLATES_SHED;
                plates.add(p);
            }
        }
    }

    private AABB body() {
        // Uses the user's drawn box while the user exists. Otherwise it uses a 1.2-wide box around
        // source that reaches 1.2 below it and 0.4 above.
        return (user != null && !user.isRemoved())
                ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double span() {
        // Floored at 0.9 and recomputed on each call, so plate and effect sizes follow the current
        // body box.
        return Math.max(0.9, body().getSize()); // size yardstick for plates and effects
    }

    private Vec3 fwdFlat() {
        // Flattens the inherited aim direction onto the ground plane. A nearly vertical direction
        // falls back to +X, so normalize never sees a zero vector.
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Ellipsoid surface point of a box at (yaw, pitch), scaled outward. */
    private Vec3 shellPoint(Vec3 centre, AABB box, double yaw, double pitch, double swell) {
        // Half extents are floored at 0.35 before swelling. For a box 0.6 wide and 1.8 tall at
        // swell 1.16: hx = 0.35·1.16 = 0.406 and hy = 0.9·1.16 = 1.044. Pitch ±π/2 gives the top
        // and bottom poles.
        double hx = Math.max(0.35, box.getXsize() * 0.5) * swell;
        double hy = Math.max(0.35, box.getYsize() * 0.5) * swell;
        double hz = Math.max(0.35, box.getZsize() * 0.5) * swell;
        return centre.add(
                Math.cos(pitch) * Math.cos(yaw) * hx,
                Math.sin(pitch) * hy,
                Math.cos(pitch) * Math.sin(yaw) * hz);
    }

    /**
     * Openness feeds plateCentre's swell (1.16 + open·0.55). Before its lockTick a plate sits
     * fully out at 1. It then eases to flush over two ticks, e.g. one tick after seating k = 0.5
     * gives 0.75. After release it grows 0.12 per tick up to 1.4, which it reaches after about
     * 11.7 ticks.
     */
    private float plateOpen(Plate p, float t) {
        if (t < p.lockTick) return 1f;                  // gathering → seat
        if (p.unlockTick > 0 && t >= p.unlockTick)      // release
            return Math.min(1.4f, (t - p.unlockTick) * 0.12f); // slow fall open
        float k = Math.min(1f, (t - p.lockTick) / 2f);
        return 1f - k * k;                               // settled: flush on shell
    }

    /** Tangent frame perpendicular to the outward normal. */
    private static Vec3[] faceFrame(Vec3 n) {
        // The reference axis switches to X when n is within about 26° of vertical, which keeps the
        // cross product well away from zero. u and v are unit vectors, perpendicular to n and to
        // each other.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref);
        u = u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = n.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /* ------------------------------------------------------------------ */
    /*  Tick                                                               */
    /* ------------------------------------------------------------------ */

    @Override
    protected void onTick() {
        AABB box = body();
        // The lock act runs through lockEnd and the charge act through chargeEnd. The slam fires
        // once on the first tick at or after chargeEnd, which is also the last charge tick. The
        // unlock act runs on every tick after slamEnd.
        Vec3 centre = box.getCenter();

        // --- Act A: gathering beats --------------------------------------
        if (age <= lockEnd) lockAct(centre);
        // --- Act B: charge-mode creep ------------------------------------
        else if (age <= chargeEnd) chargeAct(box, centre);

        // --- Act C: the panel --------------------------------------------
        if (age >= chargeEnd && !slammed) slam();

        // --- Hold the target pressed briefly after the slam --------------
        if (slammed && age <= slamTick + PRESS_TICKS) {
            // Runs from the slam tick through slamTick + PRESS_TICKS inclusive, i.e. six ticks.
            pressTarget(0.8f);
            braceSelf(0.9f);
        }

        // --- Unlock act: release, debris to the ground -------------------
        if (age > slamEnd) unlockAct(centre);

        // --- evolve ------------------------------------------------------
        panel *= 0.88f;
        // The panel level (scaled by 0.88 each tick) falls to about 0.32 nine ticks after the
        // slam. Sheen loses 1/6 per tick, so it reaches 0 six ticks after being set to 1.
        sheen = Math.max(0f, sheen - 1f / SHEEN_TICKS);
        // The 60-tick lifetime matches drawCracks, which fades each crack out over the same 60
        // ticks.
        cracks.removeIf(c -> age - c.born > 60);
    }

    @Override
    protected void onMissed() {
        // After the slam has happened, moves the slam point and its ground to the current impact
        // point. Before the slam it does nothing, since slam() records them itself.
        if (slammed) { slamAt = impactPoint; slamGround = ground(); }
    }

    private void lockAct(Vec3 centre) {
        // The opening sounds play only on the first lock-act tick.
        if (!opened) {
            opened = true;
            sound(centre, SoundEvents.IRON_DOOR_CLOSE, 0.85f, 0.65f);
            sound(centre, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.75f, 0.6f);
            sound(centre, SoundEvents.ANVIL_PLACE, 0.55f, 0.5f);
        }
        // shell rises by 1/max(2, lockEnd) per call, so it reaches 1 after lockEnd calls. It also
        // scales the gather strength and the seam alpha.
        shell = Math.min(1f, shell + 1f / Math.max(2, lockEnd)); // steady gather
        gatherSelf(0.4f + 0.6f * shell);
        int home = 0;
        // Counts plates whose lockTick has passed. Because lockTick rises with index, this equals
        // the number of plates seated so far.
        for (Plate p : plates) if (age >= p.lockTick) home++;
        if (home > seated) {
            seated = home;
            // Pitch climbs 0.035 per seated plate, from 0.735 for the first to 1.33 for the
            // eighteenth.
            sound(centre, SoundEvents.CHAIN_HIT, 0.4f, 0.7f + seated * 0.035f);
            for (int i = 0; i < 2; i++) { // sparks as a plate seats
                // Sparks land at a random shell point within ±0.8 rad of the equator, not at the
                // plate that just seated.
                Vec3 at = shellPoint(centre, body(), rnd.nextDouble() * Math.PI * 2,
                        (rnd.nextDouble() - 0.5) * 1.6, SHELL_SWELL);
                mote(at, jitter(0.03), 8, 0.045f * scale, SPARK, WHITE, 0f, 0.93f);
            }
            // True once, when all 18 plates have seated. Setting sheen starts the climbing ring in
            // drawSheen.
            if (seated == plates.size()) {
                sheen = 1f; // all plates seated
                sound(centre, SoundEvents.SMITHING_TABLE_USE, 0.85f, 0.7f);
                sound(centre, SoundEvents.NETHERITE_BLOCK_PLACE, 0.75f, 0.5f);
            }
        }
    }

    private void chargeAct(AABB box, Vec3 centre) {
        // Forces shell to full so the seams stay at full strength even if the lock ramp fell
        // short.
        shell = 1f;
        if (!charging) {
            charging = true;
            thrustSelf(0.0f);
            sound(centre, SoundEvents.RAVAGER_STEP, 0.9f, 0.45f);
            sound(centre, SoundEvents.NETHERITE_BLOCK_BREAK, 0.55f, 0.45f);
        }
        braceSelf(0.7f);
        // A ground crack every FOOT_PERIOD ticks, up to MAX_CRACKS.
        if ((age - lockEnd) % FOOT_PERIOD == 0 && cracks.size() < MAX_CRACKS) {
            CrackStar c = new CrackStar();
            // The crack point is the current ground point under the body, so the cracks trail the
            // user. The charge act starts at lockEnd+1, so cracks appear at lockEnd+3, +6 and so
            // on, up to eight alive at once.
            c.at = new Vec3(centre.x, fieldY + 0.03, centre.z);
            c.born = age;
            c.seed = rnd.nextLong();
            cracks.add(c);
            sound(c.at, SoundEvents.RAVAGER_STEP, 0.85f, 0.50f);
            sound(c.at, SoundEvents.STONE_BREAK, 0.6f, 0.4f + rnd.nextFloat() * 0.1f);
            sound(c.at, SoundEvents.COPPER_HIT, 0.4f, 0.55f);
            // Five grit puffs ring the crack 0.35–0.85 out, drifting outward and slightly up.
            for (int i = 0; i < 5; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(c.at.add(out.scale(0.35 + rnd.nextDouble() * 0.5)),
                        out.scale(0.05).add(0, 0.02, 0), 20 + rnd.nextInt(10),
                        0.24f, 0.03f, GRIT, 0.26f); // grit puffs
            }
        }
        if (age % 2 == 0) { // tread scrape at the mass's nose
            // The nose sits 0.7 box X-widths ahead along the flattened direction. Only the X size
            // is used, whatever the facing.
            Vec3 nose = new Vec3(centre.x, fieldY + 0.05, centre.z)
                    .add(fwdFlat().scale(box.getXsize() * 0.7));
            mote(nose.add(jitter(0.2)), fwdFlat().scale(0.07).add(0, 0.02, 0), 9,
                    0.04f * scale, SPARK, STEEL, 0.004f, 0.94f);
        }
    }

    private void slam() {
        // Runs exactly once. It freezes the tick, impact point, ground point and flattened
        // direction that all post-slam drawing reads, so later aim changes do not move the panel,
        // print or grooves.
        slammed = true;
        slamTick = age;
        panel = 1f;
        slamAt = impactPoint;
        slamGround = ground();
        slamFwd = fwdFlat();
        // Impact sounds at the struck point.
        sound(slamAt, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        sound(slamAt, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.5f);
        sound(slamAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.95f, 0.5f);
        sound(slamAt, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.55f);
        sound(slamAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.65f);
        traumaNear(0.85f, 38);
        // Knock the target down.
        strikeTarget(1.6f, React.KNOCKDOWN);
        recoilSelf(0.4f, 5.0f);
        // Sparks spray forward from the impact.
        for (int i = 0; i < 30; i++) {
            // Blends 0.7 of forward with 0.6 of a random aroundAim direction and renormalizes,
            // giving a forward-leaning spray.
            Vec3 out = slamFwd.scale(0.7).add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .scale(0.6)).normalize();
            mote(slamAt.add(jitter(0.3)), out.scale(0.26 + rnd.nextDouble() * 0.4)
                            .add(0, 0.05, 0), 12 + rnd.nextInt(10),
                    0.075f * scale, SPARK, WHITE, 0.018f, 0.95f);
        }
        // Dust is spread up to 1.6 ahead of the ground point and drifts forward.
        for (int i = 0; i < 12; i++) // dust rolls forward along the ground
            puff(slamGround.add(slamFwd.scale(rnd.nextDouble() * 1.6))
                            .add(jitter(0.5)).add(0, 0.08, 0),
                    slamFwd.scale(0.08).add(0, 0.03, 0), 26 + rnd.nextInt(12),
                    0.4f, 0.05f, GRIT, 0.36f);
    }

    private void unlockAct(Vec3 centre) {
        if (!unlocking) {
            unlocking = true;
            // Release in reverse lock order, spread evenly until shortly
            // before the end.
            int n = plates.size();
            // The first call fixes every release tick. With duration 104: slamEnd 76, first 79,
            // last 98, span 19. Plate 17 releases at 79, plate 16 at 80 and plate 0 at 98. The
            // divisor n-1 is 17.
            int first = slamEnd + UNLOCK_LEAD;
            int last = Math.max(first + 1, duration - 6);
            int span = Math.max(1, last - first);
            for (int i = 0; i < n; i++)
                plates.get(i).unlockTick = first + Math.round((n - 1 - i) * span / (float) (n - 1));
            sound(centre, SoundEvents.CHAIN_BREAK, 0.55f, 0.55f);
        }
        for (Plate p : plates) {
            // Each plate acts only on the tick equal to its unlockTick. This method runs on every
            // tick past slamEnd, so every release tick is visited once.
            if (p.unlockTick != age) continue;
            // The release pitch drops 0.015 for each tick since slamEnd.
            sound(centre, SoundEvents.COPPER_HIT, 0.45f, 1.1f - (age - slamEnd) * 0.015f);
            if (p.sheds) { // shedding plates fall away as debris
                // Debris starts just outside the seated shell, at swell 1.16 + 0.165. It is thrown
                // 0.06 outward and 0.05 up, spinning up to ±0.125 rad per step.
                p.fallPos = shellPoint(centre, body(), p.yaw, p.pitch, SHELL_SWELL + OPEN_OFFSET * 0.3);
                p.fallPrev = p.fallPos;
                p.fallVel = p.fallPos.subtract(centre).normalize().scale(0.06).add(0, 0.05, 0);
                p.fallYaw = p.yaw;
                p.fallSpin = (rnd.nextDouble() - 0.5) * 0.25;
            }
        }
    }

    /**
     * Each step adds gravity of 0.038 and keeps 99% of velocity. Vertical speed 0.05 becomes
     * 0.0119 after one step and -0.0258 after two. fallPrev is updated even for grounded plates,
     * so their interpolation settles at the rest point.
     */
    private void advanceShed() {
        for (Plate p : plates) {
            if (p.fallPos == null) continue;
            p.fallPrev = p.fallPos;
            if (p.grounded) continue;
            p.fallVel = p.fallVel.add(0, -0.038, 0).scale(0.99);
            p.fallPos = p.fallPos.add(p.fallVel);
            p.fallYaw += p.fallSpin;
            // Clamps the plate onto the ground. Setting grounded stops later steps, so the landing
            // sound and dust fire once.
            if (p.fallPos.y <= fieldY + 0.05) {
                p.fallPos = new Vec3(p.fallPos.x, fieldY + 0.05, p.fallPos.z);
                p.grounded = true;
                sound(p.fallPos, SoundEvents.METAL_BREAK, 0.45f, 0.7f + rnd.nextFloat() * 0.3f);
                for (int i = 0; i < 3; i++) // dust where the plate lands
                    puff(p.fallPos.add(jitter(0.2)), jitter(0.02).add(0, 0.015, 0),
                            18 + rnd.nextInt(8), 0.2f, 0.025f, GRIT, 0.22f);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Rendering, alpha-aware                                             */
    /* ------------------------------------------------------------------ */

    /** Six-face plate slab around a centre. */
    private static void plateSlab(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 n,
                                  Vec3 u, Vec3 v, double hw, double hh, double thick,
                                  int low, int high, float alphaLow, float alphaHigh) {
        // The faces sit half the thickness either side of the centre along n. The outer face takes
        // the high colour and alpha; the inner face and four edge quads take the low ones.
        Vec3 off = n.scale(thick * 0.5);
        Vec3 a0 = centre.add(u.scale(-hw)).add(v.scale(-hh));
        Vec3 a1 = centre.add(u.scale(hw)).add(v.scale(-hh));
        Vec3 a2 = centre.add(u.scale(hw)).add(v.scale(hh));
        Vec3 a3 = centre.add(u.scale(-hw)).add(v.scale(hh));
        Vec3[] outer = {a0.add(off), a1.add(off), a2.add(off), a3.add(off)};
        Vec3[] inner = {a0.subtract(off), a1.subtract(off), a2.subtract(off), a3.subtract(off)};
        quad(buffer, cam, outer[0], outer[1], outer[2], outer[3], high, alphaHigh);
        quad(buffer, cam, inner[0], inner[1], inner[2], inner[3], low, alphaLow);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Each edge quad joins inner corners i and j to outer corners j and i, walking the
            // rectangle a0→a1→a2→a3.
            quad(buffer, cam, inner[i], inner[j], outer[j], outer[i], low, alphaLow);
        }
    }

    private static void quad(VertexConsumer buffer, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             int color, float alpha) {
        FxGeometry.quadFace(buffer, cam,
                p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, color, alpha);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The panel, print and groove methods each check the slam state themselves.
        if (shell > 0.02f) drawSeams(buffer, cam, camLeft, camUp, t);
        if (sheen > 0.01f) drawSheen(buffer, cam);
        drawPanel(buffer, cam, t);
        drawPrint(buffer, cam, t);
        drawGrooveRims(buffer, cam, camLeft, camUp, t);
    }

    /** Seam lines outlining each plate still on the shell. */
    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        AABB box = body();
        Vec3 centre = box.getCenter();
        for (Plate p : plates) {
            if (p.fallPos != null) continue; // shed plates have no seat to seam
            float open = plateOpen(p, t);
            Vec3 at = plateCentre(centre, box, p, open);
            Vec3 n = at.subtract(centre);
            n = n.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : n.normalize();
            Vec3[] f = faceFrame(n);
            // With halfW 0.48–0.54, a plate spans about 0.26–0.30 of span() on each side of its
            // centre.
            double hw = p.halfW * span() * 0.55, hh = p.halfH * span() * 0.55;
            // Peaks at 1 on the plate's lockTick and falls to 0 three ticks either side.
            float seat = 1f - Math.min(1f, Math.abs(t - p.lockTick) / 3f); // settle glint
            // Brightest where the plate's yaw matches 0.9·t, so a bright band sweeps around the
            // belts while sheen lasts.
            float ride = sheen * (float) Math.max(0, Math.cos(p.yaw - t * 0.9)); // roaming
            // Alpha ranges from 0.35 to 0.9 before the shell and fade factors.
            float a = (0.35f + 0.55f * Math.max(seat, ride)) * shell * fade;
            Vec3 c0 = at.add(f[0].scale(-hw)).add(f[1].scale(-hh));
            Vec3 c1 = at.add(f[0].scale(hw)).add(f[1].scale(-hh));
            Vec3 c2 = at.add(f[0].scale(hw)).add(f[1].scale(hh));
            Vec3 c3 = at.add(f[0].scale(-hw)).add(f[1].scale(hh));
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, 0.035f, WHITE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2, 0.035f, WHITE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3, 0.035f, SPARK, a * 0.8f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0, 0.035f, SPARK, a * 0.8f);
        }
    }

    /** Shell-seated sheen: one bright ring climbs the mass once. */
    private void drawSheen(VertexConsumer buffer, Vec3 cam) {
        AABB box = body();
        // At sheen 1 the ring is at the box floor; at 0.5 it is halfway up.
        float climb = 1f - sheen; // 0→1 upward as the sheen fades
        double y = box.minY + box.getYsize() * climb;
        float r = (float) Math.max(box.getXsize(), box.getZsize()) * 0.6f;
        // Stays at full strength until sheen drops below 0.625, then fades linearly.
        float a = Math.min(1f, sheen * 1.6f) * fade;
        FxGeometry.ring(buffer, cam, box.getCenter().x, y, box.getCenter().z,
                r, 0.1f, WHITE, 0.85f * a, SHEEN_SEGMENTS);
        FxGeometry.ring(buffer, cam, box.getCenter().x, y + 0.06, box.getCenter().z,
                r * 0.94f, 0.06f, SPARK, 0.55f * a, SHEEN_SEGMENTS);
    }

    private Vec3 plateCentre(Vec3 centre, AABB box, Plate p, float open) {
        double swell = SHELL_SWELL + open * OPEN_OFFSET; // open plates jut out
        return shellPoint(centre, box, p.yaw, p.pitch, swell);
    }

    /** The panel: a wall rises at the slam point, with a bloom disc. */
    private void drawPanel(VertexConsumer buffer, Vec3 cam, float t) {
        if (slammed && slamGround != null) {
            float since = t - slamTick;
            // Drawn only during the first PANEL_TICKS ticks after the slam.
            if (since < 0 || since > PANEL_TICKS) return;
            float k = since / PANEL_TICKS;
            float a = (1f - k) * fade;
            // The wall widens and shrinks in height as it fades.
            Vec3 across = new Vec3(-slamFwd.z, 0, slamFwd.x);
            // At k 0 the half width is 0.6·span and the height is 1.35·span. At k 1 they become
            // 1.68·span and about 0.74·span.
            float half = (float) span() * PANEL_WIDTH * 0.5f * (0.5f + k * 0.9f);
            float tall = (float) span() * PANEL_HEIGHT * (1f - k * 0.45f);
            Vec3 base = new Vec3(slamGround.x, fieldY + 0.03, slamGround.z)
                    .add(slamFwd.scale(0.15));
            // Panel body as a row of wall bays, tapering with the arc.
            for (int i = 0; i < PANEL_BAYS; i++) {
                // Bay edges run from -1 to 1 across the wall. Heights follow cos(1.2k), so the
                // ends stand at about 0.36 of the centre height, and the alpha halves toward the
                // ends.
                float k0 = i / (float) PANEL_BAYS * 2 - 1;
                float k1 = (i + 1) / (float) PANEL_BAYS * 2 - 1;
                Vec3 p0 = base.add(across.scale(half * k0));
                Vec3 p1 = base.add(across.scale(half * k1));
                float h0 = tall * (float) Math.cos(k0 * 1.2);
                float h1 = tall * (float) Math.cos(k1 * 1.2);
                float h = Math.max(0.05f, (h0 + h1) * 0.5f);
                FxGeometry.wall(buffer, cam, p0, p1, h, WHITE, STEEL,
                        0.6f * a * (1f - Math.abs(k0) * 0.5f), 0f);
            }
            // The disc radius and alpha shrink with the decaying panel level from onTick.
            if (panel > 0.05f) // the bloom disc
                FxGeometry.disc(buffer, cam, slamAt, slamFwd,
                        (float) span() * 0.7f * panel, 16, WHITE, STEEL, 0.55f * panel * fade, 0f);
            return;
        }
    }

    /** The print: a grid of thin bars on the target's front face. */
    private void drawPrint(VertexConsumer buffer, Vec3 cam, float t) {
        if (!slammed) return;
        float since = t - slamTick;
        if (since < 0 || since > PRINT_TICKS) return;
        float a = (1f - since / PRINT_TICKS) * fade;
        Vec3 across = new Vec3(-slamFwd.z, 0, slamFwd.x);
        // Target half extents are floored at 0.35 so a small target still gets a readable grid.
        double hw = Math.max(0.35, targetBox.getXsize() * 0.45);
        double hh = Math.max(0.35, targetBox.getYsize() * 0.4);
        // The face point is pulled back from the target centre toward the user by 0.45 target
        // widths, at least 0.3.
        Vec3 face = targetCenter.subtract(slamFwd.scale(Math.max(0.3, targetBox.getXsize() * 0.45)));
        for (int i = 0; i < PRINT_BARS; i++) { // 3 rows of 4 bars
            int row = i / 4, col = i % 4;
            // Columns sit at -1.5 to 1.5 times 0.55·hw and rows at -1, 0 and 1 times 0.6·hh. Each
            // bar spans ±0.22·hw across.
            double x = (col - 1.5) * hw * 0.55, y = (row - 1.0) * hh * 0.6;
            Vec3 at = face.add(across.scale(x)).add(0, y, 0);
            FxGeometry.cylinder(buffer, cam,
                    at.subtract(across.scale(hw * 0.22)), at.add(across.scale(hw * 0.22)),
                    0.03f, 0.03f, 4, WHITE, SPARK, 0.75f * a, 0.45f * a);
        }
    }

    /** Bright rims along the slam grooves. */
    private void drawGrooveRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                Vector3f camUp, float t) {
        if (!slammed || slamGround == null) return;
        // Grows from 0 to 1 over SHOVE_TICKS after the slam. It is shared with drawGrooves, so the
        // rims track the grooves' length.
        float k = Math.min(1f, (t - slamTick) / SHOVE_TICKS);
        if (k <= 0) return;
        // Rim alpha eases down to 0.4 as the grooves finish growing.
        float a = (1f - k * 0.6f) * fade;
        Vec3 across = new Vec3(-slamFwd.z, 0, slamFwd.x);
        double len = span() * 1.9 * k;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = new Vec3(slamGround.x, fieldY + 0.05, slamGround.z)
                    .add(across.scale(side * targetBox.getXsize() * 0.28));
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    from, from.add(slamFwd.scale(len)), 0.05f, SPARK, 0.5f * a);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Dark pass                                                          */
    /* ------------------------------------------------------------------ */

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Steps the debris before the fade check, so the physics keeps running even when nothing
        // is drawn.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceShed();
        }
        if (fade <= 0.03f) return;
        drawPlates(fog, cam, t);
        drawCracks(fog, cam, t);
        drawBow(fog, cam, t);
        drawGrooves(fog, cam, t);
    }

    /** Plate slabs on the shell, or falling and lying flat once shed. */
    private void drawPlates(VertexConsumer fog, Vec3 cam, float t) {
        AABB box = body();
        Vec3 centre = box.getCenter();
        // The fraction of a tick past age, clamped to 0..1, used to interpolate debris between
        // steps.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Plate p : plates) {
            double hw = p.halfW * span() * 0.55, hh = p.halfH * span() * 0.55;
            float a = 0.92f * fade;
            Vec3 at;
            Vec3 n;
            if (p.fallPos != null) {
                at = p.fallPrev.lerp(p.fallPos, pt);
                // While falling, the normal leans along fallYaw with a 0.2 upward part. Once
                // grounded it points straight up, so the plate lies flat.
                double lie = p.grounded ? 1 : 0;
                n = new Vec3(Math.cos(p.fallYaw) * (1 - lie), 0.2 + 0.8 * lie,
                        Math.sin(p.fallYaw) * (1 - lie)).normalize();
                a *= p.grounded ? 0.8f : 0.92f;
            } else {
                float open = plateOpen(p, t);
                at = plateCentre(centre, box, p, open);
                n = at.subtract(centre);
                n = n.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : n.normalize();
            }
            Vec3[] f = faceFrame(n);
            // Thickness scales with the effect scale, and grounded plates show IRON on the outer
            // face.
            plateSlab(fog, cam, at, n, f[0], f[1], hw, hh, PLATE_THICK * scale,
                    STEEL_DARK, p.grounded ? IRON : STEEL, a * 0.85f, a);
        }
    }

    /** Ground cracks: dark arms radiating from each crack point, fading with age. */
    private void drawCracks(VertexConsumer fog, Vec3 cam, float t) {
        for (CrackStar c : cracks) {
            float life = (t - c.born) / 60f;
            if (life < 0 || life >= 1) continue;
            // Arms grow to full length over FOOT_PERIOD ticks, while alpha falls with the square
            // of life.
            float open = Math.min(1f, (t - c.born) / (float) (FOOT_PERIOD));
            float a = 0.75f * (1f - life * life) * fade;
            // A fresh Random from the stored seed yields the same arms every frame.
            Random r = new Random(c.seed);
            for (int i = 0; i < CRACK_ARMS; i++) {
                // Five arms 72° apart with up to 0.5 rad of jitter, each 0.7–1.5 span long once
                // open.
                double ang = i * (Math.PI * 2 / CRACK_ARMS) + r.nextDouble() * 0.5;
                double len = (0.7 + r.nextDouble() * 0.8) * span() * open;
                Vec3 tip = MoveFxDraw.onFlatRing(c.at, (float) len, ang);
                // The root is 0.18 wide, and both tip vertices coincide, so each arm is drawn as a
                // triangle.
                Vec3 side = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(0.09);
                // Wide and opaque at the root, tapering to a transparent tip.
                FxGeometry.quadShaded(fog, cam,
                        c.at.x + side.x, c.at.y, c.at.z + side.z, CRACK, a,
                        c.at.x - side.x, c.at.y, c.at.z - side.z, CRACK, a,
                        tip.x, tip.y, tip.z, CRACK, 0,
                        tip.x, tip.y, tip.z, CRACK, 0);
            }
        }
    }

    /** Bow wave pushed ahead of the mass while charging. */
    private void drawBow(VertexConsumer fog, Vec3 cam, float t) {
        // Drawn only during the charge act, before the slam.
        if (slammed || age <= lockEnd || age > chargeEnd) return;
        AABB box = body();
        Vec3 nose = new Vec3(box.getCenter().x, fieldY + 0.02, box.getCenter().z)
                .add(fwdFlat().scale(box.getXsize() * 0.75));
        Vec3 across = new Vec3(-fwdFlat().z, 0, fwdFlat().x);
        float a = 0.38f * fade;
        float w = (float) span() * 0.85f;
        for (int i = 0; i < BOW_PANELS; i++) {
            float k0 = i / (float) BOW_PANELS * 2 - 1;
            float k1 = (i + 1) / (float) BOW_PANELS * 2 - 1;
            // Outer points are swept back by 0.4·w·|k|, so the wave forms a chevron pointing
            // forward.
            Vec3 p0 = nose.add(across.scale(w * k0)).subtract(fwdFlat().scale(Math.abs(k0) * w * 0.4));
            Vec3 p1 = nose.add(across.scale(w * k1)).subtract(fwdFlat().scale(Math.abs(k1) * w * 0.4));
            // Height peaks at the middle panels and pulses between 0.7 and 1.0 of its value. For
            // the panel spanning -1/3 to 0, the base is 0.22·(1 - 1/6) ≈ 0.18.
            float h = 0.22f * (1f - Math.abs((k0 + k1) * 0.5f)) * (0.7f + 0.3f * (float) Math.sin(t * 0.6));
            FxGeometry.wall(fog, cam, p0, p1, Math.max(0.04f, h), GRIT, CRACK, a, 0f);
        }
    }

    /** Dark grooves dragged forward from the slam point, fading toward the far end. */
    private void drawGrooves(VertexConsumer fog, Vec3 cam, float t) {
        if (!slammed || slamGround == null) return;
        float k = Math.min(1f, (t - slamTick) / SHOVE_TICKS);
        if (k <= 0) return;
        float a = 0.8f * fade;
        Vec3 across = new Vec3(-slamFwd.z, 0, slamFwd.x);
        double len = span() * 1.9 * k;
        double halfW = 0.10;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 from = new Vec3(slamGround.x, fieldY + 0.03, slamGround.z)
                    .add(across.scale(side * targetBox.getXsize() * 0.28));
            Vec3 to = from.add(slamFwd.scale(len));
            Vec3 w = across.scale(halfW);
            // Alpha drops from full at the slam point to 20% at the far end of each groove.
            FxGeometry.quadShaded(fog, cam,
                    from.x + w.x, from.y, from.z + w.z, CRACK, a,
                    from.x - w.x, from.y, from.z - w.z, CRACK, a,
                    to.x - w.x, to.y, to.z - w.z, CRACK, a * 0.2f,
                    to.x + w.x, to.y, to.z + w.z, CRACK, a * 0.2f);
        }
    }
}
