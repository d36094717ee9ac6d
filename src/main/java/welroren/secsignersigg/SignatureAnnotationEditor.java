package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welroren.pdf.PDFAnnotationDataItem;

class SignatureAnnotationEditor extends BasePanel2
{
	private String filePath;

	private SecSignerApplet host;
	private SignerSettings settings;
	private String location;
	private String defaultLocation;
	private String reason;
	private String defaultReason;
	private String textAnnot;
	private String defaultTextAnnot;
	private int position = 6;
	private int defaultPosition = 6;
  private PdfSignatureWriter signatureReader = null;
	private byte[] image;
	private byte[] defaultImage;
	private boolean imageWithText = true;
	private boolean defaultImageWithText = true;
	private boolean scaleImage = true;
	private boolean defaultScaleImage = true;
	private String imageLabelText;
	private String imageFileName;
	private String imageBaseName;
	private String imageTooltip;
	private boolean displayAnnot = true; // Set to false to hide
	private boolean defaultDisplayAnnot = true;
	private boolean transparentBg = false;
	private boolean defaultTransparentBg = false;
  private byte[] linkImage;
	private byte[] defaultLinkImage;
	private String linkImageLabelText;
	private String defaultLinkImageName;
	private String defaultImageBaseName;
	private String linkImageTooltip;
	private String linkUrl;
	private String defaultLinkUrl;
	private boolean linkEnabled = false;
	private boolean defaultLinkEnabled = false;
  private boolean hasTextAnnot = false;
  private boolean useDropdownPosition = true;
  private String textSizePosition = null;
	private String defaultTextSizePosition = null;
  private boolean imageMissing = false;
  private boolean annotLabels = true;
  private boolean defaultAnnotLabels = true;

	// Files fields
  private SignatureRecord[] records;
	private int currentIndex = -1;
	private int recordCount = 0;
	private boolean[] signableFlags;
	private int firstSignable = 0;
	private int lastSignable = 0;

	// Controls
	private JLabel fileNameLabel = new JLabel();
	private JLabel linkCheckLabel = new JLabel(); // Link image label
 	private JLabel locationLabel = new JLabel();
	private JTextField locationField = new JTextField();
	private JLabel reasonLabel = new JLabel();
	private JTextField reasonField = new JTextField();
  private JLabel textAnnotLabel = new JLabel();
	private JTextField textAnnotField = new JTextField();
  private JLabel textAnnotHint = new JLabel();
 	private JLabel positionLabel = new JLabel();
	private JComboBox positionCombo1 = new JComboBox();
	private JComboBox positionCombo2 = new JComboBox();
	private JComboBox positionCombo3 = new JComboBox();
	private JLabel imageHintLabel = new JLabel();
	private IconButton loadImageButton;
  private JLabel imagePreviewLabel = new JLabel();
  private JCheckBox imageWithTextCheck = new JCheckBox();
	private IconButton removeImageButton;
  private JLabel linkUrlLabel = new JLabel();
	private JTextField linkUrlField = new JTextField();
  private JLabel linkImageHintLabel = new JLabel();
	private IconButton loadLinkImageButton;
	private JLabel linkImagePreviewLabel = new JLabel();
  private JCheckBox linkCheck = new JCheckBox();
	private ImageLabel displayMarker = new ImageLabel();
	private ImageLabel transparentMarker = new ImageLabel();
	private ImageLabel linkMarker = new ImageLabel();	
	private JCheckBox displayCheck = new JCheckBox();
	private JLabel displayLabel = new JLabel();
  private JCheckBox annotLabelsCheck = new JCheckBox();
	private JCheckBox transparentCheck = new JCheckBox();
	private JCheckBox scaleCheck = new JCheckBox();
	private JComboBox positionModeCombo = new JComboBox();
  private JLabel textPosLabel3 = new JLabel();
	private JLabel textSizeLabel = new JLabel();
	private JLabel textPosLabel = new JLabel();
  private JTextField sizeField = new JTextField();
  private JTextField xOffsetField = new JTextField();
  private JTextField yOffsetField = new JTextField();
	private JLabel pageLabel = new JLabel();
	private JTextField pageField = new JTextField();
	private JLabel pageOfLabel = new JLabel();
	private JLabel pageCountLabel = new JLabel();
	private JPanel navPanel = new JPanel();
	private IconButton firstButton = new IconButton();
	private IconButton prevButton = new IconButton();
	private IconButton nextButton = new IconButton();
	private IconButton lastButton = new IconButton();

	public SignatureAnnotationEditor()
	{
		super();
	}

	@Override
	public void initialize()
	{
		host = super.getSession().getSigner();
    settings = host.getConfig();
		super.initialize();
		buildLayout();
	}
  
