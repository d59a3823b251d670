/*
 * Runs the node's network layer against itself on port 7102 with blocks of BlockSize/8 bytes.
 * Queued blocks must come back into Chain; a raw socket then checks the one-byte replies to hashes
 * and that a block cut off mid-transfer is never added.
 */
package com.mycompany.blockchainnode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.Socket;
import org.junit.Test;

public class NetworkLayerTest {

    static byte[] rawBlock(int Id, byte[] PrevHash) {
        // Only the hash's first byte and the previous hash at offset 36 are set; everything else
        // stays zero, the timestamp included.
        byte[] Raw = new byte[Constants.BlockSize / 8];
        Raw[0] = (byte) Id;
        System.arraycopy(PrevHash, 0, Raw, 36, 32);
        return Raw;
    }

    static long threads(String Kind) {
        // Counts live threads whose class is a nested class named Kind, found by the $ in its
        // name.
        return Thread.getAllStackTraces().keySet().stream().filter(T -> T.getClass().getName().endsWith("$" + Kind)).count();
    }

    @Test(timeout = 30000)
    public void queuedBlocksReachThePeerAndAKnownHashIsRefused() throws Exception {
        Constants.BlockSize = 8000000;
        Chain.initChain(new Block(new byte[32], new byte[32], 0, null, null), 1000, 1.0);
        NetworkLayer.ConnectPeers(new String[]{"127.0.0.1"}, 7102);
        byte[] First = rawBlock(1, new byte[32]);
        byte[] Second = rawBlock(2, Functions.RawBlocktoObject(First).Hash);
        NetworkLayer.BlocksToSend.add(First);
        NetworkLayer.BlocksToSend.add(Second);
        while (Chain.TreeHeight < 2) {
            Thread.sleep(10);
        }
        assertEquals(2, Chain.BlocksCount);
        assertArrayEquals(Functions.RawBlocktoObject(Second).Hash, Chain.getFinalBlock().block.Hash);
        Socket Peer = new Socket("127.0.0.1", 7102);
        // Sends only the hash, the first 32 bytes of a raw block, and then waits for the node's
        // one-byte reply.
        Peer.getOutputStream().write(Second, 0, 32);
        assertEquals(255, Peer.getInputStream().read());
        byte[] Third = rawBlock(3, Functions.RawBlocktoObject(Second).Hash);
        Peer.getOutputStream().write(Third, 0, 32);
        assertEquals(5, Peer.getInputStream().read());
        Peer.getOutputStream().write(Third, 32, 100);       // the peer closes mid-block
        Peer.close();
        while (threads("ReceiveData") > 1) {
            Thread.sleep(10);
        }
        assertFalse(Chain.exists(Functions.RawBlocktoObject(Third).Hash));
    }
}
