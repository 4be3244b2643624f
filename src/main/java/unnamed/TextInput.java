/*
 * Numeric text field of at most five characters, with the given label and value.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class TextInput extends TextField
{
   public TextInput( String prompt, String value )
   {
      super(
            prompt, // label
            value,
            5,
            TextField.NUMERIC
      );
   }
}
