package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;

/**
 * The class XPathParser splits a W3C XPath statement into tokens. It only
 * reports parts that cannot be read as a token; the caller has to do further
 * analysis if required.
 */
class XPathParser
{

	public XPathParser()
	{
	}

	/**
	 * Splits an XPath statement into its tokens.
	 * 
	 * @param xPath
	 * @return TextRenderer[]
	 * @throws ParseException if a part of the statement is no known token
	 */
	public static TextRenderer[] tokenize(String xPath) throws ParseException
	{
		TextRenderer[] retVal;
		Log.log("Scanning XPath " + xPath, 50);

		LinkedList list1 = new LinkedList();
		TextRenderer tk1 = null;
		while (true)
		{
			// Whitespace left from the previous token is dropped here, so tokens may be separated
			// by any number of blanks, tabs or line breaks; a null result means nothing but
			// whitespace is left.
			String next = trim(xPath);
			if (null == next)
				break;
			// an operator may not follow another operator or "@", "::", "(", "[", ","
			boolean operatorExpected = null != tk1;
			// The first token has no predecessor, so it is no operator either.
			if (null != tk1)
			{
				if (tk1 instanceof OperatorToken)
					operatorExpected = false;
				else
					if (tk1 instanceof LiteralString)
					{
						String text1 = ((LiteralString) tk1).getText();
						if (text1.equals("@"))
							operatorExpected = false;
						else
							if (text1.equals("::"))
								operatorExpected = false;
							else
								if (text1.equals("(") || text1.equals(","))
									operatorExpected = false;
								else
									if (text1.equals("["))
										operatorExpected = false;
					}
			}
			tk1 = parseToken(next, 0, operatorExpected);
			// Any text no reader accepts stops the scan with an exception; the reported offset is
			// always 0.
			if (null == tk1)
				throw new ParseException(
					"XPath ExprToken could not be parsed \""
						+ next
						+ "\"",
					0);
			list1.add(tk1);
			// The rest of the statement starts right after the token just read.
			xPath = next.substring(tk1.getLength());
		}
		retVal = new TextRenderer[list1.size()];
		// The array keeps the tokens in the order they appear in the statement.
		retVal = (TextRenderer[]) list1.toArray(retVal);
		return retVal;
	}

	/**
	 * Removes leading and trailing blanks, tabs and line breaks.
	 * 
	 * @param src
	 * @return String, or null if nothing is left
	 */
	private static String trim(String src)
	{
		int i = 0;
		// An empty string yields null, which tokenize treats as the end of the statement.
		if (src.length() < 1)
			return null;
		int j = src.length() - 1;
		char c1;
		boolean flag;
		for (flag = true; flag;)
		{
			c1 = (char) ' ';
			if (src.charAt(i) == c1)
				i++;
			else
			{
				c1 = (char) '\t';
				if (src.charAt(i) == c1)
					i++;
				else
				{
					c1 = (char) '\r';
					if (src.charAt(i) == c1)
						i++;
					else
					{
						c1 = '\n';
						if (src.charAt(i) == c1)
							i++;
						else
							flag = false;
					}
				}
			}
			// A string of only whitespace also yields null; the check keeps charAt within bounds.
			if (i >= src.length())
				return null;
		}

		// No bounds check is needed here: the loop above stopped at a non-whitespace character at
		// i, so j never moves below i. Example: "  a b\n" gives i = 2, j = 4 and returns "a b".
		for (flag = true; flag;)
		{
			c1 = ' ';
			if (src.charAt(j) == c1)
				j--;
			else
			{
				c1 = '\t';
				if (src.charAt(j) == c1)
					j--;
				else
				{
					c1 = '\r';
					if (src.charAt(j) == c1)
						j--;
					else
					{
						c1 = '\n';
						if (src.charAt(j) == c1)
							j--;
						else
							flag = false;
					}
				}
			}
		}

		return src.substring(i, j + 1);
	}

