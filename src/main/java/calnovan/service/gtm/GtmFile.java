/*
 * Packs a three-level folder tree of tile images into one data file with a text index, and unpacks
 * it again. build opens tgt.gtms and tgt.gidx. level takes each subfolder of the source as a
 * level, and processDirectory takes each of its subfolders as a row. writeImages appends each
 * listed image of a row to the data file and writes a key:offset:length line to the index. dump
 * reverses this from a folder holding name.gtms and name.gidx.
 */
package calnovan.service.gtm;

import calnovan.utils.IOUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;

public class GtmFile {
    private RandomAccessFile dataFile = null;
    private FileWriter indexWriter = null;
    String format =  "jpg";
	public void build(String format,String srcPath, String tgtPath) {
		this.format = format;
		File src = new File(srcPath);
        try {
        	// FileWriter(false) truncates the index, but rw mode keeps the data file's old bytes
        	// and overwrites them from offset 0.
        	dataFile = new RandomAccessFile(new File(tgtPath+".gtms"),"rw");
        	indexWriter = new FileWriter(new File(tgtPath+".gidx"),false);
			level(src);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			// A field left null by a failed open throws here, and the catch lets the other close
			// still run.
			try{dataFile.close();}catch(Exception ex){}
			try{indexWriter.close();}catch(Exception ex){}
		}
	}
	
	public void level(File file) throws IOException {
		
		ArrayList levels = new ArrayList(15);

		listSubdirs(file, levels);

		for (Iterator i = levels.iterator(); i.hasNext();) {
			processDirectory((File) i.next());
		}
	}

	private void processDirectory(File folder) throws IOException {

		ArrayList rows = new ArrayList(1024);

		listSubdirs(folder, rows);

		String level = folder.getName();

		for (Iterator i = rows.iterator(); i.hasNext();) {
			 writeImages(level,(File) i.next());
		}
	}

	private void writeImages(String level, File row) throws IOException {
		ArrayList cols = new ArrayList(1024);
		listImages(row, cols);
		long count = 0;
		String tempkey = level + "/" + row.getName();
		for (Iterator i = cols.iterator(); i.hasNext();) {
			File img = (File) i.next();
			// For 12.png the key ends in /12 and fmt is png; a name with no dot makes substring
			// throw, which ends build.
			int pos = img.getName().indexOf(".");
			String imgkey = tempkey + "/" +img.getName().substring(0,pos);
			String fmt = img.getName().substring(img.getName().indexOf(".")+1);
			
			// The image is decoded and re-encoded in its extension's format, so the stored bytes
			// can differ from the source file.
			BufferedImage bufferedImage = ImageIO.read(img);
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, fmt, bo);
			// Taken before the write, so it is the offset of this image's first byte.
			long pointer = dataFile.getFilePointer();
			indexWriter.write(imgkey+":"+pointer+":"+bo.size()+"\r\n");
			dataFile.write(bo.toByteArray());
			System.out.println(img+"... OK");
			count++;
		}
		System.out.println("Complete!.... Count: " + count);
	}

	private void listSubdirs(File folder, ArrayList array) {
		try {
			// If listFiles returns null, the exception is printed and the folder adds nothing, so
			// it is skipped.
			File sourceFiles[] = folder.listFiles(new AllEntriesFilter());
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
			File sourceFiles[] = folder.listFiles(new GtmFileFilter(this));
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
	
    public void dump(String dirpath){
    	File dir = new File(dirpath);
    	RandomAccessFile data = null;
    	BufferedReader reader = null;
    	try {
        	data = new RandomAccessFile(new File(dir,dir.getName()+".gtms"),"rw");
        	reader = new BufferedReader(new FileReader(new File(dir,dir.getName()+".gidx")));
        	String line;
        	while((line = reader.readLine()) != null){
        		String[] fields = line.split(":");
        		String key = fields[0];
        		long pointer = Long.parseLong(fields[1]);
        		// The length written by writeImages sizes the buffer that is read at that offset.
        		byte[] buff = new byte[Integer.parseInt(fields[2])];
        		data.seek(pointer);
        		data.read(buff);
        		// Output files use this.format, which is "jpg" unless build ran first on this
        		// instance.
        		// The key's level and row parts are sub-folders of dir.
        		File tile = new File(dir,key+"."+this.format);
        		tile.getParentFile().mkdirs();
        		FileOutputStream out = new FileOutputStream(tile);
        		out.write(buff);
        		out.close();
        	}
		} catch (Exception e) {
			// A failure is printed and ends the dump, and tiles already written stay on disk.
			e.printStackTrace();
		}finally{
			try{data.close();}catch(Exception ex){}
			try{reader.close();}catch(Exception ex){}
		}
	}

	public static void main(String[] args) {

		if (args.length != 3) {
			System.out.println(" GtmFile format <src_path> <tgt_path>");
			System.exit(-1);
		}

		GtmFile gtm = new GtmFile();
		gtm.build(args[0],args[1], args[2]);
		
        
	}
}
