/*
 * Parses four command-line arguments into a source and a destination socket address, checks that
 * each port is numeric and each host resolves, and then starts a PortForwarder thread for the
 * pair; any bad input prints a message and the usage line, then ends the process.
 */
package com.lanvinix.portforwarder;

import java.net.InetSocketAddress;

public class Main {

    public static void main(String[] args) {
        if(args.length < 4)
            exitWithMessage("Unexpected number of argumets.");
        
        int srcPort = -1;
        try {            
            srcPort = Integer.parseInt(args[1]);            
        } catch (NumberFormatException e) {
            exitWithMessage("Invalid source port.");
        }
        
        int dstPort = -1;
        try {            
            dstPort = Integer.parseInt(args[3]);            
        } catch (NumberFormatException e) {
            exitWithMessage("Invalid destination port.");
        }
        
        InetSocketAddress srcAddr = null;
        try {
            // A port such as 70000 parses as an int but this constructor rejects it, since ports
            // must be 0 to 65535; the constructor also attempts the hostname lookup.
            srcAddr = new InetSocketAddress(args[0], srcPort);
        } catch (Exception e) {
            exitWithMessage("Invalid source hostname or port number.");
        }
        if(srcAddr.isUnresolved())
            exitWithMessage("Cannot resolve source address.");
        
        InetSocketAddress dstAddr = null;
        try {
            dstAddr = new InetSocketAddress(args[2], dstPort);
        } catch (Exception e) {
            exitWithMessage("Invalid destination hostname or port number.");
        }
        if(dstAddr.isUnresolved())
            exitWithMessage("Cannot resolve destination address.");

        // main returns at once, and the non-daemon forwarder thread keeps the JVM running.
        new PortForwarder(srcAddr, dstAddr).start();        
    }

    /**
     * System.exit does not return, so code after a failed check, such as the isUnresolved calls,
     * is never reached with a null address.
     */
    private static void exitWithMessage(String msg){
        System.out.println(msg);
        printUsage();
        System.exit(-1);
    }
    
    private static void printUsage() {
        System.out.println("Usage: <Source Address/Hostname> <Source Port> <Destination Address/Hostname> <Destination Port>");
    }
}
