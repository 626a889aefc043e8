/*
 * Holds one table column's name, type code, size and scale, and renders it either as a SQL column
 * definition for CREATE TABLE or as a readable summary. The constructor lowercases the name; sql()
 * quotes it and maps the TypeDef codes to NUMERIC or VARCHAR.
 */
package calnovan.service;

import calnovan.geom.TypeDef;

/**
 * tipo definicion de la columna de una tabla de la
 * base de datos.
 *
 *
 */
public class ColumnDef {
	private String name = "";
	private int    type = -1;
	private int    size;
    private int    scale;

	// constructor
	public ColumnDef(String name,int type, int size, int scale){
		// A null name throws NullPointerException here.
		this.name  = name.toLowerCase();
		this.type  = type;
		this.size  = size;
        this.scale = scale;
	}

	/**
	 * devuelve una cadena SQL con la definicion de la columna
	 * para agrear en un comando CREATE TABLE
	 */
	public String sql(){

		StringBuilder sb = new StringBuilder(50);

		sb.append(" \"").append(this.name.toLowerCase()).append("\" ");

		// A type code outside these cases adds no type, leaving only the quoted name.
		switch (type){
        // tipos numericos
        case TypeDef.BYTE:
        case TypeDef.SHORT:
        case TypeDef.INT:
        case TypeDef.LONG:
        case TypeDef.FLOAT:
        case TypeDef.DOUBLE:
			sb.append(" NUMERIC(");
            // Negative scale ignores size and uses NUMERIC(26,6); scale 0 gives NUMERIC(size);
            // size 10 with scale 2 gives NUMERIC(10,2) default 0.0.
            if(scale<0)
                sb.append("26,6) default 0");
            else if(scale==0)
                sb.append(size).append(") default 0");
            else if(scale>0){
              sb.append(size).append(",").append(scale);
              sb.append(") default 0.0");
            }
			break;
        // tipo cadena
        case TypeDef.STRING:
			sb.append("VARCHAR(").append(size).append(") default null ");
			break;
		}

		return sb.toString();

	}

	public String getName(){
		return this.name;
	}
	public int getType(){
		return this.type;
	}
	public int getSize(){
		return this.size;
	}
    public int getScale(){
		return this.scale;
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(name);
		sb.append(" ,type=").append(TypeDef.asString(type));
		String sc = String.valueOf(size);
        // Negative scale shows size alone; otherwise size 10, scale 2 shows "(10,2)".
        if(scale >= 0)
            sc = new StringBuilder("(").append(sc).append(",").
                append(scale).append(")").toString();
		sb.append(" ,size=").append(sc);
		return sb.toString();
	}

}
