/*
 * Binds the continuous_scan layout: a RelativeLayout root holding a DecoratedBarcodeView scanner
 * and a multi-line EditText. inflate passes the new tree to bind, which looks up both views and
 * throws naming the first missing ID. getRoot returns the RelativeLayout.
 */
package com.renvalor.AccessC19.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renvalor.AccessC19.R;

public final class ContinuousScanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DecoratedBarcodeView barcodeScanner;

  @NonNull
  public final EditText editTextTextMultiLine;

  private ContinuousScanBinding(@NonNull RelativeLayout rootView,
      @NonNull DecoratedBarcodeView barcodeScanner, @NonNull EditText editTextTextMultiLine) {
    this.rootView = rootView;
    this.barcodeScanner = barcodeScanner;
    this.editTextTextMultiLine = editTextTextMultiLine;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContinuousScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContinuousScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, so root is the layout's own top view. Attaching
    // afterwards with a null parent fails at addView.
    View root = inflater.inflate(R.layout.continuous_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContinuousScanBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The scanner is checked first, so if both views are missing, only barcode_scanner is named
      // in the error.
      id = R.id.barcode_scanner;
      DecoratedBarcodeView barcodeScanner = rootView.findViewById(id);
      if (barcodeScanner == null) {
        break missingId;
      }

      id = R.id.editTextTextMultiLine;
      EditText editTextTextMultiLine = rootView.findViewById(id);
      if (editTextTextMultiLine == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws ClassCastException.
      return new ContinuousScanBinding((RelativeLayout) rootView, barcodeScanner,
          editTextTextMultiLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
