package com.dalsatra.nixpaint.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dalsatra.nixpaint.R;

/**
 * Shows a dialog allowing for naming or renaming a customer or room.
 */

public class RenameDialogFragment extends DialogFragment
{
    /**
     * Prefills the field on every resume.
     */
    String name = "";
    EditText nameField;
    private RenameDialogListener listener;
    private TextView nameHeading;
    private View dialogView;
    private Context context;
    /**
     * Defaults to the customer heading unless setCustomer(false) is called.
     */
    private Boolean isCustomer = true;
    private FragmentActivity activity;

    /**
     * Interface that must be implemented by the hosting class.
     */
    public interface RenameDialogListener
    {
        void onSave(DialogFragment dialog, Boolean isCustomer);
        void onCancel(DialogFragment dialog);
    }

    /**
     * Get references to views.
     */
    private void bindViews()
    {
        nameField = dialogView.findViewById(R.id.name_field);
        nameHeading = dialogView.findViewById(R.id.name_heading);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (isCustomer)
        {
            nameHeading.setText(context.getString(R.string.title_customer_name));
        }
        else
        {
            nameHeading.setText(context.getString(R.string.title_room));
        }
        // Clearing and then appending leaves the cursor at the end of the prefilled name.
        nameField.setText("");
        nameField.append(name);
    }

    /**
     * Override onStart() to customize button click behavior.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Replaces the positive button's listener, because the builder's handler would dismiss the
        // dialog on every click.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
        {
            // This is necessary to override default behavior, so we can prevent user
            // from dismissing dialog without entering a name.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view ->
            {
                // Check for empty name
                if (nameField.getText().toString().isEmpty())
                {
                    Snackbar.make(dialogView, context.getString(R.string.save_empty_name), Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    // Dismiss dialog only if name is entered
                    listener.onSave(this, isCustomer);
                    dismiss();
                }
            });
        }
    }

    /**
     * Build dialog window and save reference to custom layout.
     * @param savedInstanceState Bundle object containing saved instance state
     * @return Dialog object to be shown
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        // Set the dialog view layout from custom xml
        LayoutInflater inflater = activity.getLayoutInflater();
        // There is no parent yet, so the layout is inflated without a root.
        dialogView = inflater.inflate(R.layout.dialog_rename, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, id) ->
                {
                    // Do nothing.  Override of button behavior happens in onStart()
                })
                .setNegativeButton(R.string.cancel, (dialog, id) ->
                {
                    // Cancelled
                    listener.onCancel(this);
                });
        // Initialize references to views
        bindViews();
        return builder.create();
    }

    void setCustomer(Boolean isCustomer)
    {
        this.isCustomer = isCustomer;
    }

    /**
     * Must be set before the dialog is shown. Both buttons call the listener without a null check.
     */
    void setListener(RenameDialogListener listener)
    {
        this.listener = listener;
    }

    void setName(String name){
        this.name = name;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        try
        {
            activity = getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }
}
