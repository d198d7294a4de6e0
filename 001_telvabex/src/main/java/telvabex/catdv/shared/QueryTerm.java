/*
 * Represents one condition of a clip query, or an AND or OR node that joins two terms in a tree.
 * The range predicates sort the operator by the kind of value it takes, and isNull decides whether
 * a leaf term is usable. equals, hashCode and toString recurse through lhs and rhs.
 */
package telvabex.catdv.shared;

import java.io.Serializable;
import java.util.Objects;

/**
 * A condition of a clip query: attribute attributeID (or field fieldDefinitionID) compared by op
 * with params. Operators are grouped by the kind of value they take: 0-15 text, 16-31 dates,
 * 32-47 timecodes, 48-55 booleans, 56-63 numbers, 64-79 integers; 4097 (AND) and 4098 (OR) join
 * the terms lhs and rhs into an expression tree.
 */
public class QueryTerm implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These lie outside every operator range below, so isText, isTime, isNumeric and isInteger are
	 * false for nodes.
	 */
	public static final int OP_AND = 4097, OP_OR = 4098;

	/**
	 * The -1 defaults mark attribute, field and operator as unset, and isNull treats a negative
	 * attributeID or op as unusable.
	 */
	public int attributeID = -1;
	public int fieldDefinitionID = -1;
	public int op = -1;
	public String params;
	public boolean logicalOR;
	public boolean logicalNOT;
	public boolean ignoreCase;
	/** The client's own ID of the term, if any. */
	public String localID;
	public QueryTerm lhs;
	public QueryTerm rhs;

	/**
	 * Every field is left at its default, so isNull returns true.
	 */
	public QueryTerm() {
	}

	public QueryTerm(int attributeID, int op, String params, boolean logicalOR, boolean logicalNOT, boolean ignoreCase) {
		// A fieldDefinitionID of -1 means the term names no field definition.
		this(attributeID, -1, op, params, logicalOR, logicalNOT, ignoreCase);
	}

	public QueryTerm(int attributeID, int fieldDefinitionID, int op, String params, boolean logicalOR, boolean logicalNOT, boolean ignoreCase) {
		this.attributeID = attributeID;
		this.fieldDefinitionID = fieldDefinitionID;
		this.op = op;
		this.params = params;
		this.logicalOR = logicalOR;
		this.logicalNOT = logicalNOT;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * A node keeps attributeID -1 and null params, but isNull still returns false because nodes
	 * are checked first.
	 */
	public QueryTerm(QueryTerm lhs, int op, QueryTerm rhs) {
		this.lhs = lhs;
		this.op = op;
		this.rhs = rhs;
	}

	public boolean isInnerExpressionNode() {
		return op == OP_AND || op == OP_OR;
	}

	public boolean isText() {
		return op >= 0 && op < 16;
	}

	public boolean isTime() {
		return op >= 32 && op < 48;
	}

	public boolean isNumeric() {
		return op >= 56 && op < 64;
	}

	public boolean isInteger() {
		return op >= 64 && op < 80;
	}

	/** "Is blank" of text, date, timecode, number or integer values. */
	public boolean isBlankOp() {
		// One operator for each value kind: 4 text, 21 date, 36 timecode, 59 number, 66 integer.
		return op == 4 || op == 21 || op == 36 || op == 59 || op == 66;
	}

	/** True for a term that names no attribute or operator, or lacks the value its operator needs. */
	public boolean isNull() {
		if (isInnerExpressionNode()) return false;
		// Only the blank operators and operators 48 and 49 may have null params. With attributeID
		// 10 and null params, op 2 is null but op 4 is not.
		return attributeID < 0 || op < 0 || (params == null && !isBlankOp() && op != 48 && op != 49);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QueryTerm)) return false;
		QueryTerm t = (QueryTerm)obj;
		// Compares the whole subtree recursively; localID is not compared, so terms that differ
		// only in the client's ID are equal.
		return attributeID == t.attributeID && fieldDefinitionID == t.fieldDefinitionID && op == t.op && Objects.equals(params, t.params)
				&& logicalOR == t.logicalOR && logicalNOT == t.logicalNOT && ignoreCase == t.ignoreCase
				&& Objects.equals(lhs, t.lhs) && Objects.equals(rhs, t.rhs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(attributeID, fieldDefinitionID, op, params, logicalOR, logicalNOT, ignoreCase, lhs, rhs);
	}

	@Override
	public String toString() {
		if (isInnerExpressionNode()) {
			// On a node, NOT is added with no space, for example "NOT([1 op0 'a'] AND [2 op0
			// 'b'])".
			return (logicalNOT ? "NOT" : "") + "(" + lhs + (op == OP_AND ? " AND " : " OR ") + rhs + ")";
		}
		// fieldDefinitionID is shown only when it is positive, for example "[7/12 op2 'x' ic]".
		return (logicalOR ? "OR " : "") + (logicalNOT ? "NOT " : "") + "[" + attributeID + (fieldDefinitionID > 0 ? "/" + fieldDefinitionID : "")
				+ " op" + op + " '" + params + "'" + (ignoreCase ? " ic" : "") + "]";
	}
}
