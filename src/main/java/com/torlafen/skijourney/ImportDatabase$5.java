package com.torlafen.skijourney;

import android.content.DialogInterface;

/**
 * Name:    ImportDatabase$5
 * Access:  (package-private)
 */
class ImportDatabase$5 implements DialogInterface.OnClickListener {
    /**
     * Method Name : onClick
     * Class : ImportDatabase$5
     * @param dialog : Type: DialogInterface
            The dialog interface
     * @param which : Type: int
            The button that was clicked
     * Access : public
     * Return : void
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Returns to history without importing. dialog and which are ignored, so this acts the
        // same for any button it is attached to.
        this.importDatabase.goBackToHistory();
    }

    /**
     * Constructor for the ImportDatabase$5
     * @param outer the ImportDatabase that this listener belongs to
     */
    ImportDatabase$5(ImportDatabase outer) {
        this.importDatabase = outer;
    }
    final ImportDatabase importDatabase;
}//ImportDatabase$5
