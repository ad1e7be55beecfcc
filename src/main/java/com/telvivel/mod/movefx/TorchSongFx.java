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
 * TORCH SONG — the caster's throat swells with heat and he SINGS burning notes into the target.
 *
 *   1. THE BREATH (age 0..{@code breathEnd}). A molten throat blooms at the mouth and embers are
 *      drawn in toward it.
 *   2. THE SONG. Seven notes — molten teardrops with their own flame tails — leave the throat IN
 *      SEQUENCE, each on its beat and with its own pitch. Each arcs out over an apex on its side of
 *      the line (earlier notes arc higher) and sways on its own vibrato, trailing smoke, on its way to
 *      its seat on the target.
 *   3. THE CHORUS. All notes land together on the target's body, the target is struck, and a burst
 *      of embers and smoke marks each seat.
 *   4. THE COOL-DOWN. The target is pressed and burns under a crown of flames while the throat glows
 *      back up and exhales embers until the move's end.
 */
final class TorchSongFx extends AbstractMoveFx {

    private static final int EMBER = 0xFFFF7A18;
    private static final int EMBER_DEEP = 0xFFB32C05;
    private static final int THROAT = 0xFFFFE9A6;
    private static final int WHITE_HOT = 0xFFFFF6DE;
    private static final int SMOKE = 0xFF241C17;
    private static final int SMOKE_PALE = 0xFF443A31;

    // --- timing: nominal ticks for a NOMINAL-tick move, scaled to the actual duration ---
    private static final int NOMINAL = 54;
    private static final int BREATH_END = 16;

    /** The phrase BEATS (nominal ticks), one per note. */
    private static final int[] PHRASE_TICK = {16, 18, 20, 25, 27, 29, 31};

    /** The sound pitch of each note, matching its beat. */
    private static final float[] PHRASE_PITCH = {0.72f, 0.86f, 1.02f, 0.72f, 1.15f, 1.02f, 1.36f};
    /**
     * Every per-note array is indexed by note, so PHRASE_PITCH must be as long as PHRASE_TICK.
     */
    private static final int NOTES = TorchSongFx.PHRASE_TICK.length;

    /**
     * The chorus (nominal): the notes land on the target's body and strike it. The target stays
     * pressed until {@link #CHORUS_END}, then the cool-down runs to {@link #MOVE_END}.
     */
    private static final int CHORUS_TICK = 36;
    private static final int CHORUS_END = 44;
    /** End of the whole move (nominal). */
    private static final int MOVE_END = 54;

    private static final int HEAD_RINGS = 3, HEAD_SIDES = 8;
    private static final int SMOKE_POINTS = 6;
    /**
     * This is about π/2, so a band from -POLE to POLE spans a full sphere.
     */
    private static final float POLE = 1.5708f;
    private static final int CROWN_TONGUES = 8;
    private static final int GROUND_SIDES = 30;
    private static final int THROAT_SEAMS = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A single note: its own little molten teardrop + flame tail on an arcing run toward its seat. */
    private static final class Note {
        int index;
        int bornAt;               // age it parts the throat
        float pitch;              // sound pitch
        float size;               // head size (higher pitch is smaller)
        float vibRate, vibPhase;  // tiny per-note vibrato so the line breathes
        double aroundBody;        // angle of its seat around the body
        Vec3 from = Vec3.ZERO;
        Vec3 apex = Vec3.ZERO;    // arc control point
        boolean sung;             // parted the throat
        boolean caught;           // seated on the body at the chorus
    }

    private final List<Note> notes = new ArrayList<>();
    private final double groundY = targetBox.minY;
    private final double singer;

    /** Timings scaled to the move's duration. */
    private final int breathEnd, chorusAt, chorusEnd, moveEnd;

    // --- state advanced by {@link #onTick()} ---
    private float throat;     // 0..1 swelling heat at the mouth
    private float crown;      // 1 at the chorus, fading out by the move's end
    // one-shot flags
    private boolean drew;     // the breath has been drawn in
    private boolean caught;   // the notes have landed on the target