	private final void buildLayout()
	{
		setLayout(null);
		ResourceJar resources = host.getResourceLoader();
		SignerSettings appSettings = super.getHost().getApplication().getConfig();
    loadImageButton = super.buttonFactory.createTextButton(getText(10120014),130);
		loadLinkImageButton = super.buttonFactory.createTextButton(getText(10120014),130);
		removeImageButton = super.buttonFactory.createTextButton(getText(10120032),80);
    boolean allowLink = settings.isLinkAllowed();
		boolean allowSettings = settings.isDocumentNameShown() &&
			(!appSettings.isRestricted() || appSettings.getRestrictionLevel() < 30);

    // Document data
		displayMarker.setBounds(0,36,13,11);
		displayMarker.setVisible(allowSettings);
		add(displayMarker);
		fileNameLabel.setFont(labelFont);
		fileNameLabel.setBounds(15,31,180,20);
		fileNameLabel.setForeground(super.foregroundColor);
		fileNameLabel.setText("");
		fileNameLabel.setVisible(allowSettings);
		add(fileNameLabel);
		transparentMarker.setBounds(0,59,13,11);
		add(transparentMarker);
		displayCheck.setFont(labelFont);
		displayCheck.setBackground(super.backgroundColor);
		displayCheck.setBounds(15,55,25,16);
		add(displayCheck);
		displayLabel.setBounds(45,55,485,20);
		displayLabel.setFont(labelFont);
		displayLabel.setBackground(super.backgroundColor);
		displayLabel.setForeground(super.foregroundColor);
		displayLabel.setText(getText(10120000));
		add(displayLabel);

		int buttonSize = 20;
		int x = 0;

    // Page navigation
		firstButton.setText("|<");
		firstButton.setImageSource(resources);
		firstButton.setIconName("gfx/scroll_to_begin.gif");
		firstButton.setDisabledIconName("gfx/scroll_to_begin_disabled.gif");
		firstButton.setBounds(x,0,buttonSize,buttonSize);
		x += buttonSize;
		prevButton.setText("<");
		prevButton.setImageSource(resources);
		prevButton.setIconName("gfx/scroll_left.gif");
		prevButton.setDisabledIconName("gfx/scroll_left_disabled.gif");
		prevButton.setBounds(x,0,buttonSize,buttonSize);
		x += buttonSize;
		pageLabel.setText(VerificationMessages.getMessage(10400003) + ":");
    pageLabel.setBounds(x,0,65,buttonSize);
		x += 65;
		pageField.setBackground(super.backgroundColor);
		pageField.setForeground(super.foregroundColor);
		pageField.setFont(labelFont);
		pageField.setBounds(x,0,30,buttonSize);
		x += 35;
		pageOfLabel.setBackground(super.backgroundColor);
		pageOfLabel.setForeground(super.foregroundColor);
		pageOfLabel.setFont(labelFont);
		pageOfLabel.setText(VerificationMessages.getMessage(10400004));
		pageOfLabel.setBounds(x,0,30,buttonSize);		
		x += 35;
		pageCountLabel.setBackground(super.backgroundColor);
		pageCountLabel.setForeground(super.foregroundColor);
		pageCountLabel.setFont(labelFont);
		pageCountLabel.setBounds(x,0,30,buttonSize);		
		x += 30;
		nextButton.setText(">");
		nextButton.setImageSource(resources);
		nextButton.setIconName("gfx/scroll_right.gif");
		nextButton.setDisabledIconName("gfx/scroll_right_disabled.gif");
		nextButton.setBounds(x,0,buttonSize,buttonSize);
		x += buttonSize;
		lastButton.setText(">|");
		lastButton.setImageSource(resources);
		lastButton.setIconName("gfx/scroll_to_end.gif");
		lastButton.setDisabledIconName("gfx/scroll_to_end_disabled.gif");
		lastButton.setBounds(x,0,buttonSize,buttonSize);
		x += buttonSize;
		navPanel.setLayout(null);
		navPanel.setBounds(280,30,320,buttonSize);
		navPanel.add(firstButton);
		navPanel.add(prevButton);
		navPanel.add(pageLabel);
		navPanel.add(pageField);
		navPanel.add(pageOfLabel);
		navPanel.add(pageCountLabel);
		navPanel.add(nextButton);
		navPanel.add(lastButton);
		navPanel.setBackground(super.backgroundColor);
		navPanel.setVisible(false);
		add(navPanel);

		// Option fields
		locationLabel.setFont(labelFont);
		locationLabel.setBounds(15,80,180,20);
		locationLabel.setForeground(super.foregroundColor);
		locationLabel.setText(getText(10120002) + ":");
		add(locationLabel);
		locationField.setFont(labelFont);
		locationField.setBounds(200,80,320,20);
		add(locationField);
		reasonLabel.setFont(labelFont);
		reasonLabel.setBounds(15,102,180,20);
		reasonLabel.setForeground(super.foregroundColor);
		reasonLabel.setText(getText(10120003) + ":");
		add(reasonLabel);
		reasonField.setFont(labelFont);
		reasonField.setBounds(200,102,320,20);
		add(reasonField);

    boolean allowText = settings.isTextAnnotationAllowed();
    // Text annotation
		textAnnotLabel.setFont(labelFont);
		textAnnotLabel.setBounds(15,128,180,20);
		textAnnotLabel.setForeground(super.foregroundColor);
		textAnnotLabel.setText(getText(10120029) + ":");
		textAnnotLabel.setVisible(allowText);
		add(textAnnotLabel);
		textAnnotField.setFont(labelFont);
		textAnnotField.setBounds(200,128,320,20);
		textAnnotField.setVisible(allowText);
		add(textAnnotField);

		textAnnotHint.setFont(labelFont);
		textAnnotHint.setBounds(15,150,505,20);
		textAnnotHint.setForeground(super.foregroundColor);
		textAnnotHint.setText(getText(10120030));
		textAnnotHint.setVisible(allowText);
		add(textAnnotHint);

		// Annotation position
		positionLabel.setFont(labelFont);
		positionLabel.setBounds(15,175,180,20);
		positionLabel.setForeground(super.foregroundColor);
		positionLabel.setText(getText(10120004));
		add(positionLabel);
		positionModeCombo.setBounds(200,175,150,18);
		positionModeCombo.setFont(labelFont);
		positionModeCombo.setBackground(super.backgroundColor);
		positionModeCombo.setForeground(super.foregroundColor);
		positionModeCombo.addItem(getText(10120027));
		positionModeCombo.addItem(getText(10120041));
		positionModeCombo.addItem(getText(10120042));
		add(positionModeCombo);
		imageWithTextCheck.setFont(labelFont);
		imageWithTextCheck.setBackground(super.backgroundColor);
		imageWithTextCheck.setForeground(super.foregroundColor);
		imageWithTextCheck.setText(getText(10120031));
		imageWithTextCheck.setBounds(350,175,180,16);
		add(imageWithTextCheck);
		positionCombo1.setFont(labelFont);
		positionCombo1.setBounds(200,197,120,20);
		positionCombo1.setBackground(super.backgroundColor);
		positionCombo1.setForeground(super.foregroundColor);
		positionCombo1.addItem(getText(10120005));
		positionCombo1.addItem(getText(10120006));
		positionCombo1.addItem(getText(10120033));
		add(positionCombo1);
		positionCombo2.setBackground(super.backgroundColor);
		positionCombo2.setForeground(super.foregroundColor);
		positionCombo2.setFont(labelFont);
		positionCombo2.addItem(getText(10120007));
		positionCombo2.addItem(getText(10120008));
		positionCombo2.setBounds(200,220,120,20);
		add(positionCombo2);
		positionCombo3.setFont(labelFont);
		positionCombo3.setBounds(200,243,120,20);
		positionCombo3.setBackground(super.backgroundColor);
		positionCombo3.setForeground(super.foregroundColor);
		positionCombo3.addItem(getText(10120009));
		positionCombo3.addItem(getText(10120010));
		positionCombo3.addItem(getText(10120011));
		add(positionCombo3);
		
		// Custom positions 
		textSizeLabel.setFont(labelFont);
		textSizeLabel.setBounds(15,197,300,20);
		textSizeLabel.setBackground(super.backgroundColor);
		textSizeLabel.setForeground(super.foregroundColor);
		textSizeLabel.setText(getText(10120025));
		textSizeLabel.setVisible(false);
		add(textSizeLabel);
		xOffsetField.setFont(labelFont);
		xOffsetField.setBounds(315,197,35,20);
		xOffsetField.setBackground(super.backgroundColor);
		xOffsetField.setForeground(super.foregroundColor);		
		xOffsetField.setText("0");
		xOffsetField.setVisible(false);
		add(xOffsetField);
		textPosLabel.setFont(labelFont);
		textPosLabel.setBounds(15,219,300,20);
		textPosLabel.setBackground(super.backgroundColor);
		textPosLabel.setForeground(super.foregroundColor);
		textPosLabel.setText(getText(10120026));
		textPosLabel.setVisible(false);
		add(textPosLabel);
		yOffsetField.setFont(labelFont);
		yOffsetField.setBounds(315,219,35,20);
		yOffsetField.setBackground(super.backgroundColor);
		yOffsetField.setForeground(super.foregroundColor);		
		yOffsetField.setText("0");
		yOffsetField.setVisible(false);
		add(yOffsetField);
		textPosLabel3.setFont(labelFont);
		textPosLabel3.setBounds(15,241,300,20);
		textPosLabel3.setBackground(super.backgroundColor);
		textPosLabel3.setForeground(super.foregroundColor);
		textPosLabel3.setText(getText(10120018));
		textPosLabel3.setVisible(false);
		add(textPosLabel3);
		sizeField.setFont(labelFont);
    sizeField.setBounds(315,241,35,20);
		sizeField.setBackground(super.backgroundColor);
		sizeField.setForeground(super.foregroundColor);
		sizeField.setText("1");
		sizeField.setVisible(false);
		add(sizeField);

		// Text appearance
		annotLabelsCheck.setFont(labelFont);
		annotLabelsCheck.setForeground(super.foregroundColor);
		annotLabelsCheck.setBackground(super.backgroundColor);
		annotLabelsCheck.setText(getText(10120040));
		annotLabelsCheck.setBounds(350,197,180,20);
		add(annotLabelsCheck);
		transparentCheck.setFont(labelFont);
		transparentCheck.setForeground(super.foregroundColor);
		transparentCheck.setBackground(super.backgroundColor);
		transparentCheck.setText(getText(10120017));
		transparentCheck.setBounds(350,219,180,20);
		add(transparentCheck);

		// Signature image
		scaleCheck.setFont(labelFont);
		scaleCheck.setForeground(super.foregroundColor);
		scaleCheck.setBackground(super.backgroundColor);
		scaleCheck.setText(getText(10120035));
		scaleCheck.setBounds(350,241,180,20);
		add(scaleCheck);
		imageHintLabel.setFont(labelFont);
		imageHintLabel.setBounds(15,268,183,24);
		imageHintLabel.setForeground(super.foregroundColor);
		imageHintLabel.setText("Image (JPG, 220x70 Pixel):");
		add(imageHintLabel);
		loadImageButton.setLocation(200,272);
		add(loadImageButton);
		imagePreviewLabel.setFont(labelFont);
		imagePreviewLabel.setBounds(332,268,108,24);
		imagePreviewLabel.setForeground(super.foregroundColor);
		add(imagePreviewLabel);
		removeImageButton.setLocation(440,272);
		removeImageButton.setVisible(false);
		add(removeImageButton);

		// Link
		linkMarker.setBounds(0,309,13,11);
		linkMarker.setVisible(allowLink);
		add(linkMarker);
		linkCheck.setFont(labelFont);
		linkCheck.setBackground(super.backgroundColor);
		linkCheck.setBounds(15,306,25,16);
		linkCheck.setSelected(false);
		linkCheck.setVisible(allowLink);
		add(linkCheck);
		linkCheckLabel.setFont(labelFont);
		linkCheckLabel.setBounds(45,303,485,24);
		linkCheckLabel.setForeground(super.foregroundColor);
		linkCheckLabel.setText(getText(10120013));
		linkCheckLabel.setVisible(allowLink);
		add(linkCheckLabel);
		linkUrlLabel.setFont(labelFont);
		linkUrlLabel.setBounds(15,328,183,24);
		linkUrlLabel.setForeground(super.foregroundColor);
		linkUrlLabel.setText("Link URL:");
		linkUrlLabel.setVisible(allowLink);
		add(linkUrlLabel);
		linkUrlField.setFont(labelFont);
		linkUrlField.setBounds(200,328,320,24);
		linkUrlField.setVisible(allowLink);
		add(linkUrlField);
		linkImageHintLabel.setFont(labelFont);
		linkImageHintLabel.setBounds(15,358,180,24);
		linkImageHintLabel.setForeground(super.foregroundColor);
		linkImageHintLabel.setText("Image (JPG, max. 70x70 Pixel):");
		linkImageHintLabel.setVisible(allowLink);
		add(linkImageHintLabel);
		loadLinkImageButton.setLocation(200,362);
		loadLinkImageButton.setVisible(allowLink);
		add(loadLinkImageButton);
		linkImagePreviewLabel.setFont(labelFont);
		linkImagePreviewLabel.setBounds(370,358,130,24);
		linkImagePreviewLabel.setForeground(super.foregroundColor);
		linkImagePreviewLabel.setText("(" + getText(10120012) + ")");
		linkImagePreviewLabel.setVisible(allowLink);
		add(linkImagePreviewLabel);

		// Image markers
		displayMarker.setImageSource(resources);
		displayMarker.setIconName("gfx/pfeil.gif");
		transparentMarker.setImageSource(resources);
		transparentMarker.setIconName("gfx/pfeil.gif");
		linkMarker.setImageSource(resources);
		linkMarker.setIconName("gfx/pfeil.gif");

		// Add event listeners
		EditorActionListener editorListener = new EditorActionListener();
		loadImageButton.addActionListener(editorListener);
		loadLinkImageButton.addActionListener(editorListener);
		displayCheck.addActionListener(editorListener);
		imageWithTextCheck.addActionListener(editorListener);
		removeImageButton.addActionListener(editorListener);
		linkCheck.addActionListener(editorListener);
		positionModeCombo.addItemListener(new PositionModeListener());
    textAnnotField.addKeyListener(new AnnotTextKeyListener()); 
		
		// Add navigation listeners
		firstButton.addActionListener(editorListener);
		prevButton.addActionListener(editorListener);
		nextButton.addActionListener(editorListener);
		lastButton.addActionListener(editorListener);
		pageField.addActionListener(editorListener);
	}
	
