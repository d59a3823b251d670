/*
 * Stores accepted blocks in Nodes under the hex of their hash, since arrays hash by identity, each
 * with its height and child difficulty. Blocks whose parent is unknown wait in Held until add sees
 * that parent. initChain must run first to seed the genesis node; reset empties the maps and the
 * tip.
 */
package com.mycompany.blockchainnode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;

// The node's block tree with its forks; the miner and the network threads use it at once
public class Chain {

    public static class Tree {

        Block block;
        double difficulty;      // the difficulty its children are mined at
        int height;

        Tree(Block block, double difficulty, int height) {
            this.block = block;
            this.difficulty = difficulty;
            this.height = height;
        }
    }

    /**
     * Volatile, so reads outside the lock, as in polling loops, see the newest height.
     */
    static volatile int TreeHeight = 0;
    static int BlocksCount = 0;
    static int TimeToMine;
    static Tree FinalBlock;
    static HashMap<String, Tree> Nodes = new HashMap<>();
    static HashMap<String, Block> Held = new HashMap<>();     // blocks whose parent is not known yet

    public static synchronized void initChain(Block Genesis, int TimeToMine, double Difficulty) {
        Chain.TimeToMine = TimeToMine;
        FinalBlock = new Tree(Genesis, Difficulty, 0);
        Nodes.put(key(Genesis.Hash), FinalBlock);
    }

    public static synchronized void add(Block B) {
        if (exists(B.Hash)) {
            return;
        }
        Tree Parent = Nodes.get(key(B.PrevHash));
        if (Parent == null) {
            Held.put(key(B.Hash), B);
            return;
        }
        // With TimeToMine 1000, a block 8000 ms old on arrival gives 0.125, clamped to 0.25, so
        // its children get a quarter of the parent's difficulty; max(1, …) avoids dividing by
        // zero.
        double Ratio = (double) TimeToMine / Math.max(1, System.currentTimeMillis() - B.Timestamp);
        Tree Node = new Tree(B, Parent.difficulty * Math.min(4, Math.max(0.25, Ratio)), Parent.height + 1);
        Nodes.put(key(B.Hash), Node);
        BlocksCount++;
        // Only a strictly greater height moves the tip, so the first branch to reach a height
        // keeps it.
        if (Node.height > TreeHeight) {
            FinalBlock = Node;
            TreeHeight = Node.height;
        }
        // Loops over a copy since the recursive add changes Held; removing each child first keeps
        // exists from rejecting it.
        for (Block Child : new ArrayList<>(Held.values())) {
            if (Arrays.equals(Child.PrevHash, B.Hash)) {
                Held.remove(key(Child.Hash));
                add(Child);
            }
        }
    }

    public static synchronized boolean exists(byte[] Hash) {
        return Nodes.containsKey(key(Hash)) || Held.containsKey(key(Hash));
    }

    public static synchronized Tree getFinalBlock() {
        return FinalBlock;
    }

    public static synchronized void reset() {
        Nodes.clear();
        Held.clear();
        FinalBlock = null;
        BlocksCount = 0;
        TreeHeight = 0;
    }

    static String key(byte[] Hash) {
        return HexFormat.of().formatHex(Hash);
    }
}
