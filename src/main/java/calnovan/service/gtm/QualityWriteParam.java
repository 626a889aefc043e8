/*
 * A JPEG write parameter whose setCompressionQuality only range-checks and stores the value,
 * accepting 0.0 through 1.0 inclusive.
 */
package calnovan.service.gtm;

import java.util.Locale;

import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

final class QualityWriteParam extends JPEGImageWriteParam
{
  QualityWriteParam(Locale locale)
  {
    super(locale);
  }
  @Override
  public final void setCompressionQuality(float quality)
  {
    if(quality < 0.0f || quality > 1.0f)
    {
      throw new IllegalArgumentException("Quality out-of-bounds!");
    }
    this.compressionQuality = quality;
  }
 }
