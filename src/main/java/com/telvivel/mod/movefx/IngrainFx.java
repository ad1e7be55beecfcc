package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class IngrainFx extends AbstractSelfFx {

	private static final int BARK = 0xFF6B4A24;
	private static final int BARK_DARK = 0xFF2E1D0C;
	private static final int SAP = 0xFF7FE84A;
	private static final int SAP_PALE = 0xFFE2FFB4;
	private static final int FLOOR_GREY = 0xFF8A8276;
	private static final int SEAM_BLACK = 0xFF121009;
	private static final int CHIP_STONE = 0xFF6E6659;

	private static final int HOLD_END = 50;
	private static final int DRIVE_START = 0;
	private static final int DRIVE_END = 18;
	private static final int ROOT_STAGGER = 1;
	private static final int ROOT_GROW_TICKS = 12;
	private static final int ANCHOR_START = 18;
	private static final int ANCHOR_END = 32;
	private static final int CRACK_STAGGER = 1;
	private static final int CRACK_OPEN_TICKS = 8;
	private static final int SAP_START = 32;
	private static final int SAP_BODY = 39;
	private static final int SAP_END = 44;
	private static final int HOLD_START = 44;

	private static final int ROOTS = 7;
	private static final int DIVERS = 5;
	private static final int ROOT_PTS = 9;
	private static final int ENTRY_PT = 4;
	private static final int COLLAR_CHIPS = 4;
	private static final int CRACKS = 12;
	private static final int CRACK_PTS = 6;
	private static final int ROOT_SIDES = 5;

	private static final int BEADS_PER_TICK = 3;
	private static final double DIVE_DEPTH = 0.9;
	private static final double BRACE_BITE = 0.3;
	private static final int BAND_CLIMB_TICKS = 5;
	//the ticks at which each of the three rings starts climbing the body, bottom to top
	private static final int[] BAND_TICKS = {39, 41, 43};
	//crackle sounds run from the anchor tick up to (not including) this tick
	private static final int CRACK_LAST = 37;

	//polyline of each root from the ankle outward: the divers reach their floor entry at
	//point 4 and then plunge below it, the others trail across the floor and end below grade
	private final Vec3[][] rootPath = new Vec3[ROOTS][ROOT_PTS];
	//the floor point each root drives into, the neck of its flare
	private final Vec3[] entryAt = new Vec3[ROOTS];
	private final Vec3[][] collarAt = new Vec3[DIVERS][COLLAR_CHIPS];
	private final float[][] collarSize = new float[DIVERS][COLLAR_CHIPS];
	private final double[][] collarYaw = new double[DIVERS][COLLAR_CHIPS];
	private final Vec3[][] crackPath = new Vec3[CRACKS][CRACK_PTS];
	private final Vec3[] chip = new Vec3[CRACKS];
	private final float[] chipSize = new float[CRACKS];
	private final double[] chipYaw = new double[CRACKS];

	//the floor point under the entity's feet, the centre of the effect
	private final Vec3 anchorFloor;
	//effect radius from half the entity's bounding-box width, at least 0.45
	private final double bodyR;
	private float anchorFlash;

	IngrainFx(Entity user, Vec3 feet, float scale, int durationTicks) {
		super(user, feet, scale, durationTicks);
		anchorFloor = feet();
		// The minimum of 0.45 keeps the effect readable around thin entities.
		bodyR = Math.max(0.45, body().getXsize() * 0.5);
		// The seed is fixed so every cast builds the same layout. buildRoots draws from it in a
		// fixed order, so adding or removing a nextDouble call shifts every value drawn after it.
		buildRoots(new Random(90210L));
	}

	//fixed angle steps carry the spread, the seeded jitter only varies each angle,
	//so the layout is the same every time
	private void buildRoots(Random seeded) {
		//every root starts at an ankle ring around the body's lower leg
		double ankleY = anchorFloor.y + height() * 0.16;
		for (int i = 0; i < ROOTS; i++) {
			double a = (Math.PI * 2.0 / ROOTS) * i + seeded.nextDouble() * 0.25;
			Vec3 ankle = new Vec3(anchorFloor.x + Math.cos(a) * bodyR * 0.34,
					ankleY, anchorFloor.z + Math.sin(a) * bodyR * 0.34);
			if (i < DIVERS) {
				double outR = bodyR * (0.9 + seeded.nextDouble() * 0.25);
				double drift = (seeded.nextDouble() - 0.5) * 0.45;
				//entry just above grade, the plunge below it
				Vec3 entry = new Vec3(anchorFloor.x + Math.cos(a) * outR,
						anchorFloor.y + 0.02, anchorFloor.z + Math.sin(a) * outR);
				// The plunge drifts sideways by only 0.14 of bodyR, so the underground part stays
				// roughly under its entry point.
				Vec3 deep = new Vec3(entry.x + Math.cos(a + drift) * bodyR * 0.14,
						anchorFloor.y - DIVE_DEPTH, entry.z + Math.sin(a + drift) * bodyR * 0.14);
				//points 0..4: ankle to the floor entry along a hooking arc, then the plunge
				for (int k = 0; k <= ENTRY_PT; k++) {
					double u = k / (double) ENTRY_PT;
					//vertical easing hooks the shank over before the root turns for the floor
					double drop = u * u;
					rootPath[i][k] = new Vec3(ankle.x + (entry.x - ankle.x) * u,
							ankle.y + (entry.y - ankle.y) * drop, ankle.z + (entry.z - ankle.z) * u);
				}
				for (int k = ENTRY_PT + 1; k < ROOT_PTS; k++) {
					double u = (k - ENTRY_PT) / (double) (ROOT_PTS - 1 - ENTRY_PT);
					rootPath[i][k] = entry.lerp(deep, u);
				}
				entryAt[i] = entry;
				for (int c = 0; c < COLLAR_CHIPS; c++) {
					double ca = (Math.PI / 2) * c + seeded.nextDouble() * 0.5;
					double cr = bodyR * 0.24 + seeded.nextDouble() * 0.09;
					collarSize[i][c] = (float) (0.1 + seeded.nextDouble() * 0.08);
					collarAt[i][c] = new Vec3(entry.x + Math.cos(ca) * cr,
							anchorFloor.y + collarSize[i][c] * 0.55, entry.z + Math.sin(ca) * cr);
					collarYaw[i][c] = seeded.nextDouble() * Math.PI;
				}
			} else {
				//the two that spread across the floor instead of diving near the body
				double wander = (seeded.nextDouble() - 0.5) * 0.8;
				double far = bodyR * (2.2 + seeded.nextDouble() * 1.0);
				for (int k = 0; k < ROOT_PTS; k++) {
					double u = k / (double) (ROOT_PTS - 1);
					//each path bends differently so no two read as the same curve
					double bend = a + wander * u * u;
					double r = bodyR * 0.34 + far * u;
					//the root drops from the ankle to just above grade over the first 30%,
					//runs along the floor, and its last point sinks below the surface
					double lift = u < 0.3 ? Math.pow(1.0 - u / 0.3, 1.7) : 0.0;
					double y = anchorFloor.y + 0.045 + (ankleY - anchorFloor.y) * lift;
					// Only the final point is pushed 0.3 below the floor, so the tip reads as
					// burying itself.
					if (k == ROOT_PTS - 1) y = anchorFloor.y - 0.3;
					rootPath[i][k] = new Vec3(anchorFloor.x + Math.cos(bend) * r, y,
							anchorFloor.z + Math.sin(bend) * r);
				}
				Vec3 last = rootPath[i][ROOT_PTS - 1];
				entryAt[i] = new Vec3(last.x, anchorFloor.y + 0.02, last.z);
			}
		}
		for (int c = 0; c < CRACKS; c++) {
			//each crack starts at a root's entry point and runs away from the anchor
			Vec3 anchor = entryAt[c % ROOTS];
			double a = Math.atan2(anchor.z - anchorFloor.z, anchor.x - anchorFloor.x)
					+ (seeded.nextDouble() - 0.5) * 0.7;
			double run = bodyR * (1.6 + seeded.nextDouble() * 1.8);
			for (int k = 0; k < CRACK_PTS; k++) {
				double u = k / (double) (CRACK_PTS - 1);
				double jag = (seeded.nextDouble() - 0.5) * 0.34 * u;
				crackPath[c][k] = new Vec3(anchor.x + Math.cos(a + jag) * run * u,
						anchorFloor.y + 0.022, anchor.z + Math.sin(a + jag) * run * u);
			}
			chip[c] = crackPath[c][CRACK_PTS - 1];
			chipSize[c] = (float) (0.055 + seeded.nextDouble() * 0.075);
			chipYaw[c] = seeded.nextDouble() * Math.PI;
		}
	}

	//phase one: per-root linear growth 0..1
	private float rootGrow(int i, float t) {
		// Each root starts one tick after the previous one and takes 12 ticks. The last root (i =
		// 6) finishes at tick 18, exactly ANCHOR_START, so the slam lands once every root is fully
		// grown.
		return clamp01((t - DRIVE_START - i * ROOT_STAGGER) / (float) ROOT_GROW_TICKS);
	}

	//per-crack linear opening 0..1
	private float crackOpen(int c, float t) {
		// The last crack (c = 11) starts at tick 29 and is fully open at 37, which matches
		// CRACK_LAST, so the crackle sounds stop when the final crack finishes.
		return clamp01((t - ANCHOR_START - c * CRACK_STAGGER) / (float) CRACK_OPEN_TICKS);
	}

	//phase three: the front of the sap flood
	private float sapFront(float t) {
		// The front runs 0 to 1 over ticks 32 to 39. Callers use 1 - front, so the sap travels
		// from the root ends back toward the ankles.
		return clamp01((t - SAP_START) / (float) (SAP_BODY - SAP_START));
	}

	//per-band climb 0..1 of the rising rings
	private float bandRise(int band, float t) {
		// The last band starts at 43 and finishes climbing at 48, before HOLD_END at 50.
		return clamp01((t - BAND_TICKS[band]) / (float) BAND_CLIMB_TICKS);
	}

	private static float clamp01(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}

	//position along a polyline at clamped 0..1, for the growth tip and the sap front
	private static Vec3 along(Vec3[] pts, float u) {
		// Clamping u to 1 still picks the last leg, because i is capped at length - 2, and gives
		// its end point with fraction 1. The polyline needs at least two points.
		float x = clamp01(u) * (pts.length - 1);
		int i = Math.min(pts.length - 2, (int) x);
		return pts[i].lerp(pts[i + 1], x - i);
	}

	//root radius at path fraction u: divers thicken toward their entry point and stay thick
	//below it, the spreading roots taper toward their ends
	private float rootRadius(int i, float u) {
		if (i >= DIVERS) return (float) (bodyR * (0.075 - 0.042 * u));
		// The entry point sits at path fraction 4 / 8 = 0.5. A diver's radius grows from 0.09 to
		// 0.20 of bodyR over that first half and stays at 0.20 below the floor.
		double onFloor = (ENTRY_PT / (double) (ROOT_PTS - 1));
		double k = Math.min(1.0, u / onFloor);
		return (float) (bodyR * (0.09 + 0.11 * k));
	}

	//the top of a diver's flare, part way from its entry point back toward the ankle
	private Vec3 flareTop(int i) {
		Vec3 base = entryAt[i];
		Vec3 ankle = rootPath[i][0];
		return new Vec3(base.x + (ankle.x - base.x) * 0.38,
				anchorFloor.y + height() * 0.2,
				base.z + (ankle.z - base.z) * 0.38);
	}

	@Override
	protected void onTick() {
		float t = age;
		if (age == 1) {
			//opening crunch as the roots break out of the ground
			sound(anchorFloor, SoundEvents.ROOTED_DIRT_BREAK, 0.85F, 0.65F);
			sound(anchorFloor, SoundEvents.HANGING_ROOTS_PLACE, 0.6F, 0.75F);
			gatherSelf(0.5F);
		}
		if (age < ANCHOR_START) {
			//phase one: the gather, tightening while the roots dig
			gatherSelf(0.35F + age * 0.02F);
			if (age % BEADS_PER_TICK == 0) {
				sound(anchorFloor, SoundEvents.ROOTED_DIRT_PLACE, 0.3F,
						0.85F + rnd.nextFloat() * 0.4F);
			}
			for (int i = 0; i < ROOTS; i++) {
				float g = rootGrow(i, t);
				if (g <= 0f || g >= 1f) continue;
				Vec3 tip = along(rootPath[i], g);
				//a tip already below the floor throws its dirt up at the entry point
				Vec3 spoil = tip.y < anchorFloor.y ? entryAt[i] : tip;
				if (age % 2 == 0) {
					puff(spoil.add(0, 0.05, 0),
							new Vec3(0, 0.012, 0).add(jitter(0.012)),
							18 + rnd.nextInt(10), 0.17F, 0.022F, BARK_DARK, 0.2F);
				}
			}
		}
		if (age == ANCHOR_START) {
			//the slam: the roots lock into the floor
			anchorFlash = 1f;
			stompSelf(0f);
			sound(anchorFloor, SoundEvents.STONE_BREAK, 0.95F, 0.5F);
			sound(anchorFloor, SoundEvents.GRAVEL_BREAK, 0.7F, 0.7F);
			sound(anchorFloor, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6F, 0.55F);
			traumaNear(0.14F, 20.0);
		}
		if (age >= ANCHOR_START && age < ANCHOR_END) {
			braceSelf(0.55F);
		}
		if (age >= ANCHOR_START && age < CRACK_LAST && age % BEADS_PER_TICK == 0) {
			//crackling and dust at a random crack tip while the cracks spread
			Vec3 head = crackPath[rnd.nextInt(CRACKS)][CRACK_PTS - 1];
			sound(head, SoundEvents.TUFF_BREAK, 0.32F, 0.8F + rnd.nextFloat() * 0.5F);
			for (int k = 0; k < 2; k++) {
				puff(head.add(jitter(0.12)), new Vec3(0, 0.03, 0).add(jitter(0.015)),
						22 + rnd.nextInt(10), 0.2F, 0.028F, FLOOR_GREY, 0.22F);
			}
		}
		if (age == SAP_START) {
			//the growth answer: sap surging from the anchor
			sound(anchorFloor, SoundEvents.BONE_MEAL_USE, 0.8F, 1.0F);
			sound(anchorFloor, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5F, 0.7F);
		}
		if (age >= SAP_START && age < SAP_END) {
			channelSelf(2.0F);
			float front = sapFront(t);
			//the flood: motes spawned at the sap front as it runs from the root ends
			//back toward the ankles
			for (int b = 0; b < BEADS_PER_TICK; b++) {
				int i = rnd.nextInt(ROOTS);
				// The small random lead can push u past 1, so it is clamped before sampling the
				// path.
				float u = 1f - front + rnd.nextFloat() * 0.06f;
				Vec3 on = along(rootPath[i], clamp01(u));
				// Motes whose sample point has already dived below grade appear at the entry point
				// instead, so none spawn underground.
				Vec3 at = (on.y < anchorFloor.y ? entryAt[i] : on).add(0, 0.06, 0);
				mote(at, new Vec3(0, 0.012 + rnd.nextDouble() * 0.014, 0).add(jitter(0.008)),
						9 + rnd.nextInt(6), 0.055F, SAP_PALE, SAP, 0f, 0.93F);
			}
			if (age % 2 == 0) {
				sound(anchorFloor, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18F,
						0.9F + front * 0.7F); //the pulse climbing with the front
			}
		}
		//a chime as each ring starts to climb
		for (int band = 0; band < BAND_TICKS.length; band++) {
			if (age == BAND_TICKS[band]) {
				sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4F, 1.1F + band * 0.2F);
			}
		}
		if (age == SAP_END) {
			//the hold begins
			sound(anchorFloor, SoundEvents.GRASS_PLACE, 0.5F, 0.8F);
			sound(anchorFloor, SoundEvents.MOSS_BREAK, 0.35F, 1.2F);
		}
		if (age >= HOLD_START && age < HOLD_END && age % 4 == 0) {
			//hold bloom: gentle sap drift off the flare tops
			int i = rnd.nextInt(DIVERS);
			Vec3 at = flareTop(i).add(jitter(bodyR * 0.1));
			mote(at, new Vec3(0, 0.02, 0).add(jitter(0.01)), 14 + rnd.nextInt(8),
					0.045F, SAP, SAP_PALE, 0f, 0.94F);
		}
		// The flash decays by 14% each tick. After 10 ticks it is about 0.22 of its peak, so the
		// ring's extra brightness fades within about half a second.
		anchorFlash *= 0.86F;
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float front = sapFront(t);
		float breathe = 0.72F + 0.28F * (float) Math.sin(t * 0.18);

		//phase three: a glowing bead riding along each fully grown root at the sap front
		if (front > 0f && front < 1f) {
			for (int i = 0; i < ROOTS; i++) {
				if (rootGrow(i, t) < 1f) continue;
				float u = 1f - front;
				Vec3 on = along(rootPath[i], u);
				// The 0.02 tolerance keeps the bead visible right at the entry point and hides it
				// only once it is clearly underground.
				if (on.y < anchorFloor.y - 0.02) continue; //below the floor, not visible
				FxGeometry.sphereBand(buffer, cam, on, new Vec3(0, 1, 0),
						rootRadius(i, u) * 1.7F, -1.57F, 1.57F, 2, 7, SAP, SAP_PALE,
						0.4F * fade, 0.72F * fade);
			}
		}

		//phase three: the flares lighting up as the sap arrives
		if (front > 0f) {
			// The 1.6 factor makes the flares reach full brightness when the front is about 62% of
			// the way along.
			float lit = clamp01(front * 1.6F);
			for (int i = 0; i < DIVERS; i++) {
				if (rootGrow(i, t) < 1f) continue;
				Vec3 base = new Vec3(entryAt[i].x, anchorFloor.y + 0.01, entryAt[i].z);
				Vec3 top = flareTop(i);
				FxGeometry.cylinder(buffer, cam, base, top, (float) (bodyR * 0.245),
						(float) (bodyR * 0.075), ROOT_SIDES, SAP, SAP_PALE,
						0.34F * lit * breathe * fade, 0.55F * lit * breathe * fade);
			}
		}

		//the anchor: a sap ring breathing under the planted feet
		if (age >= ANCHOR_START) {
			// The anchor ring fades in over 6 ticks after the slam rather than popping in.
			float held = clamp01((t - ANCHOR_START) / 6F);
			FxGeometry.ring(buffer, cam, anchorFloor.x, anchorFloor.y + 0.05, anchorFloor.z,
					(float) (bodyR * 1.25), 0.1F, SAP,
					(0.16F + 0.14F * breathe + anchorFlash * 0.4F) * held * fade, 22);
		}

		//rising rings: each band a sap ring climbing the body from the floor
		for (int band = 0; band < BAND_TICKS.length; band++) {
			float rise = bandRise(band, t);
			// Bands are drawn only while climbing. At 0 or 1 they are skipped, so a finished ring
			// vanishes instead of hanging at the top.
			if (rise <= 0f || rise >= 1f) continue;
			// Climbing to 1.06 of the height carries the ring just past the top of the body before
			// it is dropped.
			double y = anchorFloor.y + height() * (rise * 1.06);
			//rings narrow and dim as they climb, shifting toward the pale sap colour
			float taper = 1f - 0.35F * rise;
			float bright = (0.30F + 0.22F * band) * (1f - rise * 0.4F);
			FxGeometry.ring(buffer, cam, center().x, y, center().z,
					(float) (bodyR * 1.18 * taper), 0.13F,
					FxGeometry.lerpColor(SAP, SAP_PALE, rise), bright * fade, 20);
			//a thinner pale inner ring just above the outer one
			FxGeometry.ring(buffer, cam, center().x, y + 0.05, center().z,
					(float) (bodyR * 0.92 * taper), 0.07F, SAP_PALE, bright * 0.8F * fade, 16);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float alpha = 0.93F * fade;

		//phase one: the roots growing out segment by segment
		for (int i = 0; i < ROOTS; i++) {
			float grow = rootGrow(i, t);
			if (grow <= 0.01F) continue;
			final int segs = 8;
			// segs must equal ROOT_PTS - 1 (8) so that rootPath[i][k + 1] stays in bounds and each
			// segment maps onto one stored polyline leg. Changing ROOT_PTS without changing this
			// breaks the indexing.
			for (int k = 0; k < segs; k++) {
				float u0 = k / (float) segs;
				float u1 = (k + 1) / (float) segs;
				if (u0 >= grow) break;
				Vec3 a = rootPath[i][k];
				Vec3 b = u1 <= grow ? rootPath[i][k + 1] : along(rootPath[i], grow);
				float r1 = rootRadius(i, Math.min(u1, grow));
				FxGeometry.cylinder(fog, cam, a, b, rootRadius(i, u0), r1, ROOT_SIDES,
						FxGeometry.lerpColor(BARK, BARK_DARK, u0),
						FxGeometry.lerpColor(BARK, BARK_DARK, u1), alpha, alpha);
			}
		}

		//the bark flares pushing up out of the floor at each diver's entry,
		//with a collar of stones once the root is fully grown
		for (int i = 0; i < DIVERS; i++) {
			float grow = rootGrow(i, t);
			// A flare only starts pushing up once its root is 55% grown, roughly when the tip
			// nears the entry at 0.5, and it reaches full height when growth completes.
			if (grow < 0.55F) continue;
			float out = clamp01((grow - 0.55F) / 0.45F);
			Vec3 base = new Vec3(entryAt[i].x, anchorFloor.y, entryAt[i].z);
			Vec3 top = flareTop(i);
			FxGeometry.cylinder(fog, cam, base, base.lerp(top, out), (float) (bodyR * 0.22),
					(float) (bodyR * (0.22 - 0.16 * out)), ROOT_SIDES, BARK_DARK, BARK,
					alpha, alpha);
			if (grow >= 1f) {
				for (int c = 0; c < COLLAR_CHIPS; c++) {
					float s = collarSize[i][c];
					// The boulder seed depends only on the root and chip indices, so each stone
					// keeps the same shape from frame to frame.
					FxGeometry.boulder(fog, cam, collarAt[i][c], s * 1.4F, s, s * 1.15F,
							0.36F, i * 911L + c * 37L, collarYaw[i][c],
							CHIP_STONE, SEAM_BLACK, alpha);
				}
			}
		}

		//the cracks opening outward from the roots: a grey dust band under a dark seam,
		//and a stone chip at the tip once fully open
		for (int c = 0; c < CRACKS; c++) {
			float open = crackOpen(c, t);
			if (open <= 0.01F) continue;
			// The grey band sits slightly below the dark seam and is twice as wide, so it shows as
			// a dust border around it.
			floorSeam(fog, cam, crackPath[c], open, -0.004, 0.145F, FLOOR_GREY, 0.3F * fade);
			floorSeam(fog, cam, crackPath[c], open, 0.004, 0.075F, SEAM_BLACK, alpha);
			if (open >= 1f) {
				// Lifting the chip by its size makes it sit on the floor at the crack tip rather
				// than being half buried.
				FxGeometry.boulder(fog, cam,
						chip[c].add(0, chipSize[c] * 1.05, 0),
						chipSize[c] * 1.5F, chipSize[c], chipSize[c] * 1.3F, 0.34F,
						c * 733L + 17L, chipYaw[c], CHIP_STONE, SEAM_BLACK, alpha);
			}
		}

		//a dark stain on the floor around the feet
		if (age >= 2) {
			FxGeometry.disc(fog, cam, anchorFloor.add(0, 0.018, 0), new Vec3(0, 1, 0),
					(float) (bodyR * 0.95), 14, BARK_DARK, SEAM_BLACK, 0.42F * fade,
					0.05F * fade);
		}
	}

	//a continuous crack ribbon over the first `reveal` fraction of a crack polyline,
	//narrowing toward its tip, lifted `yOff` off the floor
	private static void floorSeam(VertexConsumer fog, Vec3 cam, Vec3[] pts, float reveal,
								  double yOff, float width, int color, float alpha) {
		int segs = pts.length - 1;
		for (int i = 0; i < segs; i++) {
			float u0 = i / (float) segs;
			float u1 = (i + 1) / (float) segs;
			if (u0 >= reveal) break;
			Vec3 a = pts[i];
			Vec3 b = u1 <= reveal ? pts[i + 1]
					: a.lerp(pts[i + 1], (reveal - u0) / (u1 - u0));
			double dx = b.x - a.x;
			double dz = b.z - a.z;
			double len = Math.sqrt(dx * dx + dz * dz);
			// A revealed stub this short would divide by a near-zero length when building the
			// normal, so it is skipped.
			if (len < 1.0e-5) continue;
			// Width narrows linearly along the crack to 25% at the tip. For example, 0.145 at the
			// start becomes about 0.036 at the end.
			double w0 = width * (1.0 - u0 * 0.75);
			double w1 = width * (1.0 - Math.min(u1, reveal) * 0.75);
			// The normal is the segment direction rotated 90 degrees in the horizontal plane,
			// giving the ribbon's half-width offset.
			double nx = -dz / len;
			double nz = dx / len;
			double ay = a.y + yOff;
			double by = b.y + yOff;
			FxGeometry.quadFace(fog, cam, a.x - nx * w0, ay, a.z - nz * w0,
					a.x + nx * w0, ay, a.z + nz * w0,
					b.x + nx * w1, by, b.z + nz * w1,
					b.x - nx * w1, by, b.z - nz * w1, color, alpha);
		}
	}

}
