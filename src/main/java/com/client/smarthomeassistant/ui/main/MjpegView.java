/*
 * Frames reach the screen by one path: StreamWorker.run executes the request, Read_Stream splits
 * the body into parts, Decode turns each part into a Bitmap, and Show_Frame stores it in mBitmap
 * and requests a redraw; onDraw and onMeasure only read that field. startStream and stopStream are
 * synchronized on the view and swap the worker. Each worker has its own stopped flag, so a stopped
 * worker that is still unwinding cannot publish frames. All views share one HTTP client.
 */
package com.client.smarthomeassistant.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.services.ServiceProvider;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Shows an MJPEG stream, such as Home Assistant's /api/camera_proxy_stream/camera.x?token=...
 * startStream opens the URL on a background thread, which reads the multipart/x-mixed-replace
 * parts, decodes each JPEG and draws the latest one. stopStream cancels the request, which also
 * unblocks a read in progress, and ends that thread. A stream that ends by itself is not reopened
 * until the next startStream; the last frame stays on screen.
 */
public class MjpegView extends View {
    /** Scales the frame to the view width, keeping its aspect; centred vertically. */
    public static final int MODE_FIT_WIDTH = 1;
    /** Scales the frame to the view height, keeping its aspect; centred horizontally. */
    public static final int MODE_FIT_HEIGHT = 2;
    /** Fills the whole view, ignoring the frame's aspect. */
    public static final int MODE_STRETCH = 3;
    /** Largest size that fits inside the view, keeping the aspect, centred. Other values act as this. */
    public static final int MODE_BEST_FIT = 4;

    // Parts larger than this are treated as a broken stream.
    private static final long MAX_FRAME_SIZE = 16 * 1024 * 1024;
    /**
     * Longest header or delimiter line accepted; readUtf8LineStrict throws if no line break comes
     * within it, which ends the stream.
     */
    private static final long MAX_LINE_SIZE = 8 * 1024;

    /**
     * Shared by every MjpegView and built on first use by Get_Client.
     */
    private static OkHttpClient Http_Client;

    /**
     * Runs layout and visibility changes on the UI thread for the stream thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw, so no rectangle is allocated per frame.
     */
    private final RectF mDest = new RectF();

    private String mUrl;
    private String mEntity = "";
    private int mMode = MODE_BEST_FIT;
    private boolean mAdjustHeight = false;
    private ProgressBar mProgressBar;

    // Latest decoded frame; written by the stream thread, read by onDraw and onMeasure.
    private volatile Bitmap mBitmap;
    /**
     * mWorker and mThread are changed only inside the synchronized startStream and stopStream.
     */
    private StreamWorker mWorker;
    private Thread mThread;