	@Override
	public void buildView()
	{
		super.setSize(650,550);
		super.buildView();
		displayAnnot = settings.isAnnotationDisplayed();
		filePath = host.getDataDirectory() + File.separator + "pdfSigAnnotationData.base64";
		loadSettingsFile();
		SignatureBatch batch = (SignatureBatch)getSession();
		if(null == records)
		{
			records = batch.getRecords();
			recordCount = null == records ? 0 : records.length;
			pageCountLabel.setText(recordCount+"");
			signableFlags = new boolean[recordCount];
			int signableCount = 0;
			// firstSignable starts at the last index and lastSignable at 0, so the loop can only
			// narrow them. With no signable records both keep these start values.
			firstSignable = recordCount - 1;
			lastSignable = 0;
			for(int i = 0; i < recordCount; i++)
			{
				byte[] data = records[i].getDocument();
				// Only records with format type 3 that hold PDF data can be signed here; the
				// others are skipped by the navigation buttons.
				signableFlags[i] = (records[i].getSignatureFormatType() == 3 && 
					null != data && StringUtil.isPdf(data));
				if(!signableFlags[i])
					continue;
				if(i < firstSignable)
					firstSignable = i;
				if(i > lastSignable)
					lastSignable = i;
				signableCount++;
			}
			navPanel.setVisible(signableCount>1);
		}
		// With an empty batch, selectRecord ignores the out-of-range index and nothing is shown.
		selectRecord(firstSignable);
	}
	