	/**
	 * Reads the token at the given index.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @param nextTokenIsOperator If the flag is true, operator is searched
	 * @return TextRenderer, or null if no token matches
	 * @throws ParseException
	 */
	private static TextRenderer parseToken(
		String xPath,
		int beginIndex,
		boolean nextTokenIsOperator)
		throws ParseException
	{
		// The two-character tokens are tested before the switch, otherwise ".." would come back as
		// two "." tokens and ':' would match nothing.
		if (xPath.startsWith("::"))
			return new LiteralString("::");
		if (xPath.startsWith(".."))
			return new LiteralString("..");
		if (xPath.length() > beginIndex + 1 && xPath.charAt(beginIndex) == '.' && isDigit(xPath.charAt(beginIndex + 1)))
			return parseNumber(xPath, beginIndex); // ".5" is a number, not "." and "5"

		switch (xPath.charAt(beginIndex))
		{

				case '(' :
				case ')' :
				case '[' :
				case ']' :
				case '.' :
				case '@' :
				case ',' :
					return new LiteralString(
						new String(new char[] { xPath.charAt(beginIndex)}));
		}

		TextRenderer tk;

		// With the flag false only the symbol operators are tried, so a "*" after "@", "::", "(" or "["
		// falls through to parseNameTest and becomes a wildcard, while "//" or "-" there stay operators.
		if (nextTokenIsOperator || "/|+-=!<>".indexOf(xPath.charAt(beginIndex)) >= 0)
		{
			tk = parseOperator(xPath, beginIndex);
			if (null != tk)
				return tk;
		}

		// Axis, node type and function names are tried before the plain name test, since
		// parseNameTest would also accept "child" in "child::x" or "count" in "count(x)" and lose
		// their kind.
		tk = parseAxis(xPath, beginIndex);
		if (null != tk)
			return tk;

		tk = parseNameTest(xPath, beginIndex);
		if (null != tk)
			return tk;

		tk = parseLiteral(xPath, beginIndex);
		if (null != tk)
			return tk;

		tk = parseNumber(xPath, beginIndex);
		if (null != tk)
			return tk;

		tk = parseVariableReference(xPath, beginIndex);
		if (null != tk)
			return tk;

		return null;
	}

	/**
	 * Reads a name test: "*", "prefix:*" or a qualified name.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return NameTestToken
	 */
	private static NameTestToken parseNameTest(String xPath, int beginIndex)
	{
		// A bare "*" matches any name.
		if (xPath.charAt(beginIndex) == '*')
			return new NameTestToken();

		NCNameToken ncName = parseNCName(xPath, beginIndex);
		if (null != ncName)
		{
			int end = beginIndex + ncName.getLength();
			// Two more characters are needed for ":*". Example: "ns:*" has end = 2 and length 4,
			// so charAt(2) is ':' and charAt(3) is '*'. Any other shape falls through to
			// parseQName.
			if (xPath.length() > end + 1)
			{
				if (xPath.charAt(end) == ':')
					if (xPath.charAt(end + 1) == '*')
						return new NameTestToken(ncName);
			}
		}

		QNameToken qName = parseQName(xPath, beginIndex);
		if (null != qName)
			return new NameTestToken(qName);

		return null;
	}

	/**
	 * Reads a node type, a function name or an axis name.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return Expression
	 * @throws ParseException
	 */
	private static Expression parseAxis(String xPath, int beginIndex)
		throws ParseException
	{
		NCNameToken nameToken = parseNCName(xPath, beginIndex);
		if (null == nameToken)
			return null;
		beginIndex += nameToken.getLength();

		// Whitespace between the name and "(" or "::" is skipped, so "node ()" still counts as a
		// node type test.
		String functionCand = trim(xPath.substring(beginIndex));
		boolean isFunction = false;
		boolean isAxis = false;
		if (functionCand != null)
		{
			if (functionCand.startsWith("("))
				isFunction = true;
			else
				if (functionCand.startsWith("::"))
					isAxis = true;
		}

		String s = nameToken.getText();

		// Only these four names followed by "(" become node type tests; any other name followed by
		// "(" is taken as a function name below.
		if (isFunction)
			if (!s.equals("comment"))
				if (!s.equals("text"))
					if (!s.equals("processing-instruction"))
						if (!s.equals("node"))
							;
						else
							return new NodeTypeToken(s);
					else
						return new NodeTypeToken(s);
				else
					return new NodeTypeToken(s);
			else
				return new NodeTypeToken(s);

		if (isFunction)
		{
			FunctionName funcToken = new FunctionName();
			funcToken.addSubexpression(new LiteralString(s));
			return funcToken;
		}

		// A name with neither "(" nor "::" after it is left for parseNameTest.
		if (!isAxis)
			return null;

		// Only the thirteen axis names qualify; any other name before "::" returns null here and
		// is then read by parseNameTest as a plain name.
		if (s.equals("ancestor"))
			;
		else if (s.equals("ancestor-or-self"))
			;
		else if (s.equals("attribute"))
			;
		else if (s.equals("child"))
			;
		else if (s.equals("descendant"))
			;
		else if (s.equals("descendant-or-self"))
			;
		else if (s.equals("following"))
			;
		else if (s.equals("following-sibling"))
			;
		else if (s.equals("namespace"))
			;
		else if (s.equals("parent"))
			;
		else if (s.equals("preceding"))
			;
		else if (s.equals("preceding-sibling"))
			;
		else if (s.equals("self"))
			;
		else
			return null;
		return new XPathAxis(s);
	}

