package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import javax.swing.tree.TreePath;

/**
 * An evidence record (RFC 4998): SEQUENCE { version INTEGER (1), digestAlgorithms SEQUENCE OF
 * AlgorithmIdentifier, cryptoInfos [0] OPTIONAL, encryptionInfo [1] OPTIONAL,
 * archiveTimeStampSequence SEQUENCE OF ArchiveTimeStampChain }, each chain a SEQUENCE OF
 * ArchiveTimeStamp.
 */
class EvidenceRecord extends Asn1Object implements Asn1Printable {

    private final Asn1Sequence sequence;

    private final AlgorithmSequence digestAlgorithms;

    /** the archive time stamp chains */
    private final Asn1Sequence chains;

    public EvidenceRecord(InputStream in) throws IOException, ParseException {
        Asn1Object obj = Asn1Parser.readObject(in);
        try {
            sequence = (Asn1Sequence) obj;
            // Only version 1 is accepted. Any other value ends parsing with a ParseException
            // before the other fields are read.
            int version = ((DerInteger) sequence.get(0)).toBigInteger().intValue();
            if (version != 1)
                throw new ParseException("Evidence record version " + version + " not supported", 0);
            digestAlgorithms = new AlgorithmSequence((Asn1Sequence) sequence.get(1));
            // The chains are taken from the last element, so the optional [0] and [1] fields
            // between are skipped without being read.
            chains = (Asn1Sequence) sequence.get(sequence.size() - 1);
            // Every chain must hold at least one time stamp, because verify() relies on the first
            // time stamp of each chain to cover the object.
            for (int i = 0; i < chains.size(); i++)
                if (((Asn1Sequence) chains.get(i)).size() == 0)
                    throw new ParseException("Empty archive time stamp chain " + i, 0);
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            // A structure of the wrong shape shows up as a failed cast or a bad index. Both become
            // ParseException, so callers see a single exception type.
            throw new ParseException("No evidence record: " + e, 0);
        }
    }

    /**
     * Verifies evidence records (RFC 4998) for a signature: each record is checked against the
     * hash of the document, the original document, the signature and its time stamp (those given)
     * until one of them is covered. An object is covered if its hash is in the hash tree of the
     * first archive time stamp, the time stamp covers the root of that tree, each further time
     * stamp of a chain covers the one before, the first of each further chain covers the object
     * with the chains before it, and every time stamp verifies with its signer's chain.
     *
     * @param unused not read
     * @param flags not read
     * @param texts receives the description of each result
     * @return one result per record
     */
    public static VerificationDetails[] verify(EvidenceRecord[] records, byte[] signature, int signatureIndex,
            byte[] unused, byte[] document, byte[] original, byte[] timeStamp, ChainValidator validator, int flags,
            Vector texts) throws IOException, ParseException {
        // names and objects are parallel arrays. Their order sets the priority: the document is
        // tried first and the signature's time stamp last.
        String[] names = { "das Dokument", "das Originaldokument", "die Signatur " + (signatureIndex + 1),
                "den Zeitstempel der Signatur" };
        byte[][] objects = { document, original, signature, timeStamp };
        VerificationDetails[] result = new VerificationDetails[records.length];
        for (int r = 0; r < records.length; r++) {
            VerificationDetails best = null;
            // The search stops at the first covered object, and null objects are skipped. An
            // uncovered result that has a tree path is preferred to one without.
            for (int o = 0; o < objects.length && (null == best || !best.isValid()); o++) {
                if (null == objects[o])
                    continue;
                VerificationDetails details = records[r].verify(objects[o], names[o], validator);
                // a covered object is reported rather than one that is not covered
                if (null == best || details.isValid() || (null == best.getPath() && null != details.getPath()))
                    best = details;
            }
            // Every object was null. The record still gets an invalid result, so the array keeps
            // one entry per record.
            if (null == best)
                best = new VerificationDetails(new SignerProfile[0], null, null, null, null, null, null,
                        "Keine Daten zur Pr&uuml;fung des Beweisdatensatzes.", false, null);
            result[r] = best;
            if (null != texts)
                texts.add(best.getDescription());
        }
        return result;
    }

