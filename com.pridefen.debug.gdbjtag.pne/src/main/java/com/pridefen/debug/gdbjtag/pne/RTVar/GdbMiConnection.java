/*
 * Reads target memory through a GDB/MI interface reached over a TCP socket on localhost. init must
 * return true before getMemory is called, because it creates the socket, the writer, the reader
 * and the parser that getMemory uses; close releases them.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.debug.core.model.MemoryByte;

public class GdbMiConnection {

	private Socket GDBMISocket;
    private PrintWriter OutputToServer;
    private BufferedReader InputFromServer;
    private int portUsed;
    private MIParser fMiParser;

    GdbMiConnection(int port) {
    	portUsed = port;
    }
    
    /**
     * Connects to gdb mi interface
     * @return true if successful
     */
    public boolean init() {
    	
        try {
            GDBMISocket = new Socket(InetAddress.getByName("localhost"), portUsed);
            // Auto-flush sends each println at once.
            OutputToServer = new PrintWriter(GDBMISocket.getOutputStream(), true);
            InputFromServer = new BufferedReader(new InputStreamReader(GDBMISocket.getInputStream()));
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        
        fMiParser = new MIParser();
        return true;
        
    }
    
    public MemoryByte[] getMemory(Long address, int size) {

    	MemoryByte[] result = null;
        try {
        	// Numbers go out in decimal: address 536870912 and size 4 give
        	// "-data-read-memory-bytes 536870912 4".
        	OutputToServer.println("-data-read-memory-bytes " + Long.toString(address) + " " + Long.toString(size));
            // Expects one result line followed by a prompt line per command.
            String answer = InputFromServer.readLine();
            InputFromServer.readLine(); // Waste the "(gdb)" response from GDB/MI
            if (answer == null)
            	return result;
        
            MIResultRecord resultRecord = fMiParser.parseMIResultRecord(answer);
            MIOutput out = new MIOutput(resultRecord, null);
            // Wraps the parsed record with no out-of-band records and decodes it with word size 1,
            // so size counts bytes.
            MIDataReadMemoryBytesInfo info = new MIDataReadMemoryBytesInfo(out, size, 1);
            
            result = info.getMIMemoryBlock();

        } catch (IOException e) {
            // On an I/O error null is returned.
            System.err.println("Failed to get Value from GDBMIPort " + portUsed);
            e.printStackTrace();
        } 

        return result;
    }
    
    public void close() {
    	ArrayList<Closeable> streams = new ArrayList<Closeable>();
    	streams.add(GDBMISocket); streams.add(OutputToServer); streams.add(InputFromServer);
 	   // Each close has its own try, so a failure, or a null left by an init that failed, does not
 	   // stop the rest.
 	   for (Closeable stream : streams) {
 	       try {
 	           if (stream != null) {
 	               stream.close();
 	           }
 	       } catch (IOException exc) {
 	           exc.printStackTrace();
 	       }
 	    }
	}
	
}
