/*
 * Turns an XPath string into an expression tree by recursive descent over a token array, and can
 * run that tree to find an element. There is one method per precedence level, from or down to
 * single steps and node tests. Each level parses the next tighter level first and then loops over
 * its own operators, so binary operators nest to the left, and every level wraps its result even
 * when no operator is present. An instance holds only the source, the tokens and a read position
 * shared by all parsing methods, and parse makes a new instance for each call.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Evaluates XPath 1.0 expressions on parsed XML documents. The parser reads
 * the tokens of {@link XPathParser#tokenize(String)} by recursive descent and
 * builds the expression tree: Argument (or), ConjunctionTerm (and),
 * StepChain (= !=), Step (&lt; &lt;= &gt; &gt;=), ChoiceTerm (+ -),
 * Term (* div mod), NegationExpression (unary -), UnionExpression (|),
 * PathOperand, FilterExpr, PrimaryExpr, FunctionCall, SequenceTerm (absolute
 * path), NodeStep (relative path), PredicatedPath and AbbreviatedStep (step)
 * and Predicate.
 */
final class XPathEvaluator
{
    private String xPath;
    private TextRenderer[] tokens;
    private int pos;

    private XPathEvaluator(String xPath) throws ParseException
    {
        this.xPath = xPath;
        // The whole expression is tokenized up front; the parsing methods then only move pos
        // through this array.
        this.tokens = XPathParser.tokenize(xPath);
    }

    /**
     * Evaluates the expression with the document root of the element as
     * context node and returns the first element selected, or null.
     * @throws ParseException if the expression is malformed, fails or selects no node set
     */
    static Element selectElement(Element root, String xPath) throws ParseException
    {
        DocumentRootContext document = root.getRoot();
        if (null == document)
            throw new ParseException("XPath " + xPath + " cannot be evaluated, because the element is not part of a parsed document.", 0);
        VariableContext variables = new VariableContext();
        variables.setNamespaceContext(document);
        // The context is the document root at position 1 of a set of size 1, with prefixes
        // resolved through the document.
        Value result = parse(xPath).evaluate(new ExpressionContext(document, 1, 1, null, variables));
        if (!(result instanceof NodeSet))
            throw new ParseException("XPath " + xPath + " does not select nodes, but a " + result.typeName() + ".", 0);
        NodeSet nodes = (NodeSet) result;
        // Nodes that are not elements, such as text or attributes, are skipped; an empty set or
        // one without elements gives null.
        for (int i = 0; i < nodes.size(); i++)
            if (nodes.get(i) instanceof Element)
                return (Element) nodes.get(i);
        return null;
    }

    /** Parses an XPath expression into its expression tree. */
    static Argument parse(String xPath) throws ParseException
    {
        // A fresh instance per call, because pos is mutable parsing state.
        XPathEvaluator parser = new XPathEvaluator(xPath);
        Argument expression = parser.orExpr();
        // Tokens left after a complete expression are an error; for example, "a)" parses "a" and
        // then fails at ")".
        if (parser.pos < parser.tokens.length)
            throw parser.error("unexpected token");
        return expression;
    }

    private ParseException error(String message)
    {
        // The message names the token where parsing stopped, or "the end" when all tokens were
        // used.
        String at = pos < tokens.length ? "\"" + tokens[pos] + "\"" : "the end";
        return new ParseException("XPath " + xPath + ": " + message + " at " + at + ".", 0);
    }

    private TextRenderer peek()
    {
        // Returns null past the end, so isOperator and isPunctuation simply answer false there.
        return pos < tokens.length ? tokens[pos] : null;
    }

    private boolean isOperator(int operator)
    {
        return peek() instanceof OperatorToken && ((OperatorToken) peek()).getOperator() == operator;
    }

    private boolean isPunctuation(String text)
    {
        return peek() instanceof LiteralString && ((LiteralString) peek()).getText().equals(text);
    }

    private void expect(String text) throws ParseException
    {
        if (!isPunctuation(text))
            throw error("\"" + text + "\" expected");
        pos++;
    }

    private Argument orExpr() throws ParseException
    {
        // Left-associative: "a or b or c" becomes Argument(Argument(Argument(a), b), c).
        Argument expression = new Argument(andExpr());
        while (isOperator(OperatorToken.OR)) {
            pos++;
            expression = new Argument(expression, andExpr());
        }
        return expression;
    }

