/*
 * Plays a leaf-blade attack from a tick counter (age). onTick grows an edge along the user's
 * forearm, then throws three arcs at beats scaled to the effect's duration, and each arc strikes
 * the target CUT_BITE ticks after it is thrown. The cuts and chips lists and the edge value are
 * shared state: onTick and bite fill them, and the render passes read them with a fractional time
 * t to place the blade, crescents, cut lines and falling chips. Chip physics steps once per new
 * age, inside renderCore. Chips settle at the bottom of the target's box.
 */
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
 * Leaf Blade move effect. An edge grows along the user's forearm and sheds
 * leaf motes and chips. Three crescent slashes are then thrown at the target,
 * each biting a couple of ticks after it opens. The chips settle on the floor,
 * and a closing rustle plays around the ground.
 */
final class LeafBladeFx extends AbstractMoveFx {

    /**
     * Packed colour values handed to mote and the FxGeometry draw calls; each draw sets its own
     * opacity through a separate alpha argument.
     */
    private static final int LEAF = 0xFF3FA13A;
    private static final int LEAF_DARK = 0xFF16511D;
    private static final int VEIN = 0xFFB6FF57;
    private static final int CUT_WHITE = 0xFFF3FFE4;
    private static final int CHIP = 0xFF74C64A;

    /** Edge grows along the forearm (design tick 10). */
    private static final int EDGE_END = 10;
    /** The blade commits: full-length edge until the first swing (design tick 22). */
    private static final int DRIVE_END = 22;

    /** The three arcs (design ticks 22 / 27 / 32). */
    private static final int[] CUT_TICK = {22, 27, 32};
    /**
     * Indexed by slash number, like CUT_ROLL and CUT_HEIGHT below; the third slash hits hardest
     * and shakes the camera most.
     */
    private static final float[] CUT_POWER = {0.8F, 0.8F, 1.4F};
    private static final float[] CUT_TRAUMA = {0.22F, 0.26F, 0.6F};
    /** Slash roll around the aim and height on the target. */
    private static final double[] CUT_ROLL = {-0.95, 0.85, 0.10};
    /**
     * Height is a fraction of the target box; lift = (h - 0.5) * box height, so 0.5 means no lift,
     * and on a 2.0-tall box 0.72 lifts the arc by 0.44.
     */
    private static final double[] CUT_HEIGHT = {0.45, 0.72, 0.52};
    /**
     * These tick counts are not passed through beat(), so a slash takes 4 ticks to open, bites 2
     * ticks after it is thrown, and its cut line fades over 16 ticks whatever the duration.
     */
    private static final int CUT_SWEEP = 4, CUT_BITE = 2, CUT_LINE_LIFE = 16;

    /** Closing rustle around the ground (design tick 36 onward). */
    private static final int FALL_START = 36;
    /**
     * Reference duration for beatScale; a 50-tick effect runs the design ticks unchanged.
     */
    private static final int MOVE_END = 50;

    /**
     * Arc width in radians: each slash sweeps from -1.2 to +1.2 around its plane.
     */
    private static final double SWEEP_SPAN = 2.4;
    private static final int CRESCENT_SEGS = 14, SERRATIONS = 7;
    /**
     * MAX_CHIPS caps the live chip list, and throwChips stops a burst early once it is reached;
     * CHIP_LIFE is measured in ticks from spawn.
     */
    private static final int MAX_CHIPS = 54, CHIP_LIFE = 44;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One slash: born is the age it was thrown, center/u/v form its plane (u and v are a quarter
     * turn apart), lineA and lineB are its two horns at full radius, glow decays after the bite,
     * and bit makes sure each slash strikes only once.
     */
    private static final class Cut {
        int born;
        Vec3 center, u, v;
        float radius;
        double lift;
        Vec3 lineA, lineB;
        float glow;
        boolean bit;
    }

    /**
     * A leaf fragment: prev keeps the last tick's position for frame interpolation, along is its
     * facing, spin is its turn per tick about the vertical, and down marks a landed chip that no
     * longer moves.
     */
    private static final class Chip {
        Vec3 pos, prev, vel, along;
        float size;
        double spin;
        int age, life;
        boolean down;
    }

