// Stand-in for the storage SDK's query parameters (com.heytap.storage.db.QueryParams), as SQLiteDatabase.query takes them.
package com.heytap.storage.db;

public class QueryParams {
    public final boolean distinct;
    public final String[] columns;
    public final String selection;
    public final String[] selectionArgs;
    public final String groupBy;
    public final String having;
    public final String orderBy;
    public final String limit;

    /** The mask tells which values were left at their defaults; the values given are already those. */
    public QueryParams(boolean distinct, String[] columns, String selection, String[] selectionArgs,
                       String groupBy, String having, String orderBy, String limit, int defaultsMask) {
        this.distinct = distinct;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
    }
}
