/*
 * Encodes a BufferedImage as JPEG at an explicit compression quality, either into a given stream
 * or into a new file.
 */
package calnovan.service.gtm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images as JPEG at a given quality (0.0 to 1.0).
 */
public class JPEGOutputUtil
{
  public static void compressJpegStream(OutputStream out, BufferedImage img, float quality) throws IOException
  {
    // Takes the first registered JPEG writer; next throws NoSuchElementException if there is none.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    QualityWriteParam param = new QualityWriteParam(Locale.getDefault());
    // The mode must be MODE_EXPLICIT before the quality is set, or setCompressionQuality throws
    // IllegalStateException.
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality);
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), param);
    }
    finally
    {
      writer.dispose();
      // Closing the image stream flushes it to out but leaves the caller's stream open.
      ios.close();
    }
  }

  public static void compressJpegFile(File file, BufferedImage img, float quality) throws IOException
  {
    OutputStream out = new FileOutputStream(file);
    try
    {
      compressJpegStream(out, img, quality);
    }
    finally
    {
      // The file stream is closed even when encoding fails.
      out.close();
    }
  }
}
