// Stand-in for the printer maker's port library, which can't be had here: a printer's status.
package com.starmicronics.stario;

/**
 * This stub carries fewer status fields than the library's class.
 */
public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    public boolean compulsionSwitch;
    public int rawLength;
}
