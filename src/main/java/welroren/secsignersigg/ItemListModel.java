/*
 * Swing list model backed directly by the array given to the constructor, so size and elements
 * follow that array; registered listeners are only kept in a list.
 */
package welroren.secsignersigg;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

class ItemListModel
    implements ListModel
{
  SignerProfile[] items;
  ArrayList listeners = new ArrayList();

  public ItemListModel(SignerProfile[] items)
  {
    this.items = items;
  }

  public int getSize()
  {
    // Throws NullPointerException if the model was built with a null array.
    return this.items.length;
  }

  public Object getElementAt(int index)
  {
    return this.items[index];
  }

  public void addListDataListener(ListDataListener l)
  {
    this.listeners.add(l);
  }

  public void removeListDataListener(ListDataListener l)
  {
    this.listeners.remove(l);
  }
}
