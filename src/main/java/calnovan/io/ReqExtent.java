package calnovan.io;

import calnovan.geom.Envelope;

/**
 * The features whose geometry meets an MBR, less the excepted keys.
 */
public class ReqExtent extends Request {
	/**
	 * Set straight from minx, miny, maxx and maxy; unlike Envelope, they are not sorted.
	 */
	double minX, minY, maxX, maxY;
	String pkey;
	String exceptedKey;
	/**
	 * From a Disjoint child element; null when there is none.
	 */
	Envelope disjoint;

	ReqExtent(String name, String nodeName) {
		super(name, nodeName);
	}

	@Override
	public int getType() { return 1; }

	public double getMinX() { return minX; }
	public double getMinY() { return minY; }
	public double getMaxX() { return maxX; }
	public double getMaxY() { return maxY; }
	public String getPkey() { return pkey; }

	/**
	 * @return the primary keys to leave out, comma separated, or null
	 */
	public String getExceptedKey() { return exceptedKey; }

	public Envelope getDisjoint() { return disjoint; }
}
