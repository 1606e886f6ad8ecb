/*
 * Listens to a JOptionPane's value changes and copies the user's choice into the cancelled flag of
 * the RegistrationPanel it was built with. OK clears the flag, Cancel sets it, and any other value
 * leaves it unchanged.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

class DialogValueListener implements PropertyChangeListener
{
	final RegistrationPanel outer;
	
	DialogValueListener(RegistrationPanel outer) {
		this.outer = outer;
	}
	
  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
	  
	  
      if (e.getPropertyName().equals(JOptionPane.VALUE_PROPERTY))
      {
          // The null check keeps the unboxing cast below from throwing.
          if (e.getNewValue() != null)
          {
              switch ((int) e.getNewValue())
              {
                  case JOptionPane.OK_OPTION:
                      outer.cancelled = false;
                      break;
                  case JOptionPane.CANCEL_OPTION:
                      outer.cancelled = true;
                  default:
                      break;
              }
          }

      }
      
  }
}
