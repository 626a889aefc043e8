/*
 * Serves stored byte records by key. open loads "modelID.gidx" text lines into an in-memory BTree
 * and opens "modelID.gtms" read-only. get looks up a key, takes offset and length from its value,
 * and reads that range into the caller's buffer. open must come before get, and get is
 * synchronized so concurrent callers run one at a time.
 */
package calnovan.service.gtm;

import calnovan.utils.ExByteBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class GtmService
{
  private FileChannel dataChannel = null;
  private BTree index = null;
	public GtmService()
	{
	  index= new BTree();
  }
  public void open(String modelID)throws IOException
  {
    System.out.print("Starting Build GTMIndex...");
    long count = loadIndex(new File(modelID+".gidx"),index);
    System.out.println(" Complete!. Size: "+ count );
    this.dataChannel = new RandomAccessFile(new File(modelID+".gtms"),"r").getChannel();
  }
  /**
   * Reads the data stored under resourcePath into buffer.
   * @param resourcePath
   * @param buffer
   */
  public synchronized void get(String resourcePath,ExByteBuffer buffer)
  {
    try
    {
      // Before open, get returns without touching the buffer.
      if(this.index ==null ||   dataChannel == null ){return; }
      String entry;
      if( (entry = this.index.get(resourcePath)) ==null)
      {
        throw new IOException("GtmSerive data not found!. "+resourcePath);
      }
      // A value "1000:300" gives offset 1000 and length 300.
      int pos    = entry.indexOf(":");
      long offset   = Long.parseLong(entry.substring(0,pos));
      int length   = Integer.parseInt(entry.substring(pos+1));
      buffer.clear();
      buffer.expand(length);
      buffer.clear();
      // The limit caps the read at the record's length, and the positional read leaves the
      // channel's position unchanged; the caller must flip the buffer before reading it.
      buffer.limit(length);
      this.dataChannel.read(buffer.buffer(),offset);
    }
    catch(IOException err)
    {
      throw sneakyThrow(err);
    }
  }
  
  
  private static long loadIndex(File resourceFile,BTree index )throws IOException
  { 
    BufferedReader reader = null;
    String line;
    String key;
    String value;
    int pos;
    long count = 0L;
	  try
	  {
	    reader = new BufferedReader(new FileReader(resourceFile) );
      while ((line = reader.readLine()) != null)
      {
          // Splits at the first colon, so "6/24/30:1000:300" stores key "6/24/30" with value
          // "1000:300"; a line with no colon makes substring throw.
          pos = line.indexOf(":");
          key = line.substring(0,pos);
          value = line.substring(pos+1);
          index.put(key,value);
          count++;
      }
	  }
	  finally
	  {
	    // If the FileReader could not be opened, reader is null and the resulting exception is
	    // caught here.
	    try{reader.close(); }catch(Exception err){}
	  }
	  return count;
  }
	public void close()
	{
	  try
		{
	    // Calling close before open does nothing.
	    if(this.dataChannel == null )return ;
	    this.dataChannel.close();
		}
		catch(Exception err){}
	   
	}
	public static void main(String[] args)
	{
	  String path = "file://SDCARD/mapmaker/gtm/42110";
	  
	  System.out.println(">>> "+path.substring(path.lastIndexOf("/")+1));

    // Builds a key from the last three path segments: keyTail becomes "/42110", then "/gtm/42110",
    // and key becomes "mapmaker/gtm/42110".
    int idx = path.lastIndexOf("/");
    String keyTail= path.substring(idx);
    
    String dir = path.substring(0,idx);
    System.out.println(dir);
    idx = dir.lastIndexOf("/");
    keyTail = dir.substring(idx)+keyTail;
    dir = dir.substring(0,idx);
    System.out.println(dir);
    idx = dir.lastIndexOf("/");
    String key = dir.substring(idx+1)+keyTail;
    dir = dir.substring(0,idx);
    // The extension, if the path has one, is not part of the key.
    if(key.indexOf(".") >= 0) key = key.substring(0,key.indexOf("."));
    System.out.println(dir);
    System.out.println("key  "+ key);
		
		
	  String indexFile = "D:/03.PROGRAM/tomcat-6.0.33-apps/webapps/webapps";
		GtmService  gtm = new GtmService();
		try
		{
		  long s = System.currentTimeMillis();
			gtm.open( indexFile);
			System.out.println("Build.. "+ (System.currentTimeMillis()-s ));
			s = System.currentTimeMillis();
			ExByteBuffer buffer = ExByteBuffer.allocateDirect(2048);
	    gtm.get("6/24/30",buffer);
	    // After flip, remaining() equals the number of bytes read.
	    buffer.flip();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			FileOutputStream out = new FileOutputStream(new File("d:/6_24_30.jpg"));
			out.write(bytes);
			out.close();
			System.out.println("search.. "+ (System.currentTimeMillis()-s ));
		}
		catch(Exception e){ e.printStackTrace();}
		finally{gtm.close();}
	}

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The return type lets callers write "throw sneakyThrow(e)"; the method itself never returns.
    throw (T) thrown;
  }

}
