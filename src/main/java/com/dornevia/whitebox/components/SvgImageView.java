/*
 * An ImageView that shows an SVG resource, chosen either by the first attribute of its styleable
 * or by setSvg. The picture is built lazily: at draw time it is fetched from SvgCache once and
 * kept in pictureDrawable until setSvg picks another resource and clears it. In the layout editor,
 * onDraw instead fills the measured area with a light grey rectangle, which onMeasure sizes.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.svg.SVG;
import com.dornevia.whitebox.components.svg.SVGBuilder;
import com.dornevia.whitebox.components.svg.SvgCache;

public class SvgImageView extends ImageView
{
    protected int svgResourceId = 0;
    protected PictureDrawable pictureDrawable = null;

    protected Paint meterRectanglePaint;
    protected RectF rectangle;

    public SvgImageView(Context context)
    {
        this(context, null);
    }

    public SvgImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SvgImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Index 0 of the SvgImageView styleable holds the resource id, where 0 means none.
        // parseAttributes recycles the array, so it must not be read after that call.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SvgImageView);
        parseAttributes(a);

        init();
    }

    private void init()
    {
        meterRectanglePaint = new Paint();
        meterRectanglePaint.setColor(0xFFD0D0D0);
        meterRectanglePaint.setAntiAlias(true);

        rectangle = new RectF();
    }

    private void parseAttributes(TypedArray a)
    {
        svgResourceId = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the size parts of both specs as the measured size and reuses them for the
        // edit-mode placeholder rectangle.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        rectangle.set(0, 0, width, height);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if (Build.VERSION.SDK_INT >= 11)
        {
            // Renders this view in software so the picture drawable can be drawn, because
            // drawPicture is not supported on hardware-accelerated canvases at older API levels.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (this.isInEditMode())
        {
            canvas.drawRect(rectangle, meterRectanglePaint);
        }
        else
        {
            updateDrawable();
        }
    }

    private void updateDrawable()
    {
        // Loads only when a resource is set and nothing is cached yet. The edit-mode branch builds
        // the SVG directly rather than going through SvgCache.
        if (svgResourceId != 0 && pictureDrawable == null)
		{
			if (isInEditMode())
			{
				SVG svg = new SVGBuilder()
						.readFromResource(getResources(), svgResourceId)
						.build();

				pictureDrawable = new PictureDrawable(svg.getPicture());
			}
			else
			{
				pictureDrawable = SvgCache.getSvgPictureDrawable(getContext().getResources(), svgResourceId);
			}
		}
		if (pictureDrawable != null)
        	setImageDrawable(pictureDrawable);
    }

    public int getSvg()
    {
        return svgResourceId;
    }

    /**
     * Sets an SVG drawable resource as the content of this SVG view.
     */
    public boolean setSvg(int resId)
    {
        // Returns false and does nothing when the id is unchanged. Otherwise it drops the cached
        // picture and loads the new one at once. With id 0 nothing is loaded, and the current
        // image stays.
        if (svgResourceId == resId)
            return false;

        svgResourceId = resId;
        pictureDrawable = null;

        updateDrawable();

        return true;
    }
}
