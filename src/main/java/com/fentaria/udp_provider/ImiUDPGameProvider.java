/*
 * Runs a UDP discovery-and-stream service on two threads: a Receiver bound to port 20000 and a
 * Processer that sends queued messages. A searcher's port-announcement packet is answered with ten
 * sn replies to port 20001 and goes no further. Any other packet registers the sender's IP or
 * refreshes its timestamp, queues a provider heartbeat, and is offered to the receive handlers in
 * order. The Processer drains its queue every 10 ms, sends each message to every registered
 * searcher, and drops searchers silent for more than LOST_TIME. The searchers list and the
 * parallel lastReceiveTime list are shared between the threads under the searchers lock, and the
 * complete flag set by stop ends both loops.
 */
package com.fentaria.udp_provider;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * imi UDP 游戏提供者 使用例
 * ImiUDPGameProvider provider = new ImiUDPGameProvider();
 * @see ImiUDPGameProvider#start(String sn, List onReceives, ImiUDPGameConnectHandler onConnect, ImiUDPGameErrorHandler onError)
 * 启动服务后在{@link ImiConst#COMMON_PROVIDER_LISTENER_PORT}端口监听搜索者的广播
 * 搜索者广播端口消息后，提供者向搜索者的{@link ImiConst#COMMON_SEARCHER_LISTENER_PORT}端口回复sn
 * 之后收到搜索者的其它数据时即视为连接，并回复心跳数据
 * 如果{@link ImiConst#LOST_TIME}毫秒没有收到搜索者的数据就会断开连接
 * 停止方法如下
 * @see ImiUDPGameProvider#stop()
 */
public class ImiUDPGameProvider {
    /**
     * Error type codes passed as the first argument to ImiUDPGameErrorHandler.onError. The
     * *_LAUNCH codes come from an interrupted wait for a thread to start, and the *_RUN codes come
     * from exceptions inside the running thread or send task.
     */
    public final int ERROR_RECEIVE_LAUNCH = 0;
    public final int ERROR_PROCESS_LAUNCH = 1;
    public final int ERROR_RECEIVE_RUN = 2;
    public final int ERROR_PROCESS_RUN = 3;
    public final int ERROR_BROADCAST_LAUNCH = 4;
    public final int ERROR_BROADCAST_RUN = 5;

    /**
     * 错误类，包括运行错误、发送错误、接收错误
     */
    public interface ImiUDPGameErrorHandler {
        /**
         * 错误时调用
         * @param type 见定义
         * @param err 错误信息
         */
        void onError(int type, String err);
    }

    /**
     * 连接回调接口
     */
    public interface ImiUDPGameConnectHandler{
        /**
         * 连接上调用
         * @param gameDevice 搜索者类
         */
        void onConnect(GameSearcher gameDevice);

        /**
         * 断开时调用
         * @param gameDevice 搜索者类
         */
        void onDisconnect(GameSearcher gameDevice);
    }

    /**
     * 接收到搜索者数据后的处理接口
     */
    public interface ImiUDPGameReceiveHandler{
        /**
         * 得到传过来的数据后进行处理
         * @param ip ip地址
         * @param port 端口
         * @param data 字符串类型的数据
         * @return true 表示已处理
         */
        boolean onHandle(String ip, int port, String data);
    }

    /**
     * 搜索者类
     */
    public class GameSearcher{
        /**
         * Set by the Receiver to the sender's IP and always to COMMON_SEARCHER_LISTENER_PORT, not
         * the packet's source port; the Processer sends to this address and port.
         */
        public String gameSearcherIP;
        public int gameSearcherPort;
        public GameSearcher(String gameDeviceIP, int gameDevicePort){
            gameSearcherIP = gameDeviceIP;
            gameSearcherPort = gameDevicePort;
        }
    }

    /**
     * Identifier returned in the sn reply to every port-announcement packet; it is set by start.
     */
    public String sn;
    public long lastLogTime;
    /**
     * Stop flag read by both thread loops; stop sets it to true and start resets it to false.
     */
    public boolean complete;
    public ImiUDPGameConnectHandler onConnect;
    public ImiUDPGameErrorHandler onError;
    public Receiver receiver = null;
    public Processer processer = null;
    /**
     * searchers and lastReceiveTime are parallel lists: entry i of one belongs to entry i of the
     * other, so they are added and removed together while the searchers lock is held.
     */
    public List<GameSearcher> searchers = new ArrayList<>();
    public List<Long> lastReceiveTime = new ArrayList<>();

    /**
     * 提供者可以通过这个方法来启动服务
     * @param sn 回复给搜索者的标识
     * @param onReceives 接收数据的处理者
     * @param onConnect 连接回调
     * @param onError 错误回调
     * @throws Exception 返回异常
     */
    public synchronized void start(String sn, List<ImiUDPGameReceiveHandler> onReceives, ImiUDPGameConnectHandler onConnect, ImiUDPGameErrorHandler onError) throws Exception {
        // Threads are created only when their slot is empty, so a repeated start while running
        // reuses them and only updates sn and the callbacks; the handler list from the first call
        // stays in effect.
        this.sn = sn;
        complete = false;
        if(receiver == null) {
            receiver = receive(onReceives);
        }
        if(processer == null) {
            processer = process();
        }
        this.onConnect = onConnect;
        this.onError = onError;
    }

    private synchronized Receiver receive(List<ImiUDPGameReceiveHandler> onReceives) throws Exception{
        // The latch is counted down as the first step of the thread's run, so this method returns
        // once the thread is running, possibly before its socket is bound.
        CountDownLatch _countDownLatch = new CountDownLatch(1);
        Receiver _receiver = new Receiver(_countDownLatch, onReceives);
        _receiver.start();
        try {
            // await throws only if the calling thread is interrupted; that case is reported as
            // ERROR_RECEIVE_LAUNCH through the stored error handler, if any, and rethrown.
            _countDownLatch.await();
        } catch (Exception e) {
            if(onError != null) {
                onError.onError(ERROR_RECEIVE_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String err = "UDP Game Provider Receiver launch err." + e.toString();
            ImiLog.loge(err);
            throw new Exception(err);
        }
        return _receiver;
    }

    private synchronized Processer process() throws Exception{
        // Same launch handshake as receive: this method returns as soon as the Processer thread
        // has begun running, and an interrupted wait is reported as ERROR_PROCESS_LAUNCH.
        CountDownLatch _countDownLatch = new CountDownLatch(1);
        Processer _processer = new Processer(_countDownLatch);
        _processer.start();
        try {
            _countDownLatch.await();
        } catch (Exception e) {
            if(onError != null) {
                onError.onError(ERROR_PROCESS_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String err = "UDP Game Provider Processer launch err." + e.toString();
            ImiLog.loge(err);
            throw new Exception(err);
        }
        return _processer;
    }

    /**
     * 停止服务
     */
    public synchronized void stop(){
        ImiLog.logi( "UDP Game Provider stop");
        // Receiver.close closes the socket, so a blocked receive ends with an exception.
        // Processer.close only sets a flag, so that thread exits after its current pass. complete
        // is set last as a second stop signal read by both loops.
        if(receiver != null) {
            receiver.close();
            receiver = null;
        }
        if(processer != null) {
            processer.close();
            processer = null;
        }
        complete = true;
    }

    /**
     * 发送广播消息
     * @param ip ip地址
     * @param port 端口号
     * @param data 消息内容
     */
    public synchronized void sendBroadCast(final String ip, final int port, final String data) throws Exception {
        // Each call spawns a new thread and returns once that thread starts, without waiting for
        // the send. Send failures inside that thread are reported as ERROR_BROADCAST_RUN and never
        // reach the caller. The packet goes to whatever address is given, so a unicast IP gets a
        // unicast datagram.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImiLog.logi( "UDP Game Provider sendBroadCast start.");
                countDownLatch.countDown();
                DatagramSocket ds = null;
                try {
                    // A fresh unbound socket for each send lets the system pick the source port;
                    // the socket is closed on both the success and the failure path.
                    ds = new DatagramSocket();
                    // getBytes uses the platform default charset, the same default the Receiver
                    // uses to decode.
                    byte [] dataBuf = data.getBytes();
                    DatagramPacket dp = new DatagramPacket(dataBuf , dataBuf.length, InetAddress.getByName(ip), port);
                    ds.send(dp);
                    ds.close();
                    ds = null;
                    ImiLog.logi( "UDP Game Provider sendBroadCast finish.");
                } catch (Exception e) {
                    if(onError != null) {
                        onError.onError(ERROR_BROADCAST_RUN, e.toString());
                    }
                    String err = "UDP Game Provider sendBroadCast err." + e.toString();
                    ImiLog.loge(err);
                    try {
                        throw new Exception(err);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } finally {
                    if(ds != null) {
                        ds.close();
                        ds = null;
                    }
                }
            }
        }).start();
        try {
            countDownLatch.await();
        } catch (Exception e) {
            if(onError != null) {
                onError.onError(ERROR_BROADCAST_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String err = "UDP Game Provider Broadcast err." + e.toString();
            ImiLog.loge(err);
            throw new Exception(err);
        }
    }

    /**
     * Sender thread: producers call send from any thread, and run moves the queue out under the
     * same lock, so network sends never hold it.
     */
    public class Processer extends Thread{
        private boolean done = false;
        private DatagramSocket ds;
        private List<String> datas = new ArrayList<>();
        private List<String> processorDatas = new ArrayList<>();
        private CountDownLatch countDownLatch;
        public Processer(CountDownLatch countDownLatch){
            this.countDownLatch = countDownLatch;
        }

        /**
         * Only enqueues; the message leaves on the next loop pass, within about 10 ms, to every
         * searcher registered at that moment. Messages queued while no searcher is registered are
         * discarded when the batch is cleared.
         */
        public void send(String data){
            synchronized (this) {
                datas.add(data);
            }
        }

        @Override
        public void run() {
            super.run();
            ImiLog.logi( "UDP Game Provider " + "Processor" + " start.");
            countDownLatch.countDown();
            try{
                ds = new DatagramSocket();
                while(!done && !complete){
                    // The batch is copied and the queue cleared under the Processer lock, so send
                    // calls made during the network loop land in datas for the next pass.
                    synchronized (this) {
                        processorDatas.addAll(datas);
                        datas.clear();
                    }
                    // Holding the searchers lock for the whole send-and-timeout pass keeps the two
                    // parallel lists consistent with the Receiver's updates.
                    synchronized (searchers) {
                        for(int i=0; i<processorDatas.size(); ++i) {
                            // Only refreshes the shared lastLogTime, at most once per LOG_TIME ms;
                            // the Receiver does the same.
                            if (System.currentTimeMillis() - lastLogTime > ImiConst.LOG_TIME) {
                                lastLogTime = System.currentTimeMillis();
                            }
                            // Each message is encoded once and sent to each searcher in list
                            // order; for example, 3 queued messages and 2 searchers produce 6
                            // datagrams.
                            byte [] dataBuf = processorDatas.get(i).getBytes();
                            for(int j=0; j<searchers.size(); ++j){
                                DatagramPacket dp = new DatagramPacket(dataBuf , dataBuf.length, InetAddress.getByName(searchers.get(j).gameSearcherIP), searchers.get(j).gameSearcherPort);
                                ds.send(dp);
                            }
                        }
                        processorDatas.clear();
                        //处理断开
                        if(searchers.size() > 0){
                            // Walking backwards keeps the indices of unvisited entries valid after
                            // a remove. Example: last packet at t=1000 ms and now 9001 ms gives
                            // 8001 > LOST_TIME 8000, so the searcher is removed from both lists;
                            // at exactly 9000 ms it stays.
                            for(int i=searchers.size()-1; i>=0; i--){
                                if(System.currentTimeMillis() - lastReceiveTime.get(i) > ImiConst.LOST_TIME){
                                    GameSearcher gameDevice = searchers.get(i);
                                    searchers.remove(i);
                                    lastReceiveTime.remove(i);
                                    ImiLog.logi( "UDP Game Provider " + "Processer" + " OnDisconnect ip : " + gameDevice.gameSearcherIP);
                                    // The callback runs on this thread with the searchers lock
                                    // held, after both lists have been updated.
                                    if(onConnect != null){
                                        onConnect.onDisconnect(gameDevice);
                                    }
                                }
                            }
                        }
                    }
                    // The 10 ms pause bounds send latency and keeps the loop from spinning.
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Any exception, such as an unresolvable searcher IP or a failed send, ends this
                // thread after it reports ERROR_PROCESS_RUN; the finally block closes the socket.
                if(onError != null) {
                    onError.onError(ERROR_PROCESS_RUN, e.toString());
                }
                e.printStackTrace();
                String err = "UDP Game Provider " + "Processer" + " err." + e.toString();
                ImiLog.loge(err);
                try {
                    throw new Exception(err);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                if(ds != null) {
                    ds.close();
                    ds = null;
                }
            }
            ImiLog.logi( "UDP Game Provider " + "Processer" + " finish.");
        }

        public synchronized void close(){
            ImiLog.logi( "UDP Game Provider " + "Processer" + " close.");
            done = true;
        }
    }

    /**
     * Listener thread bound to COMMON_PROVIDER_LISTENER_PORT; it owns its socket and dispatches
     * each datagram in the order set out for the provider.
     */
    public class Receiver extends Thread{
        private boolean done = false;
        private DatagramSocket ds = null;
        private Gson gson = new Gson();
        /**
         * Reused for every packet; DatagramSocket.receive silently truncates datagrams longer than
         * this 32 KiB buffer.
         */
        private byte[] buf = new byte[ImiConst.COMMON_DATA_LEN];
        private List<ImiUDPGameReceiveHandler> handlers = new ArrayList<>();
        private CountDownLatch countDownLatch;
        public Receiver(CountDownLatch countDownLatch, List<ImiUDPGameReceiveHandler> onReceives){
            this.countDownLatch = countDownLatch;
            // Keeps the caller's list reference, so the handlers and their order are those of that
            // list.
            handlers = onReceives;
        }

        @Override
        public void run() {
            super.run();
            ImiLog.logi( "UDP Game Provider " + "Receiver" + " start.");
            countDownLatch.countDown();
            try{
                // The socket is created unbound so that SO_REUSEADDR can be enabled before bind,
                // since the option's effect on an already bound socket is undefined.
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(ImiConst.COMMON_PROVIDER_LISTENER_PORT));

                while(!done && !complete){
                    // A new packet each pass resets its length to the full buffer, and only the
                    // first getLength bytes are decoded, so bytes from an earlier, longer datagram
                    // never reach data.
                    Arrays.fill(buf, (byte)0);
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    ds.receive(dp);

                    String ip = dp.getAddress().getHostAddress();
                    int port = dp.getPort();
                    int len = dp.getLength();
                    String data = new String(dp.getData(),0,len);
                    if(System.currentTimeMillis() - lastLogTime > ImiConst.LOG_TIME) {
                        lastLogTime = System.currentTimeMillis();
                    }
                    // A port announcement is answered and skipped, so it never registers the
                    // sender as a searcher and never reaches the handlers.
                    if(ImiMessageCreator.parseToPort(data) != ImiConst.COMMON_ERR){
                        //如果处理端口广播则回复sn
                        //十次确保接收
                        for(int j=0; j<10; ++j) {
                            sendBroadCast(ip, ImiConst.COMMON_SEARCHER_LISTENER_PORT, ImiMessageCreator.buildFromSN(sn));
                        }
                        continue;
                    }
                    // Searchers are keyed by IP alone: two programs on one host share one entry,
                    // and the packet's source port is ignored.
                    int gameDeviceFindIndex = -1;
                    synchronized (searchers) {
                        for(int i=0; i<searchers.size(); ++i){
                            if(searchers.get(i).gameSearcherIP.equals(ip)){
                                gameDeviceFindIndex = i;
                                break;
                            }
                        }
                        if(gameDeviceFindIndex == -1){
                            // A new sender is appended to both lists at the same index, then
                            // onConnect fires on this thread inside the searchers lock.
                            GameSearcher gameDevice = new GameSearcher(ip, ImiConst.COMMON_SEARCHER_LISTENER_PORT);
                            lastReceiveTime.add(System.currentTimeMillis());
                            searchers.add(gameDevice);
                            gameDeviceFindIndex = searchers.indexOf(gameDevice);
                            ImiLog.logi( "UDP Game Provider " + "Processer" + " OnConnect ip " + ip + " index " + gameDeviceFindIndex);
                            if(onConnect != null) {
                                onConnect.onConnect(gameDevice);
                            }
                        }else{
                            lastReceiveTime.set(gameDeviceFindIndex, System.currentTimeMillis());
                        }
                    }
                    // Every non-discovery packet queues one provider heartbeat, which the
                    // Processer sends to all searchers, not only to this sender.
                    if(processer != null) {
                        processer.send(ImiMessageCreator.buildFromHeartBeatProvider());
                    }
                    if(gameDeviceFindIndex == -1) {
                        continue;
                    }
                    // Handlers run in list order on this thread; the first one to return true
                    // stops the chain, and data that no handler accepts is dropped.
                    for(int i=0; i<handlers.size(); ++i){
                        if(handlers.get(i).onHandle(ip, port, data)){
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // close sets done before closing the socket, so the SocketException from the
                // interrupted receive counts as a normal stop and is not reported.
                if(!done) {
                    if(onError != null) {
                        onError.onError(ERROR_RECEIVE_RUN, e.toString());
                    }
                    e.printStackTrace();
                    String err = "UDP Game Provider " + "Receiver" + " err." + e.toString();
                    ImiLog.loge(err);
                    try {
                        throw new Exception(err);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                if(ds != null) {
                    ds.close();
                    ds = null;
                }
            }
            ImiLog.logi( "UDP Game Provider " + "Receiver" + " finished.");
        }

        public synchronized void close(){
            ImiLog.logi( "UDP Game Provider " + "Receiver" + " close.");
            done = true;
            // Copying ds to a local guards against the run thread's finally block setting the
            // field to null between the check and close.
            DatagramSocket socket = ds;
            if(socket != null) {
                socket.close();
            }
        }
    }

}
