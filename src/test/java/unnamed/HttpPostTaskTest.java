/*
 * Tests HttpPostTask against a real socket. The post helper gives the task a URL, a body and a
 * callback that stores whatever it reports in the result field, calls run() on the test thread,
 * and returns that field. One test starts a JDK HttpServer on a free loopback port to check the
 * method, content type and body the task sends, and that the reply bytes come back. The other test
 * aims at a port that was just released and expects the callback to receive an IOException.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.Test;

// MicroEmulator's Connector serves http:// without a running emulator: no setup needed.
public class HttpPostTaskTest
{
   /**
    * Set only by the callback; post reads it as soon as run() returns, so the tests expect the
    * report to arrive during run().
    */
   private Object result;

   private Object post( String url, byte[] body )
   {
      HttpPostTask task = new HttpPostTask();
      task.setRequest( url, body, r -> result = r );
      task.run();
      return result;
   }

   @Test
   public void postsBodyAndReportsAnswer() throws Exception
   {
      // The handler lambda cannot assign locals, so it records the method, the Content-Type and
      // the body in these three slots, in the order the assertion compares them.
      String[] seen = new String[3];
      // Port 0 lets the system pick a free port; the URL reads it back through
      // getAddress().getPort().
      HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
      server.createContext( "/", ex ->
      {
         seen[0] = ex.getRequestMethod();
         seen[1] = ex.getRequestHeaders().getFirst( "Content-Type" );
         seen[2] = new String( readAll( ex.getRequestBody() ), "UTF-8" );
         byte[] answer = "pong".getBytes( "UTF-8" );
         // The declared length equals the written bytes, four for "pong", so the client sees a
         // complete body.
         ex.sendResponseHeaders( 200, answer.length );
         ex.getResponseBody().write( answer );
         ex.close();
      } );
      server.start();
      try
      {
         Object r = post( "http://127.0.0.1:" + server.getAddress().getPort() + "/x", "ping".getBytes( "UTF-8" ) );
         assertArrayEquals( new String[] { "POST", "application/octet-stream", "ping" }, seen );
         assertEquals( "pong", new String( (byte[]) r, "UTF-8" ) );
      }
      finally
      {
         server.stop( 0 );
      }
   }

   @Test
   public void closedPortReportsIOException() throws Exception
   {
      int port;
      // The socket is bound and then closed at once, so the port is very likely free with nothing
      // listening, and the connection is refused.
      try ( ServerSocket s = new ServerSocket( 0, 1, java.net.InetAddress.getByName( "127.0.0.1" ) ) )
      {
         port = s.getLocalPort();
      }
      Object r = post( "http://127.0.0.1:" + port + "/", new byte[] { 1 } );
      assertTrue( String.valueOf( r ), r instanceof IOException );
   }

   private static byte[] readAll( InputStream in ) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Reads one byte at a time until read() returns -1 at the end of the request body.
      for ( int b; ( b = in.read() ) != -1; )
      {
         out.write( b );
      }
      return out.toByteArray();
   }
}
