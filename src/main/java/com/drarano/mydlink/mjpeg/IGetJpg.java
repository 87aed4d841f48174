/*
 * A source that returns one MJPEG frame on each call.
 */
package com.drarano.mydlink.mjpeg;

public interface IGetJpg {
	MjpegFrame getOneJpg();
}
