package calnovan.io;

import calnovan.geom.TypeDef;

/**
 * A column, setter or value of a request: name, type code (calnovan.geom.TypeDef), value as text and
 * table prefix.
 */
public class XColumn {
	private String name;
	private int type;
	private String value;
	private String prefix;

	public XColumn(String name, int type, String value, String prefix) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.prefix = prefix;
	}

	public String getName() { return name; }
	public int getType() { return type; }
	public String getValue() { return value; }
	public String getPrefix() { return prefix; }

	/**
	 * @return true for a WKB (13), WKT (14) or GMX (15) geometry
	 */
	public boolean isGeom() {
		return type == TypeDef.WKB || type == TypeDef.WKT || type == TypeDef.GMX;
	}
}
