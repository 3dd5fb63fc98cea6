// Stand-in for Google Maps' GoogleMap: camera, markers and polylines of a tile-less MapView, moved by code or by dragging.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);
    // Web Mercator stops short of the poles.
    private static final double MAX_LATITUDE = 85.05112878;

    /** Ready, idle and animation-end callbacks all go through this main-looper handler. */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final MapView view;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private final Runnable idle = () -> {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    };
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private Runnable animationEnd;
    private CancelableCallback animationCallback;
    private float lastX, lastY;
    private boolean dragging;

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        uiSettings = new UiSettings(options == null || options.scrollGesturesEnabled);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Jumps there; the idle listener is called from the main looper afterwards. */
    public void moveCamera(CameraUpdate update) {
        startMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.resolve(view));
        handler.post(idle);
    }

    /** Jumps there at once; callback.onFinish and then the idle listener follow durationMs later. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        startMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.resolve(view));
        animationCallback = callback;
        animationEnd = () -> {
            animationEnd = null;
            animationCallback = null;
            // Posted first, so a move started from onFinish drops it.
            handler.post(idle);
            if (callback != null) {
                callback.onFinish();
            }
        };
        handler.postDelayed(animationEnd, durationMs);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    // No location layer is drawn here.
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Called on a tap on a marker's image; there are no info windows, so the result changes nothing. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** A new move drops a pending idle call and cancels a running animation before telling the listener. */
    private void startMove(int reason) {
        handler.removeCallbacks(idle);
        if (animationEnd != null) {
            handler.removeCallbacks(animationEnd);
            CancelableCallback cancelled = animationCallback;
            animationEnd = null;
            animationCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        view.invalidate();
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : polylines) {
            Path path = new Path();
            for (LatLng point : polyline.getPoints()) {
                PointF p = toScreen(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : markers) {
            BitmapDescriptor icon = marker.getIcon();
            if (icon == null) {
                canvas.drawOval(markerRect(marker), paint);
            } else {
                canvas.drawBitmap(icon.bitmap, null, markerRect(marker), null);
            }
        }
    }

    /** A drag pans the camera (when scroll gestures are on); a tap without a drag may hit a marker. */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                if (!uiSettings.scrollGesturesEnabled
                        || (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
                    break;
                }
                if (!dragging) {
                    dragging = true;
                    startMove(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                double scale = worldPixels();
                setCamera(new CameraPosition(new LatLng(latitude(worldY(camera.target.latitude) - dy / scale),
                        longitude(worldX(camera.target.longitude) - dx / scale)), camera.zoom));
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    idle.run();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        // The last added marker is drawn on top, so it is hit first.
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markerRect(markers.get(i)).contains(x, y)) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
    }

    /** The marker's image with its bottom centre on the position; without an image, a 16 dp dot. */
    private RectF markerRect(Marker marker) {
        PointF p = toScreen(marker.getPosition());
        BitmapDescriptor icon = marker.getIcon();
        float density = view.getResources().getDisplayMetrics().density;
        float width = icon == null ? 16 * density : icon.bitmap.getWidth();
        float height = icon == null ? 16 * density : icon.bitmap.getHeight();
        return new RectF(p.x - width / 2, p.y - height, p.x + width / 2, p.y);
    }

    private PointF toScreen(LatLng point) {
        double scale = worldPixels();
        return new PointF((float) ((worldX(point.longitude) - worldX(camera.target.longitude)) * scale + view.getWidth() / 2.0),
                (float) ((worldY(point.latitude) - worldY(camera.target.latitude)) * scale + view.getHeight() / 2.0));
    }

    /** Width of the whole world in pixels at the camera's zoom: 256 dp at zoom 0, doubling per level. */
    private double worldPixels() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    // Web Mercator in world units: x and y run from 0 to 1, west to east and north to south.
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