	// Loads the default field values from the settings file.
	//
	private final void loadSettingsFile()
	{		
		File rssFile = new File(filePath);
		byte[][] buffer = rssFile.exists() ? 
				UrlContentLoader.readBinaryLines(rssFile) : (byte[][])null;
		
		if(null != buffer)
		{
			// Load or reset the data of 'buffer'
			if(buffer.length < 9 || buffer.length > 16)
			{
				Log.warn("Data in file '" + filePath + "' corrupt. Will delete file.");
				try{ (new File(filePath)).delete(); }
				catch(Exception e)
				{
					Log.warn("Could not delete file '" + filePath + "': " + e);
				}
			}
			else
			{
				// Read data from file
				boolean[] presentFlags = new boolean[16];
				// Entries past the end of the file, null entries and empty entries all count as
				// absent, so files with as few as 9 entries read the same as ones written with all
				// 16.
				for(int i = 0; i < 16; i++)
				{
					// Use only non-empty values
					presentFlags[i] = buffer.length > i && null != buffer[i] ? 
						buffer[i].length > 0 : false;
				}

				try
				{
					defaultLocation = presentFlags[0] ? 
						new String(buffer[0],"UTF-8"): 
						null;
					defaultReason = presentFlags[1] ? 
						new String(buffer[1],"UTF-8"): 
						null;
					// An empty position entry gives 0, which matches no dropdown case and has too
					// few digits for setCustomPosition, so the combos keep their current
					// selection.
					defaultPosition = presentFlags[2] ? 
						Integer.parseInt(new String(buffer[2],"UTF-8")): 
						0;
					imageBaseName = presentFlags[3] ? 
						new String(buffer[3],"UTF-8"): 
						null;
					imageFileName = presentFlags[4] ? 
						new String(buffer[4],"UTF-8"): 
						null;
					defaultImageBaseName = presentFlags[5] ? 
						new String(buffer[5],"UTF-8"): 
						null;
					defaultLinkImageName = presentFlags[6] ? 
						new String(buffer[6],"UTF-8"): 
						null;
					defaultLinkUrl = presentFlags[7] ? 
						new String(buffer[7],"UTF-8"): 
						null;
					defaultTextAnnot = presentFlags[8] ? 
						new String(buffer[8],"UTF-8"): 
						null;
					defaultDisplayAnnot = !presentFlags[9] ? 
						true: 
						new String(buffer[9],"UTF-8").equalsIgnoreCase("true");
					defaultImageWithText = !presentFlags[10] ? 
						true: 
						new String(buffer[10],"UTF-8").equalsIgnoreCase("true");
					defaultLinkEnabled = !presentFlags[11] ? 
						false: 
						new String(buffer[11],"UTF-8").equalsIgnoreCase("true");
					defaultTransparentBg = !presentFlags[12] ? 
						false: 
						new String(buffer[12],"UTF-8").equalsIgnoreCase("true");
					// Entry 13 is written by saveSettingsFile but never read back; the default
					// text size and position always starts as null.
					defaultTextSizePosition = null;
					defaultScaleImage = !presentFlags[14] ? 
						false: 
						new String(buffer[14],"UTF-8").equalsIgnoreCase("true");
          defaultAnnotLabels = !presentFlags[15] ?
            true :
            new String(buffer[15],"UTF-8").equalsIgnoreCase("true");
				}		
				catch(UnsupportedEncodingException uee)
				{
					throw 
						new IllegalStateException("JVM does not know UTF-8: " + 
							uee.getMessage());
				}
				// Load images
				defaultImage = loadImage(imageBaseName,imageFileName);
				// If the stored default image can no longer be read, its path is dropped and
				// "image with text" is switched back on so the annotation is not left without
				// content.
				if(null == defaultImage)
				{
					imageBaseName = null;
					imageFileName = null;
					defaultImageWithText = true;
				}
				defaultLinkImage = loadImage(defaultImageBaseName,defaultLinkImageName);
				if(null == defaultLinkImage)
				{
					defaultImageBaseName = null;
					defaultLinkImageName = null;
				}
			}
		}
	}

	// Saves location data to user directory
	//
	private final void saveSettingsFile()
	{		
		boolean noAnnotation = hasNoAnnotation();
		// The entry order here must match the indexes read in loadSettingsFile; moving an entry
		// shifts every later setting.
		byte[][] buffer = new byte[16][];
		try
		{
			buffer[0] = (null == location ? "" : location).
				getBytes("UTF-8");
			buffer[1] = (null == reason ? "" : reason).
				getBytes("UTF-8");
			buffer[2] = (position + "").getBytes("UTF-8");
			// Image paths are written only while the current record has no annotation of its own.
			// Otherwise empty entries are written, and the next load treats them as absent.
			buffer[3] = (noAnnotation && null != imageBaseName ? imageBaseName : "").
				getBytes("UTF-8");
			buffer[4] = (noAnnotation && null != imageFileName ? imageFileName : "").
				getBytes("UTF-8");
			buffer[5] = (noAnnotation && null != defaultImageBaseName ? defaultImageBaseName : "").
				getBytes("UTF-8");
			buffer[6] = (noAnnotation && null != defaultLinkImageName ? defaultLinkImageName : "").
				getBytes("UTF-8");
			// The link URL is stored only while the link checkbox is ticked.
			buffer[7] = (null != linkUrl && linkCheck.isSelected() ? linkUrl : "").
				getBytes("UTF-8");
      buffer[8] = (null == textAnnot ? "" : textAnnot).
        getBytes("UTF-8");
			buffer[9] = (displayAnnot ? "true" : "false").
				getBytes("UTF-8");
			// The stored value is the default flag, not the current imageWithText, unlike the
			// neighbouring entries.
			buffer[10] = (defaultImageWithText ? "true" : "false").
				getBytes("UTF-8");
			buffer[11] = (linkEnabled ? "true" : "false").
				getBytes("UTF-8");
			buffer[12] = (transparentBg ? "true" : "false").
				getBytes("UTF-8");
			buffer[13] = (null == textSizePosition ? "" : textSizePosition).
				getBytes("UTF-8");
			buffer[14] = (scaleImage ? "true" : "false").
				getBytes("UTF-8");
      buffer[15] = (annotLabels ? "true" : "false").
        getBytes("UTF-8");
		}		
		catch(UnsupportedEncodingException uee)
		{
			throw 
				new IllegalStateException("JVM does not know UTF-8: " + 
				uee.getMessage());
		}
		UrlContentLoader.writeLines(filePath,buffer);
	}

	// Loads an image and returns its data
	//
	private final byte[] loadImage(String prefix, String name)
	{
		if(null == prefix || null == name)
			return null;
		try
		{
			return UrlContentLoader.load(prefix + name);
		}
		catch(IOException e)
		{
			Log.error("Can not read image from file " + prefix + name + " : " + e.toString());
		}
		return null;
	}

	// Sets the current field values from the item 'item'.
	// If 'item' is null, the default values are used.
	//
	private final void loadFromItem(PDFAnnotationDataItem item)
	{
    // writeDefaults is true when 'item' exists. Despite the name, that is the branch that reads
    // from the item; the defaults are used only when 'item' is null.
    boolean writeDefaults = null != item;
		location = writeDefaults ? item.getPdfSigLocation() : 
			defaultLocation;
		reason = writeDefaults ? item.getPdfSigReason() : 
			defaultReason;
		position = writeDefaults ? item.getPdfSigPosition() : 
			defaultPosition;
		textAnnot = writeDefaults ? item.getPdfSignatureTextAnnot() : 
      defaultTextAnnot;
    // A non-null text annotation disables the image and position controls in updateMainControls.
    hasTextAnnot = null != textAnnot;
		textSizePosition = writeDefaults ? item.getPdfSigTextSizeAndPosition() :
			defaultTextSizePosition;
		image = writeDefaults ? item.getPdfSigImage() : 
			defaultImage;
    imageMissing = null == image;
		// Item images show a generic "[image]" label because their file name is not kept; default
		// images show the stored file name.
		imageLabelText = imageMissing ? null :
      writeDefaults ? "[image]" : 
		  imageFileName;
    imageTooltip = imageMissing ? "" :
      writeDefaults ? "image data" :
      imageBaseName + imageFileName;
		// A record without an image always uses "image with text", so the annotation still has
		// visible content.
		imageWithText = writeDefaults ? item.getPdfSigImageText() || imageMissing : 
			defaultImageWithText;
    annotLabels = writeDefaults ? item.isPdfSigAnnotLabels() : defaultAnnotLabels;
		displayAnnot = writeDefaults ? item.getPdfDisplayAnnotation() : 
			defaultDisplayAnnot;
		transparentBg = writeDefaults ? item.getPdfTransparentBackground() :
			defaultTransparentBg;
		scaleImage = writeDefaults ? item.isPdfScaleSigImage() : 
			defaultScaleImage;
    linkImage = writeDefaults ? item.getPdfLinkImage() : 
			defaultLinkImage;
		boolean hasLinkImage = null != linkImage;
		linkUrl = writeDefaults ? item.getPdfLinkUrl() : 
			defaultLinkUrl;
		linkImageLabelText = hasLinkImage ?
			(writeDefaults ? "[image]" : 
			defaultLinkImageName) : null;
    linkImageTooltip = hasLinkImage ?
      (writeDefaults ? "image data" :
      defaultImageBaseName + defaultLinkImageName) : "";
		// For stored items the link counts as enabled only when both a URL and a link image are
		// present.
		linkEnabled = writeDefaults ? linkUrl!= null && hasLinkImage	: 
			defaultLinkEnabled;
	}

