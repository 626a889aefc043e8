package calnovan.service;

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

	private ArrayList macAddresses = null;
	private String product = null;
	private String clientName =  null;
	private String expiryDate = null;
	private String licenseType = null;

	public SQLHandler()
	{
		String[] lines = readLicenseLines();
		try
		{
			macAddresses = LicenseCrypto.getMacAddresses();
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
			throw sneakyThrow(new Exception("Invalid license Information."));
		}
		
		check();
	}
	
	
	
	/**
	 * check License
	 */
	public void check()
	{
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
				String macKey=product.substring( 0,12);
				if(!macKey.equals("123456789012") && !macAddresses.contains(macKey))
				{
				    System.out.println(">>>>>>  Invalid license mac-address information.");
					throw sneakyThrow(new ServiceException("Invalid license information.[mac-address]"));
				}
				else
				{
					long current = System.currentTimeMillis();	
					if( DateUtil.toTimeMillisSec(expiryDate+"010101") <= current)
					{
						String formatDate = DateUtil.formatDate(expiryDate+"000000");
						throw sneakyThrow(new ServiceException("Expired Lincese. ExpiredDate=>"+formatDate));
					}
				}
			}	
		}
	}

		
	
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
		
		
	protected static byte getZipType( String arg)
	{
		if( arg.equalsIgnoreCase("COMPRESS"))
			return 21;
		
		return 20;
	}
	
	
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

	
	protected static void ensureQuery( QueryDB db, int type, String value, int index)
	{
		switch( type)
		{
    		case 27:
    			db.setString( index, value);
    			break;
    			
    		case 21:
    			db.setByte( index, Byte.parseByte( value));
    			break;
    			
    		case 22:
    			db.setShort( index, Short.parseShort( value));
    			break;
    			
    		case 23:
    			db.setInt( index, Integer.parseInt( value));
    			break;    			
    			
    		case 24:
    			db.setLong( index, Long.parseLong( value));
    			break;
    			
    		case 25:
    			db.setFloat( index, Float.parseFloat( value));
    			break;  
    			
    		case 26:
    			db.setDouble( index, Double.parseDouble( value));
    			break;
    			
    		// WKT geometry
    		case 14:
    			db.setString( index, value);
    			break;

    		case 40:
    			db.setBytes( index, Hex.hexToBytes( value));			
    			break;    			

    		case 28:
    			db.setBytes( index, Hex.hexToBytes( value));			
    			break;
    			
    		// WKB geometry, sent as base64
    		case 13:
    			db.setBytes( index, Base64Util.base64Decode(value));			
    			break; 
		}			
	}
	
	
	protected static void writeResult( int column, int type, int gmxScale, DataOutput dataOutput, ExByteBuffer buffer, SelectDB db)
	{
		buffer.clear();
		buffer.order( ByteOrder.BIG_ENDIAN);
		switch( type)
		{
		    case 21:
		    	dataOutput.setByte( column, db.getByte( column));
		    	break;
		    	
		    case 22:
		    	dataOutput.setShort( column, db.getShort( column));	    	
		    	break;
		    	
		    case 23:
				dataOutput.setInt( column, db.getInt( column));
		    	break;				
		    	
		    case 24:
		    	dataOutput.setLong( column, db.getLong( column));
		    	break;

		    case 25:
				dataOutput.setFloat( column, db.getFloat( column));
		    	break;				
		    	
		    case 26:
		    	dataOutput.setDouble( column, db.getDouble( column));
		    	break;
		    	
		    case 27:
				dataOutput.setString( column, db.getString( column));
		    	break;				
		    	
			case 13:
				dataOutput.setWKB( column, db.getWKB( column));
		    	break;				
		    	
		    case 15:
				dataOutput.setGMXFromWKB( column, db.getWKB( column), gmxScale, buffer);
		    	break;
		    	
		    case 28:
		    	dataOutput.setBytes( column, db.getBytes( column));
		    	break;

			case 40:
				dataOutput.setBytes( column, db.getBytes( column));
		    	break;				
		}		
	}

	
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
			    type = 28;
			    break;
			}
			
			case Types.NCLOB:
			case Types.VARCHAR:
			case Types.CHAR:
			{
			    type = 27;
			    break;
			}
			
			case Types.BIGINT:
			{
			    type = 24;
			    break;
			}
			
			case Types.NUMERIC:
			case Types.DECIMAL:
			{
			    if(scale==0)
			    {
					type = 24;
			    }
				else
				{
					
					type = 26;
				}
			    break;
			}
	
			case Types.TINYINT:
			{
			    type = 21;
			    break;
			}
			
			case Types.SMALLINT:
			{
			    type = 22;
			    break;
			}
			
			case Types.INTEGER:
			{
			    type = 23;
			    break;
			}
			
			case Types.REAL:
			{
			    type = 25;
			    break;
			}
			
			case Types.DOUBLE:
			case Types.FLOAT:
			{
			    type = 26;
			    break;
			}
			
			// vendor-specific geometry type codes
			case 13:
			case 15:
			{
			    type = 13;
			    break;
			}
			
			default:
			{
			   type = 27;
			   break;
			}
		}
			
		return type;
	}
	
	
	protected boolean isNull( LogSession log)
	{
		return log == null;
	}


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
