/*
 * Runs one HTTP POST. HttpUtil.open receives this task as its handler, onConnected sets POST with
 * a binary content type and writes the request body, and then the response is read. The connection
 * is closed before the listener gets either the parsed response or the exception, and Throwables
 * that are not Exceptions are also logged.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HttpPostTask extends HttpTask implements HttpResponseHandler
{
   public final void run()
   {
      Object response;
      try
      {
         connection = HttpUtil.open( url, this );
         responseData = HttpUtil.getResponseData( connection );
         response = readResponse();
      }
      catch( Exception x )
      {
         response = x;
      }
      catch( Throwable x )
      {
         Controller.logError(x);
         response = x;
      }
      finally
      {
         close();
      }
      listener.onResult(response);
   }

   public final void onConnected( HttpConnection conn ) throws IOException
   {
      connection = conn;
      conn.setRequestMethod("POST");
      conn.setRequestProperty( "content-type", "application/octet-stream" );
      output = conn.openOutputStream();
      writeRequest();
   }
}
