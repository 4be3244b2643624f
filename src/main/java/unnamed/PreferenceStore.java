package unnamed;

import java.util.Vector;

/**
 * Named text values kept as "key=value" lines, in the order the keys were first put.
 */
public final class PreferenceStore
{
   private Vector keys = new Vector();
   private Vector values = new Vector();

   public PreferenceStore( String text )
   {
      int start = 0;
      while ( start < text.length() )
      {
         int lineEnd = text.indexOf( '\n', start );
         if ( lineEnd == -1 )
         {
            lineEnd = text.length();
         }
         String line = text.substring( start, lineEnd );
         int eq = line.indexOf( '=' );
         // A line without '=' is not a value and is dropped.
         if ( eq != -1 )
         {
            put( line.substring( 0, eq ), line.substring( eq + 1 ) );
         }
         start = lineEnd + 1;
      }
   }

   /**
    * Returns null when the key is absent.
    */
   public final String get( String key )
   {
      int i = keys.indexOf( key );
      return i == -1 ? null : (String) values.elementAt( i );
   }

   /**
    * A new key goes last; an existing key keeps its place and takes the new value.
    */
   public final void put( String key, String value )
   {
      int i = keys.indexOf( key );
      if ( i == -1 )
      {
         keys.addElement( key );
         values.addElement( value );
      }
      else
      {
         values.setElementAt( value, i );
      }
   }

   public final String toString()
   {
      StringBuffer text = new StringBuffer();
      for ( int i = 0; i < keys.size(); ++i )
      {
         text.append( keys.elementAt( i ) ).append( '=' ).append( values.elementAt( i ) ).append( '\n' );
      }
      return text.toString();
   }
}
