package com.valsalia.sql.common;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

/**
 * One socket between a client and the server, read by its own thread (run). Both ends use it:
 * the client's ColumnIndex gets the replies to its requests, the server's ServerSession gets the
 * requests; isServerSide tells which end it is.
 * <p>
 * A frame starts with its int32 total length, which counts itself, and one byte. In a request or
 * a reply that byte is the length of the handle that follows, then come the int32 request id, the
 * int32 request code and the payload (RemoteResource.invoke, RequestWorker.writeResponse). A
 * negative byte marks a message (Command.write): an int32 code and its data, which get no reply.
 */
public abstract class SocketSession implements Runnable {

    /**
     * Milliseconds a read waits before the thread looks whether the session was stopped.
     */
    private static final int READ_TIMEOUT = 1000;

    protected SocketLayer socket;

    /**
     * Volatile, since close and disconnect set it on other threads while the reading thread checks
     * it between frames.
     */
    private volatile boolean stopped = false;

    /**
     * True while a frame is being read.
     */
    private volatile boolean reading = false;

    /**
     * Guards both writing and closing, so no other writer can cut into a frame, and no close can
     * either.
     */
    private final Object writeLock = new Object();

    protected SocketSession(SocketLayer socket) {
        this.socket = socket;
    }

    /**
     * In this class it only picks the wording of a failed write's error.
     */
    protected abstract boolean isServerSide();

    /**
     * The buffer that takes the payload of the next frame.
     */
    protected abstract GrowableByteBuffer obtainBuffer();

    /**
     * Takes back a buffer from obtainBuffer that is not handed on.
     */
    protected void releaseBuffer(GrowableByteBuffer buffer) {
    }

    /**
     * A request (on the server) or a reply (on the client): its handle, request id and request
     * code, and the buffer that holds its payload from position 0.
     */
    protected abstract void handlePacket(byte[] handle, int requestId, int code, GrowableByteBuffer payload);

    /**
     * A message: the buffer holds its int32 code, then its data. It is dropped unless a subclass
     * takes it.
     */
    protected void onMessage(GrowableByteBuffer message) {
        // The default drops the buffer at once. An override that keeps the message must not
        // release it.
        releaseBuffer(message);
    }

    /**
     * The total length of a frame, from its first four bytes.
     */
    protected int adjustLength(int length) {
        // run subtracts the header sizes from whatever an override returns.
        return length;
    }

    /**
     * Whether a frame is being read; close then leaves the socket to the reading thread, which
     * closes it once the frame has been handed on.
     */
    protected boolean isBusy() {
        return reading;
    }

    protected boolean isStopped() {
        return stopped;
    }

    /**
     * Whether the session has stopped, so that it carries no more requests.
     */
    public boolean isInUse() {
        return isStopped();
    }

    /**
     * Whether the socket is still open, so that the session can carry a request.
     */
    public boolean isBroken() {
        return !socket.isClosed();
    }

