package unnamed;

/**
 * Told the outcome of an HttpTask: the response, or the thrown object when the request failed.
 */
public interface HttpListener
{
   void onResult( Object result );
}
