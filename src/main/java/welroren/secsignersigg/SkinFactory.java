/*
 * Builds Swing buttons and labels whose look comes from fonts and GIF images in a ResourceJar and
 * from values read out of OcspSettings. The constructor reads every setting once, creates the
 * standard, label, button and header fonts with fallbacks, and keeps the images as raw bytes.
 * Later calls decode those bytes, paint text onto the decoded image, and join left, center and
 * right (or top, center and bottom) parts into an ImageIcon. Button icons are cached per state
 * under a key built from text and width, and header icons under a key built from text and sizes.
 * Without resources, buttons become plain text buttons and most image labels come back as null.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Creates skinned buttons and labels from the fonts and images of the resource jar.
 */
class SkinFactory implements ComponentFactory
{
  // Standard font
  private ResourceJar resources = null;
  /**
   * Never null once the constructor has run: a null argument is replaced by settings built over a
   * new ResourceProperties, so every getter call below has an object to work on.
   */
  private OcspSettings m_ocspSettings = null;
  private String standardFontPath = "gfx/standardFont.ttf";
  /**
   * Holds Font.BOLD or Font.PLAIN from isBoldStandardFont; it and standardFontSize are applied to
   * whichever base font the constructor ends up with.
   */
  private int standardFontStyle;
  private int standardFontSize;
  /**
   * Added to the vertical centre computed in buildButtonIcon, so it moves button text up or down
   * by a fixed number of pixels.
   */
  private int textBaselineOffset;
  private Color textColor;
  private Color overTextColor;
  /**
   * Lower bound only for the height-driven shrink in buildButtonIcon; scaleFontAllowed gates that
   * button loop, while buildSelectIcon shrinks without checking it.
   */
  private int minFontSize;
  private boolean scaleFontAllowed;
  private boolean boldToPlainAllowed;
  /**
   * Set by every branch of the constructor, so it is non-null afterwards; fallback buttons,
   * buttonFont and disabled select icons all derive from it.
   */
  private Font standardFont = null;

  // Label font
  private String labelFontPath = "gfx/labelFont.ttf";
  private int labelFontSize;
  /**
   * The four label fonts come from one base font: plain, bold and italic at labelFontSize, plus a
   * bold one a point smaller, so 12 gives 11.
   */
  private Font labelPlainFont = null; // Label font size
  private Font labelBoldFont = null;  // Label font size
  private Font labelItalicFont = null;  // Label font size
  private Font smallLabelBoldFont = null;  // Label font size minus one

  // Standard button
  private boolean buttonFlag = false;
  private boolean uppercaseButtons = false;
  private Color buttonAccentColor = null;
  /**
   * Button backgrounds are kept as undecoded bytes, one center/left/right triple per state; each
   * stays null when resources is null, and fillButton skips any state whose center bytes are null.
   */
  private byte[] standardButtonImage = null;
  private byte[] standardButtonLeftImage = null;
  private byte[] standardButtonRightImage = null;
  private byte[] disabledButtonImage = null;
  private byte[] disabledButtonLeftImage = null;
  private byte[] disabledButtonRightImage = null;
  private byte[] overButtonImage = null;
  private byte[] overButtonLeftImage = null;
  private byte[] overButtonRightImage = null;
  private byte[] downButtonImage = null;
  private byte[] downButtonLeftImage = null;
  private byte[] downButtonRightImage = null;
  private byte[] selectedButtonImage = null;
  private byte[] selectedButtonLeftImage = null;
  private byte[] selectedButtonRightImage = null;
  /**
   * Used for select label text and styleLabel; fillButton draws with standardFont or a named font
   * instead.
   */
  private Font buttonFont;
  private int buttonFontSize;
  private boolean boldButtons;

  // Select labels
  private int selectLineGap;
  private int labelPaddingLeft;
  private int labelPaddingRight;
  private int labelPaddingTop;
  private int labelPaddingBottom;
  private Color selectTextColor;
  private Color selectHighlightTextColor;
  private Color disabledSelectTextColor;
  private Color selectBorderColor;
  private boolean boldSelectText;

  /**
   * Background parts for select labels: first and last give the top and bottom strips, center the
   * body, and licence and extra replace the body for types 3 and 4.
   */
  private byte[] selectFirstImage = null;
  private byte[] selectCenterImage = null;
  private byte[] selectHighlightImage = null;
  private byte[] selectLastImage = null;
  private byte[] selectLicenceImage = null;
  private byte[] selectExtraImage = null;

  // Select label options
  private boolean keepNumericPrefix;
  private int selectPaddingLeft;
  private int selectPaddingRight;
  private int selectPaddingTop;
  private int selectPaddingBottom;
  private boolean boldLabelWithImage;
  private byte[] blankImage = null;
  private Color defaultTextColor;
  private Color labelTextColor;
  private boolean boldSelectHighlight;
  private boolean uppercaseLabels;

  // Separator
  private int separatorWidth;
  private int separatorHeight;

  // Heading
  private byte[] headerLeftImage = null;
  private byte[] headerCenterImage = null;
  private byte[] headerRightImage = null;
  private Color headerTextColor;
  private int headerFontSize;
  private Font headerFont;
  /**
   * A fixed baseline position inside the header icon, so header text is not centred by its width.
   */
  private int headerTextX;
  private int headerTextY;

  // Icon caches
  private HashMap buttonIconCache = new HashMap();
  private HashMap overIconCache = new HashMap();
  private HashMap disabledIconCache = new HashMap();
  private HashMap selectedIconCache = new HashMap();
  private HashMap pressedIconCache = new HashMap();
  private HashMap labelIconCache = new HashMap();

  // Different Button States
  public final int stateNormal = 0;
  public final int stateDisabled = 1;
  public final int stateOver = 2;
  public final int stateDown = 3;
  public final int stateSelected = 4;

