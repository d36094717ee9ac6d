package welroren.secsignersigg;

import java.util.Hashtable;

/** This is an internal helper class.
  */

class VerificationMessages
{
   // -----------------------------------------------------------------------
   //                                Members
   // -----------------------------------------------------------------------

   private static int counter = 0;
   
   /**
    * The position of each code is the language index used by setLanguage and getMessage. The order
    * must match the column order of every message array and of validSinceTexts and
    * insuranceNumberLabel. Reordering these codes would shift every lookup to another language.
    */
   private static final String[] languageCodes = new String[] { "de", "en", "nl" };

   /**
    * One text per language, in the same order as languageCodes.
    */
   static final String[] validSinceTexts = new String[] { "Zertifikat fr&uuml;hestens g&uuml;ltig seit", "Cerificate valid since", "Geldigheid certificaat sinds" };
   
   /**
    * One label per language, in the same order as languageCodes. Only the first entry has text;
    * the others are empty strings.
    */
   static final String[] insuranceNumberLabel = new String[] { "Versicherungsnummer", "", "" };

   /**
    * Maps an Integer message id to a String array with one text per language, indexed like
    * languageCodes. Hashtable keys compare by value, so a freshly boxed id in getMessage finds the
    * entry stored here.
    */
   private static Hashtable messageTable = new Hashtable();
   /**
    * Upper bound for the language search in findLanguageIndex. Codes at or beyond this count are
    * never matched, even if they are listed in languageCodes.
    */
   private static int languageCount;
   /**
    * The tag that replaceTag, replaceTags and countReplacementTags search for and substitute in
    * message texts.
    */
   private static String defaultFormat;

