/*
 * Runs a small HTTP server on the loopback address, port 8000, that answers event posts with fixed
 * JSON replies. getInstance returns one lazily created instance. start sets the running flag and
 * runs the accept loop on a new thread, which gives each connection to a ClientHandler on a thread
 * of its own. A handler reads the header lines, then reads exactly Content-Length bytes of body,
 * optionally logs both, and writes one reply. Preference flags choose that reply from a request
 * number taken from a counter shared by all handlers; with no flag set, every reply is 200 OK.
 */
package com.amazon.alexa.vsk.clientlib;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

class AlexaClientEventMockAlexaService implements Runnable {
    private static final String TAG = AlexaClientEventMockAlexaService.class.getSimpleName();
    /**
     * Points at the same loopback address and PORT that run binds to; the handler never checks the
     * request path, so the path part only matters to callers.
     */
    static final String SERVICE_URL = "http://127.0.0.1:8000/v20160207/events";
    static final int PORT = 8000;

    private static final String OK_RESPONSE =
            "{\"payload\":{\"description\":\"OK\"}}";

    private static final String AUTH_ERROR =
            "{\"payload\":{\"description\":\"Authentication Failed\"}}";

    private static final String BAD_REQUEST_RESPONSE =
            "{\"header\":{\"namespace\":\"System\",\"name\":\"Exception\",\"messageId\":\"90c3fc62-4b2d-460c-9c8b-77251f1698a0\"}," +
                    "\"payload\":{\"code\":\"INVALID_REQUEST_EXCEPTION\",\"description\":\"The request was malformed\"}}";

    private static final String INVALID_TOKEN_RESPONSE =
            "{\"header\":{\"namespace\":\"System\",\"name\":\"Exception\",\"messageId\":\"90c3fc62-4b2d-460c-9c8b-77251f1698a0\"}," +
                    "\"payload\":{\"code\":\"INVALID_ACCESS_TOKEN_EXCEPTION\",\"description\":\"Access Token is not valid\"}}";

    private static final String INTERNAL_SERVICE_ERROR_RESPONSE =
            "{\"header\":{\"namespace\":\"System\",\"name\":\"Exception\",\"messageId\":\"90c3fc62-4b2d-460c-9c8b-77251f1698a0\"}," +
                    "\"payload\":{\"code\":\"INTERNAL_SERVICE_EXCEPTION\",\"description\":\"Internal service exception\"}}";

    /**
     * Static, so numbering continues across all connections for the life of the process; the first
     * request gets 1.
     */
    private static final AtomicLong responseCount = new AtomicLong();
    private ServerSocket serverSocket;
    /**
     * Set only by start; the accept loop reads it only between accepted connections.
     */
    private boolean isRunning = false;


    private AlexaClientEventMockAlexaService() {
    }

    /**
     * Holder idiom: the instance is created the first time this runs, and the JVM's class
     * initialization makes that creation happen once even with concurrent callers.
     */
    public static AlexaClientEventMockAlexaService getInstance() {
        return AlexaClientEventMockAlexaServiceHolder.INSTANCE;
    }

    void start() {
        // Set before the thread starts so the loop's first check already sees true.
        isRunning = true;
        new Thread(this).start();
    }

    private static class AlexaClientEventMockAlexaServiceHolder {
        static final AlexaClientEventMockAlexaService INSTANCE = new AlexaClientEventMockAlexaService();
    }

    boolean isStarted() {
        return isRunning;
    }

    @Override
    public void run() {
        Log.i(TAG, "Mocket HTTP Alexa Service is started.");
        Socket client;
        try {
            // Backlog 0 means the platform default, and binding to loopback keeps the port
            // reachable only from the same device. A bind failure such as the port being in use
            // ends run through the catch below.
            serverSocket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
            while (isRunning) {
                client = serverSocket.accept();
                // One thread per connection, so a slow client does not hold up the next accept.
                Thread clientThread = new Thread(new ClientHandler(client));
                clientThread.start();
            }

        } catch (IOException e) {
            Log.e(TAG, "Exception from test HTTP server.", e);
        }
        Log.i(TAG, "Mocket HTTP Alexa Service is stopped.");
    }


    static class ClientHandler implements Runnable {
        private Socket socket;
        private int contentLength;
        private long requestNumber;

        ClientHandler(Socket clientSocket) {
            socket = clientSocket;
        }

        @Override
        public void run() {
            try {
                // The counter is static and shared by all handler threads; each request takes its
                // own number from it, which selects whether it gets an error response.
                requestNumber = responseCount.incrementAndGet();
                handle();
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error while processing HTTP request." + e);
            }
        }

