package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class SpectralThiefFx extends AbstractMoveFx
{

	// ---- spectral violet/gold palette (ARGB) -------------------------------
	private static final int VOID = 0xFF07050C; // abyssal hollow
	private static final int MURK = 0xFF1A1226; // shadow cloth
	private static final int VIOLET = 0xFF8A45F0; // mid spectral violet
	private static final int VIOLET_DEEP = 0xFF3C1178; // deep violet body
	private static final int VIOLET_PALE = 0xFFD3B6FF; // lit edges, ethereal
	private static final int GOLD = 0xFFFFD86B;
	private static final int GOLD_PALE = 0xFFFFF3CC;

	// ---- move timeline (nominal ticks, rescaled by beat()) -----------------
	private static final int NOMINAL = 58;

	private static final int SINK_END = 14; // you dissolve and visibly drop

	private static final int THEFT_START = 14; // the hoops begin to slide off
	private static final int THEFT_GAP = 3;
	private static final int HOOP_HANG = 2; // lift-off
	private static final int HOOP_PULL = 5; // slide to your chest
	private static final int THEFT_END = 32;

	private static final int STRIKE_TICK = 32; // the blades burst out
	private static final int STRIKE_END = 42;

	private static final int WEAR_START = 42; // they return, spinning onto you
	private static final int WEAR_GAP = 3;
	private static final int WEAR_FALL = 6;
	private static final int MOVE_END = 58;

	// ---- look knobs ----------------------------------------------------------
	private static final int RINGS = 4; // hula hoops
	private static final double[] RING_HEIGHT = {0.18, 0.42, 0.66, 0.9}; // fraction of target height, bottom to top
	private static final int HOOP_SEGMENTS = 16; // torus smoothness
	private static final int HOOP_SIDES = 4; // torus cross-section polygon (box)
	private static final int CORD_POINTS = 6; // ribbon sample count, hoop to hand
	private static final int SHADOW_SIDES = 22; // sides of the floor mist disc
	private static final int SHEET_BANDS = 5;
	private static final int SHEET_SIDES = 14;
	private static final double SHEET_CLOSE = 1.49; // top angle of the dome hood, fed to cos
	private static final int SHROUD_RINGS = 3;
	private static final int SHROUD_SIDES = 10;
	private static final int SPLINTERS = 16;
	private static final int BLADES = 4;

	private static final float POLE = 1.5708f;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private final Entity user; // live reference so your shadow rises from your feet

	// ---- the loot: snatched hula hoops --------------------------------------
	private static final class Loot
	{
		int index; // 0..RINGS-1, bottom to top
		int liftAt; // tick the hoop starts sliding off
		int takenAt; // tick it reaches your chest (absorbed)
		int wornAt; // tick it begins falling down onto you
		double lean; // static tilt of the loop plane
		double spin; // tilt precession rate
		boolean taken;
		boolean worn;
	}

	// ---- the splinters: shards thrown off the strike -------------------------
	private static final class Splinter
	{
		Vec3 pos; // current position
		Vec3 prev; // position on the previous tick
		Vec3 vel;
		Vec3 axis; // unit shard direction
		float len;
		float width;
		int age;
		int life;
	}

	private final List<Loot> loot = new ArrayList<>();
	private final List<Splinter> splinters = new ArrayList<>();
	private final double[] bladeAngle = new double[BLADES];

	// ---- timeline beats, scaled to this cast ---------------------------------
	private final int sinkEnd;
	private final int theftEnd;
	private final int strikeAt;
	private final int strikeEnd;
	private final int wearStart;
	private final int moveEnd;

	// ---- idle-shared state ----------------------------------------------------
	private double floorY; // lowest ground seen
	private float shroud; // the cloth rises from the floor
	private float burst; // blade envelope
	private float flush; // the return flash + shockwave ring
	private int stolen; // hoops already in your hands
	private boolean struck;

	SpectralThiefFx(final Vec3 source, final Entity user, final Entity target, final Vec3 targetFallback,
		final float renderScale, final int castDurationTicks)
	{
		super(source, target, targetFallback, renderScale, castDurationTicks);
		this.user = user;
		this.floorY = this.targetBox.minY;

		// slower casts stretch every beat
		this.sinkEnd = this.beat(SINK_END);
		for (int i = 0; i < RINGS; i++)
		{
			final Loot l = new Loot();
			l.index = i;
			l.liftAt = this.beat(THEFT_START + i * THEFT_GAP);
			// Lift-off and pull each get at least 2 ticks, so takenAt is always at least 4 ticks
			// after liftAt even on a short cast. Nominally this is liftAt + 2 + 5, so hoop 0 is
			// taken at tick 21.
			l.takenAt = l.liftAt + Math.max(2, this.beat(HOOP_HANG)) + Math.max(2, this.beat(HOOP_PULL));
			l.lean = this.rnd.nextDouble() * Math.PI * 2.0;
			l.spin = 0.05 + this.rnd.nextDouble() * 0.06;
			this.loot.add(l);
		}
		final int lastTaken = this.loot.get(RINGS - 1).takenAt;
		// The theft window must cover the last hoop being taken and last at least 6 ticks past
		// sinkEnd. Otherwise rescaling could end it before the hoops arrive.
		this.theftEnd = Math.max(Math.max(this.sinkEnd + 6, this.beat(THEFT_END)), lastTaken);
		// The strike always lands after every hoop is taken. drawLoot relies on this: a taken hoop
		// held before strikeAt is drawn small around you.
		this.strikeAt = Math.max(lastTaken + 1, this.beat(STRIKE_TICK));
		// Each later beat is pushed past the one before it, so the beats stay in order: strikeAt <
		// strikeEnd, wearStart >= strikeEnd - 2, and moveEnd >= wearStart + 8.
		this.strikeEnd = Math.max(this.strikeAt + 4, this.beat(STRIKE_END));
		this.wearStart = Math.max(this.strikeEnd - 2, this.beat(WEAR_START));
		this.moveEnd = Math.max(this.wearStart + 8, this.beat(MOVE_END));
		for (final Loot l : this.loot)
		{
			// This runs after wearStart is known, because the wear beats hang off it. Hoops fall
			// in slot order from the bottom, at least 2 ticks apart; nominally that is ticks 42,
			// 45, 48 and 51.
			l.wornAt = this.wearStart + l.index * Math.max(2, this.beat(WEAR_GAP));
		}
		for (int i = 0; i < BLADES; i++)
		{
			// The blades sit a quarter turn apart, and each gets up to 0.5 rad of random offset so
			// the cross is not perfectly square.
			this.bladeAngle[i] = i * (Math.PI / 2.0) + this.rnd.nextDouble() * 0.5;
		}
	}

	/** Rescale a nominal beat to this cast's length, never below 1 tick. */
	private int beat(final int nominal)
	{
		// Round first, then clamp to at least 1, so a very short cast never gets a zero-length
		// beat. Example: with a 29-tick cast, 14 becomes round(14 * 29 / 58) = 7, and 2 becomes 1.
		return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
	}

	/** Your shadow: the live user box, falling back to standing at the source. */
	private AABB userBox()
	{
		if (this.user != null && !this.user.isRemoved())
		{
			return drawnBox(this.user);
		}
		// With no live user, a 1.2-wide box is used. It reaches 1.2 below and 0.6 above the
		// source, so the source reads as roughly head height.
		return new AABB(this.source.subtract(0.6, 1.2, 0.6), this.source.add(0.6, 0.6, 0.6));
	}

	/** Your body size, the scale reference for everything tied to you. */
	private double userSize()
	{
		// Sizes are floored at 0.9 so effects around a tiny or degenerate box stay visible.
		return Math.max(0.9, this.userBox().getSize());
	}

	private double baseSize()
	{
		return Math.max(0.9, this.targetBox.getSize());
	}

	private Vec3 userFeet()
	{
		final AABB b = this.userBox();
		return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
	}

	private Vec3 userChest()
	{
		final AABB b = this.userBox();
		return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.62, b.getCenter().z);
	}

	/** A point along the dragged cord, bowed sideways and upward in the middle. */
	private Vec3 cordPoint(final Vec3 from, final Vec3 to, final double u)
	{
		final Vec3 side = to.subtract(from).cross(UP);
		// When from and to are straight above each other the cross product vanishes. A fixed x
		// axis is used for the sideways bow instead.
		final Vec3 lat = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
		// The bow is 0 at both ends and largest at u = 0.5, so the cord always starts on the hoop
		// and ends at the chest.
		final double sag = Math.sin(u * Math.PI) * this.baseSize() * 0.22;
		return from.lerp(to, u).add(lat.scale(sag)).add(0.0, Math.sin(u * Math.PI) * this.baseSize() * 0.10, 0.0);
	}

	/** A hoop's centre while it still hangs on the target, by slot. */
	private Vec3 ringHome(final Loot l)
	{
		return new Vec3(this.targetCenter.x, this.targetBox.minY + this.targetBox.getYsize() * RING_HEIGHT[l.index],
			this.targetCenter.z);
	}

	private static float clamp01(final float v)
	{
		return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
	}

	// ============================================================================
	// tick
	// ============================================================================

	@Override
	protected void onTick()
	{
		// ---- decays (fixed per tick) ----
		this.burst *= 0.84f;
		this.flush *= 0.88f;

		// ---- phase: you dissolve into the shroud ----
		if (this.age <= this.sinkEnd)
		{
			// floorY only ever goes down, and only during the sink phase. It tracks the lowest of
			// the target's and your box bottoms.
			this.floorY = Math.min(this.floorY, Math.min(this.targetBox.minY, this.userBox().minY));
			// The shroud rises from 0 to 1 over the sink phase. The step is capped at a divisor of
			// 2, so a one-tick sink still reaches half.
			this.shroud = Math.min(1.0f, this.shroud + 1.0f / Math.max(2, this.sinkEnd));
			this.gatherSelf(0.35f + 0.5f * this.shroud);
			if (this.age == 1)
			{
				this.sound(this.source, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.6f);
				this.sound(this.source, SoundEvents.SCULK_BLOCK_CHARGE, 0.8f, 0.7f);
				this.sound(this.source, SoundEvents.VEX_CHARGE, 0.55f, 1.3f);
			}
			if (this.age % 3 == 0)
			{
				this.sound(this.source, SoundEvents.SOUL_SAND_STEP, 0.45f, 0.5f + this.shroud * 0.3f);
				this.sound(this.userFeet(), SoundEvents.SCULK_BLOCK_CHARGE, 0.35f, 0.7f);
			}
			this.shroudMotes();
			// The sink phase ends the tick early. Theft, strike, wear and splinter steps do not
			// run until age reaches sinkEnd.
			if (this.age < this.sinkEnd)
			{
				return;
			}
		}

		// ---- theft: you clamp and haul; each hoop lifts, slides and is drawn in ----
		final int firstLift = this.loot.get(0).liftAt;
		if (this.age >= firstLift && this.age <= this.theftEnd)
		{
			this.pressTarget(0.25f);
			this.gatherSelf(0.3f + 0.15f * this.stolen);
		}
		for (final Loot l : this.loot)
		{
			if (this.age == l.liftAt)
			{
				this.strikeTarget(0.35f, React.COWER); // the victim shudders as it is taken
				this.sound(this.ringHome(l), SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.35f - l.index * 0.12f);
				this.sound(this.ringHome(l), SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.2f + l.index * 0.16f);
				if (l.index == 0)
				{
					this.sound(this.ringHome(l), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.5f);
				}
				for (int i = 0; i < 8; i++)
				{
					final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2);
					this.mote(this.ringHome(l).add(out.scale(this.baseSize() * 0.5)),
						out.scale(0.04).add(0.0, 0.05, 0.0), 12 + this.rnd.nextInt(6), 0.05f, GOLD, GOLD_PALE,
						-0.002f, 0.95f);
				}
			}
			// The flag makes each hoop count once toward stolen. The check uses >= rather than ==,
			// so it still fires if the exact tick was missed.
			if (!l.taken && this.age >= l.takenAt)
			{
				l.taken = true;
				this.stolen++;
				this.traumaNear(0.12f, 20);
				this.sound(this.userChest(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 0.9f - l.index * 0.12f);
				this.sound(this.userChest(), SoundEvents.SOUL_SAND_STEP, 0.5f, 0.5f);
				this.sound(this.userChest(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.8f + l.index * 0.14f);
				for (int i = 0; i < 10; i++)
				{
					final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2);
					this.mote(this.userChest().add(out.scale(this.userSize() * 0.35)),
						out.scale(0.05).add(0.0, 0.04, 0.0), 14 + this.rnd.nextInt(8), 0.05f, GOLD, VIOLET,
						-0.003f, 0.94f);
				}
			}
		}
		// murk pools at your feet while the theft runs, the charge rising with each hoop taken
		if (this.age > this.sinkEnd && this.age < this.theftEnd)
		{
			if (this.age % 4 == 0)
			{
				this.sound(this.userChest(), SoundEvents.SCULK_BLOCK_CHARGE, 0.35f, 0.6f + this.stolen * 0.1f);
			}
			for (int i = 0; i < 2; i++)
			{
				final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2);
				this.puff(this.userFeet().add(out.scale(this.userSize() * (0.3 + this.rnd.nextDouble() * 0.5)))
					.add(0.0, 0.05, 0.0), new Vec3(0.0, 0.02 + this.rnd.nextDouble() * 0.02, 0.0),
					20 + this.rnd.nextInt(10), 0.26f, 0.03f, MURK, 0.28f);
			}
		}

		// ---- strike: blades burst out, the shroud drops away ----
		if (!this.struck && this.age >= this.strikeAt)
		{
			this.struck = true;
			this.burst = 1.0f;
			this.flush = 1.0f;
			this.shroud = 0.0f;
			this.thrustSelf(0.0f);
			this.strikeTarget(1.5f, React.COWER);
			this.traumaNear(0.7f, 36);
			this.sound(this.impactPoint, SoundEvents.PHANTOM_BITE, 1.0f, 0.65f);
			this.sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.6f);
			this.sound(this.impactPoint, SoundEvents.CHAIN_HIT, 0.6f, 0.6f);
			this.sound(this.impactPoint, SoundEvents.ANVIL_LAND, 0.5f, 0.6f);
			this.throwSplinters();
			for (int i = 0; i < 28; i++)
			{
				final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(this.jitter(0.4)).normalize();
				this.mote(this.onTargetBody(), out.scale(0.2 + this.rnd.nextDouble() * 0.3).add(0.0, 0.08, 0.0),
					16 + this.rnd.nextInt(12), 0.06f, this.rnd.nextInt(3) == 0 ? GOLD : VIOLET_PALE, VIOLET_DEEP,
					0.01f, 0.95f);
			}
			for (int i = 0; i < 9; i++)
			{
				this.puff(this.onTargetBody(),
					this.aroundAim(this.rnd.nextDouble() * Math.PI * 2).scale(0.06).add(0.0, 0.05, 0.0),
					26 + this.rnd.nextInt(12), 0.36f, 0.05f, VOID, 0.34f);
			}
		}
		// a ticking chirp while the strike lasts
		if (this.struck && this.age <= this.strikeEnd && this.age % 3 == 0)
		{
			this.sound(this.userBox().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 1.2f);
		}

		// ---- wear: the hoops return, spinning down onto you ----
		for (final Loot l : this.loot)
		{
			// A hoop counts as worn once its fall is complete: wornAt plus the same fall length
			// drawLoot uses for its descent.
			if (!l.worn && this.age >= l.wornAt + Math.max(2, this.beat(WEAR_FALL)))
			{
				l.worn = true;
				// Reusing flush retriggers the return flash and ring for each settling hoop.
				this.flush = 1.0f; // a small snap as it settles over your head
				this.sound(this.userBox().getCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f,
					1.0f + l.index * 0.16f);
				this.sound(this.userBox().getCenter(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.65f,
					1.1f + l.index * 0.18f);
				for (int i = 0; i < 10; i++)
				{
					final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2);
					this.mote(this.userFeet().add(out.scale(this.userSize() * 0.4)).add(0.0, 0.1, 0.0),
						out.scale(0.03).add(0.0, 0.07, 0.0), 14 + this.rnd.nextInt(8), 0.05f, GOLD, VIOLET,
						-0.003f, 0.94f);
				}
			}
		}
		if (this.age > this.wearStart && this.age < this.moveEnd && this.age % 5 == 0)
		{
			this.sound(this.userBox().getCenter(), SoundEvents.VEX_CHARGE, 0.3f, 1.4f);
		}

		this.advanceSplinters();
	}

	/** Self-tick: violet motes sink through your shadow, with a puff of void. */
	private void shroudMotes()
	{
		final AABB box = this.userBox();
		for (int i = 0; i < 3; i++)
		{
			final Vec3 at = this.inBox(box);
			this.mote(at, new Vec3(0.0, -0.03 - this.rnd.nextDouble() * 0.03, 0.0)
				.add(this.jitter(0.02)), 12 + this.rnd.nextInt(6), 0.05f, VIOLET, VIOLET_DEEP, -0.001f, 0.95f);
			if (i == 0)
			{
				this.puff(at, new Vec3(0.0, -0.02, 0.0), 22 + this.rnd.nextInt(10), 0.3f, 0.035f, VOID, 0.3f);
			}
		}
	}

	private void throwSplinters()
	{
		for (int i = 0; i < SPLINTERS; i++)
		{
			final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(this.jitter(0.35)).normalize();
			final Splinter s = new Splinter();
			s.pos = this.impactPoint.add(out.scale(this.baseSize() * 0.28));
			s.prev = s.pos;
			s.vel = out.scale(0.22 + this.rnd.nextDouble() * 0.28).add(0.0, 0.10 + this.rnd.nextDouble() * 0.12, 0.0);
			s.axis = out.add(this.jitter(0.4)).normalize();
			s.len = (float) (this.baseSize() * (0.30 + this.rnd.nextDouble() * 0.30));
			s.width = s.len * 0.22f;
			s.life = 15 + this.rnd.nextInt(10);
			this.splinters.add(s);
		}
	}

	private void advanceSplinters()
	{
		final Iterator<Splinter> it = this.splinters.iterator();
		while (it.hasNext())
		{
			final Splinter s = it.next();
			// prev is kept so renderDark can interpolate between ticks.
			s.prev = s.pos;
			// Gravity is added first and then the whole velocity is damped by 3%. Splinters are
			// removed once they reach their life, 15 to 24 ticks.
			s.vel = s.vel.add(0.0, -0.03, 0.0).scale(0.97);
			s.pos = s.pos.add(s.vel);
			if (++s.age >= s.life)
			{
				it.remove();
			}
		}
	}

	// ============================================================================
	// render
	// ============================================================================

	@Override
	protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
		final Vector3f camUp, final float t)
	{
		this.drawBlades(buffer, cam, t, true);
		this.drawLoot(buffer, cam, camLeft, camUp, t);
		this.drawFlush(buffer, cam, camLeft, camUp, t);
	}

	// ---- the four blades, drawn in both passes --------------------------------

	private void drawBlades(final VertexConsumer buffer, final Vec3 cam, final float t, final boolean edge)
	{
		if (this.burst <= 0.03f)
		{
			return;
		}
		// The blades start at 25% length and reach full length once burst has decayed below about
		// 0.69. The alpha falls as burst decays.
		final float grow = Math.min(1.0f, (1.0f - this.burst) * 2.4f + 0.25f);
		final float alpha = (edge ? 0.60f : 0.92f) * Math.min(1.0f, this.burst * 1.4f) * this.fade;
		if (alpha <= 0.02f)
		{
			return;
		}
		final double len = this.baseSize() * 0.7 * grow; // grows out as the burst decays
		final float w = (float) (this.baseSize() * (edge ? 0.10 : 0.14));
		for (int i = 0; i < BLADES; i++)
		{
			final Vec3 out = this.aroundAim(this.bladeAngle[i] + t * 0.04); // slow slide around the aim
			final Vec3 base = this.impactPoint.add(out.scale(this.baseSize() * 0.10));
			final Vec3 tip = base.add(out.scale(len)).add(0.0, this.baseSize() * 0.12 * (i % 2 == 0 ? 1 : -1), 0.0);
			if (edge)
			{
				FxGeometry.shard(buffer, cam, base, tip, w, VIOLET, VIOLET_PALE, alpha);
			}
			else
			{
				// dark pass: a void-coloured core
				FxGeometry.shard(buffer, cam, base, tip, w, VOID, MURK, alpha);
			}
		}
	}

	// ---- the hula hoops ---------------------------------------------------------

	private void drawLoot(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
		final float t)
	{
		for (final Loot l : this.loot)
		{
			final double phase = l.lean + l.spin * t;
			final Vec3 axis = UP.add(new Vec3(Math.cos(phase), 0.0, Math.sin(phase)).scale(0.18));

			// Checks run in timeline order: hanging, being pulled, worn (hidden), held until the
			// strike, bobbing, then falling. The first match wins.
			if (t < l.liftAt)
			{
				// hanging on the victim, growing faintly visible in the final beat
				final float wake = clamp01((t - (l.liftAt - 6)) / 6.0f);
				if (wake <= 0.02f)
				{
					continue;
				}
				hoop(buffer, cam, this.ringHome(l), axis, this.baseSize() * 0.55,
					(float) (this.baseSize() * 0.045), GOLD, GOLD_PALE, 0.35f * wake * this.fade);
				continue;
			}

			if (t < l.takenAt)
			{
				// being torn free: climb off the target, then glide in to your chest
				final float pull = clamp01((t - l.liftAt) / Math.max(1, l.takenAt - l.liftAt));
				final Vec3 lifted = this.ringHome(l).add(0.0,
					this.baseSize() * 0.35 * Math.min(1.0, pull * 3.0), 0.0);
				final Vec3 thief = this.userChest();
				// The hoop stays at the lifted spot for the first 30% of the pull. Squaring the
				// ease makes it move slowly and then fast.
				final float drag = clamp01((pull - 0.3f) / 0.7f);
				final float ease = drag * drag; // it lingers, then is snatched in fast
				final Vec3 at = this.cordPoint(lifted, thief, ease);
				// it opens as it lifts (rise) then shrinks to a slip on its way in
				final double rad = this.baseSize() * (0.55 + 0.2 * Math.min(1.0, pull * 3.0))
					* (1.0 - 0.72 * ease);
				final float alpha = (0.85f - 0.25f * ease) * this.fade;
				hoop(buffer, cam, at, axis, rad, (float) (this.baseSize() * 0.06), GOLD, GOLD_PALE, alpha);
				if (drag > 0.02f)
				{
					this.drawCord(buffer, cam, camLeft, camUp, lifted, thief, ease, alpha);
				}
				continue;
			}

			// A worn hoop disappears; its settling is marked only by the flush snap.
			if (l.worn)
			{
				continue;
			}

			// returned, spinning down onto you
			final AABB box = this.userBox();
			final Vec3 mid = box.getCenter();
			if (t < this.strikeAt)
			{
				// held small around you until the strike
				final double h = box.minY + box.getYsize() * (0.3 + 0.14 * l.index);
				hoop(buffer, cam, new Vec3(mid.x, h, mid.z), axis, this.userSize() * 0.34,
					(float) (this.userSize() * 0.04), GOLD, VIOLET, 0.4f * this.fade);
				continue;
			}

			if (t < l.wornAt)
			{
				// widened and bobbing around you until its turn to fall
				final double h = box.minY + box.getYsize() * (0.25 + 0.18 * l.index)
					+ Math.sin(t * 0.4 + l.index) * box.getYsize() * 0.05;
				hoop(buffer, cam, new Vec3(mid.x, h, mid.z), axis, this.userSize() * 0.62,
					(float) (this.userSize() * 0.055), GOLD, GOLD_PALE, 0.8f * this.fade);
				continue;
			}

			// descending from above, shrinking as it settles around you
			final float fall = clamp01((t - l.wornAt) / Math.max(1, this.beat(WEAR_FALL)));
			// It starts a quarter user size above your head and drops the full box height. At fall
			// = 1 it sits at box.minY.
			final double h = box.maxY + this.userSize() * 0.25
				- (box.getYsize() + this.userSize() * 0.25) * fall;
			final double rad = this.userSize() * 0.7 * (1.0 - 0.8 * fall); // dropping onto your shoulders
			hoop(buffer, cam, new Vec3(mid.x, h, mid.z), axis, rad, (float) (this.userSize() * 0.06),
				FxGeometry.lerpColor(GOLD, VIOLET, fall), GOLD_PALE, (1.0f - fall * 0.6f) * this.fade);
		}
	}

	/** the dragged cord from a hoop to your hand: a tapering gold-to-violet ribbon. */
	private void drawCord(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
		final Vec3 from, final Vec3 to, final double startU, final float alpha)
	{
		final Vec3[] pts = new Vec3[CORD_POINTS];
		for (int k = 0; k < CORD_POINTS; k++)
		{
			// The cord samples only the part not yet covered, from the hoop's current position to
			// your chest. The last point is always at u = 1.
			final double u = startU + (1.0 - startU) * k / (double) (CORD_POINTS - 1);
			pts[k] = this.cordPoint(from, to, u);
		}
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (this.baseSize() * 0.10),
			(float) (this.baseSize() * 0.02), GOLD, VIOLET, alpha * 0.7f, 0.0f);
	}

	// ---- the return flash over your shadow + its shockwave ring -----------------

	private void drawFlush(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
		final float t)
	{
		if (this.flush <= 0.03f)
		{
			return;
		}
		final AABB box = this.userBox();
		final Vec3 mid = box.getCenter();
		// The shell swells as flush decays. The ring radius grows from 0.5 to 1.9 user sizes.
		final float r = (float) (Math.max(box.getXsize(), box.getZsize()) * 0.62
			+ this.userSize() * 0.12 * (1.0f - this.flush)); // swells as the flush recedes
		FxGeometry.sphereBand(buffer, cam, mid, UP, r, -POLE, POLE, SHROUD_RINGS, SHROUD_SIDES, VIOLET_DEEP, GOLD,
			0.16f * this.flush * this.fade, 0.30f * this.flush * this.fade);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid,
			(float) (this.userSize() * (0.5 + 1.4 * (1.0f - this.flush))),
			(float) (this.userSize() * 0.07), GOLD_PALE, 0.35f * this.flush * this.fade, 20);
	}

	// ---- the ghost cloth, the blades and the splinters in the dark pass ---------

	@Override
	protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
		final float t)
	{
		this.drawSheet(fog, cam, t);
		this.drawBlades(fog, cam, t, false);
		if (this.splinters.isEmpty())
		{
			return;
		}
		// t minus age is the partial-tick fraction, clamped to 0..1 for the lerp.
		final double pt = Math.max(0.0, Math.min(1.0, t - this.age));
		for (final Splinter s : this.splinters)
		{
			final Vec3 at = s.prev.lerp(s.pos, pt);
			final float left = 1.0f - (float) s.age / s.life;
			FxGeometry.shard(fog, cam, at, at.add(s.axis.scale(s.len)), s.width, VOID, MURK, 0.72f * left * this.fade);
		}
	}

	/** The ghost sheet: a dome hood of cloth that rises off the floor and caps you in the dark. */
	private void drawSheet(final VertexConsumer fog, final Vec3 cam, final float t)
	{
		// The hood is never drawn from the strike onward, even if shroud were non-zero.
		if (this.shroud <= 0.03f || t >= this.strikeAt)
		{
			return;
		}
		final AABB box = this.userBox();
		final Vec3 feet = this.userFeet();
		final double base = Math.max(box.getXsize(), box.getZsize()) * 0.62; // a touch wider than you
		final double rise = this.userSize() * 0.9 * this.shroud; // grows up your whole form
		if (rise <= 0.05)
		{
			return;
		}
		final float alpha = 0.78f * this.shroud * this.fade;
		final double curl = t * 0.06; // the cloth breathes
		for (int b = 0; b < SHEET_BANDS; b++)
		{
			final double u0 = b / (double) SHEET_BANDS;
			// Band radii shrink by the cosine of up to 1.49 rad toward the top, which closes the
			// hood. A band whose radius is 0.03 or less is skipped.
			final double r = base * Math.cos(u0 * SHEET_CLOSE);
			if (r <= 0.03)
			{
				continue;
			}
			final double y = feet.y + rise * u0;
			// Each band is 30% taller than its spacing, so neighbouring bands overlap.
			final float h = (float) ((rise / SHEET_BANDS) * 1.3);
			final float a = alpha * (1.0f - 0.10f * b);
			final double turn = curl + b * 0.22;
			final Vec3 center = new Vec3(feet.x, y, feet.z);
			Vec3 prev = MoveFxDraw.onFlatRing(center, (float) r, turn);
			for (int i = 1; i <= SHEET_SIDES; i++)
			{
				final Vec3 next = MoveFxDraw.onFlatRing(center, (float) r, turn + (Math.PI * 2.0 / SHEET_SIDES) * i);
				FxGeometry.wall(fog, cam, prev, next, h, b == 0 ? MURK : VOID, VOID, a, a * 0.85f);
				prev = next;
			}
		}
		// the spreading floor mist the dome rises out of
		FxGeometry.disc(fog, cam, feet.add(0.0, 0.04, 0.0), UP, (float) (base * (1.0 - 0.55 * this.shroud)),
			SHADOW_SIDES, VOID, MURK, 0.6f * (1.0f - this.shroud * 0.5f) * this.fade, 0.0f);
	}

	// ------------------------------------------------------------------------
	// torus / hoop math
	// ------------------------------------------------------------------------

	/**
	 * a flat toroidal band (a hula hoop or a slide ring) drawn as a boxish tube
	 * segmented around its loop, with real hole in the middle.
	 */
	private static void hoop(final VertexConsumer buffer, final Vec3 cam, final Vec3 center, final Vec3 axis,
		final double radius, final float tube, final int colorA, final int colorB, final float alpha)
	{
		if (alpha <= 0.02f || radius <= 0.03)
		{
			return;
		}
		// If the axis is zero, UP is used instead. The reference vector is switched when the axis
		// is near vertical, so the cross product never collapses.
		final Vec3 w = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
		final Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
		final Vec3 u = w.cross(ref).normalize();
		final Vec3 v = w.cross(u).normalize();
		// The loop starts at angle 0 on the u axis and ends at 2π, so the last segment closes
		// exactly onto the first point.
		Vec3 prev = center.add(u.scale(radius));
		for (int i = 1; i <= HOOP_SEGMENTS; i++)
		{
			final double a = (Math.PI * 2.0 / HOOP_SEGMENTS) * i;
			final Vec3 next = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
			// brighter toward the ends of the u axis, a glint running along the loop
			final float hot = 0.65f + 0.35f * (float) Math.abs(Math.cos(a));
			FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES, colorA, colorB, alpha,
				alpha * hot);
			prev = next;
		}
	}
}