   /**
    * Fills messageTable with the texts from MessageIds, keyed by their numeric ids. Ids registered
    * here are found by getMessage only after this method has run. Putting an id a second time
    * replaces its earlier array.
    */
   static void registerMessages3()
   {
      // Ids are grouped by their leading digits: 81, 82, 83, 84 and 85 million. Gaps in the
      // numbering are ids that have no entry here, so getMessage returns null for them.
      messageTable.put( new Integer(81000252), MessageIds.msg81000252 );
      messageTable.put( new Integer(81000253), MessageIds.msg81000253 );
      messageTable.put( new Integer(81000254), MessageIds.msg81000254 );
      messageTable.put( new Integer(81000255), MessageIds.msg81000255 );
      messageTable.put( new Integer(81000256), MessageIds.msg81000256 );
      messageTable.put( new Integer(81000257), MessageIds.msg81000257 );
      messageTable.put( new Integer(81000259), MessageIds.msg81000259 );
      messageTable.put( new Integer(81000260), MessageIds.msg81000260 );
      messageTable.put( new Integer(81000263), MessageIds.msg81000263 );
      messageTable.put( new Integer(81000264), MessageIds.msg81000264 );
      messageTable.put( new Integer(81000265), MessageIds.msg81000265 );
      messageTable.put( new Integer(81000266), MessageIds.msg81000266 );
      messageTable.put( new Integer(81000270), MessageIds.msg81000270 );
      messageTable.put( new Integer(81000271), MessageIds.msg81000271 );
      messageTable.put( new Integer(81000272), MessageIds.msg81000272 );
      messageTable.put( new Integer(81000273), MessageIds.msg81000273 );
      messageTable.put( new Integer(81000274), MessageIds.msg81000274 );
      messageTable.put( new Integer(81000275), MessageIds.msg81000275 );
      messageTable.put( new Integer(81000276), MessageIds.msg81000276 );
      messageTable.put( new Integer(81000277), MessageIds.msg81000277 );
      messageTable.put( new Integer(81000278), MessageIds.msg81000278 );
      messageTable.put( new Integer(81000280), MessageIds.msg81000280 );
      messageTable.put( new Integer(81000282), MessageIds.msg81000282 );
      messageTable.put( new Integer(81000284), MessageIds.msg81000284 );
      messageTable.put( new Integer(81000285), MessageIds.msg81000285 );
      messageTable.put( new Integer(81000286), MessageIds.msg81000286 );
      messageTable.put( new Integer(81000287), MessageIds.msg81000287 );
      messageTable.put( new Integer(81000289), MessageIds.msg81000289 );
      messageTable.put( new Integer(81000290), MessageIds.msg81000290 );
      messageTable.put( new Integer(81000291), MessageIds.msg81000291 );
      messageTable.put( new Integer(81000292), MessageIds.msg81000292 );
      messageTable.put( new Integer(81000293), MessageIds.msg81000293 );
      messageTable.put( new Integer(81000294), MessageIds.msg81000294 );
      messageTable.put( new Integer(81000295), MessageIds.msg81000295 );
      messageTable.put( new Integer(81000296), MessageIds.msg81000296 );
      messageTable.put( new Integer(81000297), MessageIds.msg81000297 );
      messageTable.put( new Integer(81000298), MessageIds.msg81000298 );
      messageTable.put( new Integer(81000299), MessageIds.msg81000299 );
      messageTable.put( new Integer(81000302), MessageIds.msg81000302 );
      messageTable.put( new Integer(81000303), MessageIds.msg81000303 );
      messageTable.put( new Integer(81000304), MessageIds.msg81000304 );
      messageTable.put( new Integer(81000305), MessageIds.msg81000305 );
      messageTable.put( new Integer(81000306), MessageIds.msg81000306 );
      messageTable.put( new Integer(81000307), MessageIds.msg81000307 );
      messageTable.put( new Integer(81000308), MessageIds.msg81000308 );
      messageTable.put( new Integer(81000309), MessageIds.msg81000309 );
      messageTable.put( new Integer(81000311), MessageIds.msg81000311 );
      messageTable.put( new Integer(81000312), MessageIds.msg81000312 );
      messageTable.put( new Integer(81000315), MessageIds.msg81000315 );
      messageTable.put( new Integer(81000316), MessageIds.msg81000316 );
      messageTable.put( new Integer(81000317), MessageIds.msg81000317 );
      messageTable.put( new Integer(81000318), MessageIds.msg81000318 );
      messageTable.put( new Integer(81000319), MessageIds.msg81000319 );
      messageTable.put( new Integer(81000320), MessageIds.msg81000320 );
      messageTable.put( new Integer(81000321), MessageIds.msg81000321 );
      messageTable.put( new Integer(81000322), MessageIds.msg81000322 );
      messageTable.put( new Integer(81000323), MessageIds.msg81000323 );
      messageTable.put( new Integer(81000324), MessageIds.msg81000324 );
      messageTable.put( new Integer(81000325), MessageIds.msg81000325 );
      messageTable.put( new Integer(81000326), MessageIds.msg81000326 );
      messageTable.put( new Integer(81000327), MessageIds.msg81000327 );
      messageTable.put( new Integer(81000328), MessageIds.msg81000328 );
      messageTable.put( new Integer(81000329), MessageIds.msg81000329 );
      messageTable.put( new Integer(81000330), MessageIds.msg81000330 );
      messageTable.put( new Integer(81000331), MessageIds.msg81000331 );
      messageTable.put( new Integer(81000332), MessageIds.msg81000332 );
      messageTable.put( new Integer(81000333), MessageIds.msg81000333 );
      messageTable.put( new Integer(81000334), MessageIds.msg81000334 );
      messageTable.put( new Integer(81000335), MessageIds.msg81000335 );
      messageTable.put( new Integer(81000336), MessageIds.msg81000336 );
      messageTable.put( new Integer(81000337), MessageIds.msg81000337 );
      messageTable.put( new Integer(81000338), MessageIds.msg81000338 );
      messageTable.put( new Integer(81000339), MessageIds.msg81000339 );
      messageTable.put( new Integer(81000340), MessageIds.msg81000340 );
      messageTable.put( new Integer(81000341), MessageIds.msg81000341 );
      messageTable.put( new Integer(81000344), MessageIds.msg81000344 );
      messageTable.put( new Integer(81000345), MessageIds.msg81000345 );
      messageTable.put( new Integer(81000346), MessageIds.msg81000346 );
      messageTable.put( new Integer(81000347), MessageIds.msg81000347 );
      messageTable.put( new Integer(81000348), MessageIds.msg81000348 );
      messageTable.put( new Integer(81000349), MessageIds.msg81000349 );
      messageTable.put( new Integer(81000350), MessageIds.msg81000350 );
      messageTable.put( new Integer(81000351), MessageIds.msg81000351 );
      messageTable.put( new Integer(81000352), MessageIds.msg81000352 );
      messageTable.put( new Integer(81000353), MessageIds.msg81000353 );
      messageTable.put( new Integer(81000354), MessageIds.msg81000354 );
      messageTable.put( new Integer(82000001), MessageIds.msg82000001 );
      messageTable.put( new Integer(82000002), MessageIds.msg82000002 );
      messageTable.put( new Integer(82000003), MessageIds.msg82000003 );
      messageTable.put( new Integer(82000008), MessageIds.msg82000008 );
      messageTable.put( new Integer(82000010), MessageIds.msg82000010 );
      messageTable.put( new Integer(82000011), MessageIds.msg82000011 );
      messageTable.put( new Integer(82000016), MessageIds.msg82000016 );
      messageTable.put( new Integer(82000017), MessageIds.msg82000017 );
      messageTable.put( new Integer(82000019), MessageIds.msg82000019 );
      messageTable.put( new Integer(82000020), MessageIds.msg82000020 );
      messageTable.put( new Integer(82000021), MessageIds.msg82000021 );
      messageTable.put( new Integer(82000022), MessageIds.msg82000022 );
      messageTable.put( new Integer(82000030), MessageIds.msg82000030 );
      messageTable.put( new Integer(82000032), MessageIds.msg82000032 );
      messageTable.put( new Integer(82000033), MessageIds.msg82000033 );
      messageTable.put( new Integer(82000034), MessageIds.msg82000034 );
      messageTable.put( new Integer(82000035), MessageIds.msg82000035 );
      messageTable.put( new Integer(82000036), MessageIds.msg82000036 );
      messageTable.put( new Integer(82000037), MessageIds.msg82000037 );
      messageTable.put( new Integer(82000038), MessageIds.msg82000038 );
      messageTable.put( new Integer(82000039), MessageIds.msg82000039 );
      messageTable.put( new Integer(82000040), MessageIds.msg82000040 );
      messageTable.put( new Integer(82000041), MessageIds.msg82000041 );
      messageTable.put( new Integer(82000042), MessageIds.msg82000042 );
      messageTable.put( new Integer(82000043), MessageIds.msg82000043 );
      messageTable.put( new Integer(82000044), MessageIds.msg82000044 );
      messageTable.put( new Integer(82000045), MessageIds.msg82000045 );
      messageTable.put( new Integer(82000046), MessageIds.msg82000046 );
      messageTable.put( new Integer(82000047), MessageIds.msg82000047 );
      messageTable.put( new Integer(82000048), MessageIds.msg82000048 );
      messageTable.put( new Integer(82000050), MessageIds.msg82000050 );
      messageTable.put( new Integer(82000053), MessageIds.msg82000053 );
      messageTable.put( new Integer(82000054), MessageIds.msg82000054 );
      messageTable.put( new Integer(82000055), MessageIds.msg82000055 );
      messageTable.put( new Integer(82000056), MessageIds.msg82000056 );
      messageTable.put( new Integer(82000057), MessageIds.msg82000057 );
      messageTable.put( new Integer(82000058), MessageIds.msg82000058 );
      messageTable.put( new Integer(82000061), MessageIds.msg82000061 );
      messageTable.put( new Integer(82000062), MessageIds.msg82000062 );
      messageTable.put( new Integer(82000063), MessageIds.msg82000063 );
      messageTable.put( new Integer(82000064), MessageIds.msg82000064 );
      messageTable.put( new Integer(82000065), MessageIds.msg82000065 );
      messageTable.put( new Integer(82000066), MessageIds.msg82000066 );
      messageTable.put( new Integer(82000067), MessageIds.msg82000067 );
      messageTable.put( new Integer(82000068), MessageIds.msg82000068 );
      messageTable.put( new Integer(82000069), MessageIds.msg82000069 );
      messageTable.put( new Integer(82000070), MessageIds.msg82000070 );
      messageTable.put( new Integer(82000072), MessageIds.msg82000072 );
      messageTable.put( new Integer(82000074), MessageIds.msg82000074 );
      messageTable.put( new Integer(82000075), MessageIds.msg82000075 );
      messageTable.put( new Integer(82000076), MessageIds.msg82000076 );
      messageTable.put( new Integer(82000085), MessageIds.msg82000085 );
      messageTable.put( new Integer(82000086), MessageIds.msg82000086 );
      messageTable.put( new Integer(82000087), MessageIds.msg82000087 );
      messageTable.put( new Integer(82000088), MessageIds.msg82000088 );
      messageTable.put( new Integer(82000090), MessageIds.msg82000090 );
      messageTable.put( new Integer(82000091), MessageIds.msg82000091 );
      messageTable.put( new Integer(82000092), MessageIds.msg82000092 );
      messageTable.put( new Integer(82000093), MessageIds.msg82000093 );
      messageTable.put( new Integer(82000095), MessageIds.msg82000095 );
      messageTable.put( new Integer(82000100), MessageIds.msg82000100 );
      messageTable.put( new Integer(82000102), MessageIds.msg82000102 );
      messageTable.put( new Integer(82000103), MessageIds.msg82000103 );
      messageTable.put( new Integer(82000104), MessageIds.msg82000104 );
      messageTable.put( new Integer(82000111), MessageIds.msg82000111 );
      messageTable.put( new Integer(82000112), MessageIds.msg82000112 );
      messageTable.put( new Integer(82000113), MessageIds.msg82000113 );
      messageTable.put( new Integer(82000114), MessageIds.msg82000114 );
      messageTable.put( new Integer(82000115), MessageIds.msg82000115 );
      messageTable.put( new Integer(82000119), MessageIds.msg82000119 );
      messageTable.put( new Integer(82000120), MessageIds.msg82000120 );
      messageTable.put( new Integer(83000001), MessageIds.msg83000001 );
      messageTable.put( new Integer(83000003), MessageIds.msg83000003 );
      messageTable.put( new Integer(83000004), MessageIds.msg83000004 );
      messageTable.put( new Integer(83000005), MessageIds.msg83000005 );
      messageTable.put( new Integer(83000006), MessageIds.msg83000006 );
      messageTable.put( new Integer(83000007), MessageIds.msg83000007 );
      messageTable.put( new Integer(83000008), MessageIds.msg83000008 );
      messageTable.put( new Integer(83000009), MessageIds.msg83000009 );
      messageTable.put( new Integer(83000013), MessageIds.msg83000013 );
      messageTable.put( new Integer(83000014), MessageIds.msg83000014 );
      messageTable.put( new Integer(83000015), MessageIds.msg83000015 );
      messageTable.put( new Integer(83000018), MessageIds.msg83000018 );
      messageTable.put( new Integer(83000023), MessageIds.msg83000023 );
      messageTable.put( new Integer(83000024), MessageIds.msg83000024 );
      messageTable.put( new Integer(83000026), MessageIds.msg83000026 );
      messageTable.put( new Integer(83000029), MessageIds.msg83000029 );
      messageTable.put( new Integer(83000030), MessageIds.msg83000030 );
      messageTable.put( new Integer(83000031), MessageIds.msg83000031 );
      messageTable.put( new Integer(83000032), MessageIds.msg83000032 );
      messageTable.put( new Integer(83000033), MessageIds.msg83000033 );
      messageTable.put( new Integer(83000034), MessageIds.msg83000034 );
      messageTable.put( new Integer(83000035), MessageIds.msg83000035 );
      messageTable.put( new Integer(83000036), MessageIds.msg83000036 );
      messageTable.put( new Integer(83000037), MessageIds.msg83000037 );
      messageTable.put( new Integer(83000038), MessageIds.msg83000038 );
      messageTable.put( new Integer(83000039), MessageIds.msg83000039 );
      messageTable.put( new Integer(83000040), MessageIds.msg83000040 );
      messageTable.put( new Integer(83000041), MessageIds.msg83000041 );
      messageTable.put( new Integer(83000042), MessageIds.msg83000042 );
      messageTable.put( new Integer(83000043), MessageIds.msg83000043 );
      messageTable.put( new Integer(83000044), MessageIds.msg83000044 );
      messageTable.put( new Integer(83000045), MessageIds.msg83000045 );
      messageTable.put( new Integer(83000046), MessageIds.msg83000046 );
      messageTable.put( new Integer(83000047), MessageIds.msg83000047 );
      messageTable.put( new Integer(83000048), MessageIds.msg83000048 );
      messageTable.put( new Integer(83000053), MessageIds.msg83000053 );
      messageTable.put( new Integer(83000054), MessageIds.msg83000054 );
      messageTable.put( new Integer(83000055), MessageIds.msg83000055 );
      messageTable.put( new Integer(83000056), MessageIds.msg83000056 );
      messageTable.put( new Integer(83000057), MessageIds.msg83000057 );
      messageTable.put( new Integer(83000058), MessageIds.msg83000058 );
      messageTable.put( new Integer(83000059), MessageIds.msg83000059 );
      messageTable.put( new Integer(83000060), MessageIds.msg83000060 );
      messageTable.put( new Integer(83000061), MessageIds.msg83000061 );
      messageTable.put( new Integer(83000062), MessageIds.msg83000062 );
      messageTable.put( new Integer(83000063), MessageIds.msg83000063 );
      messageTable.put( new Integer(83000064), MessageIds.msg83000064 );
      messageTable.put( new Integer(83000065), MessageIds.msg83000065 );
      messageTable.put( new Integer(83000066), MessageIds.msg83000066 );
      messageTable.put( new Integer(83000067), MessageIds.msg83000067 );
      messageTable.put( new Integer(83000068), MessageIds.msg83000068 );
      messageTable.put( new Integer(83000069), MessageIds.msg83000069 );
      messageTable.put( new Integer(83000070), MessageIds.msg83000070 );
      messageTable.put( new Integer(83000072), MessageIds.msg83000072 );
      messageTable.put( new Integer(83000073), MessageIds.msg83000073 );
      messageTable.put( new Integer(83000074), MessageIds.msg83000074 );
      messageTable.put( new Integer(83000075), MessageIds.msg83000075 );
      messageTable.put( new Integer(83000076), MessageIds.msg83000076 );
      messageTable.put( new Integer(83000077), MessageIds.msg83000077 );
      messageTable.put( new Integer(83000078), MessageIds.msg83000078 );
      messageTable.put( new Integer(83000079), MessageIds.msg83000079 );
      messageTable.put( new Integer(83000080), MessageIds.msg83000080 );
      messageTable.put( new Integer(83000081), MessageIds.msg83000081 );
      messageTable.put( new Integer(83000082), MessageIds.msg83000082 );
      messageTable.put( new Integer(83000083), MessageIds.msg83000083 );
      messageTable.put( new Integer(83000084), MessageIds.msg83000084 );
      messageTable.put( new Integer(83000085), MessageIds.msg83000085 );
      messageTable.put( new Integer(83000086), MessageIds.msg83000086 );
      messageTable.put( new Integer(83000087), MessageIds.msg83000087 );
      messageTable.put( new Integer(83000088), MessageIds.msg83000088 );
      messageTable.put( new Integer(83000090), MessageIds.msg83000090 );
      messageTable.put( new Integer(83000091), MessageIds.msg83000091 );
      messageTable.put( new Integer(83000092), MessageIds.msg83000092 );
      messageTable.put( new Integer(83000093), MessageIds.msg83000093 );
      messageTable.put( new Integer(83000094), MessageIds.msg83000094 );
      messageTable.put( new Integer(83000095), MessageIds.msg83000095 );
      messageTable.put( new Integer(83000098), MessageIds.msg83000098 );
      messageTable.put( new Integer(83000100), MessageIds.msg83000100 );
      messageTable.put( new Integer(83000101), MessageIds.msg83000101 );
      messageTable.put( new Integer(83000102), MessageIds.msg83000102 );
      messageTable.put( new Integer(83000103), MessageIds.msg83000103 );
      messageTable.put( new Integer(83000104), MessageIds.msg83000104 );
      messageTable.put( new Integer(83000105), MessageIds.msg83000105 );
      messageTable.put( new Integer(83000106), MessageIds.msg83000106 );
      messageTable.put( new Integer(83000110), MessageIds.msg83000110 );
      messageTable.put( new Integer(83000111), MessageIds.msg83000111 );
      messageTable.put( new Integer(83000112), MessageIds.msg83000112 );
      messageTable.put( new Integer(83000113), MessageIds.msg83000113 );
      messageTable.put( new Integer(83000118), MessageIds.msg83000118 );
      messageTable.put( new Integer(83000119), MessageIds.msg83000119 );
      messageTable.put( new Integer(83000120), MessageIds.msg83000120 );
      messageTable.put( new Integer(83000122), MessageIds.msg83000122 );
      messageTable.put( new Integer(83000123), MessageIds.msg83000123 );
      messageTable.put( new Integer(83000124), MessageIds.msg83000124 );
      messageTable.put( new Integer(83000125), MessageIds.msg83000125 );
      messageTable.put( new Integer(83000127), MessageIds.msg83000127 );
      messageTable.put( new Integer(83000128), MessageIds.msg83000128 );
      messageTable.put( new Integer(83000129), MessageIds.msg83000129 );
      messageTable.put( new Integer(83000131), MessageIds.msg83000131 );
      messageTable.put( new Integer(83000132), MessageIds.msg83000132 );
      messageTable.put( new Integer(83000133), MessageIds.msg83000133 );
      messageTable.put( new Integer(83000134), MessageIds.msg83000134 );
      messageTable.put( new Integer(83000135), MessageIds.msg83000135 );
      messageTable.put( new Integer(83000136), MessageIds.msg83000136 );
      messageTable.put( new Integer(83000137), MessageIds.msg83000137 );
      messageTable.put( new Integer(83000138), MessageIds.msg83000138 );
      messageTable.put( new Integer(83000139), MessageIds.msg83000139 );
      messageTable.put( new Integer(83000140), MessageIds.msg83000140 );
      messageTable.put( new Integer(83000141), MessageIds.msg83000141 );
      messageTable.put( new Integer(83000142), MessageIds.msg83000142 );
      messageTable.put( new Integer(83000143), MessageIds.msg83000143 );
      messageTable.put( new Integer(83000144), MessageIds.msg83000144 );
      messageTable.put( new Integer(83000145), MessageIds.msg83000145 );
      messageTable.put( new Integer(83000146), MessageIds.msg83000146 );
      messageTable.put( new Integer(83000147), MessageIds.msg83000147 );
      messageTable.put( new Integer(83000148), MessageIds.msg83000148 );
      messageTable.put( new Integer(83000149), MessageIds.msg83000149 );
      messageTable.put( new Integer(83000150), MessageIds.msg83000150 );
      messageTable.put( new Integer(83000151), MessageIds.msg83000151 );
      messageTable.put( new Integer(83000152), MessageIds.msg83000152 );
      messageTable.put( new Integer(83000153), MessageIds.msg83000153 );
      messageTable.put( new Integer(83000154), MessageIds.msg83000154 );
      messageTable.put( new Integer(83000155), MessageIds.msg83000155 );
      messageTable.put( new Integer(83000156), MessageIds.msg83000156 );
      messageTable.put( new Integer(83000157), MessageIds.msg83000157 );
      messageTable.put( new Integer(83000158), MessageIds.msg83000158 );
      messageTable.put( new Integer(83000159), MessageIds.msg83000159 );
      messageTable.put( new Integer(83000160), MessageIds.msg83000160 );
      messageTable.put( new Integer(83000161), MessageIds.msg83000161 );
      messageTable.put( new Integer(83000162), MessageIds.msg83000162 );
      messageTable.put( new Integer(83000163), MessageIds.msg83000163 );
      messageTable.put( new Integer(83000166), MessageIds.msg83000166 );
      messageTable.put( new Integer(83000167), MessageIds.msg83000167 );
      messageTable.put( new Integer(83000168), MessageIds.msg83000168 );
      messageTable.put( new Integer(83000169), MessageIds.msg83000169 );
      messageTable.put( new Integer(83000171), MessageIds.msg83000171 );
      messageTable.put( new Integer(83000177), MessageIds.msg83000177 );
      messageTable.put( new Integer(83000178), MessageIds.msg83000178 );
      messageTable.put( new Integer(83000180), MessageIds.msg83000180 );
      messageTable.put( new Integer(83000181), MessageIds.msg83000181 );
      messageTable.put( new Integer(83000182), MessageIds.msg83000182 );
      messageTable.put( new Integer(83000183), MessageIds.msg83000183 );
      messageTable.put( new Integer(83000184), MessageIds.msg83000184 );
      messageTable.put( new Integer(83000185), MessageIds.msg83000185 );
      messageTable.put( new Integer(83000186), MessageIds.msg83000186 );
      messageTable.put( new Integer(83000187), MessageIds.msg83000187 );
      messageTable.put( new Integer(83000188), MessageIds.msg83000188 );
      messageTable.put( new Integer(83000189), MessageIds.msg83000189 );
      messageTable.put( new Integer(83000190), MessageIds.msg83000190 );
      messageTable.put( new Integer(83000191), MessageIds.msg83000191 );
      messageTable.put( new Integer(83000192), MessageIds.msg83000192 );
      messageTable.put( new Integer(83000194), MessageIds.msg83000194 );
      messageTable.put( new Integer(83000196), MessageIds.msg83000196 );
      messageTable.put( new Integer(83000198), MessageIds.msg83000198 );
      messageTable.put( new Integer(83000199), MessageIds.msg83000199 );
      messageTable.put( new Integer(83000200), MessageIds.msg83000200 );
      messageTable.put( new Integer(83000201), MessageIds.msg83000201 );
      messageTable.put( new Integer(83000202), MessageIds.msg83000202 );
      messageTable.put( new Integer(83000203), MessageIds.msg83000203 );
      messageTable.put( new Integer(83000204), MessageIds.msg83000204 );
      messageTable.put( new Integer(83000205), MessageIds.msg83000205 );
      messageTable.put( new Integer(83000206), MessageIds.msg83000206 );
      messageTable.put( new Integer(83000207), MessageIds.msg83000207 );
      messageTable.put( new Integer(83000208), MessageIds.msg83000208 );
      messageTable.put( new Integer(83000209), MessageIds.msg83000209 );
      messageTable.put( new Integer(83000210), MessageIds.msg83000210 );
      messageTable.put( new Integer(83000211), MessageIds.msg83000211 );
      messageTable.put( new Integer(83000212), MessageIds.msg83000212 );
      messageTable.put( new Integer(83000213), MessageIds.msg83000213 );
      messageTable.put( new Integer(83000214), MessageIds.msg83000214 );
      messageTable.put( new Integer(83000215), MessageIds.msg83000215 );
      messageTable.put( new Integer(83000216), MessageIds.msg83000216 );
      messageTable.put( new Integer(83000217), MessageIds.msg83000217 );
      messageTable.put( new Integer(83000218), MessageIds.msg83000218 );
      messageTable.put( new Integer(83000219), MessageIds.msg83000219 );
      messageTable.put( new Integer(83000220), MessageIds.msg83000220 );
      messageTable.put( new Integer(83000221), MessageIds.msg83000221 );
      messageTable.put( new Integer(83000222), MessageIds.msg83000222 );
      messageTable.put( new Integer(83000223), MessageIds.msg83000223 );
      messageTable.put( new Integer(83000224), MessageIds.msg83000224 );
      messageTable.put( new Integer(83000225), MessageIds.msg83000225 );
      messageTable.put( new Integer(83000226), MessageIds.msg83000226 );
      messageTable.put( new Integer(83000227), MessageIds.msg83000227 );
      messageTable.put( new Integer(83000228), MessageIds.msg83000228 );
      messageTable.put( new Integer(83000229), MessageIds.msg83000229 );
      messageTable.put( new Integer(83000230), MessageIds.msg83000230 );
      messageTable.put( new Integer(83000231), MessageIds.msg83000231 );
      messageTable.put( new Integer(83000232), MessageIds.msg83000232 );
      messageTable.put( new Integer(83000233), MessageIds.msg83000233 );
      messageTable.put( new Integer(83000234), MessageIds.msg83000234 );
      messageTable.put( new Integer(83000235), MessageIds.msg83000235 );
      messageTable.put( new Integer(83000300), MessageIds.msg83000300 );
      messageTable.put( new Integer(83000301), MessageIds.msg83000301 );
      messageTable.put( new Integer(83000302), MessageIds.msg83000302 );
      messageTable.put( new Integer(83000303), MessageIds.msg83000303 );
      messageTable.put( new Integer(83000304), MessageIds.msg83000304 );
      messageTable.put( new Integer(83000305), MessageIds.msg83000305 );
      messageTable.put( new Integer(83000306), MessageIds.msg83000306 );
      messageTable.put( new Integer(83000307), MessageIds.msg83000307 );
      messageTable.put( new Integer(83000308), MessageIds.msg83000308 );
      messageTable.put( new Integer(84000003), MessageIds.msg84000003 );
      messageTable.put( new Integer(84000005), MessageIds.msg84000005 );
      messageTable.put( new Integer(84000006), MessageIds.msg84000006 );
      messageTable.put( new Integer(84000008), MessageIds.msg84000008 );
      messageTable.put( new Integer(84000009), MessageIds.msg84000009 );
      messageTable.put( new Integer(84000010), MessageIds.msg84000010 );
      messageTable.put( new Integer(84000011), MessageIds.msg84000011 );
      messageTable.put( new Integer(84000012), MessageIds.msg84000012 );
      messageTable.put( new Integer(84000013), MessageIds.msg84000013 );
      messageTable.put( new Integer(84000014), MessageIds.msg84000014 );
      messageTable.put( new Integer(84000017), MessageIds.msg84000017 );
      messageTable.put( new Integer(84000018), MessageIds.msg84000018 );
      messageTable.put( new Integer(84000019), MessageIds.msg84000019 );
      messageTable.put( new Integer(84000020), MessageIds.msg84000020 );
      messageTable.put( new Integer(84000021), MessageIds.msg84000021 );
      messageTable.put( new Integer(84000022), MessageIds.msg84000022 );
      messageTable.put( new Integer(84000023), MessageIds.msg84000023 );
      messageTable.put( new Integer(84000024), MessageIds.msg84000024 );
      messageTable.put( new Integer(84000025), MessageIds.msg84000025 );
      messageTable.put( new Integer(84000026), MessageIds.msg84000026 );
      messageTable.put( new Integer(84000027), MessageIds.msg84000027 );
      messageTable.put( new Integer(84000029), MessageIds.msg84000029 );
      messageTable.put( new Integer(84000030), MessageIds.msg84000030 );
      messageTable.put( new Integer(84000033), MessageIds.msg84000033 );
      messageTable.put( new Integer(84000034), MessageIds.msg84000034 );
      messageTable.put( new Integer(84000037), MessageIds.msg84000037 );
      messageTable.put( new Integer(84000039), MessageIds.msg84000039 );
      messageTable.put( new Integer(84000040), MessageIds.msg84000040 );
      messageTable.put( new Integer(84000041), MessageIds.msg84000041 );
      messageTable.put( new Integer(84000043), MessageIds.msg84000043 );
      messageTable.put( new Integer(84000044), MessageIds.msg84000044 );
      messageTable.put( new Integer(84000045), MessageIds.msg84000045 );
      messageTable.put( new Integer(84000046), MessageIds.msg84000046 );
      messageTable.put( new Integer(84000047), MessageIds.msg84000047 );
      messageTable.put( new Integer(84000048), MessageIds.msg84000048 );
      messageTable.put( new Integer(84000049), MessageIds.msg84000049 );
      messageTable.put( new Integer(84000050), MessageIds.msg84000050 );
      messageTable.put( new Integer(84000051), MessageIds.msg84000051 );
      messageTable.put( new Integer(84000052), MessageIds.msg84000052 );
      messageTable.put( new Integer(84000053), MessageIds.msg84000053 );
      messageTable.put( new Integer(84000054), MessageIds.msg84000054 );
      messageTable.put( new Integer(84000055), MessageIds.msg84000055 );
      messageTable.put( new Integer(84000056), MessageIds.msg84000056 );
      messageTable.put( new Integer(84000057), MessageIds.msg84000057 );
      messageTable.put( new Integer(84000058), MessageIds.msg84000058 );
      messageTable.put( new Integer(84000059), MessageIds.msg84000059 );
      messageTable.put( new Integer(84000060), MessageIds.msg84000060 );
      messageTable.put( new Integer(84000061), MessageIds.msg84000061 );
      messageTable.put( new Integer(84000062), MessageIds.msg84000062 );
      messageTable.put( new Integer(84000063), MessageIds.msg84000063 );
      messageTable.put( new Integer(84000064), MessageIds.msg84000064 );
      messageTable.put( new Integer(84000065), MessageIds.msg84000065 );
      messageTable.put( new Integer(84000067), MessageIds.msg84000067 );
      messageTable.put( new Integer(84000068), MessageIds.msg84000068 );
      messageTable.put( new Integer(84000069), MessageIds.msg84000069 );
      messageTable.put( new Integer(84000070), MessageIds.msg84000070 );
      messageTable.put( new Integer(84000071), MessageIds.msg84000071 );
      messageTable.put( new Integer(84000072), MessageIds.msg84000072 );
      messageTable.put( new Integer(84000073), MessageIds.msg84000073 );
      messageTable.put( new Integer(84000074), MessageIds.msg84000074 );
      messageTable.put( new Integer(84000075), MessageIds.msg84000075 );
      messageTable.put( new Integer(84000076), MessageIds.msg84000076 );
      messageTable.put( new Integer(84000079), MessageIds.msg84000079 );
      messageTable.put( new Integer(84000082), MessageIds.msg84000082 );
      messageTable.put( new Integer(84000084), MessageIds.msg84000084 );
      messageTable.put( new Integer(84000085), MessageIds.msg84000085 );
      messageTable.put( new Integer(84000086), MessageIds.msg84000086 );
      messageTable.put( new Integer(84000089), MessageIds.msg84000089 );
      messageTable.put( new Integer(84000090), MessageIds.msg84000090 );
      messageTable.put( new Integer(84000091), MessageIds.msg84000091 );
      messageTable.put( new Integer(84000093), MessageIds.msg84000093 );
      messageTable.put( new Integer(84000094), MessageIds.msg84000094 );
      messageTable.put( new Integer(84000095), MessageIds.msg84000095 );
      messageTable.put( new Integer(84000097), MessageIds.msg84000097 );
      messageTable.put( new Integer(84000098), MessageIds.msg84000098 );
      messageTable.put( new Integer(84000099), MessageIds.msg84000099 );
      messageTable.put( new Integer(84000100), MessageIds.msg84000100 );
      messageTable.put( new Integer(84000105), MessageIds.msg84000105 );
      messageTable.put( new Integer(84000112), MessageIds.msg84000112 );
      messageTable.put( new Integer(84000113), MessageIds.msg84000113 );
      messageTable.put( new Integer(84000114), MessageIds.msg84000114 );
      messageTable.put( new Integer(84000115), MessageIds.msg84000115 );
      messageTable.put( new Integer(84000117), MessageIds.msg84000117 );
      messageTable.put( new Integer(84000118), MessageIds.msg84000118 );
      messageTable.put( new Integer(84000122), MessageIds.msg84000122 );
      messageTable.put( new Integer(84000123), MessageIds.msg84000123 );
      messageTable.put( new Integer(84000125), MessageIds.msg84000125 );
      messageTable.put( new Integer(84000127), MessageIds.msg84000127 );
      messageTable.put( new Integer(84000128), MessageIds.msg84000128 );
      messageTable.put( new Integer(84000131), MessageIds.msg84000131 );
      messageTable.put( new Integer(84000132), MessageIds.msg84000132 );
      messageTable.put( new Integer(84000133), MessageIds.msg84000133 );
      messageTable.put( new Integer(84000134), MessageIds.msg84000134 );
      messageTable.put( new Integer(84000135), MessageIds.msg84000135 );
      messageTable.put( new Integer(84000136), MessageIds.msg84000136 );
      messageTable.put( new Integer(84000137), MessageIds.msg84000137 );
      messageTable.put( new Integer(84000139), MessageIds.msg84000139 );
      messageTable.put( new Integer(84000143), MessageIds.msg84000143 );
      messageTable.put( new Integer(84000144), MessageIds.msg84000144 );
      messageTable.put( new Integer(84000145), MessageIds.msg84000145 );
      messageTable.put( new Integer(84000146), MessageIds.msg84000146 );
      messageTable.put( new Integer(84000147), MessageIds.msg84000147 );
      messageTable.put( new Integer(84000148), MessageIds.msg84000148 );
      messageTable.put( new Integer(84000152), MessageIds.msg84000152 );
      messageTable.put( new Integer(84000153), MessageIds.msg84000153 );
      messageTable.put( new Integer(84000154), MessageIds.msg84000154 );
      messageTable.put( new Integer(84000155), MessageIds.msg84000155 );
      messageTable.put( new Integer(84000156), MessageIds.msg84000156 );
      messageTable.put( new Integer(84000157), MessageIds.msg84000157 );
      messageTable.put( new Integer(84000158), MessageIds.msg84000158 );
      messageTable.put( new Integer(84000159), MessageIds.msg84000159 );
      messageTable.put( new Integer(84000160), MessageIds.msg84000160 );
      messageTable.put( new Integer(84000161), MessageIds.msg84000161 );
      messageTable.put( new Integer(84000162), MessageIds.msg84000162 );
      messageTable.put( new Integer(84000163), MessageIds.msg84000163 );
      messageTable.put( new Integer(84000164), MessageIds.msg84000164 );
      messageTable.put( new Integer(84000165), MessageIds.msg84000165 );
      messageTable.put( new Integer(84000166), MessageIds.msg84000166 );
      messageTable.put( new Integer(84000167), MessageIds.msg84000167 );
      messageTable.put( new Integer(84000169), MessageIds.msg84000169 );
      messageTable.put( new Integer(84000170), MessageIds.msg84000170 );
      messageTable.put( new Integer(84000171), MessageIds.msg84000171 );
      messageTable.put( new Integer(84000172), MessageIds.msg84000172 );
      messageTable.put( new Integer(84000173), MessageIds.msg84000173 );
      messageTable.put( new Integer(84000174), MessageIds.msg84000174 );
      messageTable.put( new Integer(84000175), MessageIds.msg84000175 );
      messageTable.put( new Integer(84000176), MessageIds.msg84000176 );
      messageTable.put( new Integer(85000000), MessageIds.msg85000000 );
      messageTable.put( new Integer(85000001), MessageIds.msg85000001 );
   }

