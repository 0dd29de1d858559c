/*
 * Shows an about screen with three buttons. One opens a dialog offering to email the developer,
 * one opens the app's store page for rating, and one opens a dialog listing two other apps, each
 * row opening that app's store page. Dialogs go through the managed showDialog/onCreateDialog
 * pair. The Activity calls onCreateDialog only the first time an id is shown and then reuses the
 * cached dialog.
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about); 
        findViewById(R.id.btn_help_developer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(Constants.DIALOG_HELP_DEVELOPER);
            }
        });
        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW on a market URI throws ActivityNotFoundException when no installed
                // app handles that scheme. The catch block absorbs it, so the click then does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URI_RATE)));
                } catch (Exception e) {
                }
            }
        });
        findViewById(R.id.btn_recomm_apps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(Constants.DIALOG_RECOMM_APPS);
            }
        });
    }
    
	@Override 
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
    	// Ids not handled here go to the base Activity, which returns null for ids it does not
    	// know.
    	switch(id)
    	{

    	case Constants.DIALOG_HELP_DEVELOPER:
    		dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.btn_help_developer)
            .setMessage(R.string.dialog_help_developer_msg)
            .setPositiveButton(R.string.dialog_help_developer_btn_email_us, 
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Builds a send intent with one recipient, a fixed subject and an empty body.
                    // It is wrapped in a chooser so the user picks the mail app on each send.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Help developer");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, "Send mail"));
                }
            })
            .create(); 
    		break;
    	case Constants.DIALOG_RECOMM_APPS:
    	{ 
    		
    		// Inflated with no parent because the view is handed to the dialog through setView
    		// rather than attached here. The two clickable rows are looked up in this inflated
    		// layout, not in the activity's own content view.
    		View layout = LayoutInflater.from(AboutActivity.this).inflate(R.layout.recomm_apps, null);
    		
    		View layoutAFM = layout.findViewById(R.id.ll_afm);
    		View layoutAC = layout.findViewById(R.id.ll_ac);
    		
    		layoutAFM.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					try
					{
		                Uri uri = Uri.parse(Constants.URI_AFM);
		                Intent it = new Intent(Intent.ACTION_VIEW, uri);
		                startActivity(it);
					}
					catch(Exception e)
					{
					}
				}
			});
    		
    		layoutAC.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					try
					{
		                Uri uri = Uri.parse(Constants.URI_AC);
		                Intent it = new Intent(Intent.ACTION_VIEW, uri);
		                startActivity(it);
					}
					catch(Exception e)
					{
					}					
				}});
    		
    		// The dialog has only the custom view and no buttons, so the rows are its only
    		// actions.
    		dialog = new AlertDialog.Builder(this).setView(layout).create();
    	}
    		break;
    		
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
}
