/*
 * Shows a full-screen notice chosen by the "dialog" extra. A dialog_situation_stop4 value uses
 * that layout, while dialog_situation_stop2, any other value or no extra at all uses
 * dialog_situation_stop2. An optional "message" extra replaces the text of textView6. The close
 * button, the image and the back key all lead to InitSituacionNS1Activity with no transition
 * animation.
 */
package cat.amb.parcandride;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.DialogTypes;

public class DialogActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSerializableExtra returns null when no "dialog" extra was sent, and a null type falls
        // to the else branch.
        DialogTypes dialogType = (DialogTypes) getIntent().getSerializableExtra("dialog");
        String message = getIntent().getStringExtra("message");

        if (dialogType == DialogTypes.dialog_situation_stop2) {
            setContentView(R.layout.dialog_situation_stop2);

        } else if (dialogType == DialogTypes.dialog_situation_stop4) {
            setContentView(R.layout.dialog_situation_stop4);

        } else {
            setContentView(R.layout.dialog_situation_stop2);
        }

        ImageButton btn_close = findViewById(R.id.imageButton);
        btn_close.setOnClickListener(view -> {
            goToInicio();
        });

        ImageView imageView =  findViewById(R.id.imageView5);
        imageView.setOnClickListener(view -> {
            goToInicio();
        });

        // Without a message extra, the text defined in the layout stays as it is.
        if(message != null){
            TextView tv = findViewById(R.id.textView6);
            tv.setText(message);
        }
    }

    @Override
    protected OnBackPressedCallback getCustomBackPressedCallback() {

        // Passing true enables the callback from the start, so the back key always goes to
        // goToInicio and never simply closes this screen.
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goToInicio();
            }
        };
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.ALLOW_CUSTOM_OVERRIDE;
    }

    /**
     * finish is not called, so this activity stays in the task below the activity it starts.
     */
    private void goToInicio() {

        Intent myIntent = new Intent(getApplicationContext(), InitSituacionNS1Activity.class);
        startActivity(myIntent);
        overridePendingTransition(0, 0);
    }
}
