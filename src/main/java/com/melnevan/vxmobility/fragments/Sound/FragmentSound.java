/*
 * Shows the sound player screen for one camera. onCreateView reads the camera number from the
 * fragment arguments and inflates the sound player layout. When MODIFY_AUDIO_SETTINGS is not yet
 * granted, it asks the host activity to request that permission. The inflated view is kept in
 * selfView and returned to the framework.
 */
package com.melnevan.vxmobility.fragments.Sound;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.vxobjects.Logger;

public class FragmentSound  extends Fragment
{
    private View selfView;
    /**
     * Stays 0 when the fragment is created without arguments.
     */
    private int camera;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.e(false, "Fragment Sound", "onCreateView");
        if(getArguments() != null)
        {
            camera = getArguments().getInt("camera");
        }

        selfView = inflater.inflate(R.layout.detail_fragment_soundplayer, container, false);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
        {
            // The request goes through the activity with code 0, so the user's answer is delivered
            // to the activity's permission callback rather than this fragment's.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 0);
        }

        return selfView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        Logger.e(false, "Fragment Sound", "onResume");

        // The thread starts only while the fragment is visible and still attached to an activity.
        if(isVisible() && getActivity() != null)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {

                }
            }).start();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
