package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self barrier: a flattened dome of pale-gold light with a gold/white hex
 * wire. A floor ring collapses to the dome's footprint, the dome rises band by
 * band to the crown, seals there with a flare of spokes and a collar, then a
 * staggered series of green/violet purge shards leaves through the shell
 * before the dome fades.
 */
final class SafeguardFx extends AbstractSelfFx {

    private static final int GOLD = 0xFFFFE9A8;
    private static final int GOLD_WHITE = 0xFFFFF8E2;
    private static final int PALE_GREEN = 0xFFBFF3C6;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int HEX_DARK = 0xFF221D12;     // dark offset under the wire
    private static final int STATUS_GREEN = 0xFF8CE06A;
    private static final int STATUS_VIOLET = 0xFFB061E8;

    /** Phase points as fractions of the effect span. */
    private static final float LOCK_AT = 0.30f;
    private static final float SEAL_AT = 0.65f;
    private static final float PURGE_AT = 0.83f;

    private static final int MIN_SPAN = 30;
    private static final int ROWS = 7;             // latitude bands of the hex wire
    private static final int CELLS = 18;           // longitude cells per band
    private static final double ZIGZAG_SHARE = 0.62; // share of each band the zigzag spans
    private static final double POLE_GAP = 0.16;   // the wire bands stop this far below the apex
    private static final float WIRE_BAR = 0.05f;   // wire thickness
    private static final float DARK_BAR = 0.075f;  // thickness of the dark offset wire
    private static final double DARK_INSET = 0.975; // dark offset sits just inside the light shell

    private static final double DOME_SQUASH = 0.72; // vertical flatten of the dome
    private static final int WASH_RINGS = 6;
    private static final int WASH_SIDES = 24;
    private static final float WASH_ALPHA = 0.16f;  // base alpha of the dome wash
    private static final float WIRE_ALPHA = 0.7f;
    private static final float GHOST_ALPHA = 0.16f;

    private static final float GHOST_FALL = 6f;
    private static final float RING_FROM = 2f;       // floor ring starts at this multiple of the radius
    private static final int RING_SEGS = 40;
    private static final float APERTURE_BELT = 0.045f; // half-width of the belt at the rise front
    private static final int SEAL_SPOKES = 12;       // struts flaring at the crown on seal
    private static final float SEAL_SPOKE_TICKS = 6f;
    private static final float SEAL_COLLAR_TICKS = 7f; // collar lifetime
    private static final double SEAL_COLLAR_WIDE = 0.10; // latitude width of the collar band
    private static final double SEAL_COLLAR_SWELL = 1.04; // collar sits slightly outside the shell
    private static final int PURGES = 8;             // number of purge shards
    private static final float PURGE_FLY = 4f;       // ticks for a shard to reach the shell
    private static final int PURGE_FLARE = 6;
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final double MARGIN = 0.9;        // clearance added around the body

    private final int lockTick;    // floor ring closed, dome starts rising
    private final int sealTick;    // dome front reaches the apex
    private final int purgeEnd;    // purges done, dome fades afterwards
    private final double[] purgeLat = new double[PURGES];  // shell latitude each shard exits at
    private final double[] purgeLon = new double[PURGES];  // shell longitude each shard exits at
    private final int[] purgeBorn = new int[PURGES];       // tick each shard launches

    private float radius;      // dome radius, sized from the body box
    private float lockFlash;   // flash at the lock
    private float sealFlash;   // flash at the seal
    private int riseStep;      // chime count, raises the pitch

    SafeguardFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // A span of at least MIN_SPAN ticks keeps the phase fractions spread even for short
        // effects; the min(duration - 2, ...) caps below then pull the phases back inside the real
        // duration.
        int span = Math.max(MIN_SPAN, duration);
        // The purge phase ends at 83% of the span but never before tick 16 and never later than
        // two ticks before the end. Example: a duration of 60 gives round(60 * 0.83) = 50.
        purgeEnd = Math.min(duration - 2, Math.max(16, Math.round(span * PURGE_AT)));
        // The seal leaves at least PURGE_FLARE ticks before purgeEnd for the shards. With a
        // duration of 60: min(44, max(10, 39)) = 39.
        sealTick = Math.min(purgeEnd - PURGE_FLARE, Math.max(10, Math.round(span * SEAL_AT)));
        // The lock comes at least 8 ticks before the seal, so the dome always has a rise phase.
        // With a duration of 60: min(31, max(2, 18)) = 18.
        lockTick = Math.min(sealTick - 8, Math.max(2, Math.round(span * LOCK_AT)));
        // Launch ticks are spread so the last shard still reaches the shell by purgeEnd. With seal
        // 39 and purgeEnd 50: round(50 - 39 - 4 - 1) = 6.
        int spread = Math.max(1, Math.round(purgeEnd - sealTick - PURGE_FLY - 1));
        for (int i = 0; i < PURGES; i++) {
            // The exit latitude falls between 0.18 and 1.23 rad, below the crown ring at about
            // 1.49, so shards leave through the wire bands.
            purgeLat[i] = 0.18 + rnd.nextDouble() * 1.05;
            // The shards sit about 45 degrees apart around the dome, each jittered by up to ±0.25
            // rad.
            purgeLon[i] = (Math.PI / 4) * i + (rnd.nextDouble() - 0.5) * 0.5;
            // Shard i launches at sealTick + 1 + round(i * spread / 7). Shard 0 launches the tick
            // after the seal and shard 7 at sealTick + 1 + spread.
            purgeBorn[i] = sealTick + 1 + Math.round(i * spread / (float) (PURGES - 1));
        }
    }

    /** Sizes the dome so it clears the player's body. */
    private void measure() {
        AABB b = body();
        // This is half the horizontal diagonal of the body box, so the corners are cleared as well
        // as the faces.
        double half = Math.hypot(b.getXsize(), b.getZsize()) * 0.5;
        // The radius is the largest of three limits: the footprint plus margin, the height plus
        // margin divided by the squash so the flattened apex still clears the head, and a floor
        // tied to size().
        radius = (float) Math.max(Math.max(half + MARGIN, (height() + MARGIN) / DOME_SQUASH), size() * 2.2);
    }

    /** Radius around the body that purge shards start from. */
    private double bodyRadius() {
        return Math.max(0.4, size() * 0.45);
    }

    /** Latitude height of one wire band; the bands stop POLE_GAP below the apex. */
    private double rowStep() {
        // With POLE_GAP 0.16 and 7 rows, each band is about (1.5708 - 0.16) / 7 ≈ 0.2015 rad high.
        return (HALF_PI - POLE_GAP) / ROWS;
    }

    private double rowLow(int row) {
        return row * rowStep();
    }

    /** Upper latitude of a band's zigzag: only the lower ZIGZAG_SHARE of the band. */
    private double rowHigh(int row) {
        // The upper 38% of each band is left open, so the struts are what bridge the gap to the
        // next band.
        return row * rowStep() + rowStep() * ZIGZAG_SHARE;
    }

    /** Longitude offset of a row, shifting each row by half a cell. */
    private double rowOffset(int row) {
        // Each row turns by one zigzag step (PI / CELLS), so the crests of one row line up with
        // the troughs of the next.
        return row * (Math.PI / CELLS);
    }

    /** Eased latitude of the rising dome front, from 0 at the lock to the apex at the seal. */
    private double front(float t) {
        if (t <= lockTick) {
            return 0;
        }
        // The divisor is at least 1, so a lock and seal on the same tick cannot divide by zero. k
        // is clamped so the front holds at the apex after the seal.
        float k = Math.min(1f, (t - lockTick) / Math.max(1, sealTick - lockTick));
        // Smoothstep easing makes the rise start and stop gently.
        float ease = k * k * (3 - 2 * k);
        return HALF_PI * ease;
    }

    /** A point on the dome surface at (latitude, longitude), optionally swollen. */
    private Vec3 onShell(Vec3 c, double lat, double lon, double swell) {
        // Only the vertical axis is flattened by DOME_SQUASH, so latitude is an angle on a
        // squashed sphere, not a true elevation.
        double r = radius * swell;
        return c.add(
                Math.cos(lat) * Math.cos(lon) * r,
                Math.sin(lat) * r * DOME_SQUASH,
                Math.cos(lat) * Math.sin(lon) * r
        );
    }

    /** Apex height above the feet. */
    private double poleHeight() {
        return radius * DOME_SQUASH;
    }

    /** Strip-quad the dome's latitude band [latFrom, latTo] as a translucent wash. */
    private void domeBand(VertexConsumer buffer, Vec3 cam, Vec3 f, double latFrom, double latTo,
                          int rings, int sides, double swell, int colorLow, int colorHigh,
                          float alphaLow, float alphaHigh) {
        // The ring and side counts are clamped so the strip always forms at least one closed
        // triangle-fan band.
        if (rings < 1) {
            rings = 1;
        }
        if (sides < 3) {
            sides = 3;
        }
        for (int r = 0; r < rings; r++) {
            double l0 = latFrom + (latTo - latFrom) * r / rings;
            double l1 = latFrom + (latTo - latFrom) * (r + 1) / rings;
            float k0 = (float) r / rings;
            float k1 = (float) (r + 1) / rings;
            int c0 = FxGeometry.lerpColor(colorLow, colorHigh, k0);
            int c1 = FxGeometry.lerpColor(colorLow, colorHigh, k1);
            float a0 = alphaLow + (alphaHigh - alphaLow) * k0;
            float a1 = alphaLow + (alphaHigh - alphaLow) * k1;
            for (int i = 0; i < sides; i++) {
                double t0 = Math.PI * 2 / sides * i;
                double t1 = Math.PI * 2 / sides * (i + 1);
                Vec3 p00 = onShell(f, l0, t0, swell);
                Vec3 p01 = onShell(f, l0, t1, swell);
                Vec3 p11 = onShell(f, l1, t1, swell);
                Vec3 p10 = onShell(f, l1, t0, swell);
                FxGeometry.quadShaded(buffer, cam,
                        p00.x, p00.y, p00.z, c0, a0,
                        p01.x, p01.y, p01.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1,
                        p10.x, p10.y, p10.z, c1, a1);
            }
        }
    }

    /** Latitude of the crown ring, halfway into the pole gap. */
    private double crownLat() {
        return HALF_PI - POLE_GAP * 0.5;
    }

    /** The crown ring fades in once the front passes the top of the bands. */
    private float crownGain(float t) {
        // Zero until the front passes the top band (HALF_PI - POLE_GAP), then it ramps to full
        // over 0.16 rad of further rise.
        return (float) Math.min(1.0, Math.max(0, front(t) - (HALF_PI - POLE_GAP)) / 0.16);
    }

    /** Wire visibility of a band as the front climbs through it. */
    private float rowGain(int row, float t) {
        double band = rowStep() * ZIGZAG_SHARE;
        // The ramp spans only the zigzag part of the band. The 0.05 floor guards against a tiny or
        // zero band height.
        return (float) Math.max(0.0, Math.min(1.0, (front(t) - rowLow(row)) / Math.max(0.05, band)));
    }

    /** Dome visibility: full until purgeEnd, then fading down to GHOST_ALPHA. */
    private float domeGain(float t) {
        if (t <= purgeEnd) {
            return 1.0f;
        }
        // The fade after purgeEnd lasts PURGE_FLARE ticks and ends at GHOST_ALPHA, not zero.
        float k = Math.min(1f, (t - purgeEnd) / PURGE_FLARE);
        return 1.0f - (1.0f - GHOST_ALPHA) * k;
    }

    @Override
    protected void onTick() {
        // The size is measured on the first tick rather than in the constructor. Rendering is
        // skipped until the radius is set.
        if (radius <= 0) {
            measure();
        }
        lockFlash *= 0.86f;
        sealFlash *= 0.88f;

        // The tick checks use exact equality, so each one-shot event fires once, as long as age
        // passes through every integer.
        if (age == 1) {
            closeRing();
        }
        if (age < lockTick) {
            gatherSelf(0.7f);
            if (age % 2 == 0) {
                ringMote();
            }
        }
        if (age == lockTick) {
            lock();
        }
        if (age > lockTick && age < sealTick) {
            braceSelf(0.6f);
            if (age % 5 == 0) {
                riseChime();
            }
        }
        if (age == sealTick) {
            seal();
        }
        // The +2 keeps bracing and exit checks running briefly after purgeEnd.
        if (age > sealTick && age <= purgeEnd + 2) {
            braceSelf(0.4f);
            for (int i = 0; i < PURGES; i++) {
                // A shard pops when its flight ends, PURGE_FLY ticks after launch, which lines up
                // with where purges() switches to the burst.
                if (age == Math.round(purgeBorn[i] + PURGE_FLY)) {
                    purgeExit(i);
                }
            }
        }
        if (age == purgeEnd) {
            quieten();
        }
    }

    private void closeRing() {
        // The channel runs through purgeEnd, across the whole lock-to-purge sequence.
        channelSelf(purgeEnd);
        Vec3 f = feet();
        sound(f, SoundEvents.CONDUIT_ACTIVATE, 0.55f, 1.1f);
        sound(f, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.85f);
        sound(f, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 0.95f);
        traumaNear(0.06f, 16.0);
    }

    /** Motes drawn inward from the shrinking floor ring. */
    private void ringMote() {
        // Uses the same shrink fraction as floorRing, so the motes spawn on the visible ring.
        float k = age / (float) Math.max(1, lockTick);
        double r = radius * (RING_FROM + (1f - RING_FROM) * k);
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = MoveFxDraw.onFlatRing(feet(), (float) r, a);
        Vec3 inward = feet().subtract(at).normalize();
        mote(at.add(0, 0.08, 0), inward.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.045, 0),
                12 + rnd.nextInt(6), 0.05f, GOLD_WHITE, GOLD, -0.003f, 0.95f);
    }

    /** The floor ring closes: a lock flash, then the dome starts rising. */
    private void lock() {
        stompSelf(0f);
        lockFlash = 1.0f;
        Vec3 f = feet();
        sound(f, SoundEvents.AMETHYST_BLOCK_PLACE, 0.75f, 1.05f);
        sound(f, SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 1.35f);
        sound(f, SoundEvents.GLASS_PLACE, 0.5f, 1.0f);
        traumaNear(0.10f, 20.0);
        for (int i = 0; i < 12; i++) {
            double a = (Math.PI * 2 / 12) * i;
            Vec3 at = MoveFxDraw.onFlatRing(f, radius, a);
            mote(at.add(0, 0.1, 0), new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0),
                    12 + rnd.nextInt(6), 0.055f, GOLD_WHITE, PALE_GREEN, -0.004f, 0.95f);
        }
    }

    /** Each chime rings a little higher, with motes at the rising front. */
    private void riseChime() {
        riseStep++;
        Vec3 c = center();
        // The pitch climbs 0.14 per chime. A rise of 20 ticks gives about four chimes, ending near
        // 1.56.
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.0f + riseStep * 0.14f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.18f, 1.25f + riseStep * 0.1f);
        Vec3 dome = feet();
        double lat = front(age);
        for (int i = 0; i < 2; i++) {
            double lon = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = onShell(dome, lat, lon, 1.0);
            mote(at, at.subtract(dome).normalize().scale(0.035).add(0, 0.03, 0),
                    10 + rnd.nextInt(5), 0.045f, GOLD_WHITE, GOLD, -0.002f, 0.95f);
        }
    }

    /** The dome reaches the apex: a seal flash and a burst of motes from the top. */
    private void seal() {
        thrustSelf(0f);
        sealFlash = 1.0f;
        Vec3 top = feet().add(0, poleHeight(), 0); // the dome's apex
        sound(top, SoundEvents.GLASS_PLACE, 0.8f, 1.5f);
        sound(top, SoundEvents.NOTE_BLOCK_BELL.value(), 0.65f, 1.95f);
        sound(top, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 1.2f);
        traumaNear(0.15f, 22.0);
        for (int i = 0; i < 8; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0.45 + rnd.nextDouble() * 0.5,
                    rnd.nextDouble() - 0.5).normalize();
            mote(top, out.scale(0.1 + rnd.nextDouble() * 0.1), 14 + rnd.nextInt(6),
                    0.055f, WHITE, GOLD_WHITE, 0.004f, 0.94f);
        }
    }

    /** A purge shard leaves the shell with a pop and a few motes. */
    private void purgeExit(int i) {
        Vec3 at = onShell(feet(), purgeLat[i], purgeLon[i], 1.0);
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 1.3f + rnd.nextFloat() * 0.5f);
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18f, 1.7f + rnd.nextFloat() * 0.3f);
        Vec3 out = at.subtract(feet()).normalize();
        for (int k = 0; k < 3; k++) {
            mote(at.add(out.scale(0.1)), out.scale(0.09 + rnd.nextDouble() * 0.07).add(jitter(0.03)),
                    12 + rnd.nextInt(6), 0.05f, i % 2 == 0 ? STATUS_GREEN : STATUS_VIOLET,
                    GOLD_WHITE, 0.003f, 0.94f);
        }
    }

    private void quieten() {
        Vec3 c = center();
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.4f);
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.25f, 0.9f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (radius <= 0) {
            return;
        }
        Vec3 f = feet();
        floorRing(buffer, cam, t);
        double lat = front(t);
        float gain = domeGain(t);
        // Nothing above the floor ring is drawn until the front has climbed a little.
        if (lat <= 0.01) {
            return;
        }
        // The wash sits just inside the shell, up to the rising front.
        float washA = (WASH_ALPHA + 0.16f * sealFlash) * gain * fade;
        // A swell of 0.99 keeps the wash just inside the wire so the two do not z-fight.
        domeBand(buffer, cam, f, 0, lat, WASH_RINGS, WASH_SIDES, 0.99, GOLD, PALE_GREEN, washA, washA * 0.7f);
        wire(buffer, cam, camLeft, camUp, f, t, gain);
        aperture(buffer, cam, f, t, gain);
        sealShape(buffer, cam, f, t);
        // Shards are skipped while dying, so they are not drawn during the fade-out.
        if (!dying) {
            purges(buffer, cam, f, t);
        }
    }

    /** Spokes flare from the crown at the seal, then a collar sweeps down from the apex. */
    private void sealShape(VertexConsumer buffer, Vec3 cam, Vec3 f, float t) {
        // The spokes grow over SEAL_SPOKE_TICKS from 35% to 100% of their length while fading.
        float s = (t - sealTick) / SEAL_SPOKE_TICKS;
        if (s >= 0 && s < 1) {
            Vec3 pole = f.add(0, poleHeight(), 0);
            float a = (1 - s) * fade;
            float w = 0.06f * radius;
            for (int i = 0; i < SEAL_SPOKES; i++) {
                double lon = (Math.PI * 2 / SEAL_SPOKES) * i;
                Vec3 out = new Vec3(Math.cos(lon), 0.55, Math.sin(lon)).normalize();
                FxGeometry.shard(buffer, cam, pole, pole.add(out.scale(radius * 0.45 * (0.35 + 0.65 * s))), w,
                        WHITE, GOLD_WHITE, a);
            }
        }
        // A thin collar band slides down from the apex, slightly outside the
        // shell, while it fades.
        float c = (t - sealTick) / SEAL_COLLAR_TICKS;
        if (c < 0 || c >= 1) {
            return;
        }
        // The collar's top edge slides from the apex down to the equator over SEAL_COLLAR_TICKS.
        // The lower edge is clamped at 0.
        double lat = HALF_PI * (1.0 - c);
        float a = 0.8f * (1 - c) * fade;
        domeBand(buffer, cam, f, Math.max(0, lat - SEAL_COLLAR_WIDE), lat, 1, WASH_SIDES,
                SEAL_COLLAR_SWELL, WHITE, GOLD_WHITE, a, a * 0.6f);
    }

    /** The floor ring shrinking from twice the radius to the footprint, flashing at the lock. */
    private void floorRing(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 f = feet();
        // The ring stays at its footprint size after the lock, since k is clamped to 1.
        float k = Math.min(1f, Math.max(0, t) / Math.max(1, lockTick));
        float r = radius * (RING_FROM + (1f - RING_FROM) * k);
        float a = (0.45f + 0.5f * lockFlash) * fade;
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                r, 0.22f + 0.3f * lockFlash, FxGeometry.lerpColor(GOLD, WHITE, lockFlash), a, RING_SEGS);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z,
                r * 0.94f, 0.1f, PALE_GREEN, 0.35f * fade, RING_SEGS);
    }

    /**
     * The hex wire: a zigzag around each band, struts from the zigzag crests up
     * to the next band (or the crown ring), and a ring closing the crown. Each
     * band fades in as the front climbs through it and brightens on the seal
     * flash.
     */
    private void wire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 f, float t, float gain) {
        double swell = 1.0;
        float bar = WIRE_BAR;
        for (int row = 0; row < ROWS; row++) {
            float g = rowGain(row, t);
            // Near-invisible bands are skipped entirely, and with them their struts.
            if (g <= 0.02f) {
                continue;
            }
            float a = WIRE_ALPHA * g * gain * fade;
            // A band starts white and turns gold as it fills in, but the seal flash whitens it
            // again.
            int color = FxGeometry.lerpColor(GOLD, WHITE, Math.max(sealFlash, 1 - g));
            // Zigzag around the band, alternating low and high latitude.
            double lo = rowLow(row);
            double hi = rowHigh(row);
            double off = rowOffset(row);
            int verts = 2 * CELLS;
            Vec3 prev = onShell(f, lo, off, swell);
            for (int j = 1; j <= verts; j++) {
                double lon = off + j * (Math.PI / CELLS);
                // Odd vertices sit at the high crest and even ones at the low trough; 2 * CELLS
                // steps close the full circle.
                Vec3 next = onShell(f, j % 2 == 0 ? lo : hi, lon, swell);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, bar, color, a);
                prev = next;
            }
            // Struts from every high crest up to the next band.
            double upLo = row + 1 < ROWS ? rowLow(row + 1) : crownLat();
            // The top row's struts end at the crown ring and follow its gain instead of another
            // row's.
            float upG = row + 1 < ROWS ? rowGain(row + 1, t) : crownGain(t);
            if (upG <= 0.02f) {
                continue;
            }
            // A strut is as faint as the dimmer of the two bands it joins.
            float strutA = WIRE_ALPHA * Math.min(g, upG) * gain * fade;
            // The odd j values are exactly the high crests, so the struts start at the zigzag
            // peaks.
            for (int j = 1; j < verts; j += 2) {
                double lon = off + j * (Math.PI / CELLS);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        onShell(f, hi, lon, swell), onShell(f, upLo, lon, swell), bar, color, strutA);
            }
        }
        // The crown ring closes the wire below the apex.
        float crownG = crownGain(t);
        if (crownG <= 0.02f) {
            return;
        }
        double lat = crownLat();
        double off = rowOffset(ROWS - 1) + Math.PI / CELLS; // in line with the top row's struts
        float a = WIRE_ALPHA * crownG * gain * fade;
        int color = FxGeometry.lerpColor(GOLD, WHITE, sealFlash);
        Vec3 prev = onShell(f, lat, off, swell);
        for (int j = 1; j <= CELLS; j++) {
            Vec3 next = onShell(f, lat, off + j * (2 * Math.PI / CELLS), swell);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, bar, color, a);
            prev = next;
        }
    }

    /** A pulsing white belt at the rising front, hidden once the front nears the apex. */
    private void aperture(VertexConsumer buffer, Vec3 cam, Vec3 f, float t, float gain) {
        double lat = front(t);
        // The belt is hidden near the apex, where it would collapse into a point.
        if (lat >= HALF_PI - 0.02) {
            return;
        }
        double low = Math.max(0.03, lat - APERTURE_BELT);
        // This keeps the belt at least 0.01 rad thick even when the lower edge is clamped.
        double high = Math.max(low + 0.01, lat + APERTURE_BELT);
        float a = (0.75f + 0.25f * (float) Math.sin(t * 0.3)) * gain * fade;
        domeBand(buffer, cam, f, low, high, 1, WASH_SIDES, 1.01, WHITE, GOLD_WHITE, a, a);
    }

    /**
     * Purge shards: each rises from the body to its exit point on the shell,
     * then bursts there as a widening disc and a fading spike pointing outward.
     */
    private void purges(VertexConsumer buffer, Vec3 cam, Vec3 f, float t) {
        for (int i = 0; i < PURGES; i++) {
            float k = (t - purgeBorn[i]) / PURGE_FLY;
            if (k <= 0) {
                continue; // not launched yet
            }
            int hue = i % 2 == 0 ? STATUS_GREEN : STATUS_VIOLET;
            Vec3 on = onShell(f, purgeLat[i], purgeLon[i], 1.0);
            Vec3 dirOut = on.subtract(f).normalize();
            double reach = on.subtract(f).length();
            if (k < 1) {
                // Rising: the head climbs from the body to the shell, the tail
                // trails behind it but never inside the body radius.
                double head = bodyRadius() + (reach - bodyRadius()) * k;
                // The tail lags the head by 35% of the shell distance but never reaches inside the
                // body radius.
                double tail = Math.max(bodyRadius(), head - reach * 0.35);
                FxGeometry.cylinder(buffer, cam, f.add(dirOut.scale(tail)), f.add(dirOut.scale(head)),
                        0.02f, 0.075f, 6, hue, GOLD_WHITE, 0.15f * fade, 0.8f * fade);
                continue;
            }
            // Bursting at the shell, then gone.
            float s = (t - purgeBorn[i] - PURGE_FLY) / PURGE_FLARE;
            if (s >= 1) {
                continue;
            }
            float a = (1 - s) * fade;
            FxGeometry.disc(buffer, cam, on, dirOut, (float) (reach * (0.1f + 0.16f * s)), 12,
                    WHITE, GOLD, 0.55f * a, 0f);
            FxGeometry.cylinder(buffer, cam, on, on.add(dirOut.scale(reach * (0.22 + 0.55 * s))),
                    0.1f, 0.01f, 7, hue, hue, 0.6f * a, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (radius <= 0) {
            return;
        }
        float gain = domeGain(t);
        // The dark wire is dropped before the dome reaches its ghost level, leaving a faint light
        // shell only.
        if (gain <= GHOST_ALPHA + 0.01f) {
            return; // fully faded dome draws no dark wire
        }
        wireDark(fog, cam, camLeft, camUp, feet(), t, gain);
    }

    /** Dark offset of the zigzag wire, just inside the light shell. */
    private void wireDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 f, float t, float gain) {
        for (int row = 0; row < ROWS; row++) {
            float g = rowGain(row, t);
            if (g <= 0.02f) {
                continue;
            }
            float a = 0.5f * g * gain * fade;
            double lo = rowLow(row);
            double hi = rowHigh(row);
            double off = rowOffset(row);
            int verts = 2 * CELLS;
            Vec3 prev = onShell(f, lo, off, DARK_INSET);
            for (int j = 1; j <= verts; j++) {
                double lon = off + j * (Math.PI / CELLS);
                Vec3 next = onShell(f, j % 2 == 0 ? lo : hi, lon, DARK_INSET);
                FxGeometry.segment(fog, cam, camLeft, camUp, prev, next, DARK_BAR, HEX_DARK, a);
                prev = next;
            }
        }
    }
}
