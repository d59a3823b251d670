package com.mycompany.blockchainnode;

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
                Pw.println("hello");
                for (int Round = 0; Round < 2; Round++) {
                    Pw.println("mine peers= port=7101 blocksize=8000 timetomine=100 blockstomine=" + (2 - Round));
                    String Report = Br.readLine();
                    assertTrue(Report, Report.endsWith(" Height=" + (2 - Round) + " NoOfNodes=" + (2 - Round)));
                }
            }
        }
    }
}
