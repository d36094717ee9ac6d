package welroren.secsignersigg;

/**
 * Static access to the buttons of the current skin, and the labels used in thread names.
 * The skin is set by the engine ({@link #setFactory}) before any dialog is built.
 */
final class ButtonFactory {

  private static ComponentFactory factory;

  private ButtonFactory() {
  }

  /**
   * Sets the skin the buttons come from.
   */
  static void setFactory(ComponentFactory f) {
    // Not synchronized. Set it before any dialog is built, or a later call may still see null.
    factory = f;
  }

  /**
   * @see ComponentFactory#createImageButton(String, String, String, int)
   */
  static IconButton createImageButton(String icon, String iconOver, String text, int width) {
    // Before setFactory this and the other create methods throw NullPointerException.
    return factory.createImageButton(icon, iconOver, text, width);
  }

  /**
   * @see ComponentFactory#createContinueSearchButton(int)
   */
  static IconButton createContinueSearchButton(int width) {
    return factory.createContinueSearchButton(width);
  }

  /**
   * @see ComponentFactory#initSizedButton(IconButton, String, int)
   */
  static void initSizedButton(IconButton button, String text, int width) {
    factory.initSizedButton(button, text, width);
  }

  /**
   * @return the label of a thread in thread names: its id
   */
  static String threadLabel(Thread t) {
    // Ids are unique among live threads, but may be reused once a thread has ended.
    return String.valueOf(t.getId());
  }

  /**
   * @return the label of the current thread
   */
  static String currentThreadLabel() {
    return threadLabel(Thread.currentThread());
  }
}
