/*
 * First step of the sign-up flow. It collects sex, first and last name, email, password and its
 * repeat, checks them when the Next view is tapped, and hands the valid values to the host
 * activity through Fragment010Listener. The host must implement that interface, which onAttach
 * enforces before any view exists.
 */
package fragments.android.exemple.com.aaa.registration;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fragments.android.exemple.com.aaa.R;

public class Signup010Fragment extends Fragment {

    private Fragment010Listener mListener;

    /**
     * The text values are copied from the views on each Next tap; mSex instead comes from the
     * spinner listener.
     */
    private String mSex, mFirstName, mLastName, mEmail, mPassword, mRePassword;
    private EditText eFirstname, eLastName, eEmail, ePassword, eRePassword;
    private Spinner eSex;
    private TextView mNext;

    private Typeface tf;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement Fragment010Listener fails here with an AssertionError,
        // so mListener is set before onCreateView runs.
        if (context instanceof Fragment010Listener) {
            mListener = (Fragment010Listener) context;
        } else {
            throw new AssertionError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NeoSansIntel.ttf");

        View v = inflater.inflate(R.layout.signup_01_0, container, false);
        eSex = v.findViewById(R.id.registerSexSpinner);
        // The listener is set before any tap, so mSex is whatever item the spinner last reported;
        // it stays null if the spinner has never reported one.
        eSex.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        eFirstname = v.findViewById(R.id.registerFirstName);
        eFirstname.setTypeface(tf);
        eLastName = v.findViewById(R.id.registerLastName);
        eLastName.setTypeface(tf);
        eEmail = v.findViewById(R.id.registerEmail);
        eEmail.setTypeface(tf);
        ePassword = v.findViewById(R.id.registerPassword);
        ePassword.setTypeface(tf);
        eRePassword = v.findViewById(R.id.registerRepeatPassword);
        eRePassword.setTypeface(tf);

        mNext = v.findViewById(R.id.registerNext1);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirstName = eFirstname.getText().toString();
                mLastName = eLastName.getText().toString();
                mEmail = eEmail.getText().toString();
                mPassword = ePassword.getText().toString();
                mRePassword = eRePassword.getText().toString();
                CheckingData();
            }
        });
        return v;
    }

    //check the data entered in fields
    private void CheckingData() {
        // The checks run in this order, and the first failure shows its toast and stops: empty
        // names or passwords, then mismatched passwords, then the email. The email check only
        // needs non-empty text containing "@", so "a@" passes while "a.b" fails.
        if (mFirstName.equals("") || mLastName.equals("") || mPassword.equals("") || mRePassword.equals("")) {
            Toast.makeText(getActivity(), "Please enter all the requested information", Toast.LENGTH_SHORT).show();
            return;
        } else if (!mPassword.equals(mRePassword)) {
            Toast.makeText(getActivity(), "Your password and confirmation password do not match", Toast.LENGTH_SHORT).show();
            return;
        } else if (mEmail.equals("") || !mEmail.contains("@")) {
            Toast.makeText(getActivity(), "Please enter correct email address", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (mListener == null) {
                throw new AssertionError();
            }
            // The repeat password is not passed on; the five values go to the host, which decides
            // what comes next.
            mListener.onFragment010Finish(mSex, mFirstName, mLastName, mEmail, mPassword);
            Toast.makeText(getActivity(), "Dobra kuca", Toast.LENGTH_SHORT).show();
        }
    }

    //get selected sex
    private class CustomOnItemSelectedListener implements
            AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Stores the toString text of the chosen spinner entry.
            mSex = parent.getItemAtPosition(pos).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {}
    }

    /**
     * Implemented by the host activity; onFragment010Finish receives the values in the order sex,
     * first name, last name, email, password.
     */
    public interface Fragment010Listener {
        void onFragment010Finish(String sex, String fname, String lname, String email, String pass);
    }

}