   // -----------------------------------------------------------------------
   //                        Exported Member Functions
   // -----------------------------------------------------------------------

   /** Sets the language for message retrieval. The argument is a language 
     * code that is compared case-insensitively with the supported codes.
     * If a message has no text in the selected language, the text of a 
     * preceding language (English, then German) is returned instead.
     *
     * @param language The language code
     * @return <b>true</b> if the language is available, <b>false</b> otherwise
     */
    
   public static boolean setLanguage(String language)
   {
       // A null language throws NullPointerException during the search, because equalsIgnoreCase
       // is called on the argument.
       int i = findLanguageIndex(language);
       if (i < 0) {
           // On failure counter is left unchanged, so the previously selected language stays in
           // effect.
           Log.info("ERROR: Language '"+language+"' is not available.");
           return false;
       }
       else {
           // Stores the index, not the code. getMessage indexes each message array with this value
           // directly.
           counter = i;
           Log.info("Set language to '"+language+"'.");
           return true;
       }
   }

   /** Looks up a message and returns it in the previously set language.
     *
     * @param id The id of the message looked up
     * @return The text of the message or <b>null</b> if no message with the specified id exists
     */
    
   public static String getMessage(int id)
   {
      // A single boxed id is the lookup key. An unknown id produces null rather than an exception,
      // and the overloads pass that null through.
      String[] messages = (String[])messageTable.get(new Integer(id));
      if (null == messages) {
          Log.info("ERROR: Could not find message with id "+id);
          return null;
      }

      // Start from the selected language and step toward index 0 while the text is empty. For
      // example, with counter 2 and an empty entry at 2 but a non-empty entry at 1, the entry at 1
      // is returned. Index 0 is the last stop and is returned even if it is empty. Each array
      // needs at least counter + 1 entries, or the first access throws
      // ArrayIndexOutOfBoundsException.
      int i = counter;
      
      // Replace missing messages by fallback message:
      while ((messages[i].length() < 1) && (i > 0))
          --i;
         
      // May still be an empty string, when every entry from counter down to 0 is empty.
      return messages[i];
   }

