package com.wiyun.offer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Un-gzips a reply that the server sent gzip encoded, as the requests ask it to.
 */
class ContentDecodingInterceptor implements HttpResponseInterceptor {
   @Override
   public void process(HttpResponse response, HttpContext context) {
      HttpEntity entity = response.getEntity();
      // A reply without a body or without Content-Encoding passes unchanged.
      Header encoding = entity == null ? null : entity.getContentEncoding();
      if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
         // The wrapper un-gzips as the body is read, so this must run before anything reads the
         // entity.
         response.setEntity(new GzipDecompressingEntity(entity));
      }
   }
}
