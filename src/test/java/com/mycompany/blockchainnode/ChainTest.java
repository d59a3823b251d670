/*
 * Checks Chain on hand-built blocks whose hash is zero except its first byte, after resetting
 * Chain before each test to an all-zero genesis with TimeToMine 1000 and difficulty 1.0. The tests
 * cover forks, held orphans, difficulty steps and the round trip of a mined raw block.
 */
package com.mycompany.blockchainnode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ChainTest {

    Block Genesis = block(new byte[32], 0, 0);

    static Block block(byte[] PrevHash, int Id, long Timestamp) {
        byte[] Hash = new byte[32];
        // Only byte 0 varies, so Ids must differ within a test; Id 0 would match the genesis hash.
        Hash[0] = (byte) Id;
        return new Block(PrevHash, Hash, Timestamp, null, null);
    }

    @Before
    public void init() {
        Chain.reset();
        Chain.initChain(Genesis, 1000, 1.0);
    }

    @Test
    public void forksCountAsBlocksButTheFirstLongestBranchStaysTheTip() {
        long Now = System.currentTimeMillis();
        Block A1 = block(Genesis.Hash, 1, Now);
        Block A2 = block(A1.Hash, 2, Now);
        Block B1 = block(Genesis.Hash, 3, Now);
        Chain.add(A1);
        Chain.add(A2);
        // B1 and its child also reach height 2, which is not greater, so A2 stays the tip;
        // re-adding A1 changes nothing, and the genesis is not counted.
        Chain.add(B1);
        Chain.add(block(B1.Hash, 4, Now));
        Chain.add(A1);
        assertEquals(2, Chain.TreeHeight);
        assertEquals(4, Chain.BlocksCount);
        assertSame(A2, Chain.getFinalBlock().block);
    }

    @Test
    public void aBlockWithAnUnknownParentIsHeldUntilTheParentArrives() {
        long Now = System.currentTimeMillis();
        Block C1 = block(Genesis.Hash, 1, Now);
        Block C2 = block(C1.Hash, 2, Now);
        Chain.add(C2);
        assertTrue(Chain.exists(C2.Hash));
        assertEquals(0, Chain.TreeHeight);
        assertEquals(0, Chain.BlocksCount);
        Chain.add(C1);
        assertEquals(2, Chain.TreeHeight);
        assertEquals(2, Chain.BlocksCount);
        assertSame(C2, Chain.getFinalBlock().block);
    }

    @Test
    public void difficultyRisesAfterAFastBlockAndFallsAfterASlowOne() {
        Block Fast = block(Genesis.Hash, 1, System.currentTimeMillis());
        Chain.add(Fast);
        double Raised = Chain.getFinalBlock().difficulty;
        // Holds if Fast arrives within 1000 ms of its timestamp; arrival under 250 ms hits the 4x
        // cap.
        assertTrue(Raised > 1.0);
        Chain.add(block(Fast.Hash, 2, System.currentTimeMillis() - 8000));
        // A block 8000 ms old gives a ratio of 0.125, clamped to 0.25.
        assertEquals(Raised / 4, Chain.getFinalBlock().difficulty, 1e-9);
    }

    @Test
    public void theRawBlockThatMineQueuesReadsBackAsTheBlockItAdded() {
        Constants.BlockSize = 8000;
        BlockchainNode.mine(100, 1);
        byte[] Raw = NetworkLayer.BlocksToSend.getFirst();
        Block Mined = Chain.getFinalBlock().block;
        Block Read = Functions.RawBlocktoObject(Raw);
        // A BlockSize of 8000 yields a raw block of 1000 bytes, one eighth of it.
        assertEquals(1000, Raw.length);
        assertArrayEquals(Mined.Hash, Read.Hash);
        assertArrayEquals(Mined.PrevHash, Read.PrevHash);
        assertEquals(Mined.Timestamp, Read.Timestamp);
        assertArrayEquals(Mined.Data, Read.Data);
        assertArrayEquals(Mined.Nonce, Read.Nonce);
    }
}
