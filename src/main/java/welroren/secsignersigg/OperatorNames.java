package welroren.secsignersigg;

import java.util.HashMap;

/**
 * The operators of PDF content streams. An operator of up to three bytes is packed into an int,
 * first byte highest: "ri" = ('r' << 8) + 'i' = 29289.
 */
class OperatorNames {

    private static final String OPERATORS = "' \" b B b* B* BDC BI BMC BT BX c cm CS cs d d0 d1 Do DP EI EMC ET EX"
            + " f F f* G g gs h i ID j J K k l m M MP n q Q re RG rg ri s S SC sc SCN scn sh T* Tc Td TD Tf Tj TJ"
            + " TL Tm Tr Ts Tw Tz v w W W* y";

    private static final HashMap names = new HashMap();

    static {
        // Operators are split on single spaces, so the quote operators ' and " stand alone.
        String[] ops = OPERATORS.split(" ");
        for (int i = 0; i < ops.length; i++) {
            int packed = 0;
            for (int j = 0; j < ops[i].length(); j++) {
                // Each character takes one byte, so "Tf" packs to 84 * 256 + 102 = 21606; three
                // characters fit in 24 bits, so no two operators collide.
                packed = (packed << 8) + ops[i].charAt(j);
            }
            names.put(Integer.valueOf(packed), ops[i]);
        }
    }

    /** @return the packed operator if it is a content stream operator, else -1 */
    public static int lookup(int packed) {
        // -1 never clashes with an operator, since packed values are never negative.
        return names.containsKey(Integer.valueOf(packed)) ? packed : -1;
    }

    /** @return the text of the packed operator, or null */
    public static String nameOf(int packed) {
        return (String) names.get(Integer.valueOf(packed));
    }
}
