/*
 * Holds typed references to the views of the activity_main layout, so callers avoid repeated
 * lookups. inflate builds the view tree and hands it to bind, which resolves every view ID once
 * and throws if any is absent. getRoot then returns the top ConstraintLayout for use with
 * setContentView or similar. Instances come only from these static methods, since the constructor
 * is private.
 */
package com.renvalor.AccessC19.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.renvalor.AccessC19.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonrdr;

  @NonNull
  public final Button buttonsettings;

  @NonNull
  public final TextView dateOfBirth;

  @NonNull
  public final EditText editTextTextMultiLine;

  @NonNull
  public final Guideline half;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button readQrCodeButton;

  @NonNull
  public final TextView surname;

  @NonNull
  public final TextView twRdr;

  @NonNull
  public final TextView validity;

  /**
   * Private, so bind is the only way in, and every field is non-null once an instance exists.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonrdr,
      @NonNull Button buttonsettings, @NonNull TextView dateOfBirth,
      @NonNull EditText editTextTextMultiLine, @NonNull Guideline half, @NonNull TextView name,
      @NonNull ProgressBar progressBar, @NonNull Button readQrCodeButton,
      @NonNull TextView surname, @NonNull TextView twRdr, @NonNull TextView validity) {
    this.rootView = rootView;
    this.buttonrdr = buttonrdr;
    this.buttonsettings = buttonsettings;
    this.dateOfBirth = dateOfBirth;
    this.editTextTextMultiLine = editTextTextMultiLine;
    this.half = half;
    this.name = name;
    this.progressBar = progressBar;
    this.readQrCodeButton = readQrCodeButton;
    this.surname = surname;
    this.twRdr = twRdr;
    this.validity = validity;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the root's layout parameters are not
   * resolved against any container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because with attach set to true it would return
    // the parent rather than the layout root; attaching is then done by hand. Passing
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path with id still
    // holding the ID that failed; only a run where every lookup succeeds reaches the return.
    missingId: {
      id = R.id.buttonrdr;
      Button buttonrdr = rootView.findViewById(id);
      if (buttonrdr == null) {
        break missingId;
      }

      id = R.id.buttonsettings;
      Button buttonsettings = rootView.findViewById(id);
      if (buttonsettings == null) {
        break missingId;
      }

      id = R.id.date_of_birth;
      TextView dateOfBirth = rootView.findViewById(id);
      if (dateOfBirth == null) {
        break missingId;
      }

      id = R.id.editTextTextMultiLine;
      EditText editTextTextMultiLine = rootView.findViewById(id);
      if (editTextTextMultiLine == null) {
        break missingId;
      }

      id = R.id.half;
      Guideline half = rootView.findViewById(id);
      if (half == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.read_qr_code_button;
      Button readQrCodeButton = rootView.findViewById(id);
      if (readQrCodeButton == null) {
        break missingId;
      }

      id = R.id.surname;
      TextView surname = rootView.findViewById(id);
      if (surname == null) {
        break missingId;
      }

      id = R.id.twRdr;
      TextView twRdr = rootView.findViewById(id);
      if (twRdr == null) {
        break missingId;
      }

      id = R.id.validity;
      TextView validity = rootView.findViewById(id);
      if (validity == null) {
        break missingId;
      }

      // Assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, buttonrdr, buttonsettings,
          dateOfBirth, editTextTextMultiLine, half, name, progressBar, readQrCodeButton, surname,
          twRdr, validity);
    }
    // getResourceName yields the full package:type/entry form. A missing progress bar, for
    // example, is reported with a name ending in id/progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
