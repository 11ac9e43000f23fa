/*
 * Launch screen that immediately starts GlobalMenu and closes itself.
 */
package com.melnevan.vxmobility;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melnevan.vxmobility.activity.GlobalMenu;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent menuIntent = new Intent(SplashActivity.this, GlobalMenu.class);
        startActivity(menuIntent);
        // Finishing removes the splash from the back stack, so Back from the menu does not return
        // here.
        finish();
    }
}
