/*
 * Moves blocks between peers over plain sockets, each used in one direction: the side that
 * connects out sends, the side that accepts receives. A sender writes the 32-byte hash, the
 * receiver answers 5 to request the body or 0xFF when Chain already has the block, and the
 * remaining BlockSize/8-32 bytes follow only after a 5. The Send thread drains BlocksToSend and
 * starts a SendData thread per outbound peer per block; every accepted connection gets a
 * ReceiveData thread that adds blocks to Chain and queues them again for forwarding.
 */
package com.mycompany.blockchainnode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkLayer {

    /**
     * volatile because it is assigned in the Server thread and closed from ConnectPeers.
     */
    static volatile ServerSocket SS;
    /**
     * InputStreams and OutputStreams are index-paired per outbound socket, and both are guarded by
     * locking OutputStreams.
     */
    static ArrayList<InputStream> InputStreams = new ArrayList<>();
    static ArrayList<OutputStream> OutputStreams = new ArrayList<>();
    /**
     * Concurrent deque: the miner adds at the head, ReceiveData at the tail, Send removes from the
     * head.
     */
    static Deque<byte[]> BlocksToSend = new ConcurrentLinkedDeque<>();
    /**
     * Lets only one ReceiveData thread read a block body and add it to Chain at a time.
     */
    static AtomicBoolean Receiving = new AtomicBoolean(false);
    static Server Listener;
    static Send Sender;

    public static void ConnectPeers(String[] IPs, int Port) throws InterruptedException, IOException {
        // Closing SS makes the old listener's accept throw, ending its thread so join returns
        // before the port is bound again.
        if (SS != null) {
            SS.close();     //The last round's server gives way to this one
            Listener.join();
        }
        Listener = new Server(Port);        //Create Server
        // Gives the new listener a moment to open its ServerSocket before outbound connects start.
        Thread.sleep(100);
        synchronized (OutputStreams) {
            for (OutputStream OS : OutputStreams) {
                synchronized (OS) {     //After the block being sent to it
                    OS.close();
                }
            }
            InputStreams.clear();
            OutputStreams.clear();
            if (IPs != null) {
                for (int i = 0; i < IPs.length; i++) {
                    try {
                        // A failed peer is logged and skipped, so the lists can hold fewer entries
                        // than IPs.
                        Socket S1 = new Socket(IPs[i], Port);
                        System.out.println("connected to " + S1.getRemoteSocketAddress().toString());
                        InputStreams.add(S1.getInputStream());
                        OutputStreams.add(S1.getOutputStream());
                    } catch (IOException ex) {
                        Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        // One Send thread serves every round; it reads the lists under the same lock, so it sees
        // the new peers.
        if (Sender == null) {
            Sender = new Send();
        }
    }

    private static class Server extends Thread {

        /**
         * Max-- != 1 passes for 5, 4, 3 and 2, so at most four inbound connections are accepted
         * per round.
         */
        int Port, Max = 5;

        Server(int Port) {
            this.Port = Port;
            start();
        }

        @Override
        public void run() {
            try {
                SS = new ServerSocket(Port);
                while (Max-- != 1) {
                    Socket S = SS.accept();
                    System.out.println(S.getRemoteSocketAddress().toString() + " connected");
                    InputStream IS = S.getInputStream();
                    OutputStream OS = S.getOutputStream();
                    new ReceiveData(IS, OS);
                }
            } catch (Exception ex) {
                Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static class Send extends Thread {

        Send() {
            start();
        }

        public void run() {
            while (true) {
                // Polls every 50 ms while the queue is empty.
                if (BlocksToSend.size() > 0) {
                    byte[] Send = BlocksToSend.remove();
                    synchronized (OutputStreams) {
                        for (int i = 0; i < OutputStreams.size(); i++) {
                            OutputStream tempOS = OutputStreams.get(i);
                            InputStream tempIS = InputStreams.get(i);
                            // A separate thread per peer keeps a slow peer from holding up the
                            // others.
                            new SendData(tempIS, tempOS, Send);
                        }
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    private static class SendData extends Thread {

        InputStream IS;
        OutputStream OS;
        byte[] Send;

        public SendData(InputStream IS, OutputStream OS, byte[] Send) {
            this.IS = IS;
            this.OS = OS;
            this.Send = Send;
            start();
        }

        public void run() {
            try {
                // Holding the stream lock keeps the hash, reply and body of one block from
                // interleaving with another block on the same socket.
                synchronized (OS) {
                    OS.write(Send, 0, 32);
                    // Only the request byte 5 sends the body; 0xFF is read as 255 and end of
                    // stream as -1, so either sends nothing.
                    if (IS.read() == 5) {
                        OS.write(Send, 32, Send.length - 32);
                        System.out.println("Sent a block to the neighbour");
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static class ReceiveData extends Thread {

        InputStream IS;
        OutputStream OS;

        public ReceiveData(InputStream IS, OutputStream OS) {
            this.IS = IS;
            this.OS = OS;
            start();
        }

        public void run() {
            try {
                while (true) {
                    byte[] Hash = new byte[32];
                    int temp = IS.readNBytes(Hash, 0, 32);
                    if (temp != 32) {       //The peer has closed the connection
                        System.out.println("error in reading hash");
                        break;
                    }
                    if (Chain.exists(Hash)) {   //Ignoring Block 
                        OS.write((byte) -1);
                    } else {
                        OS.write((byte) 5);
                        while (true) {
                            if (Receiving.compareAndSet(false, true)) {
                                // Body length is fixed by BlockSize, matching the sender's
                                // padding.
                                byte[] b = new byte[(Constants.BlockSize / 8) - 32];
                                if (IS.readNBytes(b, 0, b.length) == b.length) {    //Else the peer closed mid-block

                                    byte[] tempRawBlock = Functions.concat(Hash, b);
                                    Chain.add(Functions.RawBlocktoObject(tempRawBlock));

                                    // Forwarded at the tail; a peer that already has it declines
                                    // after the hash.
                                    BlocksToSend.add(tempRawBlock);
                                    System.out.println("Received block and forwarding");
                                }
                                // Cleared even after a short read so other receivers can continue.
                                Receiving.set(false);
                                break;
                            } else {
                                Thread.sleep(10);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
