package com.telvivel.mod.combat.fx;

/**
 * Ballistic model of a siege shot's arc between fixed endpoints over a fixed flight time.
 *
 * <p>Progress is the fraction of the full flight flown. The vertical track adds a parabolic bow that is
 * zero at both ends and peaks at {@link #apex()} mid-flight.
 */
public final class SiegeFlight {

    /** Gravity of the arc; the bow's coefficient is half of it times the squared flight time. */
    private static final double ARC_GRAVITY = 0.144;

    /** Ticks before landing from which {@link #burstProgress(double)} reports the flight as complete. */
    private static final double LANDING_SLACK_TICKS = 2.0;

    private final double fromX, fromY, fromZ;
    private final double toX, toY, toZ;
    private final int ticks;
    private final double bow;

    public SiegeFlight(double fromX, double fromY, double fromZ, double toX, double toY, double toZ, int ticks) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.fromZ = fromZ;
        this.toX = toX;
        this.toY = toY;
        this.toZ = toZ;
        // Flooring at 1 keeps progress from dividing by zero.
        this.ticks = Math.max(1, ticks);
        // bow = 0.072 × ticks². For a 40-tick flight that is 115.2, giving an apex 28.8 blocks
        // above the straight chord.
        this.bow = ARC_GRAVITY / 2.0 * this.ticks * this.ticks;
    }

    /** Flight fraction at {@code flown} elapsed ticks, clamped to [0, 1]. */
    public double progress(double flown) {
        return Math.min(1.0, Math.max(0.0, flown / this.ticks));
    }

    /**
     * Flight fraction for the burst, held at 1.0 for the final {@link #LANDING_SLACK_TICKS} ticks.
     */
    public double burstProgress(double flown) {
        // With ticks = 40, any flown value of 38 or more reports 1.0.
        return (this.ticks - flown <= LANDING_SLACK_TICKS) ? 1.0 : progress(flown);
    }

    /**
     * s is not clamped here; callers pass progress or burstProgress.
     */
    public double x(double s) { return this.fromX + (this.toX - this.fromX) * s; }

    /**
     * The bow term s(1-s) is 0 at both ends and bow/4 at s = 0.5.
     */
    public double y(double s) { return this.fromY + (this.toY - this.fromY) * s + this.bow * s * (1.0 - s); }

    public double z(double s) { return this.fromZ + (this.toZ - this.fromZ) * s; }

    /**
     * Per unit of s, like headingY, so the three headings together form the arc's tangent.
     */
    public double headingX() { return this.toX - this.fromX; }

    /** Arc tangent's vertical component at {@code s}; positive climbing, negative diving. */
    public double headingY(double s) { return (this.toY - this.fromY) + this.bow * (1.0 - 2.0 * s); }

    public double headingZ() { return this.toZ - this.fromZ; }

    /** Highest lift the bow adds to the arc, reached mid-flight. */
    public double apex() { return this.bow / 4.0; }
}
