/*
 * Serves one client socket on its own thread, reading lines of the form SHOW "text", a space, then
 * a hex MAC, and answering each with a status line. Each line goes through handleMsg, which parses
 * it and computes HMAC-SHA1 with the shared key. The first six bytes of that HMAC are compared in
 * hex with the supplied MAC through macsEqual. On a match the text is printed. The socket is
 * closed when the stream ends or an I/O error occurs.
 */
package ss.week8;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ClientHandler extends Thread {
    
    private BufferedReader in;
    private BufferedWriter out;
    private Socket sock;
    
    static final String RESPONSE_PARSEERROR = "PARSEERROR";
    static final String RESPONSE_AUTHERROR = "AUTHERROR";
    static final String RESPONSE_OK = "OK";
    static final String HMAC_ALGORITHM = "HmacSHA1";
    /**
     * A valid MAC string therefore has exactly 12 hex characters.
     */
    static final int MAC_LENGTH = 6;
    static final int WAIT_TIME = 150;
    // Shared HMAC key: hex in the environment variable SECURITY_KEY, else 16 zero bytes
    static final byte[] keyBytes = readKey(System.getenv("SECURITY_KEY"));
    
    /**
     * Constructor, setup the in- and output for the client to use.
     * @param sock Socket that will be communicated with
     * @throws IOException 
     */
    public ClientHandler(Socket sock) throws IOException {
        this.in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        this.out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));  
        this.sock = sock;
    }
    
    /**
     * Makes the handler continuously read and handle messages, 
     * until the stream has been closed.
     */
    @Override
    public void run() {
        try {
            String msg = in.readLine();
            while (msg != null) {
                // Flushing after each response lets the client read it before sending its next
                // line. readLine returns null once the peer closes its side.
                out.write(handleMsg(msg));
                out.newLine();
                out.flush();
                msg = in.readLine();
            } 
            shutdown();
        } catch (IOException e) {
            e.printStackTrace();
            shutdown();
        }
    }
    
    /**
     * Verifies the incoming messages ant returns an appropriate response.
     * @param msg The message to be handled
     * @return RESPONSE_OK on succesful handling, or RESPONSE_PARSEERROR or RESPONSE_AUTHERROR on failure.
     */
    private String handleMsg(String msg) {
        // The search starts after the 6-character prefix, so the opening quote is never matched.
        int quoteEndIndex = msg.indexOf('"', "SHOW \"".length());
        // The checks short-circuit in order, and the length check guarantees quoteEndIndex + 1
        // exists before charAt reads it. For SHOW "hi" abcdef the quote is at index 8, and the
        // length of 16 minus 8 leaves 8, so index 9 must be the space.
        if (!msg.startsWith("SHOW \"") || quoteEndIndex == -1 || msg.length() - quoteEndIndex < 3 || msg.charAt(quoteEndIndex + 1) != ' ') {
            return RESPONSE_PARSEERROR;
        }
        // The MAC covers the prefix and text but not the closing quote. In the example, macInput
        // is SHOW "hi, message is hi and macString is abcdef.
        String macInput = msg.substring(0, quoteEndIndex);
        String message = macInput.substring("SHOW \"".length());
        String macString = msg.substring(quoteEndIndex+2);
        String expectedMacString = "";
        
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes,HMAC_ALGORITHM);
            mac.init(signingKey);
            // The no-argument getBytes uses the platform default charset.
            byte[] messageMac = mac.doFinal(macInput.getBytes());
            expectedMacString = new String( Hex.encodeHex(messageMac));
            // The 40-character hex digest is cut to its first 12 characters.
            expectedMacString = expectedMacString.substring(0,MAC_LENGTH*2);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        if (macsEqual(macString, expectedMacString)) {
            System.out.println(message);
            return RESPONSE_OK;
        } else {
            return RESPONSE_AUTHERROR;
        }
    }
    
    /**
     * Checks whether the two given MACs are exactly the same.
     * @param mac1 a MAC to be compared
     * @param mac2 another MAC to be compared
     * @return true if both MACs are exactly the same, false otherwise.
     */
    private boolean macsEqual(String mac1, String mac2) {
        if (mac1.length() != mac2.length()) {
            return false;            
        }
        return MessageDigest.isEqual(mac1.getBytes(StandardCharsets.UTF_8),
                mac2.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Reads the shared HMAC key.
     * @param hexKey the key in hex, or null for the default key of 16 zero bytes
     * @return the key
     */
    private static byte[] readKey(String hexKey) {
        try {
            // A non-hex value throws during class initialization.
            return hexKey == null ? new byte[16] : Hex.decodeHex(hexKey);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("SECURITY_KEY is not hex", e);
        }
    }
    
    private void shutdown() {
        try {
            this.sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
