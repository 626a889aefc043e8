package calnovan.geom;

/**
 * Column type codes shared by the handlers, the requests and the responses.<br>
 * 1 to 7 are the geometry kinds (WKB type numbers) that AddGeometryColumn takes by name.
 */
public class TypeDef {
	public static final int POINT = 1;
	public static final int LINESTRING = 2;
	public static final int POLYGON = 3;
	public static final int MULTIPOINT = 4;
	public static final int MULTILINESTRING = 5;
	public static final int MULTIPOLYGON = 6;
	public static final int GEOMETRYCOLLECTION = 7;
	/**
	 * No codes lie between 7 and 13, so isGeomType tests two separate ranges.
	 */
	public static final int WKB = 13;
	public static final int WKT = 14;
	public static final int GMX = 15;
	public static final int BYTE = 21;
	public static final int SHORT = 22;
	public static final int INT = 23;
	public static final int LONG = 24;
	public static final int FLOAT = 25;
	public static final int DOUBLE = 26;
	public static final int STRING = 27;
	public static final int BYTES = 28;
	public static final int SERIAL = 29;
	public static final int HEX = 40;

	/**
	 * Name of a type code; a geometry kind gives the name that AddGeometryColumn takes.
	 */
	public static String asString(int type) {
		switch(type){
			case POINT: return "POINT";
			case LINESTRING: return "LINESTRING";
			case POLYGON: return "POLYGON";
			case MULTIPOINT: return "MULTIPOINT";
			case MULTILINESTRING: return "MULTILINESTRING";
			case MULTIPOLYGON: return "MULTIPOLYGON";
			case GEOMETRYCOLLECTION: return "GEOMETRYCOLLECTION";
			// The three geometry encodings all give the generic name GEOMETRY.
			case WKB:
			case WKT:
			case GMX: return "GEOMETRY";
			case BYTE: return "BYTE";
			case SHORT: return "SHORT";
			case INT: return "INT";
			case LONG: return "LONG";
			case FLOAT: return "FLOAT";
			case DOUBLE: return "DOUBLE";
			case STRING: return "STRING";
			// HEX shares the name BYTES, so the name alone does not give back the code.
			case BYTES:
			case HEX: return "BYTES";
			case SERIAL: return "SERIAL";
			// An unknown code gives a label with its number instead of throwing.
			default: return "UNKNOWN(" + type + ")";
		}
	}

	/**
	 * A geometry kind (1 to 7) or a geometry encoding (13 WKB, 14 WKT, 15 GMX).
	 */
	public static boolean isGeomType(int type) {
		return (type >= POINT && type <= GEOMETRYCOLLECTION) || (type >= WKB && type <= GMX);
	}
}
