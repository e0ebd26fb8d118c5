/*
 * Holds printer control sequences as public byte lists, one list per command, all built once in
 * the constructor. Only PrinterType 0 fills them; any other value leaves every list empty, so
 * writing a list out would send nothing.
 */
package dcs.mPOS.printer;

import java.util.ArrayList;

public class PrinterComands {

    /**
     * Each list holds its command's bytes in send order; the fields are public and mutable, so a
     * caller can alter the sequences of one instance.
     */
    public ArrayList<Byte> LINE_FEED= new ArrayList<Byte>();
    public ArrayList<Byte> CARRIAGE_RETURN=new ArrayList<Byte>();
    public ArrayList<Byte> RESET =new ArrayList<Byte>();
    public ArrayList<Byte> UNDERLINE_ON=new ArrayList<Byte>();
    public ArrayList<Byte> UNDERLINE_OFF=new ArrayList<Byte>();
    public ArrayList<Byte> SIZE_UP=new ArrayList<Byte>();
    public ArrayList<Byte> BOLD=new ArrayList<Byte>();
    public ArrayList<Byte> MARGIN_RIGHT=new ArrayList<Byte>();
    public ArrayList<Byte> MARGIN_CLEAR=new ArrayList<Byte>();

    public PrinterComands(int PrinterType) {

        // Bytes are appended one at a time in the order they must be sent; LINE_FEED,
        // CARRIAGE_RETURN and SIZE_UP get a single byte each, and the others are two to five bytes
        // long.
        if(PrinterType==0) {


            LINE_FEED.add((byte) (0x0A));

            CARRIAGE_RETURN.add((byte) (0x0D));

            RESET.add((byte) (0x1B));
            RESET.add((byte) (0x45));

            UNDERLINE_ON.add((byte) (0x1B));
            UNDERLINE_ON.add((byte) (0x26));
            UNDERLINE_ON.add((byte) (0x64));
            UNDERLINE_ON.add((byte) (0x30));
            UNDERLINE_ON.add((byte) (0x44));

            UNDERLINE_OFF.add((byte) (0x1B));
            UNDERLINE_OFF.add((byte) (0x26));
            UNDERLINE_OFF.add((byte) (0x64));
            UNDERLINE_OFF.add((byte) (0x40));


            SIZE_UP.add((byte) (0x66));

            BOLD.add((byte) (0x1B));
            BOLD.add((byte) (0x28));
            BOLD.add((byte) (0x73));
            BOLD.add((byte) (0x33));
            BOLD.add((byte) (0x42));


            MARGIN_RIGHT.add((byte) (0x1B));
            MARGIN_RIGHT.add((byte) (0x26));
            MARGIN_RIGHT.add((byte) (0x61));
            MARGIN_RIGHT.add((byte) (0x38));
            MARGIN_RIGHT.add((byte) (0x4C));

            MARGIN_CLEAR.add((byte) (0x1B));
            MARGIN_CLEAR.add((byte) (0x39));
        }


    }



}
