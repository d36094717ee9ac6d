package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * A panel that displays signed XML documents with navigation between
 * documents, layers, child forms and partner nodes.
 */
class SignedDocumentPanel extends JPanel {

  /**
   * The total number of documents available.
   */
  private int documentCount;

  /**
   * The index of the document to be displayed as an integer from
   * <tt>0</tt> to <tt>documentCount - 1</tt>.
   */
  private int documentIndex = 0;

  /**
   * The document signers.
   */
  private String[] signers;

  /**
   * The digest algorithms used for the signatures.
   */
  private String[] digestAlgorithms;

  /**
   * The signature algorithms used for the signatures.
   */
  private String[] signatureAlgorithms;

  /**
   * The embedded XML documents.
   */
  private byte[][] documents;

  /**
   * The character encodings for the embedded documents.
   */
  private String[] charsets;

  /**
   * The transform filter list.
   */
  private String[] filterNames;

  /**
   * The transform filters.
   */
  private XPathTransformFilter[][] filters;

  /**
   * The text naming the signer.
   */
  private String signerText;

  /**
   * The number of transporter groups, the length of
   * <tt>transporters</tt> or <tt>0</tt>.
   */
  private int transporterCount = 0;

  /**
   * The index of the transporter data set that is presently
   * on display.
   */
  private int transporterIndex = 0;

  /**
   * Used when resuming from a child node of the main document.
   */
  private int previousTransporterIndex = 0;

  /**
   * Indicates that the scroll level needs to be reset to <tt>0</tt>.
   */
  private boolean resetScroll = false;

  /**
   * The label column width in pixels.
   */
  private int valueWidth = 250;

  /**
   * The value column width in pixels.
   */
  private int contentWidth = 490;

  /**
   * The width of a transporter column.
   */
  private int columnWidth = 140;

  /**
   * The width of the child node buttons.
   */
  private int buttonWidth = 260;

  /**
   * The margin between labels and values in pixels.
   */
  private int margin = 10;

  /**
   * The vertical gap between rows in pixels.
   */
  private int gap = 6;

  /**
   * The height of a form line in pixels.
   */
  private int rowHeight = 20;

  /**
   * The pixels to start the next text field at.
   */
  private int yPos;

  /**
   * The height of the header field in pixels.
   */
  private int headerHeight = 30;

  /**
   * The total panel width in pixels. The table panels are inside
   * scroll panes anyway.
   */
  private int totalWidth = valueWidth + contentWidth + margin;

  /**
   * A total height value related to <tt>totalWidth</tt> while
   * populating the panel.
   */
  private int totalHeight = 800;

  /**
   * The XML document that contains the content,
   * for example, a BGS document.
   */
  private Element documentRoot;

  /**
   * The node presently displayed, either the document root or
   * a child form.
   */
  private Element currentNode;

  /**
   * The current layer of <tt>currentNode</tt>.
   */
  private Element currentLayer;

  /**
   * The layers of <tt>currentNode</tt>.
   */
  private Element[] layers;

  /**
   * The total number of layers.
   */
  private int layerCount;

  /**
   * The layer that is presently in view, an integer from
   * <tt>0</tt> to <tt>layerCount - 1</tt>.
   */
  private int layerIndex = 0;

  /**
   * The document title.
   */
  private String documentTitle;

  /**
   * The layer navigation buttons.
   */
  JButton layerPrevButton, layerNextButton;

  /**
   * The layer label.
   */
  private JLabel layerLabel;

  /**
   * The document navigation buttons.
   */
  JButton documentPrevButton, documentNextButton;

  /**
   * The document number label.
   */
  private JLabel documentLabel;

  /**
   * Parent nodes in case we are in a child.
   */
  private Vector parentNodes = new Vector();

  /**
   * Parent layer IDs in case we are in a child.
   */
  private Vector parentLayerIndexes = new Vector();

  /**
   * Child nodes in case we have any.
   */
  private Vector childNodes = new Vector();

  /**
   * How many child nodes?
   */
  private int childCount = 0;

  /**
   * Transporter buttons.
   */
  private JButton[] transporterButtons;

  /**
   * Transporters grouped by name. The first ("0" index) one is the default displayed.
   */
  private Element[][] transporters;

  /**
   * Child buttons.
   */
  private JButton[] childButtons;

  /**
   * Back button from child content. The last entries of
   * <tt>parentNodes</tt> and <tt>parentLayerIndexes</tt> are removed.
   */
  private JButton backButton = new JButton("zur\u00fcck");

  /**
   * Whether the partners section has already been added.
   */
  private boolean partnersHeaderShown;

  /**
   * The text font to use.
   */
  private Font plainFont;

  /**
   * The name label font to use.
   */
  private Font boldFont;

  /**
   * The header font to use.
   */
  private Font headerFont;

  /**
   * Element names of the waste management partners, which are
   * shown in a separate section.
   */
  private static final HashMap transporterKeys = new HashMap();
  static {
    transporterKeys.put("Abfallerzeuger", "");
    transporterKeys.put("Erzeugerbetrieb", "");
    transporterKeys.put("Erzeuger", "");
    transporterKeys.put("Befoerderer", "LfdNrBefoerderer");
    transporterKeys.put("Abfallentsorger", "");
    transporterKeys.put("Entsorger", "");
    transporterKeys.put("Lager", "");
  }

  /**
   * Element names whose labels get a shaded background.
   */
  private static final HashMap shadedKeys = new HashMap();

  /**
   * Element names that are collected into a child node named
   * by the mapped value.
   */
  private static final HashMap aliasKeys = new HashMap();
  static {
    aliasKeys.put("UNSNummer", "UNSListe");
    aliasKeys.put("UNSNummern", "UNSListe");
  }

  /**
   * Element names of forms that are shown as child nodes.
   */
  private static final HashMap formNames = new HashMap();
  static {
    formNames.put("Adressanforderung", "");
    formNames.put("AE", "");
    formNames.put("AGSBescheid", "");
    formNames.put("AltholzV", "");
    formNames.put("AltoelV", "");
    formNames.put("BB", "");
    formNames.put("BGSDokument", "");
    formNames.put("BGSExzerpt", "");
    formNames.put("BGSNrAnforderung", "");
    formNames.put("Dateianhang", "");
    formNames.put("EGFDokument", "");
    formNames.put("DADokument", "");
    formNames.put("ENSNAnordnung", "");
    formNames.put("ENSNDokument", "");
    formNames.put("ENSNExzerpt", "");
    formNames.put("EB", "");
    formNames.put("FRDokument", "");
    formNames.put("FreieXMLStruktur", "");
    formNames.put("GGVS", "");
    formNames.put("Mitteilung", "");
    formNames.put("Nachforderung", "");
    formNames.put("Nachricht", "");
    formNames.put("Quittung", "");
    formNames.put("RegisterAnforderung", "");
    formNames.put("RegisterAuszug", "");
    formNames.put("Registrierungsantrag", "");
    formNames.put("Registrierungsauftrag", "");
    formNames.put("Registrierungsquittung", "");
    formNames.put("PCBAbfallV", "");
    formNames.put("UNSDokument", "");
    formNames.put("VE", "");
  }

  /**
   * Forms whose repeated occurrences are merged into the first one.
   */
  private static final HashMap expandedFormNames = new HashMap();
  static {
    expandedFormNames.put("AE", "");
    expandedFormNames.put("VE", "");
  }

  /**
   * The inner values of some forms
   * for the current panel.
   */
  private static final HashMap cachedValues = new HashMap();

  /**
   * The form key sets for the current panel.
   */
  private static final HashMap cachedKeySets = new HashMap();

  /**
   * Element names that are only listed if they have non-empty
   * text content, i.e. <tt>&lt;Postfach&gt;&lt;/Postfach&gt;</tt>
   * won't show as a part of the address. Any other node is
   * shown if it has non-empty inner content.
   */
  private static final HashMap contentCheckedKeys = new HashMap();
  static {
    contentCheckedKeys.put("Name", "");
    contentCheckedKeys.put("Postfach", "");
  }

  /**
   * Element names used as the key prefix for their children.
   */
  private static final HashMap transparentKeys = new HashMap();
  static {
    transparentKeys.put("Daten", "");
  }

  /**
   * The labels per key, if a label is already existing.
   */
  private static final HashMap labelsByKey = new HashMap();

  /**
   * Keys that should never be displayed.
   */
  private static final HashMap hiddenKeys = new HashMap();
  static {
    hiddenKeys.put("*Dokument", "");
    hiddenKeys.put("*Layer", "");
    hiddenKeys.put("ATBListe", "");
    hiddenKeys.put("Auszug", "");
    hiddenKeys.put("BehoerdlicheNummer", "");
    hiddenKeys.put("BGSsolo", "");
    hiddenKeys.put("BGSmitUNS", "");
    hiddenKeys.put("Charge", "");
    hiddenKeys.put("Daten", "");
    hiddenKeys.put("Deckblatt", "");
    hiddenKeys.put("IndicatorEN", "");
    hiddenKeys.put("IndicatorFreistellung", "");
    hiddenKeys.put("IndicatorFreiwilligeRuecknahme", "");
    hiddenKeys.put("IndicatorMitBB", "");
    hiddenKeys.put("IndicatorVermerke", "");
    hiddenKeys.put("Rechtsbehelf", "");
    hiddenKeys.put("Root", "");
  }