    public MjpegView(Context context) {
        super(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /** The entity id of the camera; only used in the debug messages. */
    public void setEntity(String entity) {
        mEntity = (entity == null) ? "" : entity;
    }

    /** One of MODE_FIT_WIDTH, MODE_FIT_HEIGHT, MODE_STRETCH or MODE_BEST_FIT. */
    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    /** When true the view height follows the frame's aspect for the measured width. */
    public void setAdjustHeight(boolean adjustHeight) {
        mAdjustHeight = adjustHeight;
        requestLayout();
    }

    /** Shown until the first frame arrives, then hidden. */
    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
        // If a frame came before the bar was set, the bar is hidden at once.
        if (mProgressBar != null) mProgressBar.setVisibility(mBitmap == null ? View.VISIBLE : View.GONE);
    }

    /** Starts reading the stream on a background thread. Does nothing if it is already running. */
    public synchronized void startStream() {
        if (mUrl == null || mUrl.isEmpty()) {
            Show_Debug("MjpegView", "No stream url for [" + mEntity + "]");
            return;
        }
        // A finished thread, for instance after the stream ended or the server refused it, lets a
        // new worker start; a running one is left alone.
        if (mThread != null && mThread.isAlive() && !mWorker.mStopped) return;
        Show_Debug("MjpegView", "Start stream [" + mEntity + "]");
        mWorker = new StreamWorker(mUrl);
        mThread = new Thread(mWorker, "MjpegView-" + mEntity);
        // As a daemon, a thread blocked on a read never keeps the process from exiting.
        mThread.setDaemon(true);
        mThread.start();
    }

    /** Stops the stream thread and closes its connection. The last frame stays drawn. */
    public synchronized void stopStream() {
        if (mWorker == null) return;
        Show_Debug("MjpegView", "Stop stream [" + mEntity + "]");
        mWorker.stop();
        // The read loop also checks the interrupt flag between parts.
        mThread.interrupt();
        // Dropping the worker here lets the next startStream create a fresh one without waiting
        // for the old thread to end.
        mWorker = null;
        mThread = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bmp = mBitmap;
        // With adjust height off, or before a usable frame, the normal View measuring applies.
        if (!mAdjustHeight || bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int content = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // Example: width 400 with 10 px padding on each side gives content 380; a 640 by 480 frame
        // gives round(380 * 0.75) = 285, plus the vertical padding.
        int height = Math.round(content * (float) bmp.getHeight() / bmp.getWidth())
                + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local, since the stream thread may replace mBitmap during the draw.
        Bitmap bmp = mBitmap;
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) return;

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (vw <= 0 || vh <= 0) return;
        float bw = bmp.getWidth();
        float bh = bmp.getHeight();
        float dw;
        float dh;
        switch (mMode) {
            case MODE_FIT_WIDTH:
                dw = vw;
                dh = bh * vw / bw;
                break;
            case MODE_FIT_HEIGHT:
                dw = bw * vh / bh;
                dh = vh;
                break;
            case MODE_STRETCH:
                dw = vw;
                dh = vh;
                break;
            default:
                // Example: a 640 by 480 frame in a 300 by 300 area gives scale min(0.469, 0.625) =
                // 0.469, drawn 300 by 225 and placed 37.5 px down.
                float scale = Math.min(vw / bw, vh / bh);
                dw = bw * scale;
                dh = bh * scale;
                break;
        }
        // Centring also places a frame larger than the area symmetrically, which FIT_WIDTH or
        // FIT_HEIGHT can produce; the clip below then cuts both edges equally.
        float x = left + (vw - dw) / 2;
        float y = top + (vh - dh) / 2;
        mDest.set(x, y, x + dw, y + dh);
        canvas.save();
        canvas.clipRect(left, top, left + vw, top + vh);
        canvas.drawBitmap(bmp, null, mDest, mPaint);
        canvas.restore();
    }

    /** Called on the stream thread with each decoded frame. */
    private void Show_Frame(StreamWorker worker, Bitmap bmp) {
        // A frame decoded just as its worker was stopped is dropped here.
        if (worker.mStopped) return;
        // The replaced bitmap is not recycled; onDraw may still hold it in its local.
        Bitmap old = mBitmap;
        mBitmap = bmp;
        final boolean first = (old == null);
        final boolean resized = old == null || old.getWidth() != bmp.getWidth() || old.getHeight() != bmp.getHeight();
        // Layout is needed only when the frame size changes and the height follows it; otherwise a
        // redraw is enough. The view calls go through the main handler because this runs on the
        // stream thread.
        if (first || (resized && mAdjustHeight)) {
            mMainHandler.post(() -> {
                if (first && mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                if (mAdjustHeight) requestLayout();
            });
        }
        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    private static synchronized OkHttpClient Get_Client() {
        if (Http_Client == null) {
            // The stream never ends by itself, so only the wait for a single read is limited. Built
            // from the app's one client, so it shares its connection pool and threads.
            Http_Client = ServiceProvider.getWebSocketOkHttpClientInstance().newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return Http_Client;
    }

    /**
     * Set debug message in the debug zone
     *
     * @param tag the tag of debug
     * @param msg the message of debug
     */
    private static void Show_Debug(String tag, String msg) {
        MainActivity.Show_Debug(tag, msg);
    }

    /** Reads one connection of the stream. Each startStream gets its own worker. */
    private class StreamWorker implements Runnable {
        private final String mStreamUrl;
        private volatile boolean mStopped = false;
        /**
         * Set under the worker's lock, so stop can cancel a call made at the same moment.
         */
        private Call mCall;

        StreamWorker(String url) {
            mStreamUrl = url;
        }

        void stop() {
            Call call;
            // Pairs with the lock in run: either run sees mStopped and never starts the call, or
            // stop sees mCall and cancels it.
            synchronized (this) {
                mStopped = true;
                call = mCall;
            }
            // Cancel closes the socket, so a blocked read returns with an IOException.
            if (call != null) call.cancel();
        }

        @Override
        public void run() {
            Call call;
            synchronized (this) {
                if (mStopped) return;
                call = Get_Client().newCall(new Request.Builder().url(mStreamUrl).build());
                mCall = call;
            }
            // try-with-resources closes the response, and with it the connection, on every exit.
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Show_Debug("MjpegView", "Stream [" + mEntity + "] answered " + response.code());
                    return;
                }
                Read_Stream(body.source(), response.header("Content-Type", ""));
            } catch (Exception e) {
                // A failure after stop is the IOException that cancel causes, so it is not
                // reported.
                if (!mStopped) Show_Debug("MjpegView", "Stream [" + mEntity + "] failed: " + e);
            }
            Show_Debug("MjpegView", "Stream [" + mEntity + "] ended.");
        }

        private void Read_Stream(BufferedSource source, String contentType) throws IOException {
            // The check ignores case; a missing header gives the empty default, which goes on to
            // the boundary search.
            if (contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                // A single picture instead of a stream.
                Decode(source.readByteArray());
                return;
            }
            ByteString delimiter;
            boolean more;
            String boundary = Get_Boundary(contentType);
            if (boundary != null) {
                // Delimiter lines are "--" followed by the boundary; Next_Part skips any preamble
                // up to the first one.
                delimiter = ByteString.encodeUtf8("--" + boundary);
                more = Next_Part(source, delimiter);
            } else {
                // No boundary declared: the first line that starts with "--" is the delimiter.
                String line;
                do {
                    line = source.readUtf8LineStrict(MAX_LINE_SIZE).trim();
                } while (line.isEmpty() && !mStopped);
                if (!line.startsWith("--")) return;
                delimiter = ByteString.encodeUtf8(line);
                more = true;
            }
            // Each part is read whole before the flags are checked again; only cancel ends a
            // blocked read.
            while (more && !mStopped && !Thread.currentThread().isInterrupted()) {
                long length = -1;
                String line;
                // Reads part headers up to the blank line that ends them; only Content-Length is
                // used, and one that does not parse leaves the length unknown.
                while (!(line = source.readUtf8LineStrict(MAX_LINE_SIZE).trim()).isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                        try {
                            length = Long.parseLong(line.substring(colon + 1).trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                byte[] frame;
                if (length >= 0) {
                    // Example: "Content-Length: 52000" reads exactly 52000 bytes, then Next_Part
                    // looks for the following delimiter.
                    if (length > MAX_FRAME_SIZE) throw new IOException("Frame too large: " + length);
                    frame = source.readByteArray(length);
                } else {
                    // No length: the data runs up to the next delimiter, less the line break.
                    // At the end of the stream without a closing delimiter the rest is the frame.
                    long end = source.indexOf(delimiter);
                    if (end > MAX_FRAME_SIZE) throw new IOException("Frame too large: " + end);
                    frame = (end < 0) ? source.readByteArray() : source.readByteArray(end);
                    int size = frame.length;
                    // Example: a part whose bytes before the delimiter are the image plus "\r\n"
                    // loses those two bytes; a bare "\n" loses one.
                    if (size > 0 && frame[size - 1] == '\n') size--;
                    if (size > 0 && frame[size - 1] == '\r') size--;
                    if (size != frame.length) {
                        byte[] trimmed = new byte[size];
                        System.arraycopy(frame, 0, trimmed, 0, size);
                        frame = trimmed;
                    }
                }
                Decode(frame);
                more = Next_Part(source, delimiter);
            }
        }

        /** Skips past the next delimiter line. False at the end of the stream or the closing delimiter. */
        private boolean Next_Part(BufferedSource source, ByteString delimiter) throws IOException {
            long index = source.indexOf(delimiter);
            if (index < 0) return false;
            // Skips any bytes before the delimiter and the delimiter itself, then reads the rest
            // of its line; a closing "--boundary--" leaves "--" and ends the loop.
            source.skip(index + delimiter.size());
            String rest = source.readUtf8LineStrict(MAX_LINE_SIZE);
            return !rest.startsWith("--");
        }

        private void Decode(byte[] data) {
            // An empty part, or one BitmapFactory cannot decode, is skipped without ending the
            // stream.
            if (mStopped || data.length == 0) return;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) Show_Frame(this, bmp);
        }
    }

    /**
     * The boundary parameter of a multipart Content-Type, without quotes and without leading
     * dashes (some servers declare it with the "--" of the delimiter line), or null.
     */
    private static String Get_Boundary(String contentType) {
        // Example: multipart/x-mixed-replace; boundary="--frame" gives frame, and the delimiter
        // becomes --frame.
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String value = param.substring("boundary=".length()).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                while (value.startsWith("-")) value = value.substring(1);
                // An empty or all-dash value gives null, so Read_Stream takes the delimiter from
                // the body instead.
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }
}
