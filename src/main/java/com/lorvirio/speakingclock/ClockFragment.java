/*
 * Shows the clock tab by inflating clock_layout without attaching it, since the pager adds the
 * returned view itself.
 */
package com.lorvirio.speakingclock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bn.speackingclock.R;

public class ClockFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        return inflater.inflate(R.layout.clock_layout, container, false);
    }
}
