/*
 * Shows an alert dialog built from the title, message and button text passed as string extras in
 * the starting intent; each part is added only when its extra is present.
 */
package com.dormedex.digitallibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class DialogActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        String title = intent.getStringExtra("DIALOGACTIVITY_EXTRA_TITLE");
        String message = intent.getStringExtra("DIALOGACTIVITY_EXTRA_MESSAGE");

        String button = intent.getStringExtra("DIALOGACTIVITY_EXTRA_BUTTON");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        if (title != null)
        {
            dialog.setTitle(title);
        }
        
        if (message != null)
        {
            dialog.setMessage(message);
        }

        // Without a button extra the dialog gets no button, and nothing in this class finishes the
        // activity then.
        if (button != null)
        {
            dialog.setPositiveButton(button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInt, int which)
                {
                    // Dismisses the dialog before finishing, so the dialog and its activity close
                    // together.
                    dialogInt.dismiss();

                    finish();
                }
            });
        }

        dialog.create().show();
    }
}
