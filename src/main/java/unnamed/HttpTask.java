package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * One HTTP request run as a Runnable: the subclass opens the connection and reports to the listener.
 */
public abstract class HttpTask implements Runnable
{
   protected String url;
   protected byte[] requestData;
   protected HttpListener listener;
   protected HttpConnection connection;
   protected OutputStream output;
   protected byte[] responseData;

   /**
    * Sets what the task sends and who gets the result; run() then does the request.
    */
   public void setRequest( String url, byte[] requestData, HttpListener listener )
   {
      this.url = url;
      this.requestData = requestData;
      this.listener = listener;
   }

   /**
    * The result the listener gets on success: the response body as received.
    */
   protected Object readResponse()
   {
      return responseData;
   }

   protected void writeRequest() throws IOException
   {
      output.write( requestData );
      output.flush();
   }

   /**
    * Closes the output stream and the connection, ignoring errors on the way.
    */
   protected void close()
   {
      try
      {
         if ( output != null )
         {
            output.close();
         }
      }
      catch( IOException x )
      {
      }
      try
      {
         if ( connection != null )
         {
            connection.close();
         }
      }
      catch( IOException x )
      {
      }
      output = null;
      connection = null;
   }
}
