/*
 * Parses a symbol dictionary segment and decodes its symbol bitmaps. parse unpacks the flag word,
 * picks standard Huffman tables or reads adaptive-template bytes, reads the export and new-symbol
 * counts, then calls decodeSymbols. decodeSymbols first gathers the exported symbols of every
 * referred dictionary. It then decodes new symbols one height class at a time, by generic
 * decoding, by refinement or aggregation, or (Huffman without aggregation) from one collective
 * bitmap per class. A final run-length pass picks which input and new symbols become exported.
 * Later segments read those through numExportedSymbols and getExportedSymbol(s), so a referred
 * dictionary must be parsed before the segment that refers to it. The arithmetic decoder and
 * context store come from the shared DecodingContext, and coding statistics are copied out when
 * retention is flagged.
 */
package welroren.secsignersigg;

import java.io.IOException;

/**
 * Other segments treat any referred segment of type 0 as an instance of this class and cast it
 * accordingly.
 */
class SymbolDictionarySegment extends Segment {

	// Symbol Dictionary Flags
	public int refAgg;

	public int sdTemplate, sdrTemplate;

	public int sdHuff, sdHuffDh, sdHuffDw, sdHuffBmSize, sdHuffAggInst,
			bitmapCcUsed, bitmapCcRetained;

	public int[][] dhTable;

	public int[][] dwTable;

	public int[][] bmSizeTable;

	public int[][] refAggTable;

	public int numNewSymbols, numExportedSymbols;

	/**
	 * Null until decodeSymbols completes; then it has exactly numExportedSymbols slots.
	 */
	private Bitmap[] exportedSymbols;

	/**
	 * Filled only in arithmetic mode when bitmapCcRetained is 1. A later dictionary with
	 * bitmapCcUsed set starts its templates from these.
	 */
	public ArithmeticDecoder.ContextArray refCodingContext, symbolCodingContext;

	/**
	 * Stay all zero in Huffman mode. When sdTemplate is not 0, only the first 2 bytes of atBytes
	 * are filled. refAtBytes is read only when refAgg is set and sdrTemplate is 0.
	 */
	private byte[] atBytes, refAtBytes;

	public Bitmap getExportedSymbol(int index) {
		// Returns null, rather than throwing, before decoding or for an index outside 0..length-1.
		if (exportedSymbols == null)
			return null;
		if ((index < 0) || (index >= exportedSymbols.length))
			return null;
		return exportedSymbols[index];
	}

	public Bitmap[] getExportedSymbols() {
		return exportedSymbols;
	}

	public SymbolDictionarySegment() {
		super();

		// init all stuff for unparameterized case
		refAgg = 0;
		sdTemplate = 0;
		sdrTemplate = 0;

		sdHuff = 0;
		sdHuffDh = 0;
		sdHuffDw = 0;
		sdHuffBmSize = 0;
		sdHuffAggInst = 0;
		bitmapCcUsed = 0;
		bitmapCcRetained = 0;

		dhTable = null;
		dwTable = null;
		bmSizeTable = null;

		refAggTable = null;

		atBytes = new byte[8];
		for (int i = 0; i < atBytes.length; i++)
			atBytes[i] = 0;
		refAtBytes = new byte[4];
		for (int i = 0; i < refAtBytes.length; i++)
			refAtBytes[i] = 0;

	}

