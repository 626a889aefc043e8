package calnovan.service.gtm;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every name without exception.
 * Callers choose directories themselves.
 */
final class AllEntriesFilter implements FilenameFilter
{
  @Override
  public final boolean accept(File dir,String name)
  {
    return true;
  }

}