  /**
   * Constructor, this will construct all fonts and load the image data used by this factory.
   */
  public SkinFactory(ResourceJar resources1, OcspSettings settings)
  {
    m_ocspSettings = settings;
    if(m_ocspSettings == null)
    {
      m_ocspSettings = new OcspSettings(new ResourceProperties());
    }

    // Get settings
    this.buttonFlag = m_ocspSettings.useSquareFocus();
    this.buttonAccentColor = m_ocspSettings.getButtonAccentColor();
    this.uppercaseButtons = m_ocspSettings.isUppercaseButtons();

    // Kept as a local because the buttonFont choice further down compares it with boldButtons.
    boolean boldStandardFont = m_ocspSettings.isBoldStandardFont();
    this.standardFontStyle = (boldStandardFont ? Font.BOLD : Font.PLAIN);
    this.standardFontSize = m_ocspSettings.getStandardFontSize();
    this.textBaselineOffset = m_ocspSettings.getTextBaselineOffset();
    this.textColor = m_ocspSettings.getTextColor();
    this.overTextColor = m_ocspSettings.getOverTextColor();
    this.minFontSize = m_ocspSettings.getMinFontSize();
    this.scaleFontAllowed = m_ocspSettings.isScaleFontAllowed();
    this.boldToPlainAllowed = m_ocspSettings.isBoldToPlainAllowed();
    this.labelFontSize = m_ocspSettings.getLabelFontSize();
    this.resources = resources1;

    // Try to create the standard Font
    byte[] fontBytes = ((resources != null) ? resources.getResource(standardFontPath) : null);

    if(null == fontBytes)
    {
      Log.info("Could not create standard font " + standardFontPath + ": Font is missing in ressource jar.");

      // Falls back to the look-and-feel default font of a fresh JLabel, restyled and resized to
      // the configured values.
      standardFont = new JLabel().getFont().deriveFont(standardFontStyle, standardFontSize);
    }
    else
    {
      ByteArrayInputStream brs = new ByteArrayInputStream(fontBytes);

      try
      {
        // Font.createFont yields a font one point in size, so the size is applied by
        // deriveFont(float) before the style is set by deriveFont(int).
        standardFont = Font.createFont(Font.TRUETYPE_FONT, brs).deriveFont((float) standardFontSize).deriveFont(standardFontStyle);
        Log.info("Using standard font " + standardFontPath);
      }
      catch(Exception e)
      {
        // A font that fails to load falls back to the default JLabel font, as when it is missing.
        Log.info("Could not create standard font " + standardFontPath + ": " + e);
        standardFont = new JLabel().getFont().deriveFont(standardFontStyle, standardFontSize);
      }
    }

    // Try to create the Label Font
    fontBytes = ((resources != null) ? resources.getResource(labelFontPath) : null);

    if(null == fontBytes)
    {
      // The standard font stands in for labels only when it is set and the settings allow it;
      // otherwise the Dialog logical font is used.
      boolean useStandardAsLabelFont = (null != standardFont && m_ocspSettings.useStandardFontForLabels());

      // Each label font is derived from the standard font or built as a Dialog font, with the same
      // style and size rules in both cases.
      labelPlainFont = (useStandardAsLabelFont) ? standardFont.deriveFont((float) labelFontSize).deriveFont(Font.PLAIN) :
        new Font("Dialog", Font.PLAIN, labelFontSize);
      labelBoldFont = (useStandardAsLabelFont) ? standardFont.deriveFont((float) labelFontSize).deriveFont(Font.BOLD) :
        new Font("Dialog", Font.BOLD, labelFontSize);
      labelItalicFont = (useStandardAsLabelFont) ? standardFont.deriveFont((float) labelFontSize).deriveFont(Font.ITALIC) :
        new Font("Dialog", Font.ITALIC, labelFontSize);
      smallLabelBoldFont = (useStandardAsLabelFont) ? standardFont.deriveFont((float) (labelFontSize - 1)).deriveFont(Font.BOLD) :
        new Font("Dialog", Font.BOLD, (labelFontSize - 1));

      Log.info("Using standard label font '" + (useStandardAsLabelFont ? standardFontPath : "Dialog") + "' with size " + labelFontSize + ".");
    }
    else
    {
      ByteArrayInputStream brs = new ByteArrayInputStream(fontBytes);

      try
      {
        // The label font is parsed once and then sized and styled four times, so all four variants
        // share one typeface.
        Font labelFont = Font.createFont(Font.TRUETYPE_FONT, brs);

        labelPlainFont = labelFont.deriveFont((float) labelFontSize).deriveFont(Font.PLAIN);
        labelBoldFont = labelFont.deriveFont((float) labelFontSize).deriveFont(Font.BOLD);
        labelItalicFont = labelFont.deriveFont((float) labelFontSize).deriveFont(Font.ITALIC);
        smallLabelBoldFont = labelFont.deriveFont((float) (labelFontSize - 1)).deriveFont(Font.BOLD);

        Log.info("Using standard label font '" + labelFontPath + "' with size " + labelFontSize + ".");
      }
      catch(Exception e)
      {
        // If this fails, the Dialog logical font is used for labels, as when the font is missing.
        Log.info("Could not create font " + labelFontPath + " for labels: " + e);
        labelPlainFont = new Font("Dialog", Font.PLAIN, labelFontSize);
        labelBoldFont = new Font("Dialog", Font.BOLD, labelFontSize);
        labelItalicFont = new Font("Dialog", Font.ITALIC, labelFontSize);
        smallLabelBoldFont = new Font("Dialog", Font.BOLD, (labelFontSize - 1));
      }
    }

    // Try to create the standard button
    if(null != resources)
    {
      // Each state has its own getResource call; a missing file leaves only that array null, and
      // fillButton then gives the button no icon for that state.
      this.standardButtonImage = resources.getResource("gfx/standardButton.gif");
      this.standardButtonLeftImage = resources.getResource("gfx/standardButtonLeft.gif");
      this.standardButtonRightImage = resources.getResource("gfx/standardButtonRight.gif");
      this.disabledButtonImage = resources.getResource("gfx/disabledButton.gif");
      this.disabledButtonLeftImage = resources.getResource("gfx/disabledButtonLeft.gif");
      this.disabledButtonRightImage = resources.getResource("gfx/disabledButtonRight.gif");
      this.overButtonImage = resources.getResource("gfx/overButton.gif");
      this.overButtonLeftImage = resources.getResource("gfx/overButtonLeft.gif");
      this.overButtonRightImage = resources.getResource("gfx/overButtonRight.gif");
      this.downButtonImage = resources.getResource("gfx/downButton.gif");
      this.downButtonLeftImage = resources.getResource("gfx/downButtonLeft.gif");
      this.downButtonRightImage = resources.getResource("gfx/downButtonRight.gif");
      this.selectedButtonImage = resources.getResource("gfx/selectedButton.gif");
      this.selectedButtonLeftImage = resources.getResource("gfx/selectedButtonLeft.gif");
      this.selectedButtonRightImage = resources.getResource("gfx/selectedButtonRight.gif");
    }

    this.buttonFontSize = m_ocspSettings.getButtonFontSize();
    this.boldButtons = m_ocspSettings.isBoldButtons();
    // Example: size 0 or equal to standardFontSize keeps standardFont when boldButtons matches the
    // standard style, and otherwise only switches the style; a size of 14 against 12 derives size
    // 14 and keeps the standard style whatever boldButtons says.
    if((buttonFontSize <= 0) || (buttonFontSize == standardFontSize))
    {
      buttonFont = ((boldButtons && boldStandardFont) || (!boldButtons && !boldStandardFont)) ? standardFont : standardFont.deriveFont((boldButtons) ? Font.BOLD : Font.PLAIN);
    }
    else
    {
      buttonFont = standardFont.deriveFont((float) buttonFontSize);
    }

    // Initalize Select Labels
    this.selectLineGap = m_ocspSettings.getSelectLineGap();
    this.labelPaddingLeft = m_ocspSettings.getLabelPaddingLeft();
    this.labelPaddingRight = m_ocspSettings.getLabelPaddingRight();
    this.labelPaddingTop = m_ocspSettings.getLabelPaddingTop();
    this.labelPaddingBottom = m_ocspSettings.getLabelPaddingBottom();
    this.selectTextColor = m_ocspSettings.getSelectTextColor(textColor);
    this.selectHighlightTextColor = m_ocspSettings.getSelectHighlightTextColor();
    this.disabledSelectTextColor = m_ocspSettings.getDisabledSelectTextColor();
    this.selectBorderColor = m_ocspSettings.getSelectBorderColor(selectTextColor);
    this.labelTextColor = m_ocspSettings.getLabelTextColor(selectBorderColor);
    // Both bold settings for select labels receive the isBoldButtons value as their argument.
    this.boldSelectHighlight = m_ocspSettings.isBoldSelectHighlight(m_ocspSettings.isBoldButtons());

    this.keepNumericPrefix = m_ocspSettings.isKeepNumericPrefix();
    this.selectPaddingLeft = m_ocspSettings.getSelectPaddingLeft();
    this.selectPaddingRight = m_ocspSettings.getSelectPaddingRight();
    this.selectPaddingTop = m_ocspSettings.getSelectPaddingTop();
    this.selectPaddingBottom = m_ocspSettings.getSelectPaddingBottom();

    this.boldLabelWithImage = m_ocspSettings.isBoldLabelWithImage();
    this.boldSelectText = m_ocspSettings.isBoldSelectText(m_ocspSettings.isBoldButtons());
    this.uppercaseLabels = m_ocspSettings.isUppercaseLabels();

    if(null != resources)
    {
      this.selectFirstImage = resources.getResource("gfx/select_first.gif");
      this.selectCenterImage = resources.getResource("gfx/select_center.gif");
      this.selectHighlightImage = resources.getResource("gfx/select_highlight.gif");
      this.selectLastImage = resources.getResource("gfx/select_last.gif");
      this.selectLicenceImage = resources.getResource("gfx/select_licence.gif");
      this.selectExtraImage = resources.getResource("gfx/select_extra.gif");

      this.blankImage = resources.getResource("gfx/h_0_blank.gif");
    }

    this.defaultTextColor = m_ocspSettings.getDefaultTextColor(textColor);

    // Initialize separator
    this.separatorWidth = m_ocspSettings.getSeparatorWidth();
    this.separatorHeight = m_ocspSettings.getSeparatorHeight();

    // Initialize header
    if(null != resources)
    {
      this.headerLeftImage = resources.getResource("gfx/h_left.gif");
      this.headerCenterImage = resources.getResource("gfx/h_center.gif");
      this.headerRightImage = resources.getResource("gfx/h_right.gif");
    }

    this.headerTextColor = m_ocspSettings.getHeaderTextColor();
    this.headerFontSize = m_ocspSettings.getHeaderFontSize();
    // labelBoldFont has been set by whichever label font branch ran, so the header font can always
    // be derived from it here.
    this.headerFont = labelBoldFont.deriveFont((float) headerFontSize);
    this.headerTextX = m_ocspSettings.getHeaderTextX();
    this.headerTextY = m_ocspSettings.getHeaderTextY();
  }