  /**
   * Add new element keys like "Deponieklasse" to define the text
   * that will be displayed as the label, instead of displaying
   * the lookup key directly.
   */
  private static final HashMap displayNames = new HashMap();
  static {
    displayNames.put("Abfall", "Allgemeine Angaben zum Abfall");
    displayNames.put("Abfallschluessel", "Abfallschl\u00fcssel");
    displayNames.put("Abfallschluesselnummer", "Abfallschl\u00fcssel-Nr.");
    displayNames.put("AbsenderBehoerde", "Absender Beh\u00f6rde");
    displayNames.put("AnhaengerAuflieger", "Kfz-Kennzeichen (Auflieger/Anh\u00e4nger)");
    displayNames.put("AltholzV", "Altholz");
    displayNames.put("AltoelV", "Alt\u00f6l");
    displayNames.put("AE", "Annahmeerkl\u00e4rung (AE)");
    displayNames.put("Arbeitsstaettennummer", "Arbeitsst\u00e4tten-Nr.");
    displayNames.put("ATBListe", "Annahmeerkl\u00e4rung (AE)");
    displayNames.put("BB", "Beh\u00f6rdliche Best\u00e4tigung (BB)");
    displayNames.put("BeantragteLaufzeit", "Beantragte Laufzeit");
    displayNames.put("BevDatumVon", "Bevollm\u00e4chtigung Datum von");
    displayNames.put("BevDatumBis", "Bevollm\u00e4chtigung Datum bis");
    displayNames.put("BeaufDatumVon", "Beauftragung Datum von");
    displayNames.put("BeaufDatumBis", "Beauftragung Datum bis");
    displayNames.put("BeauftragungGrundAblehnung", "Ablehnungsgrund Beauftragung");
    displayNames.put("Begruendung", "Begr\u00fcndung");
    displayNames.put("Behoerde", "Beh\u00f6rde");
    displayNames.put("BehoerdlicheNr", "Beh\u00f6rdl.-Nr./PZ");
    displayNames.put("BehoerdlicheNummerErzeuger", "Beh\u00f6rdl.-Nr. Erzeuger");
    displayNames.put("Betriebsstaette", "Betriebsst\u00e4tte");
    displayNames.put("Bevollmaechtigter", "Bevollm\u00e4chtigter");
    displayNames.put("BevollmaechtigungGrundAblehnung", "Ablehnungsgrund Bevollm\u00e4chtigung");
    displayNames.put("Bezeichnung1", "Bezeichnung");
    displayNames.put("Bezeichnung2", "");
    displayNames.put("BGSDokument", "Begleitschein (BGS)");
    displayNames.put("Datum", "\u00dcbergabedatum");
    displayNames.put("Datum_1", "Datum von");
    displayNames.put("Datum_2", "Datum bis");
    displayNames.put("DatumVon", "Datum von");
    displayNames.put("DatumBis", "Datum bis");
    displayNames.put("DatumAblaufFrist", "Ablauf der Frist nach \u00a75 Abs.5");
    displayNames.put("DatumAusgangErzeugerbehoerde", "Eingang erford. Dokumente nach NachwV");
    displayNames.put("DatumEB", "Durch die Beh\u00f6rde best. Eingangsdatum");
    displayNames.put("DatumUebergabe", "\u00dcbergabedatum");
    displayNames.put("EB", "Eingangsbest\u00e4tigung (EB)");
    displayNames.put("EGFDokument", "Erg\u00e4nzendes Formblatt");
    displayNames.put("EMail", "E-Mail");
    displayNames.put("ENSNAnordnung", "Alternative Anordnung (AA)");
    displayNames.put("ENSNDokument", "Entsorgungsnachweis (EN)");
    displayNames.put("Entsorgungsanlage_1", "Entsorgungsanlage");
    displayNames.put("Entsorgungsanlage_2", "");
    displayNames.put("Erklaerung", "Erkl\u00e4rung");
    displayNames.put("Erklaerungspflichtiger", "Erkl\u00e4rungspflichtiger");
    displayNames.put("FreistellungsNr", "Frei-Nr./PZ");
    displayNames.put("GGVS", "Gefahrgut (ADR/GGVS)");
    displayNames.put("GueltigVon", "G\u00fcltig von");
    displayNames.put("GueltigBis", "G\u00fcltig bis");
    displayNames.put("Hausnummer", "Hausnr.");
    displayNames.put("IndicatorAnAEEntsorger", "Best\u00e4tigung ist%s an den Abfallentsorger gerichtet");
    displayNames.put("IndicatorAndienungsantragAbgelehnt", "Der Andienungsantrag ist%s abgelehnt");
    displayNames.put("IndicatorAnVEErzeuger", "Best\u00e4tigung ist%s an den Abfallerzeuger gerichtet");
    displayNames.put("IndicatorAnnahmeVerweigert", "Annahme des Abfalls wurde%s verweigert");
    displayNames.put("IndicatorBeauftragung", "Beauftragung wird%s akzeptiert");
    displayNames.put("IndicatorBeseitigung", "Beseitigung (Ja) od. Verwertung (Nein)");
    displayNames.put("IndicatorBestaetigung", "Zul\u00e4ssigkeit wird%s best\u00e4tigt");
    displayNames.put("IndicatorBevollmaechtigung", "Bevollm\u00e4chtigung wird%s akzeptiert");
    displayNames.put("IndicatorCPB", "Chemisch-/physikalische Behandlung");
    displayNames.put("IndicatorENSNNutzungUntersagt", "Privilegierter EN/SN darf nicht genutzt werden");
    displayNames.put("IndicatorEntscheidung", "Antrag%s stattgegeben");
    displayNames.put("IndicatorEntsorgerbehoerde", "Beh\u00f6rde agiert%s als Entsorgerbeh\u00f6rde");
    displayNames.put("IndicatorErsterstellung", "Erstellung (Ja) od. \u00c4nderung/Erg\u00e4nzung (Nein)");
    displayNames.put("IndicatorErzeugerbehoerde", "Beh\u00f6rde agiert%s als Erzeugerbeh\u00f6rde");
    displayNames.put("IndicatorFest", "fest");
    displayNames.put("IndicatorFluessig", "fl\u00fcssig");
    displayNames.put("IndicatorKeineZuweisungsentscheidung", "Eine Zuweisungsentscheidung ist nicht gef\u00e4llt");
    displayNames.put("IndicatorMaengel", "Unterlagen weisen M\u00e4ngel auf");
    displayNames.put("IndicatorFristhemmung", "M\u00e4ngel sind%s fristhemmend");
    displayNames.put("IndicatorAdrNonPublic", "Angaben bei Adressanfr. nicht ausgeben");
    displayNames.put("IndicatorODep", "Oberirdische Deponierung");
    displayNames.put("IndicatorQuittungsbeleg", "ATB hat Quittungsbeleg verwendet und%s unterschrieben");
    displayNames.put("IndicatorPastoes", "past\u00f6s");
    displayNames.put("IndicatorPrivUntersagt", "Die Nutzung des priv. EN/SN wird%s untersagt");
    displayNames.put("IndicatorRechnungsbeauftragung", "Rechnungsbeauftragung ist%s erteilt");
    displayNames.put("IndicatorRuecknahme", "R\u00fcckname");
    displayNames.put("IndicatorSonst", "Sonstige");
    displayNames.put("IndicatorStichfest", "stichfest");
    displayNames.put("IndicatorTherm", "Thermische Behandlung");
    displayNames.put("IndicatorUDep", "Untertage-Deponie");
    displayNames.put("IndicatorUnterlagenVollstaendig", "Unterlagen vollst\u00e4ndig");
    displayNames.put("IndicatorVerfahrensbevollmaechtigung", "Verfahrensbevollm\u00e4chtigung ist%s erteilt");
    displayNames.put("IndicatorVerwertungAnerkannt", "Die Verwertung wird%s anerkannt");
    displayNames.put("IndicatorVorbehandlung", "vorbehandelt");
    displayNames.put("IndicatorWiderruf", "Unter Vorbehalt des Widerrufs");
    displayNames.put("IndicatorZuweisung", "Der Abfall ist%s zugewiesen");
    displayNames.put("IndicatorZuweisungAufgehoben", "Die Zuweisung wird%s aufgehoben");
    displayNames.put("IndicatorZuweisungGeaendert", "Die Zuweisung wird%s ge\u00e4ndert");
    displayNames.put("LaufzeitBevollmaechtigung", "Laufzeit Bevollm\u00e4chtigung");
    displayNames.put("LaufzeitBeauftragung", "Laufzeit Beauftragung");
    displayNames.put("LfdNr", "lfd. Nr.");
    displayNames.put("LfdNrBefoerderer", "lfd. Nr. Bef\u00f6rderer");
    displayNames.put("Menge", "Menge in t");
    displayNames.put("Nachforderung", "Nachforderung (NAFO)");
    displayNames.put("NachweisNr", "EN-Nr./PZ");
    displayNames.put("Name1", "Name");
    displayNames.put("Name2", "Name (2)");
    displayNames.put("Name3", "Name (3)");
    displayNames.put("Name4", "Name (4)");
    displayNames.put("NameBev", "Name Bevollm\u00e4chtigter");
    displayNames.put("NameUndAdresse", "Name und Adresse");
    displayNames.put("NummerTopoKarte", "Nummer der top. Karte");
    displayNames.put("Ort_1", "Ort");
    displayNames.put("Ort_2", "");
    displayNames.put("PaginierNr", "BGS-Nr./PZ");
    displayNames.put("PCBAbfallV", "PCB Abf\u00e4lle");
    displayNames.put("Postleitzahl", "PLZ");
    displayNames.put("Pruefziffer", "Pr\u00fcfziffer");
    displayNames.put("RegisterAuszug", "Registerauszug");
    displayNames.put("RegisterAnforderung", "Registeranforderung");
    displayNames.put("RDVerfahren", "Entsorgungsverfahren R oder D");
    displayNames.put("Strasse_1", "Stra\u00dfe");
    displayNames.put("Strasse_2", "");
    displayNames.put("UNSNummer", "\u00dcbernahmeschein-Nummer");
    displayNames.put("UNSListe", "Liste der \u00dcbernahmescheinnummern");
    displayNames.put("VE", "Verantwortliche Erkl\u00e4rung (VE)");
    displayNames.put("VerantwortlicheErklaerung", "Verantwortliche Erkl\u00e4rung");
    displayNames.put("Vermerke", "Frei f\u00fcr Vermerke");
    displayNames.put("VorlaeufigeENNr", "Vorl\u00e4ufige EN-Nr.");
    displayNames.put("Volumen", "Volumen in m\u00b3");
    displayNames.put("Zugmaschine", "Kfz-Kennzeichen (Zug)");
  }

