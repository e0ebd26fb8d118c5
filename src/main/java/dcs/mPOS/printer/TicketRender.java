/*
 * Turns a ReceiptInfo into printable text by filling placeholder templates. getReceipt works on
 * PosConfig.PRINTER_TEMPLATE: it expands the items block once per product, substitutes #TOKEN#
 * values for header, money and date, expands the payment block once per payment, and finally
 * converts line breaks and the currency token. getTreasuryCashPull instead builds a cash-pull slip
 * from header, detail, reason and footer strings that loadTemplates makes from localized
 * resources; every constructor calls loadTemplates. Each rendering stage wraps its failure in an
 * Exception whose message names the stage.
 */
package dcs.mPOS.printer;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;

import dcs.mPOS.class_folder.PayModeList;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.ConvertFromJSon;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class TicketRender {

    /* TREASURY PRINTER TEMPLATE   */
    private   String header;
    /**
     * header, this field and the two below are set by loadTemplates and read only by
     * getTreasuryCashPull.
     */
    private   String footer;
    private   String treasuryDetail;
    private   String treasuryReason;
    private   int templateID=0;
    private  boolean isKitchenPrinter;
    /* END */

    private Context mContext;
    private ReceiptInfo tkInfo;
   private MLog mLog;


     /**
      * Wraps any failure from logger setup or loadTemplates in one message, then requires a
      * paymode; a null ticketInfo surfaces as a NullPointerException at that paymode check.
      */
     public TicketRender(android.content.Context context, ReceiptInfo ticketInfo, Boolean isKitchen)throws Exception {
         this.mContext=context;
        this.isKitchenPrinter=isKitchen;
         try {
            mLog = new MLog(context, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
            this.tkInfo = ticketInfo;
            loadTemplates();
         }catch (Exception ex){
                throw  new Exception("Error Creating Ticket: " + ex.getMessage());
            }
        if(tkInfo.paymode==null)
                throw  new Exception("Error Creating Ticket: Empty Paymode");
    }

    /**
     * Only this constructor checks ticketInfo for null, and it does not require a paymode; errors
     * from logger setup or loadTemplates propagate unwrapped.
     */
    public   TicketRender(android.content.Context context, ReceiptInfo ticketInfo) throws  Exception{
        this.mContext=context;
        if(ticketInfo==null)
           throw  new Exception("Error Creating Ticket: Empty ReceiptInfo");
        mLog = new MLog(context, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
        this.tkInfo=ticketInfo;
        loadTemplates();
    }




    /**
     * Same steps as the Boolean constructor, leaving isKitchenPrinter false.
     */
    public   TicketRender(android.content.Context context, ReceiptInfo ticketInfo, String jsonDetail )throws Exception{
        this.mContext=context;
        try {
            mLog = new MLog(context, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
            this.tkInfo = ticketInfo;
            loadTemplates();
        }catch (Exception ex){
            throw  new Exception("Error Creating Ticket: " + ex.getMessage());
        }
        if(tkInfo.paymode==null)
            throw  new Exception("Error Creating Ticket: Empty Paymode");
    }


    /**
     * Returns the text from the first init marker through the end of the first end marker, markers
     * included; e.g. "a<X>b</X>c" with <X> and </X> gives "<X>b</X>". Returns "" when init is
     * absent.
     */
    public  String getSection( String template, String init, String end){
        int itemInit =template.indexOf(init);
        int itemEnd =template.indexOf(end)+end.length();
        if(itemInit==-1||itemEnd==-1)
            return "";
        return template.substring(itemInit,itemEnd);
    }


    /**
     * template is the <ITEMS>...</ITEMS> section found by getReceipt; an empty one yields "". Each
     * cart produces an optional card heading followed by one copy of the item line per product.
     */
    public String getItemsSection(String template) {


        String _aux="";
        if(template.equals(""))return _aux;

        for (int i =0; i < tkInfo.cartList.getAllCarts().size(); i++) {

            String tmpLineCard = "";
            String itemList = "";

            // Recomputed from the same template for every cart, so it is identical each time; it
            // is also cut out of the item line below.
            String cardHeader = getSection(template, "<CARD>", "</CARD>");

            /* Check if this cart is a card cart */
            if (!cardHeader.equals("")) {
                if (tkInfo.cartList.getCart(i).isCardCart()) {

                    tmpLineCard = cardHeader.replace("<CARD>", "").replace("</CARD>", "");
                    tmpLineCard=tmpLineCard.replace("#CARD#",tkInfo.cartList.getCart(i).getCardNumber());
                }
                else {
                    // Carts without a card get the localized non_card_items text plus a #BR# that
                    // getReceipt later turns into a line break.
                    tmpLineCard=DcsSacoaUtils.getResourceString("non_card_items",mContext)+"#BR#";
                }

            }
            mLog.d("# T7");
             /* We Get through each product item and append to list String */
				for (int x = 0; x< tkInfo.cartList.getCart(i).getItems().size(); x++) {

					// Quantity is right-aligned in 5 columns and the name left-justified in 20 so
					// columns line up; longer names are not cut. Subtotal is price times qty, e.g.
					// price 2.5 and qty 3 give 7.5 before MONEY_FORMAT.
					String qty = String.format( "%5s",tkInfo.cartList.getProduct(i,x).qty.toString());
						String name = String.format("%-20s",tkInfo.cartList.getProduct(i,x).name);
						String subtotal = PosConfig.MONEY_FORMAT.format(tkInfo.cartList.getProduct(i,x).price * tkInfo.cartList.getProduct(i,x).qty);

						// Removes the ITEMS markers and the card heading so only the item line
						// remains; it is rebuilt from the template for every product.
						String tmpLine = template.replace("<ITEMS>", "").replace("</ITEMS>", "").replace(cardHeader ,"");

                	// Up to two leading #BR# markers, in any case, are dropped and the rest
                	// trimmed; a line shorter than 4 characters makes substring throw, and the
                	// empty catch leaves it as it is.
                	try {
                      if (tmpLine.substring(0, 4).toLowerCase().equals("#br#")) {
                        	tmpLine = tmpLine.substring(4, tmpLine.length()).trim();
                      }
                        if (tmpLine.substring(0, 4).toLowerCase().equals("#br#")) {
                        	tmpLine = tmpLine.substring(4, tmpLine.length()).trim();
                      }
                    }catch (Exception ex){}

						tmpLine = tmpLine.replace("#QTY#", qty).replace("#NAME#", name);
						tmpLine = tmpLine.replace("#ITEM_SUBTOTAL#", subtotal);
						itemList += tmpLine+"\n";

				}

            _aux += tmpLineCard + itemList;
        }

		return _aux;
    }



    /**
     * Stages run in this order: items, header tokens, money, date and time, payments, then line
     * breaks and currency. cashierName and payments must be non-null, or the stage that reads them
     * throws.
     */
    public String getReceipt() throws Exception {

         String template = PosConfig.PRINTER_TEMPLATE;


        try {


            String itemSec=getSection(template,"<ITEMS>","</ITEMS>");
            if(!itemSec.equals("")) {

                String _aux=getItemsSection(itemSec);
                mLog.d("00 getItemsSection _aux: " + _aux);
                mLog.d("itemSec: " + itemSec);


                mLog.d("##T8");

                for (int x = 0; x < 3; x++)
                {
                      template = template.replace(itemSec,_aux);
                }
                mLog.d("#T9");
            }
        }catch(Exception ex){

            mLog.e("#ERROR 00: "+ ex.toString());
            mLog.e("#ERROR 01: "+ ex.getMessage());
            mLog.e("#ERROR 02: "+ ex.getClass().getName());
            mLog.e("#ERROR 03: "+ ex.getCause());

            throw new Exception("Error Rendering Items List. Exception: " +ex.getMessage()) ;
        }
        /* Basic info, ticket #, CPU , Cashier Name */

        try {
            // The invoice number is built by getInvoiceNumber from prefix, receipt number and
            // suffix.
            template = template.replace("#INVOICENUMBER#", getInvoiceNumber());
            template = template.replace("#CPU#", PosConfig.glb_Device.deviceName).replace("#CASHIER#",tkInfo.cashierName);

        }catch(Exception ex){

            throw new Exception("Error Rendering Header. Exception: " + ex.getMessage());
        }



        /* Money Section */
        try {
            // #TOTAL# comes from getTotal, subtotal plus tax minus discount, rather than from
            // totalAmt.
            template = template.replace("#SUBTOTAL#", PosConfig.MONEY_FORMAT.format(tkInfo.subTotalAmt)).replace("#TAX#", PosConfig.MONEY_FORMAT.format(tkInfo.totalTax));
            template = template.replace("#AMTDISCCOUNT#", PosConfig.MONEY_FORMAT.format(tkInfo.totalDisccount)).replace("#TOTAL#", PosConfig.MONEY_FORMAT.format(tkInfo.getTotal()));

        }catch(Exception ex){
            throw new Exception("Error Rendering Body. Exception: " + ex.getMessage() );
        }

        try{
            // #DATE# is java.sql.Date's yyyy-mm-dd form; #TIME# joins hour, minute and second
            // without padding, e.g. 9:5:3 for 09:05:03.
            java.util.Date d= new java.util.Date(System.currentTimeMillis() );
            java.sql.Date dNow = new java.sql.Date ( d.getTime() );
            Time tNow = new Time();
            tNow.setToNow();

            template = template.replace("#DATE#", dNow.toString()).replace("#TIME#", tNow.hour + ":" + tNow.minute + ":" + tNow.second);
        }catch(Exception ex){
            throw new Exception("Error Rendering Footer. Exception: " + ex.getMessage());
        }


        try {

            // The first <PAYMENT>...</PAYMENT> block is the per-payment line template, expanded
            // once for each entry in payments.
            int paymentInit = template.indexOf("<PAYMENT>");
            int paymentEnd = template.indexOf("</PAYMENT>") + "</PAYMENT>".length();

            if(paymentInit!=-1&&paymentEnd!=-1) {
                String paymentLine = template.substring(paymentInit, paymentEnd);
                String paymentList="";
                int cant = tkInfo.payments.size();
                for (int i = 0; i <cant ; i++) {
                                String pmAmount= PosConfig.MONEY_FORMAT.format(tkInfo.payments.get(i).amount);
                                String pmTendered= PosConfig.MONEY_FORMAT.format(tkInfo.payments.get(i).tendered);
                                String pmName=tkInfo.payments.get(i).paymodeName;
                                // Change per payment is tendered minus amount passed through
                                // toMoneyPrecision, e.g. tendered 20 and amount 17.5 give 2.5.
                                String pmChange=PosConfig.MONEY_FORMAT.format(DcsSacoaUtils.toMoneyPrecision(tkInfo.payments.get(i).tendered.doubleValue()-tkInfo.payments.get(i).amount.doubleValue()));
                                String tmpLine=paymentLine.replace("<PAYMENT>", "").replace("</PAYMENT>","");
                            try {
                                // Only one leading #BR# is dropped here, unlike the two dropped
                                // from item lines.
                                if(tmpLine.substring(0, 4).toLowerCase().equals("#br#"))
                                    tmpLine =tmpLine.substring(4,tmpLine.length()).trim();
                            }catch (Exception ex){}

                                tmpLine = tmpLine.replace("#PAID#", pmAmount).replace("#TENDERED#",pmTendered);
                                tmpLine=tmpLine.replace("#CHANGE#", pmChange);
                                // The appended #BR# makes each payment end with a line break after
                                // the final conversion.
                                tmpLine = tmpLine.replace("#PAYMODENAME#", pmName)+"#BR#";




                            try {
                                // Any <CREDITCARD> block is removed from the payment line whenever
                                // it is present, so its contents are not printed.
                                int ccInit=tmpLine.indexOf("<CREDITCARD>");
                                int ccEnd=tmpLine.indexOf("</CREDITCARD>")+"</CREDITCARD>".length();
                                if (ccInit!=-1&&ccEnd!=-1)  tmpLine=tmpLine.replace(tmpLine.substring(ccInit,ccEnd),"");

                            }catch(Exception ex){
                                throw new Exception("Error Rendering Credit Card. Exception: " + ex.getMessage());
                            }


                                paymentList+=tmpLine;
                }

                // Swaps the whole block, markers included, for the joined payment lines; the
                // indices are still valid because they were taken after all earlier replacements.
                template=template.replace(template.substring(paymentInit, paymentEnd),paymentList);
            }



        }catch(Exception ex){
            throw new Exception("Error Rendering Payments List. Exception: " + ex.getMessage());
        }

            // Every \n becomes \n followed by \r, #BR# becomes that same pair, and #$# becomes
            // CURRENCY_SYMBOL; the #BR# step must follow the \n step, or its pairs would gain a
            // second \r.
            return  template.replace("\n","\n\r").replace("#BR#","\n\r").replace("#$#", PosConfig.CURRENCY_SYMBOL);

    }


    /**
     * Each value is quoted before replaceFirst, so a "$" or "\" in a cashier name, amount or
     * reason is printed literally.
     */
    public String getTreasuryCashPull() throws Exception {


        // Each header token is replaced once; #CPU# also carries Build.SERIAL in parentheses.
        String result="";
        // ++ Header -- Basic info
        try {
            result = header.replaceFirst("#INVOICENUMBER#", Matcher.quoteReplacement(getInvoiceNumber()));
            result = result.replaceFirst("#CPU#", Matcher.quoteReplacement(PosConfig.glb_Device.deviceName+ "( S/N: "+ Build.SERIAL  + " )"));
            result = result.replaceFirst("#CASHIER#", Matcher.quoteReplacement(tkInfo.cashierName));
            result += "\r\n";
        }catch(Exception ex){

            throw new Exception("Error Rendering Header. Exception: " + ex.getMessage()) ;
        }
        // ++ Body --- Details
        try {
            // Counters are parsed from tkInfo.json; each gives one "#NAME# : #AMOUNT#" line, and
            // non-empty reasons are concatenated without a separator into one reason line after
            // all details.
            ArrayList<PayModeList> lstPaymodes=new ConvertFromJSon(tkInfo.json, true).toCountersList();
            Integer cant = lstPaymodes.size();
            String reason="";
            if(cant>0) {
                for (int i = 0; i < cant; i++) {
                    String detailLine=treasuryDetail.replaceFirst("#NAME#", Matcher.quoteReplacement(lstPaymodes.get(i).name)).replaceFirst("#AMOUNT#", Matcher.quoteReplacement(lstPaymodes.get(i).amount.toString()));
                    result +=detailLine;
                    if((lstPaymodes.get(i).reason!=null)&&(!"".equals(lstPaymodes.get(i).reason)))
                        reason +=  lstPaymodes.get(i).reason;
                }
                // Append Reason
                if(!reason.equals("")){
                    String reasonLine=treasuryReason.replaceFirst("#REASON#", Matcher.quoteReplacement(reason));
                    result +=reasonLine;
                }
            }
        }catch(Exception ex){
            throw new Exception("Error Rendering Details. Exception: "+ ex.getMessage()) ;
        }

        // ++ Footer
        try{
            java.util.Date d= new java.util.Date(System.currentTimeMillis() );
            java.sql.Date dNow = new java.sql.Date ( d.getTime() );
            Time tNow = new Time();
            tNow.setToNow();
            // The date and time values are not quoted, but they hold only digits, dashes and
            // colons, so replaceFirst inserts them literally.
            result += footer.replaceFirst("#DATE#", dNow.toString()).replaceFirst("#TIME#", tNow.hour + ":" + tNow.minute + ":" + tNow.second);

        }catch(Exception ex){
            throw new Exception("Error Rendering Treasury Footer. Exception: " + ex.getMessage());
        }


        return result;
    }

    /**
     * Builds the treasury templates from localized strings via getResourceString, each line ending
     * in \r\n and the footer with an extra blank line; it must run before getTreasuryCashPull.
     */
    public void loadTemplates(){

                   //Rendering Header

                    header=DcsSacoaUtils.getResourceString("printer_receiptNro", mContext)+":  #INVOICENUMBER# \r\n"+
                    DcsSacoaUtils.getResourceString("printer_pos", mContext)+":  #CPU#  \r\n"+
                           DcsSacoaUtils.getResourceString("printer_cashier", mContext)+":  #CASHIER# \r\n";


                    // Rendering Footer
                    footer="\r\n"+
                           DcsSacoaUtils.getResourceString("printer_date", mContext)+"  #DATE# \r\n"+
                           DcsSacoaUtils.getResourceString("printer_time", mContext)+"  #TIME# \r\n"+
                           DcsSacoaUtils.getResourceString("printer_footer", mContext)+"\r\n \r\n";


                   // Filled once per counter by getTreasuryCashPull.
                   treasuryDetail="#NAME# : #AMOUNT# \r\n";

                   treasuryReason="\r\n"+DcsSacoaUtils.getResourceString("printer_treasury_reason", mContext)+" #REASON#  \r\n";

    }

    /**
     * Prefix and suffix each add the separator only when non-empty; e.g. prefix "A", separator
     * "-", receipt number "15" and no suffix give "A-15".
     */
    private String getInvoiceNumber(){
        String invoiceNumber="";

        if(PosConfig.INVOICE_PREFIX!=null&&PosConfig.INVOICE_PREFIX.length()>0)  {
            invoiceNumber=PosConfig.INVOICE_PREFIX+PosConfig.INVOICE_SEPARATOR;
        }
        invoiceNumber+=tkInfo.receiptNro;

        if(PosConfig.INVOICE_SUFIX!=null&&PosConfig.INVOICE_SUFIX.length()>0)  {
            invoiceNumber+=PosConfig.INVOICE_SEPARATOR+PosConfig.INVOICE_SUFIX;
        }

        return invoiceNumber;
    }

}
