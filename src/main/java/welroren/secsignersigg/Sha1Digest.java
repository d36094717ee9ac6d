package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA-1 message digest.
 */
class Sha1Digest extends DigestEngine
{
	/**
	 * Buffer data in this byte array
	 */
	private byte[] buffer = new byte[64];

	/* Number of bytes currently held in buffer. */
	private int bufferOffset;

	/* Number of bytes processed. */

	private long byteCount;

	/* Word buffer. */
	private int[] words;

	/**
	 * Message digest value.
	 */
	private int[] state;

	/**
	 * Scratch buffer for padding.
	 */
	private byte[] padBuffer;

	/**
	 * Scratch array for word expansion.
	 */
	private int[] schedule;

	/**
	 * Construct a new instance.
	 * 
	 */
	public Sha1Digest() 
	{
		// Allocates the work arrays and loads the initial state, so a new instance is ready for
		// updateRange without a separate call.
		reset();
	}

	@Override
	public DigestEngine newInstance()
	{
		// Returns a fresh, independently reset engine; no buffered bytes or state are shared with
		// this one.
		return new Sha1Digest();
	}


	/**
	 * Reset the internal state vector and bytecount.
	 * 
	 */
	@Override
	public void reset() 
	{
		// Reset allocates new arrays rather than clearing the old ones; the 64-byte input buffer
		// is kept and only bufferOffset is zeroed, so stale bytes past the offset are never read.
		state = new int[5];
		words = new int[16];
		padBuffer = new byte[64];
		schedule = new int[80];
		initState();
	}
		 
	/**
	 * Initialize the internal vector and byte count.
	 * 
	 */
	private final void initState()
	{
		this.bufferOffset = 0;
		this.byteCount = 0;
		// These five words are the standard SHA-1 initial hash values; changing any of them
		// changes every digest.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;	
	}

	/**
	 * Process the current internal expansion buffer.
	 * 
	 *@param buf Buffer to be processed.
	 */
	private final void processBlock(byte[] buf)
	{
		// One 64-byte block becomes sixteen big-endian 32-bit words before compression.
		unpackWords(buf, 0, words, 0, 16);
		transform(words);
	}
	
	/**
	 * Pad and digest the buffer.
	 */
	protected byte[] padAndDigest(byte[] buf, int offset)
	{		
		// Copies only the bytes still pending (0 to 63) into the scratch block; an empty tail
		// skips the copy.
		if (offset != 0)
			System.arraycopy(buf, 0, padBuffer, 0, offset);
		
		// Pad the data to a full block
		// Start by placing 0x80
		int off = offset;
		// The mandatory single 1 bit after the message, as the top bit of one byte.
		padBuffer[off++] = (byte)0x80;
		
		// pad with zeroes up to last 8 bytes, rounding up to next multiple of 64
		if (off > 56)
		{
			// With more than 56 bytes used, the 8-byte length no longer fits, so this block is
			// zero-filled and compressed and the length goes into an extra all-padding block.
			// Example: 60 pending bytes give off 61 after 0x80, so two blocks are compressed.
			while (off < 64)
				padBuffer[off++] = (byte)0;
			this.unpackWords(padBuffer, 0, words, 0, 16);
			transform(words);
			off = 0;
		}			
		// Fills zeros up to byte 56, leaving bytes 56 to 63 for the length.
		while (off < 56)
			padBuffer[off++] = (byte)0;

		// Only 14 words come from the buffer; words 14 and 15 are written directly with the
		// length, so padBuffer bytes 56 to 63 are never read.
		unpackWords(padBuffer, 0, words, 0, 14);
		// The last 8 bytes get the length value, in bits, as mod 2^64
		long bits = bitLength();
		// Bit length is stored big-endian as high word then low word. Example: 3 bytes give 24
		// bits, so words[14] is 0 and words[15] is 24.
		words[14] = (int)(bits >>> 32);
		words[15] = (int)bits;			
		// State is not reset afterwards, so calling digest twice without reset would fold in the
		// padding again.
		transform(words);
		
		// Convert to byte array
		byte[] val = new byte[20];
		off = 0;
		for (int i = 0; i < 5; i++)
		{
		// Convert to bytes in big-endian (network) order		
			int k = state[i];
			// Unsigned shift and byte cast keep only the wanted 8 bits of each word.
			val[off++] = (byte)(k >>> 24);
			val[off++] = (byte)(k >>> 16);
			val[off++] = (byte)(k >>> 8);
			val[off++] = (byte)k;
		}
		return val;
	}

