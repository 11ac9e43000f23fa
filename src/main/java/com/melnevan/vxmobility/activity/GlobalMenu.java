/*
 * Hosts a FragmentNavigationGlobalMenu in the global container and passes it the push-notification
 * extras from the launching intent, but only when they match one of two accepted shapes. It then
 * stores the theme color, the debug flag and the VPN and cloud settings from resources in the
 * ServeurInfo singleton. Last, it requests the audio-settings and external-storage permissions
 * that are not yet granted.
 */
package com.melnevan.vxmobility.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melnevan.vxmobility.BuildConfig;
import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.fragments.FragmentNavigationGlobalMenu;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;

public class GlobalMenu extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_global_menu);
        Intent localIntent = getIntent();
        // Missing int extras default to -1, which the check below treats as absent; missing string
        // extras come back null.
        int notif = localIntent.getIntExtra("vxnotif", -1);
        String key = localIntent.getStringExtra("vxkey");
        String servname = localIntent.getStringExtra("vxserv");
        String login = localIntent.getStringExtra("vxlogin");
        int alarmid = localIntent.getIntExtra("vxalarmid", -1);
        String alarmtime = localIntent.getStringExtra("vxalarmtime");
        String alarmcamera = localIntent.getStringExtra("vxalarmcamera");
        String alarm_name = localIntent.getStringExtra("vxalarmname");
        String isvxhub = localIntent.getStringExtra("isvxhub");

        FragmentNavigationGlobalMenu fragmentNav = new FragmentNavigationGlobalMenu();
        Bundle localBundle = new Bundle();
        // Extras are forwarded in two cases. The first is a full alarm: notif 2 with a non-empty
        // key and alarmid 5 passes, while notif 1 or alarmid -1 fails. The second is a key and a
        // login that are both present but empty, with a non-null server name.
        if (((notif > 1) && (key != null && !key.isEmpty()) && (alarmid > -1))
                || ((key != null && key.isEmpty()) && (login != null && login.isEmpty()) && (servname != null))) {
            Logger.e(false, "GlobalMenu", "onCreate - PUSH NOTIFICATION RAISED");
            // Later getIntent() reads in this activity see -1, which fails the notif > 1 test.
            localIntent.putExtra("vxnotif", -1);
            // Redirect the push notification arguments to the fragment
            localBundle.putInt("vxnotif", notif);
            localBundle.putString("vxkey", key);
            localBundle.putString("vxserv", servname);
            localBundle.putString("vxlogin", login);
            localBundle.putInt("vxalarmid", alarmid);
            localBundle.putString("vxalarmtime", alarmtime);
            localBundle.putString("vxalarmcamera", alarmcamera);
            localBundle.putString("vxalarmname", alarm_name);
            localBundle.putString("isvxhub", isvxhub);
        }
        // When neither case matched, the fragment still gets an empty bundle rather than null
        // arguments.
        fragmentNav.setArguments(localBundle);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.globalcontainer, fragmentNav).commit();
        }

        ServeurInfo.getInstance().set_app_color(getResources().getColor(R.color.theme_color));
        ServeurInfo.getInstance().set_is_debug(BuildConfig.DEBUG);
        // Boolean.valueOf gives true only for the string true in any letter case; any other
        // resource text means false.
        boolean isVPNException = Boolean.valueOf(getString(R.string.is_vpn_exception));
        ServeurInfo.getInstance().set_vpn_exception(isVPNException);
        boolean isCloodVersion = Boolean.valueOf(getString(R.string.is_clood_version));
        ServeurInfo.getInstance().set_is_clood_version(isCloodVersion);
        String vpn_domain = getString(R.string.clood_vpn_domain);
        ServeurInfo.getInstance().set_vpn_domain(vpn_domain);


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
        }
        // Each permission is requested separately with request code 0; this class does not
        // override the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