  /**
   * Add new element keys to display values for attributes
   * which sometimes contain *the* relevant information like
   * a quantity.
   */
  private static final HashMap attributeKeys = new HashMap();
  static {
    attributeKeys.put("ATBRolle", "ATBRolle");
    attributeKeys.put("ATBBefLfdNummer", "ATBBefLfdNummer");
    attributeKeys.put("dateiname", "Dateiname");
    attributeKeys.put("dateigroesse", "Dateigr\u00f6\u00dfe");
    attributeKeys.put("Einheit", "Einheit");
    attributeKeys.put("Fehlerklasse", "Fehlerklasse");
    attributeKeys.put("inhaltsTyp", "Inhaltstyp");
    attributeKeys.put("Menge", "Menge");
    attributeKeys.put("Nebenbestimmung", "Nebenbestimmung");
    attributeKeys.put("Index", "Lfd. Nummer");
    attributeKeys.put("LfdNrBefoerderer", "LfdNrBefoerderer");
  }

  /** The headline color. */
  private static final Color primaryColor = new Color(68, 109, 151);

  /** The first tone. */
  private static final Color lightColor = new Color(203, 217, 228);

  /** The second tone. */
  private static final Color inactiveColor = new Color(224, 233, 242);

  /** The default background. */
  private static final Color backgroundColor = new Color(231, 239, 245);

  /** The button color. */
  private static final Color buttonColor = new Color(145, 174, 197);

  /**
   * The header panel with the layer and document navigation.
   */
  JPanel layerPanel = new JPanel();

  /**
   * A scroll pane that contains the <tt>layerPanel.</tt>
   */
  JScrollPane layerScrollPane = new JScrollPane();

  /**
   * The inner document panel.
   */
  JPanel contentPanel = new JPanel();

  /**
   * A scroll pane that contains the <tt>contentPanel.</tt>
   */
  JScrollPane contentScrollPane = new JScrollPane();

  /**
   * A listener for re-loading a different document.
   */
  DocumentListener listener;

  /**
   * Creates the panel with a minimum width.
   *
   * @param width a minimum width
   * @param listener a listener that is told about the selected
   *        document, or <tt>null</tt>
   */
  public SignedDocumentPanel(int width, DocumentListener listener) {

    // These components replace the ones created by the field initializers, and only these new ones
    // are placed in the panel.
    layerPanel = new JPanel();
    layerScrollPane = new JScrollPane();
    layerScrollPane.setViewportView(layerPanel);
    contentScrollPane = new JScrollPane();
    contentPanel = new JPanel();
    contentScrollPane.setViewportView(contentPanel);
    this.listener = listener;
    // The default width is already 750 (250 + 490 + 10), so this cap keeps a larger request at
    // 750.
    if (width > totalWidth)
      totalWidth = Math.min(width, 750);

    plainFont = getFont();
    boldFont = plainFont.deriveFont(Font.BOLD);
    headerFont = plainFont
      .deriveFont(Font.BOLD, plainFont.getSize() + 2);

    layerPanel.setLayout(null);
    layerPanel.setSize(totalWidth, headerHeight);
    layerPanel.setBackground(backgroundColor);

    LayerNavListener layerListener = new LayerNavListener();
    layerPrevButton = new JButton("-");
    layerPrevButton.setBackground(lightColor);
    layerPrevButton.setOpaque(true);
    layerPrevButton.setForeground(primaryColor);
    layerPrevButton.setFocusPainted(false);
    layerPrevButton.setBorderPainted(false);
    layerPrevButton.setHorizontalAlignment(SwingConstants.LEFT);
    layerPrevButton.setHorizontalTextPosition(SwingConstants.LEFT);
    layerPrevButton.setFont(headerFont);
    layerPrevButton.setBounds(0, 0, 50, headerHeight);
    layerPrevButton.addActionListener(layerListener);
    layerPanel.add(layerPrevButton);

    layerLabel = new JLabel();
    layerLabel.setBackground(lightColor);
    layerLabel.setOpaque(true);
    layerLabel.setForeground(primaryColor);
    layerLabel.setFont(headerFont);
    layerLabel.setHorizontalAlignment(SwingConstants.CENTER);
    // The header pieces are placed side by side at fixed positions: a layer group starting at 0
    // and a document group starting at valueWidth + 180.
    layerLabel.setBounds(50, 0, valueWidth + 50, headerHeight);
    layerPanel.add(layerLabel);

    layerNextButton = new JButton("+");
    layerNextButton.setBackground(lightColor);
    layerNextButton.setOpaque(true);
    layerNextButton.setForeground(primaryColor);
    layerNextButton.setFocusPainted(false);
    layerNextButton.setBorderPainted(false);
    layerNextButton.setHorizontalAlignment(SwingConstants.LEFT);
    layerNextButton.setHorizontalTextPosition(SwingConstants.LEFT);
    layerNextButton.setFont(headerFont);
    layerNextButton.setBounds(valueWidth + 100, 0, 50, headerHeight);
    layerNextButton.addActionListener(layerListener);
    layerPanel.add(layerNextButton);

    DocumentNavListener documentListener = new DocumentNavListener();
    documentPrevButton = new JButton("-");
    documentPrevButton.setBackground(lightColor);
    documentPrevButton.setOpaque(true);
    documentPrevButton.setForeground(primaryColor);
    documentPrevButton.setFocusPainted(false);
    documentPrevButton.setBorderPainted(false);
    documentPrevButton.setHorizontalAlignment(SwingConstants.LEFT);
    documentPrevButton.setHorizontalTextPosition(SwingConstants.LEFT);
    documentPrevButton.setFont(headerFont);
    documentPrevButton.setBounds(valueWidth + 180, 0, 50, headerHeight);
    documentPrevButton.addActionListener(documentListener);
    layerPanel.add(documentPrevButton);

    documentLabel = new JLabel();
    documentLabel.setBackground(lightColor);
    documentLabel.setOpaque(true);
    documentLabel.setForeground(primaryColor);
    documentLabel.setFont(headerFont);
    documentLabel.setHorizontalAlignment(SwingConstants.CENTER);
    documentLabel.setBounds(valueWidth + 230, 0, columnWidth + 10, headerHeight);
    layerPanel.add(documentLabel);

    documentNextButton = new JButton("+");
    documentNextButton.setBackground(lightColor);
    documentNextButton.setOpaque(true);
    documentNextButton.setForeground(primaryColor);
    documentNextButton.setFocusPainted(false);
    documentNextButton.setBorderPainted(false);
    documentNextButton.setHorizontalAlignment(SwingConstants.LEFT);
    documentNextButton.setHorizontalTextPosition(SwingConstants.LEFT);
    documentNextButton.setFont(headerFont);
    documentNextButton.setBounds(valueWidth + 230 + columnWidth + 10, 0, 50, headerHeight);
    documentNextButton.addActionListener(documentListener);
    layerPanel.add(documentNextButton);

    layerScrollPane.setPreferredSize(new Dimension(totalWidth, headerHeight));
    contentPanel.setLayout(null);

    contentScrollPane.setMinimumSize(new Dimension(totalWidth, 0));
    contentPanel.setSize(new Dimension(totalWidth, totalHeight));
    setLayout(new BorderLayout());
    add(layerScrollPane, BorderLayout.NORTH);
    add(contentScrollPane, BorderLayout.CENTER);

    BackListener backListener = new BackListener();
    backButton.addActionListener(backListener);
  }

  /**
   * Sets the documents to render. This method automatically
   * triggers the display of the documents.
   *
   * @param signers the signers of the documents
   * @param digestAlgorithms the digest algorithms used for
   *        the signatures
   * @param signatureAlgorithms the signature algorithms used
   *        for the signatures
   * @param documents the XML documents, embedded in the
   *        signature
   * @param charsets the document character encoding
   * @param filterNames the XML filter names
   * @param filters the transforms that produced the documents
   * @param documentIndex the current document
   * @exception ParseException in case of invalid arguments
   */
  public void setDocuments(String[] signers,
      String[] digestAlgorithms, String[] signatureAlgorithms,
      byte[][] documents, String[] charsets, String[] filterNames,
      XPathTransformFilter[][] filters, int documentIndex)
      throws ParseException {
    // Null or empty documents are rejected, as are signer or charset arrays whose length differs
    // from the document count. The index is stored unchecked and used directly by loadDocument.
    documentCount = null == documents? 0 : documents.length;
    if (documentCount == 0)
      throw new ParseException("No data provided", 0);
    if (null == signers || documentCount != signers.length)
      throw new ParseException("Signer array has wrong length", 0);
    if (null == charsets || documentCount != charsets.length)
      throw new ParseException("Charset array has wrong length", 0);
    this.signers = signers;
    this.digestAlgorithms = digestAlgorithms;
    this.signatureAlgorithms = signatureAlgorithms;
    this.documents = documents;
    this.charsets = charsets;
    this.filterNames = filterNames;
    this.filters = filters;
    this.documentIndex = documentIndex;
    loadDocument();
  }

