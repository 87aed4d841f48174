/*
 * Runs on its own thread, pulling filled frames from a MediaFrameHolder, handing each back to the
 * holder's free queue, and publishing a frames-per-second string and a resolution string on the
 * device about once a second. The device's parser type picks the path: for types 3, 5, 8, 10 and
 * 160 frames are only counted, and for any other type each frame is decoded as a JPEG bitmap,
 * scaled down when large, and drawn onto the VideoTextureView. mRun ends the loop and isWaiting
 * pauses it. The device object is the monitor that doWait, notifyPlay and setState use to suspend
 * and wake the loop.
 */
package com.drarano.mydlinkbase.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;

import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.media.MediaFrame;
import com.drarano.mydlinkbase.media.MediaFrameHolder;
import com.drarano.mydlinkbase.util.Loger;

import java.text.DecimalFormat;

/**
 * 播放视频的线程，从帧数据队列中取出帧数据解码并输出显示
 */
public class VideoMediaCodecPlayThread extends Thread {

    /**
     * Read by the play loops on this thread and written from outside through setState; the MJPEG
     * path also clears it itself after repeated draw failures.
     */
    private boolean mRun = true;
    private VideoTextureView textureView;
    private AVPlayer.PlayerListener mListener;
    private AdvancedDevice camera;
    private MediaFrameHolder frameHolder;
    private Context context;
    /**
     * 100 << 10 is 102400 bytes of compressed frame data, the size above which MJPEG frames are
     * decoded with a sample size above 1.
     */
    private int frameSizeLimit = 100 << 10;   // 100KB
    /**
     * Set by pauseVideo and cleared by notifyPlay. While it is true, the MJPEG loop waits on the
     * device monitor for up to 3000 ms each pass and skips drawing.
     */
    private boolean isWaiting;

    public VideoMediaCodecPlayThread(VideoTextureView textureView, AVPlayer.PlayerListener listener, AdvancedDevice camera, MediaFrameHolder videoFrameHolder, Context c) {
        this.textureView = textureView;
        this.mListener = listener;
        this.camera = camera;
        this.frameHolder = videoFrameHolder;
        context = c;
    }

    public void setListener(AVPlayer.PlayerListener listener) {
        mListener = listener;
    }


    @Override
    public void run() {
        // Parser types 3, 5, 8, 10 and 160 take the H264 path; every other value, including
        // unknown ones, falls back to MJPEG.
        switch (camera.get_videoParserType()) {
            case 3:
            case 5:
            case 8:
            case 10:
            case 160:
                Loger.d("playvideo", "Play the H264 video");
                playH264();
                break;
            default:
                Loger.d("playvideo", "Play mjpeg video");
                playMJPEG();
                break;
        }
    }

