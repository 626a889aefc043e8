/*
 * Serves update requests. After checking type code 3 and the license, it builds "update target set
 * a=?,b=? [where clause];" with vendor geometry wrappers for WKT and WKB values. It binds the
 * value columns and then the setter columns, executes and commits, and replies with one record
 * "Update Count= n". Any failure triggers a rollback and is rethrown as a ServiceException, and
 * the connection and query are released in finally.
 */
package calnovan.service;

import calnovan.geom.TypeDef;
import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.ReqUpdate;
import calnovan.io.Request;
import calnovan.io.UpdateDB;
import calnovan.io.XColumn;
import calnovan.utils.IOUtil;

import java.sql.Connection;

abstract public class UpdateHandler extends SQLHandler
{
	@Override
	public void perform( Request service, DataOutput io, LogSession log)
	{	    
		if( service == null || service.getType() != 3)
		{
			throw sneakyThrow(new ServiceException("Invalid Request Packet Type!.I'm Update Type"));
		}
		
	    // 0. check license 
		check();
		
	    // 1. get time 
	    long start = System.currentTimeMillis();
	    ReqUpdate rs = (ReqUpdate)service;
		    
	    // 2. create sql text 
	    String sql = null;
	    try
	    {
	    	sql = getSQL( rs);
	    	if( !isNull(log))
	    	{
	    		log.append("SQL= " + sql);
	    	}
	    }
	    catch( Exception e)
	    {
		    throw sneakyThrow(new ServiceException( IOUtil.getStackTrace( e)));
	    }
	    
	    // 3. alloc resource 
	    DBPoolManager pool = DBPoolManager.getManager();
	    String connName = rs.getNodeName();
	    DBConnection dbConn = null;
	    UpdateDB updDB = null;
	    Connection conn = null;
	    try
	    {
	    	dbConn = pool.getConnection( connName);
	    	conn = dbConn.connection();
	    	updDB = new UpdateDB( conn, sql);
	    	updDB.setAutoCommit( false);

	    	// 4. bind parameters 
	        update( updDB, rs);
	        // An explicit commit is needed because auto-commit was turned off; a failure before
	        // this point reaches the rollback in the catch.
	        updDB.commit();

	        // 5. write response 
	    	if( io != null)
	    	{
	    		long parseTime = System.currentTimeMillis() - start;
	    		start = System.currentTimeMillis();
    			String msg = "Update Count= "+updDB.getUpdateCount();
    			io.writeHeader( (byte) 50);
	    		io.setString( 1, msg);
	    		io.writeRecord();
	    		io.writeTailer();
	    		io.flush();
	    		
	    		long writeTime = System.currentTimeMillis() - start;
	    		if( !isNull(log))
	    		{
	    			// The logged size is the message's length in default-charset bytes.
	    			log.setWorkTime( parseTime, writeTime, msg.getBytes().length);
	    		}
	    	}    	
	    }
	    catch( Exception e)
	    {
	    	try
	    	{
	    		// Rollback errors are swallowed so that the original failure is the one reported,
	    		// including when updDB was never created.
	    		updDB.rollback();
	    	}
	    	catch( Exception e1)
	    	{}
	    	throw sneakyThrow(new ServiceException( IOUtil.getStackTrace( e)));
	    }
	    finally 
	    {
	    	pool.freeConnection( dbConn, connName);
	    	clear( updDB);
	    }
	}


	/**
	 * Placeholder numbering follows the order in getSQL: values take 1..numValue and setters
	 * continue from numValue+1. For example, two values and one setter bind at 1, 2 and 3, so
	 * setters must match the placeholders in the where clause.
	 */
	public void update( QueryDB db, ReqUpdate rq)
	{
		XColumn xc = null;
		int type = 0;
		int numValue = rq.getNumValue();
		String value = null;

		for( int i=0; i< numValue; i++)
		{
			xc = rq.getValue(i);
			type = xc.getType();
			value = xc.getValue();
			ensureQuery( db, type, value, i+1);
		}
		
		int numSetter = rq.getNumSetter();
		for( int i=0; i< numSetter; i++)
		{
			xc = rq.getSetter(i);
			type = xc.getType();
			value = xc.getValue();
			ensureQuery( db, type, value, numValue+i+1);
		}		
		
		db.execute();	
	}


	/**
	 * WKT and WKB values have their "?" wrapped by the subclass together with the request CRS, and
	 * every other value becomes "name=?". The where clause passes through the vendor hook.
	 */
	public String getSQL( ReqUpdate ru)
	{
		StringBuilder buffer = new StringBuilder( 8192);

		buffer.append(" update ").append( ru.getTargetName());
		buffer.append(" set ");
		
		boolean first = true;
		for( XColumn xc : ru.getValues())
		{
			if( first)
			{
				first = false;
			}
			else
			{
				buffer.append(",");
			}
			if( xc.getType() == TypeDef.WKT)
			{
				buffer.append( xc.getName());
				buffer.append("=");
				geomFromText( buffer, "?", ru.getCRS()); 
			}
			else if( xc.getType() == TypeDef.WKB)
			{
				buffer.append( xc.getName());
				buffer.append("=");
				geomFromWKB( buffer, "?", ru.getCRS());
			}
			else
			{
				buffer.append(xc.getName()).append("=?");	
			}
		}
		
		if( ru.getClause() != null)
		{
			buffer.append(" where ");
			buffer.append( getVendorClause( ru.getClause()));
		}
		
		buffer.append(";");
		
		return buffer.toString();
	}
	
	abstract protected void geomFromText( StringBuilder buf, String wkt, String crs);
	abstract protected void geomFromWKB( StringBuilder buf, String wkb, String crs);
	abstract protected String getVendorClause( String clause);


	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
