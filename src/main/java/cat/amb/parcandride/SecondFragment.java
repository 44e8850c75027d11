/*
 * One page of WizardActivity's pager that asks for an identity number and checks it with
 * Utils.validateNIF. When the number passes, it moves the wizard's static vpPager forward one page
 * and stores the upper-cased value under "dniNie" in the wizard's static jsonObject. Those static
 * members are shared by the wizard's pages, so they must exist whenever this page's button is
 * tapped. newInstance puts page and title into the arguments bundle, and onCreate reads them back.
 * The contact and legal-notice links open only when a connection is available.
 */
package cat.amb.parcandride;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cat.amb.parcandride.utils.Utils;

import org.json.JSONException;

public class SecondFragment extends Fragment {
    private Button btnSegueix;
    private EditText signupDni;
    private TextView error_parr, textViewContacte, textViewAvisLegal;

    private int page;
    private String title;

    /**
     * The values go into the arguments bundle rather than constructor fields, because Android
     * keeps that bundle when it recreates the fragment. The key names must match the ones read in
     * onCreate.
     */
    public static SecondFragment newInstance(int page, String title) {
        SecondFragment fragmentFirst = new SecondFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so this fragment must be created through
        // newInstance. A missing page number reads as 0.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second, container, false);
        signupDni = view.findViewById(R.id.signup_input_dni);
        error_parr = view.findViewById(R.id.error_parr);
        btnSegueix = view.findViewById(R.id.btn_segueix);
        btnSegueix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isConnected(getContext())) {
                    Utils utils = new Utils();
                    // matches("") is true only for an empty field, so text made only of spaces is
                    // passed on to validateNIF.
                    if (signupDni.getText().toString().matches("")) {
                        error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);
                        error_parr.setVisibility(View.VISIBLE);
                    } else {
                        error_parr.setVisibility(View.GONE);
                        // The raw text is validated, but the upper-cased text is stored. Whether
                        // lowercase letters pass is decided by validateNIF alone.
                        if (utils.validateNIF(signupDni.getText().toString())) {
                            // The pager moves forward one page from wherever it currently is, and
                            // the value is then written into the shared JSON in the same click.
                            WizardActivity.vpPager.setCurrentItem(WizardActivity.vpPager.getCurrentItem() + 1);
                            try {
                                WizardActivity.jsonObject.put("dniNie", signupDni.getText().toString().toUpperCase());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            error_parr.setText(R.string.nif_nie_incorrecte);
                            error_parr.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
        textViewContacte = view.findViewById(R.id.textViewContacte);
        textViewContacte.setOnClickListener(view1 -> {
            if (Utils.isConnected(getContext())) {
                Intent intent = new Intent(getContext(), ContactOffActivity.class);
                startActivity(intent);
                // overridePendingTransition belongs to the activity, so it is called on the host.
                // Zero for both animations means no transition is shown.
                getActivity().overridePendingTransition(0, 0);
            } else {
                Toast.makeText(getContext(), R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        textViewAvisLegal = view.findViewById(R.id.textViewAvisLegal);
        textViewAvisLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isConnected(getContext())) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.metro-transit.example/web/org/avis-legal"));
                    startActivity(i);
                } else {
                    Toast.makeText(getContext(), R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }
}
