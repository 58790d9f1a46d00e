package com.lanvivia.glbase.gldb;

/** <p>This interface is implemented by enumerations that represent table columns. It's used so that such enumerations
 * can be passed to the {@link GLTable#addColumnsFromMetaDataAndCreate(boolean, IGLColumnWithMetaData)} method.</p>
 */
@SuppressWarnings("nls")
public interface IGLColumnWithMetaData extends IGLColumn {
    /**
     * Used as the column source for GLTable.create when no columns were added through addColumns.
     */
    GLColumnMetaData getColumnMetaData();
    int getPrimaryKeySeq();
}
