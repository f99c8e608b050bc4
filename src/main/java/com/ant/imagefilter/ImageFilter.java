package com.ant.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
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
        latch = new CountDownLatch(1);
        processor = new ImageFilterProcessor(context.getApplicationContext(),
                new GPUProcessor.Callback<ImageFilterProcessor.Request, Bitmap>() {
                    @Override
                    public void onInitialize(GPUProcessor<ImageFilterProcessor.Request, Bitmap> processor) {
                        Log.i("ImageFilter", "onInitialize");
                    }

                    @Override
                    public void onResponse(ImageFilterProcessor.Request req, Bitmap bitmap) {
                        Log.i("ImageFilter", "onResponse");
                        // The result field is not cleared at the start of process. If the wait
                        // times out, the method returns whatever an earlier call left there, or
                        // null on the first call.
                        result = bitmap;

                        latch.countDown();
                    }
                }, Looper.getMainLooper());

        ImageFilterProcessor.Request request = new ImageFilterProcessor.Request(image, true, 100);
        processor.setFilterType(mode);
        processor.renderBitmap(request);
        try{
            // The wait is capped at 10 seconds. The return value of await is ignored, so a timeout
            // is handled the same way as a completed render.
            latch.await(10000, TimeUnit.MILLISECONDS);
        }catch(InterruptedException ex){
            Log.e("ImageFilter", "await exp:" + ex.getMessage());
        }
        Log.i("ImageFilter", "await done");
        // The processor is released even after a timeout or an interrupt, so a late callback may
        // arrive after release.
        processor.release();
        return result;
    }


}
