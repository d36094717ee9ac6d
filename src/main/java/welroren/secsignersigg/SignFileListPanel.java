/*
 * Collects files for processing in a Swing panel, through drag and drop into a one-column table,
 * and lets the user pick a format before moving on. Each dropped file passes through createRecord.
 * Plain files go into selectedFiles, which the table model reads. Files recognised as signatures
 * are pushed, with any signed document found, into the VerificationSession, and a follow-up dialog
 * is shown. onAccept turns every listed file into a SignatureRecord based on the combo index,
 * stores the records in the session and starts the progress view.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Drops, key presses and onAccept all use fileTable and formatCombo, so initialize must have run
 * before any of them.
 */
class SignFileListPanel extends BasePanel2
{
	ImageLabel arrowImage;
	
	JLabel titleLabel;
	
	JTable fileTable;
	
	JPanel tablePanel;
	
	JComboBox formatCombo;
	
	JLabel formatLabel;
	
	/**
	 * Files chosen for processing, in drop order; a row index in the table is an index into this
	 * list, shared by the table model, the drop handler, the Delete key listener and onAccept.
	 */
	LinkedList selectedFiles =
		new LinkedList();//never null
	
	public SignFileListPanel()
	{
		super();
	}
	
	@Override
	public void initialize()
	{
		super.initialize();
		
		// With a null layout every child needs explicit bounds; the bounds below are offsets from
		// nextButton's position, which is why repaint recomputes them.
		this.setLayout(null);
		
		arrowImage = new ImageLabel();
		arrowImage.setImageSource(
				e().getSigner().getResourceJar());
		arrowImage.setIconName("gfx/pfeil.gif");
		arrowImage.setBounds(0, 49, 13, 11);
		add(arrowImage);
		
		titleLabel = new JLabel(formatText(10600015,
				getText(10600023) + " "));
		titleLabel.setBounds(15, 45, 485, 20);
		titleLabel.setForeground(foregroundColor);
		titleLabel.setBackground(backgroundColor);
		
		titleLabel.setFont(labelFont);
		add(titleLabel);
		
		tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout()); 
		// For example, a button at (400, 350) gives a table 421 wide and 252 high starting at
		// y=75, and the format label at x=130.
		int w = nextButton.getX();
		int h = nextButton.getY();	   
		SelectedFilesTableModel tableModel = new SelectedFilesTableModel();
		fileTable = new JTable(tableModel);
		
		JScrollPane jsp = new JScrollPane(fileTable);
		
		jsp.setBackground(Color.WHITE);
		
		// Delete on the focused table removes the selected rows' files from selectedFiles.
		fileTable.addKeyListener(new DeleteKeyListener());
		   
		new DropTarget(jsp, 
				new FileDropHandler());
		
		tablePanel.add(jsp,
		BorderLayout.CENTER);
		tablePanel.setBounds(0, 75, w + 21, h - 98);
		add(tablePanel);
		
		// label for the file format combo box
		formatLabel = new JLabel(
			VerificationMessages.getMessage(10600002) + ":");
		formatLabel.setHorizontalAlignment(4);
		formatLabel.setForeground(foregroundColor);
		formatLabel.setBackground(backgroundColor);
		formatLabel.setFont(labelFont);
		formatLabel.setBounds(w - 270,h, 95, 20);
		add(formatLabel);
		
		// file format combo box
		String[] formats = new String[]
			{
			VerificationMessages.getMessage(10600016),
			VerificationMessages.getMessage(10600017),
			VerificationMessages.getMessage(10600018),
			VerificationMessages.getMessage(10600019) };
		// Used as the initial combo index; setSelectedIndex throws IllegalArgumentException unless
		// it is -1 or one of the four indices built above.
		int fileFormatNumber = 
		e().getSigner().getConfig().getFileFormat();
		formatCombo = new JComboBox(formats);
		formatCombo.setSelectedIndex(0);
		formatCombo.setBorder(BorderFactory
				.createCompoundBorder(BorderFactory
						.createCompoundBorder(BorderFactory
								.createTitledBorder(""), 
											BorderFactory.
											createEmptyBorder(0, 0, 0, 0)),
											formatCombo.getBorder()));
		formatCombo.setBounds(w - 170, h-2, 165, 24);
		formatCombo.setSelectedIndex(fileFormatNumber);
		add(formatCombo);
		
