package com.h264.drone.interfaces;

/**
 * The camera card's info as PlayAty.getSDCardInfo fills it.
 */
public class SDInfo {
	// Bits: 0x01 found, 0x02 loaded, 0x04 normal, 0x08 formatting.
	public byte state;
	// Bytes.
	public long totalSize;
	public long usedSize;
	// Percent; a negative value counts as finished.
	public int formatProgress;
}
