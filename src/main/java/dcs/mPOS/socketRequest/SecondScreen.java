/*
 * Pushes a card's balance to a second display over a socket. showBalance returns at once when
 * PosConfig.SECONDSCREEN_ENABLED is off. Otherwise it builds a Card, either from a fixed sample
 * JSON in demo mode or from an asynchronous GetCardAnalyze lookup. Both paths end in
 * sendsocketRequest, which formats the balance as one comma-separated line and hands it to a
 * SocketClient for the ip and port given at construction. Failures are only logged through mLog
 * and never reach the caller.
 */
package dcs.mPOS.socketRequest;

import android.content.Context;

import dcs.mPOS.class_folder.Card;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetCardBalanceListener;
import dcs.mPOS.httpRequest.GetCardAnalyze;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.MLog;
import dcs.mPOS.utils.SocketClient;

public class SecondScreen {

    MLog mLog;
    String ip;

    int port;

    public SecondScreen(String ip, int port, Context mContext){
        this.ip = ip;
        this.port = port;
        this.mLog = new MLog(mContext, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
    }

    public void showBalance(String cardNro){

        if(!PosConfig.SECONDSCREEN_ENABLED)
            return;

        Card mCard = new Card();

        if(DemoModeConfig.ENABLED){
            try {
                // Demo mode needs no server: the sample card's values are kept and only its number
                // is replaced by the argument. The passports list plays no part in what is sent.
                mCard = new ConvertFromJSon("{\"cardNro\": \"333\" ,\"status\": \"O\",\"credits\": \"100\",\"bonus\":\"200\",\"courtesy\": \"300\",\"minutes\": \"60\",\"tickets\": \"0\",\"passports\": [{ \"id\": \"10\",\"name\": \"LaserTag\", \"qty\": \"5\",\"enabled\": \"true\" },{ \"id\": \"12\",\"name\": \"Mini Golf\", \"qty\": \"6\",\"enabled\": \"true\" },{ \"id\": \"13\",\"name\": \"Free Video\", \"qty\": \"3\",\"enabled\": \"true\" },{ \"id\": \"14\",\"name\": \"Unlimited Action Games\", \"qty\": \"8\",\"enabled\": \"true\" },{ \"id\": \"22\",\"name\": \"Coaster Ride\", \"qty\": \"1\",\"enabled\": \"true\" },{ \"id\": \"18\",\"name\": \"Ferris Wheel Ride\", \"qty\": \"12\",\"enabled\": \"true\" },{ \"id\": \"87\",\"name\": \"Dodgem Car\", \"qty\": \"1\",\"enabled\": \"true\" }]}",false).toCard();
                mCard.cardNro = cardNro;
                sendsocketRequest(mCard);
            } catch (Exception e) {
                mLog.e("Error Getting Card Balance. Card: "+cardNro);
            }
        }else{
            GetCardAnalyze getCardbalance = new GetCardAnalyze(cardNro);
            // The callback runs when the lookup completes; a failed lookup sends nothing and only
            // logs the result text.
            getCardbalance.setGetProductsListener(new GetCardBalanceListener() {
                @Override
                public void onCardBalanceArrive(Card mCard,Boolean success, String result) {
                    if (success) {
                        sendsocketRequest(mCard);
                    }else{
                        mLog.e("Error Getting Card Balance. Result: "+result);
                    }
                }
            });
            getCardbalance.execute();
        }
    }
    private void sendsocketRequest(Card mCard){
        try {
            // The field order is fixed: number, credits, bonus, courtesy, tickets, minutes. In
            // demo mode, card 555 gives 555,100,200,300,0,60.
            String data = mCard.cardNro + "," + mCard.credits + "," + mCard.bonus + "," + mCard.courtesy + "," + mCard.tickets + "," + mCard.minutes;
            SocketClient socketClient = new SocketClient(ip, port, data);
            socketClient.execute();
        }catch (Exception e){
            mLog.e("Error Sending Socket Request. Result: "+e.getMessage());
        }
    }
}
