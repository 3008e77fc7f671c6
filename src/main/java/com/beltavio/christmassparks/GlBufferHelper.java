/*
 * Creates one GL buffer object, uploads the whole buffer into it as dynamic draw data, unbinds it
 * again and stores the new handle in bufferInfo.a; it needs a current GL context on the calling
 * thread.
 */
package com.beltavio.christmassparks;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Puts data into a GL buffer object and gives the engine's buffer info its handle.
 */
public class GlBufferHelper {

	public static void createBuffer(c.a.b_2 bufferInfo, c.a.c_2.a_2 type, Buffer buffer, int target) {
		int[] handles = new int[1];
		GLES20.glGenBuffers(1, handles, 0);
		// The data is read from the buffer's position, so start at its first float.
		buffer.position(0);
		GLES20.glBindBuffer(target, handles[0]);
		// The byte size assumes four-byte elements: a buffer with a capacity of 300 uploads 1200
		// bytes, whatever its limit.
		GLES20.glBufferData(target, buffer.capacity() * 4, buffer, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(target, 0);
		bufferInfo.a = handles[0];
	}
}
