package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * One setting: length bytes at offset in the settings bytes, their default, and the item that
 * shows it on Setup.
 */
final class ItemSlot
{
   final int  offset, length, defaultValue;
   final Item item;

   ItemSlot( int offset, int length, int defaultValue, Item item )
   {
      this.offset = offset;
      this.length = length;
      this.defaultValue = defaultValue;
      this.item = item;
   }

   /**
    * Shows the value: a choice's index, a gauge's real value or a text field's number.
    */
   final void setValue( int value )
   {
      if ( item instanceof ChoiceGroup )
      {
         ((ChoiceGroup) item).setSelectedIndex( value, true );
      }
      else if ( item instanceof ScaledGauge )
      {
         ((ScaledGauge) item).setRealValue( value );
      }
      else
      {
         ((TextField) item).setString( "" + value );
      }
   }

   final int getValue()
   {
      if ( item instanceof ChoiceGroup )
      {
         return ((ChoiceGroup) item).getSelectedIndex();
      }
      if ( item instanceof ScaledGauge )
      {
         return ((ScaledGauge) item).getValue();
      }
      return Integer.parseInt( ((TextField) item).getString() );
   }
}
