/*
 * The two row kinds; a row uses its constant's ordinal as its integer view type.
 */
package sg.elrerio.mobile.table;

public enum RowType { HEADER_ROW, ITEM_ROW }
