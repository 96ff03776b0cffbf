/*
 * Decodes image files into bitmaps on background threads for image views, limits how many bitmap
 * bytes are outstanding, and lets callers cancel work per thread or per view. loadImageFile, which
 * may follow preloadImageFile, picks a sample size from the file's bounds and starts a
 * DecodingThread. That thread's decodeFile waits until the running byte total has room, then
 * decodes and posts the result to an ImageViewLoader handler, which sets the bitmap on the view
 * and runs the finish callback. The singleton keeps two weak maps: one holds each thread's allow
 * or cancel state and its live options, and the other holds each view's DecodeArguments.
 */
package com.alderix.otg.utils.ext.utils.reader.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.alderix.otg.utils.ext.utils.reader.ImageViewTouchBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * Manages bitmaps, such as decoding them and maintaining states for whether a
 * thread is allowed to decode.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class BitmapManager {

    private static final String TAG = "BitmapManager";

    public static final long PREFERED_HEAP_SIZE = 20000000;

    public static final long PREFERED_IMAGE_MAX_SIZE = 8192000;
    
    public static final long MAX_HEAP_SIZE = Runtime.getRuntime().maxMemory();

    /**
     * Heaps whose maximum is below PREFERED_HEAP_SIZE count as small, which lowers IMAGE_MAX_SIZE
     * from 8192000 to 3072000 bytes.
     */
    public static final boolean IS_SMALL_HEAP = MAX_HEAP_SIZE < PREFERED_HEAP_SIZE;

    /**
     * Byte budget for one full image. At 2 bytes per RGB_565 pixel, 8192000 bytes allow about
     * 4096000 pixels and 3072000 bytes about 1536000.
     */
    public static final long IMAGE_MAX_SIZE = IS_SMALL_HEAP ? 3072000 : 8192000;

    public static final long PREVIEW_IMAGE_MAX_SIZE = 307200;

    public static final long REDUCED_IMAGE_MAX_SIZE = 3072000;

    /**
     * Limit on the sum of estimated sizes of decoded bitmaps that are not yet recycled. decodeFile
     * waits while a new decode would push mBitmapTotalSize past it, for example past 16384000
     * bytes on a large heap.
     */
    public static final long MAX_BITMAP_TOTAL_SIZE = IMAGE_MAX_SIZE * 2;

    /**
     * getDecodingOption halves both sides while either one is at least 2048, so decoded sides end
     * up below 2048 pixels.
     */
    public static final int MAX_HEIGHT = 2048;

    public static final int MAX_WIDTH = 2048;

    /**
     * ImageRecycler implements this. Views that implement Recyclable receive it in loadImageFile
     * and call it to free a bitmap, which also removes that bitmap's bytes from the running total.
     */
    public static interface Recycler {
        void recycle(Bitmap bitmap);
    }

    public static interface Recyclable {
        void setRecycler(Recycler recycler);
    }

    /**
     * One decode request for one view. It holds the file, the options and estimated byte size
     * filled in by getDecodingOption, the thread decoding it, and the cancel flag that is checked
     * after decoding.
     */
    private static class DecodeArguments {
        public volatile boolean isPreviewed = false;

        public final File file;

        public boolean isCanceled = false;
        
        public Thread decodingThread;

        public BitmapFactory.Options options;

        public Bitmap previewedBitmap;

        public long size;

        public DecodeArguments(File file) {
            this.file = file;
        }

        /**
         * Puts the decoding thread into the cancelled state, which also asks its live options to
         * stop. It then flags the request so that DecodingThread recycles any bitmap that still
         * arrives and decodeFile stops waiting for memory.
         */
        public void cancelDecoding() {
            if (decodingThread != null) {
                BitmapManager.instance().cancelThreadDecoding(decodingThread, null);
            }
            isCanceled = true;
            if (previewedBitmap != null) {
                previewedBitmap.recycle();
            }
        }
    }
    
    /**
     * When the finish callback also implements this interface, it receives the bitmap and places
     * it on the view itself, instead of taking the default path. It is then run like any other
     * Runnable.
     */
    public static interface DecodeCallback extends Runnable {
        public void setBitmap(ImageView imageView, Bitmap bitmap);
    }

    private static class DecodingThread extends Thread {
        DecodeArguments mDecodeArguments;
        ImageViewLoader mHandler;
        public DecodingThread(DecodeArguments arguments, ImageViewLoader handler) {
            mDecodeArguments = arguments;
            mHandler = handler;
        }
        @Override
        public void run() {
            BitmapManager manager = BitmapManager.instance();
            Bitmap bitmap = null;
            if (mDecodeArguments != null) {
                bitmap = manager.decodeFile(mDecodeArguments);
                // Cleared once decoding returns, so a later cancelDecoding no longer marks this
                // finished thread as cancelled.
                mDecodeArguments.decodingThread = null;
                if (mDecodeArguments.isCanceled && bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            // Sent without a bitmap too, so the finish callback runs when the decode fails or was
            // cancelled.
            mHandler.sendMessage(mHandler.obtainMessage(0, bitmap));
        }
    }

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * called loadImageFile, so the view is updated on that thread.
     */
    private static class ImageViewLoader extends Handler {
        ImageView mImageView;
        Runnable mCallback;

        public ImageViewLoader(ImageView imageView, Runnable callback) {
            mImageView = imageView;
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            // A null or recycled bitmap skips the view update and leaves the view's entry in
            // mDecodeArgumentsMap, but the callback below still runs.
            if (bitmap != null && mImageView != null && !bitmap.isRecycled()) {
                if (mCallback != null && mCallback instanceof DecodeCallback) {
                    DecodeCallback callback = (DecodeCallback) mCallback;
                    callback.setBitmap(mImageView, bitmap);
                } else if (mImageView instanceof ImageViewTouchBase) {
                    ((ImageViewTouchBase) mImageView).setImageBitmapResetBase(
                            bitmap, true);
                } else {
                    mImageView.setImageBitmap(bitmap);
                }
                // Dropping the entry after success means a later loadImageFile for this view
                // starts from fresh arguments, and cancelDecoding finds nothing to cancel.
                BitmapManager.instance().mDecodeArgumentsMap.remove(mImageView);
            }
            if (mCallback != null) {
                mCallback.run();
            }
        }
    }

    private static enum State {
        CANCEL, ALLOW
    }

    private static BitmapManager sManager = null;

    private static class ThreadStatus {
        // constant across decode
        public State mState = State.ALLOW;

        // variable across decode;
        public boolean mThumbRequesting; // the thread is requesting a thumbnail
                                            // from MediaStore
        public BitmapFactory.Options mOptions;

        @Override
        public String toString() {
            String s;
            if (mState == State.CANCEL) {
                s = "Cancel";
            } else if (mState == State.ALLOW) {
                s = "Allow";
            } else {
                s = "?";
            }
            return ("thread state = " + s + ", options = " + mOptions);
        }
    }

    /**
     * Weak keys let the statuses of finished threads go once their Thread objects are collected.
     * Every access goes through a synchronized method of the manager.
     */
    private final WeakHashMap<Thread, ThreadStatus> mThreadStatus = new WeakHashMap<Thread, ThreadStatus>();

    /**
     * Estimated bytes held by decoded bitmaps, at width*height*2 each. decodeFile raises it before
     * decoding and lowers it when a decode fails or is cancelled, and ImageRecycler lowers it when
     * a bitmap is freed.
     */
    private volatile long mBitmapTotalSize = 0;

    /**
     * Holds one pending or previewed request per view for loadImageFile and cancelDecoding. Weak
     * keys drop the entries of collected views.
     */
    private final WeakHashMap<ImageView, DecodeArguments> mDecodeArgumentsMap = new WeakHashMap<ImageView, DecodeArguments>();

    private synchronized ThreadStatus getOrCreateThreadStatus(Thread t) {
        ThreadStatus status = mThreadStatus.get(t);
        if (status == null) {
            status = new ThreadStatus();
            mThreadStatus.put(t, status);
        }
        return status;
    }

    private synchronized void setDecodingOptions(Thread t,
            BitmapFactory.Options options) {
        getOrCreateThreadStatus(t).mOptions = options;
    }

    synchronized void removeDecodingOptions(Thread t) {
        ThreadStatus status = mThreadStatus.get(t);
        status.mOptions = null;
    }

    /**
     * A thread with no recorded status may decode. Only an explicit cancel blocks it, and the
     * block lasts until allowThreadDecoding resets the state.
     */
    public synchronized boolean canThreadDecoding(Thread t) {
        ThreadStatus status = mThreadStatus.get(t);
        if (status == null)
            return true;
        return status.mState != State.CANCEL;
    }

    public synchronized void allowThreadDecoding(Thread t) {
        ThreadStatus status = getOrCreateThreadStatus(t);
        status.mState = State.ALLOW;
    }

    /**
     * The thread stays in the CANCEL state, so every later decode on it returns null until
     * allowThreadDecoding. Calling requestCancelDecode on the stored options stops a decode
     * already in progress. While the thread is inside a MediaStore thumbnail request, the request
     * is cancelled again and again, waiting up to 200 ms between tries, until getThumbnail clears
     * the flag and notifies.
     */
    public synchronized void cancelThreadDecoding(Thread t, ContentResolver cr) {
        ThreadStatus status = getOrCreateThreadStatus(t);
        status.mState = State.CANCEL;

        if (status.mOptions != null) {
            status.mOptions.requestCancelDecode();
        }

        notifyAll();

        try {
            synchronized (status) {
                while (status.mThumbRequesting) {
                    MediaStore.Images.Thumbnails.cancelThumbnailRequest(cr, -1,
                            t.getId());
                    MediaStore.Video.Thumbnails.cancelThumbnailRequest(cr, -1,
                            t.getId());

                    // wait for the thread to finish
                    status.wait(200);
                }
            }

        } catch (InterruptedException ex) {
            // ignore it.
        }
    }

    /*
     * The function forwards the request to MediaStore's getThumbnail() and
     * marks the thread as requesting a thumbnail meanwhile, so that
     * cancelThreadDecoding can cancel the request.
     */
    public Bitmap getThumbnail(ContentResolver cr, long origId, int kind,
            BitmapFactory.Options options, boolean isVideo) {
        Bitmap bitmap = null;
        Thread thread = Thread.currentThread();
        ThreadStatus status = getOrCreateThreadStatus(thread);
        if (!canThreadDecoding(thread)) {
            Log.d(TAG, "Thread " + thread + " is not allowed to decode.");
            return bitmap;
        }

        try {
            // The flag is set under the status lock so that cancelThreadDecoding sees it. The
            // finally block clears it and wakes that waiter even if the request throws.
            synchronized (status) {
                status.mThumbRequesting = true;
            }
            if (isVideo) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, origId,
                        thread.getId(), kind, null);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, origId,
                        thread.getId(), kind, null);
            }
        } finally {
            synchronized (status) {
                status.mThumbRequesting = false;
                status.notifyAll();
            }
        }
        return bitmap;
    }

    /**
     * Lazily creates the single shared manager. The lock keeps two threads from each creating one.
     */
    public static synchronized BitmapManager instance() {
        if (sManager == null) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    private BitmapManager() {
    }

    /**
     * Returns null without decoding if the options are already cancelled or the thread is blocked.
     * The options are registered for the length of the decode so that cancelThreadDecoding on this
     * thread can stop it.
     */
    public Bitmap decodeFileDescriptor(FileDescriptor fd,
            BitmapFactory.Options options) {
        Bitmap b = null;
        if (options.mCancel)
            return null;
        Thread thread = Thread.currentThread();
        if (!canThreadDecoding(thread)) {
            Log.d(TAG, "Thread " + thread + " is not allowed to decode.");
            return b;
        }

        setDecodingOptions(thread, options);
        b = BitmapFactory.decodeFileDescriptor(fd, null, options);
        removeDecodingOptions(thread);
        return b;
    }

    /**
     * Reserves arguments.size bytes in mBitmapTotalSize before decoding. If the reservation would
     * pass MAX_BITMAP_TOTAL_SIZE, it sleeps 500 ms and retries, and gives up with null after 30
     * tries (about 15 seconds) or once the request is cancelled. On a null result or a cancel the
     * reservation is given back, so only a returned bitmap keeps its bytes counted until
     * ImageRecycler subtracts them.
     */
    private Bitmap decodeFile(DecodeArguments arguments) {
        File file = arguments.file;
        BitmapFactory.Options options = arguments.options;
        Bitmap b = null;
        if (options.mCancel) {
            return null;
        }
        Thread thread = Thread.currentThread();
        if (!canThreadDecoding(thread)) {
            Log.d(TAG, "Thread " + thread + " is not allowed to decode.");
            return b;
        }

        setDecodingOptions(thread, options);
        int failedCount = 0;
        while (true) {
            if (mBitmapTotalSize + arguments.size <= MAX_BITMAP_TOTAL_SIZE) {
                mBitmapTotalSize += arguments.size;
                
                long nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
                // arguments.decodingThread must be set here; loadImageFile sets it before starting
                // the thread.
                Log.i(TAG, arguments.decodingThread.toString() + ": Native Heap Allocated Size = " + nativeHeapAllocated /1024 + " KB ;Allocate " + arguments.size + " bytes to decode bitmap; Total Bitmap Size = " + mBitmapTotalSize);
                boolean gotOne = false;
                while (!gotOne) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        b = BitmapFactory.decodeStream(fileInputStream, null, options);
                        fileInputStream.close();
                    } catch (FileNotFoundException e) {

                    } catch (IOException e) {

                    }
                    gotOne = true;
                }
                if (b == null || arguments.isCanceled) {
                    mBitmapTotalSize -= arguments.size;
                    if (b != null) {
                        b.recycle();
                        b = null;
                    }
                }
                removeDecodingOptions(thread);
                return b;
            } else {
                if(++failedCount >= 30) return null;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                Log.e(TAG, "Bitmap memory exceeds");
                if (arguments.isCanceled) {
                    return null;
                }
            }
        }
        
    }

    /**
     * Reads only the bounds, because inJustDecodeBounds is set, so the returned options carry
     * outWidth and outHeight but no pixels. If the file cannot be opened, the options keep their
     * defaults.
     */
    public static BitmapFactory.Options getBitmapSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return options;
    }
    
    /**
     * Chooses a power-of-two inSampleSize and the RGB_565 config, and stores the estimated decoded
     * size in arguments.size for the memory check in decodeFile. Example with the 8192000-byte
     * budget and a 4000x3000 image: 24000000 bytes forces one halving to 2000x1500, which is
     * 6000000 bytes with both sides below 2048, so scale is 2. If the file cannot be opened, the
     * sample size stays 1 and the size stays 0.
     */
    private static void getDecodingOption(DecodeArguments arguments, long memoryLimit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        File file = arguments.file;
        long size = 0;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fileInputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(fileInputStream, null, o);
            fileInputStream.close();
            
            // Halve the sample until the image fits the memory limit and
            // stays below MAX_WIDTH and MAX_HEIGHT
            int scale = 1;
            int width = o.outWidth;
            int height = o.outHeight;
            // Two bytes per pixel matches the RGB_565 config set below.
            size = width * height * 2;
            
            // Each halving of the sides divides the estimated byte count by four.
            while (size > memoryLimit || width >= MAX_WIDTH || height >= MAX_HEIGHT) {
                scale *= 2;
                width /= 2;
                height /= 2;
                size /= 4;
            }

            if (arguments.previewedBitmap != null) {
                arguments.previewedBitmap = null;
            }            
            options.inSampleSize = scale;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // nothing to do
        }
        arguments.options = options;
        arguments.size = size;        
    }
    
    /**
     * Registers preview arguments for the view, sized against the smaller PREVIEW_IMAGE_MAX_SIZE,
     * but starts no thread. A following loadImageFile reuses this object because no thread is
     * attached, and recomputes its options with the full budget.
     */
    public void preloadImageFile(ImageView imageView, File file) {
        DecodeArguments decodeArguments = new DecodeArguments(file);
        decodeArguments.isPreviewed = true;
        mDecodeArgumentsMap.put(imageView, decodeArguments);
        getDecodingOption(decodeArguments, PREVIEW_IMAGE_MAX_SIZE);
    }
    
    public void cancelDecoding(ImageView imageView) {
        DecodeArguments decodeArguments = mDecodeArgumentsMap.get(imageView);
        if(decodeArguments != null) {
            decodeArguments.cancelDecoding();
        }
    }
    
    /**
     * Gives back the bitmap's estimated bytes, using the same width*height*2 figure that was
     * reserved, then recycles it and logs the native heap figures.
     */
    private class ImageRecycler implements Recycler{

        @Override
        public void recycle(Bitmap bitmap) {
            long size = bitmap.getWidth();
            size *= bitmap.getHeight() *2;
            bitmap.recycle();
            mBitmapTotalSize -= size;
            // Dump native heap info
            Log.i(TAG,  "Bitmap recycled: " + size + " bytes, Total Bitmap Size = " + mBitmapTotalSize + " bytes");
            Log.d(TAG, "NativeHeap: " + Debug.getNativeHeapSize()/1024 + " K Free: " + Debug.getNativeHeapFreeSize()/1024 +"K Allocated: " + Debug.getNativeHeapAllocatedSize() /1024 + "K");
        }       
    }
    
    /**
     * Must be called on a thread with a Looper, because the ImageViewLoader handler binds to it.
     * An earlier request for the view is cancelled and replaced unless it is an idle preview,
     * which is kept. The options are then recomputed with IMAGE_MAX_SIZE, and a new DecodingThread
     * is started.
     */
    public void loadImageFile(ImageView imageView, File file, Runnable finishLoader) {
        if(imageView instanceof Recyclable) {
            ((Recyclable)imageView).setRecycler(mImageRecycler);
        }
        DecodeArguments decodeArguments = mDecodeArgumentsMap.get(imageView);
        if(decodeArguments == null) {
            decodeArguments = new DecodeArguments(file);
            mDecodeArgumentsMap.put(imageView, decodeArguments);
        } 
        else {
            if(decodeArguments.isPreviewed && decodeArguments.decodingThread == null) {
                // reuse the preview arguments
            }
            else { 
                decodeArguments.cancelDecoding();
                decodeArguments = new DecodeArguments(file);
                mDecodeArgumentsMap.put(imageView, decodeArguments);
            }
        }
        getDecodingOption(decodeArguments, IMAGE_MAX_SIZE);
        ImageViewLoader handler = new ImageViewLoader(imageView, finishLoader);
        DecodingThread decodeThread = new DecodingThread(decodeArguments, handler);

        // Set before start so that the log line in decodeFile and a later cancelDecoding can reach
        // this thread.
        decodeArguments.decodingThread = decodeThread;
        decodeThread.start();
    }
    
    /**
     * One recycler is shared by every Recyclable view passed to loadImageFile, so all of them
     * lower the same running total.
     */
    private final ImageRecycler mImageRecycler = new ImageRecycler();    
}
