/*
 * Binds the protocol layout, whose root is a LinearLayout, to one object that exposes its single
 * RecyclerView. inflate always goes through bind, which either finds the list by id and builds the
 * binding or throws with the missing id's resource name.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class FragmentProtocolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView protocolList;

  private FragmentProtocolBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView protocolList) {
    this.rootView = rootView;
    this.protocolList = protocolList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProtocolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProtocolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build the root's layout params from it.
    // Attaching is done explicitly below and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_protocol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProtocolBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.protocolList;
      RecyclerView protocolList = ViewBindings.findChildViewById(rootView, id);
      if (protocolList == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, because any other root type throws ClassCastException at
      // this cast.
      return new FragmentProtocolBinding((LinearLayout) rootView, protocolList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
