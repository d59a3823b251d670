// Stand-in for the experiment controller, another program that commands the nodes; it is not rebuilt here.
// Run: java stubs/Controller.java NODES PORT BLOCKSIZE TIMETOMINE BLOCKSTOMINE
// It waits for NODES nodes, sends each one mining command with the others as its peers, and prints their reports.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringJoiner;

public class Controller {

    public static void main(String[] args) throws Exception {
        int Nodes = Integer.parseInt(args[0]);
        ArrayList<Socket> Sockets = new ArrayList<>();
        try (ServerSocket SS = new ServerSocket(12121)) {       // Constants.ControllerPort
            System.out.println("Waiting for " + Nodes + " nodes on port 12121");
            while (Sockets.size() < Nodes) {
                Sockets.add(SS.accept());
                System.out.println(Sockets.get(Sockets.size() - 1).getRemoteSocketAddress() + " connected");
            }
        }
        ArrayList<Thread> Reports = new ArrayList<>();
        for (Socket S : Sockets) {
            StringJoiner Peers = new StringJoiner(",");
            for (Socket Peer : Sockets) {
                if (Peer != S) {
                    Peers.add(Peer.getInetAddress().getHostAddress());
                }
            }
            new PrintWriter(S.getOutputStream(), true).println("mine peers=" + Peers + " port=" + args[1]
                    + " blocksize=" + args[2] + " timetomine=" + args[3] + " blockstomine=" + args[4]);
            Thread Report = new Thread(() -> {
                try {
                    System.out.println(new BufferedReader(new InputStreamReader(S.getInputStream())).readLine());
                } catch (Exception ex) {
                    System.out.println(S.getRemoteSocketAddress() + " failed: " + ex);
                }
            });
            Report.start();
            Reports.add(Report);
        }
        for (Thread Report : Reports) {
            Report.join();
        }
        for (Socket S : Sockets) {
            S.close();
        }
    }
}
