/*
 * Sends text to a network printer at the configured IP and port, opening a fresh socket for every
 * print. checkConnection and connect do nothing. print starts a printAsync task that connects,
 * writes the text and closes the socket on a background thread. The task reports through a
 * listener that sets printFinished, and closeConnection uses that flag to close only the socket of
 * a print that is done.
 */
package dcs.mPOS.printer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.Iprinter;
import dcs.mPOS.eventListeners.GetResultListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class MPrinter_TCP implements Iprinter {

    private String ip, msg2Print;
    private int port;
    private Socket tcpSocket;
    /**
     * tcpSocket holds the latest print's socket for closeConnection. Each printAsync keeps its own
     * socket and error flag.
     */
    private boolean printFinished = false;

    public MPrinter_TCP(DcsPrinter dcsPrinter) {
        this.ip = dcsPrinter.ip;
        this.port = dcsPrinter.port;
    }

    @Override
    public void checkConnection() throws Exception {

    }

    @Override
    public void connect() throws Exception {
        // The socket is opened on each print

    }

    @Override
    public void print(String data) throws Exception {
       try {
           //Reset the flag for the printer
           this.printFinished = false;
           printAsync prt = new printAsync(data);
           // The listener fires from onPostExecute on both success and failure, so printFinished
           // means done, not succeeded.
           prt.setResultListener(new GetResultListener() {
               @Override
               public void onCommitFinish(String result, Boolean success) {
                   //Coming from here we know that the printer finished regardless the success of status
                   //So we set the flag to true
                   printFinished = true;
               }
           });
           // Up to API 12 execute is used; later versions use the thread pool executor directly,
           // so several prints can run at once instead of queuing on the default serial executor.
           if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
               prt.execute();
           } else
               prt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       }catch (Exception e){

       }
    }

    public void closeConnection() throws Exception {
        try {
            // The print task closes its own socket; only a finished print's socket is closed here,
            // so a receipt still being sent is not cut. Before the first print tcpSocket is null.
            if (printFinished) tcpSocket.close();
        }catch (Exception e){
            Log.e("TCP Printer","Error Closing Socket");
        }
    }

    @Override
    public void setPrinter(DcsPrinter mprinter) {
    }

    @Override
    public String availablePrinters() {
        return "";
    }

    @Override
    public void printImage(Bitmap img) throws Exception {

    }

    /**
     * One print job with its own socket and error flag; it reads ip and port from the enclosing
     * printer.
     */
    class printAsync extends AsyncTask<Void,Void,String> {

        private String data2Print;
        private Socket tcpSocket;
        /**
         * Starts true, so any path that does not reach the end of the write reports failure.
         */
        private boolean errorFound = true;
        public GetResultListener mListener;

        public printAsync(String data){
            this.data2Print = data;
        }

        public void setResultListener(GetResultListener listener){
            this.mListener = listener;
        }

        public void  onResultArrive(boolean success,String msgError){
            if (this.mListener != null){
                this.mListener.onCommitFinish(msgError,success);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                tcpSocket = new Socket(ip, port);
                // Published to the outer field so that closeConnection can reach the most recent
                // socket.
                MPrinter_TCP.this.tcpSocket = tcpSocket;
                PrintWriter oStream = new PrintWriter(tcpSocket.getOutputStream());
                oStream.print(this.data2Print);
                // PrintWriter does not throw on write errors, so checkError, which also flushes,
                // is how a failed send is detected.
                if (oStream.checkError()) throw new IOException("Write to printer failed");
                // Closing the writer closes the socket's output stream and with it the socket, so
                // the close below has nothing more to do.
                oStream.close();
                errorFound = false;
                tcpSocket.close();
                return "";
            }catch (UnknownHostException ex ){
                errorFound = true;
                return "TCP Printer Error, UnknownHostException: " + ex.toString();
            } catch (IOException ex) {
                errorFound = true;
                return "TCP Printer Error, IOException: " + ex.toString();
            }catch (Exception ex) {
                errorFound = true;
                return "TCP Printer Error, Exception: " + ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // If the Socket constructor threw, tcpSocket is null; the NullPointerException is
                // caught and logged, and the result is still reported.
                if (!tcpSocket.isClosed()){
                    tcpSocket.close();
                }
            }catch (Exception e){
                Log.e("TCP Printer",  "Error Closing Socket: " + e.toString() );
            }
            // On failure the string returned by doInBackground is the error message; on success
            // the message is null.
            if (errorFound) {
                onResultArrive(false, result);
            }
            else{
                onResultArrive(true,null);
            }

        }


    }
}
