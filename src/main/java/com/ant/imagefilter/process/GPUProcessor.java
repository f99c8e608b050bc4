package com.ant.imagefilter.process;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A processor that renders on its own render thread. Its callbacks are delivered on the looper
 * given to the constructor.
 */
public abstract class GPUProcessor<Req, Resp> {

    public interface Callback<Req, Resp> {
        void onInitialize(GPUProcessor<Req, Resp> processor);

        void onResponse(Req req, Resp resp);
    }

    private final Callback<Req, Resp> callback;
    private final Handler callbackHandler;
    private final HandlerThread renderThread;
    private final Handler renderHandler;

    public GPUProcessor(Callback<Req, Resp> callback, Looper looper) {
        this.callback = callback;
        callbackHandler = new Handler(looper);
        renderThread = new HandlerThread("GPUProcessor");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        // Posting through the render thread first means onInitialize arrives only once that thread
        // runs, and on the callback looper.
        renderHandler.post(() -> callbackHandler.post(() -> callback.onInitialize(this)));
    }

    /**
     * Renders the request on the render thread and answers through onResponse.
     */
    protected void request(final Req req) {
        // One render thread serialises renders, so responses arrive in request order.
        renderHandler.post(() -> {
            final Resp resp = render(req);
            callbackHandler.post(() -> callback.onResponse(req, resp));
        });
    }

    protected abstract Resp render(Req req);

    public void release() {
        // Renders already queued still run; later requests are dropped by the quit looper.
        renderThread.quitSafely();
    }
}
