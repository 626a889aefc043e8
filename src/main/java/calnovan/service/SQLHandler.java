/*
 * Base for SQL-backed handlers. The constructor reads a bundled license resource, decrypts one of
 * its lines into product, client name, expiry date and license type, and validates them with
 * check(). Subclasses call check() again before serving each request. Shared static helpers bind
 * request string values to typed query parameters, copy result columns into the output by type
 * code, and map JDBC type codes to those same codes.
 */
package calnovan.service;

import calnovan.geom.TypeDef;
import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.SelectDB;
import calnovan.utils.Base64Util;
import calnovan.utils.DateUtil;
import calnovan.utils.ExByteBuffer;
import calnovan.utils.Hex;
import calnovan.utils.IOUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.sql.Types;
import java.util.ArrayList;

abstract public class SQLHandler implements ServiceHandler
{
	protected final int FETCH_SIZE = 1000;

	/**
	 * Filled once in the constructor from this host's interfaces; check() compares the license
	 * product prefix against it.
	 */
	private ArrayList macAddresses = null;
	private String product = null;
	private String clientName =  null;
	private String expiryDate = null;
	private String licenseType = null;

	public SQLHandler()
	{
		// This read happens outside the try, so a missing resource fails with its own message
		// rather than the generic invalid-license one.
		String[] lines = readLicenseLines();
		try
		{
			macAddresses = LicenseCrypto.getMacAddresses();
			// The first 14 characters of the license line are the cipher key and the rest is the
			// encrypted payload. A null or short line, or a payload with fewer than four
			// colon-separated fields, throws and is reported as invalid license information.
			String keyStr = lines[1].substring( 0, 14);
			LicenseCrypto dezip = new LicenseCrypto(keyStr);
			String plain = dezip.decrypt( lines[1].substring( 14));
			String[] split = plain.split(":");
			product =  split[0];
			clientName = split[1];
			expiryDate = split[2];
			licenseType = split[3];
		}
		catch( Exception e)
		{
			// sneakyThrow lets a checked Exception leave the constructor without a throws clause.
			throw sneakyThrow(new Exception("Invalid license Information."));
		}
		
		check();
	}
	
	
	
	/**
	 * check License
	 */
	public void check()
	{
		// The checks run in order: all fields are present, the product ends in "gsvr", the product
		// prefix matches a local address, and the expiry is still ahead. The first failure throws
		// a ServiceException.
		if(product==null || clientName==null || expiryDate==null || licenseType==null)
		{
			throw sneakyThrow(new ServiceException("Invalid license information."));
		}
		else 
		{
			if(!product.substring( product.length()-4).equals("gsvr"))
			{
			    System.out.println(">>>>>> Invalid license information.[product].");
				throw sneakyThrow(new ServiceException("Invalid license information.[product]"));
			}
			else
			{
				// The first 12 product characters must equal one of the 12-digit strings from
				// getMacAddresses; the fixed literal is accepted on any host.
				String macKey=product.substring( 0,12);
				if(!macKey.equals("123456789012") && !macAddresses.contains(macKey))
				{
				    System.out.println(">>>>>>  Invalid license mac-address information.");
					throw sneakyThrow(new ServiceException("Invalid license information.[mac-address]"));
				}
				else
				{
					long current = System.currentTimeMillis();	
					// The expiry string is padded with "010101" for the comparison and with
					// "000000" for the message. The license counts as expired once that instant is
					// at or before the current time.
					if( DateUtil.toTimeMillisSec(expiryDate+"010101") <= current)
					{
						String formatDate = DateUtil.formatDate(expiryDate+"000000");
						throw sneakyThrow(new ServiceException("Expired Lincese. ExpiredDate=>"+formatDate));
					}
				}
			}	
		}
	}

		
	
