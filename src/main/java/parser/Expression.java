package parser;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A Boolean predictor function of a high-level model, built from node names, the constants 0 and
 * 1, negation (!), conjunction (&amp;) and disjunction (|). Variables are node indices, so a state
 * BitSet can be evaluated directly.
 */
public class Expression {

	// Kinds of parts; the order is also the binding strength that toString uses to decide where
	// parentheses are needed.
	private static final int OR = 0, AND = 1, NOT = 2, VAR = 3, CONST = 4;

	/**
	 * One of OR, AND, NOT, VAR, CONST.
	 */
	private final int kind;
	// the node index of a VAR, 0 or 1 for a CONST
	private final int value;
	/**
	 * Both are set for OR and AND, only left for NOT, and neither for VAR and CONST.
	 */
	private final Expression left, right;
	// the model's node names, so that toString writes text the model file format accepts
	private final List<String> names;

	private Expression(int kind, int value, Expression left, Expression right, List<String> names) {
		this.kind = kind;
		this.value = value;
		this.left = left;
		this.right = right;
		this.names = names;
	}

	/**
	 * @param state
	 *            bit i is the value of node i
	 * @return the value of the function in that state
	 */
	public boolean evaluate(BitSet state) {
		switch (kind) {
		case OR:
			return left.evaluate(state) || right.evaluate(state);
		case AND:
			return left.evaluate(state) && right.evaluate(state);
		case NOT:
			return !left.evaluate(state);
		case VAR:
			return state.get(value);
		default:
			// CONST: value 1 is true and 0 is false.
			return value == 1;
		}
	}

	/**
	 * @return the distinct node indices the function reads, ascending
	 */
	public List<Integer> getVariables() {
		TreeSet<Integer> vars = new TreeSet<Integer>();
		collect(vars);
		return new ArrayList<Integer>(vars);
	}

	/**
	 * Walks the whole tree, so a node read several times is added once by the set.
	 */
	private void collect(TreeSet<Integer> vars) {
		if (kind == VAR) {
			vars.add(value);
		}
		if (left != null) {
			left.collect(vars);
		}
		if (right != null) {
			right.collect(vars);
		}
	}

	/**
	 * @return the function with node names and as few parentheses as the precedence allows; it
	 *         parses again to the same function
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, OR);
		return sb.toString();
	}

	private void write(StringBuilder sb, int outer) {
		// A part binding more loosely than where it stands needs parentheses; a chain of the same
		// operator does not, as & and | are associative.
		boolean paren = kind < outer;
		if (paren) {
			sb.append('(');
		}
		switch (kind) {
		case OR:
		case AND:
			// Operands are written at this kind's own strength, so only looser parts get
			// parentheses.
			left.write(sb, kind);
			sb.append(kind == OR ? " | " : " & ");
			right.write(sb, kind);
			break;
		case NOT:
			sb.append('!');
			// At NOT strength only OR and AND are wrapped, giving !(a & b) but !!a and !x.
			left.write(sb, NOT);
			break;
		case VAR:
			sb.append(names.get(value));
			break;
		default:
			// The constant writes as 0 or 1, which parses back to the same constant.
			sb.append(value);
		}
		if (paren) {
			sb.append(')');
		}
	}

	/**
	 * Reads one function by recursive descent: or := and ('|' and)*, and := not ('&amp;' not)*,
	 * not := '!' not | atom, atom := '(' or ')' | 0 | 1 | name.
	 *
	 * @param text
	 *            the expression
	 * @param names
	 *            node names by index, kept for toString
	 * @param ids
	 *            node index by name
	 * @throws Error
	 *             naming the problem (unknown name, missing parenthesis, stray symbol)
	 */
	static Expression parse(String text, List<String> names, Map<String, Integer> ids) throws Error {
		Reader r = new Reader(text, names, ids);
		Expression e = r.or();
		// A complete expression followed by more text, e.g. "a b" or "a)", is rejected.
		if (r.peek() != null) {
			throw new Error("unexpected '" + r.peek() + "' in expression '" + text.trim() + "'");
		}
		return e;
	}

	/**
	 * A name is any run of characters other than white space and the symbols of the grammar.
	 */
	static boolean isNameChar(char c) {
		// ':' is excluded because a model file splits a function from its probability at the last
		// colon.
		return !Character.isWhitespace(c) && "!&|():".indexOf(c) < 0;
	}

	/** Token reader over one expression text. */
	private static class Reader {
		private final String text;
		private final List<String> names;
		private final Map<String, Integer> ids;
		private int pos;

		Reader(String text, List<String> names, Map<String, Integer> ids) {
			this.text = text;
			this.names = names;
			this.ids = ids;
		}

		// the next token without taking it; null at the end
		String peek() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			if (pos == text.length()) {
				return null;
			}
			int end = pos;
			while (end < text.length() && isNameChar(text.charAt(end))) {
				end++;
			}
			// A symbol is always a one-character token; a name runs to the next symbol or space.
			return end == pos ? text.substring(pos, pos + 1) : text.substring(pos, end);
		}

		String next() throws Error {
			String t = peek();
			if (t == null) {
				throw new Error("expression '" + text.trim() + "' ends too early");
			}
			// peek already skipped the white space, so pos lands just past the token.
			pos += t.length();
			return t;
		}

		Expression or() throws Error {
			Expression e = and();
			while ("|".equals(peek())) {
				next();
				// The loop nests to the left: a | b | c becomes (a | b) | c.
				e = new Expression(OR, 0, e, and(), names);
			}
			return e;
		}

		Expression and() throws Error {
			Expression e = not();
			while ("&".equals(peek())) {
				next();
				e = new Expression(AND, 0, e, not(), names);
			}
			return e;
		}

		Expression not() throws Error {
			if ("!".equals(peek())) {
				next();
				// Recursing here accepts any run of negations, such as !!a.
				return new Expression(NOT, 0, not(), null, names);
			}
			// next throws at the end of the text, so "a &" reports that it ends too early.
			String t = next();
			if (t.equals("(")) {
				Expression e = or();
				if (!")".equals(peek())) {
					throw new Error("missing ')' in expression '" + text.trim() + "'");
				}
				next();
				return e;
			}
			if (t.equals("0") || t.equals("1")) {
				return new Expression(CONST, t.equals("1") ? 1 : 0, null, null, names);
			}
			// A symbol where an operand must stand, e.g. "&" or ")".
			if (!isNameChar(t.charAt(0))) {
				throw new Error("unexpected '" + t + "' in expression '" + text.trim() + "'");
			}
			Integer id = ids.get(t);
			if (id == null) {
				// The caller adds the line and the node to this message.
				throw new Error("unknown node name '" + t + "'");
			}
			return new Expression(VAR, id, null, null, names);
		}
	}
}