    /**
     * The ground height is a field initializer, so it is already set when the singer size below is
     * computed from it.
     */
    TorchSongFx(Vec3 origin, Entity target, Vec3 targetCenter, float charge, int duration) {
        super(origin, target, targetCenter, charge, duration);
        // the singer's size follows the source's height above the target's ground.
        singer = Math.max(0.9, (origin.y - groundY) * 1.25);

        // the cue sheet — every beat scaled to the duration, with a minimum spacing between phases.
        breathEnd = Math.max(5, beat(BREATH_END));
        // These minimums keep the phases in order and wide enough for the song, whatever the
        // duration. With duration 27: breathEnd = max(5, 8) = 8, chorusAt = max(16, 18) = 18,
        // chorusEnd = max(22, 22) = 22, moveEnd = max(28, 27) = 28.
        chorusAt = Math.max(breathEnd + 8, beat(CHORUS_TICK));
        chorusEnd = Math.max(chorusAt + 4, beat(CHORUS_END));
        moveEnd = Math.max(chorusEnd + 6, beat(MOVE_END));

        // seat the notes on their scaled beats, in order, after the breath and no later than
        // chorusAt - 1. prev starts at breathEnd, so the first note is born at breathEnd + 1 or later.
        int prev = breathEnd;
        for (int i = 0; i < NOTES; i++) {
            Note n = new Note();
            n.index = i;
            // each note at least one tick after the previous one, capped before the chorus.
            n.bornAt = Math.min(chorusAt - 1, Math.max(prev + 1, Math.max(breathEnd, beat(PHRASE_TICK[i]))));
            prev = n.bornAt;
            n.pitch = PHRASE_PITCH[i];
            // higher notes are a touch smaller.
            n.size = (float) (Math.max(0.6, singer * 0.22) * (1.45f - 0.45f * n.pitch));
            n.vibRate = 0.55f + 0.25f * n.pitch;
            // This is a random start phase over a full turn, about 2π, so notes do not sway in
            // step.
            n.vibPhase = rnd.nextFloat() * 6.283f;
            // seats spread evenly around the body, with a little jitter.
            n.aroundBody = ((double) i / NOTES) * Math.PI * 2 + rnd.nextDouble() * 0.25;
            notes.add(n);
        }
    }

