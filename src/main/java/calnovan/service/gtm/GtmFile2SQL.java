/*
 * Loads a text index of key:offset:length lines, in the format GtmFile writes, into a SQLite
 * table. build opens path.gidb with extension loading enabled, loads the SpatiaLite library,
 * recreates gtm_idx, then inserts one row per line of path.gidx.
 */
package calnovan.service.gtm;

import calnovan.utils.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

public class GtmFile2SQL {
    private Connection connection = null;
    private BufferedReader reader = null;
    private static void closeQuietly(Statement t){
        try{t.close();}catch(Exception ex){}
    }
	public void build(String path) {
        PreparedStatement ps = null;
        try {
            String tgtPath = path+".gidb";
            String initSql = 
                    "create table gtm_idx(" +
                    "gtm_key varchar(20) primary key ,  " +
                    "gtm_fp numeric(18), " +
                    "gtm_len numeric(18) " +
                    ");";           
            Class.forName("org.sqlite.JDBC");
            SQLiteConfig config = new SQLiteConfig();
            config.enableLoadExtension(true);
            connection = DriverManager.getConnection("jdbc:sqlite:"+tgtPath,config.toProperties());
            Statement stmt = null;
            try{
                stmt = connection.createStatement();
                // This load shares a try with the table setup, so if the library cannot be loaded
                // the table is never created and build stops.
                stmt.execute("SELECT load_extension('libspatialite-2.dll')");
                stmt.clearWarnings();
                // Dropping the table first makes each run start from an empty table.
                stmt.execute("drop table if exists gtm_idx");
                stmt.clearWarnings();
                stmt.execute(initSql);
            }catch(Exception ex){
                throw new Exception(IOUtil.getStackTrace(ex));
            }finally{
                closeQuietly(stmt);
            }
            
            reader = new BufferedReader(new FileReader(new File(path+".gidx")));
            String line;
            
            ps = connection.prepareStatement("insert into gtm_idx(gtm_key,gtm_fp,gtm_len)values(?,?,?)");
            long count = 0;
            // No transaction is begun, so each insert commits on its own. A malformed line or a
            // repeated key, which breaks the primary key, stops the loop but keeps the rows
            // already inserted.
            while((line = reader.readLine()) != null){
                String[] fields = line.split(":");
                String key = fields[0];
                long pointer = Long.parseLong(fields[1]);
                long length = Long.parseLong(fields[2]);
                ps.clearParameters();
                ps.setString(1, key);
                ps.setLong(2, pointer);
                ps.setLong(3, length);
                ps.execute();
                ps.clearParameters();
                System.out.println(line+"... OK");
                count++;
            }

            System.out.println("Complete!.... Count: " + count);
            
        } catch (Exception e) {
            // Errors are printed, not rethrown, so main exits normally even when the load failed.
            e.printStackTrace();
        }finally{
            closeQuietly(ps);
            // reader and connection stay null if setup failed early, and the swallowed exception
            // lets the remaining closes run.
            try{reader.close();}catch(Exception ex){}
            try{connection.close();}catch(Exception ex){}
        }
	}

	public static void main(String[] args) {

		if (args.length != 1) {
			System.out.println(" GtmFile2SQL <gidx_path>");
			System.exit(-1);
		}

		GtmFile2SQL gtm = new GtmFile2SQL();
		gtm.build(args[0]);
		
        
	}
}
