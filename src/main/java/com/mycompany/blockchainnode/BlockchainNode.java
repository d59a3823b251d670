/*
 * Runs a mining node driven by a controller socket: each "mine" line configures a round, links to
 * peers through NetworkLayer, mines until Chain reaches the requested height, then reports height
 * and block count and resets Chain. Network threads add received blocks to Chain at any time, and
 * the miner rebuilds its candidate whenever the height moves. Mined blocks are queued in
 * NetworkLayer.BlocksToSend for broadcast.
 */
package com.mycompany.blockchainnode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Random;

public class BlockchainNode {

    public static void main(String[] args) throws Exception {
        Socket S = new Socket(args[0], Constants.ControllerPort);
        BufferedReader Br = new BufferedReader(new InputStreamReader(S.getInputStream()));
        BufferedWriter Bw = new BufferedWriter(new OutputStreamWriter(S.getOutputStream()));
        System.out.println("Connected to controller");
        String line = "";
        while ((line = Br.readLine()) != null) {
            // Any line containing "mine" is parsed by position, not by key: only the text after
            // '=' in fields 1 to 5 is used, e.g. "mine peers=a,b port=5000 size=1024 time=3000
            // blocks=20".
            if (line.contains("mine")) {
                System.out.println("Received mining command : " + line);
                String[] Arguments = line.split(" ");
                String[] IPs = null;
                // If field 1 has nothing after '=', IPs stays null and no outbound peer
                // connections are made.
                if (Arguments[1].split("=").length == 2) {
                    if (Arguments[1].split("=")[1].contains(",")) {
                        IPs = Arguments[1].split("=")[1].split(",");
                    } else {
                        IPs = new String[1];
                        IPs[0] = Arguments[1].split("=")[1];
                    }
                }
                int port = Integer.parseInt(Arguments[2].split("=")[1]);
                int BlockSize = Integer.parseInt(Arguments[3].split("=")[1]);
                int TimeToMine = Integer.parseInt(Arguments[4].split("=")[1]);
                int BlocksToMine = Integer.parseInt(Arguments[5].split("=")[1]);
                // BlockSize is in bits and sets the wire length: 1024 gives 128-byte blocks.
                Constants.BlockSize = BlockSize;
                Constants.TimeToMine = TimeToMine;

                System.out.println("Starting server and connecting to peers");
                NetworkLayer.ConnectPeers(IPs, port);

                System.out.println("TimeToMine:" + TimeToMine + " BlocksToMine:" + BlocksToMine);
                Thread.sleep(2000);
                mine(TimeToMine, BlocksToMine);

                String Send = S.getLocalSocketAddress().toString() + " Height=" + Chain.TreeHeight + " NoOfNodes=" + Chain.BlocksCount;
                Bw.write(Send);
                Bw.newLine();
                Bw.flush();
                System.out.println("Sent details to the controller");
                Chain.reset();
                System.out.println("chain was resetted");
            } else {
                System.out.println("Unknown command:" + line);
            }
        }
    }

    public static void mine(int TimeToMine, int BlocksToMine) {
        // Target for difficulty 1.0; a hash is accepted when Functions.compare(target, hash) is
        // non-negative, so a smaller target is harder.
        BigInteger BaseDifficultyValue = new BigInteger("2").pow(235);
        double CurrentDifficulty = 1.0;
        byte[] Difficulty = BaseDifficultyValue.toByteArray();
        Difficulty = Functions.stretchTo32bits(Difficulty);
        byte[] PrevHash = new byte[32];
        byte[] Hash = new byte[32];
        PrevHash[31] = (byte) 0x00;
        Hash[31] = (byte) 0x37;
        Block Genesis = new Block(PrevHash, Hash, System.currentTimeMillis(), null, null);
        // Starting difficulty scales with the requested block time: 3000 ms gives 3.0.
        double GuessedDifficulty= TimeToMine/1000.0;
        Chain.initChain(Genesis, TimeToMine,GuessedDifficulty);
        System.out.println("Intialised the chain with guessed difficulty:"+GuessedDifficulty);
        while (Chain.TreeHeight < BlocksToMine) {
            int tempHeight = Chain.TreeHeight;
            Chain.Tree LastNode = Chain.getFinalBlock();
            Block LastBlock = LastNode.block;
            double tempDifficulty = LastNode.difficulty;
            // Recomputed only when the tip's difficulty changes: target =
            // base*10000/(int)(d*10000), so d=2.0 gives 2^235*10000/20000 = 2^234, half the base
            // target.
            if (tempDifficulty != CurrentDifficulty) {
                CurrentDifficulty = tempDifficulty;
                BigInteger DifficultyValue = BaseDifficultyValue.multiply(new BigInteger("10000")).divide(new BigInteger((int) (CurrentDifficulty * 10000) + ""));
                Difficulty = Functions.stretchTo32bits(DifficultyValue.toByteArray());
            }
            byte[] Hash1 = new byte[32];
            byte[] Nonce = new byte[4];
            byte[] PrevHash1 = LastBlock.Hash.clone();
            long startTime = System.currentTimeMillis();
            byte[] Timestamp = Functions.longToByteArray(startTime);
            byte[] data = new byte[10];
            new Random().nextBytes(data);
            // Layout: 32 zero bytes for the hash, 4 nonce bytes at offsets 32-35, previous hash,
            // timestamp, 10 random data bytes; hashing runs with the hash field still zero.
            byte[] NewBlock = Functions.concat(Hash1, Functions.concat(Functions.concat(Nonce, PrevHash1), Functions.concat(Timestamp, data)));
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                // Another thread added a block, so this candidate's parent is stale; stop and
                // build on the new tip.
                if (tempHeight != Chain.TreeHeight) {
                    break;
                }
                int value = i;
                NewBlock[32] = (byte) (value >> 24);
                NewBlock[33] = (byte) (value >> 16);
                NewBlock[34] = (byte) (value >> 8);
                NewBlock[35] = (byte) value;
                byte[] res = Functions.getHash(NewBlock);
                if (Functions.compare(Difficulty, res) >= 0) {
                    Block temp = new Block(PrevHash1, res, startTime, data, toByteArray(i));
                    Chain.add(temp);
                    // Random padding brings the block to BlockSize/8 bytes, the fixed length
                    // receivers read, and the found hash then fills the first 32 bytes that peers
                    // read as the key.
                    byte[] Append = new byte[Constants.BlockSize/8-NewBlock.length];
                    new Random().nextBytes(Append);
                    NewBlock=Functions.concat(NewBlock, Append);
                    System.arraycopy(res, 0, NewBlock, 0, 32);
                    // addFirst puts own blocks ahead of forwarded ones, which ReceiveData appends
                    // at the tail.
                    NetworkLayer.BlocksToSend.addFirst(NewBlock);
                    System.out.println("Mined a block adding it to the broadcast queque");
                    break;
                }
            }
            System.out.println("Mined " + Chain.TreeHeight + " block, time taken=" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Big-endian, e.g. 258 gives {0,0,1,2}; the nonce bytes above use the same order.
     */
    public static byte[] toByteArray(int value) {
        return new byte[]{
            (byte) (value >> 24),
            (byte) (value >> 16),
            (byte) (value >> 8),
            (byte) value};
    }
}
