/*
 * Members moved unchanged out of flags/RecordDatabase.java: the constructor taking a2.b,
 * readModule and readCodeword, a copy of zxing's package-private datamatrix BitMatrixParser.
 * They need Version's private VERSIONS table (e2.b.h) and the matrices that constructor builds,
 * so this file stays out of the build (see the README).
 */
package flags;

public final class RecordDatabaseResidue {

    public Object meterStore;
    public Object store;
    public final Object target;

    /**
     * Accepts only an even row count from 8 to 144 and an even column count. It then needs an
     * entry in e2.b.h whose b and c equal those counts exactly. Any other input throws the
     * exception from l1.e_2.a().
     */
    public RecordDatabaseResidue(a2.b matrix) throws l1.e_2 {
        int rows = matrix.b;
        if (rows >= 8 && rows <= 144 && (rows & 1) == 0) {
            e2.b[] versions = e2.b.h;
            if ((rows & 1) == 0) {
                int columns = matrix.a;
                if ((columns & 1) == 0) {
                    e2.b[] candidates = e2.b.h;
                    // The first entry that matches both dimensions wins, and later entries are not
                    // examined.
                    for (e2.b version : candidates) {
                        int versionRows = version.b;
                        if (versionRows == rows) {
                            int versionColumns = version.c;
                            if (versionColumns == columns) {
                                this.target = version;
                                if (rows != versionRows) {
                                    throw new IllegalArgumentException("Dimension of bitMarix must match the version size");
                                }
                                int regionRows = ((e2.b)this.target).d;
                                // Integer division gives the region count per axis. For example,
                                // rows 36 with d 16 gives 2 regions, each taking d plus two rows
                                // of the source.
                                int regionsY = versionRows / regionRows;
                                int regionColumns = ((e2.b)this.target).e;
                                int regionsX = versionColumns / regionColumns;
                                // Copies the data regions without their alignment patterns
                                a2.b mapping = new a2.b(regionsX * regionColumns, regionsY * regionRows);
                                for (int y = 0; y < regionsY; ++y) {
                                    int rowOffset = y * regionRows;
                                    for (int x = 0; x < regionsX; ++x) {
                                        int columnOffset = x * regionColumns;
                                        int i = 0;
                                        while (i < regionRows) {
                                            // Each source region is regionRows + 2 rows tall and
                                            // its first row is skipped. With regionRows 16, y 1
                                            // and i 0, row 1 + 18 = 19 is read and row 16 is
                                            // written.
                                            int readRow = (i + 1) + (regionRows + 2) * y;
                                            int writeRow = rowOffset + i;
                                            int j;
                                            for (j = 0; j < regionColumns; ++j) {
                                                // Columns use the same stride of regionColumns + 2
                                                // with a one-cell offset. mapping.g runs only where
                                                // matrix.c is true at the source cell, so other
                                                // destination cells keep what the new a2.b starts
                                                // with.
                                                if (matrix.c((j + 1) + (x * (regionColumns + 2)), readRow)) {
                                                    mapping.g(columnOffset + j, writeRow);
                                                }
                                            }
                                            ++i;
                                        }
                                    }
                                }
                                this.store = mapping;
                                // This second a2.b has the same width and height, and readModule
                                // passes every visited position to it through g.
                                this.meterStore = new a2.b(mapping.a, mapping.b);
                                return;
                            }
                        }
                    }
                    // Reached when no entry in e2.b.h matches both dimensions.
                    throw l1.e_2.a();
                }
            }
            throw l1.e_2.a();
        }
        throw l1.e_2.a();
    }

    /**
     * Wraps a row or column that falls before the first one onto the opposite edge, with a shift.
     * It then gives the final position to meterStore.g and returns store.c at that position, so it
     * needs the matrix constructor's fields.
     */
    public final boolean readModule(int row, int column, int numRows, int numColumns) {
        int adjustedColumn;
        if (row < 0) {
            int wrappedRow = row + numRows;
            // Addition binds tighter than &, so this is 4 - ((numRows + 4) & 7). With numRows 10,
            // row -1 and column 3, the result is row 9 and column 4 - 6 + 3 = 1.
            adjustedColumn = 4 - (numRows + 4 & 7) + column;
            row = wrappedRow;
        } else {
            adjustedColumn = column;
        }
        if (adjustedColumn < 0) {
            int wrappedColumn = adjustedColumn + numColumns;
            // A negative column wraps by numColumns and moves the row by the same formula; with
            // numColumns 10 and column -2, the column becomes 8 and the row drops by 2.
            int rowShift = 4 - (numColumns + 4 & 7);
            column = wrappedColumn;
            row = row + rowShift;
        } else {
            column = adjustedColumn;
        }
        ((a2.b)this.meterStore).g(column, row);
        // The g call on meterStore has already run for this position, whatever this read returns.
        return ((a2.b)this.store).c(column, row);
    }

    /**
     * Packs eight readModule results into an int from 0 to 255, the first in bit 7 and the last in
     * bit 0. They read columns column-2 and column-1 of row-2, then columns column-2 to column of
     * row-1 and of row. For example, only the first and last being true gives 128 + 1 = 129.
     */
    public final int readCodeword(int row, int column, int numRows, int numColumns) {
        // Each step shifts the bits read so far left by one before the next result is ORed into
        // bit 0.
        int value = (readModule(row - 2, column - 2, numRows, numColumns) ? 1 : 0) << 1;
        value = (readModule(row - 2, column - 1, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row - 1, column - 2, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row - 1, column - 1, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row - 1, column, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row, column - 2, numRows, numColumns) ? value | 1 : value) << 1;
        value = (readModule(row, column - 1, numRows, numColumns) ? value | 1 : value) << 1;
        return readModule(row, column, numRows, numColumns) ? value | 1 : value;
    }

}