    private final List<Cut> cuts = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final Entity user;
    /**
     * Taken once from the target's box bottom, so chips and arcs are clamped to the target's floor
     * level even near the user.
     */
    private final double floorY;
    /**
     * Clamped to 0.4..1.0, so shorter effects compress the design ticks but never below 40%;
     * longer effects do not stretch them.
     */
    private final float beatScale;
    /**
     * Grown fraction of the blade, 0 to 1; it scales blade length and alpha.
     */
    private float edge;
    /**
     * Number of slashes thrown so far; it also selects the next beat in recovery.
     */
    private int cutsThrown;
    /**
     * Age at which chips last stepped, starting at -1 so the first render steps them.
     */
    private int lastAdvanced = -1;

    LeafBladeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        this.beatScale = Math.max(0.4F, Math.min(1.0F, this.duration / (float) MOVE_END));
    }

    /**
     * Maps a design tick onto this effect's length, with a floor of 1; at duration 30 (scale 0.6)
     * beat(22) = round(13.2) = 13 and beat(10) = 6.
     */
    private int beat(int t) { return Math.max(1, Math.round(t * beatScale)); }

    /**
     * Falls back to a 1-wide, 1.5-tall box around source when the user is gone.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Horizontal side axis from the aim; when the aim is vertical the cross product vanishes, so
     * the world x axis is used instead.
     */
    private Vec3 lateral() {
        Vec3 cr = dir.cross(UP);
        return cr.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : cr.normalize();
    }

    /**
     * At least 1.7 long, else 1.15 times body height; a 2.0-tall body gives 2.3.
     */
    private double bladeLength(AABB box) { return Math.max(1.7, box.getYsize() * 1.15); }

    /** Forearm-elbow root of the blade. */
    private Vec3 bladeRoot(AABB box) {
        // Offset from the body centre forward by 30% of its width, sideways by 34% and down by 6%
        // of its height before mainHand adjusts it.
        return mainHand(box.getCenter()
                .add(dir.scale(box.getXsize() * 0.30))
                .add(lateral().scale(box.getXsize() * 0.34))
                .subtract(0, box.getYsize() * 0.06, 0));
    }

    /** Edge direction: forward and high, swaying while it sharpens. */
    private Vec3 bladeAim(float t) {
        // A horizontal dir gives an edge about 41 degrees above it; the side sway has amplitude
        // 0.12 and repeats about every 25 ticks.
        Vec3 aim = dir.scale(0.72).add(0, 0.62, 0)
                .add(lateral().scale(0.12 * Math.sin(t * 0.25)));
        return aim.normalize();
    }

    /** The current arc in flight, if the blade is mid-swing. */
    private Cut sweeping(float t) {
        // At short durations beats can fall closer than CUT_SWEEP apart, so windows overlap; the
        // earliest matching cut, in throw order, wins.
        for (Cut c : cuts) {
            if (t >= c.born && t < c.born + CUT_SWEEP) return c;
        }
        return null;
    }

    private static float sweep(Cut c, float t) {
        // Smoothstep of the normalised swing time: k = 0.25 gives 0.156, k = 0.5 gives 0.5.
        float k = Math.max(0f, Math.min(1f, (t - c.born) / (float) CUT_SWEEP));
        return k * k * (3f - 2f * k);
    }

    /** A point on the arc plane at the given azimuth and radius. */
    private Vec3 onPlane(Cut c, double angle, double radius) {
        Vec3 p = c.center.add(c.u.scale(Math.cos(angle) * radius))
                .add(c.v.scale(Math.sin(angle) * radius));
        // Points are kept at least 0.1 above the floor, so low parts of an arc flatten onto it.
        return new Vec3(p.x, Math.max(floorY + 0.1, p.y), p.z);
    }

    @Override
    protected void onTick() {
        AABB box = body();

        // Per-tick glow decay: after 10 ticks 0.86^10 is about 0.22, and it drops below the 0.04
        // draw threshold after about 22 ticks.
        for (Cut c : cuts) c.glow *= 0.86F;

        if (age <= beat(EDGE_END)) {
            // Reaches 1 at age beat(EDGE_END) when growth starts at age 1, e.g. 1/6 per tick for
            // beat 6.
            edge = Math.min(1f, edge + 1f / beat(EDGE_END));
            gatherSelf(0.6F);
            if (age == 1) {
                sound(box.getCenter(), SoundEvents.AZALEA_LEAVES_BREAK, 0.9F, 1.35F);
                sound(box.getCenter(), SoundEvents.GRASS_BREAK, 0.8F, 0.75F);
                sound(box.getCenter(), SoundEvents.BAMBOO_BREAK, 0.5F, 1.55F);
            }
            Vec3 root = bladeRoot(box);
            Vec3 aim = bladeAim(age);
            double len = bladeLength(box);
            for (int i = 0; i < 2; i++) {
                // Motes scattered along the part of the edge grown so far.
                double s = rnd.nextDouble() * edge;
                mote(root.add(aim.scale(len * s)).add(jitter(0.12)),
                        jitter(0.03).add(0, 0.02, 0), 9 + rnd.nextInt(5), 0.05F * scale,
                        VEIN, LEAF, -0.002F, 0.95F);
            }
            // A rustle rising in pitch as the edge forms.
            if (age % 3 == 0) {
                sound(box.getCenter(), SoundEvents.MOSS_BREAK, 0.35F, 1.3F + edge * 0.5F);
            }
        }

        // Hold phase, strictly between the edge and drive beats: the edge is forced to full, motes
        // drift backwards off the outer 60% of the blade, and every fourth tick sheds chips from
        // 80% of its length.
        if (age > beat(EDGE_END) && age < beat(DRIVE_END)) {
            edge = 1f;
            braceSelf(0.5F);
            if (age == beat(EDGE_END) + 1) {
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.5F);
                sound(box.getCenter(), SoundEvents.CAVE_VINES_BREAK, 0.6F, 1.2F);
            }
            Vec3 root = bladeRoot(box);
            Vec3 aim = bladeAim(age);
            double len = bladeLength(box);
            for (int i = 0; i < 2; i++) {
                Vec3 at = root.add(aim.scale(len * (0.4 + rnd.nextDouble() * 0.6)));
                mote(at, dir.scale(-0.12).add(jitter(0.04)), 8 + rnd.nextInt(6), 0.045F * scale,
                        VEIN, LEAF, 0.004F, 0.95F);
            }
            // Leaf chips shed from near the blade tip.
            if (age % 4 == 0) {
                throwChips(root.add(aim.scale(len * 0.8)), 2, 0.10);
                sound(box.getCenter(), SoundEvents.GRASS_BREAK, 0.3F, 1.6F);
            }
        }

        // Throw each slash on its beat; it bites CUT_BITE ticks later.
        for (int i = 0; i < CUT_TICK.length; i++) {
            // cutsThrown == i throws the slashes strictly in order, and the break allows at most
            // one throw per tick, so a late tick catches up one slash at a time.
            if (cutsThrown == i && age >= beat(CUT_TICK[i])) {
                swing(i);
                break;
            }
        }
        // Cut i is slash i because cuts are only appended in throw order, so i indexes CUT_POWER,
        // CUT_TRAUMA and the final-strike check.
        for (int i = 0; i < cuts.size(); i++) {
            Cut c = cuts.get(i);
            if (!c.bit && age >= c.born + CUT_BITE) bite(c, i);
        }

        // Closing rustle on the ground.
        if (age == beat(FALL_START)) {
            sound(ground(), SoundEvents.AZALEA_LEAVES_BREAK, 0.7F, 0.9F);
            sound(ground(), SoundEvents.MOSS_BREAK, 0.6F, 0.8F);
        }
        // After the fall beat, a jittered ground rustle plays on every tick divisible by 6, for as
        // long as ticks arrive.
        if (age > beat(FALL_START) && age % 6 == 0) {
            sound(ground().add(jitter(1.4)), SoundEvents.GRASS_BREAK, 0.3F,
                    1.1F + rnd.nextFloat() * 0.4F);
        }
    }

    private void swing(int index) {
        cutsThrown++;
        Cut c = new Cut();
        // born uses the real age rather than the beat, so bite and crescent timing count real
        // ticks from the throw.
        c.born = age;
        c.u = aroundAim(CUT_ROLL[index]);
        c.v = aroundAim(CUT_ROLL[index] + Math.PI / 2);
        // lift is stored so place can rebuild the arc when the impact point moves.
        c.lift = (CUT_HEIGHT[index] - 0.5) * targetBox.getYsize();
        // AABB.getSize is the mean edge length; a 0.6 x 1.8 x 0.6 target gives 0.85, raised to the
        // 0.9 minimum.
        c.radius = (float) Math.max(0.9, targetBox.getSize() * 0.85);
        place(c);
        cuts.add(c);

        thrustSelf(0F);
        sound(c.center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 1.45F - index * 0.18F);
        sound(c.center, SoundEvents.BAMBOO_BREAK, 0.6F, 1.2F + index * 0.12F);
    }

    /** Centres the arc on the impact point, lifted by the arc's height and kept above the floor. */
    private void place(Cut c) {
        Vec3 at = impactPoint.subtract(dir.scale(0.12)).add(0, c.lift, 0);
        // The centre is pulled 0.12 back toward the user and kept at least max(0.35, 0.75 *
        // radius) above the floor, which is 0.675 for radius 0.9.
        c.center = new Vec3(at.x, Math.max(floorY + Math.max(0.35, c.radius * 0.75), at.y), at.z);
        // Horns at both ends of the sweep; renderCutLines draws the cut between them.
        c.lineA = onPlane(c, -SWEEP_SPAN / 2, c.radius);
        c.lineB = onPlane(c, SWEEP_SPAN / 2, c.radius);
    }

    @Override
    protected void onMissed() {
        // Re-centre every arc on the updated impact point.
        for (Cut c : cuts) place(c);
    }

    private void bite(Cut c, int index) {
        c.bit = true;
        c.glow = 1f;
        // Only the third slash makes the target spin; the first two snap it.
        strikeTarget(CUT_POWER[index], index == 2 ? React.SPIN : React.SNAP);
        traumaNear(CUT_TRAUMA[index], 28.0);

        sound(c.center, SoundEvents.AZALEA_LEAVES_BREAK, 1.0F, 1.25F - index * 0.15F);
        sound(c.center, SoundEvents.PLAYER_ATTACK_CRIT, 0.85F, 1.3F - index * 0.2F);
        if (index == 2) {
            sound(c.center, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.75F);
            sound(c.center, SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 0.85F);
        }

        // Chips and a spray of motes burst out along the arc plane, larger on the final strike.
        throwChips(c.center, index == 2 ? 14 : 9, 0.26);
        for (int i = 0; i < (index == 2 ? 22 : 12); i++) {
            // Direction from the centre to a random point of the arc plane; the floor clamp in
            // onPlane can tilt it upward near the ground.
            Vec3 out = onPlane(c, rnd.nextDouble() * Math.PI * 2, 1.0)
                    .subtract(c.center).normalize();
            mote(c.center.add(out.scale(c.radius * 0.5)),
                    out.scale(0.14 + rnd.nextDouble() * 0.22).add(0, 0.06, 0),
                    12 + rnd.nextInt(10), 0.06F * scale,
                    rnd.nextBoolean() ? CUT_WHITE : VEIN, LEAF, 0.012F, 0.95F);
        }
    }

    /** Leaf fragments burst off with a little weight. */
    private void throwChips(Vec3 at, int count, double speed) {
        // Checking the cap per chip means a burst near MAX_CHIPS yields fewer than count chips.
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Chip ch = new Chip();
            ch.pos = at.add(jitter(0.35));
            ch.prev = ch.pos;
            // Horizontal speed lies in [speed, 2*speed) in a random heading, plus a 0.10..0.24
            // upward kick.
            ch.vel = new Vec3(Math.cos(a), 0, Math.sin(a))
                    .scale(speed + rnd.nextDouble() * speed)
                    .add(0, 0.10 + rnd.nextDouble() * 0.14, 0);
            ch.along = jitter(1.0).normalize();
            ch.size = (float) (0.26 + rnd.nextDouble() * 0.22);
            // Turn per tick in [-0.15, 0.15) radians.
            ch.spin = (rnd.nextDouble() - 0.5) * 0.3;
            ch.life = CHIP_LIFE;
            chips.add(ch);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip ch = it.next();
            // prev is updated even for landed chips, so they interpolate to a standstill.
            ch.prev = ch.pos;
            if (!ch.down) {
                // Gravity, then drag: an upward speed of 0.2 becomes (0.2 - 0.016) * 0.93 = 0.171
                // after one tick.
                ch.vel = ch.vel.add(0, -0.016, 0).scale(0.93);
                ch.pos = ch.pos.add(ch.vel);
                double c = Math.cos(ch.spin), s = Math.sin(ch.spin);
                // Rotates the facing about the vertical by spin and shrinks its vertical part by
                // 4% per tick, so chips slowly flatten as they tumble.
                ch.along = new Vec3(ch.along.x * c - ch.along.z * s, ch.along.y * 0.96,
                        ch.along.x * s + ch.along.z * c).normalize();
                // On reaching the floor a chip is pinned just above it and laid nearly flat; it
                // still expires by age.
                if (ch.pos.y <= floorY + 0.06) {
                    ch.down = true;
                    ch.pos = new Vec3(ch.pos.x, floorY + 0.05, ch.pos.z);
                    ch.along = new Vec3(ch.along.x, 0.06, ch.along.z).normalize();
                }
            }
            if (++ch.age >= ch.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Rendering runs per frame, so the age check ties chip steps to game ticks rather than
        // frame rate.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceChips();
        }
        renderVein(buffer, cam, camLeft, camUp, t);
        renderCrescents(buffer, cam, t);
        renderCutLines(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderBladeBody(fog, cam, t);
        renderChips(fog, cam, t);
    }

    /** The blade as [hilt, tip] in world space for this frame. */
    private Vec3[] bladeSpan(float t) {
        Cut c = sweeping(t);
        if (c != null) {
            // Mid-swing: the blade follows the arc, from hilt to tip along the plane.
            double a = -SWEEP_SPAN / 2 + SWEEP_SPAN * sweep(c, t);
            Vec3 hilt = onPlane(c, a, c.radius * 0.18);
            Vec3 tip = onPlane(c, a, c.radius * 1.12);
            return new Vec3[] {hilt, tip};
        }
        // Outside a swing the blade sits on the forearm, unless a slash has already landed.
        Vec3[] arm = armSpan(t);
        if (cuts.isEmpty()) return arm;
        Cut last = cuts.get(cuts.size() - 1);
        // The landed blade starts at the arc's far horn (+1.2 rad) and is blended back to the
        // forearm over the recovery ticks.
        float since = t - (last.born + CUT_SWEEP);
        if (since < 0f) return arm;
        // Between swings the blade returns from the landed cut back to the forearm.
        float k = Math.max(0f, Math.min(1f, since / recovery(last)));
        Vec3 hilt = onPlane(last, SWEEP_SPAN / 2, last.radius * 0.18);
        Vec3 tip = onPlane(last, SWEEP_SPAN / 2, last.radius * 1.12);
        return new Vec3[] {hilt.lerp(arm[0], k), tip.lerp(arm[1], k)};
    }

    private float recovery(Cut last) {
        if (cutsThrown < CUT_TICK.length) {
            // Ticks from the end of the last swing to the next beat, at least 1; at full scale
            // slash 1 ends at 26 and slash 2 is due at 27, so the return takes one tick.
            return Math.max(1, beat(CUT_TICK[cutsThrown]) - (last.born + CUT_SWEEP));
        }
        // After the third slash the blade takes 6 ticks to return.
        return 6f;
    }

    /** Forearm blade before and between arcs. */
    private Vec3[] armSpan(float t) {
        AABB box = body();
        Vec3 root = bladeRoot(box);
        Vec3 aim = bladeAim(t);
        // The forearm blade grows with edge during the first phase.
        double len = bladeLength(box) * Math.min(1f, edge);
        return new Vec3[] {root, root.add(aim.scale(len))};
    }

    private void renderBladeBody(VertexConsumer fog, Vec3 cam, float t) {
        float alpha = bladeAlpha(t);
        if (alpha <= 0.02f) return;
        Vec3[] span = bladeSpan(t);
        Vec3 axis = span[1].subtract(span[0]);
        if (axis.lengthSqr() < 1.0E-6) return;
        // Blade width is 8.5% of its length, at least 0.1.
        float width = (float) Math.max(0.1, axis.length() * 0.085);
        // Dark spine with serrations along one side.
        FxGeometry.shard(fog, cam, span[0], span[1], width, LEAF_DARK, LEAF, 0.95F * alpha);
        // Teeth stick out perpendicular to both the blade and the aim; lateral() stands in when
        // the blade runs along the aim.
        Vec3 out = axis.cross(dir);
        out = out.lengthSqr() < 1.0E-6 ? lateral() : out.normalize();
        for (int i = 1; i <= SERRATIONS; i++) {
            // Seven teeth at 1/8 .. 7/8 of the length, shrinking toward the tip and angled
            // slightly forward.
            double s = i / (double) (SERRATIONS + 1);
            Vec3 on = span[0].add(axis.scale(s));
            Vec3 tooth = on.add(out.scale(width * 1.9 * (1.0 - s * 0.4))).add(axis.scale(0.045));
            FxGeometry.shard(fog, cam, on, tooth, width * 0.34F, LEAF_DARK, CHIP, 0.9F * alpha);
        }
    }

    private void renderVein(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = bladeAlpha(t);
        if (alpha <= 0.02f) return;
        Vec3[] span = bladeSpan(t);
        Vec3 axis = span[1].subtract(span[0]);
        float width = (float) Math.max(0.1, axis.length() * 0.085);
        FxGeometry.segment(buffer, cam, camLeft, camUp, span[0].add(axis.scale(0.06)), span[1],
                width * 0.42F, VEIN, 0.85F * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, span[1].subtract(axis.scale(0.22)), span[1],
                width * 0.2F, CUT_WHITE, 0.9F * alpha);
    }

    private float bladeAlpha(float t) {
        if (dying) return 0f;
        // Fades linearly over 6 ticks after the last swing ends; at full scale it starts at 36, so
        // t = 39 gives 0.5.
        float out = 1f - Math.max(0f, t - (beat(CUT_TICK[2]) + CUT_SWEEP)) / 6f;
        return Math.max(0f, Math.min(1f, edge) * out) * fade;
    }

    private void renderCrescents(VertexConsumer buffer, Vec3 cam, float t) {
        for (Cut c : cuts) {
            float since = t - c.born;
            // A crescent shows for 9 ticks: 4 while opening, then 5 fading.
            if (since < 0f || since > CUT_SWEEP + 5f) continue;
            float open = sweep(c, t);
            // For example, 2 ticks after opening (since = 6) life is 1 - 2/5 = 0.6.
            float life = since <= CUT_SWEEP ? 1f : Math.max(0f, 1f - (since - CUT_SWEEP) / 5f);
            float alpha = life * fade;
            if (alpha <= 0.02f || open <= 0.02f) continue;
            double from = -SWEEP_SPAN / 2, to = from + SWEEP_SPAN * open;
            // The crescent arc: a thick slab along the opened sweep plus a lighter
            // leading-edge pass.
            crescent(buffer, cam, c, from, to, c.radius, c.radius * 0.42F, VEIN, LEAF_DARK,
                    0.65F * alpha, CRESCENT_SEGS);
            crescent(buffer, cam, c, from, to, c.radius * 1.03F, c.radius * 0.12F, CUT_WHITE,
                    VEIN, 0.85F * alpha, CRESCENT_SEGS);
        }
    }

    /** A crescent ribbon along the arc plane, faded toward both horns. */
    private void crescent(VertexConsumer buffer, Vec3 cam, Cut c, double from, double to,
                          float radius, float depth, int edgeColor, int backColor,
                          float alpha, int segs) {
        double step = (to - from) / segs;
        for (int i = 0; i < segs; i++) {
            double a0 = from + step * i, a1 = a0 + step;
            // Brightness along the ribbon is 0.3 at the horns and 1.0 mid-arc; the inner edge gets
            // 18% of it, so the ribbon fades inward.
            float f0 = (float) Math.sin((double) i / segs * Math.PI) * 0.7F + 0.3F;
            float f1 = (float) Math.sin((double) (i + 1) / segs * Math.PI) * 0.7F + 0.3F;
            Vec3 in0 = onPlane(c, a0, radius - depth), out0 = onPlane(c, a0, radius);
            Vec3 out1 = onPlane(c, a1, radius), in1 = onPlane(c, a1, radius - depth);
            // Segments flattened onto the floor by onPlane's clamp are skipped.
            if (out0.y <= floorY + 0.15 && out1.y <= floorY + 0.15) continue;
            FxGeometry.quadShaded(buffer, cam,
                    in0.x, in0.y, in0.z, backColor, alpha * f0 * 0.18F,
                    out0.x, out0.y, out0.z, edgeColor, alpha * f0,
                    out1.x, out1.y, out1.z, edgeColor, alpha * f1,
                    in1.x, in1.y, in1.z, backColor, alpha * f1 * 0.18F);
        }
    }

    private void renderCutLines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Cut c : cuts) {
            // Cut lines appear at the bite and fade out over CUT_LINE_LIFE ticks; their width
            // halves as they fade, from 0.14 to 0.07.
            float since = t - (c.born + CUT_BITE);
            if (since < 0f) continue;
            float life = Math.max(0f, 1f - since / (float) CUT_LINE_LIFE);
            if (life <= 0.02f) continue;
            int color = FxGeometry.lerpColor(LEAF, CUT_WHITE, life);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c.lineA, c.lineB,
                    0.14F * (0.5F + life * 0.5F), color, 0.85F * life * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c.lineA, c.lineB,
                    0.34F * life, VEIN, 0.3F * life * fade);
            if (c.glow > 0.04f) {
                Vec3 mid = c.lineA.lerp(c.lineB, 0.5);
                // As glow decays from 1 the ring expands from 0.5 to 2.7 times the radius, and the
                // ground ring from 0.7 to 3.1 times.
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid,
                        c.radius * (0.5F + (1f - c.glow) * 2.2F), 0.13F, CUT_WHITE,
                        0.55F * c.glow * fade, 24);
                Vec3 g = ground();
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                        c.radius * (0.7F + (1f - c.glow) * 2.4F), 0.26F, VEIN,
                        0.35F * c.glow * fade, 26);
            }
        }
    }

    private void renderChips(VertexConsumer fog, Vec3 cam, float t) {
        if (chips.isEmpty()) return;
        // t runs ahead of age by the frame's partial tick, used to blend prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Chip ch : chips) {
            Vec3 at = ch.prev.lerp(ch.pos, partial);
            float life = 1f - ch.age / (float) ch.life;
            // Chips stay fully opaque until about 55% of their life has passed (tick 24 of 44),
            // then fade to zero.
            FxGeometry.shard(fog, cam, at.subtract(ch.along.scale(ch.size * 0.45)),
                    at.add(ch.along.scale(ch.size * 0.55)), ch.size * 0.32F, LEAF_DARK, CHIP,
                    0.9F * Math.min(1f, life * 2.2f) * fade);
        }
    }
}