  /**
   * Loads the currently selected document and triggers a render.
   *
   * @exception ParseException in case of errors
   */
  public void loadDocument() throws ParseException {

    byte[] documentData = documents[documentIndex];
    String charset = charsets[documentIndex];
    String signer = signers[documentIndex];
    String digestAlgorithm = digestAlgorithms[documentIndex];
    String signatureAlgorithm = signatureAlgorithms[documentIndex];
    // Filter names and filters may be null as a whole. Then the parsed document is shown
    // untransformed.
    String filterName = null == filterNames? null : filterNames[documentIndex];
    XPathTransformFilter[] filters = null == this.filters? null : this.filters[documentIndex];
    // An empty signer gives no signer line in render().
    signerText = null == signer || signer.length() == 0? null : "Das Dokument wurde unterzeichnet von: " + signer;
    if (null == documentData)
      throw new ParseException("No XML data provided.", 0);
    // A missing charset defaults to UTF-8 both for decoding and for the parser argument.
    Element document = XmlParser.parseDocument(StringUtil.decodeBytes(documentData, charset != null? charset : "UTF-8"), documentData, (charset != null? charset : "UTF-8"), true);
    documentRoot = document;
    // The title is taken from the untransformed document, so it reflects the signed root even when
    // filters replace it.
    documentTitle = titleFor(documentRoot);
    if (null != filters) {
      // Replace the root by the nodes the transforms select.
      documentRoot = new Element((String) null, "Root");
      // Missing algorithm names default to sha256 and rsa for building the transformed nodes.
      for (Iterator iter = XmlSignature.buildTransformedNodes(document, filterName, filters, false, (null == digestAlgorithm ? "sha256" : digestAlgorithm), (null == signatureAlgorithm ? "rsa" : signatureAlgorithm)).iterator(); iter.hasNext();) {
        Node node = (Node)iter.next();
        if (node instanceof Element)
          documentRoot.addChild((Element)node);
        else if (node instanceof XmlTextNode)
          documentRoot.addNode((XmlTextNode)node);
        else if (node instanceof Attribute)
          documentRoot.addAttribute((Attribute)node);
        else
          Log.log("Filter returned unknown node type: " + node, 40);
      }
    }
    layers = layersOf(documentRoot);
    if (null == layers)
      throw new ParseException("Empty layer node", 0);
    layerCount = layers.length;
    Log.log("Found " + layerCount + " layers.", 40);
    parentNodes.removeAllElements();
    parentLayerIndexes.removeAllElements();
    cachedValues.clear();
    cachedKeySets.clear();
    currentNode = documentRoot;
    // The current layerIndex is kept here. The document listener resets it to 0 before reloading,
    // so it stays in range for the new document.
    currentLayer = layers[layerIndex];
    render();
  }

  /**
   * Returns a title name for a root or child node.
   *
   * @param node an element node
   * @return a name
   */
  private final String titleFor(Element node) {
    String key = node.getLocalName();
    String name = displayNames.containsKey(key) ? (String)displayNames.get(key) : key;
    // An ENSNDokument whose IndicatorEN is "false" is titled as an SN. findChild throws when the
    // indicator is missing or repeated; that is logged and the default title is kept.
    if (key.equalsIgnoreCase("ENSNDokument"))
      try {
        Element config = findChild(node, "IndicatorEN");
        if (null != config && config.getText().equalsIgnoreCase("false"))
          name = "Sammelentsorgungsnachweis (SN)";
      } catch (Exception anyException) {
        Log.error("ZKSPanel could not get the title: " + anyException.getMessage());
        Log.exception(anyException);
      }
    return name;
  }

  /**
   * Populates the panel with the main components.
   */
  private final void render() {

    // Reset the panel.
    transporters = groupTransporters(currentLayer);
    transporterCount = null == transporters? 0 : transporters.length;
    Log.log(transporterCount > 0? "Transporter " + transporterIndex + " of " + transporterCount + "." : "No transportes.", 40);
    // The scroll position is read before the content is removed, so redrawing the same view keeps
    // the place. Document changes set resetScroll to start at the top.
    int scrollPos = resetScroll ? 0 : contentScrollPane.getVerticalScrollBar().getValue();
    resetScroll = false;
    contentPanel.removeAll();
    int w = transporterCount * columnWidth;
    if (w > totalWidth) {
      // When the transporter columns would be wider than the panel, the column width shrinks one
      // pixel at a time until the row fits 750 pixels. For example, 6 groups at 140 pixels make
      // 840; the width drops to 125 and the row becomes exactly 750. The shrink lasts for later
      // renders because columnWidth is a field.
      while (w > 750) {
        columnWidth--;
        w = transporterCount * columnWidth;
      }
      // The panel width follows the shrunken column row, so the partner header and buttons span
      // the same width as the columns.
      totalWidth = w;
    }
    contentPanel.setBackground(backgroundColor);
    yPos = 0;

    // The main label and the signer.
    String labelName = parentNodes.size() == 0? layerTitle(currentLayer) : currentLayer.getLocalName();
    labelName = displayNames.containsKey(labelName) ? (String)displayNames.get(labelName) : labelName;
    JLabel mainLabel = new JLabel(" " + labelName);
    mainLabel.setBackground(lightColor);
    mainLabel.setOpaque(true);
    mainLabel.setForeground(primaryColor);
    mainLabel.setFont(headerFont);
    mainLabel.setBounds(0, yPos, valueWidth + margin + contentWidth, rowHeight + gap);
    contentPanel.add(mainLabel);
    // The main label is rowHeight + gap high, and the next row starts one more gap lower.
    yPos += rowHeight + 2 * gap;
    if (parentNodes.size() == 0 && null != signerText) {
      JLabel signerLabel = new JLabel(" " + signerText);
      signerLabel.setBackground(backgroundColor);
      signerLabel.setOpaque(true);
      signerLabel.setForeground(primaryColor);
      signerLabel.setFont(plainFont);
      signerLabel.setBounds(0, yPos, valueWidth + margin + contentWidth, rowHeight);
      contentPanel.add(signerLabel);
      yPos += rowHeight + gap;
    }

    // The main data.
    childCount = 0;
    childNodes.removeAllElements();
    partnersHeaderShown = false;
    // labelsByKey is cleared per render, so merging of repeated keys only happens within one view.
    labelsByKey.clear();

    // Loop over all children from <Layer>, caching them case by case.
    String layerName = currentLayer.getLocalName();
    String expectedLayerMarker = layerName.endsWith("Layer") ? "Layer" : null;
    // Layers named "...Layer" give shaded, prefixed rows. The layer name is also the cache key
    // when it is a merged form such as AE.
    showElements(currentLayer, expectedLayerMarker, expandedFormNames.containsKey(layerName) ? layerName : null);
    childCount = childNodes.size();
    if (childCount > 0) {

      // Start the children section with a header.
      yPos += gap;
      JLabel childrenLabel = new JLabel(" weitere Angaben:");
      childrenLabel.setBackground(backgroundColor);
      childrenLabel.setOpaque(true);
      childrenLabel.setForeground(primaryColor);
      childrenLabel.setFont(boldFont);
      childrenLabel.setBounds(0, yPos, valueWidth + margin + contentWidth, rowHeight);
      contentPanel.add(childrenLabel);

      // Add child buttons for all children nodes to the "main" page.
      yPos -= gap;
      ChildNavListener childListener = new ChildNavListener();
      childButtons = new JButton[childCount];
      for (int i = 0; i < childCount; i++) {
        String buttonKey = ((Element)childNodes.get(i)).getLocalName();
        String buttonName = displayNames.containsKey(buttonKey) ? (String)displayNames.get(buttonKey) : buttonKey;
        childButtons[i] = new JButton(null == buttonName? buttonKey : buttonName);
        childButtons[i].setBackground(buttonColor);
        childButtons[i].setForeground(Color.white);
        childButtons[i].setOpaque(true);
        childButtons[i].setFont(plainFont);
        // Buttons are laid out two per row. The even one is at x = 10 and the odd one at 10 + 260
        // + 10 = 280.
        int index = i % 2;
        if (index == 0)
          yPos += rowHeight + gap;
        childButtons[i].setBounds(margin + index * (buttonWidth + margin), yPos, buttonWidth, rowHeight);
        childButtons[i].addActionListener(childListener);
        contentPanel.add(childButtons[i]);
      }
      yPos += rowHeight + gap;
    }

    // Add a back button when a child is shown.
    if (parentNodes.size() > 0) {
      backButton.setBackground(buttonColor);
      backButton.setForeground(Color.white);
      backButton.setOpaque(true);
      backButton.setFont(plainFont);
      backButton.setBounds(margin, yPos, valueWidth, rowHeight);
      contentPanel.add(backButton);
      yPos += rowHeight + gap;
    }

    // Register the final height value and rebuild.
    totalHeight = yPos;
    Dimension size = new Dimension(totalWidth, totalHeight);
    contentPanel.setSize(size);
    contentPanel.setPreferredSize(size);
    contentPanel.revalidate();

    // Update the navigation header.
    layerPrevButton.setVisible(layerIndex > 0);
    layerNextButton.setVisible(layerIndex + 1 < layerCount);
    layerHeader();
    // layerHeader() has no side effects, so its result is only used here.
    layerLabel.setText("Layer " + (1 + layerIndex) + ": " + layerHeader());
    layerLabel.setVisible(layerCount > 1);
    documentPrevButton.setVisible(documentIndex > 0);
    documentNextButton.setVisible(documentIndex + 1 < documentCount);
    documentLabel.setText("Dokument " + (documentIndex + 1) + " von " + documentCount);
    layerScrollPane.revalidate();

    // Restore the scroll level in content area.
    Runnable layerScrollTask = new Runnable() {
      public void run() {
        layerScrollPane.getVerticalScrollBar().setValue(0);
      }
    };
    Runnable scrollTask = new Runnable() {
      public void run() {
        contentScrollPane.getVerticalScrollBar().setValue(scrollPos);
      }
    };
    contentScrollPane.revalidate();
    // The scroll restore runs later on the event thread, after the revalidated panel has its new
    // size. Otherwise the scroll bar could clamp the value to the old height.
    SwingUtilities.invokeLater(scrollTask);
  }

  /**
   * Returns a title for the current layer.
   *
   * @param layer a layer
   * @return a title
   */
  private final String layerTitle(Element layer) {
    return null == layer || !layer.getLocalName().endsWith("Layer")? documentTitle : layer.getLocalName();
  }