    /**
     * Prepares the socket for the reading thread, which has to be started afterwards.
     */
    public void initialize() throws SQLException {
        try {
            // Reads wake every second, so run notices a stop even when no data arrives.
            socket.setSoTimeout(READ_TIMEOUT);
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 655616);
        }
    }

    /**
     * Stops the session. The socket is closed at once, or by the reading thread when it is in the
     * middle of a frame.
     */
    public void close() {
        stopped = true;
        // The reading thread then leaves its loop at the next frame start and closes the socket in
        // its finally block.
        if (!isBusy()) {
            closeSocket();
        }
    }

    /**
     * Ends the session: it stops and its socket is closed. The reading thread calls it when the
     * other end has gone.
     */
    public void disconnect() {
        stopped = true;
        closeSocket();
    }

    private void closeSocket() {
        // Under the write lock: closing drops the socket's streams, which a write in progress uses.
        synchronized (writeLock) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends one whole frame; concurrent writers don't mix their frames.
     */
    public void write(byte[] b, int offset, int length) throws SQLException {
        synchronized (writeLock) {
            try {
                // A write on a closed socket fails like any other failed write, as an
                // SQLException.
                if (socket.isClosed()) {
                    throw new IOException("socket closed");
                }
                socket.write(b, offset, length);
                socket.flush();
            } catch (IOException e) {
                throw SQLState.SQLException((isServerSide() ? "Failed to send a reply to " : "Failed to send a request to ")
                        + socket.getInetAddress() + ":" + socket.getPort() + ": " + e, 655616);
            }
        }
    }

    /**
     * Reads frames until the session is stopped or the other end closes the socket.
     */
    @Override
    public void run() {
        // The header takes 13 bytes: length (4), handle length (1), request id (4) and request
        // code (4). The handle goes into its own array between the first five bytes and the last
        // eight.
        byte[] header = new byte[13];
        try {
            while (!isStopped()) {
                // Only this read may give up on a stopped session, so a frame is never left half
                // read.
                if (!readFully(header, 0, 5, true)) {
                    break;
                }
                reading = true;
                int length = adjustLength(ByteUtil.readUintAt(header, 0, 4)) - 5;
                // A signed byte: 0 to 127 gives a request or a reply, and any negative value gives
                // a message.
                int handleLength = header[4];
                byte[] handle = null;
                // A handle of length 0 still makes a request, with an empty handle; only a
                // negative byte makes a message.
                if (handleLength >= 0) {
                    handle = new byte[handleLength];
                    if (!readFully(handle, 0, handleLength, false) || !readFully(header, 5, 8, false)) {
                        break;
                    }
                    // For example, a frame of total length 30 with a 3-byte handle leaves 30 - 5 -
                    // 3 - 8 = 14 payload bytes.
                    length -= handleLength + 8;
                }
                GrowableByteBuffer buffer = obtainBuffer();
                buffer.reset();
                // getBuffer is read only after setCount, which has to leave room for length bytes.
                buffer.setCount(length);
                if (!readFully(buffer.getBuffer(), 0, length, false)) {
                    // A cut-short frame gives its buffer back. Once a frame is handed on, the
                    // handler owns the buffer.
                    releaseBuffer(buffer);
                    break;
                }
                // Cleared before the handler runs, so a close during a long handler closes the
                // socket at once.
                reading = false;
                if (handle == null) {
                    onMessage(buffer);
                } else {
                    // The request id comes from header bytes 5 to 8 and the request code from
                    // bytes 9 to 12.
                    handlePacket(handle, ByteUtil.readUintAt(header, 5, 4), ByteUtil.readUintAt(header, 9, 4), buffer);
                }
            }
        } catch (IOException e) {
        } finally {
            // Cleared here too, since a break or an exception can leave it set in the middle of a
            // frame.
            reading = false;
            // A session stopped by its owner only closes its socket; one whose other end has gone
            // is disconnected, so that its owner lets it go.
            if (isStopped()) {
                closeSocket();
            } else {
                disconnect();
            }
        }
    }

    /**
     * Reads length bytes. A read that times out is tried again, but at the start of a frame a
     * stopped session gives up. Returns false when the session gave up or the socket was closed,
     * at either end.
     */
    private boolean readFully(byte[] b, int offset, int length, boolean frameStart) throws IOException {
        int done = 0;
        while (done < length) {
            // Checked on every pass, so a close from another thread ends even a mid-frame read at
            // the next timeout.
            if (socket.isClosed()) {
                return false;
            }
            int n;
            try {
                n = socket.read(b, offset + done, length - done);
            } catch (InterruptedIOException e) {
                // In the middle of a frame a timeout is always retried, even after a stop, so
                // frames are read whole.
                if (frameStart && done == 0 && isStopped()) {
                    return false;
                }
                continue;
            }
            // A negative count means the other end closed the stream.
            if (n < 0) {
                return false;
            }
            done += n;
        }
        return true;
    }
}
