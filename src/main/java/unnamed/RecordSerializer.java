/*
 * Reading and writing are independent: setInput must come before readObject and setOutput before
 * writeObject or toByteArray. readObject dispatches on the tag byte and calls itself once per
 * Vector element, so nested Vectors come back with the same nesting. writeObject mirrors it.
 * toByteArray flushes and hands back what the internal buffer collected.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes and reads the objects a RecordTable holds. Each object is a type byte and its data:
 * 0 null; 1 Integer (int); 2 byte[] (int length, bytes); 3 Vector (int size, elements).
 */
public final class RecordSerializer
{
   /**
    * readObject's switch and writeObject's branches must use the same tags; each tag is written as
    * one byte before the object's data.
    */
   private static final byte NULL = 0, INTEGER = 1, BYTES = 2, VECTOR = 3;

   private DataInputStream input;
   private DataOutputStream output;
   private ByteArrayOutputStream buffer;

   public final void setInput( byte[] data )
   {
      // Each call starts a fresh read at data's first byte; anything left unread in the previous
      // input is dropped.
      input = new DataInputStream( new ByteArrayInputStream( data ) );
   }

   /**
    * null writes to an internal buffer, which toByteArray returns.
    */
   public final void setOutput( DataOutputStream out )
   {
      // Clearing buffer first is what makes toByteArray return null once a caller's stream is set.
      buffer = null;
      if ( out == null )
      {
         buffer = new ByteArrayOutputStream();
         out = new DataOutputStream( buffer );
      }
      output = out;
   }

   public final Object readObject() throws IOException
   {
      byte type = input.readByte();
      switch ( type )
      {
         case NULL:
            return null;
         case INTEGER:
            return new Integer( input.readInt() );
         case BYTES:
            byte[] data = new byte[input.readInt()];
            // A record shorter than the stated length ends in EOFException; a negative length
            // fails one line earlier with NegativeArraySizeException.
            input.readFully( data );
            return data;
         case VECTOR:
            int size = input.readInt();
            Vector v = new Vector( size );
            for ( int i = 0; i < size; ++i )
            {
               v.addElement( readObject() );
            }
            return v;
      }
      // An unknown tag stops the read; the tag byte has already been consumed.
      throw new IOException( "Unknown type " + type );
   }

   public final void writeObject( Object obj ) throws IOException
   {
      if ( obj == null )
      {
         output.writeByte( NULL );
      }
      else if ( obj instanceof Integer )
      {
         output.writeByte( INTEGER );
         output.writeInt( ((Integer) obj).intValue() );
      }
      else if ( obj instanceof byte[] )
      {
         byte[] data = (byte[]) obj;
         output.writeByte( BYTES );
         output.writeInt( data.length );
         output.write( data );
      }
      else if ( obj instanceof Vector )
      {
         Vector v = (Vector) obj;
         // For example, a Vector of Integer 5 and null is written as 03 00000002 01 00000005 00,
         // 11 bytes in all.
         output.writeByte( VECTOR );
         output.writeInt( v.size() );
         for ( int i = 0; i < v.size(); ++i )
         {
            writeObject( v.elementAt( i ) );
         }
      }
      else
      {
         // Any other type, such as a String, stops the write here; a containing Vector's tag and
         // size are already in the output.
         throw new IOException( "Cannot write " + obj.getClass().getName() );
      }
   }

   /**
    * The bytes written since setOutput(null), or null when the output was a caller's stream.
    */
   public final byte[] toByteArray() throws IOException
   {
      // Flushing first makes sure every byte written has reached the buffer or the caller's
      // stream.
      output.flush();
      return buffer == null ? null : buffer.toByteArray();
   }
}