  /**
   * Returns a header name for the current layer.
   *
   * @return a layer name
   */
  private final String layerHeader() {
    String name = layers[layerIndex].getLocalName();
    name = aliasKeys.containsKey(name) ? (String)aliasKeys.get(name) : name;
    // The ATB role and running number are looked up via getNamespaceUri with these prefixed names
    // and appended when present.
    String value = layers[layerIndex].getNamespaceUri("lib:ATBRolle");
    name = null == value ? name : name + " " + value;
    value = layers[layerIndex].getNamespaceUri("lib:ATBBefLfdNummer");
    name = null == value ? name : name + " " + value;
    return name;
  }

  /**
   * Displays the displayable descendants of a node in the content
   * pane, adding cached values of merged forms.
   *
   * @param parent the parent element node
   * @param expectedPrefix the prefix of the component keys or <tt>null</tt>
   * @param cacheKey the key of cached form values or <tt>null</tt>
   */
  private final void showElements(Element parent, String expectedPrefix, String cacheKey) {
    HashSet cachedComponents = (HashSet)(null == cacheKey? null : cachedKeySets.get(cacheKey));
    // A null parent gives no iterator and nothing is shown. A null cache key means no merged
    // values apply.
    for (Iterator i = null == parent? null : parent.childIterator(); null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      Element node = (Element)next;
      String key = node.getLocalName();
      if (formNames.containsKey(key)) {

        // Add a child node for future reference.
        addChildNode(childNodes, node, expandedFormNames.containsKey(key));
      } else if (aliasKeys.containsKey(key) && !parent.getLocalName().equalsIgnoreCase((String)aliasKeys.get(key))) {
        String name = (String)aliasKeys.get(key);
        Element aliasNode = findNodeNamed(childNodes, name);
        if (null == aliasNode) {
          // The synthetic node has an empty namespace and is added once. Later alias elements
          // reuse it through findNodeNamed.
          aliasNode = new Element("", name);
          childNodes.add(aliasNode);
        }
        aliasNode.addChild(node);
      } else if (transporterOrder(node) >= 0 && cacheKey == null) {
        if (!partnersHeaderShown) {
          // A null prefix is passed on unchanged so that partner rows are not shaded when the
          // surrounding content has no prefix.
          addPartnersSection(null != expectedPrefix? expectedPrefix + ":" + key : null);
          partnersHeaderShown = true;
        }
      } else {

        // Assemble some stuff needed for caching.
        boolean shaded = null != expectedPrefix;
        String elementPrefix = key + elementSuffix(node);
        // String concatenation turns a null prefix into the literal "null:". Keys without a prefix
        // still differ from one another by their element part. Layer elements keep their bare name
        // so repeated layers share one key.
        String elementKey = expectedPrefix + ":" + (key.endsWith("Layer") ? key : elementPrefix);
        if (isDisplayable(key)) {

          // A display is scheduled for the current value.
          String label = (String)displayNames.get(key);
          // An empty display name deliberately gives a blank label, used for continuation lines
          // such as a second street line.
          label = null == label? key : label.length() == 0? "" : label;

          // ignore blank values.
          boolean store = false;
          try {
            // For Name and Postfach, empty text hides the element even when it has child content.
            if (contentCheckedKeys.containsKey(key)) {
              String text = node.getText();
              store = null != text && text.length() > 0;
            } else {
              store = hasNonEmptyContent(node);
            }
          } catch (Exception anyException) {
            Log.warn("ZKSPanel.showElements() could not check for content: " + anyException.getMessage());
            Log.exception(anyException);
          }
          if (store) {

            // The value should be displayed.
            String value = node.getText();
            // A null text marks a structured element. It then gets a bold full-width label and no
            // value area, and its children follow in the recursive call.
            boolean plain = null != value;
            // Any key containing "datum", in any case, has its text reformatted as a date.
            if (plain && key.toLowerCase().indexOf("datum") >= 0)
              value = formatDate(value);
            // Indicator values are booleans, where only "true" (ignoring case) counts as true. A
            // label with %s becomes a sentence with " nicht" inserted when false and no value
            // column. Otherwise the value is shown as Ja or Nein.
            if (key.toLowerCase().startsWith("indicator")) {

              // The value is a boolean.
              boolean r = plain? value.equalsIgnoreCase("true") : false;
              if (label.indexOf("%s") < 0) {
                value = r ? "Ja" : "Nein";
              } else {
                label = StringUtil.replace(label, "%s", r ? "" : " nicht");
                plain = false;
              }
              // This strips the 9-character "Indicator" prefix from labels that fell back to the
              // raw key.
              if (label.toLowerCase().startsWith("indicator"))
                label = label.substring(9);
            }
            // Only the first attribute is considered. Its value is appended to the text when its
            // local name is listed in attributeKeys, for example a quantity followed by its unit.
            Iterator attris = node.attributeIterator();
            if (null != attris && attris.hasNext()) {
              Object attribute = attris.next();
              if (null != attribute && attribute instanceof String) {
                String attShort = (String)attribute;
                int separator = attShort.indexOf(":");
                // This drops a namespace prefix such as "lib:" before the lookup.
                if (separator >= 0 && separator < attShort.length())
                  attShort = attShort.substring(separator + 1);
                if (attributeKeys.containsKey(attShort)) {
                  String aValue = node.getAttribute((String)attribute).getValue(false);
                  if (null == aValue)
                    Log.warn("Node " + node.getLocalName() + " contains attribute " + attShort + " without value.");
                  else
                    value = value + " " + aValue;
                }
              }
              if (attris.hasNext())
                Log.warn("Node " + node.getLocalName() + " contains several attributes. Only the first one is being displayed.");
            }

            // Add the content.
            JTextArea text = null;
            JLabel keyLabel = null;
            // A key seen before in this render updates the existing component instead of adding a
            // row. A changed label turns the label red, and a repeated value is written into the
            // existing text area in red.
            if (labelsByKey.containsKey(elementKey)) {

              // Has this layer/transporter already been added?
              Object p = labelsByKey.get(elementKey);
              if (p instanceof JTextArea)
                text = (JTextArea)p;
              if (p instanceof JLabel) {
                keyLabel = (JLabel)p;
                if (!keyLabel.getText().equals(" " + label)) {
                  keyLabel.setForeground(Color.red);
                  keyLabel.setText(" " + label);
                }
              }
            } else {

              // Create a new label for the key.
              keyLabel = new JLabel(" " + label);
              // shadedKeys is empty here, so every label gets the default background.
              keyLabel.setBackground(shadedKeys.containsKey(key)? lightColor : backgroundColor);
              keyLabel.setOpaque(true);
              keyLabel.setForeground(primaryColor);
              keyLabel.setFont(plain? plainFont : boldFont);
              // Labels without a plain value stretch over the value column and act as section
              // headings.
              keyLabel.setBounds(0, yPos, valueWidth + (plain? 0 : margin + contentWidth), rowHeight);
              contentPanel.add(keyLabel);
            }
            int componentHeight = rowHeight;
            if (null != text) {
              text.setForeground(Color.red);
              value = StringUtil.unescapeXml(value);
              // "---" is shown as an empty value, both here and for cached values.
              text.setText(value.equals("---")? "" : value);
            } else if (plain) {

              // This is a new text area, possibly with cached values.
              String cachedValue = null == cacheKey? null : (String)cachedValues.get(cacheKey + ":" + elementPrefix);
              text = new JTextArea(null == cachedValue? StringUtil.unescapeXml(value) : cachedValue.equals("---")? "" : cachedValue);
              text.setSize(contentWidth, rowHeight);
              text.setFont(plainFont);
              text.setLineWrap(true);
              text.setEditable(false);
              text.setBackground(Color.white);
              text.setForeground(null == cachedValue? Color.black : Color.red);
              text.setBounds(valueWidth + margin, yPos, contentWidth, text.getPreferredSize().height);
              contentPanel.add(text);
              componentHeight = Math.max(text.getHeight(), rowHeight);
            }

            // Mark the value as processed and remember the component.
            if (null != cachedComponents && cachedComponents.contains(elementPrefix))
              cachedComponents.remove(elementPrefix);
            // Only shaded rows are registered. This limits merging to rows under a prefix, such as
            // the nodes of one partner group.
            if (shaded) {
              if (null != text)
                labelsByKey.put(elementKey, text);
              else if (null != keyLabel)
                labelsByKey.put(elementKey, keyLabel);
            }
            // The row advances by the wrapped text height, but never by less than one form line.
            yPos += componentHeight + gap;
          }
        }
        // The prefix passed down follows three rules. A transparent element such as Daten becomes
        // the prefix itself. A shaded row passes its full key on. Otherwise the prefix is dropped.
        // The cache path grows with the key and suffix so it mirrors the paths built by
        // amendValues.
        showElements(node, transparentKeys.containsKey(key)? key : shaded? elementKey : null, null == cacheKey? null : cacheKey + ":" + key + elementSuffix(node));
      }
    }

    // Add stuff that has yet to be added.
    if (null != cachedComponents && !cachedComponents.isEmpty())
      for (Iterator j = cachedComponents.iterator(); j.hasNext(); ) {
        String elementPrefix = (String)j.next();
        final String value = null == elementPrefix? null : (String)cachedValues.get(cacheKey + ":" + elementPrefix);
        if (null != value) {
  
          // A value to display is still around.
          final JTextArea text = new JTextArea(value);
          text.setSize(contentWidth, rowHeight);
          text.setFont(plainFont);
          text.setLineWrap(true);
          text.setEditable(false);
          text.setBackground(Color.white);
          text.setForeground(Color.black);
          text.setBounds(valueWidth + margin, yPos, contentWidth, text.getPreferredSize().height);
          contentPanel.add(text);
          yPos += Math.max(text.getHeight(), rowHeight) + gap;
        }
      }
  }

