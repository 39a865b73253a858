package com.fenvaza.util.os;

import com.fenvaza.util.closers.CloseHelper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.log4j.Logger;

@Deprecated
public class NativeRemoteExecuteClient {
    private static final Logger logger = Logger.getLogger(NativeRemoteExecuteClient.class);

    public static final int DEFAULT_SERVER_PORT = 1079;

    public static final String FIELD_CMD = "cmd";
    public static final String FIELD_MAXWAIT_IN_MS = "MaxWaitInMS";
    public static final String FIELD_CUR_DIR = "CurDir";
    
    private int port = DEFAULT_SERVER_PORT;

    private String host = "localhost";


    /**
     * Request is one "field:value" line per field, ended by an empty line. The first reply line
     * must hold the integer result; whitespace around it is ignored.
     */
    public int executeCmd(final String cmd, final long maxWait, final File curDir) throws Exception {
        // Every resource registered below is closed in the finally block, including the socket,
        // whether parsing succeeds or throws.
        CloseHelper closer = new CloseHelper();
        try {
            logger.debug("Sending a native command to " + host + ":" + port + ". Command was " + cmd);
            /* Connect to the server on the configured host and port */
            Socket socket = new Socket(host, port);
            closer.add(socket);
            /* Send data to the ServerSocket */
            OutputStream out = socket.getOutputStream();
            closer.add(out);
            PrintStream ps = new PrintStream(out);
            ps.println(FIELD_CMD+":" + cmd);
            // maxWait goes out unchanged under the MaxWaitInMS field, so the caller passes
            // milliseconds.
            ps.println(FIELD_MAXWAIT_IN_MS+":" + maxWait);
            // The CurDir field is left out entirely when curDir is null.
            if (curDir!=null)
            	ps.println(FIELD_CUR_DIR+":" + curDir.getAbsolutePath());
            // The empty line ends the field list.
            ps.println();
            /* Now get back lines from the other end*/
            InputStream in = socket.getInputStream();
            closer.add(in);
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
            closer.add(lnr);
            String line = lnr.readLine();
            logger.debug("Received execution result from server as " + line);
            return Integer.parseInt(line.trim());
        } finally {
            closer.close();
        }
    }


    public int getPort() {
        return port;
    }


    public void setPort(int port) {
        this.port = port;
    }


    public String getHost() {
        return host;
    }


    public void setHost(String host) {
        this.host = host;
    }

}
