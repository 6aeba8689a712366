/*
 * Shows the result of one certificate check for five seconds and then finishes, which returns
 * control to the scanner. It reads name, surname, date of birth and status from extras set by
 * ContinuousCaptureActivity. The status picks the icon and the colour of the background and action
 * bar. The torch is turned off while the screen shows and restored according to preferences before
 * finishing.
 */
package com.renvalor.AccessC19.pelnoZa.Activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvalor.AccessC19.R;

import it.ministerodellasalute.verificaC19sdk.model.CertificateStatus;

public class VerificationFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The torch is switched off while the result is shown; this relies on the scanner's static
        // view already being set.
        ContinuousCaptureActivity.turnOnCamera(false);

        setContentView(R.layout.fragment_verification_new);
        ContinuousCaptureActivity.setActionbarTextColor(getSupportActionBar(),Color.BLACK);
        String name = getIntent().getStringExtra("name");
        String surname = getIntent().getStringExtra("surname");
        String dob = getIntent().getStringExtra("dob");

        String status = getIntent().getStringExtra("status");
        // The name extras must be non-null. Each '<' becomes a space, so "DE<LUCA" is shown as "DE
        // LUCA".
        name = name.replace("<", " ");
        surname = surname.replace("<", " ");
        TextView nametext = findViewById(R.id.name_standardised_text);
        nametext.setText(name + " " + surname);

        TextView birthdaytext = findViewById(R.id.birthdate_text);
        birthdaytext.setText(dob);

        ImageButton checkmark = findViewById(R.id.checkmark);

        ConstraintLayout background = findViewById(R.id.verification_background);


        // Green is the default for VALID; each non-valid branch below overrides both colours.
        background.setBackgroundColor(getResources().getColor(R.color.green));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#008933")));

        // Any status not matched by these four comparisons falls through to the red invalid icon.
        if (status.equals(String.valueOf(CertificateStatus.VALID))) {
            checkmark.setBackground(getResources().getDrawable(R.drawable.ic_valid_cert));
        } else if (status.equals(String.valueOf(CertificateStatus.NOT_VALID_YET))) {
             checkmark.setBackground(getResources().getDrawable(R.drawable.ic_not_valid_yet));
             background.setBackgroundColor(getResources().getColor(R.color.red_bg));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5253C")));
        } else if (status.equals(String.valueOf(CertificateStatus.NOT_EU_DCC))) {
             checkmark.setBackground(getResources().getDrawable(R.drawable.ic_technical_error));
              background.setBackgroundColor(getResources().getColor(R.color.red_bg));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5253C")));
        } else if (status.equals(String.valueOf(CertificateStatus.TEST_NEEDED))) {
            checkmark.setBackground(getResources().getDrawable(R.drawable.ic_warning));
            background.setBackgroundColor(getResources().getColor(R.color.orange));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFA500")));
        } else {
            checkmark.setBackground(getResources().getDrawable(R.drawable.ic_invalid));
            background.setBackgroundColor(getResources().getColor(R.color.red_bg));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5253C")));
        }


        // After 5000 ms the torch is restored and the activity finishes; the scanner's onResume
        // then clears lastText and resumes scanning.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContinuousCaptureActivity.turnOnCamera(true);
                finish();
            }
        }, 5000);
    }
}
