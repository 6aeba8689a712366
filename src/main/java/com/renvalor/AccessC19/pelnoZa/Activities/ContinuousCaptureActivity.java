/*
 * Runs a camera screen that continuously decodes QR and Aztec codes and passes each new payload to
 * a VerificationViewModel. It then reacts to that model's LiveData: it pauses the scanner while a
 * decode runs, shows the holder on a result screen, and forwards a badge code either to a REST
 * server or over BLE. If the result is empty, it restarts scanning. The scanner view, this context
 * and the FirstViewModel sit in static fields, so other classes can pause, resume or toggle the
 * torch through static methods. Those methods post to the UI thread of MainActivity's context.
 * Observer events are ignored for the first second after onCreate.
 */
package com.renvalor.AccessC19.pelnoZa.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.renvalor.AccessC19.MainActivity;
import com.renvalor.AccessC19.MainApplication;
import com.renvalor.AccessC19.R;
import com.renvalor.AccessC19.pelnoZa.PrefActivity;
import com.renvalor.AccessC19.pelnoZa.Preference;
import com.renvalor.AccessC19.pelnoZa.RestCall;
import com.renvalor.AccessC19.pelnoZa.SendToReaderClass;
import com.renvalor.AccessC19.pelnoZa.badgeEstractor;

import dagger.hilt.android.AndroidEntryPoint;

import it.ministerodellasalute.verificaC19sdk.model.FirstViewModel;
import it.ministerodellasalute.verificaC19sdk.model.VerificationViewModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

@AndroidEntryPoint(AppCompatActivity.class)
public class ContinuousCaptureActivity extends Hilt_ContinuousCaptureActivity {

    /**
     * Decoder model that the barcode callback feeds and the two observers in onCreate listen to.
     */
    private VerificationViewModel vm;
    /**
     * Static so that stopScanQR, resumeScan and turnOnCamera can reach it without an instance; it
     * stays null until onCreate looks it up.
     */
    private static DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Last payload handed to the decoder; the callback drops a frame whose text equals it, and
     * onResume clears it.
     */
    private String lastText;
    /**
     * False for the first 1000 ms after onCreate; both observers skip their events while it is
     * false.
     */
    private boolean acceptGp;
    private  Menu menu;
    /**
     * Set to this activity in onCreate and handed out by getCCAContext.
     */
    static Context ctxCCA;
    /**
     * Activity-scoped FirstViewModel, published statically through getCCFVM.
     */
    static FirstViewModel viewModel;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * Any menu item leads to PrefActivity. A stored PIN of "0000" or an empty PIN opens it at
     * once; otherwise a dialog asks for the PIN. The method returns true, so the item counts as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (Preference.getPinString().equals("0000")) {
            Intent intent = new Intent(MainActivity.getLocalCtx(), PrefActivity.class);
            startActivity(intent);
        }else if(Preference.getPinString().length() == 0) {
            Intent intent = new Intent(MainActivity.getLocalCtx(), PrefActivity.class);
            startActivity(intent);
        }else {
            final EditText edittext = new EditText(MainActivity.getLocalCtx());
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getLocalCtx());
            alert.setView(edittext);
            alert.setMessage(getResources().getString(R.string.dialog_insert_pin));
            alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // compareTo returning 0 means the typed text matches the stored PIN exactly,
                    // case included.
                    if ((edittext.getText().toString().compareTo(Preference.getPinString()) == 0)||(Preference.getPinString().length() == 0))

