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
 * <b>Core Enforcer</b>: a hexagonal plate of cells assembles above the target, descends onto it,
 * slams down with a flash and vertical pulse lines, then breaks apart and drifts away.
 * A fixed 58-tick plan scaled into {@code duration}: assemble (0–18), descend (18–32),
 * enforce (32–44), dismantle (44+).
 */
final class CoreEnforcerFx extends AbstractMoveFx {

	private static final int CELL_GREEN = 0xFF3BF08C;
	private static final int DEEP_JADE  = 0xFF0B6238;
	private static final int PALE       = 0xFFC8FFE2;
	private static final int WHITE      = 0xFFF4FFF8;
	private static final int EDGE_BLACK = 0xFF06120A;

	private static final int NOMINAL = 58;
	private static final int ASSEMBLE_END = 18;
	private static final int RINGS = 4;           // centre + 4 rings = 61 cells
	private static final int SEAT_TICKS = 5;      // formation of one cell
	private static final int DESCEND_END = 32;
	private static final int ENFORCE_END = 44;    // then dismantle
	private static final int BEAM_TICKS = 8;

	private static final double HANG_CLEAR  = 1.8;  // extra clearance above the head while assembling
	private static final double HOVER_CLEAR = 2.5;  // minimum hover height above the head after the descent
	private static final double FIRE_CLEAR  = 0.9;  // final press height above the head
	private static final double APPROACH = 6.0;     // each cell assembles this far out to the side

	private static final float FACE_FILL = 0.88f;   // hex face radius as a fraction of the cell radius
	private static final int HEX_SIDES = 6;
	private static final float GLINT_R = 0.28f;
	private static final float GLINT_A = 0.28f;
	private static final double DRIFT_SPEED = 0.22;

	private static final class Cell {
		double ox, oz;            // interlock offset from the plate centre
		int ring;
		Vec3 approach;            // offset the cell flies in from
		Vec3 drift;               // dismantle drift direction
		double spin;              // per-tick rotation while dispersing
		int born = -1;
	}

	private final List<Cell> cells = new ArrayList<>();
	private final float cellRadius;
	private final float plateRadius;
	private final int assembleEnd, descendEnd, enforceEnd;
	private final int perTick;

	private double plateX = Double.NaN, plateZ;   // plate centre once detached
	private int seated;
	private float lattice;        // 0..1 seated so far (drives the assembly pitch)
	private float flash;
	private boolean locked;
	private boolean fired;
	private boolean dispersing;

	CoreEnforcerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		plateRadius = (float) Math.max(2.6, targetBox.getSize() * 1.9);
		// the plate spans RINGS cell steps of sqrt(3)*radius on each side, plus the outer face
		cellRadius = plateRadius / (RINGS * (float) Math.sqrt(3.0) + FACE_FILL);
		// Each gate is at least 6 ticks after the one before, so the phase lengths used as
		// divisors below are never zero. For duration 29, beat gives 9, 16 and 22, and none of the
		// minimums apply.
		assembleEnd = Math.max(8, beat(ASSEMBLE_END));
		descendEnd = Math.max(assembleEnd + 6, beat(DESCEND_END));
		enforceEnd = Math.max(descendEnd + 6, beat(ENFORCE_END));
		layout();
		// Cells are seated from age 1 up to assembleEnd, so they are spread over assembleEnd - 1
		// ticks. For assembleEnd 18 this is ceil(61 / 17) = 4 cells per tick.
		perTick = Math.max(1, (int) Math.ceil(cells.size() / (float) Math.max(1, assembleEnd - 1)));
	}

	/**
	 * The result is never below 1, even for very short durations.
	 */
	private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

	private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

	private static float smooth(float f) { return f * f * (3 - 2 * f); }

	/** Axial hex grid out to ring {@code RINGS}, sorted inner rings first. */
	private void layout() {
		double stepX = Math.sqrt(3) * cellRadius;    // horizontally adjacent cell spacing
		double stepZ = 1.5 * cellRadius;
		for (int q = -RINGS; q <= RINGS; q++) {
			for (int r = -RINGS; r <= RINGS; r++) {
				// This is the hex distance from the centre cell in axial coordinates. The centre
				// cell is ring 0, and the loop keeps only cells within RINGS.
				int ring = (Math.abs(q) + Math.abs(r) + Math.abs(q + r)) / 2;
				if (ring > RINGS) continue;
				Cell c = new Cell();
				// Axial to planar offset for pointy-top hexes: each row r is shifted half a column
				// step and placed 1.5 radii apart.
				c.ox = stepX * (q + r / 2.0);
				c.oz = stepZ * r;
				c.ring = ring;
				// The same angle sets both the approach and the drift, so a cell leaves
				// horizontally along the side it came in from.
				double a = rnd.nextDouble() * Math.PI * 2;
				c.approach = new Vec3(Math.cos(a) * APPROACH, 2.0 + rnd.nextDouble() * 4, Math.sin(a) * APPROACH);
				c.drift = new Vec3(Math.cos(a) * 0.8, 0.35 + rnd.nextDouble() * 0.4, Math.sin(a) * 0.8);
				c.spin = (rnd.nextDouble() - 0.5) * 0.10;
				cells.add(c);
			}
		}
		// List.sort is stable, so cells keep their grid order within a ring. Seating takes cells
		// in list order, so inner rings always assemble first.
		cells.sort((a, b2) -> Integer.compare(a.ring, b2.ring));
	}

	private double plateY(float t) {
		double high = targetBox.maxY + HANG_CLEAR + Math.max(4.0, targetBox.getYsize() * 1.6);
		double hover = targetBox.maxY + Math.max(HOVER_CLEAR, targetBox.getYsize() * 0.9);
		double press = targetBox.maxY + FIRE_CLEAR;
		// Three height stages: hold high while assembling, ease down to hover, then press.
		if (t <= assembleEnd) return high;
		if (t <= descendEnd) {
			float k = smooth(clamp01((t - assembleEnd) / (float) (descendEnd - assembleEnd)));
			return high + (hover - high) * k;
		}
		// At descendEnd + 1 the plate is still at hover height. It reaches press height at
		// descendEnd + 2 and stays there.
		float k = clamp01(t - descendEnd - 1);   // drop from hover to press within a tick after landing
		return hover + (press - hover) * k;
	}

	private Vec3 plateCentre(float t) {
		// NaN means not yet detached, so the plate follows the target's current position.
		if (Double.isNaN(plateX)) return new Vec3(targetCenter.x, plateY(t), targetCenter.z);
		return new Vec3(plateX, plateY(t), plateZ);
	}

	/** World position of a cell at time {@code t}: centre-of-plate anchored + affected by descent, dismantle, and interlock. */
	private Vec3 cellAt(Cell c, float t) {
		Vec3 slot = plateCentre(t).add(c.ox, 0, c.oz);
		// Unseated cells wait at their full approach offset, so seating starts exactly where the
		// cell was drawn.
		if (c.born < 0) return slot.add(c.approach);            // not yet assembled
		float seat = clamp01((t - c.born) / (float) SEAT_TICKS);
		if (seat < 1f) return slot.add(c.approach.scale(1f - smooth(seat)));   // snapping into interlock
		// Drift starts only after the disperse phase has begun, so seated cells stay at their
		// slots through enforce.
		if (dispersing && t > enforceEnd) {
			double away = (t - enforceEnd) * DRIFT_SPEED;
			// The drift scale grows with the ring: ring 0 uses 1× and ring 4 uses 2×, so the plate
			// opens outward.
			return slot.add(c.drift.scale(away * (1 + c.ring * 0.25)));
		}
		return slot;
	}

	/** Brightness of a cell: cascade along the ring wave, then the bloom, then the dismantle fade. */
	private float cellLight(Cell c, float t) {
		if (c.born < 0) return 0;
		float seat = clamp01((t - c.born) / (float) SEAT_TICKS);
		// While assembling, a cell brightens to at most 0.35 over its SEAT_TICKS.
		if (t <= assembleEnd) return 0.35f * seat;
		if (t <= descendEnd) {
			float k = clamp01((t - assembleEnd) / (float) (descendEnd - assembleEnd));
			// The wave front advances 6.6 rings across the descent. Ring 0 is full at k ≈ 0.15,
			// while ring 4 starts at k ≈ 0.61 and is full at k ≈ 0.76.
			float wave = clamp01(k * (RINGS + 1.5f) * 1.2f - c.ring);   // ring wave following the descent
			return 0.35f + 0.55f * wave;
		}
		if (t <= enforceEnd) return 1f;   // enforce: the whole plate lit
		// The divisor is at least 6, so a dismantle phase that is short or ends before the
		// duration still fades without dividing by zero.
		float out = clamp01((t - enforceEnd) / Math.max(6f, duration - enforceEnd - 2));
		// Ring 0 goes dark at out ≈ 0.91, ring 4 at out ≈ 0.43.
		return Math.max(0, 1f - out * (1.1f + c.ring * 0.3f));      // outer rings go dark first
	}

	@Override
	protected void onTick() {
		// Flash decays by 0.84 each tick. From 1, it falls below 0.05 after about 18 ticks.
		flash *= 0.84f;
		if (age <= assembleEnd) assembleTick();
		else if (age <= descendEnd) descendTick();
		else if (age <= enforceEnd) enforceTick();
		else disperseTick();
	}

	private void assembleTick() {
		if (age == 1) {
			channelSelf(assembleEnd + 8f);
			sound(source, SoundEvents.SCULK_CATALYST_BLOOM, 0.85f, 0.6f);      // pulling pressure in
			sound(plateCentre(age), SoundEvents.BEACON_ACTIVATE, 0.65f, 0.55f);
			sound(plateCentre(age), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.8f);
		}
		gatherSelf(0.65f);
		// This is read before the tick's cells are seated, so the pitch lags one tick behind the
		// true count.
		lattice = Math.min(1f, seated / (float) cells.size());
		// On the last assemble tick all remaining cells are seated, so none stay unborn if perTick
		// rounding fell short.
		int take = age >= assembleEnd ? cells.size() : perTick;   // flush any stragglers by the gate
		for (int i = 0; i < take && seated < cells.size(); i++) {
			Cell c = cells.get(seated++);
			c.born = age;
			Vec3 from = cellAt(c, age);
			sound(from, SoundEvents.GLASS_PLACE, 0.25f, 0.7f + seated / (float) cells.size() * 0.9f);
			for (int k = 0; k < 2; k++)   // pull the dust toward the seat
				mote(from.add(jitter(0.3)), from.subtract(plateCentre(age)).normalize().scale(-0.06),
						9 + rnd.nextInt(5), 0.05f * scale, CELL_GREEN, PALE, 0, 0.95f);
		}
		if (age % 3 == 0) sound(plateCentre(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 0.55f + lattice * 0.9f);
		// The locked guard makes the lock cue play once.
		if (seated >= cells.size() && !locked) {
			locked = true;
			lattice = 1f;
			sound(plateCentre(age), SoundEvents.BELL_RESONATE, 0.8f, 0.6f);   // scaffold locked home
			sound(plateCentre(age), SoundEvents.CONDUIT_ACTIVATE, 0.6f, 0.7f);
			traumaNear(0.12f, 34);
		}
	}

	private void descendTick() {
		lattice = 1f;
		gatherSelf(0.8f);
		// Done only once: from here the plate stays over this point even if the target moves.
		if (Double.isNaN(plateX)) { plateX = targetCenter.x; plateZ = targetCenter.z; }   // detach: fix the plate over the victim's current position
		float k = (age - assembleEnd) / (float) (descendEnd - assembleEnd);
		if (age % 2 == 0) sound(plateCentre(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.8f + k * 1.0f);   // rising whine
		// This matches a single tick, so the cue plays once, at least 2 ticks into the descent.
		if (age == assembleEnd + Math.max(2, (descendEnd - assembleEnd) / 2))
			sound(plateCentre(age), SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f);   // mid-descent cue
		if (age % 4 == 0) {   // dust shed beneath a random seated cell
			Cell pick = cells.get(rnd.nextInt(cells.size()));
			// Unseated cells are skipped, though after assembly all cells should be seated.
			if (pick.born >= 0) {
				Vec3 c = cellAt(pick, age);
				mote(c.subtract(0, 0.15, 0), new Vec3(0, -0.05, 0).add(jitter(0.02)), 10, 0.05f * scale,
						CELL_GREEN, PALE, 0, 0.95f);
			}
		}
		traumaNear(0.02f + 0.04f * k, 30);
	}

	private void enforceTick() {
		// The strike runs on the first enforce tick only. The return means pressTarget starts on
		// the next tick.
		if (!fired) {
			fired = true;
			flash = 1f;
			crushSelf();
			strikeTarget(1.6f, React.CRUMPLE);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
			sound(impactPoint, SoundEvents.ANVIL_LAND, 0.9f, 0.4f);
			sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 0.9f);
			sound(impactPoint, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7f, 0.8f);
			sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.65f, 1.0f);
			traumaNear(0.85f, 40);
			for (int i = 0; i < 28; i++) {   // the impact spray off the body
				Vec3 out = jitter(1.0).normalize();
				mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.14 + rnd.nextDouble() * 0.18, 0),
						16 + rnd.nextInt(12), 0.075f * scale, rnd.nextInt(3) == 0 ? WHITE : CELL_GREEN, DEEP_JADE, 0.025f, 0.95f);
			}
			for (int i = 0; i < 8; i++)    // dust puffs around the target's feet
				puff(ground().add(jitter(1.0)).add(0, 0.12, 0), new Vec3(0, 0.06, 0).add(jitter(0.03)),
						26 + rnd.nextInt(12), 0.4f, 0.05f, DEEP_JADE, 0.26f);
			return;
		}
		pressTarget(0.9f);
		if (age % 2 == 0) {   // correction rounds: metallic clicks at random pitch
			sound(impactPoint, SoundEvents.CHAIN_HIT, 0.45f, 0.9f + rnd.nextFloat() * 0.4f);
			sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 0.9f + rnd.nextFloat() * 0.4f);
			mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.03)), 12, 0.055f * scale, PALE, CELL_GREEN, -0.003f, 0.95f);
		}
		traumaNear(0.04f, 28);
	}

	private void disperseTick() {
		if (!dispersing) {
			dispersing = true;
			sound(plateCentre(age), SoundEvents.GLASS_BREAK, 0.7f, 0.9f);
			sound(plateCentre(age), SoundEvents.BEACON_DEACTIVATE, 0.55f, 0.8f);
		}
		if (age % 3 == 0) {
			Cell c = cells.get(rnd.nextInt(cells.size()));
			sound(cellAt(c, age), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.35f, 1.1f + rnd.nextFloat() * 0.6f);
			mote(cellAt(c, age), c.drift.scale(0.05).add(jitter(0.02)), 12, 0.05f * scale, CELL_GREEN, PALE, -0.002f, 0.96f);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawLattice(buffer, cam, camLeft, camUp, t, false);
		drawOutline(buffer, cam, camLeft, camUp, t);
		drawBeams(buffer, cam, camLeft, camUp, t);
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawLattice(fog, cam, camLeft, camUp, t, true);
	}

	private void drawLattice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean edges) {
		float face = cellRadius * FACE_FILL;
		for (Cell c : cells) {
			float lit = cellLight(c, t);
			// Unseated cells have light 0, so this also hides cells still waiting off to the side.
			if (lit <= 0.02f) continue;
			Vec3 at = cellAt(c, t);
			// Rotation counts from enforceEnd, so a dispersing cell starts unturned and spins at
			// its own rate.
			double turn = dispersing ? (t - enforceEnd) * c.spin : 0.0;
			if (edges) {
				hexRim(buffer, cam, camLeft, camUp, at, face * 0.97f, turn, cellRadius * 0.055f, EDGE_BLACK, 0.85f * lit * fade);
				continue;
			}
			float hot = Math.max(lit, flash);
			hexFace(buffer, cam, at, face, turn, FxGeometry.lerpColor(DEEP_JADE, PALE, hot), CELL_GREEN, 0.14f * hot * fade, 0.34f * lit * fade);
			hexRim(buffer, cam, camLeft, camUp, at, face, turn, cellRadius * 0.12f,
					FxGeometry.lerpColor(CELL_GREEN, WHITE, hot), 0.8f * lit * fade);
		}
	}

	/** Hex face as a 6-triangle fan, shaded from the centre colour to the rim colour. */
	private void hexFace(VertexConsumer buffer, Vec3 cam, Vec3 centre, float radius, double turn,
			int centreColor, int rimColor, float alphaCentre, float alphaRim) {
		for (int i = 0; i < HEX_SIDES; i++) {
			Vec3 a = hexCorner(centre, radius, turn, i);
			Vec3 b = hexCorner(centre, radius, turn, i + 1);
			FxGeometry.quadShaded(buffer, cam,
					centre.x, centre.y, centre.z, centreColor, alphaCentre,
					a.x, a.y, a.z, rimColor, alphaRim,
					b.x, b.y, b.z, rimColor, alphaRim,
					centre.x, centre.y, centre.z, centreColor, alphaCentre);
		}
	}

	private void hexRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 centre, float radius,
			double turn, float width, int color, float alpha) {
		for (int i = 0; i < HEX_SIDES; i++)
			FxGeometry.segment(buffer, cam, camLeft, camUp,
					hexCorner(centre, radius, turn, i), hexCorner(centre, radius, turn, i + 1), width, color, alpha);
	}

	/** Pointy-top corner {@code index} (starting at 30°), rotated {@code turn} about Y. */
	private Vec3 hexCorner(Vec3 centre, float radius, double turn, int index) {
		// Starting at 30° gives pointy-top corners, which matches the sqrt(3) by 1.5 spacing in
		// layout, so neighbouring faces line up edge to edge.
		double a = Math.PI / 6 + index * (Math.PI / 3) + turn;
		return centre.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
	}

	/** Platform outline glyphs and the flash ring while the plate is locked and not yet dispersing. */
	private void drawOutline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (!locked || dispersing) return;
		// After enforceEnd the outline would fade out over 8 ticks, but the dispersing check above
		// already hides it once dismantle starts.
		float live = t <= enforceEnd ? 1f : Math.max(0f, 1f - (t - enforceEnd) / 8f);
		if (live <= 0.02f) return;
		Vec3 c = plateCentre(t);
		float pulse = 1f + 0.05f * (float) Math.sin(t * 0.5);   // subtle holographic breathing
		FxGeometry.glyph(buffer, cam, c.x, c.y - 0.05, c.z, plateRadius * 1.04f * pulse, 6, 0.34f,
				t * 0.02, CELL_GREEN, 0.55f * live * fade, true);    // the hex platform outline
		FxGeometry.glyph(buffer, cam, c.x, c.y - 0.12, c.z, plateRadius * 0.72f * pulse, 12, 0.16f,
				-t * 0.035, PALE, 0.3f * live * fade, false);         // counter-spinning inner lattice
		if (flash > 0.03f)
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, plateRadius * (1.1f + 2.2f * (1 - flash)),
					0.28f, WHITE, 0.55f * flash * fade, 30);
	}

	/** Vertical pulse lines from each cell down to the target's top, plus the flash burst around the impact. */
	private void drawBeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (!fired || dying) return;
		// Beams are timed from descendEnd and last BEAM_TICKS. With live = 1 - k², they stay
		// bright early and then drop off fast.
		float k = clamp01((t - descendEnd) / (float) BEAM_TICKS);
		float live = 1f - k * k;
		if (live <= 0.03f) return;
		// A cell counts as over the body when it is within half the larger box width plus a little
		// over half a cell.
		double reach = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 + cellRadius * 0.6;
		double reachSq = reach * reach;
		double plane = plateY(t) + cellRadius * 0.15;   // lines start just above the plate
		for (Cell c : cells) {
			Vec3 at = cellAt(c, t);
			double dx = at.x - targetCenter.x, dz = at.z - targetCenter.z;
			boolean onBody = dx * dx + dz * dz < reachSq;   // cells over the target get the heavy lines
			Vec3 start = new Vec3(at.x, plane, at.z);
			if (onBody) {
				Vec3 end = new Vec3(at.x, targetBox.maxY, at.z);   // straight down to the target's top
				// Once the plate is pressed close to the target's top, lines shorter than 0.1 are
				// skipped.
				if (start.y - end.y < 0.1) continue;                // too close to the target: no line to draw
				FxGeometry.cylinder(buffer, cam, start, end, cellRadius * 0.35f, cellRadius * 0.18f,
						HEX_SIDES, WHITE, PALE, 0.9f * live * fade, 0.6f * live * fade);
				FxGeometry.disc(buffer, cam, end.add(0, 0.05, 0), new Vec3(0, 1, 0), cellRadius * 0.7f * (0.6f + 0.6f * k),
						8, WHITE, CELL_GREEN, 0.55f * live * fade, 0f);   // impact blossom where the line strikes
			} else {
				Vec3 end = new Vec3(at.x, targetBox.maxY, at.z);   // thin lines outside the target footprint
				if (start.y - end.y < 0.1) continue;
				FxGeometry.cylinder(buffer, cam, start, end, cellRadius * 0.05f, cellRadius * 0.03f,
						4, PALE, CELL_GREEN, 0.2f * live * fade, 0.06f * live * fade);
			}
		}
		if (flash > 0.05f) {   // central column from the plate during the flash
			Vec3 top = plateCentre(t);
			Vec3 foot = new Vec3(top.x, targetBox.maxY, top.z);
			if (top.y - foot.y > 0.1)
				FxGeometry.cylinder(buffer, cam, top, foot, plateRadius * 0.3f, plateRadius * 0.22f,
						12, PALE, WHITE, 0.3f * flash * fade, 0.55f * flash * fade);
		}
		if (flash > 0.03f) {   // ground shockwave ring, thrown hex discs and a star burst at the impact
			FxGeometry.ring(buffer, cam, targetCenter.x, targetBox.minY + 0.05, targetCenter.z,
					plateRadius * (0.8f + 3.0f * (1f - flash)), 0.55f, CELL_GREEN, 0.5f * flash * fade, 32);
			// As flash decays, the thrown discs fly out from 0.9 to 3.3 cell radii.
			float thrown = 1f - flash;
			for (int i = 0; i < 6; i++) {
				double a = i * (Math.PI / 3) + t * 0.02;
				Vec3 out = aroundAim(a);
				Vec3 at = impactPoint.add(out.scale(cellRadius * (0.9 + 2.4 * thrown)));
				Vec3 spin = out.scale(0.5).add(dir.scale(0.85)).add(0, 0.2 * Math.sin(t * 0.3 + i), 0).normalize();
				FxGeometry.disc(buffer, cam, at, spin, cellRadius * (0.55f + 0.35f * flash),
						6, WHITE, CELL_GREEN, 0.75f * flash * fade, 0.25f * flash * fade);
				FxGeometry.cylinder(buffer, cam, impactPoint, at, cellRadius * 0.16f, cellRadius * 0.05f,
						6, WHITE, PALE, 0.55f * flash * fade, 0.1f * flash * fade);
			}
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
					GLINT_R * flash, GLINT_R * 0.3f * flash, 6, CELL_GREEN, WHITE, GLINT_A * flash * fade, t * 0.2f);
		}
	}
}
