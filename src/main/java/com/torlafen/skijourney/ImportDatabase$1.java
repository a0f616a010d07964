package com.torlafen.skijourney;

import android.content.DialogInterface;

/**
 * Name:    ImportDatabase$1
 * Access:  (package-private)
 */
class ImportDatabase$1 implements DialogInterface.OnClickListener {
    /**
     * Method Name : onClick
     * Class : ImportDatabase$1
     * @param dialog : Type: DialogInterface
            The dialog interface
     * @param which : Type: int
            The button that was clicked
     * Access : public
     * Return : void
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Leaves for the ski area list without saving anything. dialog and which are ignored, so
        // any button given this listener acts the same.
        this.importDatabase.goBackToSkiAreas();
    }

    /**
     * Constructor for the ImportDatabase$1
     * @param outer the ImportDatabase that this listener belongs to
     */
    ImportDatabase$1(ImportDatabase outer) {
        this.importDatabase = outer;
    }
    final ImportDatabase importDatabase;
}