                    {
                        Intent intent = new Intent(MainActivity.getLocalCtx(), PrefActivity.class);
                        startActivity(intent);
                    } else {Toast.makeText(MainActivity.getLocalCtx(), getResources().getString(R.string.dialog_wrong_pin), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The neutral button only closes the dialog, leaving settings unopened.
            alert.setNeutralButton(R.string.dialog_dismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            alert.create().show();
        }
        return true;
    }

    public static  Context getCCAContext(){return ctxCCA;}

    /**
     * Rebuilds the title as a Spannable with one colour span over its whole length. The action bar
     * and its title must be non-null, because toString is called on the title.
     */
    public static void setActionbarTextColor(ActionBar actionbar, int color) {
        String title = actionbar.getTitle().toString();
        Spannable spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new ForegroundColorSpan(color),0,spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionbar.setTitle(spannableTitle);
    }

    public static FirstViewModel getCCFVM(){return viewModel;}

    /**
     * Called by the scanner for each decoded frame. A null text or a repeat of lastText returns
     * early, so a code held in front of the camera is decoded once, not once per frame.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() == null || result.getText().equals(lastText)) {
                return;
            }
            lastText = result.getText();
            vm.decode(lastText, false, Preference.getVerifyType());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan);
        setActionbarTextColor(getSupportActionBar(),Color.BLACK);

        MainActivity.startApply(this);
        ctxCCA = this;

        // Outside debug mode the multiline log box is hidden. The scanner view's own layout params
        // object is then edited to zero top and right margins and full height.
        if(!Preference.getDebugMode()) {
            EditText edittext = findViewById(R.id.editTextTextMultiLine);
            edittext.setVisibility(View.GONE);
            barcodeView = findViewById(R.id.barcode_scanner);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) barcodeView.getLayoutParams();
            p.topMargin = 0;
            p.rightMargin = 0;
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            edittext.setLayoutParams(p);
        }

        if(SendToReaderClass.checkPermission(true)){
            initializeBarcodeDecoder();
        }


        // Runs whatever the permission check returned, so barcodeView and beepManager are set once
        // onCreate ends; onKeyDown, turnOnCamera and the certificate observer use them.
        initializeBarcodeDecoder();

        viewModel = new ViewModelProvider(this).get(FirstViewModel.class);

        // Schedules work through MainApplication before the verification model is created.
        MainApplication.setWorkManager();

        vm = new ViewModelProvider(this).get(VerificationViewModel.class);

        // LiveData hands its current value to a newly attached observer; because acceptGp is still
        // false then, that value is not acted on.
        acceptGp = false;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                acceptGp = true;
            }}, 1000);


        // When a decode starts, this logs and pauses the scanner; when it ends, it only logs.
        // Scanning resumes in onResume after the result screen closes, or in the null branch of
        // the certificate observer.
        vm.getInProgress().observe(this, inProgress -> {

            if(acceptGp) {
                if (inProgress) {

                    MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_decodifica_gp));
                    stopScanQR();
                } else {

                    MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_decodifica_gp_end));
                }
            }
        });

        vm.getCertificate().observe(this, bean -> {

            if(acceptGp) {
                // A null bean or person makes these calls throw; the exception is logged and the
                // null check below still runs.
                try {
                    Toast.makeText(this, bean.getPerson().getGivenName() + " " + bean.getPerson().getFamilyName() + " " + bean.getDateOfBirth() + " " + bean.getCertificateStatus().name(), Toast.LENGTH_SHORT).show();
                    MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.gp_received)+ " " + bean.getPerson().getGivenName() + " " + bean.getPerson().getFamilyName() + " " + bean.getDateOfBirth());
                    beepManager.playBeepSoundAndVibrate();
                } catch (Exception e) {
                    MainActivity.addToLog(e.toString());
                }


                // Only a certificate with a person and a standardised family name reaches the
                // result screen; anything else is logged and scanning restarts.
                if (bean != null && bean.getPerson() != null && bean.getPerson().getStandardisedFamilyName() != null) {
                            String codiceBadge = null;
                            // If the badge lookup throws JSONException, codiceBadge stays null and
                            // is passed on as null.
                            try {
                                codiceBadge = badgeEstractor.checkBadgeFromGP(
                                        bean.getPerson().getFamilyName(),
                                        bean.getPerson().getGivenName(),
                                        bean.getDateOfBirth(),
                                        bean.getCertificateStatus());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // These extra keys are read by VerificationFragmentActivity. It
                            // compares "status" against String.valueOf of each CertificateStatus
                            // constant, which uses the same toString as here.
                            Intent intent = new Intent(this, VerificationFragmentActivity.class);
                            intent.putExtra("name", bean.getPerson().getGivenName());
                            intent.putExtra("surname", bean.getPerson().getStandardisedFamilyName());
                            intent.putExtra("dob", bean.getDateOfBirth());
                            intent.putExtra("status", bean.getCertificateStatus().toString());
                            intent.putExtra("termId", Preference.getTermID());
                            startActivity(intent);
                            // Outside standalone mode the badge goes to the REST server when one
                            // is configured, and otherwise over BLE.
                            if (!Preference.getStandAloneMode()) {
                        if (Preference.getRestServerBadge().length() > 0) {

                            RestCall.sendToServer(Preference.getRestServerBadge(),Preference.getRestServerBadgeUser(),Preference.getRestServerBadgePassword(),codiceBadge,Preference.getRestServerBadgePath());
                        } else {
                            SendToReaderClass.scanAndSendToBle(codiceBadge, this,false);

                        }
                    }}else{
                    MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_gp_null));
                    startScanQr();
                }
            }
        });

}

/**
 * MainActivity's context must be an Activity, or the cast throws. The pause and status text run
 * later on the UI thread and are skipped while barcodeView is null.
 */
public static void stopScanQR(){
    ((Activity) MainActivity.getLocalCtx()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_stop_qr_scan));
            if (barcodeView != null) {
                barcodeView.pause();
                barcodeView.setStatusText(MainActivity.getLocalCtx().getString(R.string.log_stop_qr_scan));
            }
        }});
    }

    /**
     * Resumes the preview and restores the prompt: the custom text when it is non-empty, otherwise
     * the default read_your_gp string.
     */
    static Runnable resumeScan = new Runnable() {
        public void run() {
            if (barcodeView != null) {


                barcodeView.resume();

                if(Preference.getCustomTextBarcode().length() > 0 ) {
                    barcodeView.setStatusText(Preference.getCustomTextBarcode());
                }else{
                    barcodeView.setStatusText(MainActivity.getLocalCtx().getString(R.string.read_your_gp));
                }
            }
        }
    };


    /**
     * Logs at once and resumes 1000 ms later. The Handler is created inside runOnUiThread, so it
     * posts to the main looper.
     */
    public static void startScanQr() {
        ((Activity) MainActivity.getLocalCtx()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_start_qr_scan));
                    new Handler().postDelayed(resumeScan, 1000);
                }
        });
    }


    protected void onResume() {
        super.onResume();
        // The same code may be read again once the scanner is back, e.g. from the result screen.
        lastText = null;

        // barcodeView is static, so the guard also covers the first resume before any lookup.
        if (barcodeView != null) {
            startScanQr();
        }
    }

    /**
     * stopScanQR's pause runs later through runOnUiThread, while the direct pause below acts
     * before onPause returns.
     */
    protected void onPause() {
        super.onPause();
            stopScanQR();
            if (barcodeView != null) {
                barcodeView.pause();
            }

    }

    /**
     * One-shot decode through the same callback, so the lastText filter applies here too.
     */
    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles the key first; only when it doesn't consume it does the default
        // handling run.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * A granted camera permission sets up the decoder only if barcodeView is still null, which
     * avoids a second setup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == SendToReaderClass.MY_PERMISSIONS_ACCESS_FINE_LOCATION) {
            // If request is cancelled, the result arrays are empty.

            if (grantResults.length > 0

                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SendToReaderClass.checkPermission(MainActivity.getLocalCtx());
            }
        }else if(requestCode == SendToReaderClass.MY_PERMISSIONS_CAMERA) {
            // If request is cancelled, the result arrays are empty.

            if (grantResults.length > 0

                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SendToReaderClass.checkPermission(MainActivity.getLocalCtx());
                if(barcodeView == null){
                initializeBarcodeDecoder();}
            }
        }

    }

    /**
     * Despite its name, this switches the torch. It turns on only when tr is true, auto-flash is
     * enabled and the back camera is used; otherwise it turns off. barcodeView must be non-null.
     */
    public static void turnOnCamera(boolean tr){


        if ((Preference.getFlashAuto()) && (Preference.getFotocameraFrontale()==false) && (tr==true)) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }

    }

    /**
     * Looks up the scanner view and limits decoding to QR and Aztec, with continuous decoding
     * through callback. The front camera gets infinity focus; otherwise the default camera gets
     * macro focus. The torch follows the same rule as turnOnCamera(true).
     */
    private void initializeBarcodeDecoder() {

        barcodeView = findViewById(R.id.barcode_scanner);
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE,BarcodeFormat.AZTEC);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeContinuous(callback);
        barcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(true);
        if(Preference.getFotocameraFrontale()){
            barcodeView.getBarcodeView().getCameraSettings().setFocusMode(CameraSettings.FocusMode.INFINITY);
            barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }else{
            barcodeView.getBarcodeView().getCameraSettings().setFocusMode(CameraSettings.FocusMode.MACRO);
            barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(OpenCameraInterface.NO_REQUESTED_CAMERA);
        }
        if ((Preference.getFlashAuto()) && (Preference.getFotocameraFrontale()==false)) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
        barcodeView.getBarcodeView().getCameraSettings().setContinuousFocusEnabled(true);
        // The certificate observer beeps through this, so it has to exist before any certificate
        // arrives.
        beepManager = new BeepManager(this);
        if(Preference.getCustomTextBarcode().length() > 0 ) {
            barcodeView.setStatusText(Preference.getCustomTextBarcode());
        }else{
            barcodeView.setStatusText(MainActivity.getLocalCtx().getString(R.string.read_your_gp));
        }

    }
}
