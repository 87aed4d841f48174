/*
 * Lazily created singleton pool of four reusable frames, each starting with a 20 KB buffer, passed
 * between two fair bounded queues. The reader takes from the free queue, a parser's verifyFrame
 * puts the frame on the filled queue, and the display side takes it through getOneJpg and returns
 * it with queue_free. clearHolder drops both queues and the instance, so the next getInstance
 * builds a fresh pool.
 */
package com.drarano.mydlink.mjpeg;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameHolder implements IGetJpg{
	private static FrameHolder _self;
	private int maxCount = 4;
	public ArrayBlockingQueue<MjpegFrame> _free = new ArrayBlockingQueue<MjpegFrame>(maxCount,true);
	private ArrayBlockingQueue<MjpegFrame> _filled = new ArrayBlockingQueue<MjpegFrame>(maxCount,true);
	
	private FrameHolder(){
		for(int i=0; i<maxCount; i++){
			_free.add(new MjpegFrame(ByteBuffer.allocate(20 * 1024)));
		}
	}
	
	public static FrameHolder getInstance(){
		if(_self == null){
			_self = new FrameHolder();
		}
		return _self;
	}
	
	/**
	 * Cleans the frame before pooling it; add throws when the queue is full, which is caught and
	 * reported as false.
	 */
	public boolean queue_free(MjpegFrame frame){
		boolean trueOrFalse = false;
		frame.clean();
		try {
			trueOrFalse = _free.add(frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trueOrFalse;
	}
	
	public boolean queue_filled(MjpegFrame frame){
		boolean trueOrFalse = false;
		try {
			trueOrFalse = _filled.add(frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trueOrFalse;
	}
	
	/**
	 * A 5-nanosecond timeout means this returns null almost at once when no free frame is
	 * available.
	 */
	public MjpegFrame dequeue_free(){
		MjpegFrame mframe = null;
		try {
			mframe = _free.poll(5, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mframe;
	}
	
	/**
	 * Waits up to 5 seconds for a filled frame and returns null on timeout or interruption.
	 */
	public synchronized MjpegFrame dequeue_filled(){
		MjpegFrame mframe = null;
		try {
			mframe = _filled.poll(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mframe;
	}

	@Override
	public MjpegFrame  getOneJpg() {
		return dequeue_filled();
	}
	
	public void clearHolder(){
		_free.clear();
		_filled.clear();
		_self = null;
	}
}