    /**
     * Drains the queue without decoding. Each frame with data is counted toward the FPS figure,
     * and the first one also records the resolution. When dequeue_filled returns null it logs and
     * loops again at once.
     */
    private void playH264() {

        Loger.d("playH264");

        int countFrame = 0;
        DecimalFormat df = new DecimalFormat("0.0");
        long countStart = System.currentTimeMillis(), countEnd;

        boolean flag = true;
        MediaFrame frame;
        byte[] data;

        while (mRun) {
            frame = frameHolder.dequeue_filled();
            if (frame != null) {

                data = frame.getbytes();
                if (data != null) {

                    // The resolution is recorded once, on the first frame with data; if that
                    // throws, the exception is logged and that frame is not counted.
                    if (flag) {
                        flag = false;
                        try {
                            setResolutionInfo();

                            countFrame++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        countFrame++;
                    }


                }
                // Every dequeued frame goes back to the free queue, including one with null bytes,
                // so the holder can reuse it.
                frameHolder.queue_free(frame);

                // 计算帧率
                countEnd = System.currentTimeMillis();
                // FPS is the frame count over the elapsed window. For example, 27 frames in 1080
                // ms gives 27 * 1000 / 1080 = 25.0 with the one-decimal format, and then the
                // window restarts.
                if (countEnd - countStart >= 1000) {
                    String mFPS = df.format(countFrame * 1000d / (countEnd - countStart));
                    camera.setFPS(mFPS);// 每秒更新一次帧率
                    countFrame = 0;
                    countStart = countEnd;
                }
            } else {
                Loger.d("frame == null");
            }
        }
    }

    /**
     * 保存分辨率，宽x高
     */
    private void setResolutionInfo() {
        // Builds a string such as 1280x720 from the device's stored width and height and stores it
        // back on the same device object.
        String resolution = camera.getResolutionWidth() + "x" + camera.getResolutionHeight();
        camera.setResolutionInfo(resolution);
    }


    /**
     * 播放mjpeg格式视频
     * 绘图默认直接绘制在了textureView
     */
    private void playMJPEG() {
        int countNullTimes = 0;
        Loger.d("playMJPEG");
        int countFrame = 0;
        DecimalFormat df = new DecimalFormat("0.0");
        long countStart = System.currentTimeMillis(), countEnd;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTempStorage = new byte[16 * 1024]; // 16K

        MediaFrame frame;
        byte[] data;
        int frameLen;
        boolean flag = true;
        while (mRun) {
            // Blocks for up to 3000 ms on the device monitor, but only while paused; notifyPlay or
            // setState wakes it early. When not paused it returns at once.
            doWait(3000);//暂停播放
            frame = frameHolder.dequeue_filled();
            if (frame != null) {

                frameLen = frame.getlength();
                data = frame.getbytes();
                Bitmap showingBitmap = null;
                if (data != null) {

                    // The sample size grows with the square root of how many times over the limit
                    // the frame is, because inSampleSize shrinks both width and height. A
                    // 409600-byte frame is 4 times the limit, sqrt gives 2. A 256000-byte frame is
                    // 2.5 times the limit, sqrt gives 1.58, and ceil rounds it up to 2.
                    if (frameLen <= frameSizeLimit) {
                        opts.inSampleSize = 1;
                    } else {
                        double tmp = ((double) frameLen) / frameSizeLimit;
                        tmp = Math.sqrt(tmp);
                        opts.inSampleSize = (int) Math.ceil(tmp);
                    }

                    try {
                        // A decode exception leaves the bitmap null rather than ending the loop;
                        // the frame is still freed and the FPS window still advances below.
                        showingBitmap = BitmapFactory.decodeByteArray(data, 0, frameLen, opts);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showingBitmap = null;
                    }

                    try {
                        // CONNECT_SUCCESS goes to the listener once, on the first frame with data,
                        // before the resolution is stored, whether or not that frame decoded.
                        if (flag) {
                            flag = false;
                            notifyObserver(AppEnum.CONNECT_SUCCESS);
                            setResolutionInfo();
                        }

                        // 暂停时，不再更新界面
                        if (mRun && !isWaiting) {
                            // If lockCanvas returns null, drawBitmap throws NullPointerException,
                            // which is handled by the retry branch below.
                            Canvas c = textureView.lockCanvas();
                            try {
                                c.drawBitmap(showingBitmap, null, textureView.rect, null);
                            } finally {
                                textureView.unlockCanvasAndPost(c);
                            }
                        }
                        // A pass that reaches here resets the failure streak kept by the
                        // NullPointerException branch.
                        countNullTimes = 0;
                        countFrame++;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        // After more than 10 NullPointerExceptions in a row, each followed by a 50
                        // ms sleep, the loop stops itself by clearing mRun.
                        if (++countNullTimes > 10) {
                            mRun = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                frameHolder.queue_free(frame);

                countEnd = System.currentTimeMillis();
                if (countEnd - countStart >= 1000) {

                    String mFPS = df.format(countFrame * 1000d / (countEnd - countStart));
                    camera.setFPS(mFPS);// 每秒更新一次帧率

                    countFrame = 0;
                    countStart = countEnd;
                }

                // Each frame is decoded into a new bitmap, so it is recycled once it has been
                // drawn and the FPS update is done.
                if (showingBitmap != null) {
                    showingBitmap.recycle();
                }
            } else {
                // An empty dequeue sends RELAYTIMECOUNT only after the loop has been stopped. It
                // goes to the per-MAC camera controller for a standalone camera, or otherwise to
                // the NVR's current camera controller. While running, an empty dequeue just loops
                // again.
                if (!mRun) {
                    Loger.d("MJPEG video get frame == null");
                    CameraController controller = null;
                    if (camera.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE) {
                        controller = CameraControllerProvider.getInstance().getCameraControllerByMac(camera.getMac());
                    } else {
                        controller = NvrController.getInstance().getCurrentCameraController();
                    }
                    if (controller != null) {
                        Handler mHandler = controller.getHandler();
                        if (mHandler != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(0, AppEnum.RELAYTIMECOUNT));
                        }
                    }
                }

            }
        }

    }

    /**
     * Swaps the drawing target; the next MJPEG frame that is drawn goes to the new view and its
     * rect.
     */
    public void changeTexture(VideoTextureView textureView) {
        this.textureView = textureView;
    }

    /**
     * Wakes a paused loop first, then sets the run flag and interrupts the thread, so a pending
     * wait or sleep ends early and the loop re-reads mRun.
     */
    public void setState(boolean mRun) {
        notifyPlay();

        this.mRun = mRun;
        this.interrupt();
    }

    /**
     * 通知APP的listener更新部分主线程逻辑
     *
     * @param msg 通知的消息内容
     */
    private void notifyObserver(AppEnum msg) {
        // Any exception from the listener, including a null listener, is printed and swallowed so
        // the play loop keeps running.
        try {
            mListener.onListener(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停播放时等待
     *
     * @param delay 最长等待毫秒数
     */
    private void doWait(int delay) {
        if (isWaiting) {
            // wait must be called while holding the device's monitor, which this block provides.
            // The timeout makes each paused pass last at most delay ms, after which the loop
            // re-checks its flags.
            synchronized (camera) {
                {

                    try {
                        camera.wait(delay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    public void pauseVideo() {
        isWaiting = true;
    }

    /**
     * Clears the pause flag before notifying so the woken loop does not wait again; notify wakes
     * at most one thread waiting on the device object.
     */
    public void notifyPlay() {

        isWaiting = false;
        synchronized (camera) {
            try {
                camera.notify();
            } catch (Exception e) {
                // just ignore
            }
        }

    }

}