	/**
	 * Reads an operator.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return OperatorToken
	 */
	private static OperatorToken parseOperator(String xPath, int beginIndex)
	{
		return OperatorToken.parse(xPath, beginIndex);
	}

	/**
	 * Reads a literal in double or single quotes.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return LiteralToken
	 */
	private static LiteralToken parseLiteral(String xPath, int beginIndex)
	{
		int i = xPath.charAt(beginIndex);
		switch (i)
		{
				case '"' :
					// Both cases keep just the opening quote character (34 is '"', 39 is '\''), so
					// the search below looks for the same kind of quote.
					i = 34;
					break;

				case '\'' :
					i = 39;
					break;

				default :
					return null;
		}
		// The literal ends at the next quote of the same kind, with no escape, so the other kind
		// may appear inside: 'say "hi"' is one literal. An unterminated literal returns null, and
		// tokenize then throws. The token text keeps both quotes: 'ab' at index 0 gives
		// substring(0, 4).
		int j = xPath.indexOf(i, beginIndex + 1);
		if (j < 0)
			return null;
		else
			return new LiteralToken(xPath.substring(beginIndex, j + 1));
	}

	/**
	 * Reads a number with an optional decimal part.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return NumberToken
	 */
	private static NumberToken parseNumber(String xPath, int beginIndex)
	{
		StringBuffer digits = new StringBuffer();
		StringBuffer afterDigits = new StringBuffer();
		// A second dot ends the number: "1.2.3" reads "1.2" and leaves ".3" for the next round.
		boolean isAfterDot = false;
		do
		{
			// The body runs at least once, which holds because tokenize only passes index 0 of a
			// non-empty trimmed string.
			char c = xPath.charAt(beginIndex++);
			if (isDigit(c))
				(isAfterDot ? afterDigits : digits).append(c);
			else
				if (c == '.')
					if (isAfterDot)
						break;
					else
						isAfterDot = true;
				else
					break;
		}
		while (xPath.length() > beginIndex);
		// Without a single digit there is no number.
		if (digits.length() < 1 && afterDigits.length() < 1)
			return null;
		// A trailing dot still counts: "3." gives NumberToken("3", "") with an empty decimal part.
		if (isAfterDot)
			return new NumberToken(
				digits.toString(),
				afterDigits.toString());
		else
			return new NumberToken(digits.toString());
	}

	/**
	 * Checks for an ASCII digit.
	 * 
	 * @param c1
	 * @return boolean
	 */
	private static boolean isDigit(char c1)
	{
		// 48 and 57 are the codes of '0' and '9'; only ASCII digits form numbers, while isXmlDigit
		// is used for characters inside names.
		char zero = 48;
		char nine = 57;
		return (c1 >= zero) && (c1 <= nine);
	}

	/**
	 * Reads a variable reference: "$" followed by a qualified name.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return UnitExpression
	 */
	private static UnitExpression parseVariableReference(
		String xPath,
		int beginIndex)
	{
		char c1 = xPath.charAt(beginIndex);
		if (c1 != '$')
			return null;
		// At least one character must follow "$"; without this check parseQName would read past
		// the end of a lone "$".
		if (xPath.length() < beginIndex + 2)
			return null;
		QNameToken name = parseQName(xPath, beginIndex + 1);
		if (null == name)
			return null;
		// The token holds "$" and the qualified name as two parts.
		UnitExpression unit = new UnitExpression();
		unit.addSubexpression(new LiteralString("$"));
		unit.addSubexpression(name);
		return unit;
	}

