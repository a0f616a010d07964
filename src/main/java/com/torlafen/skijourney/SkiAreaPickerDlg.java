/*
 * Shows a single-choice list of ski area names and reports the choice to the host activity through
 * SkiAreaPickerListener. newInstance stores the names and the flag in the fragment arguments, and
 * onCreateDialog reads them back to build the dialog. onAttach binds the host as listener before
 * any button can fire. The host reads SelectedArea after the positive callback to learn which
 * index was picked.
 */
package com.torlafen.skijourney;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class SkiAreaPickerDlg extends DialogFragment {

    public static String TAG = "SkiAreaPicker";
    /**
     * Stays -1 until a list is shown; after that it holds the index of the checked name.
     */
    public int SelectedArea = -1;
    Boolean createNewBtn = false;

    CharSequence[] names = null;

    public interface SkiAreaPickerListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * The arguments go in a Bundle so the fragment can rebuild its dialog after it is recreated.
     */
    static SkiAreaPickerDlg newInstance(CharSequence[] names, Boolean createNewBtn){
        SkiAreaPickerDlg d = new SkiAreaPickerDlg();

        Bundle args = new Bundle();
        args.putBoolean("createNewBtn", createNewBtn);
        args.putCharSequenceArray("names", names);

        d.setArguments(args);

        return d;
    }

    SkiAreaPickerListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        createNewBtn = getArguments().getBoolean("createNewBtn");
        names = getArguments().getCharSequenceArray("names");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With at least one name, the first is preselected and SelectedArea is set to 0, so OK
        // reports index 0 even if the user taps nothing.
        if(names.length >= 1) {
            builder.setTitle(getString(R.string.dlg_please_choose_skiarea));

            SelectedArea = 0;

            builder.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SelectedArea = i;
                }
            });
        }
        else {
            // With no names, the dialog only explains that there is no area; SelectedArea stays
            // -1, so OK closes the dialog without a callback.
            builder.setTitle(getString(R.string.dlg_oh_no));
            builder.setMessage(getString(R.string.dlg_noskiarea));
        }

        builder.setPositiveButton(getString(R.string.dlg_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (SelectedArea != -1)
                    mListener.onDialogPositiveClick(SkiAreaPickerDlg.this);
            }
        });

        // The negative button reads "create new" when createNewBtn is set and "cancel" otherwise,
        // and it is added only when there are names.
        String cancelBtn = "";
        if (createNewBtn) cancelBtn = getString(R.string.create_new);
        else cancelBtn = getString(R.string.dlg_cancel);

        if(names.length >= 1) {
            builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogNegativeClick(SkiAreaPickerDlg.this);
                }
            });
        }


        return builder.create();
    }

    /**
     * Throws ClassCastException if the host does not implement SkiAreaPickerListener, since both
     * buttons call mListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (SkiAreaPickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
