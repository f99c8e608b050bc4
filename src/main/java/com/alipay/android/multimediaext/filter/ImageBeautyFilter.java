/*
 * Beautifies one image file and writes the result as a PNG, blocking the calling thread.
 * beautyImage checks the files, then reads only the image bounds into a BitmapFactory.Options
 * object. That same object feeds the texture-size check, the result's original size and the
 * subsampled decode. The decoded bitmap is turned upright from its EXIF orientation, passed to
 * PhotoBeautify and saved to the output file. Failures surface as BeautyRuntimeException with
 * negative codes. The device's max texture size is fetched once and cached in a static field
 * shared by every instance.
 */
package com.alipay.android.multimediaext.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.alipay.android.multimediaext.AppUtils;
import com.alipay.android.multimediaext.filter.exception.BeautyRuntimeException;
import com.alipay.android.phone.falcon.falconlooks.PhotoBeautify;
import com.alipay.mobile.common.logging.api.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图像美颜模块
 *  执行过程是阻塞的，各实现需自行处理同步和异步
 */
public class ImageBeautyFilter {

    /**
     * 最大尺寸的 Texture 值
     */
    private static AtomicInteger maxTextureSize;

    /**
     * Plain mutable options. scaleType selects how getMaxSize derives the target long side, and
     * any unknown value is treated like SCALE_TYPE_LIMIT_FLOOR.
     */
    public static class APBeautyOptions{

        /**
         * 不压缩尺寸
         */
        public static final int SCALE_TYPE_NONE = 0;

        /**
         * 以"输出保证值"作为下限进行压缩 (图片长边 < 输出保证值)
         */
        public static final int SCALE_TYPE_LIMIT_FLOOR = 1;

        /**
         * 以"输出保证值"作为下限进行压缩 (图片长边 < 2输出保证值)
         */
        public static final int SCALE_TYPE_LIMIT_CEIL = 2;

        /**
         * 默认输出尺寸的保证值
         */
        public static final int DEFAULT_OUT_MAX_SIDE = 1280;

        /**
         * 默认美颜程度
         */
        public static final int DEFAULT_BEAUTY_PROGRESS = 100;

        /**
         * 输出保证值 (长边)
         */
        public int outMaxSide = DEFAULT_OUT_MAX_SIDE;

        /**
         * 缩放类型
         */
        public int scaleType = SCALE_TYPE_LIMIT_FLOOR;

        /**
         * 美颜程度
         */
        public int beautyProgress = DEFAULT_BEAUTY_PROGRESS;

        @Override
        public String toString() {
            return "APBeautyOptions{" +
                    "outMaxSide=" + outMaxSide +
                    ", scaleType=" + scaleType +
                    ", beautyProgress=" + beautyProgress +
                    '}';
        }
    }

    /**
     * originalWidth and originalHeight come from the bounds-only decode, so they are the file's
     * size before subsampling and rotation. width and height are those of the beautified bitmap.
     * costTime is in milliseconds and covers the whole beautyImage call.
     */
    public static class APFilterResult{
        public File inputFile;
        public File outputFile;
        public APBeautyOptions options;

        public int width;
        public int height;
        public int originalWidth;
        public int originalHeight;

        public long costTime;

        @Override
        public String toString() {
            return "APFilterResult{" +
                    "inputFile=" + inputFile +
                    ", outputFile=" + outputFile +
                    ", options=" + options +
                    ", width=" + width +
                    ", height=" + height +
                    ", originalWidth=" + originalWidth +
                    ", originalHeight=" + originalHeight +
                    ", costTime=" + costTime +
                    '}';
        }
    }

