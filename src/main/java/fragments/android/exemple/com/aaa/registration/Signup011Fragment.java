/*
 * Collects the second signup step's values (country code, phone number, home town, birth date and
 * the spinner's selected item) and hands them to the host activity. onAttach requires the host to
 * implement Fragment011Listener and keeps it. onCreateView wires three things: a date picker that
 * writes the birth-date field, a spinner listener that stores the selection, and a next button.
 * The next button copies the text fields into member strings and calls CheckingData. CheckingData
 * shows a toast and stops when a required field is empty; otherwise it passes all five values to
 * the listener.
 */
package fragments.android.exemple.com.aaa.registration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fragments.android.exemple.com.aaa.R;

import java.util.Calendar;

public class Signup011Fragment extends Fragment {

    private EditText eCountryCode;
    private String mCountryCode;
    private EditText ePhoneNumber;
    private String mPhoneNumber;
    private EditText eHomeTown;
    private String mHomeTown;
    /**
     * Set only by CustomOnItemSelectedListener on each reported selection, and passed on
     * unchecked; it stays null until the spinner reports one.
     */
    private String mLanguage;
    private EditText eBirthDate;
    private String mBirthDate;
    /**
     * Created fresh in each onCreateView, so it starts at the current date; the picker dialog
     * opens on it and updateLabel formats it.
     */
    private Calendar myCalendar;

    /**
     * Implemented by the host activity, which receives the five values only after they pass
     * CheckingData.
     */
    public interface Fragment011Listener{
        void onFragment011Finish(String mCountryCode,
        String mPhoneNumber,
        String mHomeTown,
        String mBirthDate,
        String mLanguage);
    }
    private Fragment011Listener mListener;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The host must implement the listener; any other host fails at once with AssertionError,
        // so mListener is set before any view exists.
        if (context instanceof Fragment011Listener){
            mListener = (Fragment011Listener) context;
        } else {
            throw new AssertionError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reset whenever the view is created; both the picker's starting date and the label are
        // read from this one calendar.
        myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged;
                // updateLabel adds one only for display.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.signup_01_1, container, false);

        // Changing Font
        Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NeoSansIntel.ttf");

        eCountryCode = v.findViewById(R.id.registerCountryCode);
        eCountryCode.setTypeface(myFont);
        ePhoneNumber = v.findViewById(R.id.registerPhoneNumber);
        ePhoneNumber.setTypeface(myFont);
        eHomeTown = v.findViewById(R.id.registerHomeTown);
        eHomeTown.setTypeface(myFont);

        // The spinner's choice is not read at click time; it arrives only through the selection
        // listener.
        Spinner spinner = v.findViewById(R.id.registerLenguage);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        eBirthDate = v.findViewById(R.id.registerData);
        eBirthDate.setTypeface(myFont);

        // Clicking the birth-date field opens a dialog seeded with myCalendar's date; confirming
        // runs the date listener above, which rewrites the field.
        eBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });



        TextView nextStep = v.findViewById(R.id.registerNext2);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at each click, so corrections made after a failed check are
                // picked up on the next try.
                mCountryCode = eCountryCode.getText().toString();
                mPhoneNumber = ePhoneNumber.getText().toString();
                mHomeTown = eHomeTown.getText().toString();
                mBirthDate = eBirthDate.getText().toString();

                CheckingData();

            }
        });

        return v;
    }

    // get the selected dropdown list value
    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            mLanguage = parent.getItemAtPosition(pos).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * The birth date is checked first, so an empty date gets its own message even when other
     * fields are empty too. The other three text fields are compared with the empty string. The
     * language is not checked, so a null mLanguage is still passed to the listener.
     */
    private void CheckingData(){

        if (mBirthDate == null || mBirthDate.isEmpty()){
            Toast.makeText(getActivity(),"Please enter your date of birth", Toast.LENGTH_SHORT).show();
            return;
        }else{
            if(mCountryCode.equals("")||mPhoneNumber.equals("")||mHomeTown.equals("")){
                Toast.makeText(getActivity(),"Please enter all the requested information", Toast.LENGTH_SHORT).show();
                return;
            }else{
                if (mListener != null) {
                    mListener.onFragment011Finish(mCountryCode, mPhoneNumber, mHomeTown, mBirthDate, mLanguage);
                } else {
                    throw new AssertionError();
                }
            }
        }

    }

    // Formats the picked date as dd:MM:yyyy
    private void updateLabel() {

            // Day and month are padded to two digits by hand. For example, picking 5 March 2000
            // gives day 5 → "05:", and month index 2 + 1 = 3 → "03:". The year follows, so the
            // field reads 05:03:2000.
            StringBuilder builder = new StringBuilder();
        if(myCalendar.get(Calendar.DAY_OF_MONTH)< 10){
            builder.append(0).append(myCalendar.get(Calendar.DAY_OF_MONTH)).append(":");
        }else{
            builder.append(myCalendar.get(Calendar.DAY_OF_MONTH)).append(":");
        }
        if (myCalendar.get(Calendar.MONTH) + 1 < 10){
            builder.append(0).append(myCalendar.get(Calendar.MONTH) + 1).append(":").append(myCalendar.get(Calendar.YEAR));

        }else{
            builder.append(myCalendar.get(Calendar.MONTH) + 1).append(":").append(myCalendar.get(Calendar.YEAR));
        }


        // The builder is set as a CharSequence; CheckingData later reads this text back as
        // mBirthDate, so an unpicked date stays empty and is rejected.
        eBirthDate.setText(builder);
    }

}
