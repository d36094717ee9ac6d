/*
 * Hands out SignatureSettings2 objects from an idle list and records each one handed out in a busy
 * list, with every list change made under the pool's own monitor. acquire takes the first idle
 * entry, giveBack moves it back to idle, and removeBusy drops it without returning it; both of
 * these wake threads waiting in acquire.
 */
package welroren.secsignersigg;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

class ResourcePool {

  private LinkedList idle = new LinkedList();
  private LinkedList busy = new LinkedList();
  private CardErrorException listener;
  private boolean closed;
  private int size;
  private Long minTimeout;
  private Long maxTimeout;
  private boolean flag;
  private Boolean flagValue;

  /**
   * With forPortlet set and entries busy, an empty idle list causes one wait of up to 50 ms and
   * then a second try. Without forPortlet, or after that second try, an empty pool returns null.
   * With forPortlet set and nothing busy, the NoSuchElementException is rethrown.
   */
  protected synchronized SignatureSettings2 acquire(CardInfo info,
                                             boolean forPortlet) {
    if (!info.checkCompatible(minTimeout, maxTimeout, flag, flagValue))
      throw new java.util.NoSuchElementException();
    SignatureSettings2 setting = null;
    while (setting == null) {
      try {
        setting = (SignatureSettings2)idle.removeFirst();
      } catch (java.util.NoSuchElementException e) {
        if (forPortlet) {
          forPortlet = false;
          if (busy.size() > 0) {
            try {
              this.wait(50);
            } catch (InterruptedException interruptedException) {
              Log.info("Interrupted " + interruptedException);
            }
          } else throw e;
        } else {
          return null;
        }
      }
    }
    busy.add(setting);
    return setting;
  }

  protected synchronized void removeBusy(SignatureSettings2 setting) {
    busy.remove(setting);
    this.notifyAll();
  }

  protected synchronized void giveBack(SignatureSettings2 setting) {
    idle.add(setting);
    busy.remove(setting);
    // Wakes one waiter, since only one idle entry was added.
    this.notify();
  }

  protected boolean isEmpty() {
    Iterator iterator = idle.iterator();
    if (iterator.hasNext()) return false;
    else return true;
  }

  public boolean isClosed() {
    return closed;
  }


  public void setListener(CardErrorException l) {
    listener = l;
  }

  public int getSize() {
    return size;
  }

}
