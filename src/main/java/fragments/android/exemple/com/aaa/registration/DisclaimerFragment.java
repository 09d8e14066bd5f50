/*
 * The host activity must implement the listener. The fragment keeps the host from onAttach and
 * reports only when the finish button is pressed, passing whether the box is checked. The host
 * decides what a refusal means.
 */
package fragments.android.exemple.com.aaa.registration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import fragments.android.exemple.com.aaa.R;

/**
 * Last signup step. It shows the terms and hands the state of the agree checkbox to the host
 * through FragmentDisclamerListener.
 */
public class DisclaimerFragment extends Fragment {

    private FragmentDisclamerListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentDisclamerListener) {
            mListener = (FragmentDisclamerListener) context;
        } else {
            // A host without the listener fails at once on attach instead of with a null listener
            // on the first click.
            throw new AssertionError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.disclaimer, container, false);
        final CheckBox agree = v.findViewById(R.id.disclaimerAgree);
        v.findViewById(R.id.disclaimerFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is read at click time, so any toggling after the view was built is
                // reflected.
                mListener.onFragmentDisclamerFinish(agree.isChecked());
            }
        });
        return v;
    }

    public interface FragmentDisclamerListener {
        void onFragmentDisclamerFinish(Boolean agree);
    }
}
