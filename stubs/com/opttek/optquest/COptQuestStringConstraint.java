/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

import java.util.Map;

/**
 * A constraint on the decision variables written as an equation, for example
 * {@code "x * y <= 12"}: two expressions over numbers and variable names with + - * / ^ and
 * parentheses, joined by one of {@code <= >= < > = ==}.
 */
public class COptQuestStringConstraint {
	private String equation;
	private Node parsed;

	/** Creates a constraint without equation. */
	public COptQuestStringConstraint() {
	}

	/** Sets the equation. */
	public void SetEquation(String equation) {
		this.equation = equation;
		this.parsed = null;
	}

	/** Reads the equation; throws if it cannot be read or names an unknown variable. */
	void parse(Map<String, COptQuestVariable> variables) throws COptQuestException {
		if (equation == null) {
			throw new COptQuestException(COptQuestException.INVALID_EQUATION, "Constraint without equation");
		}
		parsed = new Parser(equation, variables).relation();
	}

	/** Whether the values satisfy the equation (with a small tolerance for rounding). */
	boolean isSatisfied(Map<COptQuestVariable, Double> values) {
		return parsed.eval(values) != 0;
	}

	private interface Node {
		double eval(Map<COptQuestVariable, Double> values);
	}

	private static final class Parser {
		private final String text;
		private final Map<String, COptQuestVariable> variables;
		private int pos;

		Parser(String text, Map<String, COptQuestVariable> variables) {
			this.text = text;
			this.variables = variables;
		}

		Node relation() throws COptQuestException {
			final Node left = sum();
			skipSpaces();
			int start = pos;
			while (pos < text.length() && "<>=".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			final String op = text.substring(start, pos);
			final Node right = sum();
			skipSpaces();
			if (pos < text.length()) {
				throw error();
			}
			switch (op) {
			case "<=": return v -> diff(left, right, v) <= tolerance(right, v) ? 1 : 0;
			case "<": return v -> left.eval(v) < right.eval(v) ? 1 : 0;
			case ">=": return v -> -diff(left, right, v) <= tolerance(right, v) ? 1 : 0;
			case ">": return v -> left.eval(v) > right.eval(v) ? 1 : 0;
			case "=":
			case "==": return v -> Math.abs(diff(left, right, v)) <= tolerance(right, v) ? 1 : 0;
			default: throw error();
			}
		}

		private static double diff(Node left, Node right, Map<COptQuestVariable, Double> v) {
			return left.eval(v) - right.eval(v);
		}

		private static double tolerance(Node right, Map<COptQuestVariable, Double> v) {
			return 1e-9 * Math.max(1, Math.abs(right.eval(v)));
		}

		private Node sum() throws COptQuestException {
			Node node = product();
			for (;;) {
				final Node left = node;
				if (accept('+')) {
					final Node right = product();
					node = v -> left.eval(v) + right.eval(v);
				} else if (accept('-')) {
					final Node right = product();
					node = v -> left.eval(v) - right.eval(v);
				} else {
					return node;
				}
			}
		}

		private Node product() throws COptQuestException {
			Node node = unary();
			for (;;) {
				final Node left = node;
				if (accept('*')) {
					final Node right = unary();
					node = v -> left.eval(v) * right.eval(v);
				} else if (accept('/')) {
					final Node right = unary();
					node = v -> left.eval(v) / right.eval(v);
				} else {
					return node;
				}
			}
		}

		private Node unary() throws COptQuestException {
			if (accept('-')) {
				final Node operand = unary();
				return v -> -operand.eval(v);
			}
			accept('+');
			final Node base = primary();
			if (accept('^')) {
				final Node exponent = unary();
				return v -> Math.pow(base.eval(v), exponent.eval(v));
			}
			return base;
		}

		private Node primary() throws COptQuestException {
			if (accept('(')) {
				Node inner = sum();
				if (!accept(')')) {
					throw error();
				}
				return inner;
			}
			skipSpaces();
			int start = pos;
			if (pos < text.length() && Character.isJavaIdentifierStart(text.charAt(pos))) {
				while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
					pos++;
				}
				final String name = text.substring(start, pos);
				final COptQuestVariable variable = variables.get(name);
				if (variable == null) {
					throw new COptQuestException(COptQuestException.INVALID_EQUATION,
							"Unknown variable " + name + " in: " + text);
				}
				return v -> v.get(variable);
			}
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
					|| (pos > start && "eE".indexOf(text.charAt(pos)) >= 0)
					|| (pos > start && "+-".indexOf(text.charAt(pos)) >= 0 && "eE".indexOf(text.charAt(pos - 1)) >= 0))) {
				pos++;
			}
			try {
				final double number = Double.parseDouble(text.substring(start, pos));
				return v -> number;
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		private boolean accept(char c) {
			skipSpaces();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private COptQuestException error() {
			return new COptQuestException(COptQuestException.INVALID_EQUATION,
					"Cannot read the equation at position " + pos + ": " + text);
		}
	}
}
