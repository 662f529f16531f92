/*
 * Runs a background thread that sends game packets to host as HTTP POST bodies, one packet per
 * request, and passes each non-empty reply to the screen's parseMessage. send sorts packets into
 * three holders: a priority packet and a replaceable pending packet guarded by this object's lock,
 * and a four-entry ring queue guarded by the queue's lock. Each cycle run picks priority, then the
 * queue head, then pending, else a heartbeat, and clears the chosen holder only after the whole
 * reply has been read, so a failed request resends the same packet. The thread starts in the
 * constructor and, while polling is off, blocks until the first send.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkWorker implements Runnable
{
    /**
     * When true an idle worker waits at most five seconds and then sends a heartbeat; when false
     * it waits for send to notify.
     */
    public static boolean polling;
    public String host;
    public GameCanvas screen;
    /**
     * Written into every heartbeat request as one boolean byte.
     */
    public static boolean panoramaFlag;
    /**
     * Each new packet of type 0/19, 0/1 or 0/2 overwrites pendingPacket, so only the latest goes
     * out; a 0/24 or 0/211 packet discards pending and is sent before anything else.
     */
    public byte[] pendingPacket, priorityPacket;
    /**
     * Ring buffer: queueHead is the next packet to send, queueTail the next free slot, queueCount
     * between 0 and 4; indices wrap with & 3, e.g. tail 3 becomes 4 & 3 = 0.
     */
    public byte[][] queue;

    public int queueCount = 0;

    public int queueTail = 0;

    public int queueHead = 0;

    /**
     * Written into each request and advanced only after a full reply, so a retried packet reuses
     * its number.
     */
    public int sequence = 1;

    /**
     * Classifies by the first two bytes; a null or one-byte array throws inside the try and is
     * dropped without waking the worker.
     */
    public final void send(byte[] packet)
    {
        try
        {
            // these packet types replace the single pending packet
            if ((packet[0] == 0 && packet[1] == 19) || (packet[0] == 0 && packet[1] == 1)
                            || (packet[0] == 0 && packet[1] == 2))
            {
                synchronized (this)
                {
                    pendingPacket = packet;
                }
            }
            else if (packet[0] == 0 && packet[1] == 24 || packet[0] == 0 && packet[1] == 211)
            {
                synchronized (this)
                {
                    pendingPacket = null;
                    priorityPacket = packet;
                }
            }
            else
            {
                // ring buffer of up to four packets; further packets are dropped
                synchronized (queue)
                {
                    // With four packets already waiting the new one is dropped, but the worker is
                    // still notified below.
                    if (queueCount < 4)
                    {
                        queue[queueTail++] = packet;
                        queueTail &= 3;
                        ++queueCount;
                    }
                }
            }

            synchronized (this)
            {
                // Wakes run if it is waiting; notify must be called while holding this object's
                // monitor.
                notify();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void run()
    {
        HttpConnection connection = null;
        InputStream input = null;
        DataOutputStream output = null;

        while (true)
        {
            try
            {
                try
                {
                    boolean idle = false;
                    boolean nothingSent = false;
                    boolean sentPriority = false;
                    boolean sentQueued = false;
                    byte[] sentPending = null;
                    synchronized (queue)
                    {
                        // Only a quick look; the queue lock is released before this object's lock
                        // is taken, so the two locks are never held in opposite order here.
                        idle = queueCount <= 0;
                    }

                    if (idle)
                    {
                        synchronized (this)
                        {
                            if (priorityPacket != null)
                            {
                                idle = false;
                            }
                            else if (pendingPacket != null)
                            {
                                idle = false;
                            }
                        }
                    }

                    if (idle)
                    {
                        synchronized (this)
                        {
                            if (polling)
                            {
                                // After the timeout the cycle continues and, with nothing queued,
                                // builds a heartbeat.
                                wait(5000L);
                            }
                            else
                            {
                                // a packet queued since the look above has already notified
                                synchronized (queue)
                                {
                                    idle = queueCount <= 0;
                                }
                                // The priority and pending checks happen under the same lock send
                                // uses, so a packet set before this point prevents the wait.
                                if (idle && priorityPacket == null && pendingPacket == null)
                                {
                                    wait();
                                }
                            }
                        }
                    }

                    // Request layout: byte 2, int sequence, then one block of a short length
                    // counting itself plus the packet bytes; a 10-byte packet gives length 12 and
                    // a 17-byte request.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream body;
                    (body = new DataOutputStream(buffer)).write(2);
                    body.writeInt(sequence);
                    nothingSent = true;
                    synchronized (this)
                    {
                        if (priorityPacket != null)
                        {
                            body.writeShort(2 + priorityPacket.length);
                            body.write(priorityPacket);
                            sentPriority = true;
                            nothingSent = false;
                        }
                    }

                    if (nothingSent)
                    {
                        synchronized (queue)
                        {
                            if (queueCount > 0)
                            {
                                // The head packet is copied but stays queued until the reply
                                // arrives.
                                body.writeShort(2 + queue[queueHead].length);
                                body.write(queue[queueHead]);
                                sentQueued = true;
                                nothingSent = false;
                            }
                        }
                    }

                    if (nothingSent)
                    {
                        synchronized (this)
                        {
                            if (pendingPacket != null)
                            {
                                body.writeShort(2 + pendingPacket.length);
                                body.write(pendingPacket);
                                // Keeps the exact array sent, so after the reply only that packet
                                // is cleared.
                                sentPending = pendingPacket;
                                nothingSent = false;
                            }
                        }
                    }

                    // with nothing else to send, a heartbeat packet goes out
                    if (nothingSent)
                    {
                        // Declared length 12, then the short 1, the sessionId bytes, panoramaFlag
                        // and the short 11.
                        body.writeShort(12);
                        body.writeShort(1);
                        body.write(MainProg.mainScreen.sessionId);
                        body.writeBoolean(panoramaFlag);
                        body.writeShort(11);
                    }
                    body.close();
                    byte[] request = buffer.toByteArray();
                    // A new connection is opened for every request and closed in the finally
                    // block.
                    connection = (HttpConnection)Connector.open("http://" + host);
                    connection.setRequestMethod("POST");
                    output = connection.openDataOutputStream();
                    output.write(request);
                    int responseCode = connection.getResponseCode();
                    // A non-200 reply throws into the catch below, leaving every holder and the
                    // sequence untouched, so the same packet is tried next cycle.
                    if (responseCode != HttpConnection.HTTP_OK)
                    {
                        throw new IOException("HTTP response code: " + responseCode);
                    }

                    input = connection.openInputStream();
                    int offset = 0;
                    connection.getLength();
                    // the response body is prefixed with a two-byte length
                    int length = input.read() << 8 | input.read();
                    // Bytes 0x01 0x2C give length 300. If the stream ends early, read() returns
                    // -1, the length goes negative and the allocation throws, abandoning the cycle
                    // like any other failure.
                    byte[] response = new byte[length];
                    do
                    {
                        int count;
                        // read may return fewer bytes than asked, so the loop continues until
                        // length bytes arrive; -1 means the stream closed first.
                        if ((count = input.read(response, offset, length - offset)) < 0)
                        {
                            throw new IOException();
                        }

                        offset += count;
                    }
                    while (offset < length);

                    ++sequence;
                    // Overflow from 2147483647 gives a negative value, which restarts the count at
                    // 1 so it stays positive.
                    if (sequence <= 0)
                    {
                        sequence = 1;
                    }

                    // At most one of these three is set per cycle, matching the single block
                    // written.
                    if (sentPriority)
                    {
                        synchronized (this)
                        {
                            priorityPacket = null;
                        }
                    }
                    else if (sentQueued)
                    {
                        synchronized (queue)
                        {
                            queue[queueHead] = null;
                            ++queueHead;
                            queueHead &= 3;
                            --queueCount;
                        }
                    }
                    else if (sentPending != null)
                    {
                        synchronized (this)
                        {
                            // a newer packet that replaced it while it was out stays pending
                            if (pendingPacket == sentPending)
                            {
                                pendingPacket = null;
                            }
                        }
                    }

                    if (response.length > 0)
                    {
                        // Parsing runs on this worker thread, not the UI thread.
                        screen.parseMessage(response);
                    }
                }
                catch (Exception e)
                {
                }
            }
            finally
            {
                try
                {
                    if (input != null)
                    {
                        input.close();
                        input = null;
                    }

                    if (output != null)
                    {
                        output.close();
                        output = null;
                    }

                    if (connection != null)
                    {
                        connection.close();
                        connection = null;
                    }

                    // Every cycle, successful or failed, pauses one second, so requests go out at
                    // most about once per second.
                    Thread.sleep(1000L);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public NetworkWorker()
    {
        // The queue must exist before the thread starts, because run locks on it at once.
        this.queue = new byte[4][];
        new Thread(this).start();
    }

    public static void startPolling()
    {
        polling = true;
    }

    public static void stopPolling()
    {
        polling = false;
    }
}
