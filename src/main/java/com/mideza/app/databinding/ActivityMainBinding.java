package com.mideza.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mideza.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds the activity_main layout. All eleven child views are required, and binding fails if any of
 * them is absent.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAccess;

  @NonNull
  public final MaterialButton btnCalib;

  @NonNull
  public final MaterialButton btnCam;

  @NonNull
  public final MaterialButton btnOverlay;

  @NonNull
  public final MaterialButton btnStart;

  @NonNull
  public final TextInputEditText etServer;

  @NonNull
  public final TextInputLayout tilServer;

  @NonNull
  public final TextView tvAccess;

  @NonNull
  public final TextView tvCam;

  @NonNull
  public final TextView tvOverlay;

  @NonNull
  public final TextView tvServer;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAccess,
      @NonNull MaterialButton btnCalib, @NonNull MaterialButton btnCam,
      @NonNull MaterialButton btnOverlay, @NonNull MaterialButton btnStart,
      @NonNull TextInputEditText etServer, @NonNull TextInputLayout tilServer,
      @NonNull TextView tvAccess, @NonNull TextView tvCam, @NonNull TextView tvOverlay,
      @NonNull TextView tvServer) {
    this.rootView = rootView;
    this.btnAccess = btnAccess;
    this.btnCalib = btnCalib;
    this.btnCam = btnCam;
    this.btnOverlay = btnOverlay;
    this.btnStart = btnStart;
    this.etServer = etServer;
    this.tilServer = tilServer;
    this.tvAccess = tvAccess;
    this.tvCam = tvCam;
    this.tvOverlay = tvOverlay;
    this.tvServer = tvServer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment. Layout params from the root element are not
    // applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached and added by hand below, so the binding's root is
    // always the inflated view, never the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets `id` before searching, so any break out of this block leaves behind the ID
    // that was not found.
    missingId: {
      id = R.id.btn_access;
      MaterialButton btnAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnAccess == null) {
        break missingId;
      }

      id = R.id.btn_calib;
      MaterialButton btnCalib = ViewBindings.findChildViewById(rootView, id);
      if (btnCalib == null) {
        break missingId;
      }

      id = R.id.btn_cam;
      MaterialButton btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btn_overlay;
      MaterialButton btnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlay == null) {
        break missingId;
      }

      id = R.id.btn_start;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.et_server;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.til_server;
      TextInputLayout tilServer = ViewBindings.findChildViewById(rootView, id);
      if (tilServer == null) {
        break missingId;
      }

      id = R.id.tv_access;
      TextView tvAccess = ViewBindings.findChildViewById(rootView, id);
      if (tvAccess == null) {
        break missingId;
      }

      id = R.id.tv_cam;
      TextView tvCam = ViewBindings.findChildViewById(rootView, id);
      if (tvCam == null) {
        break missingId;
      }

      id = R.id.tv_overlay;
      TextView tvOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlay == null) {
        break missingId;
      }

      id = R.id.tv_server;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      // The root of activity_main must be a ScrollView, or this cast throws ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, btnAccess, btnCalib, btnCam,
          btnOverlay, btnStart, etServer, tilServer, tvAccess, tvCam, tvOverlay, tvServer);
    }
    // Only a failed lookup reaches here, and `id` still holds the ID that failed, so the message
    // names the first missing view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
