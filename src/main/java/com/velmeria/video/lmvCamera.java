/*
 * Drives an Android camera preview and hands each accepted NV21 frame to native code, while an
 * optional second surface shows images passed in from outside. lmvSettingImageviews puts a capture
 * surface, and optionally a render surface, into the given layouts. When the capture surface is
 * created, its callback calls lmvStartCamera, which opens the camera, passes the recording size to
 * native code, sets parameters and the preview callback, and attaches the display. surfaceChanged
 * then starts the preview. Destroying the surface runs lmvStopCamera, which detaches the callback,
 * stops the preview and releases the camera. The camera handle is static, so every instance and
 * the static autofocus helpers share one camera.
 */
package com.velmeria.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Camera接口
 *
 */
public class lmvCamera {

	private static final String LOG_TAG = "fang";
	
	/**
	 * Set from lmvSettingImageviews; when no listener was given it stays null and no completion
	 * call is made.
	 */
	private CameraSetListener cameraSetListener = null;
	
	private int cameraId = 0;
	/**
	 * Target frame rate for throttling; each capture callback turns it into a minimum gap of
	 * 1000/15 = 66 ms between forwarded frames.
	 */
	private int fps = 15;
	private int width = 320;  //yuv格式视频宽  
	private int height = 240; //yuv格式视频高 
	/**
	 * Static, so one open camera is shared by every instance and by the static autofocus helpers;
	 * null means no camera is open.
	 */
	private static Camera mCamera = null;
	private lmvCaptureSurfaceView mCaptureSurface = null;
	private lmvRenderSurfaceView mRenderSurface = null;
	private lmvCaptureCallback mCaptureCallback = null;
	private boolean mNeedRender = false;
	/**
	 * Set once surfaceChanged has started the preview, so a later surface change stops it before
	 * restarting.
	 */
	private boolean mPreviewRunning = false;

	/**
	 * Bitmap size that the render matrices are built for.
	 */
	private int bmp_width = 160;
	private int bmp_height = 120;
	
	
	
	public static native void captureVideoStream(byte[] frameData,int width,int height);//JNI捕获视频数据

	public native void setRecordWidthHeight(int width, int height); // JNI设置输出视频宽和高
    
	public void lmvSetWidthHeight(){};
	
