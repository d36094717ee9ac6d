/*
 * Answers lookups of certificate arrays and their indices keyed by CertIdentifier from maps
 * supplied by the caller, and offers two static checks on numeric reason codes. toString lists
 * every stored certificate with its subject, serial number, issuer and validity dates.
 */
package welroren.secsignersigg;

import java.util.Iterator;
import java.util.Map;

class CertificateStore {

//FIELD:
  private Map certificates;

  private CertificateMap store;

//FIELD:
  private Map indices;

//CONSTRUCTOR:
  public CertificateStore( Map certificates, Map indices ) {
    this.certificates = certificates;
    store = new CertificateMap( certificates );
    this.indices = indices;
  }

//METHOD:
  public void checkCertificates( Certificate[] certs ) {
    if ( certs != null )
      for ( int i=0; i<certs.length; i++ ) {
        Certificate c = certs[i];
      }
  }

//METHOD:
  public Certificate[] getCertificates( CertIdentifier ci ) {
    // Returns null when no certificates are stored under the identifier.
    return (Certificate[]) certificates.get( ci );
  }

//METHOD:
  public Integer getIndex( CertIdentifier ci ) {
    // Null both when no index map was given and when the identifier has no entry.
    return ( indices == null ) ? null : (Integer) indices.get( ci );
  }

  public static boolean isValidReasonCode( int reasonCode ) {
    // True for 0, 1, 3, 6, 7 and 9 through 25; for example 8, 2, 4 and 5 give false, as do
    // negatives and anything above 25.
    return
      ( reasonCode == 0 ) ||
      ( reasonCode == 1 ) ||
      ( reasonCode == 3 ) ||
      ( reasonCode == 6 ) ||
      ( reasonCode == 7 ) ||
      ( reasonCode == 12 ) ||
      ( reasonCode == 9 ) ||
      ( reasonCode == 10 ) ||
      ( reasonCode == 11 ) ||
      ( reasonCode == 13 ) ||
      ( reasonCode == 14 ) ||
      ( reasonCode == 15 ) ||
      ( reasonCode == 16 ) ||
      ( reasonCode == 17 ) ||
      ( reasonCode == 18 ) ||
      ( reasonCode == 19 ) ||
      ( reasonCode == 20 ) ||
      ( reasonCode == 21 ) ||
      ( reasonCode == 22 ) ||
      ( reasonCode == 23 ) ||
      ( reasonCode == 24 ) ||
      ( reasonCode == 25 );
  }

//METHOD:
  public static boolean isNotUnspecified( int reasonCode ) {
    // False only for 0 and 1; every other value, including ones isValidReasonCode rejects, gives
    // true.
    return
      ( reasonCode != 0 ) &&
      ( reasonCode != 1 );
  }

//METHOD:
  public String toString() {
    Iterator iteratorEntrySet =
      certificates.entrySet().iterator();
    StringBuffer buffer = new StringBuffer();

    // Entry order follows the supplied map's iteration, and each certificate ends its line with a
    // carriage return and line feed.
    while( iteratorEntrySet.hasNext() ) {
      Map.Entry entry = (Map.Entry) iteratorEntrySet.next();
      Certificate[] aCerts = (Certificate[]) entry.getValue();

      for( int i=0; i<aCerts.length; i++ ) {
        Certificate cert = aCerts[i];
        buffer.append(
          cert.getSubject().getNameString() + " with serialnumber " +
          cert.getSerialNumber() + " issued by " +
          cert.getIssuer().getNameString() +
          ", valid not before " + cert.getNotBefore() +
          " and not after " + cert.getNotAfter() + "\r\n" );
        }
    }

    return buffer.toString();
  }



}