  /**
   * Return the ResourceJar used for this Factory
   * @return ResourceJar
   */
  public ResourceJar getResourceLoader()
  {
    // Returns the jar handed to the constructor, which may be null.
    return resources;
  }

  public Font plainLabelFont(Font defaultFont)
  {
    // The label font accessors return the configured font and use the caller's defaultFont only
    // when that field is null.
    return (null == labelPlainFont) ? defaultFont : labelPlainFont;
  }

  public Font boldLabelFont(Font defaultFont)
  {
    return (null == labelBoldFont) ? defaultFont : labelBoldFont;
  }

  public Font italicLabelFont(Font defaultFont)
  {
    return (null == labelItalicFont) ? defaultFont : labelItalicFont;
  }

  public Font smallBoldLabelFont(Font defaultFont)
  {
    return (null == smallLabelBoldFont) ? defaultFont : smallLabelBoldFont;
  }

  public IconButton createButton(String text, int width, Color textColor1,
    String fontName, int fontStyle, int fontSize)
  {
    // Always returns a new button; when fontName is null, fontStyle and fontSize are ignored and
    // standardFont is used.
    return newButton(text, width, textColor1, fontName, fontStyle, fontSize);
  }

  public IconButton createImageButton(String icon, String iconOver,
    String fallbackText, int width)
  {
    // The image button is tried first; when its icon resource is missing, a generated text button
    // with fallbackText as label takes its place, so the result is never null.
    IconButton button = tryCreateButton(icon, iconOver, fallbackText);

    return (null == button) ?
      createButton(fallbackText, width, null, null, Font.PLAIN, 0) : button;
  }

  public IconButton createTextButton(String text, int width)
  {
    return createButton(text, width, null, null, Font.PLAIN, 0);
  }

  /**
   * Each preset button pairs a fixed off/on image with a message fetched by number, used as
   * fallback text when the images are absent.
   */
  public IconButton createAbortButton(int width)
  {
    return createImageButton("gfx/b_abbruch_off.gif", "gfx/b_abbruch_on.gif",
      VerificationMessages.getMessage(91000000), width);
  }

  public IconButton createYesButton(int width)
  {
    return createImageButton("gfx/b_ja_off.gif", "gfx/b_ja_on.gif",
      VerificationMessages.getMessage(91000011), width);
  }

  public IconButton createNoButton(int width)
  {
    return createImageButton("gfx/b_nein_off.gif", "gfx/b_nein_on.gif",
      VerificationMessages.getMessage(91000012), width);
  }

  public IconButton createOkButton(int width)
  {
    return createImageButton("gfx/b_ok_off.gif", "gfx/b_ok_on.gif",
      VerificationMessages.getMessage(91000014), width);
  }

  public IconButton createContinueSearchButton(int width)
  {
    // The tooltip always keeps the full message, while a width below 50, for example 40, switches
    // the visible fallback label to ">".
    String fallbackText = VerificationMessages.getMessage(91000033);
    String toolTipText = fallbackText;

    if(width < 50)
    {
      // Use shorter button text
      fallbackText = ">";
    }

    IconButton button = createImageButton("gfx/b_weitersuchen_off.gif",
      "gfx/b_weitersuchen_on.gif", fallbackText, width);
    button.setToolTipText(toolTipText);

    return button;
  }

  public IconButton createSaveButton(int width)
  {
    return createImageButton("gfx/b_save_off.gif", "gfx/b_save_on.gif",
      VerificationMessages.getMessage(91000009), width);
  }

  public IconButton createPrintButton(int width)
  {
    return createImageButton("gfx/b_print_off.gif", "gfx/b_print_on.gif",
      VerificationMessages.getMessage(91000055), width);
  }

  /**
   * Create a button with icons and the given text.
   * @return The icon button or null in case of errors.
   */
  private final IconButton tryCreateButton(String icon, String iconOver, String fallbackText)
  {
    // A fresh button is returned only when setButtonImages accepts it; otherwise the caller gets
    // null and builds a fallback.
    IconButton button = new IconButton();
    boolean result = setButtonImages(button, icon, iconOver, fallbackText);

    return (result) ? button : null;
  }

  /**
   * Set all images for a given button.
   * @return true if ok, false if creation failed
   */
  private final boolean setButtonImages(IconButton button, String icon, String iconOver, String fallbackText)
  {
    // The icon file must exist in the jar; the rollover image is optional, and only names plus the
    // jar are handed to the button, which is left to load the images itself.
    if(null == icon || null == resources || null == resources.getResource(icon))
    {
      return false;
    }

    button.setImageSource(resources);
    button.setSquareFocus(buttonFlag);
    button.setFocusColor(buttonAccentColor);
    button.setIconName(icon);

    if(null != iconOver && null != resources.getResource(iconOver))
    {
      button.setRolloverIconName(iconOver);
    }

    button.setText(fallbackText);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    return true;
  }