	// parses the symbol dictionary segment header
	@Override
	public void parse(SegmentDataReader reader, DecodingContext ctx)
			throws IOException {
		// A short segment is only warned about; parsing goes on, and the reads below may then fail
		// with IOException.
		if (getDataLength() < 10) // shortest possible header
			Log.warn(
					"specified segment data is to small to contain a symbol dictionary");
		short flags = reader.readShort();
		// Each field is a slice of the 16-bit flag word. Example: flags 0x0403 gives sdHuff 1,
		// refAgg 1 and sdTemplate (0x0403>>10)&3 = 1, with all other fields 0.
		sdHuff = flags & 0x0001;
		refAgg = (flags >> 1) & 0x0001;
		sdHuffDh = (flags >> 2) & 0x0003;
		sdHuffDw = (flags >> 4) & 0x0003;
		sdHuffBmSize = (flags >> 6) & 0x0001;
		sdHuffAggInst = (flags >> 7) & 0x0001;
		bitmapCcUsed = (flags >> 8) & 0x0001;
		bitmapCcRetained = (flags >> 9) & 0x0001;
		sdTemplate = (flags >> 10) & 0x0003;
		sdrTemplate = (flags >> 12) & 0x0001;

		int dwFlag = 0;
		if (sdHuff != 0) {
			// select the standard huffman tables; customized or invalid
			// table types are only reported

			int tableType = (flags & 0xc) >> 2;
			switch (tableType) {
			case 0:
				dhTable = HuffmanTables.tableB4;
				break;

			case 1:
				dhTable = HuffmanTables.tableB5;
				break;

			case 3:
				Log.warn("customized DH huffman table");
				break;

			default:
				Log.warn("invalid DH huffman table with type " + tableType);
			}

			// Same bits as sdHuffDw. Only types 0 and 1 assign dwTable.
			tableType = (flags & 0x30) >> 4;
			switch (tableType) {
			case 0:
				dwTable = HuffmanTables.tableB2;
				dwFlag = 1;
				break;

			case 1:
				dwTable = HuffmanTables.tableB3;
				dwFlag = 1;
				break;

			case 3:
				Log.warn("customized DW huffman table");
				break;

			default:
				Log.warn("invalid DW huffman table with type " + tableType);

			}

			// Bit 6 chooses BMSIZE and bit 7 chooses REFAGG. Only the clear bit installs tableB1.
			if ((flags & 0x40) != 0)
				Log.warn("customized BMSIZE huffman table");
			else
				bmSizeTable = HuffmanTables.tableB1;

			if ((flags & 0x80) != 0)
				Log.warn("customized REFAGG huffman table");
			else
				refAggTable = HuffmanTables.tableB1;

		}
		else {
			// check wether these tables where incorrectly specified
			if (((flags & 0xc) != 0))
				Log.warn(
						"SDHUFF parameter is 0 but table SDHUFFDH is not defined");
			if (((flags & 0x30) != 0))
				Log.warn(
						"SDHUFF parameter is 0 but table SDHUFFDW is not defined");
		}

		// Template bytes follow the flags only in arithmetic mode: 8 bytes for template 0, 2
		// otherwise.
		if (sdHuff == 0) {
			if (sdTemplate == 0)
				reader.readFully(atBytes, 0, 8);
			else
				reader.readFully(atBytes, 0, 2);
		}

		if ((refAgg != 0) && (sdrTemplate == 0))
			reader.readFully(refAtBytes);

		// The export count precedes the new-symbol count. Both are checked again in decodeSymbols,
		// together with overflow.
		numExportedSymbols = reader.readInt();
		numNewSymbols = reader.readInt();
		if ((numExportedSymbols < 0) || (numNewSymbols < 0))
			throw new IOException("invalid number of symbols in symbol dictionary");

		if ((flags & 0x0100) != 0)
			Log.warn("bitmap coding context is marked as retained");

		decodeSymbols(reader, ctx);
	}