	/**
	 * Choose function of rounds 0 to 19, plus the round constant.
	 */
	private static int roundFuncCh(int b, int c, int d)
	{			
		// Equals (b & c) | (~b & d) with one fewer operation; the round constant is folded in so
		// each round adds one term.
		return (d ^ (b & (c ^ d))) + 0x5a827999;			
	}

	/**
	 * Parity function of rounds 20 to 39, plus the round constant.
	 */
	private static int roundFuncParity(int b, int c, int d)
	{			
		return (b ^ c ^ d) + 0x6ed9eba1;
	}

	/**
	 * Majority function of rounds 40 to 59, plus the round constant.
	 */
	private static int roundFuncMajority(int b, int c, int d)
	{			
		// Subtracting 0x70e44324 is the same as adding 0x8f1bbcdc in 32-bit wraparound arithmetic.
		return (b & c | d & (b | c)) - 0x70e44324;
	}

	/**
	 * Parity function of rounds 60 to 79, plus the round constant.
	 */
	private static int roundFuncParityFinal(int b, int c, int d)
	{			
		// Subtracting 0x359d3e2a is the same as adding 0xca62c1d6 in 32-bit wraparound arithmetic.
		return (b ^ c ^ d) - 0x359d3e2a;
	}

	/**
	 * Transform the state vector given message words m.
	 */
	private final void transform(int[] m) 
	{		
		int a = state[0]; //H0
		int b = state[1]; //H1
		int c = state[2]; //H2
		int d = state[3]; //H3
		int e = state[4]; //H4
		// The schedule array is reused for every block to avoid allocating 80 ints per call.
		int[] w = schedule;
		
		for (int t = 0; t < 16; t++)
			w[t] = m[t];
		for (int t = 16; t < 80; t++)
		{
			int n = w[t - 16] ^ w[t - 14] ^ w[t - 8] ^ w[t - 3];
			// Rotate left by 1; a shift count of -1 is taken mod 32 in Java, so n >>> -1 equals n
			// >>> 31.
			w[t] = n << 1 | n >>> -1;
		}
					
		// Rounds are unrolled and the five variables rotate roles instead of being shuffled; each
		// line adds rotl(a,5) plus the round function plus the schedule word, and the next line
		// rotates the old b left by 30 (b >>> -30 is b >>> 2).
		e += (a << 5 | a >>> -5) + roundFuncCh(b, c, d) + w[0];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncCh(a, b, c) + w[1];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncCh(e, a, b) + w[2];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncCh(d, e, a) + w[3];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncCh(c, d, e) + w[4];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncCh(b, c, d) + w[5];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncCh(a, b, c) + w[6];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncCh(e, a, b) + w[7];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncCh(d, e, a) + w[8];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncCh(c, d, e) + w[9];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncCh(b, c, d) + w[10];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncCh(a, b, c) + w[11];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncCh(e, a, b) + w[12];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncCh(d, e, a) + w[13];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncCh(c, d, e) + w[14];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncCh(b, c, d) + w[15];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncCh(a, b, c) + w[16];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncCh(e, a, b) + w[17];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncCh(d, e, a) + w[18];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncCh(c, d, e) + w[19];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParity(b, c, d) + w[20];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParity(a, b, c) + w[21];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParity(e, a, b) + w[22];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParity(d, e, a) + w[23];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParity(c, d, e) + w[24];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParity(b, c, d) + w[25];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParity(a, b, c) + w[26];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParity(e, a, b) + w[27];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParity(d, e, a) + w[28];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParity(c, d, e) + w[29];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParity(b, c, d) + w[30];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParity(a, b, c) + w[31];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParity(e, a, b) + w[32];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParity(d, e, a) + w[33];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParity(c, d, e) + w[34];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParity(b, c, d) + w[35];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParity(a, b, c) + w[36];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParity(e, a, b) + w[37];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParity(d, e, a) + w[38];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParity(c, d, e) + w[39];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncMajority(b, c, d) + w[40];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncMajority(a, b, c) + w[41];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncMajority(e, a, b) + w[42];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncMajority(d, e, a) + w[43];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncMajority(c, d, e) + w[44];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncMajority(b, c, d) + w[45];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncMajority(a, b, c) + w[46];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncMajority(e, a, b) + w[47];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncMajority(d, e, a) + w[48];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncMajority(c, d, e) + w[49];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncMajority(b, c, d) + w[50];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncMajority(a, b, c) + w[51];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncMajority(e, a, b) + w[52];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncMajority(d, e, a) + w[53];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncMajority(c, d, e) + w[54];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncMajority(b, c, d) + w[55];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncMajority(a, b, c) + w[56];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncMajority(e, a, b) + w[57];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncMajority(d, e, a) + w[58];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncMajority(c, d, e) + w[59];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParityFinal(b, c, d) + w[60];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParityFinal(a, b, c) + w[61];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParityFinal(e, a, b) + w[62];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParityFinal(d, e, a) + w[63];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParityFinal(c, d, e) + w[64];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParityFinal(b, c, d) + w[65];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParityFinal(a, b, c) + w[66];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParityFinal(e, a, b) + w[67];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParityFinal(d, e, a) + w[68];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParityFinal(c, d, e) + w[69];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParityFinal(b, c, d) + w[70];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParityFinal(a, b, c) + w[71];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParityFinal(e, a, b) + w[72];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParityFinal(d, e, a) + w[73];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParityFinal(c, d, e) + w[74];
		c = c << 30 | c >>> -30;
		e += (a << 5 | a >>> -5) + roundFuncParityFinal(b, c, d) + w[75];
		b = b << 30 | b >>> -30;
		d += (e << 5 | e >>> -5) + roundFuncParityFinal(a, b, c) + w[76];
		a = a << 30 | a >>> -30;
		c += (d << 5 | d >>> -5) + roundFuncParityFinal(e, a, b) + w[77];
		e = e << 30 | e >>> -30;
		b += (c << 5 | c >>> -5) + roundFuncParityFinal(d, e, a) + w[78];
		d = d << 30 | d >>> -30;
		a += (b << 5 | b >>> -5) + roundFuncParityFinal(c, d, e) + w[79];
		c = c << 30 | c >>> -30;
		
		// Adds the block result into the running state modulo 2^32, which chains blocks together.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
	}

