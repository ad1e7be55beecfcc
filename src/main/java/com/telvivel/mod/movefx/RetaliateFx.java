/*
 * Stages a timed ground-and-strike effect around a user and a target, keyed by the age counter
 * from the base class. The constructor scales a 52-tick reference timeline to the actual duration
 * and fixes the ticks for four marks, four takes, the throw and the landing blow. onTick then runs
 * the phases in order: mourn lays marks, call takes them back and raises charged, throwBlow starts
 * drive, landBlow sets impact and builds the cracks, and spend lets things decay. The render
 * methods draw only from that shared state (marks, charged, drive, impact, crackHub, cracks), so
 * they read whatever phase the tick logic has reached.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Retaliate move effect: four marks are laid on the ground around the user,
 * then taken back into him one by one; the finisher is thrown off his back
 * foot, strikes the target with a shockwave, knocks it down and cracks the
 * ground beneath it.
 */
final class RetaliateFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF2E9D8;
    private static final int TAN = 0xFFC9AE86;
    private static final int ASH = 0xFF7A7268;
    private static final int DUST = 0xFF6E6154;
    private static final int PRESSED = 0xFF352C22;

    /**
     * Reference duration that the *_NOMINAL tick numbers are written against; beat() rescales
     * them, so with a duration of 52 they are used unchanged.
     */
    private static final int NOMINAL = 52;
    /**
     * Nominal laying ticks; the constructor forces the real ticks to be strictly increasing and to
     * end before the throw.
     */
    private static final int[] MARK_NOMINAL = { 1, 4, 7, 10 };   // mark laying
    private static final int[] TAKE_NOMINAL = { 13, 16, 19, 22 }; // mark taking
    /**
     * Nominal landing tick, later clamped to between BITE_FROM and BITE_TO of the duration.
     */
    private static final int LAND_NOMINAL = 28;
    private static final int SETTLE_NOMINAL = 6;
    /**
     * How many ticks the throw comes before the landing blow, before clamping.
     */
    private static final int FINISHER_LAG = 6;
    // Leading arm side for the finisher gesture.
    private static final int LEAD_SIDE = 1;

    /**
     * Fractions of the duration that bound the landing tick; for a duration of 40 that is ticks 18
     * to 25.
     */
    private static final float BITE_FROM = 0.46F;
    private static final float BITE_TO = 0.62F;

    /**
     * A taken mark's lit falls linearly from 1 to 0 over this many ticks: one tick after the take
     * it is about 0.67, and three ticks after it is 0.
     */
    private static final float TAKE_TICKS = 3F;
    private static final int THREADS = 3;
    private static final int THREAD_POINTS = 5;
    private static final int MARK_SIDES = 18;
    private static final int CONTOUR_SIDES = 22;
    /**
     * Gap added outside half the body's widest horizontal side to get the contour ring radius.
     */
    private static final double CONTOUR_CLEAR = 0.12D;
    private static final int CRACKS = 6;
    /**
     * Multiplier on the target's horizontal span for crack length, before a random factor of 0.65
     * to 1.15.
     */
    private static final double CRACK_REACH = 1.9D;

    /**
     * One ground mark: at is the ground point lifted 0.02, born is the tick it was laid, lit stays
     * 1 until taking is set at tick takenAt.
     */
    private static final class Mark {
        Vec3 at;
        int born;
        float radius;
        float lit = 1F;
        boolean taking;
        int takenAt;
    }

    private final Entity user;
    private final List<Mark> marks;
    /**
     * Real laying ticks, one per MARK_NOMINAL entry, filled once in the constructor.
     */
    private final int[] markTick;
    /**
     * Real take ticks, each no earlier than one tick after the last mark and no later than
     * throwTick.
     */
    private final int[] takeTick;
    private final int land;
    private final int throwTick;

    /**
     * Crack centre and spoke tips, both null until landBlow runs; the crack drawing in
     * renderImpact and renderDark checks for null.
     */
    private Vec3 crackHub;
    private Vec3[] cracks;
    /**
     * Glow levels from 0 to 1: charged rises with takes, drive is set by the throw and impact by
     * the hit, and each decays afterwards.
     */
    private float charged;
    private float drive;
    private float impact;
    /**
     * Counters of marks laid and takes done; they also index the next entry of markTick and
     * takeTick.
     */
    private int minted;
    private int taken;
    /**
     * One-shot guards so the throw and the landing blow each fire once.
     */
    private boolean thrown;
    private boolean struck;

    RetaliateFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.marks = new ArrayList<>();
        markTick = new int[MARK_NOMINAL.length];
        takeTick = new int[TAKE_NOMINAL.length];

        contactMove();
        // Worked case for a duration of 40: beat(28) = round(21.54) = 22, which lies inside the
        // bounds 18 and 25, so land is 22.
        land = Mth.clamp(beat(LAND_NOMINAL),
                Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        // With land 22 the throw lands on tick 16; the upper bound of max(2, land - 1) keeps the
        // throw before the landing whenever land is at least 3, and if land is 2 both fall on tick
        // 2.
        throwTick = Mth.clamp(land - FINISHER_LAG, 2, Math.max(2, land - 1));

        // Marks are laid in strict order before the throw; takes start after
        // the last mark and land no later than the throw.
        int markEnd = Math.max(1, throwTick - 1);
        int prev = 0;
        for (int i = 0; i < markTick.length; i++) {
            // Each mark comes at least one tick after the previous one and no later than markEnd;
            // for duration 40 the marks fall on 1, 3, 5 and 8. If markEnd is small, several marks
            // clamp onto the same tick, and mourn's loop then lays them together.
            prev = Mth.clamp(Math.max(prev + 1, beat(MARK_NOMINAL[i])), 1, markEnd);
            markTick[i] = prev;
        }
        for (int i = 0; i < takeTick.length; i++) {
            // For duration 40 the takes fall on 10, 12, 15 and 16 (the last one clamped down from
            // 17 to throwTick). Because markEnd is throwTick - 1, every take tick lies after the
            // last mark and at or before the throw, so all of them fall inside call's window.
            takeTick[i] = Mth.clamp(beat(TAKE_NOMINAL[i]),
                    Math.min(throwTick, markTick[markTick.length - 1] + 1 + i), throwTick);
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick by duration / 52 with float division and rounding, never returning
        // less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // When the user is missing or removed, falls back to a 1.2-wide box reaching from 1.2
        // below the source to 0.4 above it.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6D, 1.2D, 0.6D), source.add(0.6D, 0.4D, 0.6D));
    }

    private AABB drawnBody() {
        // Prefers the posed box and otherwise uses body().
        AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }

    private double userReach() {
        AABB box = drawnBody();
        // Largest extent of the drawn body, used as the size unit for mark spacing, radii and
        // trail lengths.
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0.0D, dir.z);
        // Horizontal aim; when dir is nearly vertical, normalizing its flat part would divide by
        // about zero, so +X is used instead.
        return f.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : f.normalize();
    }

    private Vec3 heart() {
        // The point in front of the user's chest that taken marks stream into.
        AABB box = drawnBody();
        Vec3 c = box.getCenter();
        // 58% of the way up the body, pushed forward along the flat aim by half the box width plus
        // 0.12.
        return new Vec3(c.x, box.minY + box.getYsize() * 0.58D, c.z)
                .add(flatAim().scale(box.getXsize() * 0.5D + 0.12D));
    }

    private int targetId() {
        Entity target = targetEntity();
        // Gives -1 to the finisher gesture when there is no target.
        return target == null ? -1 : target.getId();
    }

    @Override
    protected void onTick() {
        // Opening sounds play once, on age 1.
        if (age == 1) {
            sound(body().getCenter(), SoundEvents.WARDEN_HEARTBEAT, 0.55F, 0.72F);
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45F, 0.58F);
        }

        // mourn runs up to the last laying tick and call from the next tick through throwTick, so
        // the two never run on the same tick.
        if (age <= lastMarkTick()) mourn();
        if (age > lastMarkTick() && age <= throwTick) call();
        if (age > throwTick) {
            // Marks taken on the throw tick keep fading after call stops running.
            for (Mark m : marks) {
                if (m.taking) m.lit = Math.max(0F, 1F - (age - m.takenAt) / TAKE_TICKS);
            }
        }
        // The throw is checked before the landing, so when both fall on the same tick they still
        // fire in order.
        if (age == throwTick && !thrown) throwBlow();
        if (age >= land && !struck) landBlow();
        if (age > land) spend();

        // drive stays at 1 from the throw until the landing, then loses 10% a tick and drops below
        // the 0.03 draw cutoff after 34 ticks; impact loses 15% a tick and goes under 0.03 after
        // 22 ticks.
        if (age > land) drive *= 0.9F;
        impact *= 0.85F;
    }

    private int lastMarkTick() {
        return markTick[markTick.length - 1];
    }

    private void mourn() {
        // Dark motes drift down off the user while the marks are laid.
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), jitter(0.012D).add(0.0D, -0.015D, 0.0D),
                    26 + rnd.nextInt(14), 0.045F * scale, ASH, DUST, 0.0035F, 0.965F);
        }
        // Lay every mark whose tick has come.
        while (minted < markTick.length && age >= markTick[minted]) {
            mintMark(minted);
            minted++;
        }
    }

    private void mintMark(int index) {
        AABB box = drawnBody();
        double reach = userReach();
        // Marks sit a quarter turn apart, starting 0.6 rad round, and each one sits further out:
        // half the width plus 0.30, 0.42, 0.54 and 0.66 of the reach.
        double a = Math.PI * 2.0D * ((double) index / markTick.length) + 0.6D;
        double out = box.getXsize() * 0.5D + reach * (0.30D + 0.12D * index);
        Vec3 c = box.getCenter();
        Vec3 at = groundAt(c.x + Math.cos(a) * out, c.z + Math.sin(a) * out);
        Mark m = new Mark();
        m.at = at.add(0.0D, 0.02D, 0.0D);
        m.born = age;
        // The radius is 22% of the reach; renderMarks grows the ring from 40% of it to full size.
        m.radius = (float) (reach * 0.22D);
        marks.add(m);
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.86F - index * 0.08F);
        sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.35F, 0.7F);
        // a ring of dust puffs around the new mark
        for (int i = 0; i < 6; i++) {
            double ring = i * (Math.PI * 2.0D / 6);
            Vec3 lateral = new Vec3(Math.cos(ring), 0.0D, Math.sin(ring));
            puff(at.add(lateral.scale(m.radius * 0.6D)).add(0.0D, 0.05D, 0.0D),
                    lateral.scale(0.025D).add(0.0D, 0.018D, 0.0D),
                    18 + rnd.nextInt(8), 0.2F, 0.025F, DUST, 0.24F, 0.0016F, 0.94F);
        }
    }

    private void call() {
        while (taken < takeTick.length && age >= takeTick[taken]) {
            // Takes go in reverse laying order, so take 0 gets the last mark; the index check
            // covers the case where fewer marks exist than takes.
            int index = marks.size() - 1 - taken; // the newest ones first
            if (index >= 0) {
                Mark m = marks.get(index);
                m.taking = true;
                m.takenAt = age;
                sound(m.at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5F, 0.62F + taken * 0.14F);
                sound(m.at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35F, 0.7F + taken * 0.14F);
                // motes stream off the mark toward the heart
                Vec3 home = heart();
                for (int i = 0; i < 9; i++) {
                    Vec3 from = m.at.add(jitter(m.radius * 0.8D)).add(0.0D, 0.04D, 0.0D);
                    Vec3 run = home.subtract(from);
                    double speed = 0.13D + rnd.nextDouble() * 0.07D;
                    // The lifetime is the ticks needed to cover the distance at that speed, at
                    // least 6; a 2.0 run at 0.15 gives 13.
                    mote(from, run.normalize().scale(speed).add(0.0D, 0.02D, 0.0D),
                            (int) Math.max(6, run.length() / speed),
                            0.055F * scale, PALE, TAN, 0.0F, 0.97F);
                }
            }
            taken++;
        }
        // Each take adds a quarter of charge, so charged is 0.5 after two takes.
        charged = Math.min(1F, taken / (float) takeTick.length);
        if (charged > 0.0F && age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0.0D, 0.025D, 0.0D).add(jitter(0.01D)), 14,
                    0.045F * scale, FxGeometry.lerpColor(ASH, WHITE, charged), PALE, 0.0F, 0.95F);
        }
        // A taken mark fades out over TAKE_TICKS ticks.
        for (Mark m : marks) {
            if (!m.taking) continue;
            // Taken on tick 10, a mark has lit 0.67 at tick 11 and 0 from tick 13 onward.
            m.lit = Math.max(0F, 1F - (age - m.takenAt) / TAKE_TICKS);
        }
    }

    private void throwBlow() {
        thrown = true;
        drive = 1F;
        // The finisher gesture is only requested when a user entity exists.
        if (user != null) RigGestures.finisher(user.getId(), LEAD_SIDE, targetId(), 0.0F);
        sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.85F, 0.68F);
        sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 0.72F);
        // Dust kicked back from under the user's feet.
        Vec3 push = casterGround();
        for (int i = 0; i < 10; i++) {
            // Each puff is thrown backward against the aim and randomly spread before normalizing.
            Vec3 back = flatAim().scale(-1.0D).add(jitter(0.5D)).normalize();
            Vec3 at = push.add(back.scale(userReach() * 0.3D));
            puff(groundAt(at.x, at.z).add(0.0D, 0.06D, 0.0D),
                    back.scale(0.07D + rnd.nextDouble() * 0.05D).add(0.0D, 0.05D, 0.0D),
                    22 + rnd.nextInt(10), 0.28F, 0.04F, DUST, 0.3F, 0.002F, 0.94F);
        }
    }

    private void landBlow() {
        struck = true;
        impact = 1F;
        drive = 1F;
        // Forces full charge at the hit so the contour ring shows at full strength even if some
        // takes never happened.
        charged = 1F;
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.8F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.85F, 0.78F);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6F, 0.86F);
        sound(impactPoint, SoundEvents.RAVAGER_ATTACK, 0.65F, 0.82F);
        traumaNear(0.65F, 30.0D);
        strikeTarget(1.5F, React.KNOCKDOWN);

        // A bright burst of motes off the target at the hit.
        for (int i = 0; i < 34; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D)
                    .add(jitter(0.5D)).add(dir.scale(0.25D)).normalize();
            mote(onTargetBody(), out.scale(0.18D + rnd.nextDouble() * 0.34D)
                            .add(0.0D, 0.14D, 0.0D), 16 + rnd.nextInt(14),
                    0.07F * scale, rnd.nextBoolean() ? WHITE : PALE, TAN, 0.03F, 0.94F);
        }

        // Ground cracks radiating from under the target.
        AABB victim = posedTargetBox();
        // The target's horizontal size, taken from the posed box when available, scales the cracks
        // and dust.
        double span = victim != null ? Math.max(victim.getXsize(), victim.getZsize())
                : Math.max(targetBox.getXsize(), targetBox.getZsize());
        crackHub = groundAt(targetCenter.x, targetCenter.z);
        cracks = new Vec3[CRACKS];
        double yaw = Math.atan2(dir.z, dir.x);
        for (int i = 0; i < CRACKS; i++) {
            // Six spokes spaced 60 degrees apart, starting from the aim's yaw, each shifted by up
            // to ±0.175 rad.
            double a = yaw + Math.PI * 2.0D * i / CRACKS + (rnd.nextDouble() - 0.5D) * 0.35D;
            // Each spoke runs 0.65 to 1.15 times span times CRACK_REACH and is snapped to the
            // ground at its tip.
            double run = span * CRACK_REACH * (0.65D + rnd.nextDouble() * 0.5D);
            cracks[i] = groundAt(crackHub.x + Math.cos(a) * run, crackHub.z + Math.sin(a) * run);
        }
        sound(crackHub, SoundEvents.STONE_BREAK, 0.7F, 0.66F);
        // Dust thrown up around the crack hub.
        for (int i = 0; i < 16; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5D, 0.0D, rnd.nextDouble() - 0.5D).normalize();
            Vec3 at = crackHub.add(out.scale(span * (0.4D + rnd.nextDouble() * 0.9D)));
            puff(groundAt(at.x, at.z).add(0.0D, 0.07D, 0.0D),
                    out.scale(0.05D + rnd.nextDouble() * 0.05D).add(0.0D, 0.07D, 0.0D),
                    26 + rnd.nextInt(12), 0.4F, 0.055F, DUST, 0.36F, 0.0022F, 0.93F);
        }
    }

    private void spend() {
        // After the landing, charged loses 10% a tick, so the contour fades once drive has fallen
        // too.
        charged *= 0.9F;
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0.0D, 0.02D, 0.0D).add(jitter(0.01D)), 14,
                    0.04F * scale, PALE, TAN, 0.0015F, 0.96F);
        }
        if (age % 3 == 0) {
            mote(onTargetBody(), jitter(0.02D).add(0.0D, -0.01D, 0.0D), 16,
                    0.04F * scale, PALE, ASH, 0.0035F, 0.96F);
        }
        // Plays once, a fixed delay after the landing: for duration 40, beat(6) = round(4.6) = 5,
        // so on tick land + 5.
        if (age == land + Math.max(2, beat(SETTLE_NOMINAL))) {
            // Falls back to ground() in case no cracks were built.
            sound(crackHub != null ? crackHub : ground(), SoundEvents.GRAVEL_HIT, 0.45F, 0.72F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Marks, contour, drive trail and impact are drawn in this order each frame.
        renderMarks(buffer, cam, camLeft, camUp, t);
        renderContour(buffer, cam, t);
        renderDrive(buffer, cam, camLeft, camUp, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
    }

    private void renderMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        Vec3 home = heart();
        for (Mark m : marks) {
            // The ring opens over the 4 ticks after the mark is born; before its birth time it is
            // skipped.
            float open = Math.min(1F, (t - m.born) / 4F);
            if (open <= 0.0F) continue;
            float rad = m.radius * (0.4F + 0.6F * open);
            // Keeps spent marks at 22% strength instead of letting them vanish.
            float lying = Math.max(m.lit, 0.22F); // spent marks stay faintly visible

            // The mark's ring, shifting toward pale as it is spent,
            // and the disc under it.
            FxGeometry.ring(buffer, cam, m.at.x, m.at.y, m.at.z, rad, 0.16F * scale,
                    FxGeometry.lerpColor(ASH, PALE, 1F - m.lit), 0.38F * lying * fade,
                    MARK_SIDES);
            FxGeometry.disc(buffer, cam, m.at.add(0.0D, 0.008D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D), rad * 0.8F, 14,
                    ASH, DUST, 0.16F * lying * fade, 0.030F * fade);

            // Threads reel off a taken mark and sweep into the heart.
            if (!m.taking || m.lit <= 0.02F) continue;
            float pull = 1F - m.lit; // 0 untouched, 1 spent
            for (int s = 0; s < THREADS; s++) {
                double a = Math.PI * 2.0D / THREADS * s + t * 0.12D;
                Vec3 from = m.at.add(Math.cos(a) * rad * 0.7D, 0.03D, Math.sin(a) * rad * 0.7D);
                Vec3[] path = new Vec3[THREAD_POINTS];
                for (int p = 0; p < THREAD_POINTS; p++) {
                    // reachK sets how far along the way to the heart each thread point sits: an
                    // untouched mark reaches 35% of the way, and once pull passes about 0.59 the
                    // thread's end touches the heart.
                    double k = p / (double) (THREAD_POINTS - 1);
                    // threads reach further toward the heart as the mark drains
                    double reachK = Math.min(1.0D, k * (0.35D + pull * 1.1D));
                    Vec3 on = from.lerp(home, reachK);
                    // The sine swing is zero at both ends and largest in the middle, bowing each
                    // thread sideways and upward.
                    double swing = Math.sin(k * Math.PI) * rad * 0.45D;
                    path[p] = on.add(
                            Math.cos(a + k * 2.4D) * swing,
                            Math.sin(k * Math.PI) * rad * 0.35D,
                            Math.sin(a + k * 2.4D) * swing);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                        0.09F * scale, 0.02F * scale, PALE, WHITE,
                        0.55F * m.lit * fade, 0.85F * m.lit * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, home.x, home.y, home.z,
                    0.26F * scale * m.lit, 0.06F * scale, 4, WHITE, PALE,
                    0.28F * m.lit * fade, t * 0.3F);
        }
    }

    private void renderContour(VertexConsumer buffer, Vec3 cam, float t) {
        // Driven by whichever is stronger, the charge or the throw, and skipped while dying.
        float lit = Math.max(charged, drive);
        if (lit <= 0.03F || dying) return;
        AABB box = drawnBody();
        Vec3 c = box.getCenter();
        double r = Math.max(box.getXsize(), box.getZsize()) * 0.5D + CONTOUR_CLEAR;
        double waist = box.minY + box.getYsize() * (0.46D + 0.08D * Math.sin(t * 0.18D));
        // Two rings around the user that brighten and tighten with the charge.
        FxGeometry.ringDir(buffer, cam, c.x, waist, c.z, new Vec3(0.0D, 1.0D, 0.0D),
                (float) (r * (1.18D - 0.18D * lit)), 0.10F * scale,
                FxGeometry.lerpColor(ASH, WHITE, lit), 0.45F * lit * fade, CONTOUR_SIDES);
        FxGeometry.ringDir(buffer, cam, c.x, waist + box.getYsize() * 0.16D, c.z,
                new Vec3(0.0D, 1.0D, 0.0D), (float) (r * (1.1D - 0.14D * lit)),
                0.06F * scale, PALE, 0.30F * lit * fade, CONTOUR_SIDES);
    }

    private void renderDrive(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (drive <= 0.03F || dying) return;
        AABB box = drawnBody();
        float lit = 0.92F * drive * fade;
        float wide = (float) (userReach() * 0.055D);
        boolean drew = false;
        // Tries the lead arm trail, then the other arm; drew stays false only if neither draws or
        // there are no hands.
        if (hasHands()) {
            if (!edgeFlow(buffer, cam, camLeft, camUp, LEAD_SIDE, 260L, wide,
                    PALE, WHITE, lit)) {
                drew = edgeFlow(buffer, cam, camLeft, camUp, -LEAD_SIDE, 260L, wide,
                        PALE, WHITE, lit);
            } else {
                drew = true;
            }
        }
        if (!drew) {
            // Without an arm trail, a fading cone streams off the user's back.
            Vec3 rear = box.getCenter().subtract(flatAim().scale(box.getXsize() * 0.5D));
            // The cone's length and width scale with drive, so it shrinks as drive decays.
            Vec3 tail = rear.subtract(flatAim().scale(userReach() * 0.9D * drive));
            FxGeometry.cylinder(buffer, cam, rear, tail,
                    (float) (userReach() * 0.2D) * drive, 0.03F * scale, 12,
                    PALE, WHITE, 0.3F * drive * fade, 0.0F);
            for (int i = 0; i < 4; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        rear.add(aroundAim(i * 1.57D + t * 0.1D).scale(userReach() * 0.1D)),
                        tail.add(aroundAim(i * 1.57D).scale(userReach() * 0.04D)),
                        0.045F * scale, PALE, 0.35F * drive * fade);
            }
        }
    }

    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Nothing is drawn before the hit, since impact starts at 0, or once it has decayed below
        // 0.03.
        if (impact <= 0.03F) return;
        AABB victim = posedTargetBox();
        float span = (float) (victim != null ? Math.max(victim.getXsize(), victim.getZsize())
                : Math.max(targetBox.getXsize(), targetBox.getZsize()));

        // An expanding shell at the contact point.
        FxGeometry.sphereBand(buffer, cam, impactPoint, dir,
                span * (0.55F + (1F - impact) * 1.2F), -1.5708F, 1.5708F, 3, 10,
                PALE, WHITE, 0.26F * impact * fade, 0.7F * impact * fade);
        // A cone back along the strike line, and a disc at its front.
        FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(span * 1.3D)),
                0.04F * scale, span * (0.45F + (1F - impact) * 1.5F), 14,
                WHITE, PALE, 0.6F * impact * fade, 0.0F);
        FxGeometry.disc(buffer, cam, impactPoint.add(dir.scale(0.05D * scale)), dir,
                span * (0.4F + (1F - impact) * 1.1F), 16,
                WHITE, PALE, 0.55F * impact * fade, 0.0F);
        // The shockwave ring.
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                span * (0.55F + (1F - impact) * 1.9F), 0.14F * scale,
                WHITE, 0.45F * impact * fade, 24);
        // Four-pointed star over the contact point.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.32F * scale * impact, 0.07F * scale, 4, WHITE, PALE,
                0.3F * impact * fade, t * 0.2F);

        // The cracks exist only after landBlow, so this block is skipped until the hit.
        if (cracks != null && crackHub != null) {
            // the ground ring and the crack spokes under the target
            FxGeometry.ring(buffer, cam, crackHub.x, crackHub.y + 0.04D, crackHub.z,
                    span * (0.6F + (1F - impact) * 2.1F), 0.30F * scale,
                    PALE, 0.42F * impact * fade, 26);
            for (Vec3 tip : cracks) {
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        crackHub.add(0.0D, 0.05D, 0.0D),
                        tip.add(0.0D, 0.05D, 0.0D),
                        0.07F * scale * impact, PALE, 0.55F * impact * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Nothing dark is drawn until landBlow has built the cracks, so the mark stains also
        // appear only from the hit on.
        if (cracks == null || crackHub == null || fade <= 0.04F) return;
        // Dark fissures along the cracks, and dark stains where the marks lay.
        for (Vec3 tip : cracks) {
            Vec3 run = tip.subtract(crackHub);
            // The perpendicular to the spoke in the ground plane gives the fissure its width.
            Vec3 lateral = new Vec3(-run.z, 0.0D, run.x);
            // Skips a spoke whose tip sits over the hub, since its perpendicular cannot be
            // normalized.
            if (lateral.lengthSqr() < 1.0E-6D) continue;
            // The fissure is 9% as wide as the spoke is long, and never narrower than 0.05.
            lateral = lateral.normalize().scale(Math.max(0.05D, run.length() * 0.09D));
            FxGeometry.ridgeSpan(fog, cam,
                    crackHub.add(0.0D, 0.02D, 0.0D), tip.add(0.0D, 0.02D, 0.0D),
                    lateral, lateral.scale(0.25D), new Vec3(0.0D, 0.03D, 0.0D), Vec3.ZERO,
                    PRESSED, DUST, 0.55F * fade, 0.0F);
        }
        for (Mark m : marks) {
            // A dark stain sits just under each mark, slightly smaller than its radius.
            FxGeometry.disc(fog, cam, m.at.subtract(0.0D, 0.012D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D), m.radius * 0.95F, 12,
                    PRESSED, PRESSED, 0.28F * fade, 0.0F);
        }
    }
}
