/*
 * Holds a pool reference and a cancellation flag that no method resets once cancel sets it.
 */
package welroren.secsignersigg;

class SearchState {
  private ResourcePool pool;
  private boolean cancelled;

  protected ResourcePool getPool() {
    return pool;
  }

  protected void cancel() {
    cancelled = true;
  }

  protected boolean isCancelled() {
    return cancelled;
  }

}
