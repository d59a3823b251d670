/*
 * Holds one block's fields exactly as passed in; Chain links blocks by matching a block's PrevHash
 * to its parent's Hash.
 */
package com.mycompany.blockchainnode;

public class Block {

    byte[] PrevHash;
    byte[] Hash;
    long Timestamp;
    byte[] Data;
    byte[] Nonce;

    public Block(byte[] PrevHash, byte[] Hash, long Timestamp, byte[] Data, byte[] Nonce) {
        this.PrevHash = PrevHash;
        this.Hash = Hash;
        this.Timestamp = Timestamp;
        this.Data = Data;
        this.Nonce = Nonce;
    }
}
