/*
 * Plays the controller: it listens on the controller port, starts the node's main in a thread, and
 * sends two mine commands that name the node itself as its peer. Each round must report only its
 * own blocks, and afterwards the node must serve the port from a new server socket and run a
 * single Send thread.
 */
package com.mycompany.blockchainnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class BlockchainNodeTest {

    @Test(timeout = 60000)
    public void roundsThroughMainAreReportedToTheController() throws Exception {
        try (ServerSocket Controller = new ServerSocket(Constants.ControllerPort)) {
            new Thread(() -> {
                try {
                    BlockchainNode.main(new String[]{"127.0.0.1"});
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }).start();
            try (Socket S = Controller.accept()) {
                PrintWriter Pw = new PrintWriter(S.getOutputStream(), true);
                BufferedReader Br = new BufferedReader(new InputStreamReader(S.getInputStream()));
                // The reads below expect one report per mine command, so this line must not
                // produce a report.
                Pw.println("hello");
                ServerSocket[] Servers = new ServerSocket[2];
                for (int Round = 0; Round < 2; Round++) {
                    Pw.println("mine peers=127.0.0.1 port=7101 blocksize=8000 timetomine=100 blockstomine=" + (2 - Round));
                    String Report = Br.readLine();
                    // Round 0 mines 2 blocks and round 1 mines 1; matching counts show the chain
                    // is not carried from one round to the next.
                    assertTrue(Report, Report.endsWith(" Height=" + (2 - Round) + " NoOfNodes=" + (2 - Round)));
                    Servers[Round] = NetworkLayer.SS;
                }
                assertTrue(Servers[0].isClosed());          // the second round serves the port anew
                assertFalse(Servers[1].isClosed());
                assertEquals(1, NetworkLayerTest.threads("Send"));
                while (NetworkLayerTest.threads("ReceiveData") > 1) {     // the first round's connection is closed
                    Thread.sleep(10);
                }
            }
        }
    }
}
