package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wraps another {@link MoveFx} and holds it back by a number of ticks before it runs. While the
 * delay counts down the inner effect is neither ticked nor drawn.
 *
 * <p>A {@link #fadeOut} call that arrives while still counting down is deferred until the inner
 * effect starts and then applied.
 */
final class DelayedMoveFx implements MoveFx {
	private final MoveFx inner;
	private int delay;
	private boolean stopEarly;
	// A miss that lands inside the delay is deferred the same way fadeOut is and delivered
	// when the inner effect starts.
	private boolean missEarly;
	private boolean missDodged;

	DelayedMoveFx(MoveFx inner, int delayTicks) {
		this.inner = inner;
		// Negative delays act as zero, so the inner effect runs at once.
		this.delay = Math.max(0, delayTicks);
	}

	/** The wrapped effect. */
	MoveFx inner() {
		return inner;
	}

	@Override
	public boolean tick() {
		if (delay > 0) {
			delay--;
			// Deferred calls are delivered on the tick delay reaches zero, before the inner
			// effect's first tick on the next call; a miss goes before a fade-out.
			if (delay == 0) {
				// Deliver any release/miss that arrived while still counting down, the moment the
				// effect starts.
				if (missEarly) {
					inner.miss(missDodged);
				}
				if (stopEarly) {
					inner.fadeOut();
				}
			}
			// The wrapper reports alive while waiting, so it is never dropped before the inner
			// effect runs.
			return true; // counting down — don't expire
		}
		return inner.tick();
	}

	@Override
	public void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
		// Nothing is drawn until the countdown ends, matching tick.
		if (delay == 0) {
			inner.render(buffer, cam, camLeft, camUp, partialTick);
		}
	}

	@Override
	public void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
		if (delay == 0) {
			inner.renderFog(fog, cam, camLeft, camUp, partialTick);
		}
	}

	@Override
	public void fadeOut() {
		if (delay > 0) {
			stopEarly = true;
		} else {
			inner.fadeOut();
		}
	}

	/** Forward a miss to the inner effect, deferring it if it lands inside the delay
	 *  (mirrors the fadeOut defer above). */
	@Override
	public void miss(boolean dodged) {
		if (delay > 0) {
			missEarly = true;
			// Only the last miss during the delay is kept; repeated calls overwrite dodged.
			missDodged = dodged;
		} else {
			inner.miss(dodged);
		}
	}
}
