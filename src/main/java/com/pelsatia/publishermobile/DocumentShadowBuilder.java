package com.pelsatia.publishermobile;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DocumentShadowBuilder extends View.DragShadowBuilder {

	private int _startX;
	private int _startY;

	// The drag shadow img
	private static Drawable _shadow;

	public DocumentShadowBuilder(View v, int x, int y) {
		super(v);
		// Initialize the drag shadow imgs.
		_shadow = new BitmapDrawable(v.getResources(), v.getDrawingCache());
		_startX = x;
		_startY = y;
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {

		// The shadow is drawn at a third of the dragged view's size.
		int width = getView().getWidth() / 3;
		int height = getView().getHeight() / 3;

		// Sets the size parameter's width and height values. These get back to
		// the system which passes them to Canvas.
		_shadow.setBounds(0, 0, width, height);
		size.set(width, height);

		// Sets the touch point's position relative to the scaled start
		// position of the drag
		touch.set(_startX / 3, _startY / 3);

	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		_shadow.draw(canvas);
	}
}
