package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MagicRoom: a ring of sixteen columns rises from the floor around the caster to a shared rim; a bead
 * flies in from the floor to each column's socket and seats there, and once every slot is shut the
 * room bolts closed. Timing is authored against a nominal 58 ticks and scaled to the real duration.
 *
 * <p>Acts: I, the floor rings open with clicks; II, columns rise one by one; III, beads arc up into
 * their sockets in the {@code i*7 mod 16} shuffle order; IV, the bolt: a thud, a burst from every
 * socket and a slow ambient drift. The formation is planned once on the first tick, so it stays where
 * it was cast. Every draw honours {@link #fade}.
 */
final class MagicRoomFx extends AbstractSelfFx {
    // Palette.
    private static final int SILVER = 0xFFD8E6F6, WHITE = 0xFFFFFFFF, ROSE = 0xFFE87FC8, VIOLET = 0xFF9A5AE0,
            SPENT = 0xFF6B7284, STONE = 0xFF231B33;
    private static final int NOMINAL = 58;
    // Beat layout.
    private static final int TUMBLER_N = 12, DRUM_N = 26, SHUT_N = 42, BOLT_N = 46;
    private static final int COLUMNS = 16, COLUMN_SIDES = 6, RING_SEGMENTS = 48, NOTCHES = 16;
    private static final double ARENA_RADIUS = 10.5, ARENA_PER_BODY = 2.4, DRUM_HEIGHT = 0.62,
            RIM_OVERHANG = 0.04, DECAL_LIFT = 0.05, SOCKET_R = 0.045;
    private static final int BEAD_FLIGHT = 6;
    private static final float GRIT_FALL = 0.0026F, GRIT_DRAG = 0.94F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int tumblerEnd, drumEnd, shutEnd, boltAt;        // phase breakpoints (ticks)
    private final int[] liftAt = new int[COLUMNS], shutAt = new int[COLUMNS]; // per slot: lift tick, seat tick

    private double radius;            // arena radius, referenced by everything
    private double rimY;             // absolute height of the rim ring and sockets
    private Vec3 hub = Vec3.ZERO;     // ring centre
    private final Vec3[] footing = new Vec3[COLUMNS];   // each column's floor foot, ring
    private final Vec3[] beadFrom = new Vec3[COLUMNS];  // where each bead starts on the ground
    private float tickFlash, catchFlash, bolt;
    private boolean founded, bolted;        // founded: formation planned; bolted: A4 done
    private int boltTick;
    private int columnsUp;            // cheap gate: columns whose sound has fired

    MagicRoomFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each breakpoint is clamped to leave a minimum gap after the one before and to stay a few
        // ticks short of the end. On a short cast the gaps win, so for duration 20 the breakpoints
        // come out as 4, 12, 28 and 29, running past the duration.
        tumblerEnd = Math.max(4, Math.min(duration - 16, beat(TUMBLER_N)));
        drumEnd    = Math.max(tumblerEnd + 8, Math.min(duration - 10, beat(DRUM_N)));
        shutEnd    = Math.max(drumEnd + 16, Math.min(duration - 5, beat(SHUT_N)));
        boltAt     = Math.max(shutEnd + 1, Math.min(duration - 2, beat(BOLT_N)));
        // Seating is spread over at least one tick per slot. If the stripping act is shorter than
        // sixteen ticks, the late slots seat after shutEnd, during the bolt act.
        int span = Math.max(COLUMNS, shutEnd - drumEnd);
        for (int i = 0; i < COLUMNS; i++) {   // shuffle: slot (i*7)%16 is the i-th to seat
            // Because 7 and 16 are coprime, i*7 mod 16 visits every slot exactly once, so each
            // slot is written once. For i = 0..3 the slots are 0, 7, 14 and 5.
            int order = (i * 7) % COLUMNS;
            // The long cast keeps span*i from overflowing int before the division. With drumEnd 26
            // and span 16, the i-th seat lands on tick 27+i.
            shutAt[order] = drumEnd + 1 + (int) ((long) span * i / COLUMNS);
            // A bead lifts BEAD_FLIGHT ticks before it seats, but never before the tumbler ends,
            // so early seats get a shorter flight.
            liftAt[order] = Math.max(tumblerEnd + 1, shutAt[order] - BEAD_FLIGHT);
        }
    }

    /**
     * This scales a nominal tick to the real duration. With duration 116, beat(12) is 24. It is
     * never below 1.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** The caster's posed body box, falling back to the plain body box. */
    private AABB drawnBody() { AABB posed = posedUserBox(); return posed != null ? posed : body(); }

    /** Caster body reach (the longest side of the box) for arena sizing, guarded away from zero. */
    private double reach() {
        AABB b = drawnBody();
        // The longest side of the box is used so that a lying or wide pose still gets an arena
        // large enough for it.
        double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box falls back to one block, so the radius never collapses to zero.
        return r > 1.0E-3 ? r : 1.0;
    }

    /** Plans the formation once: a ring of footings projected to the real floor, then a single rim
     *  height above the highest of them for the sockets. */
    private void found() {
        // This is set first, so the plan runs once even if a later step throws.
        founded = true;
        Vec3 g = casterGround();
        radius = Math.max(ARENA_RADIUS, reach() * ARENA_PER_BODY);
        hub = g;
        for (int i = 0; i < COLUMNS; i++) {
            double ang = angleOf(i);
            // Each footing is projected to the real floor under its point on the ring. Uneven
            // ground gives columns feet at different heights.
            footing[i] = groundAt(g.x + Math.cos(ang) * radius, g.z + Math.sin(ang) * radius)
                    .add(0, DECAL_LIFT, 0);
        }
        double top = g.y;
        for (Vec3 f : footing) top = Math.max(top, f.y);   // rim clears the highest foot
        // Every socket shares one height, clear of the highest foot by 0.62 times the radius. With
        // radius 10.5 that is about 6.5 blocks.
        rimY = top + radius * DRUM_HEIGHT;                      // sockets get their height from the plane
    }

    private static double angleOf(int i) { return (Math.PI * 2 / COLUMNS) * i; }
    /**
     * Before found() runs, a footing falls back to the hub, so lookups never see null.
     */
    private Vec3 footingOf(int i) { return footing[i] != null ? footing[i] : hub; }
    private Vec3 socketOf(int i) { Vec3 f = footingOf(i); return new Vec3(f.x, rimY, f.z); }

    /** Fraction a column has risen; columns start in index order across the drum act. */
    private float columnRise(int i, float now) {
        // Columns start in index order, evenly spaced across the drum act. Each one takes 30% of
        // that act, with at least 2 ticks, to reach full height.
        float born = tumblerEnd + (drumEnd - tumblerEnd) * (i / (float) COLUMNS);
        float grow = Math.max(2f, (drumEnd - tumblerEnd) * 0.3F);
        return clamp01((now - born) / grow);
    }

    private float rings(float now) { return clamp01(now / Math.max(1, tumblerEnd)); }

    /** Where a slot's bead is this instant, or null outside its flight. */
    private Vec3 beadAt(int i, float now) {
        // The null check on beadFrom covers frames drawn before the lift tick has placed the bead.
        if (now < liftAt[i] || now > shutAt[i] || beadFrom[i] == null) return null;
        float k = clamp01((now - liftAt[i]) / Math.max(1, shutAt[i] - liftAt[i]));
        // Smoothstep makes the bead start and land at rest. The sine term adds an arc that peaks
        // at 12% of the radius mid-flight.
        float eased = k * k * (3 - 2 * k);
        Vec3 to = socketOf(i);
        return beadFrom[i].lerp(to, eased).add(0, Math.sin(Math.PI * eased) * radius * 0.12, 0);
    }

    private boolean shut(int i, float now) { return now >= shutAt[i]; }

    private float breath(float now) { return 0.80F + 0.20F * (float) Math.sin(now * 0.11); }

    @Override protected void onTick() {
        // A first-tick setup is needed because the ground and the caster's pose are only read
        // here. The channel lasts at least 6 ticks, or until the bolt.
        if (!founded) { found(); channelSelf(Math.max(6.0F, boltAt)); sound(hub, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 0.6F); sound(hub, SoundEvents.BEACON_ACTIVATE, 0.5F, 0.7F); }
        // Flashes decay a fixed fraction each tick, so setting one to 1 gives a short fading
        // pulse.
        tickFlash *= 0.80F; catchFlash *= 0.84F; bolt *= 0.88F;
        if      (age <= tumblerEnd) tumblerAct();
        else if (age <= drumEnd)    drumAct();
        else if (age <= shutEnd)    strippingAct();
        else                        boltAct();
        // Beads run every tick, whatever the act, because seat ticks can fall outside the
        // stripping act.
        beads();
    }

    /** A1 the tumbler: clicks and motes spread out over the floor as the rings open. */
    private void tumblerAct() {
        float k = rings(age);
        if (age % 2 == 0) {                          // a click every 2 ticks, spreading to the wall
            tickFlash = 1;
            sound(hub, SoundEvents.SCULK_CLICKING, 0.22F, 0.85F + k * 0.55F);
            double a = rnd.nextDouble() * Math.PI * 2;
            // Clicks land at a random angle at the radius the rings have opened to, so they spread
            // outward over the act.
            Vec3 at = groundAt(hub.x + Math.cos(a) * radius * k, hub.z + Math.sin(a) * radius * k).add(0, DECAL_LIFT, 0);
            mote(at, new Vec3(0, 0.014, 0).add(jitter(0.008)), 14, 0.06F * scale, ROSE, VIOLET, 0F, 0.95F);
        }
        if (age % 6 == 0) sound(hub, SoundEvents.COPPER_HIT, 0.26F, 0.7F + k * 0.5F); // gear turning in the base
        if (age == tumblerEnd) sound(hub, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55F, 0.75F); // tumbler settles
    }

    /** A2 the drum: columns rise one by one, each with a piston thump, a pitched bass note and dust. */
    private void drumAct() {
        // This is a while loop, so if several columns start within one tick, each still gets its
        // sound exactly once. columnsUp only counts up.
        while (columnsUp < COLUMNS && columnRise(columnsUp, age) > 0F) {   // each column's first tick, in ring order
            Vec3 f = footingOf(columnsUp);
            sound(f, SoundEvents.PISTON_EXTEND, 0.34F, 0.65F + columnsUp * 0.03F);
            sound(f, SoundEvents.NOTE_BLOCK_BASS.value(), 0.30F, 0.55F + columnsUp * 0.045F);
            for (int m = 0; m < 4; m++) mote(f.add(jitter(0.28)), jitter(0.05).add(0, 0.06, 0), 16 + rnd.nextInt(8), 0.055F * scale, SILVER, SPENT, GRIT_FALL, GRIT_DRAG);
            columnsUp++;
        }
        if (age == drumEnd) { sound(hub, SoundEvents.COPPER_BULB_TURN_ON, 0.55F, 0.8F); sound(hub, SoundEvents.BEACON_POWER_SELECT, 0.45F, 0.95F); }
    }

    /** Beads: pick up from the floor at liftAt, seat at shutAt. */
    private void beads() {
        for (int i = 0; i < COLUMNS; i++) {
            if (age == liftAt[i]) {   // spot the bead on the floor where it starts
                double a = angleOf(i) + (rnd.nextDouble() - 0.5) * 0.8;
                double r = radius * (0.25 + rnd.nextDouble() * 0.45);
                beadFrom[i] = groundAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r).add(0, DECAL_LIFT, 0);
                sound(beadFrom[i], SoundEvents.ITEM_PICKUP, 0.30F, 1.05F + i * 0.02F);
            }
            if (age == shutAt[i]) {   // the snick the moment it sets
                catchFlash = 1;
                Vec3 s = socketOf(i);
                sound(s, SoundEvents.COPPER_BULB_TURN_OFF, 0.38F, 0.95F + i * 0.02F);
                sound(s, SoundEvents.NOTE_BLOCK_BIT.value(), 0.24F, 0.7F + i * 0.035F); // rising pitch per slot
                for (int m = 0; m < 5; m++) mote(s.add(jitter(radius * SOCKET_R)), jitter(0.03).add(0, -0.020, 0), 14 + rnd.nextInt(8), 0.05F * scale, VIOLET, ROSE, GRIT_FALL, GRIT_DRAG);
            }
        }
    }

    /** A3: quiet clicks while the beads seat. */
    private void strippingAct() {
        if (age % 4 == 0) { tickFlash = Math.max(tickFlash, 0.6F); sound(hub, SoundEvents.SCULK_CLICKING, 0.16F, 1.25F); }
    }

    /** A4 the great shut: every bolt home at once with a thud and a burst from every socket, then a
     *  slow ambient drift up the columns. */
    private void boltAct() {
        // The guard on bolted makes the burst fire once, even though boltAct runs every tick after
        // shutEnd.
        if (!bolted && age >= boltAt) {
            bolted = true; boltTick = age; bolt = 1;
            sound(hub, SoundEvents.IRON_DOOR_CLOSE, 0.85F, 0.6F);
            sound(hub, SoundEvents.ANVIL_LAND, 0.7F, 0.55F);
            sound(hub, SoundEvents.NOTE_BLOCK_BASS.value(), 0.75F, 0.5F);   // all bolts home
            traumaNear(0.18F, 26.0);                                        // the whole room gives
            // Each burst mote is pushed horizontally outward from the hub through its socket.
            for (int i = 0; i < COLUMNS; i++) { Vec3 s = socketOf(i); mote(s, s.subtract(new Vec3(hub.x, s.y, hub.z)).normalize().scale(0.10).add(0, 0.03, 0), 18, 0.08F * scale, WHITE, ROSE, GRIT_FALL, GRIT_DRAG); }
        }
        // The hum fires on the bolt tick itself and every 30 ticks after it.
        if (bolted && (age - boltTick) % 30 == 0) sound(hub, SoundEvents.VAULT_AMBIENT, 0.26F, 0.6F);   // ambient hum every 30 ticks
        if (age % 3 == 0) {   // motes drift along a random column
            int i = rnd.nextInt(COLUMNS); Vec3 f = footingOf(i); double h = rnd.nextDouble() * (rimY - f.y);
            mote(new Vec3(f.x, f.y + h, f.z).add(jitter(0.12)), jitter(0.01), 22 + rnd.nextInt(10), 0.045F * scale, SPENT, SILVER, GRIT_FALL, GRIT_DRAG);
        }
    }

    // ---- light ----
    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the plan exists, since hub, radius and rimY are unset until
        // then.
        if (!founded || fade <= 0.03F) return;
        drawFloorRings(buffer, cam, camLeft, camUp, t);
        drawColumnLight(buffer, cam, camLeft, camUp, t);
        drawSockets(buffer, cam, t);
        drawBeads(buffer, cam, camLeft, camUp, t);
        drawRim(buffer, cam, camLeft, camUp, t);
    }

    /** A1 the tumbler: opening rings on the real floor, plus the notch spokes at the outer ring. */
    private void drawFloorRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = rings(t);
        if (k <= 0.01F) return;
        float a = (0.28F + 0.22F * tickFlash) * fade;
        // Once bolted, the inner ring freezes at a fixed eighth turn instead of its time-driven
        // angle.
        double turn = bolted ? Math.PI / 8 : t * 0.01;   // pegs stop turning at the bolt
        // Segments are counted in steps of a 48th of a circle, with at least two drawn, so the
        // ring sweeps closed as k reaches 1.
        int laid = Math.max(2, (int) (RING_SEGMENTS * k));   // ring marches open to the wall
        Vec3 prevOut = null, prevIn = null;
        for (int i = 0; i <= laid; i++) {
            double ang = (Math.PI * 2 / RING_SEGMENTS) * i;
            Vec3 out = groundAt(hub.x + Math.cos(ang) * radius, hub.z + Math.sin(ang) * radius).add(0, DECAL_LIFT, 0);
            double ri = radius * 0.78;                    // the inner ring turns against the outer
            Vec3 in = groundAt(hub.x + Math.cos(ang - turn) * ri, hub.z + Math.sin(ang - turn) * ri).add(0, DECAL_LIFT, 0);
            if (prevOut != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prevOut, out, 0.22F * scale, bolted ? SPENT : ROSE, a); // rings turn rose, then spent at the close
                FxGeometry.segment(buffer, cam, camLeft, camUp, prevIn, in, 0.16F * scale, VIOLET, a * 0.8F);
            }
            prevOut = out; prevIn = in;
        }
        for (int n = 0; n < NOTCHES; n++) {   // the spokes of the winding mark
            double ang = (Math.PI * 2 / NOTCHES) * n + turn;
            // A spoke shows only once the sweep has passed its angle. The offset is added on both
            // sides, so turning does not change which spokes show.
            if (ang > Math.PI * 2 * k + turn) continue;   // spokes appear with the ring
            Vec3 o = groundAt(hub.x + Math.cos(ang) * radius, hub.z + Math.sin(ang) * radius).add(0, DECAL_LIFT, 0);
            double ri = radius * 0.90;
            Vec3 inner = groundAt(hub.x + Math.cos(ang) * ri, hub.z + Math.sin(ang) * ri).add(0, DECAL_LIFT, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, o, inner, 0.16F * scale, bolted ? SPENT : WHITE, a * 0.9F);
        }
    }

    /** A2 the lifted columns: a breathing spire from each footing toward its socket. */
    private void drawColumnLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float br = breath(t);
        for (int i = 0; i < COLUMNS; i++) {
            float rise = columnRise(i, t);
            if (rise <= 0.01F) continue;
            Vec3 f = footingOf(i);
            Vec3 head = f.lerp(socketOf(i), rise);
            float a = (0.34F + 0.24F * br + 0.40F * bolt) * fade;
            FxGeometry.segment(buffer, cam, camLeft, camUp, f, head, 0.10F * scale, bolted ? SPENT : ROSE, a);
        }
    }

    /** Sockets on fully risen columns: open ones glow, shut ones dim. */
    private void drawSockets(VertexConsumer buffer, Vec3 cam, float t) {
        for (int i = 0; i < COLUMNS; i++) {
            // Sockets appear only on columns that are fully risen.
            if (columnRise(i, t) < 1) continue;          // no station yet
            Vec3 s = socketOf(i);
            boolean closed = shut(i, t);
            float a = (closed ? 0.18F : 0.50F + 0.30F * catchFlash) * fade;
            float r = (float) (radius * SOCKET_R);
            FxGeometry.ringDir(buffer, cam, s.x, s.y, s.z, UP, r * 1.35F, r * 0.30F, closed ? SPENT : WHITE, a, 14);
            if (!closed) FxGeometry.disc(buffer, cam, s, UP, r, 10, WHITE, VIOLET, a * 0.55F, a * 0.15F); // the hole catches the light
        }
    }

    /** Beads mid-flight: a small lit bead + a soft trail back to its start. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < COLUMNS; i++) {
            Vec3 at = beadAt(i, t);
            if (at == null) continue;
            float r = (float) (radius * SOCKET_R * 0.80);
            FxGeometry.segment(buffer, cam, camLeft, camUp, beadFrom[i], at, 0.07F * scale, VIOLET, 0.24F * fade);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r, WHITE, ROSE, 0.85F * fade);
        }
    }

    /** The rim: the ring over the columns, the flash ring at the bolt, and the dome band once bolted. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The rim needs at least two columns up before it is drawn.
        if (columnsUp <= 1) return;
        float br = breath(t);
        Vec3 c = new Vec3(hub.x, rimY, hub.z);
        float a = (0.24F + 0.16F * br + 0.50F * bolt) * fade;
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, (float) (radius * 1.04), (float) (radius * 0.02), bolted ? SPENT : ROSE, a, 40);
        if (bolt > 0.04F) {   // the bolt flash ring spreads outward as it fades
            // The flash ring grows from radius to 1.3 times the radius as the bolt value decays
            // from 1 toward 0.
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, (float) (radius * (1 + 0.30 * (1 - bolt))), (float) (radius * 0.04), WHITE, 0.55F * bolt * fade, 40);
        }
        if (bolted) {   // the dome of light over the room: the room is now a vault
            FxGeometry.sphereBand(buffer, cam, new Vec3(hub.x, rimY - radius * 0.10, hub.z), UP, (float) (radius * 0.95), 0.05F, 0.45F, 2, 26, VIOLET, ROSE, 0.05F * br * fade, 0.025F * br * fade);
        }
    }

    // ---- dark fog ----
    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!founded || fade <= 0.03F) return;
        float a = 0.62F * fade;
        for (int i = 0; i < COLUMNS; i++) {
            float rise = columnRise(i, t);
            if (rise <= 0.01F) continue;
            Vec3 f = footingOf(i);
            Vec3 head = f.lerp(socketOf(i), rise);
            float r = (float) (radius * 0.030);
            // The dark body tapers from 1.25 times r at the foot to r at the head, and rises with
            // the light spire.
            FxGeometry.cylinder(fog, cam, f, head, r * 1.25F, r, COLUMN_SIDES, STONE, FxGeometry.lerpColor(STONE, VIOLET, 0.35F), a, a); // dark column body behind the light
            // Shut sockets get a dark cap slightly above the socket height.
            if (rise >= 1 && shut(i, t)) FxGeometry.disc(fog, cam, socketOf(i).add(0, radius * SOCKET_R * 0.15, 0), UP, (float) (radius * SOCKET_R * 1.3), 10, STONE, SPENT, a, a * 0.7F);
        }
    }
}
