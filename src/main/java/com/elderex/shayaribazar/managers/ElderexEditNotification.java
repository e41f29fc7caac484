/*
 * Shows a single dialog for editing a piece of text passed in through the launching intent, then
 * saves it to the Realtime Database. The activity has no layout of its own: it inflates the dialog
 * layout, hides the category and sub-category views, and finishes whenever the dialog goes away.
 * Saving runs validate() first, which accepts only 40 to 250 characters. A valid save sets
 * "todayStatus" to "yes" and writes the text as "elderex" under release/home/readByWeb.
 */
package com.elderex.shayaribazar.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.marcinorlowski.fonty.Fonty;
import com.elderex.shayaribazar.R;

public class ElderexEditNotification extends Activity {

    /**
     * The dialog's text box; onCreate sets it and validate() reads it, so it holds the text that
     * gets saved.
     */
    private EditText elderexInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View dialoglayout = LayoutInflater.from(this).inflate(R.layout.dialog_add_elderex, null);
        Fonty.setFonts((ViewGroup) dialoglayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Cancelling, tapping outside, and the dismiss after a valid save all come through
                // here, so the empty activity never stays on screen after its dialog.
                finish();
            }
        });
        dialog.show();

        // The launching intent is expected to carry a "data" string extra.
        String data = getIntent().getStringExtra("data");

        elderexInput = (EditText) dialoglayout.findViewById(R.id.input_name_login);
        // The regex matches a backslash followed by "n", so the text a\nb written as four
        // characters is shown on two lines, a and b.
        elderexInput.setText(data.replaceAll("\\\\n", "\n"));
        Button saveButton = (Button) dialoglayout.findViewById(R.id.saveButton);
        // GONE frees the category row's space, while INVISIBLE keeps the sub-category row's space
        // in the layout.
        dialoglayout.findViewById(R.id.category).setVisibility(View.GONE);
        dialoglayout.findViewById(R.id.subCategory).setVisibility(View.INVISIBLE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    // Dismissing here fires the listener above, which finishes the activity; the
                    // two writes and the toast still run in this same click.
                    dialog.dismiss();
                    // The two values are sent as separate setValue calls on the same parent node,
                    // flag first and then text.
                    FirebaseDatabase.getInstance().getReference("release/home/readByWeb").child("todayStatus").setValue("yes");
                    FirebaseDatabase.getInstance().getReference("release/home/readByWeb").child("elderex").setValue(elderexInput.getText().toString());
                    Toast.makeText(getApplicationContext(), "Updated", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Both bounds are inclusive: 40 and 250 characters pass. For 30 characters the box shows the
     * "at least 40" error. For 260 characters it asks to remove the remaining 260 − 250 = 10
     * characters.
     */
    private boolean validate() {
        boolean valid = true;

        if (elderexInput.getText().toString().isEmpty()) {
            elderexInput.setError("Enter a valid elderex");
            valid = false;
        } else if (elderexInput.getText().toString().length() < 40) {
            elderexInput.setError("Enter a valid elderex (atleast 40 characters");
            valid = false;
        } else if (elderexInput.getText().toString().length() > 250) {
            elderexInput.setError("The length should not exceed 250 characters." +
                    " Please remove the remaining " + (elderexInput.getText().toString().length() - 250) + " characters");
            valid = false;
        } else {
            // Clearing the error lets an earlier message vanish once the text becomes valid.
            elderexInput.setError(null);
        }

        return valid;
    }

}
