/*
 * The static block loads the qr library before any instance exists. encodeWithMask then takes a
 * key from a() and a hex mask from b(propIndex), XORs them byte by byte and decodes the result
 * with the charset a_2.a, so the output has exactly as many bytes as the mask.
 */
package br.gov.tordetra.lince.reader.util;

import a0.j_2;

import androidx.annotation.Keep;

import f9.a_2;

import java.math.BigInteger;
import java.nio.charset.Charset;

@Keep
public final class BufferEncoder {
  public static final BufferEncoder INSTANCE = new BufferEncoder();
  static {
    System.loadLibrary("qr");
  }

  private BufferEncoder() {}

  // XORs the native key with the native hex mask, repeating the key when it is shorter than the mask
  public final String encodeWithMask(int propIndex) {
    String source = a();
    String mask = b(propIndex);
    j_2.b(16);
    // BigInteger gives two's-complement bytes, so a mask whose top hex digit is 8 or higher gains
    // a leading zero byte. For example, "ff" becomes two bytes, and that zero byte is XORed like
    // any other.
    byte[] maskToByteArray = new BigInteger(mask, 16).toByteArray();
    int sizeMk = maskToByteArray.length;
    byte[] finalBytes = new byte[sizeMk];
    byte[] sourceMk = source.getBytes(a_2.a);
    int sizeS = sourceMk.length;
    for (int c_index=0;c_index<sizeMk;c_index++){
      // Both branches yield the same key byte. With an empty key and a non-empty mask, the modulo
      // divides by zero and throws ArithmeticException.
      int sizeOf = sourceMk.length > c_index ? sourceMk[c_index] : sourceMk[c_index % sizeS];
      // The byte is sign-extended to int before the XOR, and the cast back to byte keeps only the
      // low 8 bits, so the sign bits do not matter.
      int value = sizeOf ^ (int) maskToByteArray[c_index];
      finalBytes[c_index] = (byte) value;
    }
    Charset charset = a_2.a;
    return new String(finalBytes, charset);
  }

  public final native String a();
  public final native String b(int propIndex);
}
