package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

///
/// Displays evidence record data.
///
class EvidencePanel extends JPanel 
{
    /// Showing the records.
    private JScrollPane recordScroll = new JScrollPane();

    /// Showing the hash trees.
    private JScrollPane treeScroll = new JScrollPane();

    /// List of signature records.
    private JList recordList = new JList();

    /// Shows the list of hash values of the selected record.
    private JScrollPane hashListScroll = new JScrollPane();

    /// Shows the value of a selected hash value.
    private JScrollPane hashDetailScroll = new JScrollPane();

    /// List of the hash values
    private JList hashList = new JList();

    /// Shows the value of a selected hash value.
    private JTextArea hashDetailArea = new JTextArea();

    /// Border of the tree panel.
    private TitledBorder treeBorder;

    /// Border of the list panel.
    private TitledBorder listBorder;

    /// Description text.
    private JTextArea descriptionArea = new JTextArea();

    /// Scrollable description text area.
    private JScrollPane descriptionScroll = new JScrollPane();

    /// Place for current hash tree.
    private JPanel treePanel = new JPanel();

    /// Place for current record and hash lists.
    private JPanel listPanel = new JPanel();

    /// Current hash tree.
    private JTree hashTree = new JTree();

    /// Verification details of the current document or object.
    private VerificationDetails evidence;
    
    /// Record of the current signer.
    private EvidenceRecord signer;
    
    /// Model to store the records of this evidence.
    private ItemListModel recordModel;
    
    /// Model to store the hash values of this evidence
    private Vector hashValues;
    
    /// Loader passed to the last load.
    private ResourceJar timestamp;
    
    /// Creates a panel showing the lists of hash values and signature records in a verified evidence.
    public EvidencePanel()
    {
        setMinimumSize(new Dimension(50, 50));
        setBackground(Color.white);

        // The upper half holds the hash tree, the lower half a two by two grid of description,
        // hash list, record list and hash detail.
        treePanel.setLayout(new GridLayout(1,2,5,5));
        treePanel.setBackground(Color.white);
        setLayout(new GridLayout(2,1,5,5));
        add(treePanel);
        add(listPanel);

        listPanel.setLayout(new GridLayout(2,2,5,5));
        listPanel.setBackground(Color.white);

        treeBorder = new TitledBorder(
            new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(165, 163, 151)), 
            "relevanter Teil des Hashwertbaumes");

