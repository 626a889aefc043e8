package calnovan.geom;

/**
 * MBR given by its lower left and upper right corners; null while empty.
 */
public class Envelope {
	/**
	 * Min starts above max, so a new envelope stays null until corners are given.
	 */
	private double minX = Double.MAX_VALUE;
	private double minY = Double.MAX_VALUE;
	private double maxX = -Double.MAX_VALUE;
	private double maxY = -Double.MAX_VALUE;

	public Envelope() {
	}

	public Envelope(double x1, double y1, double x2, double y2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
	}

	public boolean isNull() {
		return minX > maxX || minY > maxY;
	}
}
