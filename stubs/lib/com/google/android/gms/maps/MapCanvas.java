// Part of the Play services maps stand-in (no counterpart in the library): the plain view of a
// GoogleMap. It draws the markers around the camera target (flat projection), drags the camera,
// and turns taps into marker, info-window and map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MapCanvas extends View {

    private final GoogleMap map;
    private final float density;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    MapCanvas(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.rgb(232, 228, 216));
        paint.setTextSize(14 * density);
    }

    private double pixelsPerDegree() {
        // The scale depends on zoom alone, and the drawing ignores tilt and bearing, unlike the
        // Maps SDK, whose view tilts and rotates with the camera.
        return 256 * density * Math.pow(2, map.getCameraPosition().zoom) / 360;
    }

    private float x(LatLng position) {
        return (float) (getWidth() / 2f + (position.longitude - map.getCameraPosition().target.longitude) * pixelsPerDegree());
    }

    private float y(LatLng position) {
        // Latitude maps linearly to y here, unlike the Mercator projection of the Maps SDK, so
        // north-south distances are not stretched away from the equator as they are there.
        return (float) (getHeight() / 2f - (position.latitude - map.getCameraPosition().target.latitude) * pixelsPerDegree());
    }

    private Drawable icon(Marker marker) {
        if (marker.getIcon() == null) {
            return null;
        }
        int id = marker.getIcon().getResourceId();
        Drawable drawable = icons.get(id);
        if (drawable == null) {
            drawable = getContext().getResources().getDrawable(id, null);
            icons.put(id, drawable);
        }
        return drawable;
    }

    /** Where the marker is drawn: its icon with the bottom centre on the position, or a 24 dp dot. */
    private RectF bounds(Marker marker) {
        float x = x(marker.getPosition());
        float y = y(marker.getPosition());
        Drawable drawable = icon(marker);
        float w = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 24 * density;
        float h = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 24 * density;
        return new RectF(x - w / 2, y - h, x + w / 2, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Marker marker : map.markers) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            RectF r = bounds(marker);
            Drawable drawable = icon(marker);
            if (drawable != null) {
                drawable.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                drawable.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            }
        }
        Marker marker = map.getInfoWindowMarker();
        if (marker != null && marker.isVisible() && marker.getPosition() != null) {
            String snippet = marker.getSnippet();
            RectF r = infoWindow(marker);
            float pad = 8 * density;
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title(marker), r.left + pad, r.top + pad + paint.getTextSize(), paint);
            if (snippet != null) {
                canvas.drawText(snippet, r.left + pad, r.top + pad + 1.3f * paint.getTextSize() + paint.getTextSize(), paint);
            }
        }
    }

    private static String title(Marker marker) {
        return marker.getTitle() == null ? "" : marker.getTitle();
    }

    /** The info window's box: title and snippet lines, just above the marker. */
    private RectF infoWindow(Marker marker) {
        String snippet = marker.getSnippet();
        float pad = 8 * density;
        float line = paint.getTextSize() * 1.3f;
        float width = Math.max(paint.measureText(title(marker)), snippet == null ? 0 : paint.measureText(snippet)) + 2 * pad;
        float height = (snippet == null ? 1 : 2) * line + 2 * pad;
        RectF r = bounds(marker);
        return new RectF(r.centerX() - width / 2, r.top - height, r.centerX() + width / 2, r.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag moves the camera here; the Maps SDK also zooms, rotates and tilts
        // with gestures, which this view ignores.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    CameraPosition camera = map.getCameraPosition();
                    double ppd = pixelsPerDegree();
                    LatLng target = new LatLng(camera.target.latitude + (event.getY() - lastY) / ppd,
                            camera.target.longitude - (event.getX() - lastX) / ppd);
                    map.moveCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), false);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraSettled();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Marker shown = map.getInfoWindowMarker();
        if (shown != null && shown.isVisible() && shown.getPosition() != null && infoWindow(shown).contains(x, y)) {
            map.clickInfoWindow(shown);
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.isVisible() && marker.getPosition() != null && bounds(marker).contains(x, y)) {
                map.clickMarker(marker);
                return;
            }
        }
        map.clickMap();
    }
}