        listBorder = new TitledBorder( 
             BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)), 
            "Archiv-Zeitstempel");

        recordList.setFont(new java.awt.Font("Dialog", 1, 14));
        recordList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        hashList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        treePanel.setBorder(treeBorder);
        treePanel.add( treeScroll );

        treeScroll.getViewport().add( hashTree );
        hashTree.setCellRenderer(new StatusTreeCellRenderer());

        // The tree is for display only, so it has no selection
        hashTree.setSelectionModel(null);

        // Hidden until the first load supplies a tree model, so the default sample tree of JTree
        // is never shown.
        treeScroll.setVisible( false );

        listPanel.setBorder(listBorder);

        descriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        
        descriptionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        descriptionScroll.getViewport().add( descriptionArea );

        hashListScroll.getViewport().add(hashList, null);
        recordScroll.getViewport().add(recordList, null);
        hashDetailScroll.getViewport().add(hashDetailArea, null);

        listPanel.add(descriptionScroll, null);
        listPanel.add(hashListScroll);
        listPanel.add(recordScroll);
        listPanel.add(hashDetailScroll);

        // Listeners are added after all lists exist; selecting a record fills the hash list, which
        // in turn fills the detail area.
        recordList.addListSelectionListener(new RecordSelectionListener());
        hashList.addListSelectionListener(new HashSelectionListener());
    }

    /// 
    /// Returns the loader passed to the last load.
    ///
    public ResourceJar getTimestamp()
    {
        return( timestamp );
    }

    ///
    /// Shows the records of the current signature and browses the hash value tree 
    ///
    public void load( 
        StatusCallback callback, 
        EvidenceRecord aEvidenceRecord, 
        VerificationDetails aEvidence, 
        ResourceJar loader )
    throws ParseException, IOException
    {
        // Both fields must be set before showTimestamps, which reads evidence, and before the
        // selection listeners fire.
        signer = aEvidenceRecord;
        evidence = aEvidence;
        showTimestamps( callback, loader );
    }

    ///
    /// Displays timestamp renewals and timestamps themselves.
    ///
    private final void showTimestamps( 
        StatusCallback callback, 
        ResourceJar aTimestamp )
    throws IOException, ParseException
    {
        // Stored first, because the record cell renderer below reads it back through
        // getTimestamp().
        timestamp = aTimestamp;
            
        String text = "Der erste Zeitstempel bezieht sich auf den Wurzel-&Uuml;berhashwert. "
            + "Die anderen auf ihren jeweiligen Vorg&auml;nger-Zeitstempel. "
            + "Klicken Sie auf jeden Zeitstempel, um ihn zu verifizieren.";
        
        // The note is appended before unescaping, so entities in the note are converted as well.
        if( null != evidence.getNote() ) text += ( ' ' + evidence.getNote() );
        descriptionArea.setText( StringUtil.unescapeXml(text) );
        String hashTail = null;

        // Report the current verification status
        callback.report( 
            evidence.getDescription(), 
            evidence.isValid() );

        // Set the hash tree for verification
        HashTreeNode root = evidence.getRootNode();
        // Replacing the model discards the previous tree; a null root gives an empty tree.
        hashTree.setModel( new DefaultTreeModel(root) );
        treeScroll.setVisible(true);
        hashTree.clearSelection();
        TreePath path = evidence.getPath();
        if( null != path )
        {
            hashTree.expandPath(path);
            hashTree.scrollPathToVisible(path);
        }

        SignerProfile records[] = evidence.getRecords();
        // Thrown after the status was reported and the tree was shown, so those parts are already
        // updated when the exception reaches the caller.
        if( null == records || records.length < 1 )
            throw new ParseException( "Evidence record does not reference relevant hash.", 0 );

        recordModel = new ItemListModel( records );
        recordList.setModel( recordModel );
        recordList.setCellRenderer( new RecordCellRenderer(getTimestamp()) );
        // Selecting the first record fires RecordSelectionListener, which fills the hash list and
        // selects its first entry.
        recordList.setSelectedIndex( 0 );
    }

    ///
    /// Fills the hash list with the descriptions of the selected record.
    ///
    class RecordSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent aEvent)
        {
            // Both are reset first, so deselecting or a null record leaves an empty hash list and
            // an empty value vector.
            Vector items = new Vector();
            hashValues = new Vector();
            int selected = recordList.getSelectedIndex();

            // if an item is selected...
            if (0 <= selected)
            {
                // ...compose a list out of the selected record
                SignerProfile record = evidence.getRecords()[selected];
                if (null != record)
                {
                    Vector descriptions = record.getDescriptions();
                    items = new Vector();

                    for( int index = 0; index < descriptions.size(); index++)
                    {
                        items.add(StringUtil.unescapeXml((String) descriptions.get(index)));
                    }
                    
                    hashValues = record.getHashValues();
                }
            }

            // Fill up the hash list
            hashList.setListData(items);
            // On an empty list this selects nothing, and the detail area keeps its previous text.
            hashList.setSelectedIndex(0);
        }
    }

    ///
    /// Shows the selected hash value.
    ///
    class HashSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent aEvent)
        {
            if( null == hashValues )
                return;
                
            int selected = hashList.getSelectedIndex();
            // The bounds check guards against the description and hash value vectors having
            // different sizes.
            if( selected >= 0 && selected < hashValues.size() )
            {
                hashDetailArea.setText(hashValues.get(selected).toString());
                hashDetailArea.setCaretPosition(0);
            }
        }
    }
}
