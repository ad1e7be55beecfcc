package com.telvivel.mod.movefx;

import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.world.phys.AABB;

/**
 * A lattice dome of hex cells rises from the ground ring and fills in row by row, then light waves
 * ripple across it. When it retracts, the cells flare and slide off the shell crown-first, the ground
 * ring flares as each one goes, and a closing seal flashes on the ground.
 */
final class MaxGuardFx extends AbstractSelfFx {
	MaxGuardFx(net.minecraft.world.entity.Entity user, net.minecraft.world.phys.Vec3 feet, float scale,
			int durationTicks) {
		super(user, feet, scale, durationTicks);
	}

	// ---- palette -------------------------------------------------------------------------------
	private static final int CRIMSON = 0xFFE5163C, GOLD = 0xFFFFD866, PALE_GOLD = 0xFFFFF1B8, ROSE = 0xFFFF6B86, WHITE = 0xFFFFFFFF;

	// ---- timing (ticks; 1 s ≈ 20) --------------------------------------------------------------
	private static final int RAISE_TICKS = 8;        // dome grows from footprint to full over ~0.4 s
	private static final int LATTICE_START = 8;      // rows pop from tick 8
	private static final int ROW_STEP = 2;           // a row pops every 2 ticks
	private static final float ROW_RAMP = 2f;        // each cell's pop ramps over 2 ticks
	private static final int FIRST_WAVE = 18;        // first wave across the lattice
	private static final int WAVE_PERIOD = 10;       // a wave launches every 10 ticks
	private static final int WAVE_TRAVEL = 8;        // a wave crosses the dome in 8 ticks
	private static final int WAVE_MEMORY = 16;       // ticks a wave stays in history
	private static final int WARD_TRAVEL = 8;
	private static final float WARD_REACH = 4.5f;
	private static final int WARD_TICKS = 24;
	private static final float WARD_RING = 1.6f;
	private static final int RETRACT_START = 44;     // lattice retract begins
	private static final int RETRACT_SPREAD = 10;    // whole lattice retracts over 10 ticks
	private static final int FLARE_TICKS = 2;        // flare before a cell lets go
	private static final int PLATE_FALL = 10;        // each loosened cell slides off over 10 ticks
	private static final int SEAL_TICKS = 6;         // closing ground seal
	private static final int SPARK_CELLS = 6;        // cells sparked per launched wave

	// ---- geometry ------------------------------------------------------------------------------
	/** Cell counts per latitude row, equator→pole (15 + 14 + 12 + 9 = 50, plus 4 crown = 54). */
	private static final int[] ROW_CELLS = { 15, 14, 12, 9 };
	private static final double[] ROW_LAT = { 0.02, 0.38, 0.74, 1.1 };
	/** Crown cap cells ringing the apex (dome closes here). */
	private static final int CROWN_CELLS = 4;
	private static final double CROWN_LAT = 1.42, CROWN_RADIUS = 0.13;
	/** Total dome rows including the crown. */
	private static final int LATTICE_ROWS = ROW_CELLS.length + 1;
	private static final float EDGE_FLOOR = 0.55f;   // every cell's edge holds at least this
	private static final float EDGE_W = 0.16f;       // cell edge line width
	private static final double MARGIN = 1.2;
	private static final float HALF_PI = 1.5707964f;

	private static final class Cell {
		net.minecraft.world.phys.Vec3 n;             // outward unit normal of the dome at this cell
		net.minecraft.world.phys.Vec3[] corners;     // 6 hex corners (spoke units, pre-scale)
		double lat, lon, cellR;                      // lattice position + spoke radius
		float rowFrac;                               // 0 at the ring → 1 at the crown, for the wave
		int row;                                     // spawn row
		int offTick;                                 // retract tick (computed once the lattice is built)
	}

	private final java.util.List<Cell> cells = new java.util.ArrayList<>();
	private final java.util.List<Integer> waves = new java.util.ArrayList<>(); // launch ticks of live waves
	private float radius;        // dome radius (blocks)
	private int wavesLaunched;   // for rising pitch
	private int swallowed;       // cells retracted so far
	private boolean sealed;
	private int sealTick = -1;
	private float ringFlare;     // brief ring flare each time a cell is swallowed
	private float groundGlow;    // glow of the ground ring

