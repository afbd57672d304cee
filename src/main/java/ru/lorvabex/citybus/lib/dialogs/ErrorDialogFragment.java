/*
 * Shows an error alert. setMessage stores the text in the fragment arguments and onCreateDialog
 * reads it back, so a dialog the system recreates shows the same text.
 */
package ru.lorvabex.citybus.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.lorvabex.citybus.lib.R;

/**
 * Окно с сообщением об ошибке
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    /**
     * The system recreates the fragment through this public no-argument constructor, so any state
     * must live in the arguments and not in constructor parameters.
     */
    public ErrorDialogFragment() {
    }

    /**
     * Задать текст сообщения; вызывается до show(). Текст хранится в аргументах, так что окно,
     * пересозданное системой, показывает его снова.
     */
    public ErrorDialogFragment setMessage(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are null when setMessage was never called; the alert then shows only the title
        // and an OK button, and the button just closes it.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_error)
                .setMessage(args == null ? null : args.getString(ARG_MESSAGE))
                .setPositiveButton(R.string.text_ok, null)
                .create();
    }
}
