/*
 * Relays bytes in both directions between a client channel and a server channel. run starts one
 * copy thread per direction and then polls them every half second. When one direction hits end of
 * stream or an error, the polling loop closes the channel that direction was writing to, which
 * makes the other thread's blocking read fail, so that thread ends too. Once both threads have
 * stopped, both channels are closed and the bridge thread finishes.
 */
package com.lanvinix.portforwarder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

public class SocketBridge extends Thread {    
    SocketChannel source = null;
    SocketChannel target = null;

    public SocketBridge(SocketChannel source, SocketChannel target) {
        this.source = source;
        this.target = target;
    }
  
    /**
     * Leaves both channels null, so run skips the relay.
     */
    protected SocketBridge(){}
    
    private Thread createLink(final String name, final SocketChannel input, final SocketChannel output) {
        Thread t = new Thread() {
            @Override
            public void run() {                
                try {
                    processLink(input, output);
                } catch (IOException ex) {
                    System.out.println(name + "Link processing failed.");
                }
                System.out.println("{}: link closed." + name);
            }
        };

        t.setName(name);
                
        System.out.println("{} thread created." + name);

        return t;
    }
        
    private void processLink(SocketChannel input, SocketChannel output) throws IOException {
        // The buffer is sized to the input's receive buffer. For example, if 100 bytes arrive,
        // flip sets limit 100 and position 0 for the write, and clear resets position to 0 and
        // limit to capacity for the next read. read returns -1 at end of stream, ending the loop;
        // I/O errors propagate to createLink, which logs them.
        ByteBuffer buf = ByteBuffer.allocate(input.socket().getReceiveBufferSize());
        while (input.read(buf) != -1) {
            buf.flip();
            output.write(buf);
            buf.clear();
        }
    }
            
   @Override
    public void run() {
        if(source != null && target != null){
            Thread c2sThread = createLink("--->>", source, target);
            Thread s2cThread = createLink("<<---", target, source);
            
            c2sThread.start();
            s2cThread.start();
            
            // once one direction has ended, close the other side so its link ends too
            while(c2sThread.isAlive() || s2cThread.isAlive()){
                try {
                    // This close repeats on each pass while the other thread is alive; closing an
                    // already closed channel has no effect.
                    if(!c2sThread.isAlive()){
                        System.out.println("Closing Server Socket");
                        target.close();
                    }

                    if(!s2cThread.isAlive()){
                        System.out.println("Closing Client Socket");
                        source.close();
                    }
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (IOException ioex){
                    System.out.println("Failed to close socket.");
                }
                catch (InterruptedException ex) {
                    System.out.println("Interrupted while sleeping.");
                }
            }
        }

        try {
            target.close();
            System.out.println("Server connection closed.");
        } catch (IOException ex) {
            System.out.println("Could not terminate connection with " + target.socket().toString());
        }
        
        try {           
            source.close();
            System.out.println("Client connection closed.");
        } catch (IOException ex) {
            System.out.println("Could not terminate connection with " + source.socket().toString());
        }
        
        System.out.println("Done serving connection from " + source.socket().toString());
    }
}
