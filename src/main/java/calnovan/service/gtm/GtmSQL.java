/*
 * Packs a three-level folder tree of tile images into one data file like GtmFile, but records each
 * image's offset and length in a SQLite table instead of a text index. build opens tgt.gtms, then
 * opens tgt.gidb with extension loading, loads SpatiaLite and recreates gtm_idx. Next, level walks
 * the level folders, processDirectory walks their row folders, and writeImages appends each image
 * in a row. Each row's inserts commit together after its last image, and a failure while writing a
 * row ends build.
 */
package calnovan.service.gtm;

import calnovan.utils.IOUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.sqlite.SQLiteConfig;

public class GtmSQL {
    private RandomAccessFile dataFile = null;
    private Connection connection = null;
    /**
     * Set by build before listImages passes this instance to GtmSQLFilter.
     */
    String format =  null;
    private static void closeQuietly(Statement t){
        try{t.close();}catch(Exception ex){}
    }
	public void build(String format,String srcPath, String tgtPath) {
		this.format = format;
		File src = new File(srcPath);
        try {
        	// Opened in rw mode, so writing starts at offset 0 of any existing file.
        	dataFile = new RandomAccessFile(new File(tgtPath+".gtms"),"rw");
            String indexPath = new File(tgtPath+".gidb").getAbsolutePath();                     
            Class.forName("org.sqlite.JDBC");
            SQLiteConfig config = new SQLiteConfig();
            config.enableLoadExtension(true);
            connection = DriverManager.getConnection("jdbc:sqlite:"+indexPath,config.toProperties());
            Statement stmt = null;
            try{
                stmt = connection.createStatement();
                stmt.execute("SELECT load_extension('libspatialite-2.dll')");
                stmt.clearWarnings();
                // Dropping the table first keeps keys from an earlier run on the same target from
                // clashing with the primary key.
                stmt.execute("drop table if exists gtm_idx");
                stmt.clearWarnings();
                
                String initSql = 
                        "create table gtm_idx(" +
                        "gtm_key varchar(20) primary key ,  " +
                        "gtm_fp numeric(18), " +
                        "gtm_len numeric(18) " +
                        ");";    
                
                stmt.execute(initSql);
            }catch(Exception ex){
                throw new Exception(IOUtil.getStackTrace(ex));
            }finally{
                closeQuietly(stmt);
            }
            level(src);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			try{dataFile.close();}catch(Exception ex){}
			try{connection.close();}catch(Exception ex){}
		}
	}
	
	public void level(File file) {
		
		ArrayList levels = new ArrayList(15);

		listSubdirs(file, levels);

		for (Iterator i = levels.iterator(); i.hasNext();) {
			processDirectory((File) i.next());
		}
	}
	
	private void processDirectory(File folder) {

		ArrayList rows = new ArrayList(1024);
		listSubdirs(folder, rows);
		String level = folder.getName();
		for (Iterator i = rows.iterator(); i.hasNext();) {
			 writeImages(level,(File) i.next());
		}
	}

	// failures propagate unchecked up to build(), which rethrows them
	@SneakyThrows
	private void writeImages(String level, File row){
		ArrayList cols = new ArrayList(1024);
		listImages(row, cols);
		String tempkey = level + "/" + row.getName();
        PreparedStatement ps = null;
		try{
	    // Auto-commit is off on the shared connection, so this row's inserts stay pending until
	    // the commit below, and every later row runs the same way.
	    connection.setAutoCommit(false);
		ps = connection.prepareStatement("insert into gtm_idx(gtm_key,gtm_fp,gtm_len)values(?,?,?)");
	    long count = 0;
				
		for (Iterator i = cols.iterator(); i.hasNext();) {
			File img = (File) i.next();
			// For 7.jpg the key is level/row/7 and fmt is jpg; a name without a dot throws here,
			// and the row is never committed.
			int pos = img.getName().indexOf(".");
			String imgkey = tempkey + "/" +img.getName().substring(0,pos);
			String fmt = img.getName().substring(img.getName().indexOf(".")+1);
			
			BufferedImage bufferedImage = ImageIO.read(img);
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, fmt, bo);
			// Read before the write below, so the stored offset is where this image's bytes begin;
			// the index row is inserted before those bytes are written.
			long pointer = dataFile.getFilePointer();
			long length = bo.size();
            ps.clearParameters();
            ps.setString(1, imgkey);
            ps.setLong(2, pointer);
            ps.setLong(3, length);
            // A key already in gtm_idx breaks the primary key and aborts the row; 7.jpg and 7.png
            // in one row both give level/row/7.
            ps.execute();
            ps.clearParameters();
			dataFile.write(bo.toByteArray());
			System.out.println(img+"... OK");
			count++;
		}
        connection.commit();
		System.out.println("Complete!.... Count: " + count);}catch(Exception ex){
            // The stack trace becomes the message of a new checked exception, so the original
            // cause object is not kept.
            throw new Exception(IOUtil.getStackTrace(ex));		    
		}finally{
		    closeQuietly(ps);
		}
	}

	private void listSubdirs(File folder, ArrayList array) {
		try {
			File sourceFiles[] = folder.listFiles(new AllEntriesFilter());
			// listFiles returns null for a folder it cannot list, and the resulting exception is
			// printed before anything is added.
			for (int i = 0, len = sourceFiles.length; i < len; i++) {
				File f = sourceFiles[i];
				if (f.isDirectory()) {
					array.add(f);
				}
			}
		} catch (Exception ex) {
			System.out.println(IOUtil.getStackTrace(ex));
			return;
		}
	}

	private void listImages(File folder, ArrayList array) {
		try {
			File sourceFiles[] = folder.listFiles(new GtmSQLFilter(this));
			for (int i = 0, len = sourceFiles.length; i < len; i++) {
				File f = sourceFiles[i];
				if (f.isFile()) {
					array.add(f);
				}
			}
		} catch (Exception ex) {
			System.out.println(IOUtil.getStackTrace(ex));
			return;
		}
	}

	public static void main(String[] args) {

		if (args.length != 3) {
			System.out.println(" GtmSQL format <src_path> <tgt_path>");
			System.exit(-1);
		}

		GtmSQL gtm = new GtmSQL();
		gtm.build(args[0],args[1], args[2]);
		
        
	}
}
