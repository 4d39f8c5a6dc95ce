/*
 * Binds the fragment_servers layout, whose only required child is a RecyclerView, under a
 * ConstraintLayout root. The inflate overloads inflate the layout and hand the root to bind. bind
 * throws a NullPointerException with the resource name when the list is absent.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class FragmentServersBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView serversRecyclerView;

  private FragmentServersBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView serversRecyclerView) {
    this.rootView = rootView;
    this.serversRecyclerView = serversRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here. Attaching happens below, and only if
    // requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_servers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, the reported id can only be serversRecyclerView.
    missingId: {
      id = R.id.serversRecyclerView;
      RecyclerView serversRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (serversRecyclerView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root, otherwise ClassCastException.
      return new FragmentServersBinding((ConstraintLayout) rootView, serversRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
