/*
 * Plain holder of public fields describing one form item: its label, value, extra data, help and
 * hint text, two commands, mode, style, title and the lcdui Item. Callers read and write the
 * fields directly.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public class FormItemSpec 
{
   public String  label;
   public Object  value;
   public Object  data;
   public String  helpText;
   public String  hint;
   public Command altCommand;
   public Command command;
   public int     mode;
   public Item    item;
   public int     style;
   
   public String    title;
   
   /**
    * Each longer constructor fills one more leading field, and every field left unset stays null
    * or 0.
    */
   public FormItemSpec(){}
   public FormItemSpec( String label )                                              { this.label = label; } 
   public FormItemSpec( String label, Object value )                                { this.label = label; this.value = value; }
   public FormItemSpec( String label, Object value, Object data )                   { this.label = label; this.value = value; this.data = data; }
   public FormItemSpec( String label, Object value, Object data, int style)  { this.label = label; this.value = value; this.data = data; this.style = style; }
}
