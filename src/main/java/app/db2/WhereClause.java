/*
 * Collects a SQL selection and its positional arguments, plus sort and grouping strings, in a
 * mutable builder whose setters return this for chaining. addWhere appends each condition with AND
 * and its arguments in the same order, which keeps placeholders and values aligned.
 * getSelectionArgs turns the list back into a String[], or null when there are no arguments.
 */
package app.db2;

import R.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder of SQLite syntax for query, local utils
 */
public class WhereClause {

	private String selection;

	private List selectionArgs;

	private String groupBy;

	private String orderBy;


	public WhereClause(String selection) {

		setSelection(selection);
	}


	public WhereClause(String selection, String... selectionArgs) {

		setSelectionWithArgs(selection, selectionArgs);
	}


	/**
	 * An ArrayList in list1 is extended in place. A list passed to addWhere as the first arguments
	 * is therefore itself changed by later addWhere calls, while other list types are copied into
	 * a new ArrayList.
	 */
	private List concatArgs(List list1, List list2) {

		if (list1 instanceof ArrayList) {
			list1.addAll(list2);
			return list1;
		}

		ArrayList out = new ArrayList();
		out.addAll(list1);
		out.addAll(list2);
		return out;
	}


	public static List toList(String... args) {

		if (args != null && args.length > 0) {

			ArrayList list = new ArrayList(args.length);
			Collections.addAll(list, args);
			return list;
		}

		// Returning null rather than an empty list lets addWhere and getSelectionArgs treat no
		// arguments and empty arguments the same way.
		return null;
	}


	public static String[] toArray(List args) {

		return (args == null || args.size() == 0) ?
				null : (String[]) args.toArray(new String[args.size()]);
	}


	public String getSelection() {

		return selection == null ? "" : selection;
	}


	public String[] getSelectionArgs() {

		return toArray(selectionArgs);
	}


	public WhereClause setSelection(String selection) {

		this.selection = selection;
		selectionArgs = null;
		return this;
	}


	public WhereClause setSelectionWithArgs(String selection, String... selectionArgs) {

		this.selection = selection;
		this.selectionArgs = toList(selectionArgs);
		return this;
	}


	/** Keeps the sort order for callers that pass getOrderBy() to a query. */
	public WhereClause orderBy(String orderBy) {

		this.orderBy = orderBy;
		return this;
	}


	public String getOrderBy() {

		return orderBy;
	}


	public WhereClause setGroupBy(String groupBy) {

		this.groupBy = groupBy;
		return this;
	}


	/**
	 * Appends a condition, joined with AND, and its arguments
	 *
	 * @return this clause
	 */
	public WhereClause addWhere(String condition, List _selectionArgs) {

		if (condition != null) {
			if (selection == null) {
				selection = "(" + condition + ")";

			} else {
				// Example: new WhereClause("a=?", "1").addWhereWithArgs("b=?", "2") gives the
				// selection "a=? AND (b=?)" with arguments ["1", "2"]. Each added condition is
				// wrapped in parentheses so an OR inside it cannot bind across the AND.
				selection += " AND (" + condition + ")";
			}
		}

		if (_selectionArgs != null && AppUtils.sizeOf(_selectionArgs) > 0) {
			if (this.selectionArgs == null) {
				this.selectionArgs = _selectionArgs;

			} else {
				this.selectionArgs = concatArgs(this.selectionArgs, _selectionArgs);
			}
		}

		return this;
	}


	/**
	 * Appends a condition, joined with AND, and its arguments
	 *
	 * @return this clause
	 */
	public WhereClause addWhereWithArgs(String condition, String... _selectionArgs) {

		return addWhere(condition, toList(_selectionArgs));
	}

}
