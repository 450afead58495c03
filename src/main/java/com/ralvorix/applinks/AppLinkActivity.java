package com.ralvorix.applinks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();

        Logger.d("Unity","DATA " + data.toString());

        Intent newIntent = new Intent("com.ralvorix.action.Main"); //Action name from manifest file

        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK // Start in a new task
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP // Check existed activity in stack
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear other running task
        newIntent.putExtra("url",data.toString());
        startActivity(newIntent);
        finish();
    }
}