  /**
   * Initialize a button after its creation. The fallbackText can be used as text in case image is not found.
   */
  public void initButtonOrFallback(String icon, String iconOver,
    IconButton button, String fallbackText)
  {
    // The fallback uses the button's current width; a button not yet sized has width 0, which
    // buildButtonIcon treats as the background's natural width.
    boolean result = setButtonImages(button, icon, iconOver, fallbackText);

    if(!result)
    {
      fillButton(button, fallbackText, button.getWidth(), null, null, Font.PLAIN, 0);
    }
  }

  public void initSizedButton(IconButton button, String text, int width)
  {
    // Skins an existing button with generated text icons at the given width, whether or not image
    // files exist.
    fillButton(button, text, width, null, null, Font.PLAIN, 0);
  }

  /**
   * Initialize a button after its creation. The fallback button gets the given width.
   */
  public void initButton(String icon, String iconOver, IconButton button,
    String fallbackText, int minWidth)
  {
    // Same as initButtonOrFallback, except the fallback button gets minWidth rather than its
    // current width.
    boolean result = setButtonImages(button, icon, iconOver, fallbackText);

    if(!result)
    {
      fillButton(button, fallbackText, minWidth, null, null, Font.PLAIN, 0);
    }
  }

  public void initOkButton(IconButton b)
  {
    initButtonOrFallback("gfx/b_ok_off.gif", "gfx/b_ok_on.gif", b,
      VerificationMessages.getMessage(91000014));
  }

  public void initOkButtonSized(IconButton b, int minWidth)
  {
    initButton("gfx/b_ok_off.gif", "gfx/b_ok_on.gif", b,
      VerificationMessages.getMessage(91000014), minWidth);
  }

  /**
   * Places the components of a button bar side by side from its right edge, 10 pixels apart and
   * centred in its height, each at least minWidth wide.
   */
  public void placeButtons(javax.swing.JPanel bar, int minWidth)
  {
    // Example: bar width 300, minWidth 70, components of width 80 and 60: the last gets x 230 and
    // width 70, then x drops to 220 and the first gets x 140 and width 80.
    int x = bar.getWidth();
    for(int i = bar.getComponentCount() - 1; i >= 0; i--)
    {
      java.awt.Component c = bar.getComponent(i);
      int w = Math.max(minWidth, c.getWidth());
      x -= w;
      c.setBounds(x, (bar.getHeight() - c.getHeight()) / 2, w, c.getHeight());
      x -= 10;
    }
  }

  private final IconButton newButton(String text, int minWidth, Color textColor1,
    String fontName, int fontStyle, int fontSize)
  {
    // Always returns a new button; failures inside fillButton only leave it without icons.
    IconButton button = new IconButton();
    fillButton(button, text, minWidth, textColor1, fontName, fontStyle, fontSize);

    return button;
  }

