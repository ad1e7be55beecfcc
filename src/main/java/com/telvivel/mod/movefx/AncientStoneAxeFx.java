package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The ancient stone axe's chop. A rind of stone gathers on the blade through the hoist while
 * cracks run out under the caster's feet; then the hew knocks the target down, tears a socket
 * in it and sheds wedges that lodge in the target or are flung to the ground.
 *
 * Aim is read once, at the hew, and held.
 */
final class AncientStoneAxeFx extends AbstractMoveFx
{
    private static final int STONE       = -7633544;
    private static final int STONE_DARK  = -12435912;
    private static final int SLATE       = -13948893;
    private static final int FRACTURE    = -1778492;
    private static final int SPARK       = -10078;   // impact bite, never the baseline
    private static final int DUST        = -9542828;

    // Geometry is authored at the beat the clip was timed to; beat() re-proportions it when
    // the clip has been re-timed.
    private static final int NOMINAL     = 52;
    private static final int RIND_END    = 14;
    private static final int HEW_NOMINAL = 28;
    // The fraction of the clip the chop falls inside.
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    // The hand side that leads the haul.
    private static final int LEAD_SIDE   = 1;

    // --- rind on the blade through the load -----------------------------------------------
    private static final long EDGE_WINDOW_MS = 260;

    // --- cracks run out under their feet ---------------------------------------------------
    private static final int CRACKS    = 5;
    private static final int CRACK_STEPS = 4;
    private static final float CRACK_REACH = 0.9f;  // of the caster's reach from his feet
    private static final float CRACK_LIFT  = 0.02f;
    private static final float CRACK_FADE  = 30f;   // ticks to close once the axe lands

    // --- impact ----------------------------------------------------------------------------
    private static final float WASH_TICKS   = 22f;
    private static final float SOCKET_TICKS = 28f;
    private static final int   HAIRLINES    = 7;     // lines torn outward from the bite

    // --- the grain — split along it, not into the head -------------------------------------
    private static final float GRAIN_TICKS  = 8f;
    private static final int   GRAIN_WEDGES = 8;

    // --- wedges sheared off in the hew -----------------------------------------------------
    private static final int   WEDGES      = 9;
    private static final int   SPALL       = 4;      // flung rather than lodged
    private static final float WEDGE_LEN   = 0.13f;  // of the caster's reach
    private static final float WEDGE_SPREAD = 0.05f;
    private static final float WEDGE_WIDE  = 0.30f;  // of its length
    private static final double SPALL_GRAVITY = 0.046;
    private static final double SPALL_DRAG = 0.96;
    private static final double REST_SKID = 0.32;
    private static final double REST_LIFT = 0.05;
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    private final List<Wedge> wedges = new ArrayList<>();

    /** A wedge of the rind. Lodged ones ride the bite with the target; spalled ones are
     *  flung and settle on whatever ground they land on. */
    private static final class Wedge
    {
        Vec3 offset;   // seat relative to the target, set while lodged
        Vec3 lean;     // blade-in axis while lodged, settled axis once down
        Vec3 pos, prev, vel;
        double yaw, spin;
        float len, wide;
        long seed;
        boolean lodged;
        boolean resting;
        /** World Y of the ground under the spall, probed once as it first falls. */
        double floor = Double.NaN;
    }

    private final List<Vec3[]> cracks = new ArrayList<>(); // each: CRACK_STEPS points off his feet
    private Vec3 crackRoot;

    private final int rindEnd;     // the gather is over
    private final int hewTick;     // the axe lands
    private final int smashTick;   // SMASH_TO_IMPACT ticks ahead, so the blast lands as it comes down

    private float rind;            // 1 = fully gathered on the blade
    private boolean gathered;
    private boolean hewn;
    private boolean broken;
    private int hewAt = -1;
    /** How many wedges have already rung on the ground — only so many get to make the sound. */
    private int landed;
    /** Where the blade sits on the target, frozen at the hew. Null until then, and null again
     *  if he slipped the chop — the socket and anything it would seat on both follow this. */
    private Vec3 socketOffset;
    /** Aim frozen at the hew, for the grain. */
    private Vec3 hewAxis = new Vec3(1, 0, 0);
    private Vec3 grainUp = UP;
    private Vec3 hewGround;

    AncientStoneAxeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                      float scale, int durationTicks)
    {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The hew lands on beat(HEW_NOMINAL) but is held inside the contact window: e.g. duration
        // 40 gives beat 22, clamped up to round(40*0.46)=18 or down to round(40*0.62)=25, so 22
        // stands; duration 100 gives beat 54, clamped to 54..62, so 54.
        this.hewTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(HEW_NOMINAL)));
        // Kept at tick 1 or later so a short clip whose hew falls inside the smash lead still
        // fires the smash; when the hew is too early the smash lands late rather than never.
        this.smashTick = Math.max(1, hewTick - RigGestures.SMASH_TO_IMPACT);
        // The gather ends at least two ticks before the hew so the haul has ticks of its own, and
        // never before tick 2 so gather() divides by a non-zero count.
        this.rindEnd = Math.max(2, Math.min(hewTick - 2, beat(RIND_END)));
    }

    /** A tick of the nominal clip, re-proportioned to this run's actual length. */
    private int beat(int nominal)
    {
        // Scales a nominal tick by duration/52: nominal 28 at duration 104 gives 56; the result is
        // never below 1, so divisors and tick tests built on it stay valid.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0f ? 0f : k > 1f ? 1f : k; }

    private AABB body()
    {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        if (user != null && !user.isRemoved()) return drawnBox(user);
        // With no posed box and no live caster, a one-block-wide box hung from the source stands
        // in, so reach() still has a size to work from.
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The longest side of the caster's box — the reach everything here is sized by. */
    private double reach()
    {
        AABB box = body();
        double h = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box would size every effect to nothing, so anything under a thousandth of a
        // block falls back to a reach of 1.
        return h > 0.001 ? h : 1.0;
    }

    /** Aim flattened to the ground. */
    private Vec3 flatAim()
    {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Aim straight up or down has no ground heading; +X is used so the lead hand is never
        // placed along a zero vector.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** The floor under a column of the world, probed from the caster's ground height. */
    private Vec3 floorUnder(double x, double z)
    {
        return new Vec3(x, surfaceUnder(x, z, casterGround().y), z);
    }

    /** The hand the axe leads with. */
    private Vec3 leadLimb()
    {
        AABB box = body();
        return mainHand(box.getCenter().add(flatAim().scale(box.getXsize() * 0.36))
                .add(0, box.getYsize() * 0.14, 0));
    }

    /** Where the blade sits: where it bit, carried with the target so the scar stays put. */
    private Vec3 socketAt()
    {
        return socketOffset == null ? impactPoint : targetCenter.add(socketOffset);
    }

    // ═════════════════════════════════════════ tick ═══════════════════════════════════════

    @Override
    protected void onTick()
    {
        // Gather runs through rindEnd inclusive and the haul fills the ticks up to the hew; from
        // the hew on neither runs, so the rind stops growing once it is hewn.
        if (age <= rindEnd) gather();
        else if (age < hewTick) haul();

        // Compared with ==, so the smash and its sounds fire once; a tick skipped past smashTick
        // would drop them.
        if (age == smashTick)
        {
            // The rig's smash, timed to land on the hew.
            smashSelf(0f);
            sound(body().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.8f, 0.7f);
            sound(body().getCenter(), SoundEvents.STONE_FALL, 0.55f, 0.65f);
        }
        if (age == smashTick + 2) sound(body().getCenter(), SoundEvents.STONE_HIT, 0.5f, 0.7f);

        // Tested with >= so the hew still happens if the exact hewTick was never ticked; the flag
        // keeps it to one call.
        if (age >= hewTick && !hewn) hew();
        // breakRind() runs the tick after hew() in the same pass, so it sees the frozen aim, grain
        // and socketOffset.
        if (hewn && !broken) breakRind();
        // Sift waits four ticks past the hew so the wedges are seated first, then runs on every
        // third tick.
        if (hewn && age > hewTick + 4 && age % 3 == 0) sift();

        // Every wedge steps every tick, including lodged ones, which must follow the target each
        // tick.
        for (Wedge w : wedges) step(w);
    }

    /** The hoist — the rind crawls up the edge and the weight comes back over his head. */
    private void gather()
    {
        // Adds 1/rindEnd per call, reaching 1 after rindEnd gather ticks; e.g. rindEnd 14 gives
        // about 0.071 a tick, capped at 1.
        rind = Math.min(1f, rind + 1f / (float) rindEnd);

        if (!gathered)
        {
            // Set before cutting so the cracks and the low thunder happen only on the first gather
            // tick.
            gathered = true;
            cutCracks();
            // Stone under stone finding each other — a low thunder, not a single crack.
            sound(casterGround(), SoundEvents.ROOTED_DIRT_BREAK, 0.75f, 0.6f);
            sound(casterGround(), SoundEvents.TUFF_BREAK, 0.6f, 0.8f);
            sound(casterGround(), SoundEvents.DEEPSLATE_BREAK, 0.5f, 0.7f);
        }

        // The load strains: a tick of stone every few beats through the hoist.
        if (age % 4 == 0)
            sound(leadLimb(), SoundEvents.STONE_HIT, 0.4f, 1.15f + rnd.nextFloat() * 0.35f);

        Vec3 ground = casterGround();
        double r = reach();
        // Grit kicked up around his feet as the weight loads.
        for (int i = 0; i < 2; i++)
        {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double out = r * (0.25 + rnd.nextDouble() * 0.5);
            Vec3 at = floorUnder(ground.x + Math.cos(ang) * out, ground.z + Math.sin(ang) * out);
            puff(at.add(0, 0.05, 0), new Vec3(0, 0.055, 0).add(new Vec3(Math.cos(ang), 0, Math.sin(ang))
                            .scale(-0.03)),
                    22 + rnd.nextInt(10), 0.18f, 0.026f, DUST, 0.26f, 0.0024f, 0.93f);
        }

        // Stone sliding on stone up the haft.
        Vec3 limb = handAt(LEAD_SIDE);
        // Falls back to the other hand when the lead hand cannot be placed; with neither, a dimmer
        // mote on the body every second tick stands in.
        if (limb == null) limb = handAt(-LEAD_SIDE);
        if (limb != null)
            mote(limb.add(jitter(r * 0.07)), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                    10, 0.045f * scale, STONE, FRACTURE, 0.004f, 0.94f);
        else if (age % 2 == 0)
            mote(onCasterBody(), new Vec3(0, 0.015, 0).add(jitter(0.015)),
                    12, 0.04f * scale, STONE_DARK, STONE, 0.002f, 0.95f);
    }

    /** The held load — dust still falling off the edge as it comes up. */
    private void haul()
    {
        // Pinned at 1 so a gather cut short by a small rindEnd still shows the full rind while
        // hauling.
        rind = 1f;
        Vec3 limb = handAt(LEAD_SIDE);
        if (limb == null) limb = handAt(-LEAD_SIDE);
        if (limb != null && age % 2 == 0)
            puff(limb.add(jitter(reach() * 0.06)), new Vec3(0, -0.02, 0).add(jitter(0.015)),
                    20 + rnd.nextInt(8), 0.14f, 0.022f, DUST, 0.24f, 0.0026f, 0.93f);
    }

    /** Cracks that run out under his feet in a rough star, each following the floor. */
    private void cutCracks()
    {
        Vec3 ground = casterGround();
        // The root sits just above the floor so the first segment does not sink into the ground.
        crackRoot = ground.add(0, CRACK_LIFT, 0);
        double run = reach() * CRACK_REACH;
        for (int i = 0; i < CRACKS; i++)
        {
            // Spread them and put a kink in each, so they read as stone splitting and not a
            // ring being drawn.
            double ang = Math.PI * 2 / CRACKS * i + rnd.nextDouble() * 0.6;
            Vec3[] path = new Vec3[CRACK_STEPS];
            double r = 0;
            for (int k = 0; k < CRACK_STEPS; k++)
            {
                // Each step moves the same run/CRACK_STEPS outward; at reach 2 that is 1.8/4 =
                // 0.45 per step, ending 1.8 out.
                r += run / CRACK_STEPS;
                double wob = (rnd.nextDouble() - 0.5) * 0.5;
                double x = ground.x + Math.cos(ang + wob) * r;
                double z = ground.z + Math.sin(ang + wob) * r;
                // Each point drops to the floor under it, so a crack follows steps and slopes
                // instead of cutting through them.
                path[k] = floorUnder(x, z).add(0, CRACK_LIFT, 0);
            }
            cracks.add(path);
        }
    }

    // ═════════════════════════════════════ the hew ═══════════════════════════════════════

    private void hew()
    {
        hewn = true;
        hewAt = age;
        // Aim, socket and the ground under the bite are frozen here; the grain, hairlines, socket
        // and wash all read these values rather than the live aim.
        hewAxis = dir;
        socketOffset = impactPoint.subtract(targetCenter);
        // The ground under the bite, for the wash.
        hewGround = groundAt(impactPoint.x, impactPoint.z);

        // The grain: world up folded out of the aim, so the split runs across the swing.
        Vec3 up = UP.subtract(hewAxis.scale(UP.dot(hewAxis)));
        // When aiming straight up or down nothing is left, so a direction around the aim is used
        // instead.
        grainUp = up.lengthSqr() < 1e-6 ? aroundAim(0) : up.normalize();

        strikeTarget(1.4f, AbstractMoveFx.React.KNOCKDOWN);
        traumaNear(0.78f, 32);

        sound(socketAt(), SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0f, 0.85f);
        sound(socketAt(), SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.55f);
        sound(socketAt(), SoundEvents.ANVIL_LAND, 0.55f, 0.7f);
        sound(socketAt(), SoundEvents.GRAVEL_BREAK, 0.8f, 0.85f);
        sound(socketAt(), SoundEvents.STONE_BREAK, 0.6f, 1.5f);

        // Splinters thrown out of the bite.
        for (int i = 0; i < 24; i++)
        {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.45)).add(hewAxis.scale(0.2)).normalize();
            mote(socketAt(), out.scale(0.18 + rnd.nextDouble() * 0.3).add(0, 0.12, 0),
                    14 + rnd.nextInt(12), 0.06f * scale, rnd.nextBoolean() ? FRACTURE : SPARK,
                    STONE, 0.032f, 0.94f);
        }
        // The dust comes up around it.
        for (int i = 0; i < 9; i++)
            puff(socketAt().add(jitter(reach() * 0.3)), hewAxis.scale(0.04).add(0, 0.04, 0),
                    26 + rnd.nextInt(12), 0.32f, 0.048f, DUST, 0.34f, 0.0018f, 0.94f);
        // Dust rolled out along the ground under the bite.
        for (int i = 0; i < 12; i++)
        {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            puff(hewGround.add(out.scale(reach() * (0.3 + rnd.nextDouble() * 0.6))).add(0, 0.05, 0),
                    out.scale(0.08 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    28 + rnd.nextInt(12), 0.34f, 0.055f, DUST, 0.32f, 0.0018f, 0.94f);
        }
    }

    /** The rind shears loose — some wedges are lodged in the bite and ride the target. The
     *  rest burst off it and find the ground. */
    private void breakRind()
    {
        broken = true;
        double reach = reach();
        Vec3 from = leadLimb();
        for (int i = 0; i < WEDGES; i++)
        {
            Wedge w = new Wedge();
            w.len = (float) (reach * (WEDGE_LEN + WEDGE_SPREAD * rnd.nextFloat()));
            w.wide = w.len * WEDGE_WIDE;
            w.seed = rnd.nextLong();
            w.yaw = rnd.nextDouble() * Math.PI * 2;
            w.spin = (rnd.nextDouble() - 0.5) * 0.8;
            w.pos = from;
            w.prev = from;

            // Lodge only if he actually caught it.
            if (i < WEDGES - SPALL && !missed)
            {
                Vec3 seat = onTargetBody();
                Vec3 out = seat.subtract(targetCenter);
                w.offset = out;
                // The lean points mostly out from the target center and partly back against the
                // swing: 0.58 outward, 0.42 against hewAxis, then made unit length.
                w.lean = out.lengthSqr() < 1e-6 ? UP
                        : out.normalize().scale(0.58).add(hewAxis.scale(-0.42)).normalize();
                w.lodged = true;
                w.pos = seat;
                w.prev = seat;
            }
            else
            {
                // Flung up the grain, outward, and a little along the swing.
                Vec3 out = grainUp.scale(0.35 + rnd.nextDouble() * 0.5)
                        .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.8))
                        .add(dir.scale(0.25)).normalize();
                // Flung wedges start at the lead hand with a speed of 0.24 to 0.44 per tick.
                w.vel = out.scale(0.24 + rnd.nextDouble() * 0.2);
                w.lean = out;
            }
            wedges.add(w);
        }

        // The first few lodged wedges ring as they bite — only a few, so it does not sound
        // like a crowd of them.
        int rang = 0;
        for (Wedge w : wedges) if (w.lodged)
        {
            // Only the first four lodged wedges ring; with five lodged, one stays silent.
            if (rang++ < 4) sound(w.pos, SoundEvents.STONE_HIT, 0.5f, 0.6f + rnd.nextFloat() * 0.3f);
        }
    }

    /** Dust threading out of a lodged wedge. */
    private void sift()
    {
        for (Wedge w : wedges) if (w.lodged)
        {
            // Each lodged wedge sifts about one call in three, so the dust trickles instead of
            // pouring.
            if (rnd.nextInt(3) != 0) continue;
            Vec3 at = targetCenter.add(w.offset);
            puff(at.add(jitter(0.05)), new Vec3(0, -0.025, 0).add(jitter(0.008)),
                    20 + rnd.nextInt(10), 0.09f, 0.016f, DUST, 0.24f, 0.002f, 0.94f);
        }
    }

    // ═══════════════════════════════ wedge physics ═══════════════════════════════════════

    /** Where a wedge sits: on the bite with the target, or on the ground. */
    private Vec3 seatOf(Wedge w, double pt)
    {
        // Lodged wedges sit on the live target with no interpolation; loose ones blend between the
        // last two steps by partial tick pt.
        return w.lodged ? targetCenter.add(w.offset) : w.prev.lerp(w.pos, pt);
    }

    private void step(Wedge w)
    {
        // A lodged wedge tracks the target's center plus its seat offset, so it moves with the
        // target and never falls.
        if (w.lodged) { w.prev = w.pos; w.pos = targetCenter.add(w.offset); return; }

        w.prev = w.pos;
        if (w.resting) return; // lies where it fell, and stays

        // Fall under gravity and drag.
        w.vel = w.vel.add(0, -SPALL_GRAVITY, 0).scale(SPALL_DRAG);
        w.pos = w.pos.add(w.vel);
        w.yaw += w.spin;
        // The floor is only probed once the wedge is falling, so a wedge still rising takes no
        // ground probe.
        if (w.vel.y >= 0) return; // still carrying upward, no floor yet
        if (Double.isNaN(w.floor))
        {
            // Probed once per fall from the wedge's own column; where there is no surface the
            // floor becomes negative infinity and the wedge falls without landing.
            double under = surfaceUnder(w.pos.x, w.pos.z, Double.NaN);
            w.floor = Double.isNaN(under) ? NO_FLOOR : under;
        }
        // A wedge lands once it drops below REST_LIFT above the probed floor, and is then held at
        // that height.
        if (w.pos.y >= w.floor + REST_LIFT) return;

        // First strike: kill the fall to a skid and lay it flat. Only the first few ring off
        // the ground — a handful of stone singing reads as a land; all of them would not.
        w.pos = new Vec3(w.pos.x, w.floor + REST_LIFT, w.pos.z);
        // The vertical speed is dropped and the ground speed cut to 0.32, though a resting wedge
        // no longer moves.
        w.vel = new Vec3(w.vel.x * REST_SKID, 0, w.vel.z * REST_SKID);
        w.spin = 0;
        w.resting = true;
        w.lean = UP;
        // The landed count is kept across all wedges, so at most four landings make a sound.
        if (landed < 4)
        {
            landed++;
            sound(w.pos, SoundEvents.STONE_HIT, 0.4f, 0.7f + rnd.nextFloat() * 0.3f);
            puff(w.pos.add(0, 0.04, 0), new Vec3(0, 0.025, 0).add(jitter(0.015)),
                    18 + rnd.nextInt(8), 0.14f, 0.024f, DUST, 0.26f, 0.0016f, 0.94f);
        }
    }

    @Override
    protected void onMissed()
    {
        // Clearing the offset turns off the grain, hairlines and socket, and socketAt() goes back
        // to the live impact point.
        socketOffset = null;
        for (Wedge w : wedges) if (w.lodged)
        {
            w.lodged = false;
            w.offset = null;
            w.resting = false;
            // The floor is cleared so the freed wedge probes fresh ground under wherever it drops.
            w.floor = Double.NaN;
            // Lodged wedges are freed along the grain and a little along the aim; they already sit
            // on the target, so they fall from there.
            w.vel = grainUp.scale(0.22).add(dir.scale(0.12));
        }
    }

    // ═══════════════════════════════ renderer ═══════════════════════════════════════════

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t)
    {
        if (fade <= 0.03f) return;
        // pt is the partial tick in 0..1, clamped so a frame time ahead of or behind age does not
        // push lerps out of range.
        double pt = Math.max(0, Math.min(1, t - age));

        // The weight on the blade, until the hew.
        drawRind(buffer, cam, camLeft, camUp);

        // The split along the grain, for a few ticks after the hew.
        drawGrain(buffer, cam, camLeft, camUp, t);

        // The bite and what it started.
        drawHairlines(buffer, cam, camLeft, camUp, t);

        // The wedges — lodged, tumbling, or lying where they fell.
        drawWedgeFaces(buffer, cam, camLeft, camUp, t, pt);
    }

    /** The rind along the edge, drawn on the lead side, or the other side if that one
     *  could not be drawn. */
    private void drawRind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp)
    {
        if (rind <= 0.02f || hewn) return;
        float r = (float) (reach() * 0.085);
        float a = (0.3f + 0.55f * rind) * fade;
        // edgeFlow returns false when it could not draw on that side, and only then is the other
        // hand tried.
        if (!edgeFlow(buffer, cam, camLeft, camUp, LEAD_SIDE, EDGE_WINDOW_MS, r, STONE, FRACTURE, a))
            edgeFlow(buffer, cam, camLeft, camUp, -LEAD_SIDE, EDGE_WINDOW_MS, r, STONE, FRACTURE, a);
    }

    /** The split along the grain, flashing out of the bite. Skipped on a miss, where there
     *  was never a hew for it to point at. */
    private void drawGrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t)
    {
        if (!hewn || hewAt < 0 || missed || socketOffset == null) return;
        float since = t - hewAt;
        if (since < 0 || since >= GRAIN_TICKS) return;
        float k = since / GRAIN_TICKS;
        float a = (1f - k) * fade;

        double reach = reach();
        Vec3 at = socketAt().subtract(hewAxis.scale(reach * 0.05));
        double run = reach * (0.35 + 0.75 * k);
        FxGeometry.segment(buffer, cam, camLeft, camUp,
                at.add(grainUp.scale(-run)), at.add(grainUp.scale(run)),
                (float) (reach * 0.022 * (1f - k) + 0.006), FRACTURE, 0.7f * a);

        // Splinters riding the line apart.
        for (int i = 0; i < GRAIN_WEDGES; i++)
        {
            int side = i % 2 == 0 ? 1 : -1;
            // Fanned off the bite, alternating sides of the grain.
            double f = (i / 2) / (double) Math.max(1, GRAIN_WEDGES / 2 - 1);
            // Angles run from 0.35 to 2.45 radians from the reversed aim, so the splinters fan
            // from near back along the swing to past the side.
            double ang = 0.35 + f * 2.1;
            Vec3 out = hewAxis.scale(-Math.cos(ang)).add(grainUp.scale(Math.sin(ang) * side))
                    .normalize();
            Vec3 base = at.add(out.scale(reach * 0.06));
            FxGeometry.shard(buffer, cam, base, base.add(out.scale(reach * (0.18 + 0.55 * k))),
                    (float) (reach * 0.03 * (1.0 - k * 0.6)), FRACTURE, STONE, 0.55f * a);
        }
    }

    /** The hairlines torn outward from the bite. */
    private void drawHairlines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               float t)
    {
        if (!hewn || hewAt < 0 || missed || socketOffset == null) return;
        float since = t - hewAt;
        if (since < 0 || since >= SOCKET_TICKS) return;
        float k = clamp01(since / SOCKET_TICKS);
        float a = (1f - k * k) * 0.55f * fade;

        double reach = reach();
        Vec3 at = socketAt().subtract(hewAxis.scale(reach * 0.04));
        // Hairlines open over about 3.6 ticks (0.28 per tick) to 0.4 of reach, then hold until
        // SOCKET_TICKS.
        float open = (float) (reach * 0.4 * Math.min(1.0, since * 0.28));
        for (int i = 0; i < HAIRLINES; i++)
        {
            // The star is turned by hewAt % 7 so hews on different ticks do not lay the same
            // pattern.
            Vec3 out = aroundAim(i * (Math.PI * 2 / HAIRLINES) + (hewAt % 7) * 0.31);
            // (i*37 % 11)/10 gives a fixed length factor per line between 0.6 and 1.0, so the star
            // is uneven without using rnd while rendering.
            Vec3 tip = at.add(out.scale(open * (0.6 + 0.4 * ((i * 37 % 11) / 10.0))));
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, tip, (float) (reach * 0.012),
                    FRACTURE, a);
        }
    }

    private void drawWedgeFaces(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                float t, double pt)
    {
        for (Wedge w : wedges)
        {
            Vec3 at = seatOf(w, pt);
            if (w.resting)
            {
                // Lying flat — a cut face turned to the sky, whichever way it fell.
                Vec3 along = new Vec3(Math.cos(w.yaw), 0, Math.sin(w.yaw)).scale(w.len * 0.45);
                Vec3 top = at.add(0, w.wide * 0.7, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, top.subtract(along), top.add(along),
                        w.wide * 0.3f, FRACTURE, 0.22f * fade);
                continue;
            }

            Vec3 axis = w.lodged ? w.lean : tumbleAxis(w.yaw + w.spin * pt);
            // The glow phase comes from the seed so lodged wedges do not pulse together; seed % 13
            // can be negative, which only moves the phase.
            float glow = w.lodged ? 0.3f + 0.16f * (float) Math.sin(t * 0.11 + (w.seed % 13)) : 0.22f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.add(axis.scale(w.len * 0.15)),
                    at.add(axis.scale(w.len)), w.wide * 0.3f, FRACTURE, glow * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t)
    {
        if (fade <= 0.03f) return;
        double pt = Math.max(0, Math.min(1, t - age));

        // The fracture paths come first and low, so the socket and the wedges read on top.
        drawCracks(fog, cam, camLeft, camUp, t);
        drawSocket(fog, cam, t);
        drawWash(fog, cam, t);
        drawWedges(fog, cam, pt);
    }

    private void drawCracks(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (cracks.isEmpty() || crackRoot == null) return;
        // They run out step by step through the hoist.
        float open = clamp01(t / Math.max(2f, rindEnd));
        // After the hew the cracks fade out over 30 ticks; before it they hold at full strength.
        float a = 0.55f * fade * (hewn ? Math.max(0f, 1f - (t - hewAt) / CRACK_FADE) : 1f);
        if (a <= 0.02f) return;

        double reach = reach();
        for (Vec3[] path : cracks)
        {
            // At least one segment is always drawn once cracks exist, so the star is visible from
            // the first gather tick.
            int shown = Math.max(1, (int) Math.ceil(path.length * open));
            Vec3 prev = crackRoot;
            for (int i = 0; i < shown; i++)
            {
                // Taper out toward the tip — a crack, not a drawn line.
                float k = 1f - i / (float) path.length;
                FxGeometry.segment(fog, cam, camLeft, camUp, prev, path[i],
                        (float) (reach * 0.045 * k), SLATE, a * k);
                prev = path[i];
            }
        }
    }

    private void drawSocket(VertexConsumer fog, Vec3 cam, float t)
    {
        if (!hewn || hewAt < 0 || missed || socketOffset == null) return;
        float since = t - hewAt;
        if (since < 0 || since >= SOCKET_TICKS) return;
        float k = clamp01(since / SOCKET_TICKS);
        float a = (1f - k * k) * 0.8f * fade;

        double reach = reach();
        Vec3 at = socketAt();
        // The mouth starts at 0.6 of its size and opens fully over two ticks.
        float open = (float) (reach * 0.26 * (0.6 + 0.4 * Math.min(1.0, since * 0.5)));
        float deep = (float) (reach * 0.2);
        // A short tube the blade went in.
        FxGeometry.cylinder(fog, cam, at.add(hewAxis.scale(deep)), at.subtract(hewAxis.scale(deep * 0.3)),
                open * 0.14f, open, 10, SLATE, STONE_DARK, a, a * 0.5f);
        FxGeometry.disc(fog, cam, at.subtract(hewAxis.scale(deep * 0.26)), hewAxis,
                open * 0.55f, 10, SLATE, SLATE, a, a * 0.2f);
    }

    /** The wash spreading over the ground under where the chop fell. */
    private void drawWash(VertexConsumer fog, Vec3 cam, float t)
    {
        // The wash is not gated on a miss; a hewGround was set at the hew, so it still spreads
        // after the chop was slipped.
        if (!hewn || hewAt < 0 || hewGround == null) return;
        float k = (t - hewAt) / WASH_TICKS;
        if (k < 0 || k >= 1) return;
        // Fades in over the first fifth of WASH_TICKS and out linearly over the rest; at k 0.2 the
        // alpha is 0.8.
        float a = (1f - k) * Math.min(1f, k * 5f) * fade;
        float r = (float) (reach() * (0.7 + 2.4 * k));
        FxGeometry.disc(fog, cam, hewGround.add(0, 0.03, 0), UP, r, 24, DUST, SLATE,
                0.38f * a, 0f);
        // A flat rim laid over the ground at the wash's edge.
        FxGeometry.ring(fog, cam, hewGround.x, hewGround.y + 0.04, hewGround.z,
                r * 0.9f, (float) (reach() * 0.30), SLATE, 0.30f * a, 24);
    }

    private void drawWedges(VertexConsumer fog, Vec3 cam, double pt)
    {
        for (Wedge w : wedges)
        {
            Vec3 at = seatOf(w, pt);
            if (w.resting)
            {
                // The body of the wedge on the ground — flat, so it reads fallen.
                FxGeometry.boulder(fog, cam, at, w.len * 0.55f, w.wide * 0.7f, w.wide, 0.35f,
                        w.seed, w.yaw, STONE, SLATE, 0.92f * fade);
                // A dark patch under it on the floor.
                FxGeometry.disc(fog, cam, new Vec3(at.x, w.floor + 0.02, at.z), UP,
                        Math.max(w.len, w.wide) * 1.5f, 8, SLATE, SLATE, 0.45f * fade, 0f);
                continue;
            }

            Vec3 axis = w.lodged ? w.lean : tumbleAxis(w.yaw + w.spin * pt);
            Vec3 root = at.subtract(axis.scale(w.len * 0.3));
            FxGeometry.shard(fog, cam, root, at.add(axis.scale(w.len * 0.85)), w.wide,
                    STONE, STONE_DARK, 0.92f * fade);
            // A ring where a lodged wedge enters the body.
            if (w.lodged)
                FxGeometry.disc(fog, cam, at, axis, w.wide * 1.5f, 8, SLATE, STONE_DARK, 0.55f * fade, 0f);
        }
    }

    /** A wedge tumbling — unit, so the thin renderer is given a direction it can clamp. */
    private static Vec3 tumbleAxis(double yaw)
    {
        // The Y term wobbles at 1.6 times the yaw rate, so tumbling does not repeat every turn;
        // the vector is never zero because cos and sin of yaw are never both zero.
        return new Vec3(Math.cos(yaw), Math.sin(yaw * 1.6) * 0.8, Math.sin(yaw)).normalize();
    }
}