	/**
	 * Returns 0 on success and -1 when Camera.open throws, for example when the camera is in use,
	 * or returns null because there is no back-facing camera.
	 */
	private int lmvOpenCamera(){
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null){
			Log.v(LOG_TAG, "lmvOpenCamera failed");
			return -1;
		}
		return 0;
	}
	
	private void lmvSetPreview(SurfaceHolder surfaceHolder){
		Log.v(LOG_TAG, "enter lmvSetPreview");
    	if(mCamera != null){
			Log.v(LOG_TAG, "do lmvSetPreview");
    		try {
    			mCamera.setPreviewDisplay(surfaceHolder);  //holder为SurfaceHolder对象
			} catch (IOException e) {
				Log.v(LOG_TAG, "setPreviewDisplay failed");
			}  
		}
    }

	/**
	 * Any failure, including having no open camera, is caught and reported as false instead of
	 * thrown.
	 */
	public static boolean lmvSetAutofocus(Camera.AutoFocusCallback AutoFocusCallback){
		try{
			mCamera.autoFocus(AutoFocusCallback);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same contract as lmvSetAutofocus: false whenever cancelling throws.
	 */
	public static boolean lmvCancelAutofocus(){
		try{
			mCamera.cancelAutoFocus();
			return true;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Needs an open camera. Sorts the supported preview sizes by height, tallest first, and logs
	 * each one; afterwards mSize holds the last entry, the one with the smallest height.
	 */
	public void lmvGetSupportPreviewSize(){

		Camera.Parameters param = mCamera.getParameters();
        supportedPreviewSizes = param.getSupportedPreviewSizes(); //获取相机支持的预览像素值
        if (!supportedPreviewSizes.isEmpty()) {     
            Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() { //对预览像素值进行排序
                public int compare(Camera.Size a, Camera.Size b) {
                    return b.height - a.height;
                }
            });
        }
        for (int ii = 0; ii < supportedPreviewSizes.size(); ii++){ //输出支持的所有预览像素值
            mSize = supportedPreviewSizes.get(ii);
            Log.v("DannyLui",Integer.toString(mSize.height)+" * "+Integer.toString(mSize.width));
        }
	}

	
	private List<Camera.Size> supportedPreviewSizes;  //相机支持的预览尺寸
    private Camera.Size mSize;
    
    /**
     * Resets the capture state and puts new surface views into the layouts; the camera is started
     * later from the capture surface's creation callback. A non-null listener must implement
     * CameraSetListener or the cast throws ClassCastException.
     */
    public void lmvSettingImageviews(Context context,FrameLayout frameLayoutCapture, FrameLayout frameLayoutRender, Object listener) //设置摄像头
	{
		mCaptureSurface = null;
		mRenderSurface = null;
		mCaptureCallback = null;
		
		mNeedRender = false;
		mPreviewRunning = false;
		
		if(listener!=null)
		{
			cameraSetListener = (CameraSetListener)listener;
		}
		
		if(frameLayoutRender != null){
			mNeedRender = true;
		}
		
		if(frameLayoutCapture != null){
			Log.v(LOG_TAG, "lmvSettingImageviews captureFrame");
			// Clearing the layout first keeps a repeated call from stacking several preview
			// surfaces.
			frameLayoutCapture.removeAllViews();
			mCaptureSurface = new lmvCaptureSurfaceView(context);
			frameLayoutCapture.addView(mCaptureSurface);
		}
		
		if(frameLayoutRender != null){
			Log.v(LOG_TAG, "lmvSettingImageviews renderFrame");
			frameLayoutRender.removeAllViews();
			mRenderSurface = new lmvRenderSurfaceView(context);
			frameLayoutRender.addView(mRenderSurface);
		}
	}
	
	/**
	 * Leaves the camera alone if one is already open or no capture surface exists, yet still
	 * notifies the listener; only a failed open returns before the notification.
	 */
	public void lmvStartCamera()
	{
		Log.v(LOG_TAG, "enter lmvStartCamera");
		if(mCamera == null && mCaptureSurface != null)
		{
			Log.v(LOG_TAG, "do lmvStartCamera");	

			int ret = lmvOpenCamera();
			if (ret == -1)
			{ 
				Log.v("DannyLui0", "Can not open camera !!!!!");
				return;
			}
			lmvGetSupportPreviewSize();  //获取相机支持的尺寸
			Log.v("DannyLui1", "width :"+Integer.toString(width)+"  height :"+Integer.toString(height));
			lmvSetWidthHeight();         //设置lmvCamera类的长宽
			Log.v("DannyLui2", "width :"+Integer.toString(width)+"  height :"+Integer.toString(height));

			
			// Both the recording size sent to native code and the preview size requested in
			// lmvStartCapture come from these values, so they must be set before either call.
			width=640;  //设置lmvCamera类的长宽
			height=480;
			
			

			setRecordWidthHeight(width, height); //设置输出视频长宽

			// Parameters and the preview callback are set before the display is attached; the
			// preview itself starts in surfaceChanged.
			lmvStartCapture();  //设置摄像头一些参数
			
			lmvSetPreview(mCaptureSurface.getHolder());  //预览
		}
		Log.v("DannyLui3", "new success? :"+Boolean.toString(cameraSetListener!=null));
		if(cameraSetListener!=null)
		{
			cameraSetListener.CameraSetDone();
		}
	}
	
	/**
	 * lmvStopCapture must run before release so that the callback is detached and the preview
	 * stopped while the camera is still valid.
	 */
	public void lmvStopCamera()
	{
		Log.v(LOG_TAG, "enter lmvStopCamera");
		if(mCamera != null)
		{
			Log.v(LOG_TAG, "do lmvStopCamera");
			lmvStopCapture();
			mCamera.release();
			mCamera = null;
			mCaptureCallback = null;
		}
	}

	public void lmvStartCapture()
	{
		Log.v(LOG_TAG, "enter lmvStartCapture");
		// The check on mCaptureCallback keeps a second call from reconfiguring a camera that
		// already has a callback.
		if(mCamera != null && mCaptureCallback == null)
		{
			Log.v(LOG_TAG, "do lmvStartCapture");
			mCaptureCallback = new lmvCaptureCallback();
			Camera.Parameters parameter = mCamera.getParameters();
			parameter.setPreviewSize(width, height);
			parameter.setPreviewFormat(ImageFormat.NV21); // NV21
			parameter.set("orientation", "portrait");
 			parameter.set("rotation", 90); 	
			// A rejected parameter set is only printed; the method goes on and installs the
			// callback with the camera's current settings.
			try {
				mCamera.setParameters(parameter);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		 	// Turns only the on-screen preview by 90 degrees; the frame bytes delivered to the
		 	// callback are not rotated by this.
		 	mCamera.setDisplayOrientation(90);       //rotate orientation
            mCamera.setPreviewCallback(mCaptureCallback);
		}
	}

	public void lmvStopCapture()
	{
		Log.v(LOG_TAG, "enter lmvStopCapture");
		if(mCamera != null && mCaptureCallback != null)
		{
			Log.v(LOG_TAG, "do lmvStopCapture");
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCaptureCallback = null;
		}
	}

	/**
	 * Entry point for showing an encoded image on the render surface. It is ignored when no render
	 * layout was given, and decode or drawing errors are logged rather than thrown.
	 */
	public void lmvOnRender(byte[] bytes)
	{
		Log.v(LOG_TAG, "enter lmvOnRender");
		if(mRenderSurface != null)
		{
			try {
				mRenderSurface.onRender(bytes);
			} catch (Exception e) {
				Log.v(LOG_TAG, "lmvRender in java failed!");
			}
		}
	}

   // camera's callback
    public class lmvCaptureCallback implements Camera.PreviewCallback {

        /**
         * interval is computed from fps when the callback is created. lastCaptureTime is the
         * earliest time the next frame may be forwarded, and total/sendCount give the average gap
         * between forwarded frames.
         */
        private long sendCount = 0, lastCaptureTime = 0, lastSendTime = 0, interval = 1000/fps, total = 0;
          
    	public void onPreviewFrame(byte[] bytes, Camera camera) {
    	    if (bytes != null) {		
    	        // The first frame only starts the clock and is then forwarded.
    	        if(0 == lastCaptureTime) {
    	        	lastCaptureTime = System.currentTimeMillis();
		        	lastSendTime = System.currentTimeMillis();   
    	        } else {
    	        	long thisCaptureTime = System.currentTimeMillis() - lastCaptureTime;
				    // lastCaptureTime advances by interval for each forwarded frame. With interval
				    // 66 and a first frame at 1000 ms, a frame at 1030 is sent and moves the mark
				    // to 1066, a frame at 1060 is dropped, and one at 1090 is sent and moves it to
				    // 1132. If frames arrive late, the mark falls behind real time and every frame
				    // passes until it catches up.
				    if(System.currentTimeMillis() < lastCaptureTime) {
				    	Log.v(LOG_TAG, "onPreviewFrame drop frame  " + thisCaptureTime);
				    	return;
				    }
					
				    long sendDiff = System.currentTimeMillis() - lastSendTime;
					lastSendTime = System.currentTimeMillis();
					total += sendDiff;
					sendCount++;           
					lastCaptureTime += interval;
		        	
					Log.v(LOG_TAG, "onPreviewFrame send diff " + sendDiff + " avg:" + total/sendCount);
			    }

    	        // The size is read back from the camera on each frame, so native code gets the
    	        // dimensions actually in use.
    	        Camera.Size previewSize = camera.getParameters().getPreviewSize();

    	            Log.v(LOG_TAG, "lei capture " + bytes.length + " bytes");

    	        //采集现场
    	        captureVideoStream(bytes,previewSize.width,previewSize.height);	 //JNI实现

    	            Log.v(LOG_TAG, "lei capture " + bytes.length + " bytes end");
    	    }
    	}
    }
	
    
    /**
     * Surface whose lifecycle drives the camera: creation opens it, a change starts or restarts
     * the preview, and destruction releases it.
     */
    public class lmvCaptureSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
    	private SurfaceHolder mHolder;

    	public lmvCaptureSurfaceView(Context context) 
    	{
    		super(context);
			Log.v(LOG_TAG, "create lmvCaptureSurfaceView");
    		mHolder = getHolder();
    		mHolder.addCallback(this);
    		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); //SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS表示Surface自身不维护缓冲数据。而由Camera服务器进行维护
    	}

    	public void surfaceCreated(SurfaceHolder surfaceholder) 
    	{
			Log.v(LOG_TAG, "surfaceCreated");
    		lmvStartCamera();
    	}
    	
    /**
     * Runs after surfaceCreated, so the camera opened there is ready; if opening failed, mCamera
     * is null and nothing starts.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) 
    {
        	// 当预览窗口设定时，一般需要停掉预览，然后重新开始预览   
			if (mPreviewRunning && mCamera != null) { 
            	mCamera.stopPreview();
        	} 
			  
			// 如果camera不为null，开始预览
			if (mCamera != null) { 
            	mCamera.startPreview();     /** Start the preview. */
            	mPreviewRunning = true;   
      	    } 
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) 
    {
		Log.v(LOG_TAG, "surfaceDestroyed");
    	lmvStopCamera();
    }
}

   /**
    * Surface that draws images passed to lmvOnRender; its matrices are rebuilt whenever the
    * surface is created or resized.
    */
   public class lmvRenderSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

		private int x = 0;
		private SurfaceHolder mHolder = null;
		private Matrix mMatrix = null;
		private Matrix mBmpMatrix = null;
		
    	public lmvRenderSurfaceView(Context context) 
    	{
    		super(context);
    		mHolder = getHolder();
    		mHolder.addCallback(this);
    	}

    	/**
    	 * mMatrix maps a 120 by 160 rectangle, the 160 by 120 bitmap with its sides swapped, onto
    	 * the whole view, stretching it without keeping the aspect ratio. mBmpMatrix rotates the
    	 * bitmap 270 degrees about its centre (80, 60), mirrors it horizontally and shifts it
    	 * right by 160.
    	 */
    	private void setMatrix()
    	{	
    		int width = getWidth();
    		int height = getHeight();
    		mMatrix = null;
    		mMatrix = new Matrix();
    		RectF f1 = new RectF(0, 0, width, height);
    		RectF f2 = new RectF(0,0,bmp_height,bmp_width);
            mMatrix.setRectToRect(f2, f1, Matrix.ScaleToFit.FILL); 
            
            mBmpMatrix = null;
            mBmpMatrix = new Matrix();
            mBmpMatrix.postRotate(270, bmp_width/2, bmp_height/2);  
            mBmpMatrix.postScale(-1, 1);
            mBmpMatrix.postTranslate(bmp_width,0);  //Translate平移 
    	}
    	
      	public void surfaceCreated(SurfaceHolder surfaceholder) 
      	{
      		setMatrix();
      	}
      	
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) 
    {	
    		setMatrix(); 
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) 
    {
    }
    
    /**
     * Locks the whole surface, decodes the bytes as an image BitmapFactory understands, and draws
     * it unscaled at the top-left. If decoding yields null, the canvas is posted without drawing.
     */
    private void onRender(byte[] bytes) throws IllegalArgumentException, Surface.OutOfResourcesException{
		Log.v(LOG_TAG, "render in java " + bytes.length + " bits");
		Surface mSurface = this.getHolder().getSurface();
		Canvas canvas = mSurface.lockCanvas(null);
    	Bitmap bmp = BitmapFactory.decodeByteArray(bytes , 0  , bytes.length);
        if (bmp != null) canvas.drawBitmap(bmp, 0, 0, null); 
    	mSurface.unlockCanvasAndPost(canvas);
    	Log.v(LOG_TAG, "render in java end");
    }
	}
    
   public boolean lmvSwitchCamera(){
		return false;
	}
	
	public lmvCamera()
	{
		
	}
	
    /**
     * Counts entries named cpu followed by exactly one digit under /sys/devices/system/cpu. If
     * listing fails, listFiles gives null, and the resulting exception yields the fallback of 1.
     */
    private int getNumCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }      
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }
}