  private final void fillButton(IconButton button, String text, int minWidth,
    Color textColor1, String fontName, int fontStyle, int fontSize)
  {
    // A named font is built from the given style and size; otherwise standardFont is used, and a
    // null colour falls back to textColor for both normal and rollover text.
    Font textFont = (null == fontName) ? standardFont : new Font(fontName, fontStyle, fontSize);
    Color defaultColor = (null == textColor1) ? this.textColor : textColor1;
    Color overColor = (null == overTextColor) ? this.textColor : overTextColor;

    // Without a normal background image, the button keeps Swing's own painting with the chosen
    // font and colour at minWidth by 16 pixels.
    if(null == standardButtonImage)
    {
      if(null != textFont)
      {
        button.setFont(textFont);
      }

      if(null != defaultColor)
      {
        button.setForeground(defaultColor);
      }

      button.setText(text);
      button.setSize(minWidth, 16);
      button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      return;
    }

    ImageIcon buttonIcon;
    // Cache key is the text followed by the decimal width, so "OK" at 80 gives "OK80"; the same
    // key is used in all five state caches.
    String label = text + String.valueOf(minWidth);
    buttonIcon = (ImageIcon) buttonIconCache.get(label);

    if(buttonIcon == null)
    {
      buttonIcon = buildButtonIcon(button, text, minWidth, defaultColor, textFont,
        stateButtonCenter(stateNormal), stateButtonLeft(stateNormal), stateButtonRight(stateNormal));

      // A failed build stores null under the key, so the next call with that key builds it again.
      buttonIconCache.put(label, buttonIcon);
    }

    // If no icon could be built, the button keeps minWidth by 16 as size but still gets its text;
    // otherwise it takes the icon's exact size.
    int newWidth = minWidth, newHeight = 16;

    if(null != buttonIcon)
    {
      button.setContentAreaFilled(false);
      newWidth = buttonIcon.getIconWidth();
      newHeight = buttonIcon.getIconHeight();
      button.setIcon(buttonIcon);
    }

    if(null != disabledButtonImage)
    {
      ImageIcon disabledButtonIcon = (ImageIcon) disabledIconCache.get(label);

      if(disabledButtonIcon == null)
      {
        disabledButtonIcon = buildButtonIcon(button, text, minWidth, defaultColor, textFont,
          stateButtonCenter(stateDisabled), stateButtonLeft(stateDisabled), stateButtonRight(stateDisabled));

        disabledIconCache.put(label, disabledButtonIcon);
      }

      button.setDisabledIcon(disabledButtonIcon);
    }

    if(null != overButtonImage)
    {
      ImageIcon overButtonIcon = (ImageIcon) overIconCache.get(label);

      if(overButtonIcon == null)
      {
        // Only the rollover icon is drawn in overColor; disabled, pressed and selected icons reuse
        // the normal text colour.
        overButtonIcon = buildButtonIcon(button, text, minWidth, overColor, textFont,
          stateButtonCenter(stateOver), stateButtonLeft(stateOver), stateButtonRight(stateOver));

        overIconCache.put(label, overButtonIcon);
      }

      button.setRolloverIcon(overButtonIcon);
      button.setRolloverEnabled(true);
    }

    if(null != downButtonImage)
    {
      ImageIcon pressedButtonIcon = (ImageIcon) pressedIconCache.get(label);

      if(pressedButtonIcon == null)
      {
        pressedButtonIcon = buildButtonIcon(button, text, minWidth, defaultColor, textFont,
          stateButtonCenter(stateDown), stateButtonLeft(stateDown), stateButtonRight(stateDown));

        pressedIconCache.put(label, pressedButtonIcon);
      }

      button.setPressedIcon(pressedButtonIcon);
    }

    if(null != selectedButtonImage)
    {
      ImageIcon selectedButtonIcon = (ImageIcon) selectedIconCache.get(label);

      if(selectedButtonIcon == null)
      {
        selectedButtonIcon = buildButtonIcon(button, text, minWidth, defaultColor, textFont,
          stateButtonCenter(stateSelected), stateButtonLeft(stateSelected), stateButtonRight(stateSelected));

        selectedIconCache.put(label, selectedButtonIcon);
      }

      button.setSelectedIcon(selectedButtonIcon);
    }

    // alignIcon runs before setSize so the button's final size comes from the icon dimensions
    // computed above.
    button.alignIcon();
    button.setSize(newWidth, newHeight);
    button.setSquareFocus(buttonFlag);
    button.setFocusColor(buttonAccentColor);
    button.setText(text);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  private final ImageIcon buildButtonIcon(IconButton button, String text,
    int minWidth, Color textColor1, Font textFont, Image centerImg,
    Image leftImg, Image rightImg)
  {
    // Returns null when there is no center image, when the side parts differ in height from it, or
    // when the requested width cannot be filled; callers then skip that icon.
    if(centerImg == null)
    {
      return null;
    }

    int centerWidth = centerImg.getWidth(null);
    int height = centerImg.getHeight(null);
    int leftWidth = ((null == leftImg) ? 0 : leftImg.getWidth(null));
    int rightWidth = ((null == rightImg) ? 0 : rightImg.getWidth(null));

    if((null != leftImg && leftImg.getHeight(null) != height) ||
      (null != rightImg && rightImg.getHeight(null) != height))
    {
      Log.info("Could not create button '" + text + "': left and/or right component has different height.");

      return null;
    }

    // With minWidth above 0, the space between the side parts must lie between 0 and the center
    // width: minWidth 100 with sides of 5 and 5 needs a center at least 90 wide; with 0 or less,
    // the natural width center plus sides is used.
    int width = minWidth;

    if(minWidth > 0)
    {
      width = minWidth;

      if(width - (leftWidth + rightWidth) < 0)
      {
        Log.info("Could not create button '" + text + "': left/right component(s) too wide.");

        return null;
      }

      if(width - (leftWidth + rightWidth) > centerWidth)
      {
        Log.info("Could not create button '" + text + "': component not wide enough.");

        return null;
      }
    }
    else
    {
      width = centerWidth + leftWidth + rightWidth;
    }

    // Text is painted straight onto the decoded center image, which is why every state decodes its
    // own copy of the bytes.
    Graphics cgr = centerImg.getGraphics();
    Font font = (null != textFont) ? textFont : button.getFont();
    int initialFontSize = font.getSize();
    int currentFontSize = initialFontSize;
    String buttonLabel = "";
    int textHeight = 0, textWidth = 0;

    if(text != null)
    {
      buttonLabel = ((uppercaseButtons) ? text.toUpperCase() : text);
    }

    int maxWidth = width - (leftWidth + rightWidth);
    boolean redo = true;
    double factor = 1.0;
    AffineTransform at = new AffineTransform();

    // With scaleFontAllowed the loop first turns bold into plain, then narrows the glyphs by 1
    // percent per step when the text is too wide, and lowers the size by one point when the ascent
    // exceeds the image height.
    while(redo)
    {
      FontMetrics fm = button.getFontMetrics(font);
      textHeight = fm.getMaxAscent();
      textWidth = fm.stringWidth(buttonLabel);
      boolean heightTooBig = (textHeight > height);
      redo = (heightTooBig || (textWidth > maxWidth));
      redo = redo && scaleFontAllowed;

      if(redo)
      {
        if(!heightTooBig)
        {
          if(boldToPlainAllowed && font.getStyle() == Font.BOLD)
          {
            font = font.deriveFont(Font.PLAIN);
          }
          else
          {
            factor *= 0.99;
            at.setToScale(factor, 1.0);
            font = font.deriveFont(at);
          }
        }
        else
        {
          // Reduce font size
          currentFontSize--;
          font = font.deriveFont((float) currentFontSize);

          // Below minFontSize the loop is forced to continue and textWidth is set to maxWidth,
          // which centres the eventual text at x about zero.
          if(currentFontSize < minFontSize)
          {
            Log.info("Warning: Background too small.");
            redo = true;
            textWidth = maxWidth;
          }
        }
      }
    }

    cgr.setColor(textColor1);
    cgr.setFont(font);
    // The x position centres within the center part: maxWidth 80 and text width 41 give (39 + 1) /
    // 2 = 20; the y position centres the ascent, so height 20 and ascent 12 give 16 plus
    // textBaselineOffset.
    cgr.drawString(buttonLabel, ((maxWidth - textWidth) + 1) / 2,
      ((height + textHeight) / 2) + textBaselineOffset);
    cgr.dispose();

    // With no side parts and an exact width, the center image itself becomes the icon without
    // copying.
    if(leftWidth == 0 && rightWidth == 0 && centerWidth == width)
    {
      return new ImageIcon(centerImg);
    }
    else
    {
      // The center image is drawn at leftWidth and the right part at width minus rightWidth, so a
      // center wider than the gap is partly covered by the right part.
      BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = buffer.createGraphics();

      if(null != leftImg)
      {
        g.drawImage(leftImg, 0, 0, null);
      }

      g.drawImage(centerImg, leftWidth, 0, null);

      if(null != rightImg)
      {
        g.drawImage(rightImg, width - rightWidth, 0, null);
      }

      g.dispose();
      buffer.flush();

      return new ImageIcon(buffer);
    }
  }

  private final Image stateButtonCenter(int state)
  {
    // Each call decodes the stored bytes again, so every icon build gets its own background to
    // draw on.
    switch(state)
    {
    case stateDisabled:
      return decodeImage(disabledButtonImage);

    case stateOver:
      return decodeImage(overButtonImage);

    case stateDown:
      return decodeImage(downButtonImage);

    case stateSelected:
      return decodeImage(selectedButtonImage);

    default:
      return decodeImage(standardButtonImage);
    }
  }

  private final Image stateButtonLeft(int state)
  {
    switch(state)
    {
    case stateDisabled:
      return decodeImage(disabledButtonLeftImage);

    case stateOver:
      return decodeImage(overButtonLeftImage);

    case stateDown:
      return decodeImage(downButtonLeftImage);

    case stateSelected:
      return decodeImage(selectedButtonLeftImage);

    default:
      return decodeImage(standardButtonLeftImage);
    }
  }

  private final Image stateButtonRight(int state)
  {
    switch(state)
    {
    case stateDisabled:
      return decodeImage(disabledButtonRightImage);

    case stateOver:
      return decodeImage(overButtonRightImage);

    case stateDown:
      return decodeImage(downButtonRightImage);

    case stateSelected:
      return decodeImage(selectedButtonRightImage);

    default:
      return decodeImage(standardButtonRightImage);
    }
  }

  private final Image decodeImage(byte[] bytes)
  {
    // Returns null for absent bytes and for data ImageLoader cannot read, after logging the error;
    // callers treat both cases as a missing image.
    if(null == bytes)
    {
      return null;
    }

    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

    try
    {
      return ImageLoader.readImage(bis);
    }
    catch(Exception e)
    {
      Log.info("Error: Could not create background image: " + e);

      return null;
    }
  }

  private final Image copyImage(Image img)
  {
    if(null == img)
    {
      return null;
    }

    // Draws the image into a new ARGB buffer of the same size, giving each select icon its own
    // surface for text.
    BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    Graphics g = copy.getGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();

    return copy;
  }

  public void styleLabel(JLabel l, String text)
  {
    // Gives a plain JLabel the button font and label text colour, so it matches skinned select
    // labels.
    l.setText(text);
    l.setFont(buttonFont);
    l.setForeground(labelTextColor);
  }

  public ImageLabel createLabelWithIcon(String image, String over,
    String icon, int type, String text, int minWidth, int minHeight)
  {
    // Check if image is given
    if(null == image || null == resources || null == resources.getResource(image))
    {
      return createSelectLabel(type, text, minWidth, minHeight);
    }

    // Add the image and icon
    ImageLabel label = new ImageLabel();
    label.setImageSource(resources);
    label.setIconName(image);

    if(null != icon)
    {
      try
      {
        // The icon string goes to ImageIcon(String), which reads it as a file name, and the result
        // becomes the disabled icon; errors are only logged.
        label.setDisabledIcon(new ImageIcon(icon));
      }
      catch(Exception e)
      {
        Log.info("Could not create label icon '" + icon + "': " + e);
      }
    }

    // Types 3 and 4 are the clickable kinds, matching the hand cursor createSelectLabel sets for
    // them.
    if(type == 3 || type == 4)
    {
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    if(null != over && null != resources.getResource(over))
    {
      label.setRolloverIconName(over);
    }

    return label;
  }

  public ImageLabel createSelectLabel(int type, String text, int minWidth, int minHeight)
  {
    // Unless keepNumericPrefix is set, a leading number such as "2. " is drawn without it; setText
    // at the end still gets the full text.
    String label = (keepNumericPrefix) ? text : stripNumericPrefix(text);
    Image topImg = null;
    Image bottomImg = null;
    Image centerImg = null;
    boolean handCursor = false;
    Color colorToUse = selectTextColor;
    boolean useImage = false;
    boolean highlightBold = boldButtons;
    boolean normalBold = boldSelectText;

    switch(type)
    {
    // Type 0 adds the first strip on top, type 2 the last strip at the bottom, types 3 and 4 swap
    // in their own body image and border colour, and any other type uses only the center body.
    case 0:
      topImg = decodeImage(selectFirstImage);

      break;

    case 2:
      bottomImg = decodeImage(selectLastImage);

      break;

    case 3:
      useImage = true;
      colorToUse = selectBorderColor;
      highlightBold = boldSelectHighlight;
      normalBold = highlightBold;
      centerImg = decodeImage(selectLicenceImage);
      handCursor = true;

      break;

    case 4:
      useImage = true;
      colorToUse = selectBorderColor;
      highlightBold = boldSelectHighlight;
      normalBold = highlightBold;
      centerImg = decodeImage(selectExtraImage);
      handCursor = true;

      break;

    default:
      break;
    }

    if(null == centerImg)
    {
      centerImg = decodeImage(selectCenterImage);
    }

    Image highlightImg = decodeImage(selectHighlightImage);

    ImageLabel selectLabel = new ImageLabel();
    selectLabel.setSize(minWidth, minHeight);
    // The normal icon is painted with highlightBold and a copy of the body, so later icons do not
    // see its text.
    ImageIcon selectIcon = buildSelectIcon(selectLabel, label, minWidth,
      minHeight, colorToUse, buttonFont, highlightBold, copyImage(centerImg), topImg,
      bottomImg, useImage);

    selectLabel.setNormalIcon(selectIcon);

    boolean useCustomHighlightTextColor = (null != selectHighlightTextColor);
    boolean useCustomHighlightImage = (null != highlightImg);

    // A separate highlight icon is built only when a highlight colour or image exists; otherwise
    // the normal icon object is reused.
    selectLabel.setHighlightIcon((useCustomHighlightTextColor || useCustomHighlightImage)?
      buildSelectIcon(selectLabel, label, minWidth, minHeight,
        (useCustomHighlightTextColor) ? selectHighlightTextColor : colorToUse,
        buttonFont, normalBold, (useCustomHighlightImage) ? highlightImg : copyImage(centerImg),
        topImg, bottomImg, useImage) : selectIcon);

    // Types 3 and 4 get no disabled icon; the others use standardFont and the disabled colour when
    // one is set.
    if(null != disabledSelectTextColor && !useImage)
    {
      selectLabel.setDisabledIcon(buildSelectIcon(selectLabel, label, minWidth,
        minHeight, disabledSelectTextColor, standardFont, false, copyImage(centerImg), topImg, bottomImg, useImage));
    }

    if(handCursor)
    {
      selectLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    selectLabel.setText(text);

    return selectLabel;
  }

  private final ImageIcon buildSelectIcon(ImageLabel label, String text,
    int width, int height, Color textColor1, Font textFont, boolean bold,
    Image centerImg, Image topImg, Image bottomImg, boolean disableLines)
  {
    // Returns null when the body is missing or narrower than width, when top or bottom parts are
    // narrower, or when the height left for the body is negative or above the body height.
    if(null == centerImg)
    {
      Log.info("Could not create label '" + text + "': no background image provided.");

      return null;
    }

    int centerHeight = centerImg.getHeight(null);

    if(centerImg.getWidth(null) < width)
    {
      Log.info("Could not create label '" + text + "': component is not wide enough.");

      return null;
    }

    int topHeight = ((null == topImg) ? 0 : topImg.getHeight(null));
    int bottomHeight = ((null == bottomImg) ? 0 : bottomImg.getHeight(null));

    if((topImg != null && topImg.getWidth(null) < width) ||
      (bottomImg != null && bottomImg.getWidth(null) < width))
    {
      Log.info("Could not create label '" + text + "': top and/or bottom component is not wide enough.");

      return null;
    }

    // Example: height 40 with a top strip of 6 and no bottom leaves 34, and the body must be at
    // least 34 high.
    int maxHeight = height - (topHeight + bottomHeight);

    if(maxHeight < 0)
    {
      Log.info("Could not create label '" + text + "': top/bottom component(s) too high.");

      return null;
    }

    if(maxHeight > centerHeight)
    {
      Log.info("Could not create label '" + text + "': component not high enough.");

      return null;
    }

    // Text is drawn straight onto the decoded background image, which is why each icon build
    // gets its own copy of the background.
    Graphics cgr = centerImg.getGraphics();
    Font font = (null != textFont) ? textFont : label.getFont();

    // Plain is used only when boldButtons is off, the bold flag is off, and either there is no top
    // strip or boldLabelWithImage is off; every other case is bold.
    if(!boldButtons && (null == topImg || !boldLabelWithImage) && !bold)
    {
      font = font.deriveFont(Font.PLAIN);
    }
    else
    {
      font = font.deriveFont(Font.BOLD);
    }

    String buttonLabel = (uppercaseLabels) ? text.toUpperCase() : text;
    boolean redo;
    int currentLineIndex = 0;
    int paddingLeft = (disableLines) ? selectPaddingLeft : labelPaddingLeft;
    int paddingRight = (disableLines) ? selectPaddingRight : labelPaddingRight;
    int paddingTop = (disableLines) ? selectPaddingTop : labelPaddingTop;
    int paddingBottom = (disableLines) ? selectPaddingBottom : labelPaddingBottom;
    // maxWidth is the width left after the chosen padding, and is what each line of text must fit
    // into.
    int maxWidth = width - (paddingLeft + paddingRight);
    double factor = 1.0;
    AffineTransform at = new AffineTransform();

    FontMetrics fm = label.getFontMetrics(font);
    int lineHeight = fm.getMaxAscent();
    int currentLineWidth = fm.stringWidth(buttonLabel);
    redo = (currentLineWidth > maxWidth);

    String[] lineArray = new String[] { buttonLabel };

    // Splitting needs room for two lines: with ascent 12, gap 2 and padding 4 and 4, maxHeight
    // must be at least 34.
    if(redo && (maxHeight >= 2 * lineHeight + selectLineGap + paddingTop + paddingBottom) &&
      (buttonLabel.indexOf(" ") >= 0 || buttonLabel.indexOf("-") >= 0))
    {
      lineArray = new String[2];

      // Break long strings into two lines at the space or hyphen giving the narrowest result.
      int idx = buttonLabel.indexOf(" ");
      int idx2 = buttonLabel.indexOf("-");
      idx = (idx<0) ? idx2 : ((idx2<0) ? idx : Math.min(idx2, idx));

      int realIdx = idx;

      while(idx >= 0)
      {
        // A hyphen stays at the end of the first line and a space is dropped: "Sign-in now" tries
        // "Sign-" with "in now" and then "Sign-in" with "now", keeping the split whose wider line
        // is narrowest.
        lineArray[0] = buttonLabel.substring(0, idx +
          ((buttonLabel.substring(idx).startsWith("-")) ? 1 : 0));
        lineArray[1] = buttonLabel.substring(idx + 1);
        int maxLineWidth = Math.max(fm.stringWidth(lineArray[0]),
          fm.stringWidth(lineArray[1]));

        if(maxLineWidth < currentLineWidth)
        {
          currentLineWidth = maxLineWidth;
          realIdx = idx;
        }

        int nextSpace = buttonLabel.indexOf(" ", idx + 1);
        idx2 = buttonLabel.indexOf("-", idx + 1);
        idx = (nextSpace < 0) ? idx2 : ((idx2 < 0) ? nextSpace : Math.min(idx2, nextSpace));
      }

      lineArray[0] = buttonLabel.substring(0, realIdx +
        ((buttonLabel.substring(realIdx).startsWith("-")) ? 1 : 0));
      lineArray[1] = buttonLabel.substring(realIdx + 1);

      int left = fm.stringWidth(lineArray[0]);
      int right = fm.stringWidth(lineArray[1]);

      // Shrink the font against the wider line
      if(left > right)
      {
        currentLineIndex = 0;
      }
      else
      {
        currentLineIndex = 1;
      }
    }

    // When the lines cannot fit the height, only a warning is logged and no text is drawn, but the
    // background icon is still returned.
    if(maxHeight < lineHeight * lineArray.length + selectLineGap * (lineArray.length - 1) +
      paddingTop + paddingBottom)
    {
      Log.info("Warning: Select element font too high for component.");
    }
    else
    {
      redo = (currentLineWidth > maxWidth);

      // Unlike buttons, there is no lower size limit here: the loop narrows by 1 percent per step
      // until the wider line fits maxWidth.
      while(redo)
      {
        if(boldToPlainAllowed && font.getStyle() == Font.BOLD)
        {
          font = font.deriveFont(Font.PLAIN);
        }
        else
        {
          factor *= 0.99;
          at.setToScale(factor, 1.0);
          font = font.deriveFont(at);
        }

        redo = (label.getFontMetrics(font).stringWidth(lineArray[currentLineIndex]) > maxWidth);
      }

      cgr.setColor(textColor1);
      cgr.setFont(font);

      for(int i = 0; i < lineArray.length; i++)
      {
        // The body is placed right-aligned at width minus its own width, so x is shifted back by
        // that amount: body 200 and width 150 put text at 50 plus padding in the body, which lands
        // at the padding in the final icon.
        cgr.drawString(lineArray[i], centerImg.getWidth(null) - width + paddingLeft,
          (i + 1) * lineHeight + paddingTop + i * selectLineGap);
      }
    }

    cgr.dispose();

    // An exact-size body with no top or bottom is used directly as the icon.
    if(topHeight == 0 && bottomHeight == 0 && centerHeight == height &&
      centerImg.getWidth(null) == width)
    {
      return new ImageIcon(centerImg);
    }
    else
    {
      BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = buffer.createGraphics();

      if(null != topImg)
      {
        // Every part is drawn at width minus the body width, aligning their right edges and
        // cutting off any extra width on the left.
        g.drawImage(topImg, width - centerImg.getWidth(null), 0, null);
      }

      g.drawImage(centerImg, width - centerImg.getWidth(null), topHeight, null);

      if(null != bottomImg)
      {
        g.drawImage(bottomImg, width - centerImg.getWidth(null), height -
          bottomHeight, null);
      }

      g.dispose();
      buffer.flush();

      return new ImageIcon(buffer);
    }
  }

  private final String stripNumericPrefix(String label)
  {
    if(null == label || label.length() == 0)
    {
      return label;
    }

    // Skips leading digits, dots and spaces: "1.2 Title" becomes "Title", and a label made only of
    // such characters becomes empty.
    byte c = (byte) label.charAt(0);
    int i = 0;

    while((c >= '0' && c <= '9') || c == '.' || c == ' ')
    {
      if(++i >= label.length())
      {
        break;
      }

      c = (byte) label.charAt(i);
    }

    return label.substring(i);
  }

  public ImageLabel createImageLabel(String picture, int width, int height)
  {
    // Returns null when the image is missing, unreadable or narrower than width.
    ImageLabel label = new ImageLabel();
    ImageLabel result = tileLabelVertically(label, picture, width, height);

    return result;
  }

  private final ImageLabel tileLabelVertically(ImageLabel label, String picture,
    int width, int height)
  {
    Image tmpImg = null;

    // The label is resized before any check, so sizing happens even when null is returned.
    if((label.getWidth() != width) || (label.getHeight() != height))
    {
      label.setSize(width, height);
    }

    if(null == picture)
    {
      Log.info("Could not create component: no file name given.");

      return null;
    }

    if(null == resources)
    {
      Log.info("Could not create component '" + picture + "': no jar resource known.");

      return null;
    }

    byte[] bytes = resources.getResource(picture);

    if(null == bytes)
    {
      Log.info("Could not create component '" + picture + "': no image data given.");

      return null;
    }

    // Create image
    tmpImg = decodeImage(bytes);

    if(null == tmpImg)
    {
      Log.info("Could not create component '" + picture + "': corrupt image data.");

      return null;
    }

    ImageIcon icon;

    if(tmpImg.getWidth(null) < width)
    {
      Log.info("Could not create component '" + picture + "': component is not wide enough.");

      return null;
    }

    int tmpHeight = tmpImg.getHeight(null);

    if(tmpImg.getWidth(null) == width && tmpHeight == height)
    {
      icon = new ImageIcon(tmpImg);
    }
    else
    {
      BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics g = buffer.getGraphics();

      // Repeats the image down the buffer: height 50 with a 20-pixel image draws at 0, 20 and 40,
      // the last copy cut off at the bottom; an image wider than width is cut off on the right.
      for(int tmp = 0; tmp < height; tmp += tmpHeight)
      {
        g.drawImage(tmpImg, 0, tmp, null);
      }

      g.dispose();
      buffer.flush();
      icon = new ImageIcon(buffer);
    }

    label.setIcon(icon);

    return label;
  }

  public ImageLabel createTiledLabel(String leftimage, String centerimage,
    int width, int height)
  {
    // Returns null when the left image is missing, unreadable or lower than height.
    ImageLabel label = new ImageLabel();
    ImageLabel result = tileLabelHorizontally(label, leftimage, centerimage,
      width, height);

    return result;
  }

  public ImageLabel tileLabelHorizontally(ImageLabel label, String leftimage, String centerimage, int width, int height)
  {
    Image tmpImg = null;

    if((label.getWidth() != width) || (label.getHeight() != height))
    {
      label.setSize(width, height);
    }

    if(null == leftimage)
    {
      Log.info("Could not create component: no file name given.");

      return null;
    }

    if(null == resources)
    {
      Log.info("Could not create component '" + leftimage + "': no jar resource known.");

      return null;
    }

    byte[] bytes = resources.getResource(leftimage);

    if(null == bytes)
    {
      Log.info("Could not create component '" + leftimage + "': no image data given.");

      return null;
    }

    // Create left image
    tmpImg = decodeImage(bytes);

    if(null == tmpImg)
    {
      Log.info("Could not create component '" + leftimage + "': corrupt image data.");

      return null;
    }

    ImageIcon icon;

    if(tmpImg.getHeight(null) < height)
    {
      Log.info("Could not create component '" + leftimage + "': component is not high enough.");

      return null;
    }

    int tmpWidth = tmpImg.getWidth(null);

    if(tmpWidth == width && tmpImg.getHeight(null) == height)
    {
      icon = new ImageIcon(tmpImg);
    }
    else
    {
      Image scaleImage = null;

      // A fill image is needed only when the left image is narrower than width; the center image
      // is used when readable, else the left image repeats.
      if(tmpWidth < width)
      {
        // Create scale image
        if(null != centerimage)
        {
          bytes = resources.getResource(centerimage);

          if(null != bytes)
          {
            scaleImage = decodeImage(bytes);

            if(null == scaleImage)
            {
              Log.info("Could not create component '" + centerimage + "': corrupt image data.");

              return null;
            }

            if(scaleImage.getHeight(null) < height)
            {
              Log.info("Could not create component '" + centerimage + "': component is not high enough.");

              return null;
            }
          }
        }

        if(null == scaleImage)
        {
          scaleImage = tmpImg;
        }
      }

      BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics g = buffer.getGraphics();
      g.drawImage(tmpImg, 0, 0, null);

      // When the left image is already at least width wide, tmp starts at or beyond width, so the
      // loop never touches the null scaleImage.
      for(int tmp = tmpWidth; tmp < width; tmp += scaleImage.getWidth(null))
      {
        g.drawImage(scaleImage, tmp, 0, null);
      }

      g.dispose();
      buffer.flush();
      icon = new ImageIcon(buffer);
    }

    label.setIcon(icon);

    return label;
  }

  public ImageLabel createSplitLabel(String leftimage, String text, int twidth, int width, int height)
  {
    ImageLabel label = new ImageLabel();
    // Returns null when no jar is known or the header parts are missing, unreadable or do not fit
    // the sizes.
    ImageLabel result = buildSplitLabel(label, leftimage, text, twidth, width, height);

    return result;
  }

  public ImageLabel buildSplitLabel(ImageLabel label, String leftimage, String text, int twidth, int width, int height)
  {
    Image tmpImg = null;
    byte[] bytes = null;

    // The jar check comes before resizing, so unlike the other builders a missing jar leaves the
    // label size unchanged.
    if(null == resources)
    {
      Log.info("Could not create component: no jar resource known.");

      return null;
    }

    if((label.getWidth() != width) || (label.getHeight() != height))
    {
      label.setSize(width, height);
    }

    ImageIcon icon2 = null;

    if(null != leftimage)
    {
      // A left image that exists in the jar becomes the whole icon, decoded once and cached under
      // its path; the text and sizes are then not used.
      icon2 = (ImageIcon) labelIconCache.get(leftimage);

      if(null == icon2 && resources.hasResource(leftimage))
      {
        bytes = resources.getResource(leftimage);

        if(null == bytes)
        {
          Log.info("Could not create component '" + leftimage + "': no image data given.");

          return null;
        }

        // Create image
        tmpImg = decodeImage(bytes);

        if(null == tmpImg)
        {
          Log.info("Could not create component '" + leftimage + "': corrupt image data.");

          return null;
        }

        icon2 = new ImageIcon(tmpImg);
        labelIconCache.put(leftimage, icon2);
      }
    }

    if(null == icon2)
    {
      // Key joins text and the three sizes: "Title" with 100, 300 and 24 gives "Title10030024".
      String cacheLabel = text + String.valueOf(twidth) + String.valueOf(width) +
        String.valueOf(height);
      icon2 = (ImageIcon) labelIconCache.get(cacheLabel);

      if(null == icon2)
      {
        Image leftImg = null;
        Image centerImg = null;
        Image rightImg = null;

        if(null == headerLeftImage || null == headerCenterImage || null == headerRightImage)
        {
          Log.info("Could not create component '" + text + "': no image data given.");

          return null;
        }

        // Create image
        leftImg = decodeImage(headerLeftImage);
        centerImg = decodeImage(headerCenterImage);
        rightImg = decodeImage(headerRightImage);

        if(null == leftImg || null == centerImg || null == rightImg)
        {
          Log.info("Could not create component '" + text + "': corrupt image data.");

          return null;
        }

        if(leftImg.getHeight(null) < height || centerImg.getHeight(null) < height ||
          rightImg.getHeight(null) < height)
        {
          Log.info("Could not create component '" + text + "': component is not high enough.");

          return null;
        }

        int leftWidth = leftImg.getWidth(null);
        int centerWidth = centerImg.getWidth(null);
        int rightWidth = rightImg.getWidth(null);

        // The left part must fit within twidth, and the center part must fit after twidth inside
        // width.
        if(leftWidth > twidth)
        {
          Log.info("Could not create component '" + text + "': Left image is wider than given text width.");

          return null;
        }

        if(centerWidth + twidth > width)
        {
          Log.info("Could not create component: Combined Text and center widths are wider than label width.");

          return null;
        }

        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = buffer.getGraphics();
        int xpos = 0;

        // The left part repeats until it passes twidth: 30 pixels wide with twidth 100 draws at 0,
        // 30, 60 and 90, so the center starts at 120.
        while(xpos < twidth)
        {
          g.drawImage(leftImg, xpos, 0, null);
          xpos += leftWidth;
        }

        g.drawImage(centerImg, xpos, 0, null);
        xpos += centerWidth;

        while(xpos < width)
        {
          g.drawImage(rightImg, xpos, 0, null);
          xpos += rightWidth;
        }

        g.setColor(headerTextColor);
        g.setFont(headerFont);
        // Text is drawn once at the configured header position in headerFont and headerTextColor,
        // regardless of twidth.
        g.drawString(text, headerTextX, headerTextY);
        g.dispose();
        buffer.flush();

        icon2 = new ImageIcon(buffer);
        labelIconCache.put(cacheLabel, icon2);
      }
    }

    label.setIcon(icon2);

    return label;
  }
}