	/**
	 * Reads a name without colon.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return NCNameToken
	 */
	private static NCNameToken parseNCName(String xPath, int beginIndex)
	{
		char c1;
		StringBuffer buffer = new StringBuffer();
		// A name must begin with a letter or '_'; digits, '.', '-' and ':' are only allowed after
		// the first character.
		c1 = xPath.charAt(beginIndex++);
		if (c1 != '_' && !isLetter(c1))
			return null;
		else
			buffer.append(c1);
		do
		{
			// The name ends at the end of the input as well as at the first character that is not
			// a name character.
			if (xPath.length() <= beginIndex)
				break;
			c1 = xPath.charAt(beginIndex);
			if (!isNameChar(c1))
				break;
			// isNameChar accepts ':', so this stop keeps a prefix apart from its local name;
			// "ns:a" reads only "ns".
			if (c1 == ':')
				break;
			buffer.append(c1);
			beginIndex++;
		}
		while (true);
		NCNameToken retVal = new NCNameToken();
		retVal.addSubexpression(new LiteralString(buffer.toString()));
		return retVal;
	}

	/**
	 * Reads a name with optional prefix.
	 * 
	 * @param xPath
	 * @param beginIndex
	 * @return QNameToken
	 */
	private static QNameToken parseQName(String xPath, int beginIndex)
	{
		NCNameToken prefix = parseNCName(xPath, beginIndex);
		if (null == prefix)
			return null;
		beginIndex += prefix.getLength();
		// A character must follow the ':', so "a:" yields just the prefix "a"; if that character
		// cannot start a name, as in "a:*", the result is also the one-part name "a".
		if (xPath.length() > beginIndex + 1)
			if (xPath.charAt(beginIndex) == ':')
			{
				NCNameToken name = parseNCName(xPath, beginIndex + 1);
				if (null != name)
					return new QNameToken(prefix, name);
			}
		return new QNameToken(prefix);
	}

