package com.ant.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.util.Log;

import com.ant.imagefilter.process.GPUProcessor;
import com.ant.imagefilter.process.ImageFilterProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImageFilter {


    private Context context;
    /**
     * The latch and result are instance fields that each process call overwrites. Concurrent calls
     * on one instance would share them.
     */
    private CountDownLatch latch;
    private Bitmap result;
    private ImageFilterProcessor processor;


    /**
     * These constants are the mode values passed to process and then to setFilterType.
     */
    public static final int CHARM = 1; // 迷人
    public static final int ORANGE = 2; // 橘黄
    public static final int SUNSHINE = 3; // 阳光
    public static final int LOMO = 4; // lomo
    public static final int WALDEN = 5; // 青蓝
    public static final int COOL = 6; // 清凉
    public static final int ICE = 7; // 冷艳
    public static final int GRAY = 8; // 灰调



    public ImageFilter(Context context) {
        this.context = context;
    }

    public Bitmap process(Bitmap image, int mode) {
        // A new latch and a new processor are made for every call, and the processor is released
        // before returning.
        final CountDownLatch callLatch = latch = new CountDownLatch(1);
        result = null;
        // The answer comes on a thread of its own, so process may also wait on the main thread.
        HandlerThread callbackThread = new HandlerThread("ImageFilter");
        callbackThread.start();
        processor = new ImageFilterProcessor(context.getApplicationContext(),
                new GPUProcessor.Callback<ImageFilterProcessor.Request, Bitmap>() {
                    @Override
                    public void onInitialize(GPUProcessor<ImageFilterProcessor.Request, Bitmap> processor) {
                        Log.i("ImageFilter", "onInitialize");
                    }

                    @Override
                    public void onResponse(ImageFilterProcessor.Request req, Bitmap bitmap) {
                        Log.i("ImageFilter", "onResponse");
                        // A late answer to an earlier call that timed out is dropped.
                        if (callLatch != latch) {
                            return;
                        }
                        result = bitmap;

                        latch.countDown();
                    }
                }, callbackThread.getLooper());

        ImageFilterProcessor.Request request = new ImageFilterProcessor.Request(image, true, 100);
        processor.setFilterType(mode);
        processor.renderBitmap(request);
        try{
            // The wait is capped at 10 seconds. After a timeout result is still null, and null is
            // returned.
            latch.await(10000, TimeUnit.MILLISECONDS);
        }catch(InterruptedException ex){
            Log.e("ImageFilter", "await exp:" + ex.getMessage());
            Thread.currentThread().interrupt();
        }
        Log.i("ImageFilter", "await done");
        // The processor is released even after a timeout or an interrupt. A late callback is
        // dropped with the callback thread.
        processor.release();
        callbackThread.quitSafely();
        return result;
    }


}
