/*
 * Builds its view in code, with no layout file: a frame filled with a colour resource and the
 * launcher icon centred in it, whose opacity loops while the fragment is shown.
 */
package fragments.android.exemple.com.aaa.model;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import fragments.android.exemple.com.aaa.R;

// Loader shown over a screen while it starts: the logo pulsing on a white background.
public class LogoAnimAlert extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundResource(R.color.colorOOB_field);
        ImageView logo = new ImageView(inflater.getContext());
        logo.setImageResource(R.mipmap.ic_launcher);
        frame.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Alpha runs from 1 to 0.3 over 700 ms, then REVERSE plays it back, so one fade-out-and-in
        // cycle takes 1400 ms and repeats until the view goes away.
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(700);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        logo.startAnimation(pulse);
        return frame;
    }
}
