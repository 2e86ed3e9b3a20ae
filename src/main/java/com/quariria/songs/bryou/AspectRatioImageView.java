/*
 * Measures an image view so its drawable keeps its aspect ratio while filling the width, the
 * height, or the largest box that fits both, as chosen by a bit mask from layout attributes. The
 * constructor reads the mask, an optional ancestor id and two ratios once. onMeasure first narrows
 * the available space to those fractions of that ancestor's size. It then turns the drawable's
 * intrinsic size into EXACTLY specs that it passes to ImageView's own measuring. With no drawable
 * or no adjustment bit, the incoming specs are passed on unchanged.
 */
package com.quariria.songs.bryou;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView widget which scales the image to fill the specified dimension,
 * while maintaining its aspect ratio.
 */

public class AspectRatioImageView extends ImageView 
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    /**
     * These are fractions of the ancestor's width and height that bound the available space. Both
     * default to 1.0, and when both stay at 1.0 the ancestor limit is skipped even if an id was
     * given.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int style)
    {
        super(context, attrs, style);
        // The style argument is passed as the default style attribute, so a theme style can supply
        // these values when the layout omits them.
        TypedArray labeledAttrs = context.obtainStyledAttributes
                (attrs, R.styleable.AspectRatioImageView, style, 0);
        int mode = labeledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0);

        // Bit 1 of the mask asks for width-driven sizing and bit 2 for height-driven sizing. A
        // value of 3 sets both and fits the whole box, and the default 0 leaves measuring to
        // ImageView.
        adjustWidth = (mode & 1) == 1;
        adjustHeight = (mode & 2) == 2;

        // NO_ID means no ancestor id was given, and the ancestor size limit below is skipped.
        parentId = labeledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = labeledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = labeledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray is recycled only after all five values are read, since it must not be
        // used after recycling.
        labeledAttrs.recycle();
    }

    @Override
    protected void onMeasure (int widthSpec, int heightSpec)
    {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);

        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        // Sizes are worked out inside the padding, and the padding is added back onto each EXACTLY
        // spec made below.
        double width = MeasureSpec.getSize(widthSpec) - padH;
        double height = MeasureSpec.getSize(heightSpec) - padV;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Don't go bigger than the view size that we're adjusting to
            View parentView = (View)getParent();
            // Walks up the parents and stops at the first one whose id matches.
            while (null != parentView) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    double w;
                    double h;
                    int size;

                    if (null != layoutParams) {
                        // A fixed layout size in pixels is used when positive. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured size. Example: a 400-pixel-wide ancestor with widthRatio 0.5
                        // and 20 pixels of horizontal padding gives w = 400 * 0.5 - 20 = 180.
                        if (layoutParams.width > 0)
                            size = layoutParams.width;
                        else
                            size = parentView.getMeasuredWidth();
                        w = size * widthRatio - padH;

                        if (layoutParams.height > 0)
                            size = layoutParams.height;
                        else
                            size = parentView.getMeasuredHeight();
                        h = size * heightRatio - padV;

                        // The limit can only shrink the space. A non-positive limit, as from an
                        // ancestor not yet measured, is ignored.
                        if (0 < w && width > w) width = w;
                        if (0 < h && height > h) height = h;
                    }
                    // The search ends at the first match even when that ancestor has no layout
                    // params.
                    break;
                }
                else
                    parentView = (View)parentView.getParent();
            }
        }

       // here the logic to maximize the image dimensions
       Drawable d = getDrawable();
       if(d != null){
           if (adjustWidth && adjustHeight) {
               // scale to fill entire dimension
               double iw = d.getIntrinsicWidth();
               double ih = d.getIntrinsicHeight();
               if (0.0 < iw && 0.0 < ih) {
                   double XFactor = Math.abs(width/iw);
                   double YFactor = Math.abs(height/ih);
                   // The smaller factor keeps the whole image inside the box. Example: a 200x100
                   // drawable in a 300x300 box gives factors 1.5 and 3, so the view measures
                   // 300x150 plus padding. An unspecified dimension sets no limit, so the other
                   // one gives the factor.
                   double factor = widthMode == MeasureSpec.UNSPECIFIED ? YFactor
                           : heightMode == MeasureSpec.UNSPECIFIED ? XFactor : Math.min(XFactor, YFactor);

                   iw *= factor;
                   ih *= factor;
                   // Adding .5 before the int cast rounds to the nearest pixel. The EXACTLY specs
                   // make ImageView take this size.
                   super.onMeasure(MeasureSpec.makeMeasureSpec((int)(iw+.5)+padH, MeasureSpec.EXACTLY),
                                   MeasureSpec.makeMeasureSpec((int)(ih+.5)+padV, MeasureSpec.EXACTLY));
               }
               else
                   super.onMeasure(widthSpec, heightSpec);
           } else {
               int iw;
               int ih;
               double intrinsicHeight;
               double intrinsicWidth;

               if (adjustWidth) {
                   // fill available width preserving aspect ratio
                   intrinsicWidth = d.getIntrinsicWidth();
                   intrinsicHeight = d.getIntrinsicHeight();
                   if (0.0 < intrinsicWidth) {
                       // Height follows width by the drawable's ratio. Example: a 200x100 drawable
                       // in a width of 300 gives ih = (int)(0.5 + 300 * 100 / 200) = 150, so the
                       // height spec is 150 plus vertical padding while the width spec passes
                       // through.
                       ih = (int)(0.5 + width * intrinsicHeight / intrinsicWidth);
                       super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(ih+padV, MeasureSpec.EXACTLY));
                   }
                   else
                       super.onMeasure(widthSpec, heightSpec);
               } else if (adjustHeight) {
                   // fill available height preserving aspect ratio
                   intrinsicHeight = d.getIntrinsicHeight();
                   intrinsicWidth = d.getIntrinsicWidth();
                   if (0.0 < intrinsicHeight) {
                       // This mirrors the width case: a height of 90 with a 200x100 drawable gives
                       // iw = (int)(0.5 + 90 * 200 / 100) = 180, and the height spec passes
                       // through.
                       iw = (int)(0.5 + height * intrinsicWidth / intrinsicHeight);
                       super.onMeasure(MeasureSpec.makeMeasureSpec(iw+padH, MeasureSpec.EXACTLY), heightSpec);
                   }
                   else
                       super.onMeasure(widthSpec, heightSpec);
               } else
                   super.onMeasure(widthSpec, heightSpec);
           }
       }
       else
           super.onMeasure(widthSpec, heightSpec);
    }
}