    private ConjunctionTerm andExpr() throws ParseException
    {
        ConjunctionTerm expression = new ConjunctionTerm(equalityExpr());
        while (isOperator(OperatorToken.AND)) {
            pos++;
            expression = new ConjunctionTerm(expression, equalityExpr());
        }
        return expression;
    }

    private StepChain equalityExpr() throws ParseException
    {
        StepChain expression = new StepChain(relationalExpr());
        while (isOperator(OperatorToken.EQUAL) || isOperator(OperatorToken.NOT_EQUAL)) {
            // The flag tells "=" from "!=" for the node built below.
            boolean equal = isOperator(OperatorToken.EQUAL);
            pos++;
            expression = new StepChain(expression, relationalExpr(), equal);
        }
        return expression;
    }

    private Step relationalExpr() throws ParseException
    {
        Step expression = new Step(additiveExpr());
        while (isOperator(OperatorToken.LESS) || isOperator(OperatorToken.LESS_EQUAL)
                || isOperator(OperatorToken.GREATER) || isOperator(OperatorToken.GREATER_EQUAL)) {
            // Reads the operator and advances pos in one step before parsing the right operand.
            int operator = ((OperatorToken) tokens[pos++]).getOperator();
            expression = new Step(expression, additiveExpr(), operator);
        }
        return expression;
    }

    private ChoiceTerm additiveExpr() throws ParseException
    {
        ChoiceTerm expression = new ChoiceTerm(multiplicativeExpr());
        while (isOperator(OperatorToken.PLUS) || isOperator(OperatorToken.MINUS)) {
            boolean plus = isOperator(OperatorToken.PLUS);
            pos++;
            expression = new ChoiceTerm(expression, multiplicativeExpr(), plus);
        }
        return expression;
    }

    private Term multiplicativeExpr() throws ParseException
    {
        Term expression = new Term(unaryExpr());
        while (isOperator(OperatorToken.MULTIPLY) || isOperator(OperatorToken.DIV) || isOperator(OperatorToken.MOD)) {
            int operator = ((OperatorToken) tokens[pos++]).getOperator();
            expression = new Term(expression, unaryExpr(), operator);
        }
        return expression;
    }

    private NegationExpression unaryExpr() throws ParseException
    {
        // Unary minus recurses, so "--x" nests two NegationExpressions. Without a minus, the union
        // is still wrapped in a single-argument NegationExpression.
        if (isOperator(OperatorToken.MINUS)) {
            pos++;
            return new NegationExpression(unaryExpr());
        }
        UnionExpression expression = new UnionExpression(pathExpr());
        // "|" is handled below unary minus, so it binds tighter than negation.
        while (isOperator(OperatorToken.UNION)) {
            pos++;
            expression = new UnionExpression(expression, pathExpr());
        }
        return new NegationExpression(expression);
    }

    private PathOperand pathExpr() throws ParseException
    {
        TextRenderer token = peek();
        // Only a variable, literal, number, function name or "(" can start a filter expression.
        // Anything else, such as a name test, axis, slash, "." or "@", is parsed as a location
        // path.
        if (!(token instanceof UnitExpression || token instanceof LiteralToken || token instanceof NumberToken
                || token instanceof FunctionName || isPunctuation("(")))
            return new PathOperand(locationPath());
        FilterExpr filter = new FilterExpr(primaryExpr());
        // Predicates on a filter expression, as in "(//a)[1]", wrap it one at a time in order.
        while (isPunctuation("["))
            filter = new FilterExpr(filter, predicate());
        if (!isOperator(OperatorToken.SLASH) && !isOperator(OperatorToken.DOUBLE_SLASH))
            return new PathOperand(filter);
        boolean descendant = isOperator(OperatorToken.DOUBLE_SLASH);
        pos++;
        // A path may follow a filter, as in "id('x')/b"; the flag is true when the separator was
        // "//".
        return new PathOperand(filter, relativePath(null, false), descendant);
    }

