package com.wiyun.offer;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Byte and text helpers, the external storage state, and the cipher that keeps an offer's keys in
 * its database row.
 */
public class ByteUtils {
   public static boolean isExternalStorageAvailable() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * The card is there but shared with a computer over USB.
    */
   static boolean isExternalStorageBusy() {
      return Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
   }

   static float toPixels(float dip) {
      // Uses the system display's density: 10 dip at density 1.5 gives 15 pixels.
      return dip * Resources.getSystem().getDisplayMetrics().density;
   }

   static byte[] toBytes(String s) {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   static String toText(byte[] b) {
      return new String(b, StandardCharsets.UTF_8);
   }

   static int toInt(String s) {
      try {
         return Integer.parseInt(s);
      } catch (NumberFormatException e) {
         // Text that is not a whole int, null included, gives 0.
         return 0;
      }
   }

   /**
    * XORs the text with a pad made from the seed and the salt; the same text always gives the same
    * bytes, so a stored value can be looked up by its encoded form.
    */
   public static byte[] deriveKey(byte[] seed, String text, String salt) {
      // The output is as long as the text's UTF-8 bytes.
      return xor(toBytes(text == null ? "" : text), pad(seed, salt));
   }

   public static String encode(byte[] data) {
      return Base64.encodeToString(data, Base64.NO_WRAP);
   }

   /**
    * Reverses encode(deriveKey(seed, text, salt)).
    */
   static String decrypt(byte[] seed, String encoded, String salt) {
      // XOR with the same pad undoes itself, so seed and salt must match those used to encode.
      return toText(xor(Base64.decode(encoded, Base64.NO_WRAP), pad(seed, salt)));
   }

   private static byte[] pad(byte[] seed, String salt) {
      try {
         MessageDigest md = MessageDigest.getInstance("SHA-256");
         if (seed != null) {
            md.update(seed);
         }
         // SHA-256 gives a 32-byte pad; a null seed hashes the salt alone.
         return md.digest(toBytes(salt));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private static byte[] xor(byte[] data, byte[] pad) {
      byte[] out = new byte[data.length];
      for (int i = 0; i < data.length; i++) {
         // The pad repeats: data byte 33 uses pad byte 1 (33 % 32).
         out[i] = (byte) (data[i] ^ pad[i % pad.length]);
      }
      return out;
   }
}
