// Stand-in for the evretec terminal SDK class kept under its own name com.evretec.command.c_2:
// a_5() is the link speed TerminalManager connects with, a_6() whether the K21 link is up at it.
package com.evretec.command;

public class c_2 {

    private static c_2 self;

    public static synchronized c_2 a_4() {
        if (self == null) {
            self = new c_2();
        }
        return self;
    }

    public int a_5() {
        return Transfer.NORMAL_BAUDRATE;
    }

    public boolean a_6() {
        Transfer transfer = Transfer.getInstance();
        return transfer.isConnected() && transfer.getBaudRate() == a_5();
    }
}
