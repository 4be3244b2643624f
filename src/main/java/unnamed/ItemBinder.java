/*
 * Two operations on a FormItemSpec: binding it, and formatting its value as text.
 */
package unnamed;

import app.FormItemSpec;

public interface ItemBinder
{
   void   bindItem( FormItemSpec info );
   String formatValue( FormItemSpec info );
}
