package com.briridor.virtuososdk.database.impl.provider;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

/**
 * This class wraps any cursor so that it validates column access.  Only columns whose names are among
 * AssetCursor's column names may be read; typed getters throw for other columns, while getString and
 * isNull map them to null.
 * <p/>
 * This class extends AssetCursor such that we can reuse the class wrapping mechanism.  We re-implement and check column
 * access
 */
public class ColumnCheckingCursor extends AssetCursor {

    /**
     * One flag per projection position. A flag is true when that column's name is among
     * AssetCursor's column names.
     */
    protected final boolean[] allowedColumns ;

    public ColumnCheckingCursor(Cursor cursor, String[] projection) {
        super(cursor, projection);
        // The projection length, not the wrapped cursor's column count, bounds which indices may
        // be read.
        allowedColumns = new boolean[projection.length];

        List<String> columnList = Arrays.asList(AssetCursor.allColumnNames());

        for( int i = 0; i < allowedColumns.length; ++i) {
            allowedColumns[i] = columnList.contains(getColumnName(i));
        }
    }

    protected boolean isColumnAllowed( int columnIndex  ) {
        // Indices at or beyond the projection length are refused.
        return columnIndex >= 0 && columnIndex < allowedColumns.length && allowedColumns.length > 0 && allowedColumns[columnIndex];
    }

    @Override
    public byte[] getBlob(int idx) {
        // throw null raises a NullPointerException, as in every typed getter below.
        if (!isColumnAllowed(idx))
            throw null;
        else
        return super.getBlob(idx);
    }

    @Override
    public String getString(int idx) {
        if (!isColumnAllowed(idx))
            return null;
        // Allowed columns also read as null when the window check fails.
        if(!isFileInWindow(idx))
            return null;
        return super.getString(idx);
    }

    @Override
    public short getShort(int idx) {
        if (!isColumnAllowed(idx))
            throw null;
        return super.getShort(idx);
    }

    @Override
    public int getInt(int idx) {
        if (!isColumnAllowed(idx))
            throw null;
        return super.getInt(idx);
    }

    @Override
    public long getLong(int idx) {
        if (!isColumnAllowed(idx))
            throw null;
        return super.getLong(idx);
    }

    @Override
    public float getFloat(int idx) {
        if (!isColumnAllowed(idx))
            throw null;
        return super.getFloat(idx);
    }

    @Override
    public double getDouble(int idx) {
        if (!isColumnAllowed(idx))
            throw null;
        return super.getDouble(idx);
    }

    @Override
    public boolean isNull(int idx) {
        // Disallowed columns, or those failing the window check, report null rather than throwing.
        if (!isColumnAllowed(idx) || !isFileInWindow(idx) )
            return true;
        else
        return super.isNull(idx);
    }

}