   /** Looks up a message and returns it in the previously set language,
     * replace a tag in the message by a replacement string.
     *
     * @param id The id of the message looked up
     * @param replacement The string replacing the tag in the message
     * @return The text of the message or <b>null</b> if no message with the specified id exists
     */
       
   public static String getMessage(int id, String replacement)
   {
      // Tag replacement happens only for a found message; a missing id yields null without
      // touching the replacement.
      String message = getMessage(id);
      return null == message ? null : replaceTag(message, replacement);
   }

   /** Looks up a message and returns it in the previously set language,
     * replace any number of tags in the message by replacement strings.
     *
     * @param id The id of the message looked up
     * @param replacements The strings replacing the tags in the message, first replacement replaces first tag, etc.
     * @return The text of the message or <b>null</b> if no message with the specified id exists
     */
    
   public static String getMessage(int id, String[] replacements)
   {
      // Same null handling as the single-replacement overload. A null replacements array with a
      // found message throws NullPointerException in replaceTags.
      String message = getMessage(id);
      return null == message ? null : replaceTags(message, replacements);
   }
   
   // -----------------------------------------------------------------------
   //                         Private Member Functions
   // -----------------------------------------------------------------------

   private static String replaceTag(String message, String replacement)
   {
      // A message without the tag is returned unchanged, apart from the logged warning, so a
      // caller always gets text back.
      if (message.indexOf(defaultFormat) < 0) {
          Log.info( "WARNING: No replacement tag in message '" + message + "'.");
          return message;
      }
      // The same replacement string is passed to StringUtil.replace along with the tag.
      return StringUtil.replace(message, defaultFormat, replacement);
   }

