/*
 * Parses a text region segment and renders it into a bitmap. parse lets the superclass consume the
 * leading region data, then unpacks the flag word, the optional Huffman selection word, the
 * refinement template bytes and the instance count. It also maps each 2-bit Huffman field to a
 * standard table. decodeTextRegion concatenates the exported symbols of the referred dictionaries
 * in referral order, so those dictionaries must already be decoded. It then builds the symbol-ID
 * code: run-length coded code lengths in Huffman mode, or a fixed bit count in arithmetic mode.
 * Bitmap.decodeText places the instances, and storeRegionBitmap hands the result on according to
 * the immediate flag.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TextRegionSegment extends RegionSegment {

	/**
	 * Passed to storeRegionBitmap once the region is decoded.
	 */
	private boolean immediate;
	/**
	 * Read only when refinement is on with template 0; otherwise all zero.
	 */
	private byte[] atBytes;
	
	/**
	 * sbRefine and transposed keep their masked bit values (2 and 0x40) rather than 0/1, so they
	 * are always tested with != 0.
	 */
	public int sbHuff, sbRefine,logSbStrips,sbStrips,refCorner,transposed,sbCombOp, sbDefPixel, sbDsOffset,sbRTemplate;
	public int sbNumInstances;
	private int[][] dsTable, fsTable, dtTable, rdwTable, rdhTable, rdxTable, rdyTable, runLengthTable;
	public TextRegionSegment(boolean immediate) {
		super();
		this.immediate = immediate;
		atBytes = new byte[4];
		for (int i = 0; i < atBytes.length; i++)
			atBytes[i] = 0;
	}

	@Override
	public void parse(SegmentDataReader reader, DecodingContext ctx)
			throws IOException {
		// Must come first, since it consumes the bytes that precede the flag word.
		super.parse(reader, ctx);

		short flags = reader.readShort();
		sbHuff = flags & 0x0001;
		sbRefine = flags & 0x0002;
		logSbStrips = (flags & 0x000C) >> 2;
		sbStrips = 1 << logSbStrips;
		refCorner = (flags & 0x0030) >> 4;
		transposed = (flags & 0x0040);
		sbCombOp = (flags & 0x0180) >> 7;
		sbDefPixel = (flags & 0x0200) >> 9;
		// The 5-bit field is sign-extended. Example: 0x1E = 30 becomes 30 - 32 = -2.
		sbDsOffset = (flags & 0x7c00) >> 10;

		// sign-extend the 5-bit offset
		if (sbDsOffset > 15)
			sbDsOffset -= 32;
		sbRTemplate = (flags & 0x8000) >> 15;

		// Stays -1 in arithmetic mode, where no selection word is present or used.
		short huffFlags = -1; 
		if (sbHuff != 0) {
			huffFlags = reader.readShort();
			if ((huffFlags & 0x8000) != 0)
				Log.warn(
						"textregions huffman flag bit 15 is reserved but has nonzero-value");

		}
		if (sbRefine != 0)
			if (sbRTemplate == 0)
				reader.readFully(atBytes);

		sbNumInstances = reader.readInt();

		if (sbHuff != 0) { //HUFFMAN
			// Each 2-bit field picks a standard table. Value 3 (custom) and invalid values are
			// only logged and leave the table null.
			int type = huffFlags & 0x0003;
			switch (type) {
			case 0x0000:
				fsTable = HuffmanTables.tableB6;
				break;
			case 0x0001:
				fsTable = HuffmanTables.tableB7;
				break;
			case 0x0003:
				Log.warn("customized FS huffman table");
				break;
			default:
				Log.warn("invalid FS huffman table with type " + type);
			}

			type = (huffFlags & 0x000C) >> 2;
			switch (type) {
			case 0x0000:
				dsTable = HuffmanTables.tableB8;
				break;
			case 0x0001:
				dsTable = HuffmanTables.tableB9;
				break;
			case 0x0002:
				dsTable = HuffmanTables.tableB10;
				break;
			case 0x0003:
				Log.warn("customized DS huffman table");
				break;
			default:
				Log.warn("invalid DS huffman table with type " + type);
			}

			type = (huffFlags & 0x0030) >> 4;
			switch (type) {
			case 0x0000:
				dtTable = HuffmanTables.tableB11;
				break;
			case 0x0001:
				dtTable = HuffmanTables.tableB12;
				break;
			case 0x0002:
				dtTable = HuffmanTables.tableB13;
				break;
			case 0x0003:
				Log.warn("customized DT huffman table");
				break;
			default:
				Log.warn("invalid DT huffman table with type " + type);
			}

			type = (huffFlags & 0x00C0) >> 6;
			switch (type) {
			case 0x0000:
				rdwTable = HuffmanTables.tableB14;
				break;
			case 0x0001:
				rdwTable = HuffmanTables.tableB15;
				break;
			case 0x0003:
				Log.warn("customized RDW huffman table");
				break;
			default:
				Log.warn("invalid RDW huffman table with type " + type);
			}

			type = (huffFlags & 0x0300) >> 8;
			switch (type) {
			case 0x0000:
				rdhTable = HuffmanTables.tableB14;
				break;
			case 0x0001:
				rdhTable = HuffmanTables.tableB15;
				break;
			case 0x0003:
				Log.warn("customized RDH huffman table");
				break;
			default:
				Log.warn("invalid RDH huffman table with type " + type);
			}

			type = (huffFlags & 0x0C00) >> 10;
			switch (type) {
			case 0x0000:
				rdxTable = HuffmanTables.tableB14;
				break;
			case 0x0001:
				rdxTable = HuffmanTables.tableB15;
				break;
			case 0x0003:
				Log.warn("customized RDX huffman table");
				break;
			default:
				Log.warn("invalid RDX huffman table with type " + type);
			}

			type = (huffFlags & 0x3000) >> 12;
			switch (type) {
			case 0x0000:
				rdyTable = HuffmanTables.tableB14;
				break;
			case 0x0001:
				rdyTable = HuffmanTables.tableB15;
				break;
			case 0x0003:
				Log.warn("customized RDY huffman table");
				break;
			default:
				Log.warn("invalid RDY huffman table with type " + type);
			}

			// Only bit 14 clear selects a run-length table; a set bit is merely logged.
			type = (huffFlags & 0x4000) >> 14;
			switch (type) {
			case 0x0000:
				runLengthTable = HuffmanTables.tableB1;
				break;
			default:
				Log.warn("customized RDY huffman table");
			}
			
		}

		decodeTextRegion(reader, ctx);
	}

	// decodes the text region into a bitmap
	private final void decodeTextRegion(SegmentDataReader reader,
			DecodingContext ctx) throws IOException {

		// find referenced segments to collect their symbol bitmaps
		List tableSegments = new ArrayList();
		List symDictSegments = new ArrayList();
		int segmentCount = getReferredToSegmentCount();
		int symbols = 0, symbolIndex = 0;
		int[] referredToSegments = getReferredToSegments();
		Segment seg;

		// Null segments are skipped. Each dictionary adds its export count to the symbol total.
		for (int i = 0; i < segmentCount; i++) {
			seg = ctx.getSegment(referredToSegments[i]);
			if (seg != null) {// shouldnt be null
				int type = seg.getSegmentType();
				if (type == 0) { // symboldictionary
					symDictSegments.add(seg); // collect symbol dictionary
												// segments
					symbolIndex = ((SymbolDictionarySegment) seg).numExportedSymbols;
										
					symbols += symbolIndex;
				}else if(type == 53)
					tableSegments.add(seg);

			}
		}

		Bitmap bitmap;

		// number of bits needed to address all symbols
		int logSymbols = 0;
		// Smallest logSymbols with 2^logSymbols >= symbols. Example: 9 symbols gives 4.
		int tmpLogSymbols = 1;
		while (tmpLogSymbols < symbols) {
			logSymbols++;
			tmpLogSymbols <<= 1;
		}

		Bitmap[] currBitmaps = new Bitmap[symbols];
		Bitmap[] exportedSymbolBitmaps;
		int i = 0;
		for (Iterator it = symDictSegments.iterator(); it.hasNext();) {

			seg = (Segment) it.next();
			if (seg.getSegmentType() == 0) {
				exportedSymbolBitmaps = ((SymbolDictionarySegment) seg)
						.getExportedSymbols();
				// The loop assumes each exported array has numExportedSymbols entries, matching
				// the total used to size currBitmaps.
				for (int k = 0; k < exportedSymbolBitmaps.length; k++) {
					currBitmaps[i] = exportedSymbolBitmaps[k];
					i++;
				}
			}
		}

		ArithmeticDecoder arithDecoder = ctx.getArithmeticDecoder();
		ContextStore contextStore = ctx.getContextStore();
		PatternContext patternContext = ctx.getPatternContext();
		boolean huffman = (sbHuff != 0);
		int[][] symbolCodeTable = null;
		// The extra row at index symbols terminates the table handed to buildTable.
		int[][] cellArray = new int[symbols + 1][4];
		
		if (huffman) {
			// symbol code length table
			int RUNCODES[][] = new int[36][4];
			int j;
			reader.alignByte();
			for (j = 0; j < 32; j++) {
				RUNCODES[j] = new int[] { j, reader.readBits(4), 0, 0 };
			}
			RUNCODES[32] = new int[] { 259, reader.readBits(4), 2, 0 };
			RUNCODES[33] = new int[] { 515, reader.readBits(4), 3, 0 };
			RUNCODES[34] = new int[] { 523, reader.readBits(4), 7, 0 };
			RUNCODES[35] = new int[] { 0, 0, -1 };

			int[][] huffTable = contextStore.buildTable(RUNCODES, 35);

			for (j = 0; j < symbols; j++) {
				cellArray[j] = new int[] { j, 0, 0, 0 };
			}
			j = 0;
			while (j < symbols) {
				
				int code = contextStore.decode(huffTable);
					
				// Codes above 512 emit (code - 512) zero lengths; codes 257-512 repeat the
				// previous length (code - 256) times; smaller codes are literal lengths. Example:
				// 515 writes three zeros. Runs stop at symbols.
				if (code > 512) {
					code = code - 512;
					while ((code != 0) && (j < symbols)) {
						cellArray[j++][1] = 0;
						code--;
					}
				} else if (code > 256) {
					code = code - 256;
					while ((code != 0) && (j < symbols)) {
						cellArray[j][1] = cellArray[j - 1][1];
						j++;
						code--;
					}
				} else
					cellArray[j++][1] = code;
				
					
			}
			
			cellArray[symbols][1] = 0;
			cellArray[symbols][2] = -1;
			
			symbolCodeTable = contextStore.buildTable(cellArray, symbols);

			reader.alignByte();

	
		} else {
			// In arithmetic mode symbol IDs use a fixed logSymbols bits and need no table.
			symbolCodeTable = null;
			arithDecoder.setSymbolCodeLength(logSymbols);
			arithDecoder.init();
		}

		if(sbRefine != 0) {
			// The refinement template is set without retained statistics (null context).
			arithDecoder.setRefinementTemplate(sbRTemplate, null);
		}
		bitmap = new Bitmap(width, height, arithDecoder, contextStore,
				patternContext);
		
		bitmap.decodeText(huffman, sbRefine != 0, sbNumInstances, logSbStrips, symbols, symbolCodeTable, logSymbols, currBitmaps, sbDefPixel, sbCombOp, transposed != 0, refCorner, sbDsOffset, fsTable, dsTable, dtTable, rdwTable, rdhTable, rdxTable, rdyTable, runLengthTable, sbRTemplate, atBytes, reader);
		
		// The immediate flag decides how the decoded bitmap is stored. Alignment then leaves the
		// reader at a byte boundary.
		storeRegionBitmap(ctx, bitmap, immediate);
		reader.alignByte();
		
	}

	@Override
	public String toString() {
		return "SD_HUFF=" + sbHuff + " SB_REFINE=" + sbRefine
				+ " LOG_SB_STRIPS=" + logSbStrips + " SB_STRIPS=" + sbStrips
				+ " REF_CORNER=" + refCorner + " TRANSPOSED=" + transposed
				+ " SB_COMB_OP=" + sbCombOp + " SB_DEF_PIXEL=" + sbDefPixel
				+ " SB_DS_OFFSET=" + sbDsOffset + " SB_R_TEMPLATE="
				+ sbRTemplate + " SB_NUM_INSTANCES=" + sbNumInstances;
	}

}