	/**
	 * Checks for a character allowed inside a name.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isNameChar(char c)
	{
		return (isLetter(c) || isXmlDigit(c)) || c == '.' || c == '-' || c == '_' || c == ':' || isCombiningChar(c) || isExtender(c);
	}

	/**
	 * Checks for a letter: a base character or an ideograph.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isLetter(char c)
	{
		return isBaseChar(c) || isIdeographic(c);
	}

	/**
	 * Checks for a base character.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isBaseChar(char c)
	{
		return c >= 0x0041 && c <= 0x005A				// Latin upper case
		|| c >= 0x0061 && c <= 0x007A					// Latin lower case
		|| c >= 0x00C0 && c <= 0x00D6					// Latin-1 uppercase
		|| c >= 0x00D8 && c <= 0x00F6					// Latin-1 letters
		|| c >= 0x00F8 && c <= 0x00FF					// Latin-1 chars
		|| c >= 0x0100 && c <= 0x0131					// Latin extended A
		|| c >= 0x0134 && c <= 0x013E					// Latin extended A
		|| c >= 0x0141 && c <= 0x0148
		|| c >= 0x014A && c <= 0x017E
		|| c >= 0x0180 && c <= 0x01C3
		|| c >= 0x01CD && c <= 0x01F0
		|| c >= 0x01F4 && c <= 0x01F5
		|| c >= 0x01FA && c <= 0x0217
		|| c >= 0x0250 && c <= 0x02A8
		|| c >= 0x02BB && c <= 0x02C1
		|| c == 0x0386
		|| c >= 0x0388 && c <= 0x038A
		|| c == 0x038C
		|| c >= 0x038E && c <= 0x03A1
		|| c >= 0x03A3 && c <= 0x03CE
		|| c >= 0x03D0 && c <= 0x03D6
		|| c == 0x03DA || c == 0x03DC || c == 0x03DE || c == 0x03E0 || c >= 0x03E2 && c <= 0x03F3
		|| c >= 0x0401 && c <= 0x040C
		|| c >= 0x040E && c <= 0x044F
		|| c >= 0x0451 && c <= 0x045C
		|| c >= 0x045E && c <= 0x0481
		|| c >= 0x0490 && c <= 0x04C4 || c >= 0x04C7 && c <= 0x04C8 
		|| c >= 0x04CB && c <= 0x04CC 
		|| c >= 0x04D0 && c <= 0x04EB 
		|| c >= 0x04EE && c <= 0x04F5 
		|| c >= 0x04F8 && c <= 0x04F9 
		|| c >= 0x0531 && c <= 0x0556 
		|| c == 0x0559 || c >= 0x0561 && c <= 0x0586 || c >= 0x05D0 && c <= 0x05EA 
		|| c >= 0x05F0 && c <= 0x05F2 
		|| c >= 0x0621 && c <= 0x063A
		|| c >= 0x0641 && c <= 0x064A || c >= 0x0671 && c <= 0x06B7 || c >= 0x06BA && c <= 0x06BE 
		|| c >= 0x06C0 && c <= 0x06CE 
		|| c >= 0x06D0 && c <= 0x06D3 
		|| c == 0x06D5 || c >= 0x06E5 && c <= 0x06E6 || c >= 0x0905 && c <= 0x0939 || c == 0x093D 
		|| c >= 0x0958 && c <= 0x0961 
		|| c >= 0x0985 && c <= 0x098C || c >= 0x098F && c <= 0x0990 || c >= 0x0993 && c <= 0x09A8 
		|| c >= 0x09AA && c <= 0x09B0 
		|| c == 0x09B2 || c >= 0x09B6 && c <= 0x09B9 || c >= 0x09DC && c <= 0x09DD || c >= 0x09DF && c <= 0x09E1 
		|| c >= 0x09F0 && c <= 0x09F1 
		|| c >= 0x0A05 && c <= 0x0A0A || c >= 0x0A0F && c <= 0x0A10 || c >= 0x0A13 && c <= 0x0A28 
		|| c >= 0x0A2A && c <= 0x0A30 || c >= 0x0A32 && c <= 0x0A33 || c >= 0x0A35 && c <= 0x0A36 
		|| c >= 0x0A38 && c <= 0x0A39 || c >= 0x0A59 && c <= 0x0A5C || c == 0x0A5E || c >= 0x0A72 && c <= 0x0A74 
		|| c >= 0x0A85 && c <= 0x0A8B || c == 0x0A8D || c >= 0x0A8F && c <= 0x0A91 || c >= 0x0A93 && c <= 0x0AA8 
		|| c >= 0x0AAA && c <= 0x0AB0 || c >= 0x0AB2 && c <= 0x0AB3 || c >= 0x0AB5 && c <= 0x0AB9 || c >= 0x0ABD && c <= 0x0AE0 
		|| c >= 0x0B05 && c <= 0x0B0C || c >= 0x0B0F && c <= 0x0B10 || c >= 0x0B13 && c <= 0x0B28 
		|| c >= 0x0B2A && c <= 0x0B30 
		|| c >= 0x0B32 && c <= 0x0B33 || c >= 0x0B36 && c <= 0x0B39 
		|| c == 0x0B3D || c >= 0x0B5C && c <= 0x0B5D || c >= 0x0B5F && c <= 0x0B61 
		|| c >= 0x0B85 && c <= 0x0B8A || c >= 0x0B8E && c <= 0x0B90 || c >= 0x0B92 && c <= 0x0B95 || c >= 0x0B99 && c <= 0x0B9A
		|| c == 0x0B9C || c >= 0x0B9E && c <= 0x0B9F 
		|| c >= 0x0BA3 && c <= 0x0BA4 || c >= 0x0BA8 && c <= 0x0BAA 
		|| c >= 0x0BAE && c <= 0x0BB5 
		|| c >= 0x0BB7 && c <= 0x0BB9 
		|| c >= 0x0C05 && c <= 0x0C0C || c >= 0x0C0E && c <= 0x0C10 || c >= 0x0C12 && c <= 0x0C28 || c >= 0x0C2A && c <= 0x0C33
		|| c >= 0x0C35 && c <= 0x0C39 || c >= 0x0C60 && c <= 0x0C61 || c >= 0x0C85 && c <= 0x0C8C || c >= 0x0C8E && c <= 0x0C90
		|| c >= 0x0C92 && c <= 0x0CA8 || c >= 0x0CAA && c <= 0x0CB3 || c >= 0x0CB5 && c <= 0x0CB9 || c == 0x0CDE || c >= 0x0CE0 && c <= 0x0CE1 
		|| c >= 0x0D05 && c <= 0x0D0C 
		|| c >= 0x0D0E && c <= 0x0D10 
		|| c >= 0x0D12 && c <= 0x0D28 
		|| c >= 0x0D2A && c <= 0x0D39 
		|| c >= 0x0D60 && c <= 0x0D61 
		|| c >= 0x0E01 && c <= 0x0E2E || c == 0x0E30 
		|| c >= 0x0E32 && c <= 0x0E33 || c >= 0x0E40 && c <= 0x0E45 || c >= 0x0E81 && c <= 0x0E82 
		|| c == 0x0E84 
		|| c >= 0x0E87 && c <= 0x0E88 
		|| c >= 0x0E8A && c <= 0x0E8D 
		|| c >= 0x0E94 && c <= 0x0E97 || c >= 0x0E99 && c <= 0x0E9F || c >= 0x0EA1 && c <= 0x0EA3 
		|| c == 0x0EA5 
		|| c == 0x0EA7 
		|| c >= 0x0EAA && c <= 0x0EAB || c >= 0x0EAD && c <= 0x0EAE 
		|| c == 0x0EB0 
		|| c >= 0x0EB2 && c <= 0x0EB3 
		|| c == 0x0EBD 
		|| c >= 0x0EC0 && c <= 0x0EC4 
		|| c >= 0x0F40 && c <= 0x0F47 
		|| c >= 0x0F49 && c <= 0x0F69 
		|| c >= 0x10A0 && c <= 0x10C5 || c >= 0x10D0 && c <= 0x10F6 
		|| c == 0x1100 || c >= 0x1102 && c <= 0x1103 
		|| c >= 0x1105 && c <= 0x1107 
		|| c == 0x1109 
		|| c >= 0x110B && c <= 0x110C || c >= 0x110E && c <= 0x1112 
		|| c == 0x113C 
		|| c == 0x113E 
		|| c == 0x1140 
		|| c == 0x114C 
		|| c == 0x114E 
		|| c == 0x1150 
		|| c >= 0x1154 && c <= 0x1155 
		|| c == 0x1159 
		|| c >= 0x115F && c <= 0x1161 || c == 0x1163 
		|| c >= 0x1165 && c <= 0x1167 
		|| c >= 0x1169 && c <= 0x116D 
		|| c == 0x116E 
		|| c >= 0x1172 && c <= 0x1173 || c == 0x1175 
		|| c == 0x119E 
		|| c == 0x11A8 
		|| c == 0x11AB 
		|| c >= 0x11AE && c <= 0x11AF
		|| c >= 0x11B7 && c <= 0x11B8 
		|| c == 0x11BA 
		|| c >= 0x11BC && c <= 0x11C2 
		|| c == 0x11EB 
		|| c == 0x11F0 
		|| c == 0x11F9 
		|| c >= 0x1E00 && c <= 0x1E9B
		|| c >= 0x1EA0 && c <= 0x1EF9 
		|| c >= 0x1F00 && c <= 0x1F15 || c >= 0x1F18 && c <= 0x1F1D 
		|| c >= 0x1F20 && c <= 0x1F45 
		|| c >= 0x1F48 && c <= 0x1F4D || c >= 0x1F50 && c <= 0x1F57 || c >= 0x1F59 && c <= 0x1F5B 
		|| c == 0x1F5D 
		|| c >= 0x1F5F && c <= 0x1F7D 
		|| c >= 0x1F80 && c <= 0x1FB4 
		|| c >= 0x1FB6 && c <= 0x1FBC 
		|| c == 0x1FBE 
		|| c >= 0x1FC2 && c <= 0x1FC4 
		|| c >= 0x1FC6 && c <= 0x1FCC 
		|| c >= 0x1FD0 && c <= 0x1FD3 || c >= 0x1FD6 && c <= 0x1FDB 
		|| c >= 0x1FE0 && c <= 0x1FEC 
		|| c >= 0x1FF2 && c <= 0x1FF4 
		|| c >= 0x1FF6 && c <= 0x1FFC 
		|| c == 0x2126
		|| c >= 0x212A && c <= 0x212B 
		|| c == 0x212E
		|| c >= 0x2180 && c <= 0x2182 
		|| c >= 0x3041 && c <= 0x3094 
		|| c >= 0x30A1 && c <= 0x30FA 
		|| c >= 0x3105 && c <= 0x312C 
		|| c >= 0xAC00 && c <= 0xD7A3;
	}

	/**
	 * Checks for an ideograph.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isIdeographic(char c)
	{
		return c >= 0x4E00 && c <= 0x9FA5
		|| c == 0x3007
		|| c >= 0x3021 && c <= 0x3029;
	}

	/**
	 * Checks for a digit of any script.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isXmlDigit(char c)
	{
		return c >= 0x0030 && c <= 0x0039				// arabic numbers
		|| c >= 0x0660 && c <= 0x0669
		|| c >= 0x06F0 && c <= 0x06F9
		|| c >= 0x0966 && c <= 0x096F 
		|| c >= 0x09E6 && c <= 0x09EF 
		|| c >= 0x0A66 && c <= 0x0A6F 
		|| c >= 0x0AE6 && c <= 0x0AEF 
		|| c >= 0x0B66 && c <= 0x0B6F 
		|| c >= 0x0BE7 && c <= 0x0BEF 
		|| c >= 0x0C66 && c <= 0x0C6F 
		|| c >= 0x0CE6 && c <= 0x0CEF 
		|| c >= 0x0D66 && c <= 0x0D6F 
		|| c >= 0x0E50 && c <= 0x0E59 
		|| c >= 0x0ED0 && c <= 0x0ED9 
        || c >= 0x0F20 && c <= 0x0F29;
	}

	/**
	 * Checks for a combining character.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isCombiningChar(char c)
	{
		return c >= 0x0300 && c <= 0x0345
		|| c >= 0x0360 && c <= 0x0361
		|| c >= 0x0483 && c <= 0x0486 
		|| c >= 0x0591 && c <= 0x05A1 
		|| c >= 0x05A3 && c <= 0x05B9 
		|| c >= 0x05BB && c <= 0x05BD 
		|| c == 0x05BF 
		|| c >= 0x05C1 && c <= 0x05C2 
		|| c == 0x05C4 
		|| c >= 0x064B && c <= 0x0652 
		|| c == 0x0670 
		|| c >= 0x06D6 && c <= 0x06DC 
		|| c >= 0x06DD && c <= 0x06DF 
		|| c >= 0x06E0 && c <= 0x06E4 
		|| c >= 0x06E7 && c <= 0x06E8 
		|| c >= 0x06EA && c <= 0x06ED 
		|| c >= 0x0901 && c <= 0x0903 
		|| c == 0x093C 
		|| c >= 0x093E && c <= 0x094C 
		|| c == 0x094D 
		|| c >= 0x0951 && c <= 0x0954 
		|| c >= 0x0962 && c <= 0x0963 
		|| c >= 0x0981 && c <= 0x0983 
		|| c >= 0x09BC && c <= 0x09BE		// bengali
		|| c == 0x09BF						// bengali
		|| c >= 0x09C0 && c <= 0x09C4 		// bengali
		|| c >= 0x09C7 && c <= 0x09C8 		// diacritics
		|| c >= 0x09CB && c <= 0x09CD 		// diacritics
		|| c == 0x09D7 						// diacritics 
		|| c >= 0x09E2 && c <= 0x09E3 		// diacritics
		|| c == 0x0A02 						// gurmukhi
		|| c == 0x0A3C 						// gurmukhi
		|| c == 0x0A3E || c == 0x0A3F 		// gurmukhi
		|| c >= 0x0A40 && c <= 0x0A42 		// gurmukhi
		|| c >= 0x0A47 && c <= 0x0A48 		// gurmukhi	
		|| c >= 0x0A4B && c <= 0x0A4D 		// gurmukhi
		|| c >= 0x0A70 && c <= 0x0A71 		// gurmukhi
		|| c >= 0x0A81 && c <= 0x0A83 		// gujarati
		|| c == 0x0ABC 						// gujarati
		|| c >= 0x0ABE && c <= 0x0AC5 		// gujarati
		|| c >= 0x0AC7 && c <= 0x0AC9 		// gujarati
		|| c >= 0x0ACB && c <= 0x0ACD 		// gujarati
		|| c >= 0x0B01 && c <= 0x0B03 		// oriya
		|| c == 0x0B3C 						// oriya
		|| c >= 0x0B3E && c <= 0x0B43 		// oriya
		|| c >= 0x0B47 && c <= 0x0B48 		// oriya
		|| c >= 0x0B4B && c <= 0x0B4D 		// oriya
		|| c >= 0x0B56 && c <= 0x0B57 		// oriya
		|| c >= 0x0B82 && c <= 0x0B83 		// tamil
		|| c >= 0x0BBE && c <= 0x0BC2 		// tamil
		|| c >= 0x0BC6 && c <= 0x0BC8 		// tamil
		|| c >= 0x0BCA && c <= 0x0BCD 		// tamil
		|| c == 0x0BD7 						// tamil
		|| c >= 0x0C01 && c <= 0x0C03 		// telugu
		|| c >= 0x0C3E && c <= 0x0C44 		// telugu
		|| c >= 0x0C46 && c <= 0x0C48 		// telugu
		|| c >= 0x0C4A && c <= 0x0C4D 		// telugu
		|| c >= 0x0C55 && c <= 0x0C56 		// telugu
		|| c >= 0x0C82 && c <= 0x0C83 		// kannada
		|| c >= 0x0CBE && c <= 0x0CC4 		// kannada
		|| c >= 0x0CC6 && c <= 0x0CC8 		// kannada
		|| c >= 0x0CCA && c <= 0x0CCD 		// kannada
		|| c >= 0x0CD5 && c <= 0x0CD6 		// kannada
		|| c >= 0x0D02 && c <= 0x0D03		// malayalam
		|| c >= 0x0D3E && c <= 0x0D43 		// malayalam
		|| c >= 0x0D46 && c <= 0x0D48 		// malayalam
		|| c >= 0x0D4A && c <= 0x0D4D 		// malayalam
		|| c == 0x0D57 						// malayalam
		|| c == 0x0E31 						// thai
		|| c >= 0x0E34 && c <= 0x0E3A 		// thai
		|| c >= 0x0E47 && c <= 0x0E4E 		// thai
		|| c == 0x0EB1 						// lao
		|| c >= 0x0EB4 && c <= 0x0EB9 		// lao
		|| c >= 0x0EBB && c <= 0x0EBC 		// lao
		|| c >= 0x0EC8 && c <= 0x0ECD 		// lao
		|| c >= 0x0F18 && c <= 0x0F19 		// tibetan
		|| c == 0x0F35 						// tibetan
		|| c == 0x0F37 						// tibetan
		|| c == 0x0F39 						// tibetan
		|| c == 0x0F3E 						// tibetan
		|| c == 0x0F3F 						// tibetan
		|| c >= 0x0F71 && c <= 0x0F84 		// tibetan
		|| c >= 0x0F86 && c <= 0x0F8B 		// tibetan
		|| c >= 0x0F90 && c <= 0x0F95 		// tibetan
		|| c == 0x0F97 						// tibetan
		|| c >= 0x0F99 && c <= 0x0FAD 		// tibetan
		|| c >= 0x0FB1 && c <= 0x0FB7 		// tibetan
		|| c == 0x0FB9 						// tibetan
		|| c >= 0x20D0 && c <= 0x20DC 		// combining diacritics for symbols
		|| c == 0x20E1 						// combining diacritics for symbols
		|| c >= 0x302A && c <= 0x302F 
		|| c == 0x3099 
		|| c == 0x309A;
	}

	/**
	 * Checks for an extender character.
	 * 
	 * @param c
	 * @return boolean
	 */
	private static boolean isExtender(char c)
	{
		return c == 0x02D0
		|| c == 0x02D1                          	// modifier letters   
		|| c == 0x0387 
		|| c == 0x0640 
		|| c == 0x0E46                            	// thai
		|| c == 0x0EC6  || c == 0x3005
		|| c >= 0x3031 && c <= 0x3035             	// japanese
		|| c >= 0x309D && c <= 0x309E 
		|| c >= 0x30FC && c <= 0x30FE;
	}
	
}