    /** Verifies this record for one data object. */
    private VerificationDetails verify(byte[] data, String name, ChainValidator validator) {
        Vector profiles = new Vector();
        boolean valid = true;
        HashValue rootHash = null, chainHash = null, archiveHash = null, validationHash = null;
        TreePath path = null;
        HashTreeNode rootNode = null;
        Date date = null;
        String problem = null;
        try {
            for (int c = 0; c < chains.size(); c++) {
                Asn1Sequence chain = (Asn1Sequence) chains.get(c);
                // Reset for each chain, since only time stamps after the first in a chain cover
                // the previous token.
                byte[] previousToken = null;
                for (int a = 0; a < chain.size(); a++) {
                    ArchiveTimeStamp ats = new ArchiveTimeStamp((Asn1Sequence) chain.get(a));
                    TimeStampResponse token = ats.getTimeStampToken();
                    HashTreeNode tree = ats.getHashTree();
                    // Without a hash tree, the digest algorithm comes from the token's message
                    // imprint.
                    ObjectId alg = null != tree ? tree.getDigestAlgorithm()
                            : token.getHashAlgorithmIdentifier().getAlgorithm();
                    DigestEngine engine = HashFactory.createByOid(alg);
                    HashValue covered;
                    if (a > 0) {
                        covered = chainHash = new HashValue("Hashwert des vorigen Zeitstempels", alg,
                                engine.hash(previousToken));
                    } else if (c == 0) {
                        // The first time stamp of the first chain covers the data alone.
                        covered = validationHash = new HashValue("Hashwert f&uuml;r " + name, alg, engine.hash(data));
                    } else {
                        // hash tree renewal: the object together with the chains before
                        Asn1Sequence earlier = new Asn1Sequence(true);
                        for (int k = 0; k < c; k++)
                            earlier.add(chains.get(k));
                        archiveHash = new HashValue("Hashwert der vorigen Archivzeitstempel", alg,
                                engine.hash(earlier.getEncoded()));
                        covered = new HashValue("Hashwert f&uuml;r " + name + " und die vorigen Archivzeitstempel",
                                alg, sortedHash(engine, engine.hash(data), archiveHash.getValue()));
                    }
                    byte[] root = null;
                    HashLeaf leaf = null;
                    if (null == tree) {
                        // Without a tree, the covered hash itself must be the token's imprint.
                        if (token.verifyHash(covered.getValue()))
                            root = covered.getValue();
                    } else {
                        leaf = ((HashTreeLevel) tree).findLeaf(covered.getValue());
                        // Each variant the tree gives for its root is tried until one matches the
                        // token's imprint.
                        byte[][] variants = tree.getHashResult().getVariants();
                        for (int v = 0; v < variants.length && null == root; v++)
                            if (token.verifyHash(variants[v]))
                                root = variants[v];
                    }
                    Vector messages = new Vector();
                    // With a tree, the covered hash must also be found as a leaf; a matching root
                    // alone is not enough.
                    boolean ok = (null == tree || null != leaf) && null != root;
                    if (!ok)
                        messages.add("Der Zeitstempel deckt " + covered.getDescription() + " nicht ab.");
                    else
                        ok = verifyToken(token, root, validator, messages);
                    // Only the first time stamp of the first chain sets the tree, path, root hash
                    // and date that are reported.
                    if (c == 0 && a == 0) {
                        rootNode = tree;
                        if (null != leaf)
                            path = markPath(leaf, null != root);
                        if (null != root)
                            rootHash = new HashValue("Wurzel-Hashwert", alg, root);
                        date = token.getSigningTime();
                    }
                    SignerProfile profile = new SignerProfile("Zeitstempel " + (profiles.size() + 1) + ": "
                            + token.getSigningTime() + " (" + token.getSignerCertificate().getSubject().getCommonName()
                            + ")", ok);
                    profile.addHashValue(covered);
                    if (null != root)
                        profile.addHashValue(new HashValue("vom Zeitstempel abgedeckter Hashwert", alg, root));
                    profiles.add(profile);
                    // The problem text comes from the first failing time stamp only, taking its
                    // last message.
                    if (!ok && null == problem && !messages.isEmpty())
                        problem = messages.lastElement().toString();
                    // A failure makes the record invalid, but the loop goes on so that every time
                    // stamp still gets a profile.
                    valid &= ok;
                    previousToken = token.getEncoded();
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed cast in the chains, ends the walk and makes the
            // record invalid with the exception's message.
            Log.debug(e);
            valid = false;
            problem = e.getMessage();
        }
        String description = valid ? "Der Beweisdatensatz sichert " + name + "."
                : "Der Beweisdatensatz sichert " + name + " nicht" + (null == problem ? "." : ": " + problem);
        return new VerificationDetails((SignerProfile[]) profiles.toArray(new SignerProfile[profiles.size()]),
                rootHash, chainHash, archiveHash, validationHash, path, rootNode, description, valid, date);
    }

    private static boolean verifyToken(TimeStampResponse token, byte[] hash, ChainValidator validator,
            Vector messages) {
        try {
            return token.verify(null, hash, null, validator, messages, new Vector(), new Vector(), 0, true);
        } catch (Exception e) {
            messages.add(e.getMessage());
            return false;
        }
    }

    /** Marks the leaf, its ancestors and the root; @return the path from the root to the leaf */
    private static TreePath markPath(HashLeaf leaf, boolean rootCovered) {
        Vector nodes = new Vector();
        for (HashTreeNode node = leaf; null != node; node = (HashTreeNode) node.getParent()) {
            // The states are 1 for the leaf, 2 for inner nodes, 3 for a covered root and 4 for a
            // root that is not covered.
            node.setState(node == leaf ? 1 : null == node.getParent() ? (rootCovered ? 3 : 4) : 2);
            // Inserting at the front makes the path run from the root to the leaf.
            nodes.add(0, node);
        }
        return new TreePath(nodes.toArray());
    }

    /** @return the hash of a and b, concatenated in binary ascending order */
    private static byte[] sortedHash(DigestEngine engine, byte[] a, byte[] b) {
        // Sorting makes the result independent of argument order, so sortedHash(a, b) equals
        // sortedHash(b, a).
        boolean swap = ByteUtil.compare(a, b) > 0;
        // The engine has already been used by hash(), so it is reset before the two updates.
        engine.reset();
        engine.update(swap ? b : a);
        engine.update(swap ? a : b);
        return engine.digest();
    }

    @Override
    public long getBodyLength() {
        // Lengths and encoding are those of the sequence as it was read, not a rebuilt one.
        return sequence.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return sequence.getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        sequence.encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        String in = indent + "    ";
        StringBuffer sb = new StringBuffer();
        if (firstLine)
            sb.append(indent);
        sb.append("{\n").append(in).append("digest algorithms =\n");
        sb.append(digestAlgorithms.format(in, true)).append('\n');
        for (int i = 0; i < chains.size(); i++)
            sb.append(in).append("archive time stamp chain ").append(i + 1).append(": ")
                .append(((Asn1Sequence) chains.get(i)).size()).append(" time stamps\n");
        sb.append(indent).append('}');
        return sb.toString();
    }
}
