/*
 * Shows a modal text-entry dialog as soon as it is constructed, with the given text preselected
 * and the soft keyboard forced open. OK passes the edited text to the listener, if one is set;
 * Cancel passes nothing. Either button hides the keyboard and closes the dialog.
 */
package com.dornevia.whitebox;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Dialog with a text view.
 */
public class TextInputDialog {

    /**
     * Dialog event listener.
     */
    public interface DialogResultListener{
        void onDialogResult(String newText);
    }

    /** Dialog event listener */
    private DialogResultListener listener;
    /**  Sets the dialog event listener. */
    public void setDialogResultListener(DialogResultListener listener){
        // Replaces any earlier listener. Setting it after construction is still in time, since
        // text is delivered only when OK is pressed.
        this.listener = listener;
    }

    /**  Calls the dialog event listener. */
    private  void onDialogResultListener(String newText){
        // With no listener set, the text entered on OK is dropped.
        if(listener != null)
            listener.onDialogResult(newText);
    }

    private EditText userInput;
    private final Context context;

    /**
     * Shows the dialog with the given text preselected.
     */
    public TextInputDialog(Context context, String currentText) {

        this.context = context;

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View promptsView = layoutInflaterAndroid.inflate(R.layout.dialog_text_input, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);

        userInput = (EditText) promptsView.findViewById(R.id.text);
        userInput.setText(currentText);
        // Selecting all means the first keystroke replaces the current text.
        userInput.selectAll();

        // Not cancelable, so back and outside taps do nothing and only the two buttons close the
        // dialog.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // The text is delivered before the keyboard is hidden and the dialog
                        // closed.
                        onDialogResultListener(userInput.getEditableText().toString());
                        // hide keyboard
                        ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(userInput.getWindowToken(),0);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // hide keyboard
                                ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(userInput.getWindowToken(),0);
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
        // The keyboard is shown with SHOW_FORCED, which stays up until explicitly hidden, so both
        // buttons hide it themselves.
        userInput.requestFocus();
        ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
