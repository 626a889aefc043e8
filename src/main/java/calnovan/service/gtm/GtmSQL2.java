/*
 * Packs a two-level directory tree of images into one data file of recompressed JPEG chunks
 * (".gtms") and a SQLite table (".gidb") that maps each "level/row/name" key to a byte offset and
 * length. build opens both targets, then level walks the level directories, indexFolder walks each
 * level's row directories, and indexFiles compresses the matching files of a row. The data
 * channel, connection and both buffers are shared across these calls, so open must run before
 * level. The key index is created only after all rows are inserted.
 */
package calnovan.service.gtm;

import calnovan.utils.ExByteBuffer;
import calnovan.utils.IOUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.sqlite.SQLiteConfig;

public class GtmSQL2
{
  private RandomAccessFile dataFile  = null;
  private FileChannel      dataChannel = null;
  private Connection       connection = null;
  String extension = null;
  private float quality = 0.5f;
  /**
   * Reused for every image and cleared before each compression.
   */
  private ExByteBuffer chunkBuffer    = ExByteBuffer.allocateDirect(1024*8);
  /**
   * Gathers all chunks of one row directory so they reach the channel in a single write.
   */
  private ExByteBuffer imageBuffer    = ExByteBuffer.allocateDirect(1024*1024*16);
  
  public GtmSQL2()
  {
  }
  
  private static void closeQuietly(Statement stmt){ try{stmt.close();}catch(Exception err){} }
  
  public void build(String extension,String sQuality,String srcDir,String tgtFile )
  {
    this.extension = extension;
    // A quality string that does not parse falls back to 0.5.
    try{this.quality = Float.parseFloat(sQuality);}catch(Exception err){this.quality = 0.5f;}
    File srcRoot = new File(srcDir);
    try
    {
      dataFile    = new RandomAccessFile(new File(tgtFile+".gtms"),"rw");
      dataChannel = this.dataFile.getChannel();
      File metaFile = new File(tgtFile+".gidb");
      String indexPath = metaFile.getAbsolutePath();
      // open must come before level, because indexFiles uses the connection it creates.
      this.open(indexPath);
      level(srcRoot);
      this.buildIndex();
    }
    catch(Exception err)
    {
      throw sneakyThrow(err);
    }
    finally
    {
      // Each close has its own try, so one failure does not skip the rest; a field still null from
      // an early failure only raises a caught exception.
      try { dataChannel.close();    }catch(Exception e){}
      try { dataFile.close();       }catch(Exception e){}
      try { connection.close();     }catch(Exception e){}
    }

  }
  /**
   * Each direct subdirectory of srcRoot is a level, and its name becomes the first key segment.
   */
  public void level(File srcRoot)
  {
    ArrayList<File> levels = new ArrayList<File>(15);
    listSubdirectories(srcRoot,levels);
    for(File targetDir:levels)
    {
      indexFolder( targetDir);
    }
  }
  private void indexFolder(File levelDir)
  {
    ArrayList<File> rows = new ArrayList<File>(1024);
    listSubdirectories(levelDir,rows);
    String level = levelDir.getName();
    for(File targetDir:rows)
    {
      indexFiles(level,targetDir);
    }
  }
 
