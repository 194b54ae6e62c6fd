/*
 * Runs a UDP service node that answers discovery requests and keeps a heartbeat-tracked list of
 * searcher peers. start launches a Receiver thread bound to the provider port and a Processer
 * thread that owns a sending socket. Each loops until its own done flag or the shared complete
 * flag is set. The Receiver answers port messages with the serial number, and for any other
 * datagram it registers or refreshes the sender, queues a provider heartbeat and passes the
 * message along the handler chain. The Processer flushes queued text to every searcher and drops
 * those silent longer than LOST_TIME, firing onConnect and onDisconnect along the way.
 */
package com.dormetix.udp_provider;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JXUDPGameProvider {

    /**
     * Codes passed to onError: the LAUNCH codes come from an interrupted start-up wait, and the
     * RUN codes from exceptions inside a thread's work.
     */
    public final int ERROR_RECEIVE_LAUNCH = 0;
    public final int ERROR_PROCESS_LAUNCH = 1;
    public final int ERROR_RECEIVE_RUN = 2;
    public final int ERROR_PROCESS_RUN = 3;
    public final int ERROR_BROADCAST_LAUNCH = 4;
    public final int ERROR_BROADCAST_RUN = 5;

    /**
     * Set false by start and true by stop. Both thread loops test it, so setting it ends them at
     * their next check.
     */
    public boolean complete;
    /**
     * Read by the Receiver each time it answers a port message, so a later start changes the reply
     * immediately.
     */
    public String sn;
    public JXUDPGameConnectHandler onConnect;
    public JXUDPGameErrorHandler onError;

    public Receiver receiver = null;
    public Processer processer = null;

    /**
     * searchers and lastReceiveTime are parallel lists: entry i holds the millisecond time of the
     * last datagram from searchers.get(i). Both are changed only under the searchers lock, which
     * keeps their indexes aligned.
     */
    public List<GameSearcher> searchers = new ArrayList<>();
    public List<Long> lastReceiveTime = new ArrayList<>();

    /**
     * The Receiver always creates a searcher with the searcher listener port, not the datagram's
     * source port, so replies go to that fixed port.
     */
    public class GameSearcher {
        public String gameSearcherIP;
        public int gameSearcherPort;

        public GameSearcher(String gameSearcherIP, int gameSearcherPort) {
            this.gameSearcherIP = gameSearcherIP;
            this.gameSearcherPort = gameSearcherPort;
        }
    }

    public interface JXUDPGameConnectHandler {
        void onConnect(final GameSearcher searcher);
        void onDisconnect(final GameSearcher searcher);
    }

    /**
     * Handlers run in list order, and returning true stops the chain so later handlers do not see
     * the message.
     */
    public interface JXUDPGameReceiveHandler {
        boolean onHandle(String ip, int port, String message);
    }

    public interface JXUDPGameErrorHandler {
        void onError(int code, String errMsg);
    }

    /**
     * A thread is created only when its field is null, so a second start reuses running threads
     * and ignores the new handlers, while sn and the callbacks are still replaced. The callbacks
     * are assigned after launch, so a launch failure is reported to the previously set onError.
     * stop nulls both fields, so start after stop builds fresh threads.
     */
    public synchronized void start(String sn,
                                   List<JXUDPGameReceiveHandler> handlers,
                                   JXUDPGameConnectHandler onConnect,
                                   JXUDPGameErrorHandler onError) throws Exception {
        this.sn = sn;
        // Must be reset before launching, or new threads started after stop would see complete and
        // exit at once.
        this.complete = false;
        if (receiver == null) {
            receiver = receive(handlers);
        }
        if (processer == null) {
            processer = process();
        }
        this.onConnect = onConnect;
        this.onError = onError;
    }

    /**
     * The latch only waits until run begins, not until the socket is bound. The method can
     * therefore return before the port is open, and a bind failure surfaces later as
     * ERROR_RECEIVE_RUN.
     */
    private synchronized Receiver receive(List<JXUDPGameReceiveHandler> handlers) throws Exception {

        CountDownLatch countDownLatch = new CountDownLatch(1);
        Receiver receiver = new Receiver(countDownLatch, handlers);
        receiver.start();
        try {
            // Throws InterruptedException only if the calling thread is interrupted while waiting.
            countDownLatch.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_RECEIVE_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String msg = "UDP Game Provider Receiver launch err." + e.toString();
            JXLog.loge(msg);
            throw new Exception(msg);
        }

        return receiver;
    }

    /**
     * Uses the same launch handshake as receive: it returns once the thread's run has started.
     */
    private synchronized Processer process() throws Exception {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Processer processer = new Processer(countDownLatch);
        processer.start();
        try {
            countDownLatch.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_PROCESS_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String msg = "UDP Game Provider Processer launch err." + e.toString();
            JXLog.loge(msg);
            throw new Exception(msg);
        }

        return processer;
    }

    public class Receiver extends  Thread {

        private CountDownLatch countDownLatch;
        private boolean done = false;
        private DatagramSocket ds = null;
        private Gson gson = new Gson();
        /**
         * Reused for every datagram; a datagram longer than 32768 bytes is truncated to the buffer
         * length.
         */
        private byte[] buf = new byte[JXConst.COMMON_DATA_LEN];
        private List<JXUDPGameReceiveHandler> handlers = new ArrayList<>();

        public Receiver(CountDownLatch countDownLatch, List<JXUDPGameReceiveHandler> handlers) {
            this.countDownLatch = countDownLatch;
            this.handlers = handlers;
        }

        @Override
        public void run() {
            super.run();

            JXLog.logi("UDP Game Provider Receiver start.");

            countDownLatch.countDown();

            try {
                // The socket is created unbound because setReuseAddress must be set before bind to
                // take effect.
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(JXConst.COMMON_PROVIDER_LISTENER_PORT));

                while (!done && !complete) {
                    Arrays.fill(buf, (byte)0);
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    // Blocks until a datagram arrives. close() unblocks it by closing the socket,
                    // which makes receive throw.
                    ds.receive(dp);

                    String ip = dp.getAddress().getHostAddress();
                    int port = dp.getPort();
                    int len = dp.getLength();
                    // Decodes only the received length, using the platform default charset.
                    String message = new String(dp.getData(), 0, len);

                    //port message
                    int searcherPort = JXMessageCreator.parseToPort(message);
                    // The parsed port value is not used: the SN reply goes to the sender IP at the
                    // searcher listener port, as ten separate datagrams, each on its own
                    // short-lived thread. Port messages skip registration, so a searcher is
                    // tracked only once it sends something else.
                    if (searcherPort != JXConst.COMMON_ERR) {
                        //broadcast sn
                        for (int i = 0; i < 10; ++i) {
                            sendBroadCast(ip, JXConst.COMMON_SEARCHER_LISTENER_PORT, JXMessageCreator.buildFromSN(sn));
                        }
                        continue;
                    }

                    //heatbeat
                    int searcherIndex = -1;
                    // Looks peers up by IP only, so two senders on the same host share one entry
                    // and one timestamp.
                    synchronized (searchers) {
                        for (int i = 0; i < searchers.size(); ++i) {
                            if (searchers.get(i).gameSearcherIP.equals(ip)) {
                                searcherIndex = i;
                                break;
                            }
                        }

                        if (searcherIndex == -1) {
                            GameSearcher searcher = new GameSearcher(ip, JXConst.COMMON_SEARCHER_LISTENER_PORT);
                            lastReceiveTime.add(System.currentTimeMillis());
                            searchers.add(searcher);
                            // GameSearcher does not override equals, so indexOf matches by
                            // identity and finds the entry just appended at the end.
                            searcherIndex = searchers.indexOf(searcher);

                            JXLog.logi("UDP Game Provider Processer OnConnect ip " + ip + " index " + searcherIndex);

                            if (onConnect != null) {
                                // Runs on the Receiver thread while holding the searchers lock, so
                                // a slow callback also stalls the Processer's flush and timeout
                                // sweep.
                                onConnect.onConnect(searcher);
                            }
                        } else {
                            lastReceiveTime.set(searcherIndex, System.currentTimeMillis());
                        }
                    }

                    // Each non-port datagram queues one heartbeat for all searchers, so the
                    // heartbeat rate follows incoming traffic. With 3 searchers each sending one
                    // message, that is 3 heartbeats times 3 targets, or 9 datagrams.
                    if (processer != null) {
                        //send heart beat
                        processer.send(JXMessageCreator.buildFromHeartBeatProvider());
                    }

                    if (searcherIndex == -1) {
                        continue;
                    }

                    // Handlers get the datagram's actual source port, not the fixed port stored in
                    // GameSearcher.
                    for (int i = 0; i < handlers.size(); ++i) {
                        if (handlers.get(i).onHandle(ip, port, message)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // When close() has set done, the exception from the closed socket is expected and
                // is not reported.
                if (!done) {
                    if (onError != null) {
                        onError.onError(ERROR_RECEIVE_RUN, e.toString());
                    }
                    e.printStackTrace();
                    JXLog.loge("UDP Game Provider Receiver err." + e.toString());
                }
            } finally {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
            }

            JXLog.logi("UDP Game Provider Receiver finished.");
        }

        /**
         * Copies ds to a local so that the run thread's finally block nulling the field cannot
         * cause a failure between the null check and the close.
         */
        public synchronized void close() {
            JXLog.logi("UDP Game Provider Receiver close.");
            done = true;
            DatagramSocket socket = ds;
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Drains queued messages to all current searchers and expires silent ones, looping about every
     * 10 ms.
     */
    public class Processer extends  Thread {

        private CountDownLatch countDownLatch;
        private boolean done = false;
        private DatagramSocket ds;
        /**
         * datas is the queue shared with senders and guarded by this. processorDatas is touched
         * only by this thread, so network sends happen without holding the queue lock.
         */
        private List<String> datas = new ArrayList<>();
        private List<String> processorDatas = new ArrayList<>();

        public Processer(CountDownLatch countDownLatch) {
            this.countDownLatch = countDownLatch;
        }

        /**
         * Callable from any thread. The text goes to whichever searchers exist at the next flush.
         */
        public void send(String data) {
            synchronized (this) {
                datas.add(data);
            }
        }

        @Override
        public void run() {
            super.run();

            JXLog.logi("UDP Game Provider Processor start.");

            countDownLatch.countDown();

            try {
                ds = new DatagramSocket();
                while (!done && !complete) {
                    synchronized (this) {
                        // Swapping under the lock keeps send() callers blocked only for this copy,
                        // not for the network I/O below.
                        processorDatas.addAll(datas);
                        datas.clear();
                    }

                    synchronized (searchers) {
                        for (int i = 0; i < processorDatas.size(); ++i) {
                            byte[] buf = processorDatas.get(i).getBytes();
                            for (int j = 0; j < searchers.size(); ++j) {
                                // Each message goes to each searcher in turn. getByName on a
                                // literal IP string only parses it and does no name lookup.
                                DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(searchers.get(j).gameSearcherIP), searchers.get(j).gameSearcherPort);
                                ds.send(dp);
                            }
                        }
                        // Cleared even when no searcher exists, so messages queued with no peers
                        // are discarded rather than kept.
                        processorDatas.clear();

                        if (searchers.size() > 0) {
                            // Iterates in reverse so that removing index i does not shift entries
                            // not yet visited. With LOST_TIME 8000, a last receive at t=1000 is
                            // dropped at t=9001 (8001 > 8000) but kept at t=9000.
                            for (int i = searchers.size() - 1; i >= 0; --i) {
                                if (System.currentTimeMillis() - lastReceiveTime.get(i) > JXConst.LOST_TIME) {
                                    GameSearcher searcher = searchers.get(i);
                                    searchers.remove(i);
                                    lastReceiveTime.remove(i);

                                    JXLog.logi("UDP Game Provider Processer OnDisconnect ip : " + searcher.gameSearcherIP);

                                    if (onConnect != null) {
                                        onConnect.onDisconnect(searcher);
                                    }
                                }
                            }
                        }
                    }

                    // The sleep bounds flush latency to about 10 ms. Any exception above, such as
                    // a failed send, ends the whole thread with ERROR_PROCESS_RUN.
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                if (onError != null) {
                    onError.onError(ERROR_PROCESS_RUN, e.toString());
                }
                e.printStackTrace();
                JXLog.loge("UDP Game Provider Processer err." + e.toString());
            } finally {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
            }

            JXLog.logi("UDP Game Provider Processer finish.");
        }

        /**
         * Only sets done. The thread exits at its next loop check, about one sleep later, and
         * closes its socket in finally.
         */
        public synchronized void close() {
            JXLog.logi("UDP Game Provider Processer close.");
            done = true;
        }
    }

    /**
     * Sends one datagram from a new temporary socket on a new thread. It returns once that thread
     * has started, not once the datagram is sent. Send errors go to onError as ERROR_BROADCAST_RUN
     * rather than being thrown to the caller.
     */
    public synchronized void sendBroadCast(String ip, int port, String data) throws Exception {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JXLog.logi("UDP Game Provider sendBroadCast start.");
                countDownLatch.countDown();

                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket();
                    byte[] buf = data.getBytes();
                    DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), port);
                    ds.send(dp);
                    ds.close();
                    JXLog.logi("UDP Game Provider sendBroadCast finish.");
                } catch (Exception e) {
                    if (onError != null) {
                        onError.onError(ERROR_BROADCAST_RUN, e.toString());
                    }
                    JXLog.loge("UDP Game Provider sendBroadCast err." + e.toString());
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }).start();
        try {
            countDownLatch.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_BROADCAST_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String msg = "UDP Game Provider Broadcast err." + e.toString();
            JXLog.loge(msg);
            throw new Exception(msg);
        }
    }

    /**
     * Closes the receiver first so its blocked receive() returns, while the processer ends after
     * its current sleep. Neither thread is joined, so both may still be running when stop returns.
     */
    public synchronized void stop() {
        JXLog.logi("UDP Game Provider stop");
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        if (processer != null) {
            processer.close();
            processer = null;
        }
        this.complete = true;
    }
}