        private void handle() throws IOException {
            PrintStream printStream = null;
            BufferedReader bufferedReader = null;
            try {
                StringBuilder requestBuilder = new StringBuilder();

                bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The header text and body are joined here only for the optional log below.
                requestBuilder.append(readHttpRequest(bufferedReader)).append("\n");
                // Must follow readHttpRequest: it uses the contentLength set there and the same
                // reader, which is now positioned just past the blank line that ends the headers.
                String payload = readPayload(bufferedReader);
                requestBuilder.append(payload);
                if (AlexaClientManager.isPreferenceSet("showReceivedPayload")) {
                    final String httpRequest = requestBuilder.toString();
                    Log.i(TAG, "HTTTP request received:" + requestNumber + "\n:" + httpRequest);
                }
                printStream = new PrintStream(socket.getOutputStream());
                // The auth-error check is tried first. For example, requests 3, 6 and 9 get 403
                // while the flag is set, whatever their payload.
                if (AlexaClientManager.isPreferenceSet("testLWAAuthError")
                        && requestNumber % 3 == 0) {
                    sendResponse(printStream, 403, "UNAUTHORIZED_REQUEST_EXCEPTION", AUTH_ERROR);
                } else if (AlexaClientManager.isPreferenceSet("testASRLSErrorResponse")
                        && isStateEvent(payload)) {
                    // Cycles by request number, for ChangeReport events only. For example, request
                    // 5 gives remainder 1 and a 400, request 6 gives 401, request 7 gives 500 and
                    // request 8 gives 200. Other events skip this branch and get 200.
                    long remainder = requestNumber % 4;
                    if (remainder == 1) {
                        sendResponse(printStream, 400, "BAD_REQUEST", BAD_REQUEST_RESPONSE);
                    } else if (remainder == 2) {
                        sendResponse(printStream, 401, "INVALID_ACCESS_TOKEN", INVALID_TOKEN_RESPONSE);
                    } else if (remainder == 3) {
                        sendResponse(printStream, 500, "INTERNAL_SERVICE_ERROR", INTERNAL_SERVICE_ERROR_RESPONSE);
                    } else {
                        sendResponse(printStream, 200, "OK", OK_RESPONSE);
                    }
                } else {
                    sendResponse(printStream, 200, "OK", OK_RESPONSE);
                }
                printStream.flush();
            } finally {
                if (printStream != null) {
                    printStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        }

        private void sendResponse(PrintStream printStream,
                                  int statusCode,
                                  String statusMessage,
                                  String responsePayload) throws IOException {
            // Writes an HTTP/1.0 status line and headers, then a blank line that ends the headers.
            // The character count used for Content-Length equals the byte count because the reply
            // constants are plain ASCII.
            printStream.println("HTTP/1.0 " + statusCode + " " + statusMessage);
            printStream.println("Content-Type: application/json");
            printStream.println("Content-Length: " + responsePayload.length());
            printStream.println();
            printStream.write(responsePayload.getBytes());
        }

        private String readHttpRequest(BufferedReader bufferedReader) throws IOException {
            StringBuilder requestBuilder = new StringBuilder();
            String line;
            // Reset first, so a request without the header reads no body.
            contentLength = 0;
            while (true) {
                line = bufferedReader.readLine();
                // isEmpty is true both for null (end of stream) and for the empty line that ends
                // the headers.
                if (TextUtils.isEmpty(line)) {
                    break;
                }
                requestBuilder.append(line);
                requestBuilder.append("\n");

                if (line.toLowerCase().startsWith("content-length:")) {
                    // Skips the 15 characters of "content-length:" plus one space; for example,
                    // "Content-Length: 42" yields 42. The match ignores case, but the parse needs
                    // exactly one space after the colon.
                    contentLength = Integer.parseInt(line.substring(16));
                    if (contentLength < 0) {
                        throw new IOException("Invalid Content-Length: " + contentLength);
                    }
                }
            }
            return requestBuilder.toString();
        }

        private String readPayload(BufferedReader bufferedReader) throws IOException {
            StringBuilder payload = new StringBuilder();
            // Reads chars until they make up contentLength bytes in the charset the client wrote
            // them in (the default, as this reader's); early end of stream just stops the read.
            while (payload.toString().getBytes().length < contentLength) {
                int c = bufferedReader.read();
                if (c == -1) {
                    break;
                }
                payload.append((char) c);
            }
            return payload.toString();
        }

        /**
         * Returns true only when event.header has namespace "Alexa" and name "ChangeReport", both
         * compared ignoring case. Invalid JSON or a missing key makes org.json throw; that is
         * logged here and gives false.
         */
        private boolean isStateEvent(String payload) {
            try {
                JSONObject jsonObject = new JSONObject(payload);
                JSONObject event = jsonObject.getJSONObject("event");
                if (event != null) {
                    JSONObject header = event.getJSONObject("header");
                    if (header != null) {
                        String namespace = header.getString("namespace");
                        String name = header.getString("name");
                        return namespace.equalsIgnoreCase("Alexa") && name.equalsIgnoreCase("ChangeReport");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while parsing received payload", e);
            }
            return false;
        }
    }
}