	// Resets the default settings from the current settings
	//
	private final void resetToDefaults()
	{
		defaultLocation = location;
		defaultReason = reason;
    defaultTextAnnot = textAnnot;
		defaultPosition = position;
		defaultImageWithText = imageWithText;
		defaultDisplayAnnot = displayAnnot;
		defaultTransparentBg = transparentBg;
		defaultScaleImage = scaleImage;
		defaultLinkUrl = linkUrl;
		defaultLinkEnabled = linkEnabled;
    defaultAnnotLabels = annotLabels;
	}
	
	private final void selectRecord(int index)
	{
		// Reselecting the current index is ignored, so its fields are not reloaded from the record
		// and unsaved edits are kept.
		if(index < 0 || index >= recordCount || index == currentIndex)
			return;
		currentIndex = index;
		pageField.setText(1 + currentIndex + "");
		fileNameLabel.setText(recordName(records[currentIndex]));
		loadFromItem(records[currentIndex].getPDFAnnotation());
		showCurrentRecord();
	}

	// Displays all user settings for the current record
	//
	private final void showCurrentRecord()
	{
    // A new reader is created for each shown record so that overlap checks run against that
    // record's document.
    byte[] pdfData = records[currentIndex].getDocument();
    if(null != pdfData && StringUtil.isPdf(pdfData))
    {
      // Load pdf document for check of existing signatures
      try 
      { 
        signatureReader = new PdfSignatureWriter(pdfData); 
        if(signatureReader.isSigned())
          confirmSignature(false);
      }
      catch(Exception e)
      {
        Log.warn("Could not parse signatures in PDF document: " + e);
      }
    }
		locationField.setText(null == location ? "" : location);
		reasonField.setText(null == reason ? "" : reason);
    textAnnotField.setText(null == textAnnot ? "" : textAnnot);
		this.useDropdownPosition = true;
		switch(position)
		{
			case 1:
				positionCombo1.setSelectedIndex(0);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(0);
				break;
			case 2:
				positionCombo1.setSelectedIndex(0);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(1);
				break;
			case 3:
				positionCombo1.setSelectedIndex(0);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(2);
				break;
			case 4:
				positionCombo1.setSelectedIndex(0);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(0);
				break;
			case 5:
				positionCombo1.setSelectedIndex(0);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(1);
				break;
			case 6:
				positionCombo1.setSelectedIndex(0);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(2);
				break;
			case 7:
				positionCombo1.setSelectedIndex(1);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(0);
				break;
			case 8:
				positionCombo1.setSelectedIndex(1);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(1);
				break;
			case 9:
				positionCombo1.setSelectedIndex(1);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(2);
				break;
			case 10:
				positionCombo1.setSelectedIndex(1);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(0);
				break;
			case 11:
				positionCombo1.setSelectedIndex(1);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(1);
				break;
			case 12:
				positionCombo1.setSelectedIndex(1);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(2);
				break;
			case 13:
				positionCombo1.setSelectedIndex(2);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(0);
				break;
			case 14:
				positionCombo1.setSelectedIndex(2);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(1);
				break;
			case 15:
				positionCombo1.setSelectedIndex(2);
				positionCombo2.setSelectedIndex(0);
				positionCombo3.setSelectedIndex(2);
				break;
			case 16:
				positionCombo1.setSelectedIndex(2);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(0);
				break;
			case 17:
				positionCombo1.setSelectedIndex(2);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(1);
				break;
			case 18:
				positionCombo1.setSelectedIndex(2);
				positionCombo2.setSelectedIndex(1);
				positionCombo3.setSelectedIndex(2);
				break;
			// Values outside 1..18 are encoded custom positions and switch the editor to custom
			// mode.
			default:
				setCustomPosition(position);
        this.useDropdownPosition = false;
      
		}
		imagePreviewLabel.setText(null == imageLabelText ? "[" + getText(10120032) + "]" : 
      imageLabelText);
    imagePreviewLabel.setToolTipText(imageTooltip);
		boolean hasLinkImage = null != linkImage;
		linkImagePreviewLabel.setText(null == linkImageLabelText ? 
			"[" + (hasLinkImage ? "image" : getText(10120012)) + "]" : 
      linkImageLabelText);	
		linkImagePreviewLabel.setToolTipText(linkImageTooltip);
    linkUrlField.setText(null == linkUrl ? "" : linkUrl);
		linkCheck.setSelected(linkEnabled);
		imageWithTextCheck.setSelected(imageWithText);
    positionModeCombo.setSelectedIndex(useDropdownPosition ? 0 : 1);
    annotLabelsCheck.setSelected(annotLabels);
		transparentCheck.setSelected(transparentBg);
		scaleCheck.setSelected(scaleImage);
		displayCheck.setSelected(displayAnnot);
    updateMainControls();
    updateLinkControls();
    removeImageButton.setVisible(!imageMissing);
    confirmSignature(((SignatureBatch) getSession()).isInteractive());
		// Auto signing starts only after the document has been shown once and only when it is not
		// disabled in the settings.
		if(!host.wasDocumentShown() ||
			 settings.isAutoSignDisabled())
			 return;
		signAutomatically();
	}

  /**
   * Decodes a packed custom position back into the three fields. The last two digits are y and the
   * two before them are x; whatever precedes them is the page, so "21507" gives page "2", x "15"
   * and y "07". For a negative value such as "-1507" the page part is "-", which is shown as the
   * "last page" text. Values with four digits or fewer leave the fields unchanged.
   */
  private final void setCustomPosition(int pos)
  {
    // Encoded custom position
    String str = pos + "";
    int len = str.length();
    // Encoded values always have at least five characters (page 1 gives 10000 and up, the negative
    // form keeps its sign), so shorter values are not custom positions.
    if(len > 4)
    {
      String sizeString = str.substring(0,len-4);
			sizeField.setText(sizeString.equalsIgnoreCase("-") ? 
				getText(10120034) : sizeString);
			xOffsetField.setText(str.substring(len-4,len-2));
			yOffsetField.setText(str.substring(len-2));
		}
	}

