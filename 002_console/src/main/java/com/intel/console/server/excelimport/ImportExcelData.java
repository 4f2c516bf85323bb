/*
 * Holds where one import row lies, as its sheet index, its row index and its result index; the
 * constructor sets all three and nothing here changes them afterwards.
 */
package com.intel.console.server.excelimport;


public class ImportExcelData {

    private int resultIndex;
    private int rowIndex;
    private int sheetIndex;

    public ImportExcelData(int sheetIndex, int rowIndex, int resultIndex) {
        this.sheetIndex = sheetIndex;
        this.rowIndex = rowIndex;
        this.resultIndex = resultIndex;
    }

    public int getResultIndex() {
        return resultIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }
}
