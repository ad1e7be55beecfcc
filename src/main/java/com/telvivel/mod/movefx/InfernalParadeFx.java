package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Seven caged violet lanterns light one by one at brow height in front of the
// target, then march across it in single file, swinging on every step and
// leaving footprints behind. When the parade ends the flame leaps from every
// lantern to one strike point on the target and sets it burning. Afterwards the
// lanterns sink and go out one after another.
final class InfernalParadeFx extends AbstractMoveFx {

    private static final int VIOLET_FLAME = -6599425, VIOLET_DEEP = -11920490, COLD_WHITE = -1186049;
    private static final int PALE_VIOLET = -2704129, IRON = -14014415, IRON_LIGHT = -11119776;
    private static final int GRAVE_AIR = -15068634; // near-black smoke
    private static final int LIGHT_STAGGER = 2, LIGHT_FILL = 3, LIGHT_END = 16;
    private static final int PYRE_TICK = 36;
    private static final float OPEN_TICKS = 4f;
    private static final int LEAP_TICKS = 3;
    private static final int BURN_END = 52, WINK_START = 46; // burn end / flame-out start
    private static final float WINK_STEP = 1f, SINK_TICKS = 3.5f;
    private static final int LANTERNS = 7, STEP_PERIOD = 4, BAR_SIDES = 5, PLATE_SIDES = 6, BARS = 4, PYRE_LICKS = 8;
    private static final int FLARE_SLOTS = 12, PRINT_STRIDE = 2, MAX_PRINTS = 48;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final double[] hangPhase = new double[LANTERNS]; // per-lantern phase for flicker and creak
    private final double[] swingFrom = new double[LANTERNS], swingTo = new double[LANTERNS];
    private final Vec3[] hookAt = new Vec3[LANTERNS]; // each lantern's position when the flame leaps
    private final List<Vec3> prints = new ArrayList<>(); // footprints pressed at each step
    private final double[] lampFloor; // floor under each lantern
    private final int lightEnd, paradeEnd, pyreAt, arriveAt, winkAt, burnEnd;

    /**
     * Starting one full step back makes bailSwing's ease already complete at tick 0, so each
     * lantern rests at its swingTo side until the first step.
     */
    private int stepAt = -STEP_PERIOD;  // tick of the last step
    private boolean pyreLit, burned;
    private Vec3 pyrePoint; // strike point, pinned when the flame leaps or on a miss

    InfernalParadeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        lampFloor = new double[LANTERNS];
        for (int i = 0; i < LANTERNS; i++) {
            hangPhase[i] = rnd.nextDouble() * Math.PI * 2;
            // Neighbouring lanterns swing to opposite sides.
            swingTo[i] = i % 2 == 0 ? 1 : -1;
            swingFrom[i] = -swingTo[i];
        }
        // Timing is derived from the duration and clamped so the acts keep their order. With
        // duration 60: pyreAt 36, arriveAt 39, lightEnd 16, winkAt 46, burnEnd 52. With duration
        // 20: pyreAt 10, arriveAt 13, lightEnd 4, winkAt 17, burnEnd 19.
        pyreAt = Math.min(PYRE_TICK, Math.max(10, duration - 14));
        arriveAt = pyreAt + LEAP_TICKS;
        paradeEnd = pyreAt;
        // Lighting must finish at least six ticks before the flame leaps, but it always gets at
        // least four ticks.
        lightEnd = Math.max(4, Math.min(LIGHT_END, pyreAt - 6));
        // The flame-out starts at least four ticks after contact, even if that runs past duration
        // - 8.
        winkAt = Math.max(arriveAt + 4, Math.min(WINK_START, duration - 8));
        // Burning lasts at least six ticks after contact, which keeps the divisor in drawPyre
        // above zero. With a short duration this can end after duration - 2.
        burnEnd = Math.max(arriveAt + 6, Math.min(BURN_END, duration - 2));
        // Both floors are seeded here because lanternAt reads lampFloor before the first
        // sampleFloors call.
        castFloor = targetBox.minY;
        Arrays.fill(lampFloor, targetBox.minY);
    }

    // Floor heights sampled each tick: the caster's, and each lantern's own.
    private double fieldY() { return castFloor; }
    private double fieldY(int lane) { return lampFloor[lane]; }

    private double castFloor;

    // Samples the caster's floor and the surface under each lantern.
    private void sampleFloors() {
        // lanternAt clamps against lampFloor, so each lantern is placed using last tick's floor
        // before its own floor is refreshed.
        castFloor = casterGround().y;
        for (int i = 0; i < LANTERNS; i++) {
            Vec3 at = lanternAt(i, age);
            lampFloor[i] = surfaceUnder(at.x, at.z, castFloor);
        }
    }

    // ----- geometry -----

    // Everything is sized from the victim's posed box if there is one, else its plain box.
    private AABB victim() { AABB posed = posedTargetBox(); return posed != null ? posed : targetBox; }
    /**
     * The largest box side times 0.8. For a 0.6 x 1.8 x 0.6 box, span is 1.44, spacing 1.584, the
     * file 9.5 long and the cage size 0.432.
     */
    private double span() { AABB b = victim(); return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.8; }
    private double spacing() { return span() * 1.1; }
    private double fileLength() { return spacing() * (LANTERNS - 1); }
    private double hangHeight() { return victim().getYsize() * 0.85; } // brow level
    private float cageSize() { return (float) (span() * 0.3); }

    // 0 until the lanterns are lit, then 0→1 over the parade.
    private float paradeK(float t) {
        if (t <= lightEnd) return 0f;
        // The divisor is at least 1, so the parade still completes when lighting and the leap
        // share a tick.
        return Math.min(1f, (t - lightEnd) / Math.max(1, paradeEnd - lightEnd));
    }

    // Middle of the file: in front of the target at hang height, marching across the aim line.
    private Vec3 laneCenter(float t) {
        Vec3 front = targetCenter.subtract(dir.scale(span() * 0.85));
        Vec3 base = new Vec3(front.x, fieldY() + hangHeight(), front.z);
        // The middle moves 70% of the file's length, from -0.35 to +0.35 of it along the side
        // axis.
        double travel = fileLength() * 0.7;
        return base.add(aroundAim(0).scale(-travel * 0.5 + travel * paradeK(t)));
    }

    // The lanterns sink one after another from winkAt.
    private float sunk(int lane, float t) {
        float from = winkAt + lane * WINK_STEP;
        // Lantern i starts sinking at winkAt + i and is down 3.5 ticks later. With winkAt 46,
        // lantern 0 is down at 49.5 and lantern 6 at 55.5.
        return Math.max(0f, Math.min(1f, (t - from) / SINK_TICKS));
    }
    // Alive = lit in turn, then fading out over two ticks once sunk.
    private float cageAlive(int lane, float t) {
        // Lantern i starts lighting at (i + 1) * 2 ticks and is full three ticks later. Lantern 6
        // starts at 14 and is full at 17, which is after the default lightEnd of 16.
        float lit = Math.max(0f, Math.min(1f, (t - (lane + 1) * LIGHT_STAGGER) / (float) LIGHT_FILL));
        float goneAt = winkAt + lane * WINK_STEP + SINK_TICKS;
        float gone = Math.max(0f, Math.min(1f, (t - goneAt) / 2f));
        return lit * (1f - gone);
    }
    // The flame inside a cage: ramps up as it is lit, gone once the flame leaps.
    private float flameIn(int lane, float t) {
        // This goes to zero at pyreAt even while the cage itself is still drawn. Ember, lens and
        // flame drawing all key off this value.
        if (t >= pyreAt) return 0f; // the flame has leapt to the target
        return Math.max(0f, Math.min(1f, (t - (lane + 1) * LIGHT_STAGGER) / (float) LIGHT_FILL));
    }

    // Each step swings the lanterns sideways; they ease from the last swing to
    // the new one over one step period.
    private double bailSwing(int i, float t) {
        // The four ticks here match STEP_PERIOD. Smoothstep (3k² - 2k³) then eases the swing, with
        // a peak offset of 0.3 cage sizes.
        double k = Math.max(0, Math.min(1, (t - stepAt) / 4.0));
        double e = k * k * (3 - 2 * k);
        return (swingFrom[i] + (swingTo[i] - swingFrom[i]) * e) * cageSize() * 0.3;
    }

    private Vec3 lanternAt(int i, float t) {
        double off = i * spacing() - fileLength() * 0.5;
        Vec3 at = laneCenter(t).add(aroundAim(0).scale(off));
        double swing = bailSwing(i, t);
        // A sinking lantern drops toward its floor but stays above it.
        double drop = sunk(i, t) * (hangHeight() - cageSize() * 1.2);
        // A sunk lantern stays at least 1.1 cage sizes above its own floor. This keeps the
        // 1.0-size plate clear of the ground.
        double y = Math.max(fieldY(i) + cageSize() * 1.1, at.y - drop);
        return new Vec3(at.x + aroundAim(0).x * swing, y, at.z + aroundAim(0).z * swing);
    }

    // Horizontal direction from a lantern to the target.
    private Vec3 facing(Vec3 at) {
        Vec3 f = new Vec3(targetCenter.x - at.x, 0, targetCenter.z - at.z);
        // A lantern directly over the target center falls back to the flattened aim direction
        // instead of normalizing a zero vector.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(dir.x, 0, dir.z).normalize() : f.normalize();
    }

    // Where the flame strikes: the pinned point, or the impact point until then.
    private Vec3 pyreTarget() { return pyrePoint != null ? pyrePoint : impactPoint; }
    private float leapK(float t) {
        if (t < pyreAt) return 0f;
        return Math.min(1f, (t - pyreAt) / (float) LEAP_TICKS);
    }
    private float openness(float t) {
        if (t < pyreAt) return 0f;
        return Math.min(1f, (t - pyreAt) / OPEN_TICKS);
    }

    @Override protected void onTick() {
        // Floors are sampled before any act runs, because every act places things with lanternAt.
        sampleFloors();
        if (age <= lightEnd) lightAct();
        else if (age <= paradeEnd) paradeAct();
        // These checks are independent of the ones above, so at pyreAt the parade's last tick and
        // the leap both run.
        if (age >= pyreAt) pyreAct();
        if (age >= winkAt) winkAct();
    }

    private void lightAct() {
        // Lantern lit - 1 is announced at age lit * 2. Ages 2 through 14 cover all seven lanterns,
        // matching cageAlive's stagger.
        int lit = age / LIGHT_STAGGER; // count of lit lanterns
        if (age == 1) {
            channelSelf(paradeEnd);
            sound(source, SoundEvents.BELL_BLOCK, 0.7f, 0.55f); // summoning
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.6f, 0.9f);
        }
        gatherSelf(0.35f);
        if (age % LIGHT_STAGGER == 0 && lit >= 1 && lit <= LANTERNS) {
            Vec3 at = lanternAt(lit - 1, age);
            sound(at, SoundEvents.FIRECHARGE_USE, 0.5f, 1.45f + lit * 0.06f);
            sound(at, SoundEvents.CHAIN_PLACE, 0.45f, 0.85f + lit * 0.04f);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.32f, 1.7f + lit * 0.04f); // each note rising
            // the wick taking: a small flash of pale heat at the lamp, white to violet
            for (int k = 0; k < 6; k++) {
                mote(at.add(jitter(cageSize() * 0.6)), jitter(0.03).add(0, 0.035, 0),
                        11 + rnd.nextInt(6), 0.04f * scale, COLD_WHITE, VIOLET_FLAME, -0.002f, 0.93f);
            }
        }
        emberOffLanterns();
    }

    private void paradeAct() {
        // This fires once, on the first tick after lighting ends.
        if (age == lightEnd + 1) { // the line starts moving
            sound(laneCenter(age), SoundEvents.CHAIN_HIT, 0.55f, 0.7f);
            sound(laneCenter(age), SoundEvents.SOUL_SAND_STEP, 0.45f, 0.6f);
        }
        if (age % STEP_PERIOD == 0) { // shared step
            Vec3 at = laneCenter(age);
            sound(at, SoundEvents.SOUL_SAND_STEP, 0.38f, 0.6f);
            sound(at, SoundEvents.CHAIN_HIT, 0.3f, 0.95f); // iron ringing on a cage bar
            traumaNear(0.08f, 24); // the line stamping
            // Recording the step restarts the swing ease from this tick.
            stepAt = age;
            // Every lantern swings over to the other side.
            for (int i = 0; i < LANTERNS; i++) {
                // From and to are swapped so the next ease starts exactly where the last one
                // ended.
                swingFrom[i] = swingTo[i];
                swingTo[i] = -swingTo[i];
            }
            pressPrints();
        }
        // Half-way between steps the chains clink.
        if (age % STEP_PERIOD == STEP_PERIOD / 2) {
            sound(laneCenter(age), SoundEvents.CHAIN_PLACE, 0.22f, 0.8f);
        }
        for (int k = 0; k < 2; k++) { // dark smoke trailing behind the lanterns
            int i = rnd.nextInt(LANTERNS);
            Vec3 at = lanternAt(i, age).subtract(aroundAim(0).scale(spacing() * 0.5));
            puff(at.add(jitter(cageSize() * 1.2)), aroundAim(0).scale(-0.012).add(0, -0.01, 0),
                    30 + rnd.nextInt(14), 0.42f, 0.03f, GRAVE_AIR, 0.30f);
        }
        emberOffLanterns();
    }

    // Lit lanterns shed an ember now and then.
    private void emberOffLanterns() {
        for (int i = 0; i < LANTERNS; i++) {
            // Each lantern sheds on every third tick, with lanterns staggered by their index, and
            // only once its flame is past 20%.
            if ((age + i) % 3 != 0 || flameIn(i, age) <= 0.2f) continue;
            Vec3 at = lanternAt(i, age);
            mote(at.add(jitter(cageSize() * 0.4)), new Vec3(0, 0.03, 0).add(jitter(0.012)),
                    12 + rnd.nextInt(6), 0.032f * scale, PALE_VIOLET, VIOLET_FLAME, -0.002f, 0.93f);
        }
    }

    private void pyreAct() {
        // This block runs once. The strike point and the lantern positions are frozen here so the
        // leap ribbons stay put while the parade is gone.
        if (!pyreLit) { // the flame leaps: pin the strike point and the lantern positions
            pyreLit = true;
            pyrePoint = impactPoint;
            // The positions are taken at pyreAt rather than at age, so they match the positions
            // the leap starts from.
            for (int i = 0; i < LANTERNS; i++) hookAt[i] = lanternAt(i, pyreAt);
            sound(laneCenter(age), SoundEvents.CHAIN_BREAK, 0.9f, 0.65f);
            sound(laneCenter(age), SoundEvents.IRON_DOOR_CLOSE, 0.75f, 0.55f);
            sound(laneCenter(age), SoundEvents.FIRECHARGE_USE, 0.85f, 0.95f);
            traumaNear(0.12f, 24);
            thrustSelf(0f);
        }
        if (age > pyreAt && age < arriveAt) { // sparks at the lanterns while the flame is in the air
            for (int i = 0; i < LANTERNS; i++) {
                // The null check covers hookAt having no entry for a lantern.
                Vec3 at = hookAt[i] == null ? lanternAt(i, age) : hookAt[i];
                mote(at.add(jitter(cageSize() * 0.5)), jitter(0.05).add(0, 0.03, 0),
                        10, 0.045f * scale, COLD_WHITE, VIOLET_FLAME, -0.002f, 0.93f);
            }
            if (age % 2 == 0) {
                sound(laneCenter(age), SoundEvents.FIRE_EXTINGUISH, 0.34f, 1.75f);
            }
        }
        // The burned flag makes contact fire at most once.
        if (age == arriveAt && !burned) { // contact
            burned = true;
            strikeTarget(1.4f, React.SCORCH);
            traumaNear(0.70f, 36);
            sound(pyreTarget(), SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.35f); // the pyre takes
            sound(pyreTarget(), SoundEvents.FIRECHARGE_USE, 1.0f, 0.55f);
            sound(pyreTarget(), SoundEvents.BLAZE_SHOOT, 0.8f, 0.7f);
            sound(pyreTarget(), SoundEvents.FIRE_EXTINGUISH, 0.75f, 0.6f);
            // Sparks burst off the target's body.
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(onTargetBody(), out.scale(0.20 + rnd.nextDouble() * 0.36).add(0, 0.16, 0),
                        16 + rnd.nextInt(14), 0.07f * scale,
                        rnd.nextInt(3) == 0 ? COLD_WHITE : VIOLET_FLAME, VIOLET_DEEP, 0.02f, 0.95f);
            }
            for (int i = 0; i < 12; i++) { // smoke rolling out along the ground, low
                puff(ground().add(jitter(span() * 0.7)).add(0, 0.12, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.03)), 30 + rnd.nextInt(14),
                        0.40f, 0.05f, GRAVE_AIR, 0.32f);
            }
        }
        // Ending at burnEnd lines the embers and crackle up with drawPyre's burn fade.
        if (age > arriveAt && age < burnEnd) {
            // Embers rise off the burning target.
            if (age % 2 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        13, 0.045f * scale, VIOLET_FLAME, COLD_WHITE, -0.003f, 0.94f);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.30f, 1.4f + rnd.nextFloat() * 0.3f);
            }
            if (age % 5 == 0) {
                sound(lanternAt(rnd.nextInt(LANTERNS), age),
                        SoundEvents.CHAIN_HIT, 0.22f, 0.7f + rnd.nextFloat() * 0.25f);
            }
        }
    }

    private void winkAct() { // the lanterns going out one by one
        // Nothing is emitted on or after the final tick.
        if (age >= duration) return;
        for (int i = 0; i < LANTERNS; i++) {
            // Lantern i winks on the tick within half a tick of winkAt + i. With a step of 1,
            // exactly one tick matches for each lantern.
            if (Math.abs(age - (winkAt + i * WINK_STEP)) > 0.5f) continue;
            Vec3 at = lanternAt(i, age);
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.42f, 1.2f + i * 0.08f);
            sound(at, SoundEvents.CHAIN_HIT, 0.30f, 1.4f + i * 0.05f);
            for (int k = 0; k < 4; k++) {
                mote(at.add(jitter(cageSize() * 0.5)), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        12, 0.035f * scale, PALE_VIOLET, VIOLET_DEEP, -0.002f, 0.94f);
            }
        }
        // Each cage clanks as it finishes sinking.
        for (int i = 0; i < LANTERNS; i++) {
            // The sink end is rounded to a tick. For example, 46 + 0 + 3.5 rounds to 50.
            if (Math.round(winkAt + i * WINK_STEP + SINK_TICKS) != age) continue;
            sound(lanternAt(i, age), SoundEvents.CHAIN_PLACE, 0.40f, 0.6f + i * 0.04f);
            sound(lanternAt(i, age), SoundEvents.IRON_DOOR_CLOSE, 0.30f, 0.7f);
        }
    }

    // A pair of footprints under every other lantern, a little behind it, placed
    // on the sampled surface.
    private void pressPrints() {
        // The cap is checked once before each batch of eight prints (lanterns 0, 2, 4 and 6, two
        // prints each). Six steps reach exactly 48.
        if (prints.size() >= MAX_PRINTS) return;
        Vec3 lane = aroundAim(0);
        for (int i = 0; i < LANTERNS; i += PRINT_STRIDE) {
            Vec3 at = lanternAt(i, age);
            // The print is taken flat behind the lantern along the file. Its height comes from
            // surfaceUnder below.
            Vec3 back = new Vec3(at.x, 0, at.z).subtract(lane.scale(spacing() * 0.3));
            Vec3 left = back.add(dir.scale(cageSize() * 0.25));
            Vec3 right = back.subtract(dir.scale(cageSize() * 0.25));
            // Prints sit 0.02 above the surface so they do not z-fight with it.
            prints.add(new Vec3(left.x, surfaceUnder(left.x, left.z, fieldY(i)) + 0.02, left.z));
            prints.add(new Vec3(right.x, surfaceUnder(right.x, right.z, fieldY(i)) + 0.02, right.z));
        }
    }

    // On a miss the strike point is pinned to the impact point, unless the target already burned.
    @Override protected void onMissed() {
        // Pinning the point after the burn would move the flame's ground effects away from where
        // contact happened.
        if (!burned) pyrePoint = impactPoint;
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Draw order matters here: the cages' flames first, then the lens, the leap and the pyre.
        drawCagedFlames(buf, cam, L, U, t);
        drawLens(buf, cam, t);
        drawLeap(buf, cam, L, U, t);
        drawPyre(buf, cam, L, U, t);
    }

    private void drawCagedFlames(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float s = cageSize();
        for (int i = 0; i < LANTERNS; i++) {
            float lit = flameIn(i, t);
            if (lit <= 0.02f) continue;
            Vec3 at = lanternAt(i, t);
            // The flame roots 0.75 cage sizes below the lantern center, just above the plate at
            // 1.0.
            Vec3 root = at.subtract(0, s * 0.75, 0);
            // The flame, a hot core at its root and a faint glow around the cage.
            FxGeometry.flameLick(buf, cam, L, U, root.x, root.y, root.z,
                    s * 1.55f * lit, s * 0.62f * lit, 0, 0,
                    VIOLET_DEEP, VIOLET_FLAME, COLD_WHITE, 0.9f * fade,
                    (float) (t * 0.5 + hangPhase[i] * 2), 7);
            FxGeometry.sphereBand(buf, cam, root.add(0, s * 0.22, 0), UP, s * 0.26f * lit,
                    -POLE, POLE, 2, 8, COLD_WHITE, VIOLET_FLAME, 0.9f * fade, 0.35f * fade);
            FxGeometry.sphereBand(buf, cam, at, UP, s * 1.15f * lit, -POLE, POLE, 1, 8,
                    VIOLET_DEEP, VIOLET_FLAME, 0.09f * fade, 0.14f * fade);
            // Pools of light on the floor ahead of the lantern, toward the target.
            Vec3 f = facing(at);
            double fy = fieldY(i); // the lantern's own floor
            for (int p = 0; p < 3; p++) {
                // The three pools sit at 0.6, 1.55 and 2.5 cage sizes ahead. Each one is smaller
                // and fainter than the last.
                double push = s * (0.6 + p * 0.95);
                FxGeometry.disc(buf, cam, new Vec3(at.x + f.x * push, fy + 0.04, at.z + f.z * push), UP,
                        s * (1.7f - p * 0.42f) * lit, 12,
                        VIOLET_FLAME, VIOLET_DEEP,
                        (0.17f - p * 0.045f) * lit * fade, 0f);
            }
        }
    }

    // A glowing lens on the side of each cage that faces the target.
    private void drawLens(VertexConsumer buf, Vec3 cam, float t) {
        float s = cageSize();
        for (int i = 0; i < LANTERNS; i++) {
            float lit = flameIn(i, t);
            if (lit <= 0.02f) continue;
            Vec3 at = lanternAt(i, t);
            Vec3 face = facing(at);
            // The lens is pushed 0.88 cage sizes toward the target, just outside the band's radius
            // of 0.8.
            FxGeometry.disc(buf, cam, at.add(face.scale(s * 0.88)), face, s * 0.7f,
                    10, COLD_WHITE, VIOLET_DEEP, 0.5f * lit * fade, 0.18f * lit * fade);
        }
    }

    // While the flame leaps: ribbons through the pinned lantern positions to the
    // strike point, with a flame tongue and a hot core on each segment.
    private void drawLeap(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float k = leapK(t);
        // The ribbon is drawn only strictly inside the leap, and only after pyreAct has pinned the
        // positions.
        if (!pyreLit || k <= 0f || k >= 1f) return;
        float a = (1f - k * 0.55f) * fade;
        float s = cageSize();
        // Seven pinned lanterns plus the strike point make eight points, so there are seven
        // segments.
        Vec3[] pts = new Vec3[LANTERNS + 1];
        for (int i = 0; i < LANTERNS; i++) pts[i] = hookAt[i] == null ? lanternAt(i, t) : hookAt[i];
        pts[LANTERNS] = pyreTarget();
        float w = s * 0.8f;
        FxGeometry.ribbon(buf, cam, L, U, pts, w * 2.0f, w * 0.9f, VIOLET_DEEP, VIOLET_FLAME, 0.22f * a, 0.34f * a);
        FxGeometry.ribbon(buf, cam, L, U, pts, w, w * 0.3f, VIOLET_FLAME, COLD_WHITE, 0.95f * a, 1.0f * a);
        for (int i = 0; i < LANTERNS; i++) {
            Vec3 p = pts[i];
            Vec3 rise = pts[i + 1].subtract(p);
            // A segment of zero length gets an upward tongue, so it never aims along a zero
            // vector.
            FxGeometry.flameTongueDir(buf, cam, L, U, p.x, p.y, p.z,
                    rise.lengthSqr() < 1.0e-6 ? UP : rise, s * 1.6f, s * 0.32f,
                    VIOLET_FLAME, COLD_WHITE, 0.85f * a, (float) (t * 0.7 + i));
            FxGeometry.sphereBand(buf, cam, p, UP, s * 0.34f, -POLE, POLE, 2, 8,
                    COLD_WHITE, VIOLET_FLAME, 0.85f * a, 0.3f * a);
        }
    }

    private void drawPyre(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The pyre starts at contact.
        if (t < arriveAt) return;
        // burnEnd - arriveAt is at least 6 by construction, so this never divides by zero. The
        // burn fades linearly from 1 at contact to 0 at burnEnd.
        float burn = Math.max(0, 1f - (t - arriveAt) / (burnEnd - arriveAt));
        if (burn <= 0.02f) return;
        float flash = Math.max(0, 1f - (t - arriveAt) / 5f); // ignition flash, gone after five ticks
        AABB body = victim();
        double ys = body.getYsize(), rx = body.getXsize() * 0.62, rz = body.getZsize() * 0.62;
        double rootY = body.minY + ys * 0.12; // low on the body
        // Eight flames licking around the body.
        for (int i = 0; i < PYRE_LICKS; i++) {
            // Eight licks spaced an eighth of a turn apart circle slowly at 0.05 radians per tick.
            // The ellipse is 0.62 of the box on each axis.
            double a = (Math.PI / 4) * i + t * 0.05;
            Vec3 on = new Vec3(targetCenter.x + Math.cos(a) * rx, rootY + Math.sin(t * 0.2 + i) * 0.08,
                    targetCenter.z + Math.sin(a) * rz);
            FxGeometry.flameLick(buf, cam, L, U, on.x, on.y, on.z,
                    (float) (ys * 0.9) * burn, (float) (rx * 0.45) * burn, 0, 0,
                    VIOLET_DEEP, VIOLET_FLAME, COLD_WHITE, 0.88f * fade, (float) (t * 0.55 + i * 1.7), 6);
        }
        // Two flame tongues rising off the sides.
        Vec3 side = aroundAim(0);
        for (int s = 0; s < 2; s++) {
            Vec3 n = s == 0 ? side : side.scale(-1);
            Vec3 at = targetCenter.add(n.scale(rx * 0.9)).add(0, ys * 0.35, 0);
            FxGeometry.flameTongueDir(buf, cam, L, U, at.x, at.y, at.z, n.add(0, 0.7, 0),
                    (float) (ys * 0.8) * burn, (float) (rx * 0.3) * burn,
                    VIOLET_FLAME, COLD_WHITE, 0.85f * fade, (float) (t * 0.6 + s * 2));
        }
        // Ignition: an expanding ring, the ground flare and a small star burst.
        if (flash > 0.03f) {
            // The ring grows from 0.8 to 4.0 times rx as the flash dies over five ticks.
            MoveFxDraw.camRing(buf, cam, L, U, pyreTarget(), (float) (rx * (0.8 + (1 - flash) * 3.2)), 0.22f,
                    PALE_VIOLET, 0.55f * flash * fade, 26);
            lanternFlare(buf, cam, L, U, t, rx, rz, flash);
            FxGeometry.starBurst(buf, cam, L, U, pyreTarget().x, pyreTarget().y, pyreTarget().z, 0.28f, 0.1f,
                    6, VIOLET_FLAME, COLD_WHITE, 0.28f * flash * fade, t * 0.2f);
        }
        // A burning ring on the ground.
        Vec3 g = ground();
        FxGeometry.ring(buf, cam, g.x, g.y + 0.05, g.z, (float) (Math.max(rx, rz) * (1.25 + 0.08 * Math.sin(t * 0.22))),
                0.28f * scale, VIOLET_FLAME, 0.45f * burn * fade, 30);
    }

    // Light slots fanning out over the ground from the strike point, with a
    // flame tongue out past every other one.
    private void lanternFlare(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                              float t, double rx, double rz, float flash) {
        Vec3 at = pyreTarget();
        double fy = ground().y + 0.06;
        double span = Math.max(rx, rz), rIn = span * 0.45;
        // Slots reach from 1.4 to 6.0 span as the flash fades. Tongues ride out from 1.0 to 3.4
        // span.
        double reach = span * (1.4 + (1 - flash) * 4.6);
        double front = span * (1.0 + (1 - flash) * 2.4);
        double halfSlot = 0.10069207223044208;
        float slotA = 0.4f * flash * fade;
        for (int i = 0; i < FLARE_SLOTS; i++) {
            double a = (Math.PI * 2 / FLARE_SLOTS) * i + t * 0.03;
            // Each slot is a fixed angular wedge centred on its direction. It fades from the inner
            // radius out to its far end.
            double a0 = a - halfSlot, a1 = a + halfSlot;
            FxGeometry.quadShaded(buf, cam,
                    at.x + Math.cos(a0) * rIn, fy, at.z + Math.sin(a0) * rIn, COLD_WHITE, slotA,
                    at.x + Math.cos(a0) * reach, fy, at.z + Math.sin(a0) * reach, VIOLET_FLAME, 0.0f,
                    at.x + Math.cos(a1) * reach, fy, at.z + Math.sin(a1) * reach, VIOLET_FLAME, 0.0f,
                    at.x + Math.cos(a1) * rIn, fy, at.z + Math.sin(a1) * rIn, COLD_WHITE, slotA);
            // Tongues sit on the even slots only, six of the twelve.
            if (i % 2 == 0) {
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                FxGeometry.flameTongueDir(buf, cam, L, U, at.x + out.x * front, fy, at.z + out.z * front,
                        out.scale(0.55).add(0, 1, 0), (float) (span * 1.5) * flash, (float) (span * 0.22),
                        VIOLET_FLAME, COLD_WHITE, 0.8f * flash * fade, (float) (t * 0.6 + i));
            }
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float s = cageSize();
        // Prints are drawn every frame for the whole effect and are never removed.
        for (Vec3 p : prints) { // the footprints
            FxGeometry.disc(fog, cam, p, UP, s * 0.35f, 8, GRAVE_AIR, GRAVE_AIR, 0.5f * fade, 0.12f * fade);
        }
        float open = openness(t);
        for (int i = 0; i < LANTERNS; i++) {
            float alive = cageAlive(i, t);
            if (alive <= 0.02f) continue;
            Vec3 at = lanternAt(i, t);
            // Opened doors creak back and forth.
            float creak = open <= 0 ? 0f : 0.10f * (float) Math.sin(t * 0.3 + hangPhase[i]);
            // Cages outlive their flames. They stay drawn while sinking and fade only after they
            // are down.
            drawCage(fog, cam, at, facing(at), s, Math.max(0, open + creak), 0.95f * alive * fade);
        }
    }

    // An iron cage: base plate and pan, a lid that lifts as it opens, two front
    // corner bars, two back doors swinging open on hinge posts, a band round the
    // middle and a hook on top.
    private void drawCage(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 face, float s, float open, float a) {
        Vec3 right = face.cross(UP);
        // A vertical face would give a zero cross product, so the side axis falls back to world X.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 bottom = at.subtract(0, s, 0);
        // The lid lifts up to 0.85 cage sizes when fully open.
        Vec3 lid = at.add(0, s * (1.0f + open * 0.85f), 0);
        float bar = s * 0.11f;
        // Base plate and a short pan under it.
        FxGeometry.disc(fog, cam, bottom, UP, s * 0.92f, PLATE_SIDES, IRON, IRON_LIGHT, a, a);
        FxGeometry.cylinder(fog, cam, bottom.subtract(0, s * 0.12, 0), bottom, s * 0.62f, s * 0.92f,
                PLATE_SIDES, IRON, IRON_LIGHT, a, a);
        // The lid and its cap.
        FxGeometry.disc(fog, cam, lid, UP, s * 0.86f, PLATE_SIDES, IRON_LIGHT, IRON, a, a);
        FxGeometry.cylinder(fog, cam, lid, lid.add(0, s * 0.3, 0), s * 0.86f, s * 0.30f, PLATE_SIDES, IRON, IRON_LIGHT, a, a);
        // Front corner bars, leaning out as the lid lifts.
        for (int b = 0; b < 2; b++) {
            // The two bars sit at 45 and 135 degrees, the front corners either side of the face.
            double ang = Math.PI / 4 + (Math.PI / 2) * b;
            Vec3 out = right.scale(Math.cos(ang)).add(face.scale(Math.sin(ang)));
            Vec3 foot = bottom.add(out.scale(s * 0.78));
            Vec3 top = lid.add(out.scale(s * 0.74 * (1.0f + open * 1.7f)));
            FxGeometry.cylinder(fog, cam, foot, top, bar, bar * 0.85f, BAR_SIDES, IRON, IRON_LIGHT, a, a);
        }
        // Back doors swinging open on their hinge posts.
        Vec3 back = face.scale(-1);
        for (int d = 0; d < 2; d++) {
            double sideSign = d == 0 ? 1 : -1;
            Vec3 hinge = bottom.add(right.scale(sideSign * s * 0.8)).add(back.scale(s * 0.55));
            // When fully open, each door turns 1.25 radians from closed. Closed, the two leaves
            // lie along the back, each pointing inward.
            double ang = open * 1.25;
            Vec3 leaf = right.scale(-sideSign * Math.cos(ang)).add(back.scale(Math.sin(ang)));
            Vec3 tip = hinge.add(leaf.scale(s * 0.9));
            FxGeometry.wall(fog, cam, hinge, tip, s * 1.6f, IRON, IRON_LIGHT, a, a);
            FxGeometry.cylinder(fog, cam, hinge, hinge.add(0, s * 1.6, 0), bar * 0.9f, bar * 0.8f,
                    BAR_SIDES, IRON, IRON_LIGHT, a, a);
        }
        // The band round the middle, widening as the cage opens.
        FxGeometry.cylinder(fog, cam, at.subtract(0, bar * 0.6f, 0), at.add(0, bar * 0.6f, 0),
                s * 0.8f * (1 + open * 0.8f), s * 0.8f * (1 + open * 0.8f), 8, IRON_LIGHT, IRON, a, a);
        // The hook on top of the lid.
        Vec3 hookTop = lid.add(0, s * 0.95f, 0);
        FxGeometry.cylinder(fog, cam, lid.add(0, s * 0.28f, 0), hookTop, bar * 0.6f, bar * 0.5f,
                BAR_SIDES, IRON_LIGHT, IRON, a, a);
        FxGeometry.sphereBand(fog, cam, hookTop, UP, bar * 1.5f, -POLE, POLE, 1, 6, IRON, IRON_LIGHT, a, a);
    }
}