    /** Scale a nominal beat tick to this cast's duration. */
    private int beat(int nominal) {
        // The product is taken in int before the float divide. With duration 27, beat(16) =
        // round(16*27/54) = 8, and it is never below 1, so scaled beats stay positive even for
        // very short moves.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Clamp to [0,1]. */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** The singing mouth — just ahead of the source, kept above the ground. */
    private Vec3 throatAt() {
        Vec3 p = source.add(dir.scale(singer * 0.12));
        return new Vec3(p.x, Math.max(p.y, groundY + singer * 0.3), p.z);
    }

    /** The flight apex: out along the line and up, on the note's side of the body, in melodic order. */
    private Vec3 apexFor(Note n) {
        Vec3 side = aroundAim(n.index * 0.9 + 0.4);
        // A minimum span of 2 keeps the apex ahead of the source even when the target is very
        // close.
        double span = Math.max(2.0, source.distanceTo(targetCenter));
        return source
                .add(dir.scale(span * (0.25 + 0.06 * n.index)))
                .add(side.scale(singer * 0.55))
                .add(0, singer * (0.75 + 0.14 * (NOTES - n.index)), 0); // earlier notes arc higher
    }

    /** Each note's point at age t: a parabolic run from throat to its seat, with a settling sway. */
    private Vec3 noteAt(Note n, float t) {
        // The divisor is at least 1, because a capped note can be born at chorusAt - 1. f reaches
        // 1 at chorusAt and is clamped there after it, so a note rests on its seat once the chorus
        // has passed.
        float f = clamp01((t - n.bornAt) / Math.max(1, chorusAt - n.bornAt));
        // Before its birth a note reports the source position. from and apex are only set when it
        // is sung.
        if (!n.sung) {
            return source; // still waiting in the throat
        }
        Vec3 seat = catchPoint(n);
        // quadratic Bezier: from -> apex -> seat
        double u = 1f - f;
        Vec3 p = n.from.scale(u * u).add(n.apex.scale(2.0 * u * f)).add(seat.scale(f * f));
        // sway sideways, dying out as the note reaches its seat
        double wob = Math.sin(n.vibPhase + f * 7.0) * n.size * 0.55 * (1f - f);
        return p.add(aroundAim(n.vibPhase + n.index).scale(wob));
    }

    /** The landing point on the target's body, on the note's own side. */
    private Vec3 catchPoint(Note n) {
        Vec3 out = aroundAim(n.aroundBody);
        // offset toward that side at a staggered height, so no two notes clump together.
        return targetCenter.add(out.scale(targetBox.getSize() * 0.35))
                .add(0, (n.index % 3 - 1) * targetBox.getYsize() * 0.18, 0);
    }

    /** The in-flight head size, with a gentle per-note vibrato. */
    private float noteRadius(Note n, float t) {
        return n.size * (1f + 0.18f * (float) Math.sin(n.vibPhase + t * n.vibRate));
    }

    @Override
    protected void onTick() {
        // the crown on the target fades from the chorus to the move's end.
        if (caught) {
            // This reads caught from earlier ticks. On the chorus tick itself, crown is set to 1
            // further down. The denominator is at least 1.
            crown = Math.max(0f, 1f - (float) (age - chorusAt) / Math.max(1, moveEnd - chorusAt));
        }

        // ===== 1) THE BREATH (0..breathEnd) — the throat heats up and draws embers in =====
        if (age <= breathEnd) {
            // Dividing by breathEnd is safe because breathEnd is at least 5. The throat reaches
            // its 0.75 cap by the end of the breath.
            throat = Math.min(0.75f, throat + 0.75f / breathEnd);
            gatherSelf(0.9f);
            // The channel sound and cues fire once, on the first breath tick.
            if (!drew) {
                drew = true;
                channelSelf(chorusEnd);
                sound(throatAt(), SoundEvents.CAMPFIRE_CRACKLE, 0.65f, 0.85f);
                sound(throatAt(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.62f);
            }
            // rising pops as the breath fills
            if (age % 3 == 0) {
                sound(throatAt(), SoundEvents.LAVA_POP, 0.28f, 0.75f + 0.5f * (age / (float) breathEnd));
            }
            // embers drawn in toward the throat
            for (int i = 0; i < 2; i++) {
                Vec3 around = aroundAim(rnd.nextDouble() * Math.PI * 2);
                Vec3 at = throatAt().add(around.scale(singer * (1.2 + rnd.nextDouble() * 1.4)))
                        .add(0, rnd.nextDouble() * singer * 0.6, 0);
                Vec3 inward = throatAt().subtract(at);
                mote(at, inward.scale(0.055).add(jitter(0.02)), 12 + rnd.nextInt(6), 0.05f,
                        EMBER, EMBER_DEEP, -0.002f, 0.95f);
            }
            // During the breath nothing else in this method runs, so no note can be sung early.
            // Every bornAt is later than breathEnd.
            return;
        }

        // once the breath is full, sway through the song.
        if (age == breathEnd + 1) {
            swaySelf(4, Math.max(4f, (chorusAt - breathEnd) * 0.25f));
        }

        // ===== 2) THE SONG (breathEnd..chorusAt) — each note parts the throat on its beat =====
        for (Note n : notes) {
            // A note is sung on the first tick at or after its bornAt. Because ages only increase,
            // a note is never re-sung or skipped.
            if (!n.sung && age >= n.bornAt) {
                n.sung = true;
                n.from = source;
                n.apex = apexFor(n);
                // Each note lets out some heat, but the throat never drops below 0.35.
                throat = Math.max(0.35f, throat - 0.09f);
                sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.6f, n.pitch);
                sound(source, SoundEvents.FIRECHARGE_USE, 0.45f, Math.min(2f, n.pitch * 1.2f));
                for (int i = 0; i < 7; i++) {
                    Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                    mote(source.add(jitter(0.12)), d.scale(0.05 + rnd.nextDouble() * 0.07).add(dir.scale(0.04)),
                            10 + rnd.nextInt(6), 0.05f, WHITE_HOT, EMBER, -0.003f, 0.94f);
                }
            }
        }

        // between beats: the throat keeps heating, and the flying notes shed smoke and embers.
        if (age > breathEnd && age < chorusAt) {
            throat = Math.min(0.9f, throat + 0.012f);
            if (age % 4 == 0) {
                sound(source, SoundEvents.LAVA_POP, 0.22f, 1.5f + rnd.nextFloat() * 0.4f);
            }
            for (Note n : notes) {
                // The index offset staggers the notes so that they shed on different ticks.
                if (n.sung && !n.caught && (age + n.index) % 3 == 0) {
                    Vec3 p = noteAt(n, age);
                    puff(p.add(jitter(n.size * 0.5)), new Vec3(0, 0.025, 0).add(jitter(0.015)),
                            22 + rnd.nextInt(12), n.size * 0.8f, 0.035f, SMOKE, 0.28f);
                    mote(p.add(jitter(n.size * 0.6)), jitter(0.03).add(0, 0.02, 0), 9 + rnd.nextInt(5), 0.05f,
                            EMBER, EMBER_DEEP, -0.002f, 0.94f);
                }
            }
        }

        // ===== 3) THE CHORUS (chorusAt) — all notes land on the target together and strike =====
        if (age >= chorusAt && !caught) {
            caught = true;
            crown = 1f;
            for (Note n : notes) {
                // This stops the in-flight smoke and embers for every note at once.
                n.caught = true;
            }
            strikeTarget(1.5f, AbstractMoveFx.React.SCORCH);

            // shake for anyone nearby.
            traumaNear(0.8f, 34.0);

            sound(targetCenter, SoundEvents.FIRECHARGE_USE, 1.0f, 0.7f);
            sound(targetCenter, SoundEvents.BLAZE_SHOOT, 0.9f, 0.8f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.9f, 1.2f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.55f);

            // each landed note bursts into embers and smoke at its seat.
            for (Note n : notes) {
                Vec3 at = catchPoint(n);
                for (int i = 0; i < 9; i++) {
                    Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                    mote(at, d.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.1, 0),
                            15 + rnd.nextInt(12), 0.075f, rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER,
                            EMBER_DEEP, 0.018f, 0.94f);
                }
                puff(at.add(jitter(0.3)), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        26 + rnd.nextInt(14), 0.4f, 0.05f, SMOKE, 0.34f);
            }
        }

        // ===== 4) THE HOLD (chorusAt..chorusEnd) — the target is pressed and keeps burning =====
        if (caught && age <= chorusEnd) {
            pressTarget(0.3f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.LAVA_POP, 0.3f, 0.9f + rnd.nextFloat() * 0.5f);
            }
            mote(onTargetBody(), new Vec3(0, 0.07, 0).add(jitter(0.03)), 13, 0.06f, EMBER, WHITE_HOT, -0.004f, 0.95f);
        }

