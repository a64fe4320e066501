/*
 * The static block loads the img_decoder library when the class initialises, and both static
 * native methods depend on it. A failed load surfaces as an error during class initialisation.
 */
package br.gov.tordetra.lince.reader.util;

import androidx.annotation.Keep;

@Keep
public final class BufferDecoder {
  public static final BufferDecoder INSTANCE = new BufferDecoder();
  static {
    System.loadLibrary("img_decoder");
  }

  private BufferDecoder() {}

  public static final native int fetchDecodedBufferSize(byte[] buffer, int length);

  public static final native byte[] decodeBuffer(byte[] buffer, int length);
}
