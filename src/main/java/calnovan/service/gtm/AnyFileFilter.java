package calnovan.service.gtm;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every name without exception.
 */
final class AnyFileFilter implements FilenameFilter
{
  @Override
  public final boolean accept(File dir,String name)
  {
    return true;
  }

}
