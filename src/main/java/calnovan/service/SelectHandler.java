/*
 * Serves select requests. After the type and license checks it builds "select cols from target
 * [where clause];" through subclass hooks for vendor syntax, then borrows a pooled connection and
 * byte buffer. It binds the setters, executes the query, and streams each row column by column
 * into the output, logging timings. The connection, buffer and query are returned in finally
 * whether or not the request succeeded.
 */
package calnovan.service;

import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.ReqSelect;
import calnovan.io.Request;
import calnovan.io.SelectDB;
import calnovan.io.XColumn;
import calnovan.utils.ExBufferManager;
import calnovan.utils.ExByteBuffer;
import calnovan.utils.IOUtil;

import java.sql.Connection;
import java.util.ArrayList;

abstract public class SelectHandler extends SQLHandler
{
	@Override
	public void perform( Request service, DataOutput io, LogSession log)
	{
		String sql = null;
		long totalParseTime = 0;
		long totalWriteTime = 0;
				
		// Type code 2 marks a select request; null or any other code is rejected before the
		// license check.
		if( service == null || service.getType() != 2)
		{
			throw sneakyThrow(new ServiceException("Invalid Request Packet Type!.I'm Select Type"));
		}
		
	    // 0. check license 
		check();
		
	    // 1. get time 
	    long start = System.currentTimeMillis();
	    ReqSelect rs = (ReqSelect)service;
	    // Only a lone "*" column is rejected; a "*" listed among other columns passes this check.
	    if( rs.getNumColumn() == 1 && rs.getColumn(0).getName().equalsIgnoreCase("*"))
	    {
			throw sneakyThrow(new ServiceException("Wildcard(*) Not Support. "));
	    }
	    
	    // 2. create sql text 
	    try
	    {
	    	rs.getColumn(0).getName();
	    	StringBuilder buf = new StringBuilder( 4096);
	    	buf.append("select ");
	    	ArrayList<XColumn> columns = rs.getColumns();
	    	int size = columns.size();
	    	for( int i=0; i< size; i++)
	    	{
	    		if( i > 0)
	    		{
	    			buf.append(",");
	    		}
	    		// Column names and the where clause go through the subclass hooks, while the
	    		// target name is appended exactly as given.
	    		buf.append( getVendorColumn( columns.get(i).getName()));
	    	}
	    	buf.append(" from ").append( rs.getTargetName());
	    	if( rs.getClause() != null)
	    	{
	    		buf.append(" where ");
	    		buf.append( getVendorClause( rs.getClause()));
	    	}
	    	buf.append(";");
	    	sql = buf.toString();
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
	    ExByteBuffer buf = null;
	    SelectDB selDB = null;
	    Connection conn = null;
	    try
	    {
	    	dbConn = pool.getConnection( connName);
	    	conn = dbConn.connection();
	    	buf = ExBufferManager.getManager().getByteBuffer();
	    	selDB = new SelectDB( conn, sql);
	        selDB.setAutoCommit(false);
	        // Auto-commit is off while rows are fetched 1000 at a time, and it is restored in
	        // finally.
	        selDB.getStatement().setFetchSize(FETCH_SIZE);
	    	
	        // 4. bind parameters 
	        bindParameters( selDB, rs);
	        
	        // 5. write response 
	    	if( io != null)
	    	{
	    		// Parse time covers SQL building, connection, binding and execution, and write
	    		// time covers row streaming; both are measured only when io is non-null.
	    		totalParseTime = System.currentTimeMillis() - start;
	    		start = System.currentTimeMillis();
    			io.writeHeader( (byte) 50);
    			long writeBytes = writeRows( rs, io, selDB, buf);
    			totalWriteTime = System.currentTimeMillis() - start;
    			if( !isNull(log))
    			{
    				log.setWorkTime( totalParseTime, totalWriteTime, writeBytes);
    			}
	    	}	    	
	    }
	    catch( Exception e)
	    {
	    	throw sneakyThrow(new ServiceException( IOUtil.getStackTrace( e)));
	    }
	    finally
	    {
	    	try
	    	{
	    		// Auto-commit is restored before the pooled connection is freed. Errors here are
	    		// ignored so that freeing the connection and buffer still runs.
	    		conn.setAutoCommit( true);
	    	} 
	    	catch( Exception e1)
	    	{}	    	
	    	
	    	pool.freeConnection( dbConn, connName);
	    	ExBufferManager.getManager().putByteBuffer( buf);
	    	clear( selDB);
	    }
	}


	protected abstract void writeColumnInfo( DataOutput dataOutput, SelectDB selDB, int column);


	/**
	 * For each row, request column i is written from result column i+1 using the type the request
	 * declares for it, and each record's byte count is summed. The trailer is then written, and
	 * the flush result is added to the total.
	 */
	private static long writeRows( ReqSelect rs, DataOutput dataOutput, SelectDB selDB, ExByteBuffer buffer)
	{
		long writeBytes = 0;
		dataOutput.writeHeader( (byte) 50);
		
		XColumn xc = null;
		int type = 0;
		int numColumn = rs.getNumColumn();
		
		while( selDB.next()) 
		{
			for( int i=0; i< numColumn; i++)
			{
				xc = rs.getColumn(i);
				type = xc.getType();
				buffer.clear();
				writeResult( i+1, type, dataOutput.getGMXScale(), dataOutput, buffer, selDB);
			}
			writeBytes += dataOutput.writeRecord();
		}
		
		dataOutput.writeTailer();
		
		return writeBytes + dataOutput.flush();
	}


	/**
	 * Setters bind to parameters 1..n in request order, then the statement executes so that
	 * selDB.next() has rows to read.
	 */
	private static void bindParameters( QueryDB qDB, ReqSelect rs)
	{
		XColumn xc = null;
		int type = 0;
		int numSetter = rs.getNumSetter();
		String value = null;

		for( int i=0; i< numSetter; i++)
		{
			xc = rs.getSetter(i);
			type = xc.getType();
			value = xc.getValue();
			ensureQuery( qDB, type, value, i+1);
		}	
		
		qDB.execute();
	}


	abstract protected String getVendorColumn( String columnName);
	abstract protected String getVendorClause( String clause);
	abstract protected String getLayerInfoSQL( ReqSelect rs);


	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
