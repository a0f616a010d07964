package com.torlafen.skijourney;

import android.content.DialogInterface;

/**
 * Name:    ImportDatabase$2
 * Access:  (package-private)
 */
class ImportDatabase$2 implements DialogInterface.OnClickListener {
    /**
     * Method Name : onClick
     * Class : ImportDatabase$2
     * @param dialog : Type: DialogInterface
            The dialog interface
     * @param which : Type: int
            The button that was clicked
     * Access : public
     * Return : void
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Create a new SkiArea
        this.importDatabase.datasource.open();
        // The data source is opened only for this insert and closed right after. Navigation
        // happens only once the source is closed again.
        this.importDatabase.datasource.createSkiArea(this.area);
        this.importDatabase.datasource.close();
        // Go back to SkiArea list
        this.importDatabase.goBackToSkiAreas();
    }

    /**
     * Constructor for the ImportDatabase$2
     * @param outer the ImportDatabase that this listener belongs to
     * @param area the SkiArea to create
     */
    ImportDatabase$2(ImportDatabase outer, final SkiArea area) {
        this.importDatabase = outer;
        this.area = area;
    }
    final ImportDatabase importDatabase;
    final SkiArea area;
}
