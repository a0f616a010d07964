package com.torlafen.skijourney;

import android.content.DialogInterface;

/**
 * Name:    ImportDatabase$3
 * Access:  (package-private)
 */
class ImportDatabase$3 implements DialogInterface.OnClickListener {
    /**
     * Method Name : onClick
     * Class : ImportDatabase$3
     * @param dialog : Type: DialogInterface
            The dialog interface
     * @param which : Type: int
            The button that was clicked
     * Access : public
     * Return : void
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Returns to the history screen with nothing imported. The button pressed is ignored, so
        // every button given this listener does the same.
        this.importDatabase.goBackToHistory();
    }//onClick

    /**
     * Constructor for the ImportDatabase$3
     * @param outer the ImportDatabase that this listener belongs to
     */
    ImportDatabase$3(ImportDatabase outer) {
        this.importDatabase = outer;
    }//constructor
    final ImportDatabase importDatabase;
}//ImportDatabase$3