	private final void decodeSymbols(SegmentDataReader reader,
			DecodingContext ctx) throws IOException {

		int numInputSymbols = 0;

		// Locals shadow the fields so the decode loops read fixed copies.
		int numNewSymbols = this.numNewSymbols;
		int numExportedSymbols = this.numExportedSymbols;

		int referredToSegmentCount = getReferredToSegmentCount();
		int[] referredToSegments = getReferredToSegments();

		boolean huffman = (sdHuff != 0);
		Segment seg;
		int numTables = 0;
		// The first pass sums the export counts of the referred dictionaries. It refuses any sum
		// that would overflow int.
		for (int i = 0; i < referredToSegmentCount; i++) {
			seg = ctx.getSegment(referredToSegments[i]);
			if (seg.getSegmentType() == 0) {
				int referredExported = ((SymbolDictionarySegment) seg).numExportedSymbols;
				if ((referredExported < 0)
						|| (referredExported > Integer.MAX_VALUE - numInputSymbols))
					throw new IOException("invalid number of input symbols");
				numInputSymbols += referredExported;
			}
			else if (seg.getSegmentType() == 53)
				numTables++;
		}
		// After this check, numInputSymbols + numNewSymbols fits in an int and can size the
		// bitmaps array.
		if ((numNewSymbols < 0) || (numExportedSymbols < 0)
				|| (numNewSymbols > Integer.MAX_VALUE - numInputSymbols))
			throw new IOException("invalid number of symbols in symbol dictionary");

		// number of bits needed to address all symbols
		int symbolCodeLength = 0;
		// Smallest length with 2^length >= total symbols. Example: 5 symbols gives tmpLength
		// 1→2→4→8 and length 3; a total of 0 or 1 gives 0.
		int tmpLength = 1;
		while (tmpLength < (numInputSymbols + numNewSymbols)) {
			symbolCodeLength++;
			tmpLength <<= 1;
		}

		int symbolIndex = 0;
		// Input symbols come first, in referral order. New symbols follow at index numInputSymbols
		// + I.
		Bitmap[] bitmaps = new Bitmap[(numInputSymbols + numNewSymbols)];

		// copy the exported symbols of every referred symbol dictionary
		SymbolDictionarySegment referedSegment = null;
		// After this loop referedSegment is the last referred dictionary. Only its retained
		// contexts are reused below.
		for (int i = 0; i < referredToSegmentCount; i++) {
			seg = ctx.getSegment(referredToSegments[i]);

			if (seg.getSegmentType() == 0) {
				referedSegment = (SymbolDictionarySegment) seg;
				for (int j = 0; j < referedSegment.numExportedSymbols; j++)
					bitmaps[symbolIndex++] = referedSegment.getExportedSymbol(j);
			}
		}
		ArithmeticDecoder arithDecoder = ctx.getArithmeticDecoder();
		ContextStore contextStore = ctx.getContextStore();

		PatternContext patternContext = ctx.getPatternContext();

		// In arithmetic mode the generic template and code length must be set and the decoder
		// initialised before the first decodeInt.
		if (!huffman) {
			if ((bitmapCcUsed != 0) && (referedSegment != null)) {
				arithDecoder.setGenericTemplate(sdTemplate,
						referedSegment.symbolCodingContext);
			}
			else
				arithDecoder.setGenericTemplate(sdTemplate, null);
			arithDecoder.setSymbolCodeLength(symbolCodeLength);
			arithDecoder.init();
		}
		// The refinement template is set in both modes, because the Huffman refinement path below
		// also decodes through arithDecoder.
		if (refAgg != 0) {
			if ((bitmapCcUsed != 0) && (referedSegment != null)) {
				arithDecoder.setRefinementTemplate(sdrTemplate, referedSegment.refCodingContext);
			}
			else
				arithDecoder.setRefinementTemplate(sdrTemplate, null);
		}

		int hcDeltaWidth;
		int symDeltaWidth;

		int[] newSymbolWidths = new int[numNewSymbols];

		int I = 0;
		int HCHEIGHT = 0;
		int NEWSYMS = 0;
		// one height class per iteration
		while (NEWSYMS < numNewSymbols) {
			if (huffman)
				hcDeltaWidth = contextStore.decode(dhTable);
			else
				hcDeltaWidth = arithDecoder.decodeInt(arithDecoder.heightClassDeltaContext);
			// HCHEIGHT accumulates the decoded height delta, which is stored in hcDeltaWidth. The
			// symbol width restarts at 0 for every class.
			HCHEIGHT = HCHEIGHT + hcDeltaWidth;
			symDeltaWidth = 0;
			int SYMWIDTH = 0;
			int TOTWIDTH = 0;
			int ID = 0;
			int REFAGGNINST = 0;
			int RDX = 0, RDY = 0, bmEnd = 0;
			I = NEWSYMS;
			boolean decoded;
			while (true) {
				if (huffman) {
					symDeltaWidth = contextStore.decode(dwTable);
					decoded = contextStore.hasValue();
				}
				else {
					symDeltaWidth = arithDecoder.decodeInt(arithDecoder.symbolWidthDeltaContext);
					decoded = arithDecoder.hasValue();
				}

				// An out-of-band result (hasValue false) ends the height class, not the
				// dictionary.
				if (!decoded)
					break; // end of this height class

				// This guard keeps the writes to newSymbolWidths and bitmaps in bounds.
				if (I >= numNewSymbols)
					throw new IOException("too many symbols in symbol dictionary");

				SYMWIDTH = SYMWIDTH + symDeltaWidth;
				// Huffman without aggregation only records widths for the collective bitmap.
				// Aggregation refines or composes existing symbols. Everything else is a generic
				// region.
				if (huffman && (refAgg == 0)) {
					// collected and decoded later as one collective bitmap
					newSymbolWidths[I] = SYMWIDTH;
					TOTWIDTH = TOTWIDTH + SYMWIDTH;
				}
				else if (refAgg == 1) {
					if (huffman)
						REFAGGNINST = contextStore.decode(refAggTable);
					else
						REFAGGNINST = arithDecoder
								.decodeInt(arithDecoder.aggregateCountContext);
					// A single instance refines one existing symbol, shifted by RDX, RDY. In
					// Huffman mode the ID is raw bits, and bmEnd (the coded size plus the aligned
					// position) is where reading resumes after refinement.
					if (REFAGGNINST == 1) {
						if (huffman) {
							ID = reader
									.readBits(symbolCodeLength);
							RDX = contextStore.decode(HuffmanTables.tableB15);
							RDY = contextStore.decode(HuffmanTables.tableB15);
							bmEnd = contextStore.decode(HuffmanTables.tableB1);
							reader.alignByte();
							bmEnd += reader.getPosition();
							arithDecoder.init();
						}
						else {
							ID = (int) arithDecoder.decodeSymbolId(
									symbolCodeLength, arithDecoder.symbolIdContext);
							RDX = arithDecoder.decodeInt(arithDecoder.refinementDxContext);
							RDY = arithDecoder.decodeInt(arithDecoder.refinementDyContext);
						}
						// ID may name an input symbol or a new symbol already decoded. Slots not
						// yet filled are null.
						if ((ID < 0) || (ID >= bitmaps.length))
							throw new IOException("invalid symbol id " + ID);
						Bitmap bmp = bitmaps[ID];
						Bitmap refImmSym = new Bitmap(SYMWIDTH,
								HCHEIGHT, arithDecoder, contextStore,
								patternContext);

						refImmSym.decodeRefinement(sdrTemplate, false, bmp,
								RDX, RDY, refAtBytes);
						if (huffman)
							reader.seek(bmEnd);
						bitmaps[I + numInputSymbols] = refImmSym;
					}
					else {
						Bitmap rb = new Bitmap(SYMWIDTH, HCHEIGHT,
								arithDecoder, contextStore,
								patternContext);

						rb.decodeText(huffman, true, REFAGGNINST, 0,
								numInputSymbols + I, null,
								symbolCodeLength, bitmaps, 0, 0, false, 1,
								0, HuffmanTables.tableB6,
								HuffmanTables.tableB8,
								HuffmanTables.tableB11,
								HuffmanTables.tableB15,
								HuffmanTables.tableB15,
								HuffmanTables.tableB15,
								HuffmanTables.tableB15,
								HuffmanTables.tableB1,
								sdrTemplate, refAtBytes, reader);

						bitmaps[I + numInputSymbols] = rb;
					}
				}
				else {
					Bitmap refSym = new Bitmap(SYMWIDTH, HCHEIGHT,
							arithDecoder, contextStore, patternContext);
					refSym.decodeGeneric(false, sdTemplate, false, false, null,
							atBytes, 0);
					bitmaps[I + numInputSymbols] = refSym;

				}

				I = I + 1;
			}

			// The class's symbols sit side by side in one TOTWIDTH x HCHEIGHT bitmap.
			if (huffman && (refAgg == 0)) {
				int BMSIZE = contextStore.decode(bmSizeTable);
				reader.alignByte();
				Bitmap BS = new Bitmap(TOTWIDTH, HCHEIGHT,
						arithDecoder, contextStore, patternContext);
				// BMSIZE 0 means uncompressed rows. Otherwise decodeGeneric reads BMSIZE bytes.
				if (BMSIZE == 0) {

					// BITMAPWIDTH counts the bits used in each row's last byte. Example: TOTWIDTH
					// 13 gives BYTEWIDTH 2 and BITMAPWIDTH 5, so the last byte yields bits 7 to 3.
					// A multiple of 8 gives (8-0)%8 = 0, so all 8 bits are used.
					int BITMAPWIDTH = TOTWIDTH % 8;
					int BYTEWIDTH = (int) Math.ceil(TOTWIDTH / 8.0);
					// now read data wordwise
					short[] shortDataArray = new short[HCHEIGHT
							* ((TOTWIDTH + 7) >> 3)];
					short[][] shortMatrix = new short[HCHEIGHT][BYTEWIDTH];
					int dataPointer = 0;
					reader.readShorts(shortDataArray);
					for (int k = 0; k < HCHEIGHT; k++) {
						for (int l = 0; l < BYTEWIDTH; l++) {
							shortMatrix[k][l] = shortDataArray[dataPointer];
							dataPointer++;
						}
					}
					// put it to image
					int cols = 0;
					int rows = 0;
					for (int k = 0; k < HCHEIGHT; k++) {
						for (int l = 0; l < BYTEWIDTH; l++) {

							// Only the last byte of a row advances rows and resets cols.
							if (l == BYTEWIDTH - 1) {
								short currentByte = shortMatrix[k][l];
								for (int m = 7; m >= (8 - BITMAPWIDTH) % 8; m--) {
									BS.setPixel(cols, rows,
											(currentByte & (short) (1 << m)) >> m);
									cols++;
								}
								rows++;
								cols = 0;
							}
							else {
								short currentByte = shortMatrix[k][l];
								for (int m = 7; m >= 0; m--) {
									BS.setPixel(cols, rows,
											(currentByte & (short) (1 << m)) >> m);
									cols++;
								}
							}

						}
					}

				}
				else
					BS
							.decodeGeneric(true, 0, false, false, null, null,
									BMSIZE);

				// split the collective bitmap into the symbols of this height class
				int offset = 0;
				// Each symbol is cut at the running sum of earlier widths. Example: widths 3 and 5
				// give slices at offsets 0 and 3.
				for (int k = NEWSYMS; k < I; k++) {
					bitmaps[k + numInputSymbols] = BS.getSubBitmap(offset, 0,
							newSymbolWidths[k], HCHEIGHT);
					offset += newSymbolWidths[k];
				}
			}
			NEWSYMS = I;
		}

		// export the flagged symbols, run lengths alternate between skipped
		// and exported symbols
		exportedSymbols = new Bitmap[numExportedSymbols];
		int exportedCount = 0;
		int runLength;
		boolean EXFLAG = false;
		I = 0;

		while (I < (numInputSymbols + numNewSymbols)) {
			if (huffman)
				runLength = contextStore.decode(HuffmanTables.tableB1);
			else
				runLength = arithDecoder.decodeInt(arithDecoder.exportRunContext);
			// A run may not pass the end of the symbols. An exporting run may not exceed the slots
			// still free in exportedSymbols.
			if ((runLength < 0)
					|| (runLength > (numInputSymbols + numNewSymbols) - I))
				throw new IOException("invalid export run length " + runLength);
			if (EXFLAG && (runLength > numExportedSymbols - exportedCount))
				throw new IOException("too many exported symbols");
			if (EXFLAG)
				for (int k = 0; k < runLength; k++)
					exportedSymbols[exportedCount++] = bitmaps[I++];
			else
				I += runLength;
			EXFLAG = !EXFLAG;

		}

		// Statistics are copied only in arithmetic mode, so later dictionaries get their own
		// snapshot.
		if (!huffman) {
			if (bitmapCcRetained == 1) {
				symbolCodingContext = arithDecoder.genericStats.copy();
				if (refAgg == 1)
					refCodingContext = arithDecoder.refinementStats.copy();
			}
		}

		// Leaves the reader at a byte boundary for whatever follows this segment.
		reader.alignByte();

	}

	@Override
	public String toString() {
		return "SD_HUFF=" + sdHuff + " SD_REF_AGG=" + refAgg + " SDHUFF_DH="
				+ sdHuffDh + " SDHUFF_DW=" + sdHuffDw + " SDHUFF_BM_SIZE="
				+ sdHuffBmSize + " SDHUFF_AGG_INST=" + sdHuffAggInst
				+ " BITMAP_CC_USED=" + bitmapCcUsed + " BITMAP_CC_RETAINED="
				+ bitmapCcRetained + " SD_TEMPLATE=" + sdTemplate
				+ " SDR_TEMPLATE=" + sdrTemplate;
	}

}