  private void buildIndex() throws Exception
  {
    Statement stmt = null;
    try
    {
      stmt = connection.createStatement();
      stmt.clearWarnings();
      stmt.execute( "create index gtm_idx_idx on gtm_idx('gtm_key' asc);");
      connection.commit();
    }
    catch(Exception e)
    {
      throw new Exception(IOUtil.getStackTrace(e));
    }
    finally
    {
      closeQuietly(stmt);
    }
  }
  /**
   * For level "6", row "24" and file "30.jpg", the key is "6/24/30". Offsets start at the
   * channel's current position, so if it is 1000 and the chunks are 300 and 200 bytes, gtm_fp is
   * 1000 and then 1300.
   */
  private void indexFiles(String level,File rowDir)
  {
    ArrayList<File> fileList = new ArrayList<File>(1024);
    listFiles(rowDir,fileList);
    String keyPrefix = level+"/"+rowDir.getName();
    String fileName ;
    String keyName;
    int pos;
    PreparedStatement stmt = null;
    try
    {
      // With autocommit off, all inserts for the row commit together below.
      connection.setAutoCommit(false);
      stmt = connection.prepareStatement("insert into gtm_idx(gtm_key,gtm_fp,gtm_len)values(?,?,?)");
      long pointer=0L;
      long length;
      long recCount = 0L;
      imageBuffer.clear();
      pointer = dataChannel.position();
      BufferedImage img;
      for(File file:fileList)
      {
        pos = (fileName = file.getName()).indexOf(".");
        keyName  = keyPrefix+"/"+fileName.substring(0,pos);
        chunkBuffer.clear();
        img = ImageIO.read(file);
        JPEGOutputUtil.compressJpegStream(chunkBuffer.asOutputStream(), img, quality);
        // After flip, remaining() is the number of compressed bytes, which is stored as gtm_len.
        chunkBuffer.flip();
        length = chunkBuffer.remaining();
        stmt.clearParameters();
        stmt.setString(1,keyName);
        stmt.setLong(2,pointer);
        stmt.setLong(3,length);
        stmt.execute();
        stmt.clearParameters();
        pointer+=length;
        // The length is read before put, because put drains chunkBuffer.
        imageBuffer.put(chunkBuffer);
        System.out.println(file+"... OK");
        recCount++;
      }
      imageBuffer.flip();
      connection.commit();
      // The row's bytes go out at the position read before the loop, which matches the offsets
      // just stored.
      dataChannel.write(imageBuffer.buffer());
      System.out.println("Complete!.... Count: "+recCount );
    }
    catch(Exception e)
    {
      throw sneakyThrow(new Exception(IOUtil.getStackTrace(e)));
    }
    finally
    {
      closeQuietly(stmt);
    }
  }
  private void listSubdirectories(File folder,ArrayList<File> array)
  {
    try
    {
      // Directory listing errors are printed, and the list keeps whatever was added before the
      // error.
      File[] fs = folder.listFiles(new AllEntriesFilter());
      int count = fs.length;
      File f;
      for(int i=0;i<count;i++)
      {
        if( (f= fs[i]).isDirectory())
        {
          array.add(f);
        }
      }
    }
    catch(Exception e){ System.out.println( IOUtil.getStackTrace(e) ); }
  }
  
  private void listFiles(File folder,ArrayList<File> array)
  {
    try
    {
      // The filter compares against extension, which build sets first.
      File[] fs = folder.listFiles(new GtmSQL2Filter(this));
      int count = fs.length;
      File f;
      for(int i=0;i<count;i++)
      {
        if( (f= fs[i]).isFile())
        {
          array.add(f);
        }
      }
    }
    catch(Exception e){ System.out.println( IOUtil.getStackTrace(e) ); }
  }
  /**
   * The table is dropped and recreated, so each build starts from an empty index.
   */
  private void open(String indexPath) throws Exception
  {
    Class.forName("org.sqlite.JDBC");

    SQLiteConfig config = new SQLiteConfig();
    config.enableLoadExtension(true);
    connection = DriverManager.getConnection("jdbc:sqlite:"+indexPath,config.toProperties());
    Statement stmt = null;
    try
    {
      stmt = connection.createStatement();
      stmt.execute("SELECT load_extension('libspatialite-4.dll')");
      stmt.clearWarnings();
      stmt.execute("drop table if exists gtm_idx");
      stmt.clearWarnings();
      stmt.execute("create table gtm_idx(gtm_key varchar(20) ,  gtm_fp numeric(18), gtm_len numeric(18) );");
    }
    catch(Exception err)
    {
      throw new Exception(IOUtil.getStackTrace(err));
    }
    finally
    {
      closeQuietly(stmt);
    }
  }
  public static void main(String[] args)
  {
    // Expects exactly four arguments: format, quality, source directory and target path without
    // extension.
    if(args.length !=4 ){System.out.println(" GtmSQL format quality <src_path> <tgt_path>"); System.exit(-1); }
    GtmSQL2 sql = new GtmSQL2();
    sql.build(args[0],args[1],args[2],args[3]);
	}
  public static void main_test(String[] args) throws IOException
  {
    BufferedImage img = ImageIO.read(new File("D:/1000.jpg"));
    System.out.println("ORG >> "+new File("D:/1000.jpg").length());
    ImageIO.write(img,"jpg",new File("D:/1000-1.jpg"));
    
    img = ImageIO.read(new File("D:/1000.jpg"));
    JPEGOutputUtil.compressJpegFile(new File("D:/out.jpg"), img,0.5f);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The return type lets callers write "throw sneakyThrow(e)"; the method itself never returns.
    throw (T) thrown;
  }

}