  /**
   * Adds a child node to the list of children. If a node of the
   * same name is already listed and <tt>modifyName</tt> is set,
   * its values are cached instead.
   *
   * @param list the list to add the child to
   * @param node the node to add
   * @param modifyName whether a node of a known name is merged
   *        into the listed one
   */
  private final void addChildNode(Vector list, Element node, boolean modifyName) {

    if (null != list) {

      // Check if this node has been added before.
      String name = node.getLocalName();
      boolean isNew = true;
      for (int i = 0, n = list.size(); i < n; i++) {
        if (((Element)list.elementAt(i)).getLocalName().equalsIgnoreCase(name)) {

          // Another node of the same name has already been added.
          if (modifyName) {
            // Only forms listed in expandedFormNames (AE, VE) are merged. Their displayable values
            // go into the cache, keyed by form name, instead of adding a second child button.
            // Other repeated forms are added as separate children.
            amendValues(node, name);
            isNew = false;
          }
          break;
        }
      }
      if (isNew)
        list.add(node);
    }
  }

  /**
   * Caches the displayable values of a form node whose name has
   * been listed before, to be shown beside the listed one.
   *
   * @param parent the current element node
   * @param expectedPath the prefix to start with
   */
  private final void amendValues(Element parent, String expectedPath) {
    for (Iterator i = null == parent? null : parent.childIterator(); null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      Element node = (Element)next;
      String key = node.getLocalName();
      // Nested forms and alias elements are skipped so the cache matches what showElements renders
      // in place. Alias elements inside their own alias node are kept.
      if (!formNames.containsKey(key) && (!aliasKeys.containsKey(key) || parent.getLocalName().equalsIgnoreCase((String)aliasKeys.get(key)))) {

        // Assemble some stuff needed for caching.
        String elementSuffix = elementSuffix(node);
        if (isDisplayable(key)) {

          // A display is scheduled for the current value.
          String label = (String)displayNames.get(key);
          label = null == label? key : label.length() == 0? "" : label;

          // Ignore blank values.
          boolean store = false;
          try {
            if (contentCheckedKeys.containsKey(key)) {
              String text = node.getText();
              store = null != text && text.length() > 0;
            } else {
              store = hasNonEmptyContent(node);
            }
          } catch (Exception anyException) {
            Log.warn("ZKSPanel.amendValues() could not check for content: " + anyException.getMessage());
            Log.exception(anyException);
          }
          if (store) {

            // The value should be displayed.
            String value = node.getText();
            boolean plain = null != value;
            if (plain && key.toLowerCase().indexOf("datum") >= 0)
              value = formatDate(value);
            if (key.toLowerCase().startsWith("indicator")) {

              // The value is a boolean.
              boolean r = plain? value.equalsIgnoreCase("true") : false;
              if (label.indexOf("%s") < 0)
                value = r ? "Ja" : "Nein";
            }

            // Cache the value for later use.
            cachedValues.put(expectedPath + ":" + key + elementSuffix, StringUtil.unescapeXml(value));
            HashSet cachedComponents = (HashSet)cachedKeySets.get(expectedPath);
            if (null == cachedComponents) {
              cachedComponents = new HashSet();
              cachedKeySets.put(expectedPath, cachedComponents);
            }
            // The pending set holds keys relative to the form path. showElements removes the keys
            // it finds and appends the rest.
            cachedComponents.add(key + elementSuffix);
          }
        }
        // Children are visited even when the element itself is not displayable, so hidden wrapper
        // elements still contribute their descendants.
        amendValues(node, expectedPath + ":" + key + elementSuffix);
      }
    }
  }

  /**
   * Returns a key suffix built from the first attribute of an
   * element, its name and value if any.
   *
   * @param parent the current element node
   * @return the suffix for the element, or an empty string
   */
  private final String elementSuffix(Element parent) {
    String elementSuffix = "";
    Iterator attis = parent.attributeIterator();
    if (null != attis && attis.hasNext()) {
      Object k = attis.next();
      if (null != k && k instanceof String) {
        Attribute att = parent.getAttribute((String)k);
        String attValue = null == att? null : att.getValue(false);
        // The suffix is ":" plus the attribute name, plus ":" and its value when one exists. An
        // element without attributes gets "". This keeps repeated elements apart when they differ
        // only by attribute.
        elementSuffix += ":" + k + (null == attValue? "" : ":" + attValue);
      }
    }
    return elementSuffix;
  }

  /**
   * Reformats a date string for German display.
   *
   * @param iso the XML date <i>yyyy-MM-dd</i>
   * @return the date in the format <i>dd.MM.yyyy</i>
   */
  private final String formatDate(String iso) {
    int dash0 = iso.indexOf("-");
    // The second dash is only searched for when a first dash exists past position 0. A leading
    // dash or a single dash leaves the string unchanged.
    int dash1 = dash0 > 0 ? iso.indexOf("-", dash0 + 1) : -1;
    if (dash0 > 0 && dash1 > 0) {
      // A string whose first dash comes after more than two characters is read as year-first
      // (yyyy-MM-dd), so the day is taken from after the second dash. Otherwise it is read as
      // day-first and the outer parts swap roles. Either way the month stays in the middle, so a
      // day-first input comes out in the same order with dots.
      String day = dash0 > 2 ? iso.substring(dash1 + 1) : iso.substring(0, dash0);
      String year = dash0 > 2 ? iso.substring(0, dash0) : iso.substring(dash1 + 1);
      iso = day + "." + iso.substring(dash0 + 1, dash1) + "." + year;
    }
    return iso;
  }

  /**
   * Looks for a node as a named subnode.
   *
   * @param nodes a list of "many" nodes
   * @param key the requested name
   * @return the first element or <tt>null</tt> if none
   */
  private final Element findNodeNamed(Vector nodes, String key) {
    for (int i = 0, n = nodes.size(); i < n; i++) {
      Element node = (Element)nodes.elementAt(i);
      if (node.getLocalName().equalsIgnoreCase(key))
        return node;
    }
    return null;
  }

  /**
   * Returns the order number for transporter nodes. <tt>0</tt> is
   * a node of the selected transporter. The returned value is
   * negative if and only if the node is no partner node.
   *
   * @param node a node
   * @return the order number
   */
  private final int transporterOrder(Element node) {
    String key = node.getLocalName();
    if (transporterKeys.containsKey(key))
      return transporterName(node).equalsIgnoreCase(transporterName(transporters[transporterIndex][0])) ? 0 : 1;
    return -1;
  }

  /**
   * Returns whether this key is configured for being displayed.
   *
   * @param key a node name
   * @return whether this should be displayed
   */
  private final boolean isDisplayable(String key) {
    // Forms never appear as rows. They are shown only as child buttons.
    if (formNames.containsKey(key))
      return false;
    if (hiddenKeys.containsKey(key))
      return false;
    // A hidden key starting with * hides names ending with the rest, such as any "...Dokument" or
    // "...Layer". A * later in the key hides names with that prefix.
    for (Iterator i = hiddenKeys.keySet().iterator(); i.hasNext(); ) {
      String subject = (String)i.next();
      int position = subject.indexOf("*");
      if (position == 0) {
        if (key.endsWith(subject.substring(1)))
          return false;
      } else
      if (position > 0) {
        if (key.startsWith(subject.substring(0, position)))
          return false;
      }
    }
    return true;
  }

  /**
   * Add a header at the current position 
   * for partner nodes, rendered in a table.
   *
   * @param expectedPath the prefix to use
   */
  private final void addPartnersSection(String expectedPath) {

    // Add a header.
    yPos += gap;
    JLabel partnersLabel = new JLabel(" Angaben zu den Abfallwirtschaftsbeteiligten");
    partnersLabel.setBackground(lightColor);
    partnersLabel.setOpaque(true);
    partnersLabel.setForeground(primaryColor);
    partnersLabel.setFont(boldFont);
    partnersLabel.setBounds(0, yPos, totalWidth, rowHeight);
    contentPanel.add(partnersLabel);
    yPos += rowHeight;

    // Add transporter buttons, if feasible.
    if (transporterCount > 1) {
      TransporterListener transporterListener = new TransporterListener();
      transporterButtons = new JButton[transporterCount];
      for (int i = 0; i < transporterCount; i++) {
        transporterButtons[i] = new JButton(transporterName(transporters[i][0]));
        transporterButtons[i].setBackground(transporterIndex == i? backgroundColor : inactiveColor);
        transporterButtons[i].setOpaque(true);
        transporterButtons[i].setForeground(primaryColor);
        transporterButtons[i].setFont(plainFont);
        transporterButtons[i].setFocusPainted(false);
        transporterButtons[i].setBorderPainted(false);
        transporterButtons[i].setHorizontalAlignment(SwingConstants.LEFT);
        transporterButtons[i].setHorizontalTextPosition(SwingConstants.LEFT);
        transporterButtons[i].addActionListener(transporterListener);
        // Every button except the last is one pixel narrower than its column, which leaves room
        // for the separator. The last button takes the rest of totalWidth. For example, 3 columns
        // of 140 in a 750 panel give widths 139, 139 and 470.
        int w = i < transporterCount - 1 ? columnWidth - 1 : totalWidth - i * columnWidth;
        transporterButtons[i].setBounds(i * columnWidth, yPos, w, rowHeight);
        contentPanel.add(transporterButtons[i]);
        if (i < transporterCount - 1) {
          JLabel separator = new JLabel();
          // The separators on either side of the selected button are drawn in the headline color
          // and all others in the light tone. Together with the top bars below, this outlines the
          // selected tab.
          separator.setBackground(i != transporterIndex - 1 && i != transporterIndex? lightColor : primaryColor);
          separator.setBounds(i * columnWidth + w, yPos, 1, rowHeight);
          separator.setOpaque(true);
          contentPanel.add(separator);
        }
      }
      yPos += rowHeight;

      // Add a square around the current transporter desc.
      if (transporterIndex > 0) {
        // The top bar runs from the left edge to the start of the selected column, leaving a gap
        // over the selected tab so it looks open to the content below.
        int w = transporterIndex * columnWidth;
        JLabel topBar = new JLabel();
        topBar.setOpaque(true);
        topBar.setBackground(primaryColor);
        topBar.setBounds(0, yPos, w, 1);
        contentPanel.add(topBar);
      }
      if (transporterIndex < transporterCount - 1) {
        // The second bar starts at the last pixel of the selected column, where its right
        // separator sits, and runs to the panel edge.
        int x = (transporterIndex + 1) * columnWidth - 1;
        JLabel topBar = new JLabel();
        topBar.setOpaque(true);
        topBar.setBackground(primaryColor);
        topBar.setBounds(x, yPos, totalWidth - x, 1);
        contentPanel.add(topBar);
      }
      // This condition is true whenever there are at least two transporters, which is already the
      // case inside this block. It reserves the one-pixel row taken by the top bars.
      if (transporterIndex > 0 || transporterIndex < transporterCount - 1)
        yPos++;
    }

    // Add a header for the current transporter.
    int h = rowHeight + 2 * gap;
    // The header and the content always come from group transporterIndex. It must be a valid group
    // index, which the listeners keep by resetting it to 0 or to a stored value.
    JLabel remoteLabel = new JLabel(" " + transporterName(transporters[transporterIndex][0]));
    remoteLabel.setBackground(backgroundColor);
    remoteLabel.setForeground(primaryColor);
    remoteLabel.setFont(boldFont);
    remoteLabel.setBounds(0, yPos, totalWidth, h);
    contentPanel.add(remoteLabel);
    yPos += h;

    // Show the data of all nodes of the selected transporter.
    int n = transporters[transporterIndex].length;
    // Every node in the selected group is shown under the same prefix, so equal keys across nodes
    // of one partner share a row through labelsByKey.
    for (int j = 0; j < n; j += 1) {
      showElements(transporters[transporterIndex][j], expectedPath, (String)null);
    }

    // Add a footer.
    JLabel finalLabel = new JLabel(" Ende der Angaben zum Abfallwirtschaftsbeteiligten");
    finalLabel.setBackground(lightColor);
    finalLabel.setOpaque(true);
    finalLabel.setForeground(primaryColor);
    finalLabel.setFont(boldFont);
    finalLabel.setBounds(0, yPos, valueWidth + margin + contentWidth, rowHeight);
    contentPanel.add(finalLabel);
    yPos += rowHeight + 3 * gap;
  }

