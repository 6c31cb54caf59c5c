/*
 * Collects twelve shape parts in loosely typed fields and turns them into a ShapeAppearanceModel.
 * The no-argument constructor fills four rounded corner treatments, four zero-size absolute corner
 * sizes and four edges. setAllCornerSizes can then replace the four sizes, and build copies all
 * twelve parts into a new model. Each field's role is set by the model property that build copies
 * it into, not by its name.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

public final class DialogLobbyBrowserBinding implements ViewBinding {
 /**
  * Declared as Object so they can hold treatments, sizes and edges alike; build casts each one
  * back, so a field holding the wrong type fails at that cast.
  */
 public Object appbar;
 public Object btnSubmit;
 public Object chipHideEmpty;
 public Object chipHideFull;
 public Object clearButton;
 public Object emptyRefreshButton;
 public Object emptyView;
 public Object progressBar;
 public Object refreshButton;
 public Object roomList;
 public Object rootView;
 public Object searchText;

 /**
  * The order here matches build. rootView, appbar, btnSubmit and clearButton carry the top-left,
  * top-right, bottom-right and bottom-left corners. chipHideEmpty, chipHideFull,
  * emptyRefreshButton and refreshButton carry the matching sizes. emptyView, progressBar, roomList
  * and searchText carry the top, right, bottom and left edges.
  */
 public DialogLobbyBrowserBinding() {
  RoundedCornerTreatment topLeftCorner = new RoundedCornerTreatment(10);
  RoundedCornerTreatment topRightCorner = new RoundedCornerTreatment(10);
  RoundedCornerTreatment bottomRightCorner = new RoundedCornerTreatment(10);
  RoundedCornerTreatment bottomLeftCorner = new RoundedCornerTreatment(10);
  CornerSize topLeftCornerSize = new AbsoluteCornerSize(0.0f);
  CornerSize topRightCornerSize = new AbsoluteCornerSize(0.0f);
  CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0.0f);
  CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0.0f);
  EdgeTreatment topEdge = new EdgeTreatment();
  EdgeTreatment rightEdge = new EdgeTreatment();
  EdgeTreatment bottomEdge = new EdgeTreatment();
  EdgeTreatment leftEdge = new EdgeTreatment();
  this.rootView = topLeftCorner;
  this.appbar = topRightCorner;
  this.btnSubmit = bottomRightCorner;
  this.clearButton = bottomLeftCorner;
  this.chipHideEmpty = topLeftCornerSize;
  this.chipHideFull = topRightCornerSize;
  this.emptyRefreshButton = bottomRightCornerSize;
  this.refreshButton = bottomLeftCornerSize;
  this.emptyView = topEdge;
  this.progressBar = rightEdge;
  this.roomList = bottomEdge;
  this.searchText = leftEdge;
 }

 /**
  * Leaves every field null; build then copies nulls, because casting null never throws.
  */
 public DialogLobbyBrowserBinding(int i) {
 }

 /**
  * Creates a fresh model on each call but shares the field objects with it. Two models built from
  * one instance therefore hold the same size objects until setAllCornerSizes replaces them.
  */
 public ShapeAppearanceModel build() {
  return ShapeAppearanceModel.builder()
    .setTopLeftCorner((CornerTreatment)this.rootView)
    .setTopRightCorner((CornerTreatment)this.appbar)
    .setBottomRightCorner((CornerTreatment)this.btnSubmit)
    .setBottomLeftCorner((CornerTreatment)this.clearButton)
    .setTopLeftCornerSize((CornerSize)this.chipHideEmpty)
    .setTopRightCornerSize((CornerSize)this.chipHideFull)
    .setBottomRightCornerSize((CornerSize)this.emptyRefreshButton)
    .setBottomLeftCornerSize((CornerSize)this.refreshButton)
    .setTopEdge((EdgeTreatment)this.emptyView)
    .setRightEdge((EdgeTreatment)this.progressBar)
    .setBottomEdge((EdgeTreatment)this.roomList)
    .setLeftEdge((EdgeTreatment)this.searchText)
    .build();
 }

 @Override  // androidx.viewbinding.ViewBinding
 public View getRoot() {
  // rootView holds a corner treatment unless something put a CoordinatorLayout there; the
  // treatment is no view, so it gives null, as the int constructor's null field does.
  return this.rootView instanceof CoordinatorLayout ? (CoordinatorLayout)this.rootView : null;
 }

 /**
  * Example: setAllCornerSizes(8f) followed by build gives all four corners an absolute size of 8,
  * while the corner treatments and edges stay as they were.
  */
 public void setAllCornerSizes(float size) {
  this.chipHideEmpty = new AbsoluteCornerSize(size);
  this.chipHideFull = new AbsoluteCornerSize(size);
  this.emptyRefreshButton = new AbsoluteCornerSize(size);
  this.refreshButton = new AbsoluteCornerSize(size);
 }
}