	/**
	 * Unpack the next big-endian integers.
	 */
	private final void unpackWords(byte[] bytes, int offset, int[] buffer, int buffOffset, int words)
	{
		// Reads 4 bytes per word, so the source needs 4 * words bytes from offset. The first byte
		// is not masked because shifting it by 24 discards its sign-extended bits.
		while (words-- > 0)
		{
			buffer[buffOffset++] = bytes[offset++] << 24 | (bytes[offset++] & 0xff) << 16
				| (bytes[offset++] & 0xff) << 8 | (bytes[offset++] & 0xff);
		}
	}

	/**
	 * Return the bitLength.
	 * 
	 *@return Returns the bit length.
	 */
	protected long bitLength() 
	{ 
		// Multiplying by 8 gives the length mod 2^64 bits, as the padding requires; byte counts at
		// or above 2^61 wrap.
		return byteCount*8; 
	}

	/**
	 * Update this digest state with the given array of input bytes.
	 * 
	 *@param val Input bytes.
	 */
	@Override
	public void update(byte[] val) 
	{
		// A null array throws NullPointerException here.
		updateRange(val, 0, val.length);
	}
	
	/**
	 * Update this digest state with the range of given input bytes.
	 * 
	 *@param val Input bytes.
	 */
	@Override
	public void updateRange(byte[] val, int off, int len) 
	{
		// Keep byte count true value
		byteCount += len;
		// Number of bytes from buffer for next block 
		int need = 64 - bufferOffset;
		// Fills and compresses whole 64-byte blocks while enough input remains. Example: with 10
		// bytes buffered and len 100, 54 bytes complete the first block, then the remaining 46 are
		// buffered.
		while (len >= need)
		{
			System.arraycopy(val, off, buffer, bufferOffset, need);
			processBlock(buffer); // next block
			len -= need;
			off += need;
			bufferOffset = 0; // starting at beginning
			need = 64; // the new need
		}	
		// The tail shorter than one block waits in buffer; afterwards bufferOffset is always below
		// 64.
		if (len > 0) 
		{					
			System.arraycopy(val, off, buffer, bufferOffset, len);
			bufferOffset += len;
		}
	}
	