  /**
   * Looks for a child node with the expected local name <tt>name</tt>.
   *
   * @param parent the expected parent node
   * @param name the expected local names of the child node
   * @return the child node if it was found and unique
   * @exception ParseException if the node was not found or not unique
   */
  private final Element findChild(Element parent, String name)
      throws ParseException {
    return findChildWithCondition(parent, name, (String)null);
  }

  /**
   * Looks for a child node with the expected local name <tt>name</tt>.
   *
   * @param parent the expected parent node
   * @param name the expected local names of the child node
   * @param subNodeName the expected local name of a subnode
   * @return the child node if it was found and unique
   * @exception ParseException if the node was not found or not unique
   */
  private final Element findChildWithCondition(Element parent, String name, String subNodeName)
      throws ParseException {
    if (null == name)
      throw new ParseException("No name provided'.", 0);
    String[] conditions = new String[] { name };
    return findChildByConditions(parent, conditions, subNodeName);
  }

  /**
   * Looks for a child node with the expected local name <tt>name</tt>.
   *
   * @param parent the expected parent node
   * @param conditions the name and optional value of a node of the expected name
   * @param subNodeName the expected local name of a subnode
   * @return the child node if it was found and unique
   * @exception ParseException if the node was not found or not unique
   */
  private final Element findChildByConditions(Element parent, String[] conditions, String subNodeName)
      throws ParseException {
    if (null == conditions || conditions.length < 1)
      throw new ParseException("No condition provided'.", 0);
    Vector children = new Vector();
    Vector depths = new Vector();
    collectChildrenDepth(parent, conditions[0], children, depths, 0);
    // A value check only happens with exactly three conditions: name, sub-node name and expected
    // text.
    boolean needValue = conditions.length == 3;
    boolean needContent = null != subNodeName;
    int count = children.size();
    boolean isRepeated = false;
    int targetIndex = -1;
    int minimalDepth = -1;
    for (int i = 0; i < count; i++) {
      Element child = (Element)children.elementAt(i);
      int depth = ((Integer)depths.elementAt(i)).intValue();
      // This keeps the shallowest match that passes the conditions. A later match at the same
      // depth marks it ambiguous, and a shallower passing match clears that mark. Matches at the
      // same depth are counted even if they fail the value or content check.
      if (depth < minimalDepth || minimalDepth < 0) {
        if (!needValue || hasValue(child, conditions[1], conditions[2])) {
          if (!needContent || hasContent(child, subNodeName)) {
            targetIndex = i;
            minimalDepth = depth;
            isRepeated = false;
          }
        }
      } else if (depth == minimalDepth) {
        isRepeated = true;
      }
    }
    // Ambiguity is reported before absence, so duplicates at the best depth always throw even
    // though a target was chosen.
    if (isRepeated)
      throw new ParseException("Found more than one child nodes named '" + conditions[0] + "' at depth " + minimalDepth + ".", 0);
    if (targetIndex < 0)
      throw new ParseException("Could not find a child nodes named '" + conditions[0] + (conditions.length > 1? "' with node '" + conditions[1] + "' content '" + conditions[2] : "") + "'", 0);
    return (Element)children.elementAt(targetIndex);
  }

  /**
   * Returns whether the only child of the given name has a
   * non-empty <tt>getContentXml()</tt>.
   *
   * @param parent the parent
   * @param name the requested content node name
   * @return whether the condition holds
   */
  private final boolean hasContent(Element parent, String name) {
    try {
      Element e = getSingleChild(parent, name);
      String xml = null == e? null : e.getContentXml();
      // A missing or duplicate child is reported as an exception from getSingleChild and logged,
      // and the result is then false.
      return null == xml? false : xml.length() > 0;
    } catch (Exception anyException) {
      Log.warn("ZKSPanel.hasContent() could not check for content: " + anyException.getMessage());
      Log.exception(anyException);
    }
    return false;
  }

  /**
   * Returns whether the child contains a node by this name and value.
   * The content node must exist and contain the expected value.
   *
   * @param parent the parent
   * @param name the requested node name
   * @param expectedValue the expected value
   * @return whether the condition holds
   * @exception ParseException if the child was not uniquely identifiable
   */
  private final boolean hasValue(Element parent, String name, String expectedValue)
      throws ParseException {
    Element value = getSingleChild(parent, name);
    // This throws unless exactly one child of that name exists anywhere below the parent.
    return null == value? false : value.getText().equalsIgnoreCase(expectedValue);
  }

  /**
   * Returns the only child node of a given name or throws
   * an exception if the child is not uniquely identifiable.
   *
   * @param parent the parent node
   * @param name the (local) name of the child
   * @return the node
   * @exception ParseException if there is none or more than one
   */
  private final Element getSingleChild(Element parent, String name)
      throws ParseException {
    Vector nodes = new Vector();
    collectChildren(parent, name, nodes);
    if (nodes.size() == 1)
      return (Element)nodes.elementAt(0);
    // Zero matches and several matches both throw, with the count in the message.
    throw new ParseException("Found " + nodes.size() + " child nodes named '" + name + "'.", 0);
  }

  /**
   * Collects all child nodes with the expected local name <tt>name</tt>.
   *
   * @param parent the expected parent node
   * @param name the expected name of the child node
   * @param result a list to collect the results in
   */
  private final void collectChildren(Element parent, String name, Vector result) {
    collectChildrenDepth(parent, name, result, null, 0);
  }

  /**
   * Collects all child nodes with the expected local name <tt>name</tt>.
   *
   * @param parent the expected parent node
   * @param name the expected name of the child node
   * @param result a list to collect the results in
   * @param depthList a list to store the child depths in or <tt>null</tt>
   * @param depth the current depth for <tt>parent</tt>
   */
  private final void collectChildrenDepth(Element parent, String name, Vector result, Vector depthList, int depth) {
    for (Iterator i = null == parent? null : parent.childIterator(); null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      Element node = (Element)next;
      // A matching node is not searched further, so the search does not find the same name nested
      // below a match.
      if (node.getLocalName().equalsIgnoreCase(name)) {
        if (null != depthList)
          depthList.add(new Integer(depth));
        result.add(node);
      } else if (node.getChildCount() > 0)
        collectChildrenDepth(node, name, result, depthList, depth + 1);
    }
  }

  /**
   * Returns whether the parent contains any child whatsoever named <tt>name</tt>.
   *
   * @param node the node to check
   * @param name the key to look for
   * @return whether <tt>name</tt> is found as a child name
   */
  private final boolean containsChild(Element node, String name) {
    Flag flag = new Flag();
    flagChild(node, name, flag);
    return flag.isSet();
  }

  /**
   * Helper for <tt>containsChild.</tt>
   *
   * @param parent the node to check
   * @param name the key to look for
   * @param flag a flag, will be <tt>set</tt> upon success
   */
  private final void flagChild(Element parent, String name, Flag flag) {
    for (Iterator i = null == parent? null : parent.childIterator(); null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      Element node = (Element)next;
      if (node.getLocalName().equalsIgnoreCase(name)) {
        flag.set();
      } else if (node.getChildCount() > 0)
        flagChild(node, name, flag);
    }
  }

  /**
   * Returns the layer nodes provided in a document.
   *
   * @param node a root node to search for layers
   * @return the layers found, or the node itself if there are none
   */
  private final Element[] layersOf(Element node) {
    Vector result = new Vector();
    if (hasLayers(node)) {

      // There appear to be sub nodes that might contain layers.
      if (node.getLocalName().substring(1).endsWith("Layer"))
        result.add(node);
      // This collects every layer at any depth, forms included, whereas hasLayers looks only
      // outside forms.
      collectLayers(node, result);
    } else {

      // This is the lowest level of the tree. Return self.
      result.add(node);
    }
    return (Element[])result.toArray(new Element[0]);
  }

