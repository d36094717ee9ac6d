package welroren.secsignersigg;

import java.util.Date;

import javax.swing.tree.TreePath;

///
/// The VerificationDetails class contains the details of an 
/// evidence record or hash tree verification process.
///
class VerificationDetails
{
    /// 
    /// Records of the hash values which have been verified.
    private SignerProfile records[];
    /**
     * The chain, archive and validation hashes are only set in the constructor; no getter exposes
     * them.
     */
    private HashValue rootHash;
    private HashValue chainHash;
    private HashValue archiveHash;
    private HashValue validationHash;
    private TreePath path;
    private HashTreeNode rootNode;
    private String description;
    private boolean valid;
    /**
     * Kept as the same Date object that was passed in, which may be null.
     */
    private Date date;    

    /// Additional text that is shown after the standard description.
    private String note;

    ///
    /// Sets the new details of verification.
    ///
    public VerificationDetails( 
        SignerProfile aRecords[],
        HashValue    aRootHash,
        HashValue    aChainHash,
        HashValue    aArchiveHash,
        HashValue    aValidationHash,
        TreePath     aPath,
        HashTreeNode aRootNode,
        String       aDescription,
        boolean      aValid,
        Date         aDate)
    {
        // The array and every other argument are stored as given, without copies, so later changes
        // by the caller show through the getters.
        records           = aRecords;
        rootHash          = aRootHash;
        chainHash         = aChainHash;
        archiveHash       = aArchiveHash;
        validationHash    = aValidationHash;
        path              = aPath;
        rootNode          = aRootNode;
        description       = aDescription;
        valid             = aValid;
        date              = aDate;
    }

    ///
    /// Returns the records that represent the hash values which have been verified.
    ///
    public SignerProfile[] getRecords()
    {
        // May be null or empty; EvidencePanel treats both as a parse error.
        return(records);
    }

    ///
    /// Returns the path in rootNode which points to the current hash value.
    ///
    public TreePath getPath()
    {
        // May be null, in which case the panel does not expand or scroll the tree.
        return(path);
    }

    ///
    /// Returns the root node of the hash tree.
    ///
    public HashTreeNode getRootNode()
    {
        return(rootNode);
    }

    ///
    /// Returns a description of what this object refers to.
    ///
    public String getDescription()
    {
        return(description);
    }

    ///
    /// Sets a string that is shown in addition to the standard description.
    ///
    public void setNote(String aNote)
    {
        // A null note adds nothing to the description; EvidencePanel joins a non-null note after
        // one space.
        note = aNote;
    }

    ///
    /// Returns a string that is shown in addition to the standard description.
    ///
    public String getNote()
    {
        return(note);
    }

    ///
    /// Returns the validity flag of this verification.
    ///
    public boolean isValid()
    {
        return(valid);
    }

    ///
    /// Returns the date of this verification result.
    ///
    public Date getDate()
    {
        return(date);
    }
}
