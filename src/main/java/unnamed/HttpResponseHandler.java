/*
 * Callback that receives an opened HttpConnection and may throw IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public interface HttpResponseHandler
{
   void onConnected( HttpConnection conn ) throws IOException;
}
