/*
 * Keeps a list of algorithm identifiers in an ASN.1 sequence, replacing each nested sequence of a
 * parsed input with an AlgorithmIdentifier so later reads can cast directly. Encoding and length
 * calls pass straight through to that sequence, and format prints each identifier one indent level
 * deeper.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class AlgorithmSequence
  extends Asn1Object
  implements Asn1Printable {

  private Asn1Sequence algorithms;

  public AlgorithmSequence() {
    algorithms = new Asn1Sequence( false );
  }

  public AlgorithmSequence( Asn1Sequence sequence )
      throws ParseException {
    algorithms = sequence;

    // Converts in place: the caller's sequence object is changed, and elements that are not
    // sequences are left as they are.
    for ( int i=0; i<sequence.size(); i++ ) {
      Asn1Object obj = sequence.get( i );
      if ( obj instanceof Asn1Sequence )
          sequence.set(
                  new AlgorithmIdentifier( (Asn1Sequence) obj ), i );
    }
  }

  public void addAlgorithm( AlgorithmIdentifier alg )
      throws ParseException {
    algorithms.add( alg );
  }

  public AlgorithmIdentifier getAlgorithm( int n )
      throws ParseException {
    // Casts the stored element, so index n must hold an identifier added by addAlgorithm or
    // converted by the parsing constructor.
    return (AlgorithmIdentifier) algorithms.get( n );
  }

  public int size()
      throws ParseException {
    return algorithms.size();
  }

  public byte[] getEncoded()
      throws IOException {
    return algorithms.getEncoded();
  }
  public void encodeTo( OutputStream out )
      throws IOException {
    algorithms.encodeTo( out );
  }
  public long getBodyLength() {
    return algorithms.getBodyLength();
  }
  public long getTotalLength() {
    return algorithms.getTotalLength();
  }

  public String format( String indent, boolean isProblem )
      throws ParseException {
      String indent1 = indent + "    ";
      StringBuffer b = new StringBuffer();
      if ( isProblem ) b.append( indent );
      b.append( "{\n" );
      for( int i=0; i<size(); i++ )
          b.append( getAlgorithm(i).format( indent1, true ) + '\n' );
      b.append( indent + "}" );
      return b.toString();
  }
}
