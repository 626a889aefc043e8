/*
 * Accepts names whose text after the first dot equals the GtmSQL format, ignoring case; any
 * exception gives false.
 */
package calnovan.service.gtm;

import java.io.File;
import java.io.FilenameFilter;

final class GtmSQLFilter implements FilenameFilter
{
  private GtmSQL sql = null;
  GtmSQLFilter(GtmSQL sql)
  {
    this.sql = sql;
  }
  @Override
  public final boolean accept(File dir,String name)
  {
    boolean b = false;
    try{b = name.substring(name.indexOf(".")+1).equalsIgnoreCase(sql.format);}catch(Exception err){b=false;}
    return b;
  }
}
