package com.torlafen.skijourney;

import android.content.DialogInterface;
import android.net.Uri;

/**
 * Name:    ImportDatabase$4
 * Access:  (package-private)
 */
class ImportDatabase$4 implements DialogInterface.OnClickListener {
    /**
     * Method Name : onClick
     * Class : ImportDatabase$4
     * @param dialog : Type: DialogInterface
            The dialog interface
     * @param which : Type: int
            The button that was clicked
     * Access : public
     * Return : void
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The import runs on the calling thread before navigating. goBackToHistory is reached only
        // after importDatabase returns normally with the captured uri.
        this.importDatabase.importDatabase(this.uri);
        this.importDatabase.goBackToHistory();
    }//onClick

    /**
     * Constructor for the ImportDatabase$4
     * @param outer the ImportDatabase that this listener belongs to
     * @param uri the Uri of the database to import
     */
    ImportDatabase$4(ImportDatabase outer, final Uri uri) {
        this.importDatabase = outer;
        this.uri = uri;
    }//constructor
    final ImportDatabase importDatabase;
    final Uri uri;
}//ImportDatabase$4
