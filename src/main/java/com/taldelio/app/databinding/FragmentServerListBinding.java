/*
 * Wraps the views of the fragment_server_list layout so callers reach each child through a typed
 * final field instead of repeated id lookups. Both inflate overloads end in bind, and bind can
 * also be given an already inflated root. bind looks up each required child by id in a fixed order
 * and throws a NullPointerException naming the first id it cannot find, so a returned binding
 * holds no null view.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.taldelio.app.R;

/**
 * Only bind creates instances, because the constructor is private, and every field is final, so a
 * binding keeps pointing at the same views for its whole life.
 */
public final class FragmentServerListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipFavorites;

  @NonNull
  public final Chip chipRecommended;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ChipGroup filterChips;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final RecyclerView serverList;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentServerListBinding(@NonNull LinearLayout rootView, @NonNull Chip chipAll,
      @NonNull Chip chipFavorites, @NonNull Chip chipRecommended,
      @NonNull LinearLayout emptyView, @NonNull ChipGroup filterChips,
      @NonNull SearchView searchView, @NonNull RecyclerView serverList,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.chipAll = chipAll;
    this.chipFavorites = chipFavorites;
    this.chipRecommended = chipRecommended;
    this.emptyView = emptyView;
    this.filterChips = filterChips;
    this.searchView = searchView;
    this.serverList = serverList;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the layout's root are not turned into layout
    // params, and the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build layout params for the root. Attaching
    // is left false here and done by hand below, so the view is added to the parent at most once.
    View root = inflater.inflate(R.layout.fragment_server_list, parent, false);
    // When attachToParent is true the parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServerListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after any break it still holds the id that failed. The
    // first missing view in this order ends the search, and later ids are never checked.
    missingId: {
      id = R.id.chipAll;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chipFavorites;
      Chip chipFavorites = ViewBindings.findChildViewById(rootView, id);
      if (chipFavorites == null) {
        break missingId;
      }

      id = R.id.chipRecommended;
      Chip chipRecommended = ViewBindings.findChildViewById(rootView, id);
      if (chipRecommended == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.filterChips;
      ChipGroup filterChips = ViewBindings.findChildViewById(rootView, id);
      if (filterChips == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.serverList;
      RecyclerView serverList = ViewBindings.findChildViewById(rootView, id);
      if (serverList == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // Reached only when all eight lookups found a view. The cast requires the layout's root to
      // be a LinearLayout, otherwise a ClassCastException is thrown here.
      return new FragmentServerListBinding((LinearLayout) rootView, chipAll, chipFavorites,
          chipRecommended, emptyView, filterChips, searchView, serverList, swipeRefresh);
    }
    // Resource names read as package:type/entry, e.g. "com.taldelio.app:id/chipAll".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a null return, so callers of bind never need to null-check the
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