	/**
	 * Return the digest.
	 */
	@Override
	public byte[] digest()
	{
		// Pads whatever is still buffered; the total length comes from byteCount, not from
		// bufferOffset.
		return this.padAndDigest(buffer, bufferOffset);
	}

	/* Override Base class methods */	
	/**
	 * Returns an ObjectId to the algorithm identifier of this <code>
	 * DigestEngine<code>.
	 * 
	 *@return ObjectId for the SHA-1 object identifier.
	 */
	@Override
	public ObjectId getAlgorithmIdentifier() 
	{ 
		return new ObjectId(ObjectId.SHA1_ALGORITHM);
	}
	
	/**
	 * Returns an ObjectId to the Digest identifier of this <code>
	 * DigestEngine<code>.
	 * 
	 *@return Digest identifier in ObjectId format.
	 */
	@Override
	public ObjectId getDigestIdentifier() 
	{ 
		return new ObjectId(ObjectId.SHA1_DIGEST);
	}
	
	/**
	 * Returns an ObjectId to the signature identifier of this <code>
	 * DigestEngine<code>.
	 * 
	 *@return Signature identifier in ObjectId format.
	 */
	@Override
	public ObjectId getSignatureIdentifier() 
	{ 
		return new ObjectId(ObjectId.SHA1_SIGNATURE);
	}
	
	/**
	 * Returns an ObjectId to an alternative signature identifier of this <code>
	 * DigestEngine<code>.
	 * 
	 *@return Alternate signature identifier in ObjectId format.
	 */
	@Override
	public ObjectId getSignatureIdentifierAlt() 
	{ 
		return new ObjectId(ObjectId.SHA1_SIGNATURE_ALT);
	}
	
	/**
	 * Returns the String of the Digest Algorithm.
	 * 
	 *@return String description of this digest.
	 */
	@Override
	public String getAlgorithmName() { return "SHA-1"; }
	
	/**
	 * Returns the Length of the Digest Algorithm.
	 * 
	 *@return Digest array length.
	 */
	@Override
	public int getDigestLength() { return 20; }
	
	/**
	 * Returns the URI reference for the SHA-1 digest.
	 */
	@Override
	public String getDigestMethodUri() { return "http://www.w3.org/2000/09/xmldsig#sha1"; }
	
	/**
	 * Returns the URI reference for the RSA-SHA1 signature.
	 */
	@Override
	public String getRsaSha1Uri() { return "http://www.w3.org/2000/09/xmldsig#rsa-sha1"; }
	
	/**
	 * Returns the URI reference for the EC-DSA-SHA1 signature.
	 */
	@Override
	public String getEcdsaSha1Uri() { return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"; }	

	/**
	 * Returns a fixed date, 1 July 2008.
	 */
	@Override
	public Date getReleaseDate()
	{
		// Month 6 is July because GregorianCalendar months count from zero.
		return new GregorianCalendar(2008,6,1).getTime(); 
	}

}
