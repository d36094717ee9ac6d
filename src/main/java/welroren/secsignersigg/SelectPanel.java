package welroren.secsignersigg;

/**
 * Panel, in dem der Smartcard-Auswahlelement, Initialisierungselement, sowie
 * das Fortschrittselement platziert werden kann.
 */

class SelectPanel extends BasePanel {
  private ImageLabel selectButton; 
  private ImageLabel initButton = new ImageLabel();
  private ImageLabel progressPanel = new ImageLabel();

  /**
   * Erzeugt ein neues Auswahlpanel.
   * 
   * @param select
   *          true zum Erzeugen des Auswahlelements.
   * @param certCount sig certs found
   * @param initialize
   *          true zum Erzeugen des Initialisierungselementes.
   * @param progress
   *          true zum Erzeugen des Fortschrittselementes.
   */

  protected SelectPanel(boolean select, int certCount, boolean initialize,
      boolean progress) {
    super(select, certCount, initialize, progress);
  }

  /**
   * Erzeugt die Komponenten, falls noch nicht geschehen.
   * 
   * @see BasePanel#initialize()
   */
  @Override
  public void initialize() {
    super.initialize();
    setLayout(null);
    // Width is fixed at 206 and height is at least 450, even for shorter applets.
    setSize(206, Math.max(getHost().getPanelHeight(), 450));
    SignerSettings settings = getHost().getApplication().getConfig();
    int height1 = settings.getTotalHeight();
    int height2 = settings.getTopHeight();
    int w = 166, h;

    ResourceJar loader = getHost().getApplication().getResourceLoader();
    ComponentFactory factory = getHost().getApplication()
        .getComponentFactory();
    // Without the init image resource, buttons are built from the settings heights. The select
    // button takes the top height and the init button takes the rest. Example: total 300, top 120
    // gives an init button 180 high at y=120.
    if (null == loader.getResource("gfx/n_init_1_on.gif")) {
      // If the total height is not greater than the top height, no buttons are created and the
      // default empty initButton is added instead.
      if (height1 > height2) {
        selectButton = factory.createSelectLabel(0,
            getText(91000041), w, height2);
        selectButton.setBounds(0, 0, w, height2);
        contentPanel.add(selectButton);
        h = height1 - height2;
        initButton = factory.createSelectLabel(2,
            getText(91000042), w, h);
        initButton.setBounds(0, height2, w, h);
        initButton.setEnabled(true);
      } else {
        Log
            .warn("Cannot create select element for hardware initialisation': Init height 0 too small.");
      }
    } else {
      initButton.setImageSource(loader);
      initButton.setIconName("gfx/n_init_1_on.gif");
      initButton.setBounds(0, 0, w, height1);
    }
    // Runs on both branches; initButton is never null because of its field initialiser.
    contentPanel.add(initButton);
    addPanel(0, progressPanel); 
    // Places the row 196 pixels above the applet bottom, plus the 10 added below. Example: height
    // 500 gives y=304 and a row at 314.
    int y = getHost().getPanelHeight() - 196;
    menuBottom = height1;
    placeNavigation(10+y,height1,true);
  }

  /**
   * Setzt die oberfl&auml;che auf die Anfangswerte zur&uuml;ck.
   * 
   */
  @Override
  public void resetState() {
    super.resetState();
  }
}