	@Override
	protected void onTick() {
		if (age == 1) {
			buildLattice();
			stompSelf(0f);
			channelSelf(RETRACT_START);
			groundGlow = 1f;
			net.minecraft.world.phys.Vec3 f = feet();
			sound(f, net.minecraft.sounds.SoundEvents.SHIELD_BLOCK, 1.0f, 0.55f);
			sound(f, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 1.0f, 1.1f);           // shields up
			sound(f, net.minecraft.sounds.SoundEvents.IRON_GOLEM_REPAIR, 0.7f, 0.8f);
			traumaNear(0.12f, 24);
		}
		// rising motes around the ring while the dome raises
		if (age <= LATTICE_START) {
			net.minecraft.world.phys.Vec3 f = feet();
			for (int i = 0; i < 6; i++) {
				double a = rnd.nextDouble() * Math.PI * 2;
				net.minecraft.world.phys.Vec3 at = MoveFxDraw.onFlatRing(f, radius * (0.9f + rnd.nextFloat() * 0.2f), a);
				mote(at.add(0, 0.1, 0), new net.minecraft.world.phys.Vec3(0, 0.25 + rnd.nextDouble() * 0.2, 0),
						10, 0.08f, GOLD, CRIMSON, -0.004f, 0.96f);
			}
			if (age == LATTICE_START) {
				stompSelf(0f);
				sound(f, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
				sound(f, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.6f);
				sound(f, net.minecraft.sounds.SoundEvents.IRON_GOLEM_REPAIR, 0.9f, 0.7f);
				sound(f, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.9f);
				traumaNear(0.55f, 34);
				// outward burst of motes as the dome lands
				for (int i = 0; i < 20; i++) {
					double a = rnd.nextDouble() * Math.PI * 2;
					net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(Math.cos(a), 0, Math.sin(a));
					mote(f.add(out.scale(radius * 0.9)).add(0, 0.15, 0),
							out.scale(0.35 + rnd.nextDouble() * 0.3).add(0, 0.05, 0),
							14 + rnd.nextInt(8), 0.1f, GOLD, PALE_GOLD, 0.01f, 0.95f);
				}
			}
		}

		// lattice composition — each row pops in with a chime and motes on about half its cells
		if (age >= LATTICE_START && (age - LATTICE_START) % ROW_STEP == 0) {
			// Rows 0 to 4 fire on ticks 8, 10, 12, 14 and 16, the same ticks at which cellGain
			// starts each row's fade-in.
			int row = (age - LATTICE_START) / ROW_STEP;
			if (row < LATTICE_ROWS) {
				net.minecraft.world.phys.Vec3 c = center();
				sound(c, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 0.9f + row * 0.15f);
				sound(c, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.0f + row * 0.12f);
				net.minecraft.world.phys.Vec3 dome = domeCenter(age);
				for (Cell cell : cells) {
					if (cell.row != row) continue;
					if (rnd.nextInt(2) != 0) continue; // thin
					net.minecraft.world.phys.Vec3 at = dome.add(cell.n.scale(radius));
					mote(at, cell.n.scale(0.05).add(jitter(0.04)), 10, 0.07f, GOLD, PALE_GOLD, 0.01f, 0.94f);
				}
			}
		}

		// light waves across the finished lattice
		if (age >= FIRST_WAVE && age < RETRACT_START && (age - FIRST_WAVE) % WAVE_PERIOD == 0) {
			waves.add(age);
			net.minecraft.world.phys.Vec3 c = center();
			sound(c, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.1f + wavesLaunched * 0.1f);
			sound(c, net.minecraft.sounds.SoundEvents.BELL_RESONATE, 0.5f, 1.5f);
			sound(c, net.minecraft.sounds.SoundEvents.BEACON_AMBIENT, 0.4f, 1.7f);
			wavesLaunched++;
			// sparks at random cells
			net.minecraft.world.phys.Vec3 dome = domeCenter(age);
			// The isEmpty check prevents nextInt(0), which throws. Cells are picked with
			// replacement, so the same cell may spark twice.
			for (int i = 0; i < SPARK_CELLS && !cells.isEmpty(); i++) {
				Cell cell = cells.get(rnd.nextInt(cells.size()));
				net.minecraft.world.phys.Vec3 at = dome.add(cell.n.scale(radius));
				for (int k = 0; k < 3; k++) {
					mote(at, cell.n.scale(0.06).add(jitter(0.04)), 10 + rnd.nextInt(6), 0.07f, rnd.nextBoolean() ? WHITE : GOLD, ROSE, 0.01f, 0.94f);
				}
			}
		}
		// expire old wave history
		waves.removeIf(w -> age - w > WAVE_MEMORY);

		// retract cascade
		if (age == RETRACT_START) {
			net.minecraft.world.phys.Vec3 c = center();
			sound(c, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 0.9f, 1.3f);         // shields down
			sound(c, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.2f);
			sound(c, net.minecraft.sounds.SoundEvents.CHAIN_BREAK, 0.6f, 1.4f);
		}
		if (age >= RETRACT_START) {
			net.minecraft.world.phys.Vec3 f = feet();
			int done = 0;
			for (Cell cell : cells) {
				// a cell counts as swallowed once its flare and slide are over
				if (age >= cell.offTick + FLARE_TICKS + PLATE_FALL) done++;
				if (age == cell.offTick) {
					// burst of motes where the cell lets go
					net.minecraft.world.phys.Vec3 at = domeCenter(age).add(cell.n.scale(radius));
					mote(at, cell.n.scale(0.06).add(jitter(0.04)), 10, 0.07f, WHITE, GOLD, 0.01f, 0.94f);
				}
			}
			// Done only grows, so a flare and chime happen once per tick in which at least one
			// more cell finishes, not once per cell.
			if (done > swallowed) {
				swallowed = done;
				ringFlare = 1f;
				sound(f, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.2f + 0.8f * ((float) done / Math.max(1, cells.size()))); // ramps 1.2→2.0
				// motes rise from the ground ring
				for (int i = 0; i < 4; i++) {
					double a = rnd.nextDouble() * Math.PI * 2;
					net.minecraft.world.phys.Vec3 at = MoveFxDraw.onFlatRing(f, radius * (0.95f + rnd.nextFloat() * 0.15f), a);
					mote(at.add(0, 0.1, 0), new net.minecraft.world.phys.Vec3(0, 0.22 + rnd.nextDouble() * 0.15, 0),
							10, 0.08f, GOLD, PALE_GOLD, -0.004f, 0.96f);
				}
			}
			// The isEmpty guard keeps an empty lattice from sealing at once, since zero swallowed
			// cells would otherwise meet a size of zero.
			if (!sealed && !cells.isEmpty() && swallowed >= cells.size()) {
				sealed = true;
				sealTick = age;
				sound(f, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 1f, 1.4f);
				sound(f, net.minecraft.sounds.SoundEvents.IRON_GOLEM_REPAIR, 0.8f, 1.2f);
				sound(f, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, 0.9f, 1.0f);
				traumaNear(0.45f, 34);
			}
			ringFlare *= 0.88f;
			// The ground glow starts decaying only after the seal. Until then it holds at the full
			// value set on the first tick.
			if (sealed) groundGlow *= 0.86f;
		}
	}

	@Override
	protected void renderCore(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
			org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
		// The radius stays 0 until buildLattice runs on the first tick, so any frame drawn before
		// that is skipped.
		if (radius <= 0) return;
		net.minecraft.world.phys.Vec3 f = feet();
		net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
		float raise = raise(t); // 0→1 over RAISE_TICKS — the dome grows from the footprint
		float retract = retract(t);

		// ground ring glow
		if (groundGlow > 0.03f) {
			float waveGlow = 0f;
			// Each wave gives the ground ring a 4-tick glow that falls from 1 to 0.
			for (int w : waves) { float since = (t - w) / 4f; if (since >= 0 && since < 1) waveGlow = Math.max(waveGlow, 1f - since); }
			float glow = Math.max(waveGlow, ringFlare);
			FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, radius * (0.3f + 0.7f * raise), 0.45f + 0.35f * ringFlare,
					FxGeometry.lerpColor(GOLD, WHITE, ringFlare), (0.55f + 0.4f * glow) * groundGlow * fade, 36);
			FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, radius * (0.3f + 0.7f * raise) * 1.12f, 0.25f, CRIMSON,
					0.5f * groundGlow * fade, 36);
		}
		// expanding sweep ring on composition
		if (age >= LATTICE_START && t - LATTICE_START < 8) {
			float k = Math.max(0, (t - LATTICE_START) / 8f);
			float a = (1f - k) * fade;
			FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z, radius * (1f + 3.5f * k), 0.6f, GOLD, 0.85f * a, 48);
			FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, radius * (0.7f + 3.5f * k * 0.8f), 0.25f, WHITE, 0.7f * a, 40);
		}
		// ring of columns around the dome, fading as it retracts
		if (age >= LATTICE_START && !dying) {
			float a = 0.7f * fade * (1f - retract);
			if (a > 0.02f) {
				for (int i = 0; i < 24; i++) {
					double ang = i * (Math.PI * 2 / 24);
					net.minecraft.world.phys.Vec3 at = MoveFxDraw.onFlatRing(f, radius * WARD_RING, ang);
					double h = 0.9 + 0.35 * Math.sin(t * 0.2 + i);
					FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(0, h, 0), 0.18f, GOLD, a);
					FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(0, h * 0.6, 0), 0.07f, PALE_GOLD, a);
				}
			}
		}
		// closing seal flares on the ground
		if (sealed) {
			float k = Math.min(1f, (t - sealTick) / (float) SEAL_TICKS);
			if (k < 1f) {
				float a = (1f - k) * fade;
				FxGeometry.ring(buffer, cam, f.x, f.y + 0.07, f.z, radius * (1f - 0.85f * k), 0.7f, WHITE, a, 40);
				FxGeometry.disc(buffer, cam, new net.minecraft.world.phys.Vec3(f.x, f.y + 0.04, f.z), up, radius * (1f - 0.85f * k), 28,
						PALE_GOLD, GOLD, 0.6f * a, 0f);
			}
		}
		// Once dying, only the ground effects above are drawn. The hull and cells stop at once.
		if (dying) return;

		// --- the dome lattice ---------------------------------------------------------------------
		net.minecraft.world.phys.Vec3 dome = domeCenter(t);
		// base hull glow — a faint inner sphere that gives the dome body
		float shellGain = raise * (1f - retract);
		if (shellGain > 0.02f) {
			FxGeometry.sphereBand(buffer, cam, dome, up, radius * (0.985f - 0.35f * retract), 0f, HALF_PI,
					8, 28, CRIMSON, WHITE, 0.14f * shellGain * fade, 0.22f * shellGain * fade);
		}
		// the floor the dome lifts from — on-shell cells are not drawn below this
		double floorY = f.y - 0.2;
		for (Cell c : cells) {
			float gain = cellGain(c, t);
			if (gain <= 0.02f) continue;
			// S runs negative while the cell sits on the shell, from 0 to 1 while it slides, and 1
			// or more once it is gone. The flare fills the FLARE_TICKS between offTick and the
			// start of the slide.
			float s = (t - c.offTick - FLARE_TICKS) / (float) PLATE_FALL; // slide progress, <0 on-shell
			if (s >= 1f) continue;                                        // fully gone
			boolean loose = s > 0f;
			float flare = (!loose && t >= c.offTick) ? Math.min(1f, (t - c.offTick) / (float) FLARE_TICKS) : 0f;
			net.minecraft.world.phys.Vec3[] p = new net.minecraft.world.phys.Vec3[6];
			// Loose cells sit 6% outside the shell radius, so they do not overlap the cells still
			// attached.
			float rr = radius * (loose ? 1.06f : 1f); // gap widens as it lifts
			net.minecraft.world.phys.Vec3 nAt;
			if (loose) {
				// slide down the dome surface toward the ring, spinning
				double lat = c.lat * (1f - s);
				double lon = c.lon;
				nAt = new net.minecraft.world.phys.Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
				// rebuild the spoke frame at the new normal
				net.minecraft.world.phys.Vec3 east = new net.minecraft.world.phys.Vec3(-Math.sin(lon), 0, Math.cos(lon));
				// North is rebuilt from the moved normal, because the hex corners must lie tangent
				// to the surface at the cell's new position, not its original one.
				net.minecraft.world.phys.Vec3 north = nAt.cross(east).normalize();
				double spin = s * 3.0;
				for (int k = 0; k < 6; k++) {
					double a = Math.PI / 6 + k * (Math.PI / 3) + spin;
					net.minecraft.world.phys.Vec3 tangent = east.scale(Math.cos(a) * c.cellR).add(north.scale(Math.sin(a) * c.cellR));
					p[k] = dome.add(nAt.add(tangent).normalize().scale(rr));
				}
			} else {
				nAt = c.n;
				for (int k = 0; k < 6; k++) p[k] = dome.add(c.corners[k].scale(rr));
			}
			net.minecraft.world.phys.Vec3 center = dome.add(nAt.scale(rr));
			// skip on-shell cells whose centre is still below the floor (they pop in once above)
			if (!loose) {
				// While the dome centre is still rising from below the feet, low rows can sit
				// underground. They are hidden until their centre clears the floor, and then they
				// pop in.
				boolean contact = center.y < floorY;
				if (contact) continue;
			}
			float bright = Math.max(cellBright(c, t), flare);
			float leave = loose ? Math.max(0f, 1f - s) : 1f; // fades as it exits the dome
			float edgeA = Math.min(1f, (EDGE_FLOOR + (1f - EDGE_FLOOR) * bright) * gain) * leave * fade;
			float faceA = (0.08f + 0.32f * bright) * gain * leave * fade;
			int edgeColor = FxGeometry.lerpColor(GOLD, WHITE, bright);
			int faceColor = FxGeometry.lerpColor(CRIMSON, ROSE, bright);
			// edges
			float edgeW = EDGE_W + 0.10f * flare;
			for (int k = 0; k < 6; k++) {
				FxGeometry.segment(buffer, cam, camLeft, camUp, p[k], p[(k + 1) % 6], edgeW, edgeColor, edgeA);
			}
			// faces (fan from centre)
			if (faceA > 0.01f) {
				for (int k = 0; k < 6; k++) {
					net.minecraft.world.phys.Vec3 a = p[k], b = p[(k + 1) % 6];
					FxGeometry.quadFace(buffer, cam, center.x, center.y, center.z, a.x, a.y, a.z, b.x, b.y, b.z,
							center.x, center.y, center.z, faceColor, faceA);
				}
			}
		}
	}

	private net.minecraft.world.phys.Vec3 domeCenter(float t) {
		float f = Math.min(1f, t / (float) RAISE_TICKS);
		float raise = 1f - (1f - f) * (1f - f);
		// With ease-out raise = 1-(1-f)², at t=4 the raise is 0.75, so the centre sits a quarter
		// radius below the feet. From t=8 on, the centre is at the feet.
		return feet().subtract(0, radius * (1f - raise), 0); // dome centre starts a radius below the feet and rises to them
	}

	private float raise(float t) {
		float f = Math.min(1f, t / (float) RAISE_TICKS);
		return 1f - (1f - f) * (1f - f);
	}

	private float retract(float t) {
		if (t < RETRACT_START) return 0f;
		// The shell and column fade take 22 ticks (44→66), matching the point at which the last
		// cell finishes sliding.
		return Math.min(1f, (t - RETRACT_START) / 22f);
	}

	private float cellGain(Cell c, float t) {
		// Row r starts to fade in at tick 8+2r and reaches full over ROW_RAMP. The crown (row 4)
		// starts at 16 and is full by 18, just as the first wave launches.
		float lo = (float) (LATTICE_START + c.row * ROW_STEP);
		return Math.max(0f, Math.min(1f, (t - lo) / ROW_RAMP));
	}

	/** Wave influence at a cell's latitude (rowFrac) this frame. */
	private float cellBright(Cell c, float t) {
		float b = 0f;
		for (int w : waves) {
			float travel = (t - w) / (float) WAVE_TRAVEL;
			// The 1.4 cutoff lets a wave finish passing the crown cells. Their rowFrac is about
			// 0.9, and brightness only drops to 0 once the wave is about 0.31 past them.
			if (travel < 0f || travel > 1.4f) continue;
			float d = Math.abs(travel - c.rowFrac);
			// Brightness falls linearly with distance from the wave front. A cell lights only
			// within about 0.31 of travel on either side.
			b = Math.max(b, Math.max(0f, 1f - d * 3.2f));
		}
		return b;
	}

	// ---- builder -------------------------------------------------------------------------------
	/** Sizes the dome to the body and lays out the hex cells row by row, then assigns retract ticks. */
	private void buildLattice() {
		AABB b = body();
		// The dome radius is the larger of half the footprint diagonal and 0.9 × height, so it
		// covers both wide and tall bodies, before the margin is added.
		double footBlocks = Math.max(Math.hypot(b.getXsize(), b.getZsize()) * 0.5, height() * 0.9);
		radius = (float) ((footBlocks + MARGIN) * 1.0);
		// build cells: the latitude rows, then the crown cap
		for (int row = 0; row < ROW_CELLS.length; row++) {
			int n = ROW_CELLS[row];
			double lat = ROW_LAT[row];
			double coslat = Math.cos(lat);
			// chord between neighbours in this row ≈ spacing along this latitude ring
			double spacing = (2 * Math.PI * coslat) / n;
			// The circumradius of a hex is its width across flats divided by √3. For row 0 this
			// gives 0.419/√3·0.92 ≈ 0.22.
			double cellR = (spacing / Math.sqrt(3)) * 0.92; // spoke from inradius, slight gap
			// Odd rows are shifted half a cell in longitude, so their cells sit between the cells
			// of the row below.
			double offset = (row % 2 == 0) ? 0 : (Math.PI / n); // stagger alternate rows
			for (int i = 0; i < n; i++) {
				double lon = offset + i * (2 * Math.PI / n);
				addCell(lat, lon, cellR, row);
			}
		}
		// crown — small caps ringing the apex
		for (int i = 0; i < CROWN_CELLS; i++) {
			// Crown cells use row index 4 (ROW_CELLS.length), so they pop in as the last row, one
			// ROW_STEP after the top latitude row.
			addCell(CROWN_LAT, i * (Math.PI / 2), CROWN_RADIUS, ROW_CELLS.length);
		}
		// retract order: descending lat, so the crown goes first and the equator last
		cells.sort((a, c) -> Double.compare(c.lat, a.lat));
		int n = cells.size();
		for (int i = 0; i < n; i++) {
			// Spreads retract ticks evenly over RETRACT_SPREAD in sorted order: with 54 cells,
			// index 0 (crown) goes at tick 44 and index 53 (equator) at 54. Max(1, n - 1) keeps a
			// single-cell lattice from dividing by zero.
			cells.get(i).offTick = RETRACT_START + Math.round(i / (float) Math.max(1, n - 1) * RETRACT_SPREAD);
		}
	}

	private void addCell(double lat, double lon, double cellR, int row) {
		net.minecraft.world.phys.Vec3 n = new net.minecraft.world.phys.Vec3(
				Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
		// local tangent frame: east along increasing lon, plus its perpendicular on the surface
		net.minecraft.world.phys.Vec3 east = new net.minecraft.world.phys.Vec3(-Math.sin(lon), 0, Math.cos(lon));
		net.minecraft.world.phys.Vec3 north = n.cross(east).normalize();
		Cell c = new Cell();
		c.n = n; c.lat = lat; c.lon = lon; c.cellR = cellR; c.row = row;
		c.corners = new net.minecraft.world.phys.Vec3[6];
		for (int k = 0; k < 6; k++) {
			double a = Math.PI / 6 + k * (Math.PI / 3); // pointy-top hex
			net.minecraft.world.phys.Vec3 tangent = east.scale(Math.cos(a) * cellR).add(north.scale(Math.sin(a) * cellR));
			// Corners are normalized back onto the unit sphere, so the hex bends with the shell.
			// Scaling them by the radius later places them on the dome.
			c.corners[k] = n.add(tangent).normalize();
		}
		// RowFrac is the latitude as a fraction of π/2. Row 0 is about 0.013 and the crown about
		// 0.90, so waves travel from the equator upward.
		c.rowFrac = (float) (lat / (Math.PI / 2));
		cells.add(c);
	}
}
