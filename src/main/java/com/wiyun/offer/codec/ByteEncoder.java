package com.wiyun.offer.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest that request signatures are made of.
 */
public class ByteEncoder {
   public static byte[] encode(byte[] data) {
      try {
         return MessageDigest.getInstance("MD5").digest(data);
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must support MD5, so this is not reached in practice.
         throw new IllegalStateException(e);
      }
   }
}
