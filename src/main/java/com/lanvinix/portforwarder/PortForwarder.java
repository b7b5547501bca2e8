/*
 * Listens on the source address and, for each accepted client, opens a fresh connection to the
 * destination and hands both channels to a new SocketBridge thread. The listening loop runs on
 * this object's own thread once start() is called, and it takes clients one accept at a time. A
 * failed destination connect drops only that client, while a failed accept ends the loop and
 * closes the listener.
 */
package com.lanvinix.portforwarder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class PortForwarder extends Thread {
    InetSocketAddress src;
    InetSocketAddress dst;
    List<SocketBridge> active = new ArrayList<>();
    private boolean doServe;
    
    public PortForwarder(InetSocketAddress src, InetSocketAddress dst){
        this.src = src;
        this.dst = dst;
    }

    @Override
    public void run(){
        serve();
    }
    
    public void stopServing(){
        doServe = false;
    }
    
    private void serve(){
        doServe = true;
        // getAddress is non-null only for resolved addresses, which Main checks before
        // constructing this object.
        String srcStr = src.getAddress().getHostAddress() + ":" + src.getPort();
        String dstStr = dst.getAddress().getHostAddress() + ":" + dst.getPort();

        ServerSocketChannel portForward = null;
        try {
            portForward = ServerSocketChannel.open();
            portForward.socket().bind(src);            
        } catch (IOException e) {
            System.out.println("Could not listen on " + srcStr);
            // portForward is still null if open itself failed; close tolerates that.
            close(portForward);
            return;
        }

            System.out.println("Waiting for connections at {} " + srcStr);
        // The flag is read only at the top of each iteration, before the blocking accept.
        while (doServe) {
            SocketChannel source;
            try {
                source = portForward.accept();
                System.out.println("Accepted connection from {} " + source.socket().toString());
            } catch (IOException ex) {
                System.out.println("Accept failed at {}" + srcStr);
                break;
            }

            SocketChannel target;
            try {
                // One blocking connect per client; if it fails, only that client is closed.
                target = SocketChannel.open(dst);
                System.out.println("Will forward connection to {}" + dstStr);
            } catch (IOException ex) {
                System.out.println("Failed to connect with destination " + dstStr);
                try {
                    source.close();
                    System.out.println("Source connection closed.");
                } catch (IOException ex1) {
                    System.out.println("Could not terminate connection with " + source.toString());
                }
                continue;
            }
            // The bridge now owns both channels and closes them once either direction ends.
            new SocketBridge(source, target).start();
        }
        // Reached after stopServing takes effect or an accept fails.
        close(portForward);
    }

    private static void close(ServerSocketChannel channel){
        try {
            if (channel != null) channel.close();
        } catch (IOException ex) {
            System.out.println("Could not close " + channel);
        }
    }
}
