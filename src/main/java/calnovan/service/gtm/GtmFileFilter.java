/*
 * Accepts file names whose text after the first dot equals the wrapped GtmFile's format, ignoring
 * case.
 */
package calnovan.service.gtm;

import java.io.File;
import java.io.FilenameFilter;

final class GtmFileFilter implements FilenameFilter
{
  private  GtmFile file = null;
  GtmFileFilter(GtmFile file)
  {
    this.file = file;
  }
  @Override
  public final boolean accept(File dir,String name)
  {
     boolean b = false;
     // A name without a dot is compared whole, and a null file is caught here and gives false.
     try{b = name.substring(name.indexOf(".")+1).equalsIgnoreCase(file.format);}catch(Exception err){b=false;}

     return b;
  }

}