   /**
    * Fills tags left to right, one replacement per tag, by repeatedly replacing the first
    * remaining occurrence.
    */
   private static String replaceTags(String message, String[] replacements)
   {
      // Counts the tags before any replacement is made. This stops text from a replacement that
      // happens to contain the tag from being counted.
      int toReplace = countReplacementTags(message);
      
      // A count mismatch is only logged; processing continues with the smaller of the two counts.
      if (toReplace != replacements.length) {
          Log.info("WARNING: Number of replacement tags in message '" 
                       + message + "' does not match number of replacements strings provided'");
          // Takes the smaller count. For example, with 3 tags and 2 replacements the first two
          // tags are filled and the third stays in the text. With 2 tags and 3 replacements the
          // third replacement is ignored.
          toReplace = (toReplace < replacements.length) ? toReplace : replacements.length;
      }
      
      // Replace tags, starting with first tag encountered:
      for (int i=0; i<toReplace; ++i)
          message = StringUtil.replaceFirst(message, defaultFormat, replacements[i]);

      // Returns the message with as many tags filled as the smaller count allows.
      return message;
   }

   
   /**
    * Returns the position of the first code that matches case-insensitively, so "EN" and "en" both
    * give the same index. Returns -1 when nothing within languageCount matches.
    */
   private static int findLanguageIndex(String language)
   {
       // The bound is languageCount, not languageCodes.length. Only that many leading codes are
       // searchable, and languageCount must not exceed the array length.
       for (int i=0; i<languageCount; ++i)
           if (language.equalsIgnoreCase(languageCodes[i]))
               return i;

       // setLanguage treats any negative value as "not available".
       return -1;
   }


   /**
    * Counts the occurrences of the tag in the message, scanning from left to right.
    */
   private static int countReplacementTags(String message)
   {
      int count = 0;
      // Starting at -1 makes the first search begin at index 0, so a tag at the very start of the
      // message is counted.
      int pos = -1;
      
      // Each search resumes one character after the previous match, not after its end, so
      // overlapping occurrences are each counted. For example, with the tag "%s", the text "a %s b
      // %s" gives 2.
      while ((pos = message.indexOf(defaultFormat, pos+1)) >= 0)
             ++count;
         
      return count;
   }
}
