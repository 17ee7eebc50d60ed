package hd.hdmedia;

import java.util.Arrays;

// one piece of buffered media: its bytes, how far they have been read, and its time stamp
class HDMediaDataElement {

    private byte[] _data;
    private int _readPos;
    private long _timeStamp;

    public HDMediaDataElement(byte[] data, long timeStamp) {
        _data = data;
        _readPos = 0;
        _timeStamp = timeStamp;
    }

    // the bytes not yet taken
    public int getDataLength() {
        return _data.length - _readPos;
    }

    // takes the next len bytes; 0 takes all that remains
    public byte[] copyData(int len) {
        if (len == 0) {
            len = getDataLength();
        }
        byte[] data = Arrays.copyOfRange(_data, _readPos, _readPos + len);
        _readPos += len;
        return data;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }
}