	// Checks whether the annotation overlaps an existing signature of the
  // document read by "signatureReader". If so and "prompt" == true, shows
  // a confirmation dialog and returns its result, otherwise only shows
  // an information message and returns false.
	private final boolean confirmSignature(boolean prompt)
	{
		if(null != signatureReader && signatureReader.isSigned())
		{
			PDFAnnotationDataItem annot = new PDFAnnotationDataItem();
			annot.setPdfDisplayAnnotation(displayAnnot);
    annot.setPdfTransparentBackground(transparentBg);
    annot.setPdfScaleSigImage(scaleImage);
			annot.setPdfSigLocation(location);
			annot.setPdfSigReason(reason);
			annot.setPdfSigTextAnnot(textAnnot);
			annot.setPdfSigTextSizeAndPosition(textSizePosition);
			annot.setPdfSigPosition(position);
			annot.setPdfSigImageText(imageWithText);
			annot.setPdfSigImage(image);
			annot.setPdfLinkImage(linkEnabled ? linkImage : null);
			annot.setPdfLinkUrl(linkEnabled ? linkUrl : null);
      annot.setPdfSigAnnotLabels(annotLabels);
			// Positions 13 to 18 are the choices of the first dropdown's third entry; for them the
			// overlap with existing signatures is not checked and only an optional warning is
			// shown.
			if(position < 13 || position > 18)
			{
				try
				{
					if(signatureReader.isOverlapping(annot))
					{				
						if(prompt)
						{
						  ErrorDialog dialog = host.getDialogFactory().createConfirmDialog(
							  getParentWindow(),getText(10120019) + getText(10120020));
						  dialog.setVisible(true);
						  return dialog.isConfirmed();
						}
						host.getDialogFactory().createMessageDialog(getParentWindow(),getText(10120019)).setVisible(true);
						return false;
					}
          // No overlap found: signing may continue.
          return true;
				}
        catch(Exception eOverlap)
        {
          Log.exception(eOverlap);
          Log.warn("Could not parse signature in PDF document: " + eOverlap);
          // A failure in the overlap check does not block signing.
          return true;
        }
			}
			// Text overlap not checked
			if(settings.isOverlapWarningEnabled())
			{
				host.getDialogFactory().createMessageDialog(getParentWindow(),getText(10120036)).setVisible(true);								
			}
    }
    // Also reached when the document has no signatures or could not be read, so signing is allowed
    // by default.
    return true;
  }

	private final String recordName(SignatureRecord rec)
	{
			String name = rec.getDocumentFileName();
			if(null == name)
				name = ParsedUrl.getFileName(rec.getDocumentUrl());
			return null == name ? "" : name;
	}
  
  // Reads the option fields into the current settings.
  @Override
  public boolean readInput()
  {
    if(useDropdownPosition)
    {
			if(positionCombo1.getSelectedIndex() == 0)
			{
				if(positionCombo2.getSelectedIndex() == 0)
				{
					if(positionCombo3.getSelectedIndex() == 0)
						position = 1;
					else if(positionCombo3.getSelectedIndex() == 1)
						position = 2;
					else
						position = 3;
				}
				else // 2
				{
					if(positionCombo3.getSelectedIndex() == 0)
						position = 4;
					else if(positionCombo3.getSelectedIndex() == 1)
						position = 5;
					else
						position = 6;
				}
			}
			else if(positionCombo1.getSelectedIndex() == 1)
			{
				if(positionCombo2.getSelectedIndex() == 0)
				{
					if(positionCombo3.getSelectedIndex() == 0)
						position = 7;
					else if(positionCombo3.getSelectedIndex() == 1)
						position = 8;
					else
						position = 9;
				}
				else // 2
				{
					if(positionCombo3.getSelectedIndex() == 0)
						position = 10;
					else if(positionCombo3.getSelectedIndex() == 1)
						position = 11;
					else
						position = 12;
				}
			}
			else // 2
			{
				if(positionCombo2.getSelectedIndex() == 0)
				{
					if(positionCombo3.getSelectedIndex() == 0)
						position = 13;
					else if(positionCombo3.getSelectedIndex() == 1)
						position = 14;
					else
						position = 15;
				}
				else // 2
				{
					if(positionCombo3.getSelectedIndex() == 0)
						position = 16;
					else if(positionCombo3.getSelectedIndex() == 1)
						position = 17;
					else
						position = 18;
				}
			}
    }
		else
			position = encodePosition();

		reason = readTrimmed(reasonField);
		location = readTrimmed(locationField);
    textAnnot = readTrimmed(textAnnotField);
		imageWithText = imageWithTextCheck.isSelected();
    annotLabels = annotLabelsCheck.isSelected();
    linkUrl = readTrimmed(linkUrlField);
    linkEnabled = linkCheck.isSelected();
    // The link needs both an image and a URL. Validation stops at the first missing one, and the
    // remaining fields are not read.
    if(linkEnabled)
    {
      if(null == linkImage)
      {
				String msg = getText(10120015);
        host.getDialogFactory().createMessageDialog(getParentWindow(),msg).setVisible(true);
        return false;
			}
      if(null == linkUrl)
      {
				String msg = getText(10120016);
        host.getDialogFactory().createMessageDialog(getParentWindow(),msg).setVisible(true);
				return false;
      }
    }
		transparentBg = transparentCheck.isSelected();
    scaleImage = scaleCheck.isSelected();
    return true;
  }

	// Reads the custom position fields and returns the encoded
	// custom position.
	//
	private final int encodePosition()
	{
		// On a parse failure the matching default (page 1, offset 0) is kept and only logged, so
		// this method never throws on bad field text.
		int pageNum = 1, posX = 0, posY = 0;

		try
		{
			if(sizeField.getText().equalsIgnoreCase(getText(10120034)))
				pageNum = -1;
			else
			{
				pageNum = new Integer(sizeField.getText()).intValue();
				// Page numbers below 1 are raised to 1 so that the positive encoding never turns
				// negative and gets mistaken for the "last page" form.
				pageNum = pageNum < 1 ? 1 : pageNum;
			}
		}
		catch(Exception e)
		{
			Log.error("Error: Could not parse "+sizeField.getText()+
			" and use value '1' instead : " + e);
		}
		try
		{
			posX = new Integer(xOffsetField.getText()).intValue();
			// x and y are clamped to 0..99 so each fits in exactly two decimal digits of the
			// encoding; 150 would otherwise run into the page digits.
			posX = posX < 0 ? 0 : posX > 99 ? 99 : posX;
		}
		catch(Exception e)
		{
			Log.error("Error: Could not parse "+ xOffsetField.getText() +
				" and use value '0' instead : " + e);
		}
		try
		{
			posY = new Integer(yOffsetField.getText()).intValue();
			posY = posY < 0 ? 0 : posY > 99 ? 99 : posY;
		}
		catch(Exception e)
		{
			Log.error("Error: Could not parse "+ yOffsetField.getText() +
			" and use value '0' instead : " + e);
		}
		// Custom positions pack page, x and y percent into one int: 10000*page + 100*x + y, so
		// page 2, x 15, y 7 gives 20000 + 1500 + 7 = 21507. When the size field holds the "last
		// page" text the result is negative, -100*x - y, so x 15, y 7 gives -1507. Either form
		// lies outside the dropdown range 1 to 18, which is why showCurrentRecord sends such
		// values to setCustomPosition.
		return pageNum < 0 ? 
			-100 * posX - posY : 
			10000 * pageNum + 100 * posX + posY;
	}

