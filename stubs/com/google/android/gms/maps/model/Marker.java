/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): a marker on the stand-in map, which draws its image and, once shown, its info
 * window (title and snippet).
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class Marker {

	private final MarkerOptions options;

	private final Runnable onChange;

	private boolean draggable;

	private boolean infoWindowShown;

	/** onChange is run after each change that alters the marker's drawing. */
	public Marker(MarkerOptions options, Runnable onChange) {
		this.options = options;
		this.onChange = onChange;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setPosition(LatLng position) {
		options.position = position;
		onChange.run();
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public void setSnippet(String snippet) {
		options.snippet = snippet;
		onChange.run();
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		onChange.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** Draws the marker with its anchor on (x, y), the info window above it when shown. */
	public void draw(Canvas canvas, Context context, float x, float y) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap image = options.icon == null ? null : options.icon.decode(context);
		float top = y;
		if (image != null) {
			top = y - options.anchorV * image.getHeight();
			canvas.drawBitmap(image, x - options.anchorU * image.getWidth(), top, paint);
		} else {
			float radius = 10 * context.getResources().getDisplayMetrics().density;
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y - radius, radius, paint);
			top = y - 2 * radius;
		}
		if (!infoWindowShown) {
			return;
		}
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
		float line = paint.getFontSpacing();
		String[] lines = { options.title == null ? "" : options.title,
				options.snippet == null ? "" : options.snippet };
		float width = Math.max(paint.measureText(lines[0]), paint.measureText(lines[1])) + line;
		float bottom = top - line / 4;
		paint.setColor(Color.WHITE);
		canvas.drawRect(x - width / 2, bottom - 2.5f * line, x + width / 2, bottom, paint);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(lines[0], x, bottom - 1.5f * line, paint);
		canvas.drawText(lines[1], x, bottom - 0.5f * line, paint);
	}
}
