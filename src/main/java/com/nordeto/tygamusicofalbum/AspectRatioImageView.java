/*
 * An ImageView that resizes itself while it is measured, so that its box follows the drawable's
 * aspect ratio. The constructor reads the styled attributes once: the matchRatio bits pick which
 * side is derived, and an optional ancestor id, scaled by widthRatio and heightRatio, caps the
 * space available. onMeasure first removes padding from the offered sizes, then applies the
 * ancestor cap. It then rewrites one or both measure specs as EXACTLY before handing them to
 * ImageView.onMeasure.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

   /**
    * All five settings are final and come from the AttributeSet in the constructor, so changing
    * them means building a new view.
    */
   private final boolean matchWidthRatio;
   private final boolean matchHeightRatio;
   /**
    * Fractions of the ancestor's size used as the cap. Both default to 1.0, and when both stay 1.0
    * onMeasure skips the ancestor walk, so a ratio parent alone caps nothing.
    */
   private final double widthRatio;
   private final double heightRatio;
   private final int ratioParentId;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Reads the styleable set with defStyle as the default style attribute; the two-argument form
    * passes 0, so no default style attribute is used.
    */
   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      TypedArray aryAttrs = context.obtainStyledAttributes(attrs,
         R.styleable.AspectRatioImageView, defStyle, 0);

      // matchRatio is a bit set: 1 matches the width ratio, 2 the height ratio
      matchWidthRatio = (aryAttrs.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 1) == 1;
      matchHeightRatio = (aryAttrs.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 2) == 2;
      // A parent id of -1 means none was given, which turns off the ancestor cap below.
      ratioParentId = aryAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
      widthRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      heightRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

      // The TypedArray must be recycled after its last read; every value has already been copied
      // into a field.
      aryAttrs.recycle();
   }

   /**
    * Works on content size: padding is removed from the offered sizes here and added back onto
    * each EXACTLY spec built below, so padding is never scaled with the image.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horzPadding = (getPaddingLeft() + getPaddingRight());
      int vertPadding = (getPaddingTop() + getPaddingBottom());
      // getSize ignores the spec mode, so an AT_MOST or UNSPECIFIED offer is used as if it were
      // the full size.
      double toWidth = MeasureSpec.getSize(widthMeasureSpec) - horzPadding;
      double toHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
      
      if (ratioParentId != -1) {
         if (widthRatio != 1.0 || heightRatio != 1.0) {
            ViewParent parentView = getParent();

            // walk up to the ancestor whose size limits this view; the window root above the
            // top view is not a View, and without a match no cap applies
            while (parentView instanceof View) {
               final View view = (View)parentView;
               final int id = view.getId();

               if (id == ratioParentId) {
                  ViewGroup.LayoutParams lp = view.getLayoutParams();

                  if (lp != null) {
                     // A positive layout size wins over the measured one, because MATCH_PARENT and
                     // WRAP_CONTENT are negative constants. For example, lp.width 400, widthRatio
                     // 0.5 and padding 20 give a cap of 180.
                     double parentWidth = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - horzPadding;
                     double parentHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - vertPadding;

                     // Caps only ever shrink the size; a non-positive cap, such as one from an
                     // ancestor measured at 0, is ignored rather than forcing a zero size.
                     if (parentWidth > 0 && toWidth > parentWidth) {
                        toWidth = parentWidth;
                     }
                     
                     if (parentHeight > 0 && toHeight > parentHeight) {
                        toHeight = parentHeight;
                     }
                  }

                  break;
               }

               parentView = view.getParent();
            }
         }
      }
      Drawable drawable = getDrawable();

      if (drawable != null) {
         // With both bits set, the drawable is fitted inside both limits. The local widthRatio and
         // heightRatio below shadow the fields and hold scale factors, not ancestor fractions.
         if (matchWidthRatio && matchHeightRatio) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableWidth > 0 && drawableHeight > 0) {
               // scale the drawable to fit the available space, keeping its aspect ratio
               double widthRatio = Math.abs(toWidth/drawableWidth);
               double heightRatio = Math.abs(toHeight/drawableHeight);
               // Example: 300 by 400 available and a 100 by 50 drawable give factors 3 and 8, and
               // the smaller one, 3, yields 300 by 150 before padding. Math.abs keeps the factor
               // non-negative when padding exceeds the offered size.
               double scaleRatio = Math.min(widthRatio, heightRatio);
               
               // Adding .5 before the int cast rounds the scaled size to the nearest pixel.
               widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(drawableWidth*scaleRatio + .5) + horzPadding, MeasureSpec.EXACTLY);
		         heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(drawableHeight*scaleRatio + .5) + vertPadding, MeasureSpec.EXACTLY);
               
     		      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {  // drawableWidth or drawableHeight <= 0
               // A drawable that reports no intrinsic size falls back to normal ImageView
               // measuring.
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

         }
         else if (matchWidthRatio) {
            double drawableWidth = drawable.getIntrinsicWidth();

            if (drawableWidth > 0) {
               // Height follows width: a width of 300 with a 200 by 100 drawable gives a height of
               // 150. The width spec passes on unchanged, so only the height is forced.
               toHeight = toWidth * drawable.getIntrinsicHeight() / drawableWidth;
		         heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(toHeight + 0.5) + vertPadding, MeasureSpec.EXACTLY);
     		      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {  // drawableWidth <= 0
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (matchHeightRatio) {
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableHeight > 0) {
               // Mirror of the width case: a height of 300 with a 200 by 100 drawable gives a
               // width of 600, and the height spec is left as offered.
               toWidth = toHeight * drawable.getIntrinsicWidth() / drawableHeight;
		         widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(toWidth + 0.5) + horzPadding, MeasureSpec.EXACTLY);
     		      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {  // drawableHeight <= 0
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else {  // matchWidthRatio == false && matchHeightRatio == false
            // With neither bit set, and likewise with no drawable, the capped sizes are dropped
            // and the original specs pass through untouched.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else {  // drawable == null
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

	}
}
