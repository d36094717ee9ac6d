/*
 * Enumerates the run of consecutive IDAT chunks in the decoder's stream as PngChunk elements.
 * Between elements it reads the CRC and the next chunk's header into the decoder's shared
 * chunkLength and chunkType fields.
 */
package welroren.secsignersigg;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;

class PngChunkEnumeration implements Enumeration {
	private PngDecoder decoder;
	private InputStream stream;
	/**
	 * The decoder has already read the first IDAT header, so the first check reads nothing.
	 */
	private boolean first = true;

	public PngChunkEnumeration(PngDecoder decoder) {
		this.decoder = decoder;
		this.stream = decoder.input;
	}

	public boolean hasMoreElements() {
		DataInputStream in = new DataInputStream(stream);
		if (!first) { 
			try {
				//read crc
				in.readInt();
				decoder.needHeader = false;
				//read length
				decoder.chunkLength = in.readInt();
				// Once a non-IDAT type is read, the enumeration ends, and decode then handles that
				// chunk without reading its header again.
				decoder.chunkType = in.readInt();
			} catch(Exception ignore) {
				return false;
			}
		}
		// IDAT
		if (decoder.chunkType == 1229209940) 
			return true;
		return false;
	}

	public Object nextElement() {
		first = false;
		return new PngChunk(stream, decoder.chunkLength);
	}
}
