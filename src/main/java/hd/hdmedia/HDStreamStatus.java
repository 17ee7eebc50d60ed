/*
 * Mutable record of a user's stream type, time stamps and buffering.
 */
package hd.hdmedia;

class HDStreamStatus {
	public String userId;
	public boolean isVideo;
	public float videoTimeStamp;
	public float audioTimeStamp;
	public float audioBufferTime;
	public float videoBufferTime;
}
