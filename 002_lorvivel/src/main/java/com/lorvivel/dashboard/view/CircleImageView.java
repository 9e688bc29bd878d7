/*
 * Draws its image as a circle: whichever setter is used, the picture ends up in imageBitmap, and
 * buildShader turns it into a scaled, centered shader on fillPaint that onDraw paints as a filled
 * circle, with the shadow bitmap beneath when showShadow is set and a stroke ring on top. Setters
 * called before the view has a size only record the source and leave the work to onSizeChanged,
 * which also fits the shadow rectangles to the new size. imageResId holds a resource until it can
 * be decoded at the view's size.
 */
package com.lorvivel.dashboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.BitmapDecoder;
import com.lorvivel.core.BitmapUtils;
import com.lorvivel.core.NetworkImageView;

public class CircleImageView extends NetworkImageView {

	private boolean strokeEnabled = true;
	private Bitmap imageBitmap;
	/**
	 * -1 means no resource is waiting to be decoded.
	 */
	private int imageResId = -1;
	Paint fillPaint = new Paint();
	Paint strokePaint = new Paint();
	/**
	 * Set by setImageBitmap when null is passed or the view has no size yet, and by
	 * setImageDrawable before layout; onSizeChanged consumes it.
	 */
	private boolean pendingUpdate = false;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private boolean showShadow = false;
	private Paint shadowPaint = new Paint();
	private Bitmap shadowBitmap;

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context) {
		super(context);
	}

	/**
	 * The shadow is decoded only once; onSizeChanged reads its width and height.
	 */
	@Override
	protected void initRequestManager() {
		super.initRequestManager();
		if (shadowBitmap == null)
			shadowBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.lorvivel_sdk_circle_image_shadow);
	}

	public Bitmap getBitmap() {
		return imageBitmap;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		imageBitmap = bm;
		imageResId = -1;
		if (imageBitmap != null) {
			if ((getWidth() != 0) && (getHeight() != 0))
				refreshImage();
			else
				pendingUpdate = true;
		} else {
			pendingUpdate = true;
		}
	}

	/**
	 * Decoding needs the view size, so before layout only imageResId is kept and pendingUpdate is
	 * cleared, which sends onSizeChanged to the resource branch.
	 */
	@Override
	public void setImageResource(int resId) {
		resetForImageResource();
		imageResId = resId;
		imageBitmap = null;
		if ((getWidth() != 0) && (getHeight() != 0)) {
			loadBitmapFromResource();
			invalidate();
		} else {
			imageResId = resId;
			pendingUpdate = false;
		}
	}

	/**
	 * Decodes at the current width and height, then clears imageResId so later size changes
	 * rescale this bitmap instead of decoding again.
	 */
	private void loadBitmapFromResource() {
		imageBitmap = BitmapDecoder.decodeSampledBitmap(getContext(),
									imageResId, getWidth(), getHeight());
		imageResId = -1;
		refreshImage();
	}

	public void setImageDrawable(Drawable drawable) {
		if (drawable == null) {
			imageBitmap = null;
			imageResId = -1;
			invalidate();
		} else {
			imageResId = -1;
			imageBitmap = BitmapUtils.fromDrawable(drawable);
			if ((getWidth() != 0) && (getHeight() != 0)) {
				refreshImage();
				invalidate();
			} else {
				pendingUpdate = true;
			}
		}
	}

	private void refreshImage() {
		buildShader();
		imageResId = -1;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (isInEditMode())
			return;

		// The two rectangles stretch the whole shadow image over the whole view.
		dstRect.left = 0;
		dstRect.right = w - 1;
		dstRect.top = 0;
		dstRect.bottom = h - 1;

		srcRect.left = 0;
		srcRect.right = (shadowBitmap.getWidth() - 1);
		srcRect.top = 0;
		srcRect.bottom = (shadowBitmap.getHeight() - 1);

		if (pendingUpdate || (imageBitmap != null)) {
			pendingUpdate = false;
			refreshImage();
		} else if (imageResId != -1) {
			loadBitmapFromResource();
			invalidate();
		}

	}

	// Scales the bitmap to cover the padded area, centered, and sets it as the fill shader
	private void buildShader() {
		if (imageBitmap == null)
			return;

		int bw = imageBitmap.getWidth();
		int bh = imageBitmap.getHeight();
		int destWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int destHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = 1;
		float dx = 0;
		float dy = 0;

		BitmapShader bmp = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		// Comparing bw*destHeight with destWidth*bh tells which side is relatively wider without
		// dividing. For a 200x100 bitmap in 100x100, 20000 > 10000, so scale = 100/100 = 1 and dx
		// = (100 - 200) * 0.5 = -50, cutting 50 px from each side.
		if ((bw * destHeight) > (destWidth * bh)) {
			scale = (float) destHeight / (float) bh;
			dx = (destWidth - bw * scale) * 0.5f;
		} else {
			scale = (float) destWidth / (float) bw;
			dy = (destHeight - bh * scale) * 0.5f;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		bmp.setLocalMatrix(matrix);
		fillPaint.setAntiAlias(true);
		fillPaint.setShader(bmp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int px = getWidth() / 2;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0);
		strokePaint.setAntiAlias(true);

		// Shadow first, image circle over it, stroke ring last on top.
		if ((showShadow) && (imageBitmap != null) && (fillPaint != null)) {
			canvas.drawBitmap(shadowBitmap, srcRect, dstRect, shadowPaint);
		}
		if ((imageBitmap != null) && (fillPaint != null))
			canvas.drawCircle(px, px, getHeight() / 2, fillPaint);
		if (strokeEnabled)
			canvas.drawCircle(px, px, getHeight() / 2, strokePaint);
	}

	public void setStrokeEnabled(boolean strokeEnabled) {
		this.strokeEnabled = strokeEnabled;
		invalidate();
	}
}