		// nextButton
		ButtonFactory.initSizedButton(nextButton,
		getText(91000028),
				71);
		nextButton.setToolTipText(VerificationMessages.getMessage(10600022));
		nextButton.setMnemonic('S');
		
		backButton.setVisible(false);
	}
	
	/**
	 * Called after selectedFiles changes: revalidate lets the table pick up the new row count, and
	 * clearing the selection keeps the Delete key from acting on stale row indices.
	 */
	private final void clearTableSelection()
	{
		fileTable.revalidate();
		fileTable.clearSelection();
	}
	
	/**
	 * Compares absolute paths ignoring case, so a file already listed under a differently cased
	 * path counts as present; a null list contains nothing.
	 */
	private final boolean containsPath(String path, LinkedList list)
	{
		if ( null == list )
			return false;  

		Iterator iter = list.iterator();
		
		for( ; iter.hasNext(); )
		{
			File file = (File)iter.next();
			String nextPath = file.getAbsolutePath();   		
			
			if ( nextPath.equalsIgnoreCase(path) )
				return true;
			}
		
		return false;
		}
	
	/**
	 * Every file passes unless combo index 2 is selected; then only files whose extension contains
	 * pdf after lower-casing are accepted.
	 */
	private final boolean isAcceptedFormat(File file)
	{
		if ( formatCombo.getSelectedIndex() != 2 )// not PDF
			return true;
		
		// accept PDF
		String name = file.getName();
		name = StringUtil.getExtension(name);
		name = name.toLowerCase();
		
		return name.indexOf("pdf") >= 0;
		}
	
	/**
	 * Returns null for null, for directories and for files not recognised as signatures; otherwise
	 * a record with the signature bytes and, for a detached signature whose signed file is
	 * located, that file's bytes or an open stream plus its name and path.
	 */
	private final SignatureRecord createRecord(File file)
							throws IOException, ParseException
	{
		if ( null == file )
			return null;
		
		if ( file.isDirectory() )
			return null;
		
		String fName = file.getName();
		
		fName = fName.toLowerCase();
		
		// Signature detection by name is case-insensitive against the suffixes below; only such
		// files and names ending in pdf are read into memory.
		boolean isSignature = fName.endsWith(".pkcs7");
		
		isSignature = isSignature || fName.endsWith(".p7");
		isSignature = isSignature || fName.endsWith(".p7s");
		isSignature = isSignature || fName.endsWith(".p7m");
		isSignature = isSignature || fName.endsWith(".pk7");
		isSignature = isSignature || fName.endsWith(".cms");
		isSignature = isSignature || fName.endsWith(".ads");
		isSignature = isSignature || fName.endsWith("-signed.pdf");
		isSignature = isSignature || fName.endsWith("encrypted");
		
		SignatureRecord rec = null;
		
		byte[] signature = 
		isSignature
		|| fName.endsWith("pdf")
		? UrlContentLoader.readFile(file): null;
		
		// A file not named like a signature still counts as one when its bytes look like PDF and
		// parse as a DerSignatureContainer; a ParseException leaves it an ordinary file.
		if ( !isSignature 
				&& StringUtil.isPdf(signature) )
		{
			try
			{
				new DerSignatureContainer(signature);
				isSignature = true;
				rec = new SignatureRecord();
				rec.setSignature( signature );
				}
			catch(ParseException pex)
			{
				// no signature at all
				}
			}
		
		if ( isSignature )
		{   	
			rec = new SignatureRecord();
			rec.setSignature( signature );
			
			// PDF and XML signatures are kept as read; only other formats are examined for a
			// separate signed document.
			if ( !StringUtil.isPdf(signature)
					&& !StringUtil.isXml(signature, null) )
			{	
				boolean signatureContainsDocument = false;
				LiabilityChecker checker = null;
				try
				{
					// isValid() returning true is taken to mean the document is embedded; any
					// exception here also counts as embedded, so no signed file is searched for.
					checker = new LiabilityChecker( signature );
					signatureContainsDocument = checker.isValid();
					}
				catch( Exception ex )
				{
					signatureContainsDocument = true ;
					}
				
				// detached signature: the signed file has to be found
				if ( !signatureContainsDocument )
					{
					boolean foundSignedFile = false;

					// the signed file path is the signature path without its extension
					String path = file.getAbsolutePath();
					int ltpos = path.lastIndexOf('.');
					
					String signedFilePath = null;
					File signedFile = null;
					
					if ( ltpos > 0 )
					{
						signedFilePath = path.substring(0, ltpos);
						
						if ( null != signedFilePath )
						{
							signedFile = new File(signedFilePath);
							if ( signedFile.exists() )
							{
								foundSignedFile = !signedFile.isDirectory();
								}
							else
							{
								// Second candidate is a sibling with the same base name ignoring
								// case, skipping the signature itself and .tsr or .ors files; e.g.
								// for report.p7s a lone report.docx is chosen, but report.docx
								// plus report.txt chooses nothing.
								signedFile = null;

								// otherwise a single sibling file that differs
								// only in extension
								File parent = file.getParentFile();
								File siblings[] = null == parent
											? null
											: parent.listFiles();
								int nfiles = null == siblings ? 0 : siblings.length;
								
								String fileFileName = file.getName();
								String fileFileNameWithoutExt =
									StringUtil.stripExtension(fileFileName);
								
								for ( int x = 0 ; x < nfiles ; x++)
								{
									File sibling = siblings[x];

									if ( ! sibling.isFile() )
										continue;

									String siblingFileName = sibling.getName();

									if ( fileFileName.equalsIgnoreCase(
											siblingFileName) )
										continue;//this is file itself.

									// skip .tsr and .ors files
									if ( siblingFileName.endsWith(".tsr")
											|| siblingFileName.endsWith(".ors") )
										continue;

									String siblingFileNameWithoutExt =
										StringUtil.stripExtension(siblingFileName);

									if ( null == siblingFileNameWithoutExt
											|| !fileFileNameWithoutExt.
											equalsIgnoreCase(
													siblingFileNameWithoutExt) )
										continue;

									// more than one candidate: ambiguous
									if (null != signedFile )
									{
										signedFile = null;
										foundSignedFile = false;
										break;
										}

									foundSignedFile = true;
									signedFile = sibling;
									}
								}
							}
						}

					// Last resort is the name recorded in the signature, resolved against the
					// signature's folder and accepted only as an existing file that isInsideFolder
					// places below that folder, so a name like ../other.txt is rejected.
					if ( !foundSignedFile )
						{
						// try to get signed filename from signature object
						String url = checker.getSignedFileName(0);

						if ( null != url )
							{
							signedFile = new File(
									file.getParentFile(), url);
							foundSignedFile = isInsideFolder(
									file.getParentFile(), signedFile)
								&& signedFile.exists()
								&& signedFile.isFile();
							}
						}

					if ( foundSignedFile )
					{
						byte[] buf = null;
						FileInputStream is = null;

						// Files under 10,000,000 bytes are loaded whole; larger ones are left as
						// an open stream handed over with the record, so buf or is is set here,
						// never both.
						if ( signedFile.length() < 10000000L )
						{
							Log.debug("Reading signed file into buffer");
							buf = UrlContentLoader.readFile(signedFile);
							}
						else
						{
							Log.debug("Keeping stream from signed file");
							is = new FileInputStream(signedFile);
							}

						rec.setDocument( buf );
						rec.setDocumentStream( is );

						rec.setDocumentFileName(
								signedFile.getName());
						rec.setDocumentUrl(
								signedFile.getAbsolutePath());
						}
					}
				}
			}
		return rec;
		}
	
	/**
	 * Canonical paths resolve .. and links before comparing; the appended separator stops /data/in
	 * from matching /data/inbox/x. A null folder stands for the canonical path of an empty File,
	 * the working directory.
	 */
	private static boolean isInsideFolder(File folder, File candidate)
							throws IOException
	{
		String base = (null == folder ? new File("") : folder)
							.getCanonicalPath();
		if ( !base.endsWith(File.separator) )
			base += File.separator;
		return candidate.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Splits a text/uri-list payload on CR and LF, skips lines starting with #, and makes a File
	 * from each remaining URI; entries that are not file URIs are logged and dropped, so the list
	 * may be empty.
	 */
	private final List parseUriList(String uris)
	{
		List files = new ArrayList(1);
		StringTokenizer tokenizer = new StringTokenizer(uris, "\r\n" );
		
		while ( tokenizer.hasMoreTokens() )
		{
			String uriString = tokenizer.nextToken();
			
			if ( uriString.startsWith("#"))
				continue;
			
			try
			{
				URI uri = new URI( uriString );				
				files.add(new File(uri));
			}
			catch( Exception ex )
			{
				Log.warn("Dropped item cannot be identified as file: "+ex);
			}
		}
		return files;
	}
	
	/**
	 * The cast assumes the host gave this panel a VerificationSession as its model.
	 */
	private final VerificationSession e()
	{
		return (VerificationSession)super.getModel();
	}
	
	@Override
	public boolean isReadyToSign()
	{
		// Requires at least one listed file and no document already present in the session.
		return !selectedFiles.isEmpty()
				&& !e().isDocumentPresent();
	}
	
	@Override
	protected void onAccept()
	{
		if ( !isReadyToSign() )
			return;
	
		try
		{
			// The combo index order must match the formats array built in initialize.
			int ffs = formatCombo.getSelectedIndex();
			// Maps the combo index to a format type: 2 gives 3, 1 gives 5, 0 and 3 give 0; index 3
			// also makes the run check-only.
			int ff = ffs == 2 ? 3: ffs == 1 ?
							5: 0;  

			boolean checkOnly = ffs == 3;

			// one record per selected file
			SignatureRecord[] sigRecs =
										new SignatureRecord[selectedFiles.size()];

			Iterator iter = selectedFiles.iterator();

			for ( int x = 0 ; iter.hasNext() ; x++ )
			{
				File file = (File)iter.next();
				sigRecs[x] = new SignatureRecord();

				// Each file's whole content becomes its record's document; a failed read jumps to
				// the catch, so no records are stored and the progress view is not shown.
				byte[] signature = UrlContentLoader.readFile(file);
				sigRecs[x].setDocument( signature );
				sigRecs[x].setDocumentUrl( 
						file.getAbsolutePath() );
				sigRecs[x].setDocumentFileName( 
									file.getName() );
				// With format 3, files whose bytes are not PDF fall back to 0, e.g. index 2 with a
				// text file gives 0 and with a PDF gives 3.
				sigRecs[x].setSignatureFormatType( 
							ff == 3
							&& !StringUtil.isPdf( signature )
							? 0 : ff);
				}

			e().setSignatureRecords(sigRecs);

			((DialogNavigator)getHost()).showProgress( checkOnly );
			}
		catch( Exception pe )
		{
			// Failures are only logged; the panel stays where it is.
			Log.exception( pe );
			}		
		}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#repaint()
	 */
	@Override
	public void repaint()
	{
		super.repaint();

		// The controls are placed relative to the submit button, so they follow it whenever the
		// panel is repainted; this can run before initialize, hence the null checks.
		if ( null != nextButton && null != formatLabel )
		{
			int w = nextButton.getX();
			int h = nextButton.getY();
		
			formatLabel.setBounds(w - 270, h, 95, 20);
			
			if ( null != formatCombo )
				formatCombo.setBounds(w - 170, h, 165, 20);
			if ( null != tablePanel )
				tablePanel.setBounds(0, 75, w + 21, h - 98);
			}
		}   
	
	/**
	 * Files or records are handled here.
	 */
	class FileDropHandler implements DropTargetListener
	{

		/* (non-Javadoc)
		 * @see 
		 * java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
		 */
		public void dragEnter(DropTargetDragEvent dtde)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
		 */
		public void dragExit(DropTargetEvent evt)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
		 */
		public void dragOver(DropTargetDragEvent evt)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
		 * Dropped signature files will be searched for corresponding signed files and
		 * then fed into the model; other accepted files are added to the selected
		 * files list.
		 */		
		public void drop(DropTargetDropEvent evt)
		{
			try
			{
				Transferable data = evt.
											getTransferable();
		        DataFlavor flavors[] = data.getTransferDataFlavors();
		        
			        
		        boolean javaFileList = false;
		        List droppedFiles = null;
		        
		        int flavorNr = 0;
		        
		        // Takes the first offered flavor that is a Java file list or a text/uri-list
		        // string; acceptDrop is called before getTransferData, as the drop protocol
		        // requires.
		        for( ; flavorNr < flavors.length ; flavorNr++ )
		        {
		        	DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");

		        	javaFileList = flavors[flavorNr].isFlavorJavaFileListType();
		        	
		        	if ( javaFileList || flavors[flavorNr].match(uriList) )
		        	{
		        		evt.acceptDrop(evt.getDropAction());
		                
		                if ( javaFileList )
		                	droppedFiles = (List)data.getTransferData(
			                        flavors[flavorNr]);
		                else 
		                	droppedFiles = parseUriList(
		                			(String)data.getTransferData(uriList));
		        		
		                break;
		        		}
		        	
		        	Log.debug("Dropped item cannot be recognized as a file.");
		        	}

		        // no usable flavor: the drop is left as it is
		        if ( flavorNr == flavors.length )
		        	return;
		                
		                Iterator iter = droppedFiles.iterator();
		                
		                for( ; iter.hasNext(); )
		                {
		                	File file = (File)iter.next();
		                	String sfilePath = file.getAbsolutePath();
		                	
		                	// Folders, missing paths and paths already listed are skipped, so
		                	// dropping the same file twice adds one row.
		                	if ( !file.isFile() 
		                			|| containsPath(sfilePath, selectedFiles) )
   		                		continue;

						SignatureRecord rec = createRecord(file);

						// Only non-signature files that pass the format filter join the list;
						// others are ignored without notice.
						if ( null == rec && isAcceptedFormat(file) )
						{
							selectedFiles.add(file);
							
							clearTableSelection();
                        	}
						
						if ( null != rec )
						{
							// Each dropped signature overwrites the session's signature and
							// document fields, so with several in one drop the session keeps the
							// last, and a dialog is shown for each.
							e().setSignature(
									rec.getSignature());
							e().setSignatureFileName(
									file.getName());
							e().setSignatureUrl(                            
									sfilePath);
							
							e().setDocument(
									rec.getDocument());
							e().setDocumentStream(
									rec.getDocumentStream());
							e().setDocumentFileName(
									rec.getDocumentFileName());
							e().setDocumentUrl(
									rec.getDocumentUrl());

							// The session chooses the page for the dropped signature, which is
							// shown next.
							showDialog(e().
														chooseDialog(true));
							}
						}

                	// Reached also when every file was skipped; only an exception leads to
                	// rejectDrop.
                	evt.dropComplete(true);
                	}
		 	
			catch (final Throwable e)
			{
				e.printStackTrace();
				evt.rejectDrop();
				}
			}

		/* (non-Javadoc)
		 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
		 */
		public void dropActionChanged(DropTargetDragEvent evt)
		{
			}
		}
	
	/**
	 * One unnamed column holding each selected file's absolute path, with row i showing element i
	 * of selectedFiles; no change events are fired here, so callers revalidate the table after
	 * editing the list.
	 */
	class SelectedFilesTableModel extends AbstractTableModel
	{

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int col)
		{
			return "";
			}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return 1;
			}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			return null == selectedFiles ? 0 : selectedFiles.size();
			}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int row, int col)
		{
			// Rows beyond the list give an empty string rather than an exception, covering a table
			// that still holds an old row count.
			if ( null == selectedFiles 
					|| row >= selectedFiles.size() )
				return "";
					
			File file = (File)selectedFiles.get(row);

        	return file.getAbsolutePath();
			}		
		}
	
	
	/**
	 * Only keyPressed acts, and only on the Delete key.
	 */
	class DeleteKeyListener implements KeyListener
	{

		/* (non-Javadoc)
		 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
		 */
		public void keyPressed(KeyEvent e)
		{
			int code = e.getKeyCode();
			
			if ( code == KeyEvent.VK_DELETE )
			{
				int[] rowsToRemove = fileTable.getSelectedRows();
				int nRowsToRemove = null == rowsToRemove ? 0 : rowsToRemove.length;
				
				if ( nRowsToRemove > 0 )
				{
					// Removes from the highest selected index down, because getSelectedRows
					// returns rows in ascending order and a lower removal would shift later ones;
					// e.g. rows {1, 3} remove index 3, then 1.
					for ( int x = nRowsToRemove - 1 ; x >= 0 ; x--)
													
						selectedFiles.remove(
									rowsToRemove[x]);
					}

				// Runs even with nothing selected, which only refreshes the table.
				clearTableSelection();
				}
		}

		/* (non-Javadoc)
		 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
		 */
		public void keyReleased(KeyEvent e)
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
		 */
		public void keyTyped(KeyEvent e)
		{
		}		
	}
	}
