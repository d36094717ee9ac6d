/*
 * Wraps an ASN.1 sequence of an algorithm object identifier and optional parameters, either
 * building that sequence from its parts or decoding them from a parsed one. The sequence is what
 * gets encoded and measured, while the algorithm and parameters fields are the decoded view used
 * by the getters, equals and format. Two identifiers are equal when their algorithms match and
 * their parameters encode to the same bytes, with absent parameters counted as a NULL.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class AlgorithmIdentifier
    extends Asn1Object
    implements Asn1Printable {


    /**
     * Every encoding and length method delegates here, so it must hold the algorithm first and any
     * parameters second.
     */
    private Asn1Sequence sequence;

    private ObjectId algorithm;

    private Asn1Object parameters;


    public AlgorithmIdentifier( ObjectId algorithm, Asn1Object parameters ) {
        sequence = new Asn1Sequence( true );
        this.algorithm = algorithm;
        this.parameters = parameters;

        sequence.add( this.algorithm );
        // Missing parameters become an explicit NULL, so a sequence built here always has two
        // elements.
        if (this.parameters == null)
            this.parameters = new DerNull();
        sequence.add( this.parameters );

    }

    /**
     * Adopts the given sequence and decodes it at once, so a bad first element fails construction.
     */
    public AlgorithmIdentifier( Asn1Sequence sequence ) throws ParseException {
        this.sequence = sequence;
        parse();
    }

    public void parse()
            throws ParseException {
        // Cleared first so a failed parse keeps no values from an earlier one.
        algorithm = null;
        parameters = null;

        Asn1Object algo = sequence.get( 0 );
        if ( !(algo instanceof ObjectId) )
            throw new ParseException( "Algorithm must be object identifier, not "
                    + algo + " in " + sequence,
                    0 );

        algorithm = (ObjectId) algo;
        // A one-element sequence leaves parameters null; elements past index 1 are not read but
        // are still encoded.
        if ( size() > 1 )
            parameters = sequence.get( 1 );
    }

    public ObjectId getAlgorithm() {
        return algorithm;
    }

    public Asn1Object getParameters() {
        return parameters;
    }

    /** Same algorithm and the same parameters (by encoding; absent parameters equal NULL). */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof AlgorithmIdentifier) )
            return false;
        AlgorithmIdentifier other = (AlgorithmIdentifier) o;
        // A parsed identifier holding only an OID equals a built one with null parameters, since
        // both yield the DerNull encoding.
        return algorithm.equals( other.algorithm )
                && java.util.Arrays.equals( parameterBytes(), other.parameterBytes() );
    }

    @Override
    public int hashCode() {
        // Hashing only the algorithm keeps hashes equal for any pair that equals accepts.
        return algorithm.hashCode();
    }

    private byte[] parameterBytes() {
        try {
            return (parameters == null ? new DerNull() : parameters).getEncoded();
        } catch ( IOException e ) {
            // Turned into an unchecked exception so equals needs no throws clause.
            throw new IllegalStateException( e.toString() );
        }
    }

    public int size() {
        return sequence.size();
    }

    public byte[] getEncoded() {
        return sequence.getEncoded();
    }
    public void encodeTo( OutputStream out )
            throws IOException {
        sequence.encodeTo( out );
    }
    public long getBodyLength() {
        return sequence.getBodyLength();
    }
    public long getTotalLength() {
        return sequence.getTotalLength();
    }

    public String format( String indent, boolean isProblem )
            throws ParseException {
        String indent1 = indent + "    ";
        String indent2 = indent + "        ";
        StringBuffer b = new StringBuffer();
        if ( isProblem ) b.append( indent );
        b.append( "{\n" );
        b.append( indent1 + "algorithm =\n" );
        b.append( getAlgorithm().format( indent2, true ) + '\n' );
        // The parameters entry is left out when parameters are null.
        if ( getParameters() != null ) {
            b.append( indent1 + "parameters =\n" );
            b.append( getParameters().format( indent2, true ) + '\n' );
        }
        b.append( indent );
        b.append( "}" );
        return b.toString();
    }
}
