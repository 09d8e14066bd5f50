/*
 * Lets the user pick or enter a named pair of REST and frontend addresses, kept in the "SPINNER"
 * preferences, before logging in. onCreate writes the "default" entry, lists every stored name in
 * a spinner whose selection fills the three text fields, and wires the button. The button saves
 * the fields as an entry, passes both addresses to All, opens LoginActivity and finishes.
 */
package fragments.android.exemple.com.aaa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import fragments.android.exemple.com.aaa.model.All;
import fragments.android.exemple.com.aaa.registration.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DeveloperActivity extends FragmentActivity {

    EditText mDevSNAME;
    EditText mDevREST;
    EditText mDevFRONT;
    String sname;
    String rest;
    String front;
    HashMap<String, String> listMap;
    SharedPreferences pref;
    SharedPreferences adrPref;
    private final static String DEFAULT = "default";
    Spinner spn;
    ArrayList<String> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        pref = getSharedPreferences("oob_test", Context.MODE_PRIVATE);
        adrPref = getSharedPreferences("SPINNER", Context.MODE_PRIVATE);
        // Each entry maps a setup name to "restAddress,frontendAddress"
        SharedPreferences.Editor edit = adrPref.edit();
        // Rewritten on every creation, so the "default" entry always exists for the spinner's
        // initial selection and for onNothingSelected, and any entry saved under that name is
        // replaced.
        edit.putString(DEFAULT, "https://api.app.example/,https://m.app.example/");
        edit.apply();
        mDevSNAME = findViewById(R.id.developerSetname);
        mDevREST = findViewById(R.id.developerREST);
        mDevFRONT = findViewById(R.id.developerFRONTEND);

        Button dev_button = findViewById(R.id.developer_button);
        dev_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sname = mDevSNAME.getText().toString();
                rest = mDevREST.getText().toString();
                front = mDevFRONT.getText().toString();

                // All three fields must be non-empty; if one is missing, only a toast is shown and
                // nothing is saved.
                if (!sname.equals("") && !rest.equals("") && !front.equals("")) {
                    // Reuses the editor from onCreate; saving under an existing name replaces that
                    // entry's addresses.
                    edit.putString(sname, rest + "," + front);
                    edit.apply();
                    All.setApiAdr(rest, DeveloperActivity.this);
                    All.setSiteAdr(front, DeveloperActivity.this);
                    Intent intent = new Intent(DeveloperActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(DeveloperActivity.this, "Set all parameters!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        items = new ArrayList<>();
        // A snapshot taken once here; its keys become the spinner items in the map's iteration
        // order, not sorted.
        listMap = (HashMap<String, String>) adrPref.getAll();
        spn = findViewById(R.id.developerSpinner);
        items.addAll(listMap.keySet());

        ArrayAdapter<String> adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                items);
        spn.setAdapter(adapter);

        // The default entry was written above, so indexOf finds it and the spinner opens on it.
        spn.setSelection(items.indexOf(DEFAULT));
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The stored value is split at commas: "r,f" gives ["r", "f"], with index 0
                // filling the REST field and index 1 the frontend field.
                String[] chosenTwo = listMap.get(spn.getSelectedItem().toString()).split(",");
                mDevSNAME.setText(spn.getSelectedItem().toString());
                mDevREST.setText(chosenTwo[0]);
                mDevFRONT.setText(chosenTwo[1]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                String[] chosenTwo = listMap.get(DEFAULT).split(",");
                mDevSNAME.setText(spn.getSelectedItem().toString());
                mDevREST.setText(chosenTwo[0]);
                mDevFRONT.setText(chosenTwo[1]);
            }
        });
    }

}