        // ===== 5) THE COOL-DOWN (chorusEnd..moveEnd) — the throat glows back up and exhales =====
        if (age > chorusEnd) {
            throat = Math.min(1f, throat + 0.035f);
            // Each cool-down cue plays on one exact tick. moveEnd - 2 is always past chorusEnd,
            // because moveEnd is at least chorusEnd + 6.
            if (age == chorusEnd + 1) {
                sound(throatAt(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7f, 1.05f);
                sound(throatAt(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 0.75f);
            }
            // slow wisps of embers rising from the throat.
            if (age % 4 == 0) {
                mote(throatAt().add(jitter(singer * 0.22)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        13 + rnd.nextInt(7), 0.05f,
                        THROAT, EMBER, -0.004f, 0.95f);
            }
            if (age % 6 == 0) {
                sound(throatAt(), SoundEvents.LAVA_POP, 0.24f, 0.65f);
            }
            if (age == moveEnd - 2) {
                sound(throatAt(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.55f, 1.45f);
            }
        }
    }

    // -------------------------------------------------------------------------------- rendering

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawThroat(buffer, cam, left, up, t);
        drawNotes(buffer, cam, left, up, t);
        drawCrown(buffer, cam, left, up, t);
    }

    /** The singing throat: a molten mouth that blooms, breathes, and steadies. */
    private void drawThroat(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Below this heat the throat is not drawn at all.
        if (throat <= 0.02f) {
            return;
        }
        Vec3 c = throatAt();
        float r = (float) (singer * 0.3) * (0.75f + 0.45f * throat); // swells with the throat heat
        float al = throat * fade;
        FxGeometry.sphereBand(buffer, cam, c, dir, r, -0.35f, POLE, HEAD_RINGS, HEAD_SIDES, EMBER_DEEP, THROAT, 0.35f * al, 0.8f * al);
        FxGeometry.sphereBand(buffer, cam, c, dir, r * 0.55f, -0.35f, POLE, 2, HEAD_SIDES, THROAT, WHITE_HOT, 0.7f * al, 0.95f * al);

        // three slowly turning ember struts rising from below and behind into the mouth
        for (int i = 0; i < 3; i++) {
            double ang = (i / 3.0) * Math.PI * 2 + t * 0.08;
            Vec3 around = aroundAim(ang);
            Vec3 from = source.subtract(dir.scale(singer * 0.35)).subtract(0, singer * 0.3, 0).add(around.scale(singer * 0.3));
            Vec3 to = source.add(around.scale(singer * 0.18));
            FxGeometry.cylinder(buffer, cam, from, to, r * 0.16f, r * 0.06f, 5, EMBER, THROAT, 0.55f * al, 0.85f * al);
        }

        // flame size grows over the move and with the throat heat.
        float intensity = 0.35f + 0.65f * clamp01(t / moveEnd); // ramps to the move's end
        float flutter = intensity * (0.45f + 0.55f * throat);

        // two licking flames beside the mouth, leaning up and forward.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 root = source.add(aroundAim(s > 0 ? 0.6 : Math.PI - 0.6).scale(singer * 0.22));
            FxGeometry.flameTongueDir(buffer, cam, left, up,
                    root.x, root.y, root.z, dir.scale(0.55).add(0, 0.85, 0).normalize(),
                    (float) (singer * 0.85 * flutter), (float) (singer * 0.10),
                    EMBER_DEEP, WHITE_HOT, (0.45f + 0.45f * flutter) * fade, t * 0.7f + s);
        }
    }

    /** The live notes: each a molten teardrop + flame tail, dancing on its own little vibrato. */
    private void drawNotes(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (Note n : notes) {
            // The bornAt check keeps the partial tick before birth from drawing a note that has
            // already been flagged.
            if (!n.sung || t < n.bornAt) {
                continue;
            }
            // fades in over 2 ticks after birth, then out over 4 ticks after the chorus.
            float life = (t <= chorusAt) ? clamp01((t - n.bornAt) / 2f) : Math.max(0f, 1f - (t - chorusAt) / 4f);
            if (life <= 0.03f) {
                continue;
            }
            float al = life * fade;
            Vec3 p = noteAt(n, t);
            // the direction behind the note's travel, for the tail.
            Vec3 prev = noteAt(n, Math.max(n.bornAt, t - 1.2f));
            Vec3 fd = p.subtract(prev);
            // When the head has barely moved, normalizing a near-zero vector is avoided. The tail
            // then streams back along -dir.
            fd = fd.lengthSqr() < 1e-6 ? dir.scale(-1) : fd.normalize().scale(-1); // flame streams BEHIND
            float r = noteRadius(n, t);

            FxGeometry.sphereBand(buffer, cam, p, UP, r, -POLE, POLE, HEAD_RINGS, HEAD_SIDES, EMBER_DEEP, EMBER, 0.55f * al, 0.85f * al);
            FxGeometry.sphereBand(buffer, cam, p, UP, r * 0.5f, -POLE, POLE, 2, HEAD_SIDES, EMBER, WHITE_HOT, 0.85f * al, 0.95f * al);
            FxGeometry.shard(buffer, cam, p, p.subtract(fd.scale(r * 1.7)), r * 0.55f, EMBER, WHITE_HOT, 0.8f * al);
            // the flame tail trailing the note, plus a smaller flame licking upward.
            FxGeometry.flameTongueDir(buffer, cam, left, up, p.x, p.y, p.z, fd, r * 2.6f, r * 0.8f,
                    EMBER_DEEP, THROAT, 0.75f * al, t * 0.6f + n.vibPhase);
            FxGeometry.flameTongueDir(buffer, cam, left, up, p.x, p.y + r * 0.4, p.z, fd.scale(0.35).add(0, 1, 0).normalize(),
                    r * (1.5f + 0.4f * (float) Math.sin(t * n.vibRate + n.vibPhase)), r * 0.55f,
                    EMBER, WHITE_HOT, 0.7f * al, t * 0.9f + n.index);
        }
    }

    /** The crown of fire on the struck target, with a glowing ring on the ground. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // crown alone can be stale before the chorus, so caught gates the drawing as well.
        if (crown <= 0.03f || !caught) {
            return;
        }
        float al = crown * fade;
        double r = targetBox.getSize() * 0.45;
        Vec3 waist = new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.45, targetCenter.z);
        // a turning ring of flames around the target.
        for (int i = 0; i < CROWN_TONGUES; i++) {
            double ang = (i / 8.0) * Math.PI * 2 + (t * 0.05);
            Vec3 around = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = waist.add(around.scale(r));
            FxGeometry.flameTongueDir(buffer, cam, left, up, at.x, at.y, at.z, around.scale(0.45).add(0, 0.9, 0).normalize(),
                    (float) (r * (1.15 + 0.35 * Math.sin(t * 0.5 + i))), (float) (r * 0.2),
                    EMBER_DEEP, WHITE_HOT, 0.8f * al, t * 0.8f + i * 1.7f);
        }
        // the ground ring, widening as the crown fades.
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, groundY + 0.05, g.z,
                (float) (r * (1.5 + 0.6 * (1f - crown))), (float) (r * 0.3), EMBER, 0.55f * al, GROUND_SIDES);
        // a faint glow around the target's body.
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (targetBox.getSize() * 0.5), -POLE, POLE, 2,
                HEAD_SIDES, EMBER_DEEP, EMBER, 0.12f * al, 0.26f * al);
    }

    /** The smoke that trails each singing note. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (Note n : notes) {
            // Smoke starts one tick after birth, so the trail has some length. It ends 2 ticks
            // after the chorus, when alive reaches 0.
            if (!n.sung || t < n.bornAt + 1 || t > chorusAt + 2) {
                continue;
            }
            // full until the chorus, then gone within 2 ticks.
            float alive = (t <= chorusAt ? 1f : Math.max(0f, 1f - (t - chorusAt) / 2f)) * fade;
            if (alive <= 0.02f) {
                continue;
            }
            smoke(fog, cam, left, up, n, t, alive);
        }
    }

    private void smoke(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Note n, float t, float alive) {
        Vec3[] trail = new Vec3[SMOKE_POINTS];
        for (int i = 0; i < SMOKE_POINTS; i++) {
            // Trail points are 1.6 ticks apart, 8 ticks back in all. Clamping to bornAt piles the
            // early points at the throat instead of reading an unborn position.
            float back = t - i * 1.6f;
            // Each older point rises a little more, so the ribbon drifts upward.
            trail[i] = noteAt(n, Math.max(n.bornAt, back)).add(0, i * n.size * 0.1, 0);
        }
        FxGeometry.ribbon(buffer, cam, left, up, trail, n.size * 0.9f, n.size * 1.9f, SMOKE_PALE, SMOKE,
                0.3f * alive, 0f);
    }
}
