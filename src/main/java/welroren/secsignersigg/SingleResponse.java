package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * A SingleResponse of an OCSP response: the CertID, the status (good [0], revoked [1] with time
 * and optional reason, unknown [2]), thisUpdate, nextUpdate and the single extensions.
 */
class SingleResponse {

  private static final String[] STATUS_TEXTS = { "good", "revoked", "unknown" };

  private final ResponseData certId;

  private final int status;

  private Date revocationTime;

  private int revocationReason = -1;

  private final Date thisUpdate;

  private final Vector extensions = new Vector();

  SingleResponse(Asn1Sequence single) throws IOException, ParseException {
    certId = new ResponseData((Asn1Sequence) single.get(0));
    TaggedObject certStatus = (TaggedObject) single.get(1);
    status = certStatus.getTagNo();
    if (1 == status) {
      // RevokedInfo is implicitly tagged [1], so getImplicit(16) reads its content as a SEQUENCE
      // (universal tag 16).
      Asn1Sequence revokedInfo = (Asn1Sequence) certStatus.getImplicit(16);
      revocationTime = ((AsnTime) revokedInfo.get(0)).getTime();
      // The optional second element is the tagged reason; without it revocationReason stays -1.
      if (revokedInfo.size() > 1) {
        revocationReason = ((DerInteger) ((TaggedObject) revokedInfo.get(1)).getExplicit()).toBigInteger().intValue();
      }
    }
    thisUpdate = ((AsnTime) single.get(2)).getTime();
    // After thisUpdate come the optional tagged fields; only tag [1], the single extensions, is
    // read, and other tags are passed over.
    for (int i = 3; i < single.size(); i++) {
      TaggedObject t = (TaggedObject) single.get(i);
      if (1 == t.getTagNo()) {
        Asn1Sequence exts = (Asn1Sequence) t.getExplicit();
        for (int j = 0; j < exts.size(); j++) {
          extensions.addElement(Extension.create((Asn1Sequence) exts.get(j)));
        }
      }
    }
  }

  /** @return the CertID of the certificate this response is about */
  public ResponseData getCertId() {
    return certId;
  }

  /** @return 0 good, 1 revoked, 2 unknown */
  public int getStatus() {
    return status;
  }

  /** @return the revocation time, or null if not revoked */
  public Date getRevocationTime() {
    return revocationTime;
  }

  /** @return the CRLReason code, or -1 if none is given */
  public int getRevocationReason() {
    return revocationReason;
  }

  /** @return the single extension of that OID, or null */
  public Extension getExtension(ObjectId oid) {
    // If several extensions share the OID, the first one is returned.
    for (int i = 0; i < extensions.size(); i++) {
      Extension e = (Extension) extensions.elementAt(i);
      if (e.getOid().equals(oid)) {
        return e;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // A tag above 2 is printed as its number, so STATUS_TEXTS is never indexed past its end.
    return "SN=" + certId.getSerialNumber() + ", status=" + (status < 3 ? STATUS_TEXTS[status] : "" + status)
        + (null == revocationTime ? "" : ", revoked at " + revocationTime
        + (revocationReason < 0 ? "" : ", reason " + revocationReason)) + ", thisUpdate=" + thisUpdate;
  }
}
