/*
 * Accepts names whose text after the first dot equals the GtmSQL2 extension, ignoring case; any
 * exception gives false.
 */
package calnovan.service.gtm;

import java.io.File;
import java.io.FilenameFilter;

final class GtmSQL2Filter implements FilenameFilter
{
  private GtmSQL2 sql = null;
  GtmSQL2Filter(GtmSQL2 sql)
  {
    this.sql = sql;
  }
  @Override
  public final boolean accept(File dir,String name)
  {
    boolean b = false;
    try{b = name.substring(name.indexOf(".")+1).equalsIgnoreCase(sql.extension);}catch(Exception err){b=false;}
    return b;
  }
}