	// Searches for a signable file starting from current page.
	// Returns the page number of the next/previous signable file.
	// Does not change the current selection.
	//
	private final int findNextSignable(boolean searchForward)
	{
		int index = currentIndex;
		if(searchForward ? index < lastSignable : 
			index > firstSignable)
		{
			int inc = searchForward ? 1 : -1;
			index += inc;
			// Stops because the bounds test above guarantees a signable index exists in the search
			// direction: lastSignable going forward, firstSignable going back. If no signable
			// index remains, the current index is returned unchanged and goToRecord ignores it.
			while(!signableFlags[index])
				index += inc;		
		}
		return index;
	}

	private final void goToRecord(int pageNum)
	{
    if(pageNum < 0 || pageNum >= recordCount ||
			pageNum == currentIndex)
			return;
		// The current record is saved first. If its input fails validation, the page change is
		// cancelled so no entry is lost.
		boolean ok = saveCurrentRecord();
		if(ok)
			selectRecord(pageNum);
	}
	
	/**
	 * Enables the option "Image with text" if no image was selected.
	 */
	private final void syncImageText()
	{
    // Keeps "image with text" ticked while there is no image, so it cannot be switched off.
    if(imageMissing)
		  imageWithTextCheck.setSelected(true);
	}

	// Removes the current image of this signature's pdf annotation
	//
	private final void removeImage()
	{
		image = null;
		imagePreviewLabel.setText("(" + getText(10120032)+ ")");
		removeImageButton.setVisible(false);
		imageWithText = true;
		imageWithTextCheck.setSelected(true);
    imageMissing = true;
	}
	
	private final void onLinkCheck()
	{
		updateLinkControls();
  }

	// Disables all controls if 'displayAnnot' is not set
	//
	private final void updateMainControls()
	{
		// The display flag is taken from the checkbox here, so calling this method also reads that
		// input.
		displayAnnot = displayCheck.isSelected();
		locationLabel.setEnabled(displayAnnot);
		locationField.setEnabled(displayAnnot);
		reasonLabel.setEnabled(displayAnnot);
		reasonField.setEnabled(displayAnnot);
    textAnnotLabel.setEnabled(displayAnnot);
    textAnnotField.setEnabled(displayAnnot);
    textAnnotHint.setEnabled(displayAnnot);
    imagePreviewLabel.setEnabled(displayAnnot && !hasTextAnnot);
		removeImageButton.setEnabled(displayAnnot && !hasTextAnnot);
		displayLabel.setEnabled(displayAnnot);
		positionLabel.setEnabled(displayAnnot && !hasTextAnnot);
    positionModeCombo.setEnabled(displayAnnot && !hasTextAnnot);
    positionCombo1.setEnabled(displayAnnot && !hasTextAnnot);
		positionCombo2.setEnabled(displayAnnot && !hasTextAnnot);
		positionCombo3.setEnabled(displayAnnot && !hasTextAnnot);
    textPosLabel3.setEnabled(displayAnnot && !hasTextAnnot);
		textSizeLabel.setEnabled(displayAnnot && !hasTextAnnot);
		textPosLabel.setEnabled(displayAnnot && !hasTextAnnot);
		sizeField.setEnabled(displayAnnot && !hasTextAnnot);
		xOffsetField.setEnabled(displayAnnot && !hasTextAnnot);
		yOffsetField.setEnabled(displayAnnot && !hasTextAnnot);
		imageHintLabel.setEnabled(displayAnnot && !hasTextAnnot);
		loadImageButton.setEnabled(displayAnnot && !hasTextAnnot);
		imageWithTextCheck.setEnabled(displayAnnot && !hasTextAnnot);
    annotLabelsCheck.setEnabled(displayAnnot && !hasTextAnnot);
		transparentCheck.setEnabled(displayAnnot);
		scaleCheck.setEnabled(displayAnnot);
	}
	
	// Enables the link controls if link is enabled
	//
	private final void updateLinkControls()
	{
		boolean linkEnabled = linkCheck.isSelected();
		linkCheckLabel.setEnabled(linkEnabled);
		linkUrlLabel.setEnabled(linkEnabled);
		linkUrlField.setEnabled(linkEnabled);
		linkImageHintLabel.setEnabled(linkEnabled);
		loadLinkImageButton.setEnabled(linkEnabled);
		linkImagePreviewLabel.setEnabled(linkEnabled);
	}

	private final void openPositionViewer()
	{
		int modeIndex = positionModeCombo.getSelectedIndex();
		this.useDropdownPosition = modeIndex < 1;
		// Mode index 2 opens the page viewer. The position picked there is loaded into the custom
		// fields, and the mode then switches to custom (index 1).
		if(2 == modeIndex)
		{
			// Let the user pick the signature position in the document viewer
			byte[] docData = records[currentIndex].getDocument();
			PageViewerDialog viewer = null;
			try
			{
				// Set width and height from signature annotation image
				int width = 220, height = 70;
				if(!imageMissing)
				{
					try
					{
						MultiPageDocument image = 
							ImageDecoder.decode(this.image);
						width = image.getWidth();
						height = image.getHeight();
					}
					catch(Exception ie)
					{
						Log.warn("Could not parse annotation image: "+ie.getMessage());
					}
				}
				Window parent = getParentWindow();
				if(parent instanceof Frame)
					viewer = new PageViewerDialog(
						(Frame)parent, docData, super.buttonFactory, super.backgroundColor, width, height,
	  	  	 	encodePosition());
				else
					viewer = new PageViewerDialog(
						(Dialog)parent, docData, super.buttonFactory, super.backgroundColor, width, height,
						encodePosition());
				viewer.setVisible(true);	
				setCustomPosition(
        (viewer).getSelectedPage());
			}
			catch(ParseException pe)
			{
				Log.warn("Could not show document in viewer: " + pe.getMessage());
			}
			docData = null;
			viewer = null;
			// Set custom position mode
			positionModeCombo.setSelectedIndex(1);
		}
		// Display custom or fixed values
		positionCombo1.setVisible(useDropdownPosition);
		positionCombo2.setVisible(useDropdownPosition);
		positionCombo3.setVisible(useDropdownPosition);
		textPosLabel3.setVisible(!useDropdownPosition);
		textSizeLabel.setVisible(!useDropdownPosition);
		textPosLabel.setVisible(!useDropdownPosition);
		sizeField.setVisible(!useDropdownPosition);
		xOffsetField.setVisible(!useDropdownPosition);
		yOffsetField.setVisible(!useDropdownPosition);
	}

	// Opens the image selection dialog
	//
	private final void chooseImage()
	{
		FileSelection sel = host.selectFile("jpg",
			null,getText(10120014));
		if(null == sel)
			return;
		String prefix = sel.getDirectory();
		String name = sel.getFileName();
		if(null == prefix || null == name)
			return;
		image = loadImage(prefix, name);
		if(null == image)
			return;
		imageLabelText = name;
		imageTooltip = prefix + name;
		imagePreviewLabel.setText(imageLabelText);
		imagePreviewLabel.setToolTipText(imageTooltip);
    imageMissing = false;
		removeImageButton.setVisible(true);
    // The chosen image becomes the stored default only for unannotated records, or when no default
    // path exists yet.
    if(hasNoAnnotation() || imageBaseName == null)
    {
      defaultImage = image;
      imageFileName = name;
      imageBaseName = prefix;
    }
	}
	
