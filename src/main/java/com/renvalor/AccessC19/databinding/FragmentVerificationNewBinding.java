/*
 * Binds the fragment_verification_new layout: a ConstraintLayout root with text views, an image
 * button, a card and a nested ConstraintLayout. bind looks up nine child views by ID in a fixed
 * order, stops at the first one missing and throws with its resource name. The tenth reference,
 * verificationBackground, is the root itself and needs no lookup. inflate builds the tree without
 * letting the inflater attach it, then attaches it by hand when asked.
 */
package com.renvalor.AccessC19.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.renvalor.AccessC19.R;

public final class FragmentVerificationNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView birthdateLabel;

  @NonNull
  public final TextView birthdateText;

  @NonNull
  public final TextView certificateValid;

  @NonNull
  public final ImageButton checkmark;

  /**
   * A nested ConstraintLayout found by ID, distinct from verificationBackground, which is the
   * root.
   */
  @NonNull
  public final ConstraintLayout containerPersonDetails;

  @NonNull
  public final TextView nameStandardisedText;

  @NonNull
  public final CardView questionCard;

  @NonNull
  public final TextView questionText;

  @NonNull
  public final TextView subtitleText;

  /**
   * The same object as rootView; bind sets it from the root rather than searching for it.
   */
  @NonNull
  public final ConstraintLayout verificationBackground;

  private FragmentVerificationNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView birthdateLabel, @NonNull TextView birthdateText,
      @NonNull TextView certificateValid, @NonNull ImageButton checkmark,
      @NonNull ConstraintLayout containerPersonDetails, @NonNull TextView nameStandardisedText,
      @NonNull CardView questionCard, @NonNull TextView questionText,
      @NonNull TextView subtitleText, @NonNull ConstraintLayout verificationBackground) {
    this.rootView = rootView;
    this.birthdateLabel = birthdateLabel;
    this.birthdateText = birthdateText;
    this.certificateValid = certificateValid;
    this.checkmark = checkmark;
    this.containerPersonDetails = containerPersonDetails;
    this.nameStandardisedText = nameStandardisedText;
    this.questionCard = questionCard;
    this.questionText = questionText;
    this.subtitleText = subtitleText;
    this.verificationBackground = verificationBackground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVerificationNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVerificationNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false inside the inflater so that bind receives the layout root and not the
    // parent; a true attachToParent then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_verification_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVerificationNewBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // If certificate_valid is absent, for example, the break leaves id at R.id.certificate_valid
    // and skips every later lookup, so only that one ID is reported.
    missingId: {
      id = R.id.birthdate_label;
      TextView birthdateLabel = rootView.findViewById(id);
      if (birthdateLabel == null) {
        break missingId;
      }

      id = R.id.birthdate_text;
      TextView birthdateText = rootView.findViewById(id);
      if (birthdateText == null) {
        break missingId;
      }

      id = R.id.certificate_valid;
      TextView certificateValid = rootView.findViewById(id);
      if (certificateValid == null) {
        break missingId;
      }

      id = R.id.checkmark;
      ImageButton checkmark = rootView.findViewById(id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.container_person_details;
      ConstraintLayout containerPersonDetails = rootView.findViewById(id);
      if (containerPersonDetails == null) {
        break missingId;
      }

      id = R.id.name_standardised_text;
      TextView nameStandardisedText = rootView.findViewById(id);
      if (nameStandardisedText == null) {
        break missingId;
      }

      id = R.id.question_card;
      CardView questionCard = rootView.findViewById(id);
      if (questionCard == null) {
        break missingId;
      }

      id = R.id.question_text;
      TextView questionText = rootView.findViewById(id);
      if (questionText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = rootView.findViewById(id);
      if (subtitleText == null) {
        break missingId;
      }

      // No findViewById call here, so this step cannot report a missing ID. The cast still throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout verificationBackground = (ConstraintLayout) rootView;

      return new FragmentVerificationNewBinding((ConstraintLayout) rootView, birthdateLabel,
          birthdateText, certificateValid, checkmark, containerPersonDetails, nameStandardisedText,
          questionCard, questionText, subtitleText, verificationBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name from getResourceName, not the numeric ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
