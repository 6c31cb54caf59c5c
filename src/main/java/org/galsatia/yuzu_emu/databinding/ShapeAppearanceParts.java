/*
 * Collects twelve shape parts in loosely typed fields and turns them into a ShapeAppearanceModel.
 * The no-argument constructor fills four rounded corner treatments, four zero-size absolute corner
 * sizes and four edges. setAllCornerSizes can then replace the four sizes, and build copies all
 * twelve parts into a new model.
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

public final class ShapeAppearanceParts implements ViewBinding {
 /**
  * Declared as Object so they can hold treatments, sizes and edges alike; build casts each one
  * back, so a field holding the wrong type fails at that cast.
  */
 public Object topRightCorner;
 public Object bottomRightCorner;
 public Object topLeftCornerSize;
 public Object topRightCornerSize;
 public Object bottomLeftCorner;
 public Object bottomRightCornerSize;
 public Object topEdge;
 public Object rightEdge;
 public Object bottomLeftCornerSize;
 public Object bottomEdge;
 public Object topLeftCorner;
 public Object leftEdge;

 /**
  * The order here matches build.
  */
 public ShapeAppearanceParts() {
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
  this.topLeftCorner = topLeftCorner;
  this.topRightCorner = topRightCorner;
  this.bottomRightCorner = bottomRightCorner;
  this.bottomLeftCorner = bottomLeftCorner;
  this.topLeftCornerSize = topLeftCornerSize;
  this.topRightCornerSize = topRightCornerSize;
  this.bottomRightCornerSize = bottomRightCornerSize;
  this.bottomLeftCornerSize = bottomLeftCornerSize;
  this.topEdge = topEdge;
  this.rightEdge = rightEdge;
  this.bottomEdge = bottomEdge;
  this.leftEdge = leftEdge;
 }

 /**
  * Leaves every field null; build then copies nulls, because casting null never throws.
  */
 public ShapeAppearanceParts(int i) {
 }

 /**
  * Creates a fresh model on each call but shares the field objects with it. Two models built from
  * one instance therefore hold the same size objects until setAllCornerSizes replaces them.
  */
 public ShapeAppearanceModel build() {
  return ShapeAppearanceModel.builder()
    .setTopLeftCorner((CornerTreatment)this.topLeftCorner)
    .setTopRightCorner((CornerTreatment)this.topRightCorner)
    .setBottomRightCorner((CornerTreatment)this.bottomRightCorner)
    .setBottomLeftCorner((CornerTreatment)this.bottomLeftCorner)
    .setTopLeftCornerSize((CornerSize)this.topLeftCornerSize)
    .setTopRightCornerSize((CornerSize)this.topRightCornerSize)
    .setBottomRightCornerSize((CornerSize)this.bottomRightCornerSize)
    .setBottomLeftCornerSize((CornerSize)this.bottomLeftCornerSize)
    .setTopEdge((EdgeTreatment)this.topEdge)
    .setRightEdge((EdgeTreatment)this.rightEdge)
    .setBottomEdge((EdgeTreatment)this.bottomEdge)
    .setLeftEdge((EdgeTreatment)this.leftEdge)
    .build();
 }

 @Override  // androidx.viewbinding.ViewBinding
 public View getRoot() {
  // topLeftCorner holds a corner treatment unless something put a CoordinatorLayout there; the
  // treatment is no view, so it gives null, as the int constructor's null field does.
  return this.topLeftCorner instanceof CoordinatorLayout ? (CoordinatorLayout)this.topLeftCorner : null;
 }

 /**
  * Example: setAllCornerSizes(8f) followed by build gives all four corners an absolute size of 8,
  * while the corner treatments and edges stay as they were.
  */
 public void setAllCornerSizes(float size) {
  this.topLeftCornerSize = new AbsoluteCornerSize(size);
  this.topRightCornerSize = new AbsoluteCornerSize(size);
  this.bottomRightCornerSize = new AbsoluteCornerSize(size);
  this.bottomLeftCornerSize = new AbsoluteCornerSize(size);
 }
}