  /**
   * Returns whether there are layer nodes below the given node,
   * outside of forms.
   *
   * @param node the start node
   * @return whether there are any layer nodes
   */
  private final boolean hasLayers(Element node) {
    if (null == node)
      return false;
    Flag flag = new Flag();
    flagLayers(node, flag);
    return flag.isSet();
  }

  /**
   * To be called by <tt>hasLayers.</tt>
   *
   * @param parent a parent node possibly containing layers
   * @param flag a flag, will be <tt>set</tt> upon success
   */
  private final void flagLayers(Element parent, Flag flag) {
    for (Iterator i = null == parent || parent.getChildCount() == 0? null : parent.childIterator();
        null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      final Element node = (Element)next;
      final String key = node.getLocalName();
      // The search stops at form elements, so layers inside a child form do not make the
      // surrounding node layered.
      if (null != formNames.get(key)) {
        Log.log("Found form=" + key, 40);
      } else if (key.endsWith("Layer")) {
        flag.set();
        Log.log("Found layer=" + key, 40);
      } else
        flagLayers(node, flag);
    }
  }

  /**
   * Collects the layer nodes below a node.
   *
   * @param node the node to search
   * @param list a list to add to
   */
  private final void collectLayers(Element node, Vector list) {
    for (Iterator i = null == node? null : node.childIterator(); null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      Element child = (Element)next;
      if (child.getLocalName().substring(1).endsWith("Layer"))
        list.add(child);
      if (child.getChildCount() > 0)
        collectLayers(child, list);
    }
  }

  /**
   * Assembles a set of known transporter nodes
   * to a number of transporter objects.
   *
   * @param parent the parent node to search for transporters
   * @return a list of transporter
   */
  private final Element[][] groupTransporters(Element parent) {

    // Scan for parent nodes.
    Vector transporterNodes = new Vector();
    collectTransporters(parent, transporterNodes);
    return groupByName(transporterNodes);
  }

  /**
   * Collects the transporter nodes identified by <tt>transporterKeys</tt>.
   *
   * @param parent the parent node to search for transporters
   * @param list a list that adds any found transporters
   */
  private final void collectTransporters(Element parent, Vector list) {
    for (Iterator i = null == parent? null : parent.childIterator(); null != i && i.hasNext(); ) {
      Object next = i.next();
      if (!(next instanceof Element))
        continue;
      Element node = (Element)next;
      String key = node.getLocalName();
      // A partner node ends the descent, and forms are not entered, so partners of child forms
      // belong to those forms.
      if (transporterKeys.containsKey(key)) {
        list.add(node);
      } else if (!formNames.containsKey(key)) {
        if (node.getChildCount() > 0)
          collectTransporters(node, list);
      }
    }
  }

  /**
   * Clusters a list of nodes by their transporter name.
   *
   * @param nodeList a <tt>Vector</tt> containing elements of
   *        type <tt>Element</tt>
   * @return the groups of nodes
   */
  private final Element[][] groupByName(Vector nodeList) {
    Vector bucketList = new Vector();
    int nodeCount = nodeList.size();
    if (nodeCount > 0) {
      Element[] nodes = (Element[])nodeList.toArray(new Element[0]);
      boolean[] found = new boolean[nodeCount];
      Arrays.fill(found, false);
      // Groups keep the order in which their first node was seen, and each node joins the first
      // group with the same name, ignoring case. This makes group 0 the default displayed. The
      // pairwise scan is quadratic in the number of partner nodes.
      for (int i = 0; i < nodeCount; i++) {
        if (!found[i]) {
          found[i] = true;
          Element node = nodes[i];
          Vector bucket = new Vector();
          bucket.add(node);
          String name = transporterName(node);
          for (int j = i + 1; j < nodeCount; j++) {
            if (!found[j]) {
              Element next = nodes[j];
              if (name.equalsIgnoreCase(transporterName(next))) {
                found[j] = true;
                bucket.add(next);
              }
            }
          }
          bucketList.add(bucket);
        }
      }
    }

    // Convert to an array.
    int bucketCount = bucketList.size();
    Element[][] groups = new Element[bucketCount][];
    for (int i = 0; i < bucketCount; i++)
      groups[i] = (Element[])((Vector)bucketList.elementAt(i)).toArray(new Element[0]);
    return groups;
  }

  /**
   * Returns a readable name for a transporter node.
   *
   * @param node the transporter node, for instance <tt>Befoerderer</tt>
   * @return a transporter name
   */
  private final String transporterName(Element node) {
    String name = node.getLocalName();
    String value = "";
    // A partner with a child "LfdNr" plus its own name gets that number appended. For example,
    // Befoerderer with LfdNrBefoerderer 2 reads "Beförderer 2", with "oe" shown as ö. A missing or
    // repeated number leaves the name bare.
    if (containsChild(node, "LfdNr" + name))
      try {
        value = " " + getSingleChild(node, "LfdNr" + name).getContentXml();
      } catch (ParseException pe) {
        value = "";
      }
    return StringUtil.replace(name, "oe", "\u00f6") + value;
  }

  /**
   * Returns whether this node contains non-empty inner content, either
   * subcontent or text. Empty text is not considered as content.
   *
   * @param node a node to check
   * @return whether the node contains or is inner content
   */
  private final boolean hasNonEmptyContent(Element node) {
    if (null != node)
      for (Iterator i = node.childIterator(); i.hasNext(); ) {
        Object next = i.next();
        if (!(next instanceof Element)) {
          // The first non-element child decides the result from the node's own text, so an element
          // with text is kept when that text is non-empty. Element children are checked
          // recursively until one has content.
          String text = node.getText();
          return text == null? false : text.length() > 0;
        }
        if (hasNonEmptyContent((Element)next))
          return true;
      }
    return false;
  }

  /**
   * A flag set by the tree searches.
   */
  class Flag {
    private boolean value = false;
    final void set() { value = true; }
    final boolean isSet() { return value; }
  }

  /**
   * Listener to switch through different documents.
   */
  class DocumentNavListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Clicks at either end do nothing. Otherwise the layer and transporter return to the first
      // and the view starts at the top.
      boolean needReset = false;
      if (event.getSource() == documentPrevButton) {
        if (documentIndex > 0) {
          documentIndex--;
          layerIndex = 0;
          transporterIndex = 0;
          resetScroll = true;
          needReset = true;
        }
      } else if (event.getSource() == documentNextButton) {
        if (documentIndex + 1 < documentCount) {
          documentIndex++;
          layerIndex = 0;
          transporterIndex = 0;
          resetScroll = true;
          needReset = true;
        }
      }
      if (needReset)
        try {
          loadDocument();
          if (null != listener)
            listener.documentSelected(documentIndex);
        } catch (ParseException pe) {
          // The parse failure is rethrown unchecked because actionPerformed cannot declare
          // ParseException.
          throw new RuntimeException("Could not parse document " + documentIndex);
        }
    }
  }

  /**
   * Listener to switch through different layers.
   */
  class LayerNavListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == layerPrevButton && layerIndex > 0) {
        layerIndex--;
        currentLayer = layers[layerIndex];
        transporterIndex = 0;
        // The merged-form caches are static and keyed by form path, so they are emptied on layer
        // change so that values from one layer do not show in another.
        cachedValues.clear();
        cachedKeySets.clear();
        render();
      } else if (event.getSource() == layerNextButton && layerIndex + 1 < layerCount) {
        layerIndex++;
        currentLayer = layers[layerIndex];
        transporterIndex = 0;
        cachedValues.clear();
        cachedKeySets.clear();
        render();
      }
    }
  }

  /**
   * Listener to switch between different children.
   */
  class ChildNavListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      for (int i = 0; i < childCount; i++) {
        if (event.getSource() == childButtons[i]) {
          // Only one transporter index is remembered. Returning through the back button restores
          // it, and nesting children more than one level deep overwrites it.
          previousTransporterIndex = transporterIndex;
          transporterIndex = 0;
          parentNodes.add(currentNode);
          parentLayerIndexes.add(new Integer(layerIndex));
          currentNode = (Element)childNodes.get(i);
          layers = layersOf(currentNode);
          if (null == layers)
            throw new RuntimeException("Empty child node");
          layerCount = layers.length;
          if (layerCount > 1)
            Log.log("Found " + layerCount + " layers.", 40);
          layerIndex = 0;
          currentLayer = layers[layerIndex];
          render();
          // This ends the loop after the matching button, because render() has rebuilt
          // childButtons and childCount.
          i = childCount;
        }
      }
    }
  }

  /**
   * Listener to switch between the transporters.
   */
  class TransporterListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      for (int i = 0; i < transporterCount; i++) {
        if (event.getSource() == transporterButtons[i]) {
          transporterIndex = i;
          // Switching partners keeps the scroll position, because resetScroll stays false.
          render();
          break;
        }
      }
    }
  }

  /**
   * Listener to return from children.
   */
  class BackListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == backButton) {
        layerIndex = 0;
        transporterIndex = previousTransporterIndex;
        if (parentNodes.size() > 0) {
          currentNode = (Element)parentNodes.lastElement();
          Integer parentLayersIndex = (Integer)parentLayerIndexes.lastElement();
          // remove() drops the first equal element, so a node or index that is repeated in the
          // stack is removed at its earlier occurrence.
          parentNodes.remove(currentNode);
          parentLayerIndexes.remove(parentLayersIndex);
          layerIndex = parentLayersIndex.intValue();
          Log.log("Return to " + currentNode.getLocalName() + (layerIndex > 0? " Layer " + (layerIndex + 1) : ""), 40);
        } else {
          currentNode = documentRoot;
        }
        layers = layersOf(currentNode);
        if (null == layers)
          throw new RuntimeException("Empty parent node");
        layerCount = layers.length;
        if (layerCount > 1)
          Log.log("Found " + layerCount + " layers.", 40);
        // A stored layer index beyond the reloaded layers falls back to layer 0.
        currentLayer = layers[layerIndex < layerCount? layerIndex : 0];
        if (transporterIndex >= groupTransporters(currentLayer).length)
          transporterIndex = 0;
        render();
      }
    }
  }
}
