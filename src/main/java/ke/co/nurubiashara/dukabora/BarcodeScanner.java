/*
 * A full-screen scanner activity that opens the camera preview on a SurfaceView and passes each
 * frame's luminance to ZXing on a worker thread. It returns the first decoded text to its caller
 * as a RESULT_OK Intent. The camera is opened in surfaceCreated, and only after the camera
 * permission is granted, because setupUi is what registers the surface callback. onPreviewFrame
 * lets one decode run at a time through the decoding flag. The finished flag stops further frames
 * once a result is delivered. releaseCamera is shared by surfaceDestroyed and onPause, and its
 * null check makes a second call do nothing; onResume opens the camera again when the surface
 * outlived the pause, since surfaceCreated then does not run.
 */
package ke.co.nurubiashara.dukabora;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen camera scanner backed directly by ZXing.
 * Configured to decode QR codes and 1D product barcodes
 * (EAN-13/8, UPC-A/E, Code 128, Code 39/93, ITF, Codabar).
 * Uses android.hardware.Camera for the preview.
 */
public final class BarcodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Key of the Intent extra that carries the decoded text back to the caller, together with
     * RESULT_OK.
     */
    static final String EXTRA_CODE = "barcode";

    SurfaceView preview;
    Camera camera;
    MultiFormatReader reader;
    /**
     * Set by compareAndSet in onPreviewFrame and cleared in the worker's finally block, so frames
     * that arrive while a decode is running are dropped instead of queued.
     */
    final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Becomes true once a code is decoded; frames and workers check it so the result is returned
     * only once.
     */
    boolean finished;
    /**
     * Flipped only after the camera reports torch support, so the button label stays in step with
     * the real flash mode.
     */
    boolean torchOn;
    /** The live preview surface, from surfaceCreated until surfaceDestroyed. */
    SurfaceHolder surface;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xff0f172a);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The reader is set up before the permission check so it is ready whichever path reaches
        // setupUi.
        reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR,
                BarcodeFormat.QR_CODE));
        // TRY_HARDER makes ZXing spend more time per frame in exchange for better recognition of
        // hard-to-read codes.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        // Without the permission the UI is not built yet; onRequestPermissionsResult builds it,
        // and request code 41 must match the check there.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 41);
            return;
        }
        setupUi();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // An empty results array, as for an interrupted request, counts as a denial and closes the
        // scanner.
        if (code == 41 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            setupUi();
        } else {
            Toast.makeText(this, "Camera permission is required to scan barcodes.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Builds the preview, a drawn overlay and a top bar of Close and Flash buttons; the camera
     * itself starts only when the surface exists.
     */
    void setupUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new SurfaceView(this);
        // Registering this activity as the holder callback is what leads to surfaceCreated opening
        // the camera.
        preview.getHolder().addCallback(this);
        preview.setOnClickListener(v -> triggerFocus());
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Draws the scan window as a visual guide only; decodeYuv crops the frame on its own
        // terms. For example, with w=1080 and density 3, boxW=885, boxH=630 and left=97.
        View overlay = new View(this) {
            final Paint dim = new Paint();
            final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint laser = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas c) {
                int w = getWidth(), h = getHeight();
                int boxW = (int) (w * 0.82f);
                int boxH = dp(210);
                int left = (w - boxW) / 2;
                int top = (h - boxH) / 2 - dp(16);
                int right = left + boxW, bottom = top + boxH;
                dim.setColor(0x880f172a);
                // These four rectangles dim everything above, below, left and right of the window
                // and leave the window itself clear.
                c.drawRect(0, 0, w, top, dim);
                c.drawRect(0, bottom, w, h, dim);
                c.drawRect(0, top, left, bottom, dim);
                c.drawRect(right, top, w, bottom, dim);

                // Four accent corners.
                box.setColor(0xff2563eb);
                box.setStyle(Paint.Style.STROKE);
                box.setStrokeWidth(dp(4));
                // Each corner accent is two strokes of length dp(28) running along the box edges
                // from the corner point.
                int corner = dp(28);
                c.drawLine(left, top, left + corner, top, box);
                c.drawLine(left, top, left, top + corner, box);
                c.drawLine(right - corner, top, right, top, box);
                c.drawLine(right, top, right, top + corner, box);
                c.drawLine(left, bottom, left + corner, bottom, box);
                c.drawLine(left, bottom - corner, left, bottom, box);
                c.drawLine(right - corner, bottom, right, bottom, box);
                c.drawLine(right, bottom - corner, right, bottom, box);

                laser.setColor(0xffef4444);
                laser.setStrokeWidth(dp(2));
                int mid = (top + bottom) / 2;
                // The laser line runs across the vertical middle of the box, inset dp(14) from
                // each side.
                c.drawLine(left + dp(14), mid, right - dp(14), mid, laser);

                txt.setColor(Color.WHITE);
                txt.setTextSize(dp(14));
                txt.setTextAlign(Paint.Align.CENTER);
                txt.setTypeface(Typeface.DEFAULT_BOLD);
                // The hint text is centred horizontally and drawn dp(18) above the top edge of the
                // box.
                c.drawText("Point at any barcode or QR code  ·  Tap to focus", w / 2f, top - dp(18), txt);
            }
        };
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setPadding(dp(16), dp(16), dp(16), dp(16));
        Button close = pillBtn("✕  Close", 0xaa0f172a);
        close.setOnClickListener(v -> finish());
        controls.addView(close);
        Space space = new Space(this);
        // A zero-width Space with weight 1 takes up the free width, which pushes the Flash button
        // to the right edge.
        controls.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
        Button torch = pillBtn("Flash", 0xaa0f172a);
        torch.setOnClickListener(v -> toggleTorch(torch));
        controls.addView(torch);
        root.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP));
        setContentView(root);
    }

    /**
     * Makes a white-text button with a rounded translucent background; clearing the state list
     * animator removes the default press elevation.
     */
    Button pillBtn(String text, int bg) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(14);
        b.setStateListAnimator(null);
        android.graphics.drawable.GradientDrawable bgd = new android.graphics.drawable.GradientDrawable();
        bgd.setColor(bg);
        bgd.setCornerRadius(dp(20));
        b.setBackground(bgd);
        b.setPadding(dp(18), dp(8), dp(18), dp(8));
        return b;
    }

    /**
     * Starts a one-off autofocus with an empty callback; exceptions from cameras that lack
     * autofocus are ignored.
     */
    void triggerFocus() {
        if (camera == null) return;
        try {
            camera.autoFocus((ok, c) -> {});
        } catch (Exception e) { /* unsupported */ }
    }

    /**
     * Does nothing if there is no camera or it lists no torch mode; otherwise it switches between
     * torch and off and updates the label.
     */
    void toggleTorch(Button torch) {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
            torchOn = !torchOn;
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            torch.setText(torchOn ? "Flash ON" : "Flash");
        } catch (Exception ignored) { }
    }

    /**
     * Opens the default camera and rotates the display 90° for portrait, then picks focus mode and
     * preview size before starting the preview.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90); // portrait preview on phones
            Camera.Parameters p = camera.getParameters();
            // Prefer continuous autofocus, falling back to plain autofocus.
            List<String> focus = p.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Supported preview size 640–1280 wide whose width is closest to 960.
            Camera.Size best = p.getPreviewSize();
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (s.width >= 640 && s.width <= 1280 && Math.abs(s.width - 960) < Math.abs(best.width - 960)) {
                    best = s;
                }
            }
            p.setPreviewSize(best.width, best.height);
            // NV21 puts the full-resolution Y plane in the first width×height bytes, which is the
            // only part onPreviewFrame copies.
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            camera.setPreviewDisplay(holder);
            // Every preview frame now goes to onPreviewFrame on the camera's callback thread.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to open camera: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { surface = null; releaseCamera(); }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surface != null && camera == null) surfaceCreated(surface);
    }

    /**
     * Safe to call twice, because the field is nulled after the first release; errors from an
     * already-failed camera are ignored.
     */
    void releaseCamera() {
        if (camera != null) {
            try {
                // The callback is cleared before stopping so that no frame reaches onPreviewFrame
                // during or after release.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) { }
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Returns at once after a result, and on null arguments.
        if (finished || data == null || cam == null) return;
        if (!decoding.compareAndSet(false, true)) return;
        // The frame size is read from the camera parameters, not from the buffer, so it matches
        // the size chosen in surfaceCreated.
        Camera.Size size = cam.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // Copy just the luminance plane; the callback buffer is returned to the camera after this.
        byte[] luma = new byte[w * h];
        // Math.min keeps the copy inside a short buffer; any bytes not copied stay zero.
        System.arraycopy(data, 0, luma, 0, Math.min(data.length, luma.length));
        // A fresh thread per accepted frame keeps the camera thread free; the decoding flag
        // ensures only one is alive at a time.
        new Thread(() -> {
            try {
                // Try the frame rotated 90° first (matches our display orientation),
                // then the raw orientation as a fallback.
                byte[] rotated = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Rotates 90° clockwise: pixel (x, y) of the w-wide frame moves to row x,
                        // column h-1-y of an h-wide image. With w=4 and h=3, source index 0 lands
                        // at index 2, the top-right.
                        rotated[x * h + (h - 1 - y)] = luma[y * w + x];
                    }
                }
                // The rotated image is h pixels wide and w pixels tall, so the dimensions are
                // passed swapped.
                String text = decodeYuv(rotated, h, w); // dimensions are swapped after rotation
                if (text == null) text = decodeYuv(luma, w, h);
                // A null text means neither orientation decoded, and this frame is simply dropped.
                if (text == null || finished) return;
                finished = true;
                String result = text;
                runOnUiThread(() -> {
                    // The beep is best-effort; a ToneGenerator failure must not stop the result
                    // from being returned.
                    // The generator is released once the 130 ms beep has played.
                    try {
                        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 85);
                        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 130);
                        new android.os.Handler(getMainLooper()).postDelayed(tone::release, 200);
                    } catch (Exception ignored) { }
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CODE, result);
                    setResult(RESULT_OK, intent);
                    finish();
                });
            } finally {
                // Runs on success, on failure and on early return, so the next frame can always
                // start a decode.
                decoding.set(false);
            }
        }).start();
    }

    /**
     * Returns the decoded text, or null when nothing is found, the text is empty or ZXing throws.
     */
    String decodeYuv(byte[] luma, int width, int height) {
        try {
            // Crop the centre of the frame: 85% of the width, 65% of the height.
            int cropW = (int) (width * 0.85f), cropH = (int) (height * 0.65f);
            int left = (width - cropW) / 2, top = (height - cropH) / 2;
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    luma, width, height, left, top, cropW, cropH, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // decodeWithState keeps the hints from onCreate instead of passing new ones on each
            // call.
            Result result = reader.decodeWithState(bitmap);
            if (result == null || result.getText() == null || result.getText().isEmpty()) return null;
            return result.getText();
        } catch (NotFoundException nf) {
            return null;
        } catch (Exception ex) {
            return null;
        } finally {
            // The reader is reset after every attempt so state left by one decode does not carry
            // into the next.
            reader.reset();
        }
    }

    /**
     * Converts dp to pixels by the screen density; at density 2.75, dp(16) is 44.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
