package welroren.secsignersigg;

import java.awt.Font;

import javax.swing.JPanel;

/**
 * Creates the skinned buttons and labels of the dialogs (the skin: {@link SkinFactory}).
 * An image button falls back to a drawn button with the text when its image is missing.
 */
interface ComponentFactory {

  /**
   * @param icon image of the button
   * @param iconOver image under the mouse
   * @param text fallback text
   * @param width width of the fallback button
   */
  IconButton createImageButton(String icon, String iconOver, String text, int width);

  IconButton createTextButton(String text, int width);

  IconButton createContinueSearchButton(int width);

  IconButton createOkButton(int width);

  IconButton createNoButton(int width);

  IconButton createSaveButton(int width);

  IconButton createPrintButton(int width);

  /** Draws the button with the text, at least width wide. */
  void initSizedButton(IconButton button, String text, int width);

  /** Makes the button an OK button. */
  void initOkButton(IconButton button);

  /**
   * @param type 0 first, 2 last, 3 and 4 image-backed entries, else a middle entry of a menu
   */
  ImageLabel createSelectLabel(int type, String text, int minWidth, int minHeight);

  /** A label showing the image, or a select label when the image is missing. */
  ImageLabel createLabelWithIcon(String image, String over, String icon, int type, String text, int minWidth, int minHeight);

  /** @return the plain label font, or the given font if there is none */
  Font plainLabelFont(Font defaultFont);

  /** @return the resources of the skin */
  ResourceJar getResourceLoader();

  /** Places the buttons of a button bar, each at least minWidth wide. */
  void placeButtons(JPanel bar, int minWidth);
}