    /**
     * 输入单张图片文件，进行美颜处理 (阻塞，需自行处理同步和异步)
     * @param in 源文件 [BMP / PNG / JPG]
     * @param out 输出文件 (当输出为空时使用 PNG 格式临时文件)
     * @param beautyOptions 美颜可选参数
     * @return 处理后的图片信息
     */
    public APFilterResult beautyImage(File in, File out, APBeautyOptions beautyOptions){
        // The start time is taken before the temp file is created, so costTime includes file
        // setup.
        long startMillis = System.currentTimeMillis();

        // If creating the temp file fails, out stays null and checkArgs then throws
        // IllegalArgumentException.
        if(out == null){
            try {
                out = File.createTempFile("mm_beauty_filter_", ".png");
            }catch (Exception e){
                LoggerFactory.getTraceLogger().debug("ImageBeautyFilter", "create outputFile failed");
            }
        }

        //参数校验
        checkArgs(in, out);

        if(beautyOptions == null){
            beautyOptions = new APBeautyOptions();
        }

        //对原图片进行分析
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeBitmap later clears this flag on the same object, reusing outWidth and outHeight
        // from this pass.
        options.inJustDecodeBounds = true;
        //不加载bitmap到内存中
        BitmapFactory.decodeFile(in.getAbsolutePath(), options);

        //判断图片是否超出纹理缓存大小
        checkMaxSize(options, beautyOptions);

        //准备输出结果
        APFilterResult result = new APFilterResult();
        //输出的文件
        //输入的尺寸
        fillResultInfo(result, in, out, beautyOptions, options);

        //读取原图片，对其进行美颜处理
        processBeauty(result, in, out, beautyOptions, options);

        //记录耗时
        recordCostTime(result, startMillis);

        //记录冗余日志
        LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                "beautyImage result: " + result);
        //返回信息
        return result;
    }

    /**
     * 对图片进行美颜处理
     *
     * @param result
     * @param in
     * @param out
     * @param beautyOptions
     * @param options
     */
    private void processBeauty(APFilterResult result, File in, File out
            , APBeautyOptions beautyOptions, BitmapFactory.Options options) {

        //获取经过缩放后的原图
        Bitmap resBitmap = decodeBitmap(in, beautyOptions, options);
        //保存结果holder
        ResponseHolder<Bitmap> holder = new ResponseHolder<>();
        //实例化美颜
        PhotoBeautify photoBeautify = new PhotoBeautify();
        //调用美颜接口
        Bitmap bitmap = photoBeautify.getBeautifiedPhoto(resBitmap);
        //查看美颜调用结果
        if(bitmap != null){
            // success is set before saving because saveResponse may clear it if closing the stream
            // fails.
            holder.success = true;
            holder.response = bitmap;
            //设置结果图片宽度
            result.width = bitmap.getWidth();
            //设置结果图片高度
            result.height = bitmap.getHeight();
        }else{
            LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                    "processBeauty beauty process error: " + in);
            // A null result from PhotoBeautify is reported as code -6, before anything is written
            // to the output file.
            throw new BeautyRuntimeException(-6);
        }

        // Open or compress errors throw -7 inside saveResponse. A close failure only clears the
        // flag, which the next check turns into -7.
        saveResponse(out, holder);
        if(!holder.success){
            throw new BeautyRuntimeException(-7);
        }
    }


    /**
     * 从源文件解析 Bitmap => 美颜之前图片解析
     *
     * @param srcFile
     */
    private Bitmap decodeBitmap(File srcFile, APBeautyOptions beautyOptions
            , BitmapFactory.Options options) {

        //获取图片压缩边长
        int maxSize = getMaxSize(options, beautyOptions);
        //计算图片压缩比
        int inSampleSize = computeSampleSize(maxSize, options);

        // inSampleSize is always a power of two from computeSampleSize, so the decoder uses it as
        // is. For example, 4 decodes a 4000x3000 file at about 1000x750.
        Bitmap result = null;

        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inSampleSize = inSampleSize;

        try {
            //根据压缩比读取图片
            result = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
            // The -8 thrown here is either caught by the generic handler below and rethrown as -8,
            // or passes straight out. Either way the caller gets code -8.
            if(result == null){
                throw new BeautyRuntimeException(-8);
            }
            //获取图片旋转角度，将图片方向转正
            result = fixBitmapOrientation(result, srcFile);
        }catch (OutOfMemoryError oom){
            LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                    "decodeBitmap oom: " + srcFile);
            // Running out of memory while decoding or rotating is mapped to code -4, separate from
            // ordinary decode errors.
            throw new BeautyRuntimeException(-4);
        }catch (Exception e){
            LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                    "decodeBitmap error: " + srcFile + ", exp: " + e);
            throw new BeautyRuntimeException(-8);
        }

        return result;

    }

    /**
     * Writes the beautified bitmap as PNG, where the quality value has no effect because PNG is
     * lossless. The existing output file is overwritten in place.
     */
    private void saveResponse(File outFile, ResponseHolder<Bitmap> holder) {
        BufferedOutputStream outputStream = null;
        try {
            //根据输出路径创建文件输出流
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            //将经过美颜后的图片保存为文件
            holder.response.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }catch (Exception exp){
            //处理过程中异常
            LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                    "saveResponse error: " + outFile + ", exp: " + exp);
            throw new BeautyRuntimeException(-7);

        }finally {
            //关闭输出流
            if(outputStream != null){
                try {
                    outputStream.close();
                }catch (Exception e){
                    // A failure while closing clears holder.success, and processBeauty then
                    // fails with -7.
                    holder.success = false;
                }
            }
        }

    }

    /**
     * Returns the same bitmap when no rotation is needed. Otherwise it returns a new rotated
     * bitmap and recycles the source, so callers must use only the returned reference.
     */
    private Bitmap fixBitmapOrientation(Bitmap srcBitmap, File srcFile) {

        if(srcBitmap != null && srcFile != null){

            int orientation = readOrientation(srcFile);

            LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                    "fixBitmapOrientation input: " + srcFile + ", orientation: " + orientation);

            //读取图片旋转角度，纠正图片方向
            switch (orientation){
                // Only these three angles rotate. A 400x300 bitmap with angle 90 becomes 300x400,
                // which later becomes result.width and result.height.
                case 90:
                case 180:
                case 270:
                    Bitmap tempBitmap = rotateBitmap(orientation, srcBitmap);
                    srcBitmap.recycle();
                    srcBitmap = tempBitmap;
                    break;
                default:
                    break;
            }
        }

        return srcBitmap;
    }

    /**
     * The filter flag is true, so rotated pixels are smoothed. Any 90 or 270 rotation swaps width
     * and height.
     */
    private static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 读取图片旋转角度
     * @param srcFile
     * @return 图片角度
     */
    private int readOrientation(File srcFile) {
        // Maps EXIF orientation tags to degrees. Mirrored and transposed tags fall to the default
        // and return 0, so no rotation is applied to them.
        try {
            ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());
            //读取 ExifInterface.TAG_ORIENTATION
            //如果获取不到，则默认方向为"未转向"
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            //判断方向
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
        }

        // On a read error this returns ExifInterface.ORIENTATION_NORMAL rather than 0. It still
        // matches none of 90, 180 or 270, so the bitmap is left unrotated.
        return ExifInterface.ORIENTATION_NORMAL;
    }

    private void recordCostTime(APFilterResult result, long startMillis) {
        result.costTime = System.currentTimeMillis() - startMillis;
    }

    private void fillResultInfo(APFilterResult result, File in
            , File out, APBeautyOptions beautyOptions, BitmapFactory.Options options) {
        result.inputFile = in;
        result.outputFile = out;
        result.options = beautyOptions;
        result.originalWidth = options.outWidth;
        result.originalHeight = options.outHeight;
    }

    /**
     * The check compares the target long side from getMaxSize, not the bitmap actually decoded,
     * with the texture limit. With SCALE_TYPE_LIMIT_CEIL and outMaxSide 1280 the target is 2560.
     * On a device whose limit is 2048 this throws -1 even for a small image.
     */
    private void checkMaxSize(BitmapFactory.Options options, APBeautyOptions beautyOptions) {
        //获取最大纹理数
        int maxTextureSize = getMaxTextureSize();
        //获取当前读取图片的长边
        int maxSize = getMaxSize(options, beautyOptions);
        //如果长边大于最大纹理大小
        if(maxSize > maxTextureSize){
            throw new BeautyRuntimeException(-1);
        }

    }

    /**
     * 计算输出图片尺寸
     * @param options
     * @param apBeautyOptions
     * @return
     */
    private int getMaxSize(BitmapFactory.Options options, APBeautyOptions apBeautyOptions) {
        // Every branch below overwrites this value. For SCALE_TYPE_NONE it is recomputed as the
        // same image long side, for example 4000 for a 4000x3000 file.
        int maxSize = Math.max(options.outWidth, options.outHeight);
        //根据枚举类型进行压缩尺寸提供
        switch (apBeautyOptions.scaleType){
            case APBeautyOptions.SCALE_TYPE_NONE:
                //不指定大小
                maxSize = Math.max(options.outWidth, options.outHeight);
                break;
            case APBeautyOptions.SCALE_TYPE_LIMIT_FLOOR:
                //需要小于一定尺寸
                maxSize = apBeautyOptions.outMaxSide;
                break;
            case APBeautyOptions.SCALE_TYPE_LIMIT_CEIL:
                //需要小于2倍一定尺寸
                maxSize = apBeautyOptions.outMaxSide << 1;
                break;
            default:
                //需要小于一定尺寸
                maxSize = apBeautyOptions.outMaxSide;
                break;
        }

        LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                "getMaxSize o: " + options + ", options: " + apBeautyOptions + ", maxSize: " + maxSize);

        return maxSize;
    }

    /**
     * The lookup runs at most once per process under the class lock. Later calls return the cached
     * value.
     */
    private int getMaxTextureSize() {
        synchronized (ImageBeautyFilter.class){
            if(maxTextureSize == null){
                maxTextureSize = new AtomicInteger(AppUtils.getMaxTextureSize());
            }
        }

        return maxTextureSize.get();
    }

    /**
     * Input must exist, be a regular file and be non-empty, or code -2 is thrown. An existing
     * output file is deleted and recreated empty, and any failure there becomes code -3.
     */
    private void checkArgs(File in, File out) {
        if(in == null || out == null) {
            //参数为空
            throw new IllegalArgumentException("input or output is null");
        }else if(!in.exists() || !in.isFile() || in.length() <= 0){
            //文件异常
            LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                    "checkArgs input: " + in + ", file?: " + in.isFile() + ", length: " + in.length());
            throw new BeautyRuntimeException(-2);
        }else {
            try {
                // The -3 thrown here is caught by the handler below and rethrown as -3, so the
                // caller sees the same code with a second log line.
                if((out.exists() && !out.delete()) || !out.createNewFile()){
                    LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                            "checkArgs ERR_CODE_OUTPUT_FILE_CREATE_FAIL");
                    throw new BeautyRuntimeException(-3);
                }
            }catch (Exception e){
                LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                        "checkArgs 22 ERR_CODE_OUTPUT_FILE_CREATE_FAIL");
                throw new BeautyRuntimeException(-3);
            }
        }
    }

    /**
     * 通过比例获取压缩比
     * @param maxSide 读取的最大边长
     * @return sample tempSize
     */
    private int computeSampleSize(int maxSide, BitmapFactory.Options options) {
        //获取最大边长
        int maxSize = Math.max(options.outWidth, options.outHeight);

        // Keeps doubling the sample size until the subsampled long side is no larger than maxSide.
        // With a long side of 4000 and maxSide 1280: 2 gives 2000, which is still larger, and 4
        // gives 1000, so 4 is returned. If the image already fits, the result stays 1.
        int tempSize = 1;
        //如果大于设定大小
        if(maxSize > maxSide){
            do {
                //压缩不断增大
                tempSize = tempSize << 1;
                //计算一定压缩量尺寸
            }while ((maxSize / tempSize) > maxSide);
        }

        LoggerFactory.getTraceLogger().debug("ImageBeautyFilter",
                "computeSampleSize maxSide: " + maxSide + ", sampleSize: " + tempSize);

        return tempSize;
    }

    /**
     * The holder carries the bitmap to saveResponse. processBeauty reads its success flag back
     * after saving.
     */
    private class ResponseHolder<T>{
        /**
         * Set only when PhotoBeautify returns a bitmap, and then read by saveResponse.
         */
        public T response;
        /**
         * processBeauty checks this after saveResponse. It is false when the stream failed to
         * close.
         */
        public boolean success = false;
    }

}