    private PrimaryExpr primaryExpr() throws ParseException
    {
        TextRenderer token = peek();
        if (token instanceof UnitExpression || token instanceof LiteralToken || token instanceof NumberToken)
            pos++;
        if (token instanceof UnitExpression)
            return new PrimaryExpr((UnitExpression) token);
        if (token instanceof LiteralToken)
            return new PrimaryExpr((LiteralToken) token);
        if (token instanceof NumberToken)
            return new PrimaryExpr((NumberToken) token);
        if (token instanceof FunctionName) {
            pos++;
            // A function name must be followed directly by "(". Arguments are full expressions
            // separated by ","; "f()" yields an empty argument array.
            expect("(");
            ArrayList arguments = new ArrayList();
            if (!isPunctuation(")")) {
                arguments.add(orExpr());
                while (isPunctuation(",")) {
                    pos++;
                    arguments.add(orExpr());
                }
            }
            expect(")");
            return new PrimaryExpr(new FunctionCall((FunctionName) token, (Argument[]) arguments.toArray(new Argument[arguments.size()])));
        }
        // Any other token must open a parenthesized expression, otherwise this fails with "\"(\"
        // expected".
        expect("(");
        Argument expression = orExpr();
        expect(")");
        return new PrimaryExpr(expression);
    }

    private Predicate predicate() throws ParseException
    {
        expect("[");
        Argument expression = orExpr();
        expect("]");
        return new Predicate(expression);
    }

    /** A location path; "//" stands for /descendant-or-self::node()/. */
    private LocationStep locationPath() throws ParseException
    {
        if (isOperator(OperatorToken.DOUBLE_SLASH)) {
            pos++;
            // A leading "//" becomes a "." step joined to the following steps with the descendant
            // flag; the flag passed to SequenceTerm is true only in this form.
            NodeStep self = new NodeStep(new AbbreviatedStep(new LiteralString(".")));
            return new SequenceTerm(relativePath(self, true), true);
        }
        if (!isOperator(OperatorToken.SLASH))
            return relativePath(null, false);
        pos++;
        TextRenderer token = peek();
        // After "/", steps are read only if the next token can start one. A lone "/", as in "/" or
        // "/ | x", gives a SequenceTerm with no relative path.
        if (token instanceof XPathAxis || token instanceof NameTestToken || token instanceof NodeTypeToken
                || isPunctuation("@") || isPunctuation(".") || isPunctuation(".."))
            return new SequenceTerm(relativePath(null, false), false);
        return new SequenceTerm(null, false);
    }

    /** Reads steps separated by "/" or "//", after the given path and separator if any. */
    private NodeStep relativePath(NodeStep first, boolean descendant) throws ParseException
    {
        // When a first path is given, the next step is joined to it using the given separator
        // flag.
        NodeStep path = null == first ? new NodeStep(step()) : new NodeStep(first, step(), descendant);
        while (isOperator(OperatorToken.SLASH) || isOperator(OperatorToken.DOUBLE_SLASH)) {
            boolean twoSlashes = isOperator(OperatorToken.DOUBLE_SLASH);
            pos++;
            // Each further "/" or "//" nests the path to the left; twoSlashes marks "//".
            path = new NodeStep(path, step(), twoSlashes);
        }
        return path;
    }

    private PredicatedPath step() throws ParseException
    {
        // "." and ".." are whole steps on their own, taking no axis and no predicates.
        if (isPunctuation(".") || isPunctuation(".."))
            return new AbbreviatedStep((LiteralString) tokens[pos++]);
        XPathAxis axis;
        if (peek() instanceof XPathAxis) {
            axis = (XPathAxis) tokens[pos++];
            // An explicit axis name must be followed by "::".
            expect("::");
        } else if (isPunctuation("@")) {
            pos++;
            // "@" is short for the attribute axis; a step with no axis uses the child axis.
            axis = new XPathAxis("attribute");
        } else {
            axis = new XPathAxis("child");
        }
        StepExpression test = nodeTest();
        ArrayList predicates = new ArrayList();
        // Predicates are kept in source order.
        while (isPunctuation("["))
            predicates.add(predicate());
        return new PredicatedPath(new AxisStep(axis), test, (Predicate[]) predicates.toArray(new Predicate[predicates.size()]));
    }

    private StepExpression nodeTest() throws ParseException
    {
        TextRenderer token = peek();
        if (token instanceof NameTestToken) {
            pos++;
            return new NodeTest((NameTestToken) token);
        }
        // Apart from a name test, only a node type such as text() or node() is accepted here.
        // processing-instruction may carry one literal argument, which is read past.
        if (!(token instanceof NodeTypeToken))
            throw error("node test expected");
        pos++;
        String type = ((NodeTypeToken) token).getName();
        expect("(");
        if (type.equals("processing-instruction") && peek() instanceof LiteralToken)
            pos++;
        expect(")");
        return new NodeTest(new NodeType(type), null);
    }
}