	// Opens the link image selection dialog
	//
	private final void chooseLinkImage()
	{
		FileSelection sel = host.selectFile("jpg",
			null,getText(10120014));
		if(null == sel)
			return;
		String prefix = sel.getDirectory();
		String name = sel.getFileName();
		if(null == prefix || null == name)
			return;
		linkImage = loadImage(prefix, name);
		if(null == linkImage)
			return;
		linkImageLabelText = name;
		linkImageTooltip = prefix + name;
		linkImagePreviewLabel.setText(linkImageLabelText);
		linkImagePreviewLabel.setToolTipText(linkImageTooltip);
    if(hasNoAnnotation() || defaultImageBaseName == null)
    {
      defaultLinkImage = linkImage;
      defaultLinkImageName = name;
      defaultImageBaseName = prefix;
    }
	}

  // Returns true if the current signature has no PDF annotation
  //
  private final boolean hasNoAnnotation()
  {
    return null == records[currentIndex].getPDFAnnotation();
  }

  // Saves all user settings for the current signature in the
	// current record.
	//
  private final boolean saveCurrentRecord()
  {
    // With no valid current record there is nothing to save, which counts as success.
    if(currentIndex < 0 || currentIndex >= recordCount)
			return true;

    // Read and check form fields
    if(!readInput())
      return false;

		// Set default settings from current settings if no PDF annotation
		// has been saved for the current document
    if(hasNoAnnotation())
      resetToDefaults();

		// Log the current settings
    Log.debug("Annotation item for document " + currentIndex + ": Display=" + displayAnnot);
    Log.debug("Annotation item for document " + currentIndex + ": Transparency="+transparentBg);
    Log.debug("Annotation item for document " + currentIndex + ": Scale sig image="+scaleImage);
    Log.debug("Annotation item for document " + currentIndex + ": Location="+location);
    Log.debug("Annotation item for document " + currentIndex + ": Reason="+reason);
    Log.debug("Annotation item for document " + currentIndex + ": Text annotation="+textAnnot);
    Log.debug("Annotation item for document " + currentIndex + ": Text size and position="+textSizePosition);
    Log.debug("Annotation item for document " + currentIndex + ": Position="+position);
    Log.debug("Annotation item for document " + currentIndex + ": Image with text="+imageWithText);
    Log.debug("Annotation item for document " + currentIndex + ": Image="+(null == image? "[standard]" : "[data]"));
    Log.debug("Annotation item for document " + currentIndex + ": Link image="+
      (!linkEnabled || null == linkImage ? "null" : "[data]"));
    Log.debug("Annotation item for document " + currentIndex + ": Link URL="+(!linkEnabled ? "null" : linkUrl));
    Log.debug("Annotation item for document " + currentIndex + ": Add labels="+annotLabels);
		// A failure to write the settings file is only logged, so the record is still updated.
		try
		{
    	saveSettingsFile();
		}
		catch(Exception eSave)
		{
			Log.warn("Could not save settings to user directory: " + eSave);
		}
    // Save PDF annotation as PDF signature item
    PDFAnnotationDataItem item = new PDFAnnotationDataItem();
    item.setPdfDisplayAnnotation(displayAnnot);
		item.setPdfTransparentBackground(transparentBg);
		item.setPdfScaleSigImage(scaleImage);
		item.setPdfSigLocation(location);
    item.setPdfSigReason(reason);
    item.setPdfSigTextAnnot(textAnnot);
    item.setPdfSigPosition(position);
		item.setPdfSigTextSizeAndPosition(textSizePosition);
    item.setPdfSigImageText(imageWithText);
    item.setPdfSigImage(image);
    item.setPdfLinkImage(linkEnabled ? linkImage : null);
    item.setPdfLinkUrl(linkEnabled ? linkUrl : null);
    item.setPdfSigAnnotLabels(annotLabels);
		item.setInvertPageRotation(settings.isInvertPageRotation());
    records[currentIndex].setPDFAnnotation(item);
    return true;
  }

  @Override
  protected void signAutomatically()
  {
    boolean ok = saveCurrentRecord() &&
      confirmSignature(true);
    if(ok)
    {
      // Set PDF Sig annotation on all input document items
      for(int i = 0; i < recordCount; i++)
			{
        if(null == records[i].getPDFAnnotation())
        {
          // Set settings of current record to selection
          selectRecord(i);
          saveCurrentRecord();
        }
			}
			// Reselect the current value from above
			selectRecord(currentIndex);
      host.markDocumentShown();
      super.signAutomatically();          
    }
  }

	// Returns the content of 'field' with leading and trailing spaces
	// removed, or null if nothing remains
	//
	private final String readTrimmed(JTextField field)
	{
		// Only spaces are trimmed; tabs and other whitespace stay. A field holding nothing but
		// spaces is left unchanged on screen and read as null.
		String s = field.getText();
		if(null != s)
		{
			while(s.startsWith(" "))
				s = s.substring(1);
			while(s.endsWith(" "))
				s = s.substring(0,s.length()-1);
			if(s.length() < 1)
				s = null;			
		}
		if(null != s)
			field.setText(s);
		return s;
	}
  
  class PositionModeListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      // Change position mode
      if(e.getStateChange() == ItemEvent.SELECTED)
			  openPositionViewer();
  	}   
  }
  
  class AnnotTextKeyListener implements KeyListener
  {
    public void keyPressed(KeyEvent e){}
    public void keyReleased(KeyEvent e)
    {
			// Enable or disable controls when text annotation field is changed
      String text = textAnnotField.getText();
      // Controls are refreshed only when the field changes between empty and non-empty, not on
      // every key.
      boolean nonEmpty =  text == null ? false : 
        text.length() > 0;
      if(!hasTextAnnot && nonEmpty)
      {
        hasTextAnnot = true;
        updateMainControls();
      }
      else if(hasTextAnnot && !nonEmpty)
      {
        hasTextAnnot = false;
        updateMainControls();
      }
    }
    public void keyTyped(KeyEvent e){}
  }
	/**
	 *	Handles button actions
	 */
	class EditorActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			// Editor actions
			if(src == loadImageButton) 
				chooseImage();
			else if(src == loadLinkImageButton) 
				chooseLinkImage();
			else if(src == displayCheck)
				updateMainControls();		
			else if(src == imageWithTextCheck)
				syncImageText();
			else if(src == removeImageButton)
				removeImage();
			else if(src == linkCheck)
				onLinkCheck();
			// Page selection controls
			else if(src == firstButton)
				goToRecord(firstSignable);
			else if(src == prevButton)
				goToRecord(findNextSignable(false));
			else if(src == nextButton)
				goToRecord(findNextSignable(true));
			else if(src == lastButton)
				goToRecord(lastSignable);
			else if(src == pageField)
			{
				// Handle [Return] in page selection field
				try
				{
					int recIndex = 
						new Integer(pageField.getText()).intValue() - 1;
					goToRecord(recIndex);
				}
				catch(Exception eIdx)
				{
					// A page number that cannot be parsed is reset to the current page. Numbers
					// that parse but are out of range are ignored by goToRecord.
					pageField.setText(currentIndex + 1 + "");
				}
			}
		}
	}
}