	/**
	 * Skips the first line of the classpath resource "calnovan.lic" and returns the second and
	 * third lines. Any failure is rethrown with one fixed message, and the reader is closed in
	 * finally whether or not reading succeeded.
	 */
	private String[] readLicenseLines()
		{	
			BufferedReader licenseFile=null;
			try
			{
				licenseFile = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResource("calnovan.lic").openStream()));
				licenseFile.readLine();
				String sLine = licenseFile.readLine();
				String license = licenseFile.readLine();
				return new String[] { sLine, license };
			}
			catch(Exception e)
			{
				System.out.println(">>>>>>  Can not find license.jar.");
				throw sneakyThrow(new Exception("Can not find license.jar."));
			}
			finally
			{
				IOUtil.close(licenseFile);		
			}
		}
		
		
	/**
	 * Any argument other than "COMPRESS" (case-insensitive) gets the default code; a null argument
	 * throws NullPointerException.
	 */
	protected static byte getZipType( String arg)
	{
		if( arg.equalsIgnoreCase("COMPRESS"))
			return 21;
		
		return 20;
	}
	
	
	/**
	 * Builds a closed WKT ring from two corners, starting and ending at (x1, y2). For example,
	 * (0,0,2,1) gives "Polygon((0.0 1.0,2.0 1.0,2.0 0.0,0.0 0.0,0.0 1.0))".
	 */
	protected static String bound2Polygon( double x1, double y1, double x2, double y2)
	{
		StringBuilder buf = new StringBuilder(256);
		buf.append("Polygon((");
		buf.append(x1).append(" ").append( y2).append(",");

		buf.append(x2).append(" ").append( y2).append(",");

		buf.append(x2).append(" ").append( y1).append(",");

		buf.append(x1).append(" ").append( y1).append(",");

		buf.append(x1).append(" ").append( y2);
		buf.append("))");
		
		return buf.toString();	
	}

	
	/**
	 * Parses the string value into the parameter type named by the code and binds it at the
	 * 1-based index. HEX and BYTES arrive as hex text, WKB as base64, and WKT as plain text. A
	 * malformed number throws NumberFormatException, and an unknown code binds nothing.
	 */
	protected static void ensureQuery( QueryDB db, int type, String value, int index)
	{
		switch( type)
		{
    		case TypeDef.STRING:
    			db.setString( index, value);
    			break;
    			
    		case TypeDef.BYTE:
    			db.setByte( index, Byte.parseByte( value));
    			break;
    			
    		case TypeDef.SHORT:
    			db.setShort( index, Short.parseShort( value));
    			break;
    			
    		case TypeDef.INT:
    			db.setInt( index, Integer.parseInt( value));
    			break;    			
    			
    		case TypeDef.LONG:
    			db.setLong( index, Long.parseLong( value));
    			break;
    			
    		case TypeDef.FLOAT:
    			db.setFloat( index, Float.parseFloat( value));
    			break;  
    			
    		case TypeDef.DOUBLE:
    			db.setDouble( index, Double.parseDouble( value));
    			break;
    			
    		case TypeDef.WKT:
    			db.setString( index, value);
    			break;

    		case TypeDef.HEX:
    			db.setBytes( index, Hex.hexToBytes( value));			
    			break;    			

    		case TypeDef.BYTES:
    			db.setBytes( index, Hex.hexToBytes( value));			
    			break;
    			
    		// sent as base64
    		case TypeDef.WKB:
    			db.setBytes( index, Base64Util.base64Decode(value));			
    			break; 
		}			
	}
	
	
	/**
	 * Copies the 1-based column of the current row into the same output column. GMX reads WKB and
	 * converts it using gmxScale and the scratch buffer, which is cleared and set to big-endian
	 * first. Unknown codes write nothing.
	 */
	protected static void writeResult( int column, int type, int gmxScale, DataOutput dataOutput, ExByteBuffer buffer, SelectDB db)
	{
		buffer.clear();
		buffer.order( ByteOrder.BIG_ENDIAN);
		switch( type)
		{
		    case TypeDef.BYTE:
		    	dataOutput.setByte( column, db.getByte( column));
		    	break;
		    	
		    case TypeDef.SHORT:
		    	dataOutput.setShort( column, db.getShort( column));	    	
		    	break;
		    	
		    case TypeDef.INT:
				dataOutput.setInt( column, db.getInt( column));
		    	break;				
		    	
		    case TypeDef.LONG:
		    	dataOutput.setLong( column, db.getLong( column));
		    	break;

		    case TypeDef.FLOAT:
				dataOutput.setFloat( column, db.getFloat( column));
		    	break;				
		    	
		    case TypeDef.DOUBLE:
		    	dataOutput.setDouble( column, db.getDouble( column));
		    	break;
		    	
		    case TypeDef.STRING:
				dataOutput.setString( column, db.getString( column));
		    	break;				
		    	
			case TypeDef.WKB:
				dataOutput.setWKB( column, db.getWKB( column));
		    	break;				
		    	
		    case TypeDef.GMX:
				dataOutput.setGMXFromWKB( column, db.getWKB( column), gmxScale, buffer);
		    	break;
		    	
		    case TypeDef.BYTES:
		    	dataOutput.setBytes( column, db.getBytes( column));
		    	break;

			case TypeDef.HEX:
				dataOutput.setBytes( column, db.getBytes( column));
		    	break;				
		}		
	}

	
	/**
	 * NUMERIC and DECIMAL become LONG when the scale is 0 and DOUBLE otherwise, so NUMERIC(10,2)
	 * gives DOUBLE. Any unlisted JDBC code falls back to STRING.
	 */
	protected int getDataType( int jdbcType, int scale)
	{
		int type;
	    switch (jdbcType)
	    {
			case Types.CLOB:
			case Types.BINARY:		
			case Types.LONGVARBINARY:		
			case Types.VARBINARY:
			{
			    type = TypeDef.BYTES;
			    break;
			}
			
			case Types.NCLOB:
			case Types.VARCHAR:
			case Types.CHAR:
			{
			    type = TypeDef.STRING;
			    break;
			}
			
			case Types.BIGINT:
			{
			    type = TypeDef.LONG;
			    break;
			}
			
			case Types.NUMERIC:
			case Types.DECIMAL:
			{
			    if(scale==0)
			    {
					type = TypeDef.LONG;
			    }
				else
				{
					
					type = TypeDef.DOUBLE;
				}
			    break;
			}
	
			case Types.TINYINT:
			{
			    type = TypeDef.BYTE;
			    break;
			}
			
			case Types.SMALLINT:
			{
			    type = TypeDef.SHORT;
			    break;
			}
			
			case Types.INTEGER:
			{
			    type = TypeDef.INT;
			    break;
			}
			
			case Types.REAL:
			{
			    type = TypeDef.FLOAT;
			    break;
			}
			
			case Types.DOUBLE:
			case Types.FLOAT:
			{
			    type = TypeDef.DOUBLE;
			    break;
			}
			
			// vendor-specific geometry type codes
			case 13:
			case 15:
			{
			    type = TypeDef.WKB;
			    break;
			}
			
			default:
			{
			   type = TypeDef.STRING;
			   break;
			}
		}
			
		return type;
	}
	
	
	protected boolean isNull( LogSession log)
	{
		return log == null;
	}


	/**
	 * Accepts null so finally blocks can call it even when the query object was never created.
	 */
	protected void clear( QueryDB db)
	{
    	if( db != null)
    	{
    		db.cleanUp();
    	}	  
	}


	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
