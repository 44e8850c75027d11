/*
 * Offers two ways to reach support. Tapping the phone icon or its row opens the dialer with the
 * number shown in txt_phone. Tapping the web icon or its row opens a fixed support page in the
 * browser. Each of the four listeners first calls Utils.isConnected and shows a no-connection
 * toast instead of acting when it returns false.
 */
package cat.amb.parcandride;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

public class ContactOffActivity extends MyAppCompatActivity {

    /**
     * Kept as a field because callPhone reads the number from this view's text at click time.
     */
    private TextView txt_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_off);

        txt_phone = findViewById(R.id.txt_phone);

        //phone_image
        ImageView iv_phone =  findViewById(R.id.imageView9);
        iv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The connection check also guards the dialer, so without a connection even the
                // phone action only shows the toast.
                if (Utils.isConnected(ContactOffActivity.this)) {
                    callPhone();

                } else {
                    Toast.makeText(ContactOffActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //phone
        ConstraintLayout ll_phone = findViewById(R.id.constraintLayout2);
        // The whole row reacts like the icon, so the number can be dialled from either view.
        ll_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isConnected(ContactOffActivity.this)) {
                    callPhone();

                } else {
                    Toast.makeText(ContactOffActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //web
        ImageView iv_web =  findViewById(R.id.imageView10);
        iv_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isConnected(ContactOffActivity.this)) {
                    openBrowser();

                } else {
                    Toast.makeText(ContactOffActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //link
        ConstraintLayout ll_link = findViewById(R.id.constraintLayout3);
        // The link row and the web icon share openBrowser, so changing the URL there updates both.
        ll_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isConnected(ContactOffActivity.this)) {
                    openBrowser();

                } else {
                    Toast.makeText(ContactOffActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    /**
     * Abrir la app telèfon
     */
    private void callPhone() {

        // The view's current text is used as-is, so text "012345" gives the URI "tel:012345".
        String uri = "tel:" + txt_phone.getText();
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    private void openBrowser() {

        // The support address is hard-coded here, not read from a view.
        String url = "https://www.amb.cat/suportaparcamentsintercanvi";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
