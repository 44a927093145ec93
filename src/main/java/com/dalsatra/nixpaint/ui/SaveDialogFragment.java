/*
 * Shows a dialog that asks for a customer, a room and a note, and reports the outcome to a
 * SaveDialogListener. onAttach stores the context and activity. onCreateDialog builds the alert
 * around the inflated layout and wires its fields. onStart then replaces the OK button's handler,
 * so the dialog stays open until both customer and room are filled in. Customer and room start
 * from the last values held in AppPreferences, and either can be picked from a popup list of known
 * names.
 */
package com.dalsatra.nixpaint.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

public class SaveDialogFragment extends androidx.fragment.app.DialogFragment {
    private View view;
    private Context context;
    private FragmentActivity activity;
    /**
     * Package-private so the listener can read the entered values from the fragment inside
     * onSaved; only customer and room are checked for emptiness, never the note.
     */
    EditText customerField;
    EditText roomField;
    EditText noteField;
    private ImageButton customerButton;
    private ImageButton roomButton;
    /**
     * Set through setListener, and it must be set before either dialog button is pressed, because
     * both buttons call it directly.
     */
    private SaveDialogListener listener;

    /** The system calls this only when creating the layout in a dialog. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Uses the activity captured in onAttach, which the fragment lifecycle runs before
        // onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        // Get the layout inflater.
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflate and set the layout for the dialog.
        // Pass null as the parent view because its going in the dialog layout.
        view = inflater.inflate(R.layout.dialog_save, null);
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    listener.onCancelled(SaveDialogFragment.this);
                });
        // Runs after inflation because initViews looks up all of its widgets in view.
        initViews();
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart() has just shown the dialog, so only now does getButton return the OK
        // button.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's own listener bypasses the alert's automatic dismiss, so a
            // failed check leaves the dialog open with a Snackbar. Customer is checked before
            // room, so only the first missing value is reported.
            positiveButton.setOnClickListener(v -> {
                if (customerField.getText().toString().isEmpty()) {
                    Snackbar.make(view, context.getString(R.string.save_empty_customer), 0).show();
                } else if (roomField.getText().toString().isEmpty()) {
                    Snackbar.make(view, context.getString(R.string.save_empty_room), 0).show();
                } else {
                    // onSaved runs before dismiss, so the listener can still read the three fields from
                    // this fragment.
                    listener.onSaved(SaveDialogFragment.this);
                    dismiss();
                }
            });
        }
    }

    private void initViews() {
        customerField = view.findViewById(R.id.customer_field);
        roomField = view.findViewById(R.id.room_field);
        noteField = view.findViewById(R.id.note_field);

        customerButton = view.findViewById(R.id.customer_button);
        roomButton = view.findViewById(R.id.room_button);

        // Clearing first and then appending prefills the field with the last customer saved in
        // preferences.
        customerField.setText("");
        customerField.append(AppPreferences.getLastCustomer(context));
        roomField.setText("");
        roomField.append(AppPreferences.getLastRoom(context));

        customerButton.setOnClickListener(v -> {
            // The database is queried on each press, so the list reflects the current saved names;
            // with no names, no popup is shown at all.
            ArrayList<String> customerNames = InteriorDatabaseHelper.getInstance(context).getCustomerNames();
            if (customerNames.isEmpty()) {
                return;
            }

            PopupMenu popupMenu = new PopupMenu(context, customerButton);
            Menu menu = popupMenu.getMenu();
            for (String name : customerNames) {
                menu.add(name);
            }

            // Picking an entry replaces the field's whole text with that menu item's title.
            popupMenu.setOnMenuItemClickListener(x -> {
                customerField.setText("");
                customerField.append(x.getTitle());
                return true;
            });
            popupMenu.show();

        });

        roomButton.setOnClickListener(v -> {
            // Built-in room names from the resource array are combined with the rooms already
            // saved for the customer typed in the field. Saved rooms are left out while that field
            // is empty.
            ArrayList<String> roomNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.rooms)));
            Collections.sort(roomNames);

            if (!customerField.getText().toString().isEmpty()) {
                ArrayList<String> customRooms = InteriorDatabaseHelper.getInstance(context).getRoomNames(customerField.getText().toString());
                roomNames.addAll(customRooms);
            }

            Collections.sort(roomNames);

            // The following three lines remove duplicate entries from the list
            LinkedHashSet<String> s = new LinkedHashSet<>(roomNames);
            roomNames.clear();
            roomNames.addAll(s);

            PopupMenu popupMenu = new PopupMenu(context, roomButton);
            Menu menu = popupMenu.getMenu();
            for (String name : roomNames) {
                menu.add(name);
            }

            popupMenu.setOnMenuItemClickListener(x -> {
                roomField.setText("");
                roomField.append(x.getTitle());
                return true;
            });
            popupMenu.show();
        });

    }

    void setListener(SaveDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks receive this fragment, so an implementation can cast it and read the three
     * fields.
     */
    public interface SaveDialogListener {
        void onSaved(androidx.fragment.app.DialogFragment dialog);
        void onCancelled(androidx.fragment.app.DialogFragment dialog);
    }

    /* Lifecycle callback */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for string lookups, preference reads and database access throughout the fragment.
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }
}
