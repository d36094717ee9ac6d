package welroren.secsignersigg;

import java.util.ArrayList;

/** The decoded pages of a JBIG2 stream, one ImageDecoder each, in page order. */
class DecoderChain extends ArrayList {
}
