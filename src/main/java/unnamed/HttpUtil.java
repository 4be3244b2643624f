package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil
{
   private HttpUtil()
   {
   }

   /**
    * Opens the URL and lets the handler set up the request before it is sent.
    */
   public static HttpConnection open( String url, HttpResponseHandler handler ) throws IOException
   {
      HttpConnection conn = (HttpConnection) Connector.open( url );
      handler.onConnected( conn );
      return conn;
   }

   /**
    * The response body; any status other than 200 OK is an IOException.
    */
   public static byte[] getResponseData( HttpConnection conn ) throws IOException
   {
      int status = conn.getResponseCode();
      if ( status != HttpConnection.HTTP_OK )
      {
         throw new IOException( "HTTP " + status + " " + conn.getResponseMessage() );
      }
      InputStream in = conn.openInputStream();
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int n;
         while ( ( n = in.read( buffer ) ) != -1 )
         {
            bytes.write( buffer, 0, n );
         }
         return bytes.toByteArray();
      }
      finally
      {
         in.close();
      }
   }
}
