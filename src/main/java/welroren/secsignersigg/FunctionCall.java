/*
 * Evaluates a call to a core XPath function by dispatching on its name, checking the argument
 * count and then delegating to a private helper or to inline code. Arguments are evaluated only
 * after the count check passes. Errors in name, arity or argument type surface as a ParseException
 * with offset 0.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.StringTokenizer;

class FunctionCall extends Expression
{
	private FunctionName name;
	private Argument[] arguments;

	public FunctionCall (FunctionName name, Argument[] arguments)
	{
		this.name = name;
		this.arguments = arguments;
		addSubexpression(name);
		for (int i = 0; i < arguments.length; ++ i)
			addSubexpression(arguments[i]);
	}

	/**
	 * The cost is 3 for the call itself, plus each argument's cost, plus 1 for every separator
	 * between arguments. For example, two arguments costing 2 and 4 give 3 + 2 + 4 + 1 = 10, and
	 * no arguments give 3.
	 */
	public int cost()
	{
		int size = 3;
		for (int i = 0; i < arguments.length; ++ i) {
			size += arguments[i].cost();
			if (i > 0)
				++ size;
		}
		return size;
	}

	/**
	 * Names are compared with equals in order, so an unknown name falls through every branch to
	 * the final Unresolved function error.
	 */
	public Value evaluate (ExpressionContext ctx) throws ParseException
	{
		String funcName = name.getName();
		int argumentCount = arguments.length;
		if (funcName.equals("last")) {
			if (argumentCount != 0)
				throw new ParseException("The last() function takes 0 arguments, not " + argumentCount, 0);
			return evaluateLast(ctx);
		} else if (funcName.equals("position")) {
			if (argumentCount != 0)
				throw new ParseException("The position() function takes 0 arguments, not " + argumentCount, 0);
			return evaluatePosition(ctx);
		} else if (funcName.equals("count")) {
			if (argumentCount != 1)
				throw new ParseException("The count() function takes 1 argument, not " + argumentCount, 0);
			// count() accepts only a node-set argument; a number or string result is rejected
			// rather than converted.
			Value arg = arguments[0].evaluate(ctx);
			if (!(arg instanceof NodeSet))
				throw new ParseException("Cannot convert first argument of the count() function from " + arg.getClass().getName() + " to a node set.", 0);
			return evaluateCount((NodeSet) arg);
		} else if (funcName.equals("local-name")) {
			if (argumentCount > 1)
				throw new ParseException("The local-name() function takes 0 or 1 argument, not " + argumentCount, 0);
			// With an argument, the first node of that set is named; with none, null tells the
			// helper to use the context node.
			if (argumentCount > 0) {
				Value arg = arguments[0].evaluate(ctx);
				if (!(arg instanceof NodeSet))
					throw new ParseException("Cannot convert first argument of the local-name() function from " + arg.getClass().getName() + " to a node set.", 0);
				return evaluateLocalName(ctx, (NodeSet) arg);
			} else
				return evaluateLocalName(ctx, (NodeSet) null);
		} else if (funcName.equals("namespace-uri")) {
			if (argumentCount > 1)
				throw new ParseException("The namespace-uri function() takes 0 or 1 argument, not " + argumentCount, 0);
			if (argumentCount > 0) {
				Value arg = arguments[0].evaluate(ctx);
				if (!(arg instanceof NodeSet))
					throw new ParseException("Cannot convert first argument of the namespace-uri() function from " + arg.getClass().getName() + " to a node set.", 0);
				return evaluateNamespaceUri(ctx, (NodeSet) arg);
			} else
				return evaluateNamespaceUri(ctx, (NodeSet) null);
		} else if (funcName.equals("name")) {
			if (argumentCount > 1)
				throw new ParseException("The name() function takes 0 or 1 argument, not " + argumentCount, 0);
			if (argumentCount > 0) {
				Value arg = arguments[0].evaluate(ctx);
				if (!(arg instanceof NodeSet))
					throw new ParseException("Cannot convert first argument of the name() function from " + arg.getClass().getName() + " to a node set.", 0);
				return evaluateName(ctx, (NodeSet) arg);
			} else
				return evaluateName(ctx, (NodeSet) null);
		} else if (funcName.equals("string")) {
			if (argumentCount > 1)
				throw new ParseException("The string() function takes 0 or 1 argument, not " + argumentCount, 0);
			else if (argumentCount > 0)
				return arguments[0].evaluate(ctx).stringValue();
			else {
				// With no argument, the context node is wrapped in a one-node set so that the node
				// set's own string conversion supplies the result.
				NodeSet nodes = new NodeSet();
				nodes.add(ctx.contextNode());
				return nodes.stringValue();
			}
		} else if (funcName.equals("boolean")) {
			if (argumentCount != 1)
				throw new ParseException("The boolean() function takes 1 argument, not " + argumentCount, 0);
			// Conversion is left to the value's toBoolean, so every argument type is accepted.
			return arguments[0].evaluate(ctx).toBoolean();
		} else if (funcName.equals("not")) {
			if (argumentCount != 1)
				throw new ParseException("The not() function takes 1 argument, not " + argumentCount, 0);
			Value booleanValue = arguments[0].evaluate(ctx);
			return new BooleanValue( ! booleanValue.toBoolean().getValue());
		} else if (funcName.equals("true")) {
			if (argumentCount != 0)
				throw new ParseException("The true() function takes 0 arguments, not " + argumentCount, 0);
			return new BooleanValue(true);
		} else if (funcName.equals("false")) {
			if (argumentCount != 0)
				throw new ParseException("The false() function takes 0 arguments, not " + argumentCount, 0);
			return new BooleanValue(false);
		} else if (funcName.equals("number")) {
			if (argumentCount > 1)
				throw new ParseException("The number() function takes 0 or 1 argument, not " + argumentCount, 0);
			else if (argumentCount > 0)
				return arguments[0].evaluate(ctx).toNumber();
			else {
				NodeSet nodes = new NodeSet();
				nodes.add(ctx.contextNode());
				return nodes.toNumber();
			}
		} else if (funcName.equals("here")) {
			if (argumentCount != 0)
				throw new ParseException("The here() function takes 0 arguments, not " + argumentCount, 0);
			// Returns the current node held by the expression context, which FilterExpr passes
			// unchanged into its predicate contexts.
			return evaluateHere(ctx);

		} else if (funcName.equals("substring")) {
			if (arguments.length != 3)
				throw new ParseException("The substring() function takes 3 arguments, not " + argumentCount, 0);
			return evaluateSubstring(ctx);
		} else if (funcName.equals("starts-with")) {
			if (argumentCount != 2)
				throw new ParseException("The starts-with() function takes 2 arguments, not " + argumentCount, 0);
			// Both arguments are evaluated left to right and then compared as strings.
			return startsWith(arguments[0].evaluate(ctx), arguments[1].evaluate(ctx));
		} else if (funcName.equals("contains")) {
			if (argumentCount != 2)
				throw new ParseException("The contains() function takes 2 arguments, not " + argumentCount, 0);
			return contains2(arguments[0].evaluate(ctx), arguments[1].evaluate(ctx));
		} else if (funcName.equals("string-length")) {
			if (argumentCount != 1)
				throw new ParseException("The string-length() function takes 1 arguments, not " + argumentCount, 0);
			// The length counts UTF-16 chars of the argument's string value, so a character
			// outside the basic plane counts as 2.
			return new NumberValue(arguments[0].evaluate(ctx).stringValue().getValue().length());
		} else if (funcName.equals("normalize-space")) {
			Value arg;
			// Zero arguments pass null, which normalizeSpace rejects with a ParseException, so in
			// practice exactly one argument is required.
			if (argumentCount == 0)
				arg = null;
			else if (argumentCount == 1)
				arg = arguments[0].evaluate(ctx);
			else
				throw new ParseException("The normalize-space() function takes 0 or 1 argument, not " + argumentCount, 0);
			return normalizeSpace(arg);
		} else if (funcName.equals("id")) {
			throw new ParseException("id function not implemented", 0);
		} else if (funcName.equals("concat")) {
			throw new ParseException("concat function not implemented", 0);
		} else if (funcName.equals("substring-before")) {
			throw new ParseException("substring-before function not implemented", 0);
		} else if (funcName.equals("substring-after")) {
			throw new ParseException("substring-after function not implemented", 0);
		} else if (funcName.equals("translate")) {
			throw new ParseException("translate function not implemented", 0);
		} else if (funcName.equals("lang")) {
			throw new ParseException("lang function not implemented", 0);
		} else if (funcName.equals("sum")) {
			throw new ParseException("sum function not implemented", 0);
		} else if (funcName.equals("floor")) {
			throw new ParseException("floor function not implemented", 0);
		} else if (funcName.equals("ceiling")) {
			throw new ParseException("ceiling function not implemented", 0);
		} else if (funcName.equals("round")) {
			throw new ParseException("round function not implemented", 0);
		} else
			throw new ParseException("Unresolved function " + funcName, 0);
	}

	/**
	 * last() reports the context size, which is 1 inside FilterExpr predicates because each node
	 * gets a fresh context.
	 */
	private final NumberValue evaluateLast (ExpressionContext ctx)
	{
		return new NumberValue(ctx.size());
	}

	/**
	 * Reports the position held in the context; FilterExpr predicates always see 1.
	 */
	private final NumberValue evaluatePosition (ExpressionContext ctx)
	{
		return new NumberValue(ctx.position());
	}

	/**
	 * A null value or a null string yields false instead of an exception. Otherwise the result is
	 * whether the substring occurs anywhere, so an empty substring always matches.
	 */
	private final BooleanValue contains2 (Value substrate, Value substring)
	{
		if (null == substrate || null == substring)
			return new BooleanValue(false);
		String substrateStr = substrate.stringValue().toString();
		String substringStr = substring.stringValue().toString();
		if (null == substrateStr || null == substringStr)
			return new BooleanValue(false);
		return new BooleanValue(substrateStr.indexOf(substringStr) > -1);
	}

	/**
	 * Same null handling as contains2; an empty prefix always matches because String.startsWith
	 * returns true for it.
	 */
	private final BooleanValue startsWith (Value substrate, Value substring)
	{
		if (null == substrate || null == substring)
			return new BooleanValue(false);
		String substrateStr = substrate.stringValue().toString();
		String substringStr = substring.stringValue().toString();
		if (null == substrateStr || null == substringStr)
			return new BooleanValue(false);
		return new BooleanValue(substrateStr.startsWith(substringStr));
	}

	/**
	 * All three arguments are evaluated first. The second and third must already be NumberValue
	 * instances, since no conversion is attempted. The first is cast to a node set, and the
	 * toString of its first node supplies the text.
	 */
	private final StringValue evaluateSubstring (ExpressionContext ctx) throws ParseException
	{
		Value[] args = new Value[arguments.length];
		for (int i = 0; i < arguments.length; ++i)
			args[i] = arguments[i].evaluate(ctx);
		if (! (args[1] instanceof NumberValue) || ! (args[2] instanceof NumberValue))
			throw new ParseException("Cannot convert arguments of the substring() function from " + args[1].getClass().getName() + " or " + args[2].getClass().getName() + " to an xpath-number.", 0);
		NodeSet string = (NodeSet) args[0];
		if (null == string || string.isEmpty())
			return new StringValue("");
		Node node = string.get(0);
		if (null == node)
			return new StringValue("");
		String str = node.toString();
		// The int cast truncates toward zero. from is a 1-based start and to is passed as the
		// exclusive end index, so on "abcdef" from 2 and to 4 give "bcd".
		int from = (int) ((NumberValue) args[1]).getValue();
		int to = (int) ((NumberValue) args[2]).getValue();
		// Only a start of at least 1 combined with an end below the string's length reaches
		// substring; every other pair yields an empty string.
		if (from <= 0 || to >= str.length())
			return new StringValue("");
		return new StringValue(str.substring(from - 1, to));
	}

	/**
	 * Collapses whitespace runs into single spaces, trims the result and escapes &amp;, &lt;, &gt; and CR.
	 * @param arg The value to normalize; <code>null</code> is rejected.
	 */
	private final StringValue normalizeSpace (Value arg) throws ParseException
	{
		if (null == arg)
			throw new ParseException("normalized-space() was called without parameter", 0);
		String str = arg.stringValue().toString();
		// Unescaping happens before the whitespace split, and the loop below escapes the joined
		// text again.
		str = StringUtil.unescapeXmlBasic(str);
		StringBuffer b = new StringBuffer();
		// Space, tab, CR and LF all act as separators, and runs of them produce no empty tokens,
		// so "  a \t b  " becomes "a b" with no leading or trailing space.
		StringTokenizer tokens = new StringTokenizer(str, " \t\r\n");
		while (tokens.hasMoreTokens()) {
			b.append(tokens.nextToken());
			if (tokens.hasMoreTokens())
				b.append(' ');
		}
		str = b.toString();
		int length = str.length();
		int lastChar = ' ';
		StringBuffer escaped = new StringBuffer(length);
		for (int i = 0; i < length; ++i) {
			char c = str.charAt(i);
			if (c == '&')
				escaped.append("&amp;");
			else if (c == '<')
				escaped.append("&lt;");
			else if (c == '>')
				escaped.append("&gt;");
			else if (c == '\r')
				escaped.append("&#xD;");
			else
				escaped.append(c);
		}
		return new StringValue(escaped.toString());
	}

	private final NumberValue evaluateCount (NodeSet nodes)
	{
		return new NumberValue(nodes.size());
	}

	/**
	 * Shared by the next two helpers: a null set means no argument was given, so the context node
	 * is used. An empty set, or a node without a name, yields the empty string; otherwise the
	 * first node of the set is used.
	 */
	private final StringValue evaluateLocalName (ExpressionContext ctx, NodeSet nodes)
	{
		Node node = null;
		if (null == nodes)
			node = ctx.contextNode();
		else if (! nodes.isEmpty())
			node = nodes.get(0);
		if (null == node || ! (node instanceof NamedNode))
			return new StringValue("");
		return new StringValue(((NamedNode) node).getLocalName());
	}

	private final StringValue evaluateNamespaceUri (ExpressionContext ctx, NodeSet nodes)
	{
		Node node = null;
		if (null == nodes)
			node = ctx.contextNode();
		else if (! nodes.isEmpty())
			node = nodes.get(0);
		if (null == node || ! (node instanceof NamedNode))
			return new StringValue("");
		// The URI is resolved from the node's own prefix through the node's namespace lookup, so a
		// null prefix is passed straight to lookupNamespace.
		String prefix = ((NamedNode) node).getPrefix();
		return new StringValue(((NamedNode) node).lookupNamespace(prefix));
	}

	private final StringValue evaluateName (ExpressionContext ctx, NodeSet nodes)
	{
		Node node = null;
		if (null == nodes)
			node = ctx.contextNode();
		else if (! nodes.isEmpty())
			node = nodes.get(0);
		if (null == node || ! (node instanceof NamedNode))
			return new StringValue("");
		String prefix = ((NamedNode) node).getPrefix();
		String localName = ((NamedNode) node).getLocalName();
		// A non-null prefix is joined with a colon, so prefix "ds" and local name "Signature" give
		// "ds:Signature"; a null prefix leaves the local name alone.
		if (null != prefix)
			localName = prefix + ":" + localName;
		return new StringValue(localName);
	}

	private final NodeSet evaluateHere (ExpressionContext ctx) throws ParseException
	{
		// The current node is separate from the context node and survives predicate filtering; a
		// missing one raises a ParseException rather than returning an empty set.
		Node node = ctx.currentNode();
		if (null == node)
			throw new ParseException("No node for here() function was set.", 0);
		NodeSet nodeSet = new NodeSet();
		nodeSet.add(node);
		return nodeSet;
	}
}
