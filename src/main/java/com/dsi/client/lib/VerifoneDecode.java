/*
 * Decodes a Verifone signature byte stream into "x,y:" text pairs, with "#,#:" marking each pen
 * lift, and stores the text in resp.strSignature. Byte 'p' lifts the pen. A byte from '`' to 'o'
 * starts a 4-byte absolute point; any other byte starts a 3-byte relative move. A second pass
 * flips Y and shifts both axes so the smallest coordinate becomes 10.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes signature line from verifone
 * Special decode process
 */

public class VerifoneDecode {

    /**
     * Start at opposite extremes so the first point replaces them. convertSignature does not reset
     * them, so they accumulate across calls on the same instance.
     */
    int maxX, minX, maxY, minY;// values not set
    public VerifoneDecode(){
        maxX = maxY = -100*1000;
        minX = minY = 100*1000;
    }

    private final class Point {

        // Instance variables.
        public int x;
        public int y;

        Point(int i, int j) {
            x = i;
            y = j;
        }
        Point(){
            this(0,0);
        }
    }
    /**
     * Returns 0 past either end, so a record cut off at the end of the buffer reads zeros instead
     * of throwing.
     */
    private static byte byteAt(byte bb[], int n){
        byte rv = 0;
        if (n >= 0 && bb.length !=0 && n <= bb.length-1){
            return bb[n];
        }
        return rv;
    }

    public boolean convertSignature(byte bb[], VerifoneMXResponse resp){
        List<Point> arrPoint = new ArrayList<>();
        int ii = 0;
        int nextX = 0;
        int nextY = 0;
        StringBuilder realString = new StringBuilder();
        for (ii = 0; ii < bb.length; ii++) {
            byte a = byteAt(bb, ii + 0);
            byte b = byteAt(bb, ii + 1);
            byte c = byteAt(bb, ii + 2);
            if (a == 'p') {
                realString.append("#,#:");
                nextX = nextY = 0;
                // The (-1, -1) point is the pen-lift marker that the second pass recognizes by x
                // == -1.
                arrPoint.add(new Point(-1, -1));
            } else if (a >= '`' && a <= 'o') {
                // The data contains a point.
                Point point = new Point();

                byte a1 = byteAt(bb, ii + 0);
                byte b1 = byteAt(bb, ii + 1);
                byte c1 = byteAt(bb, ii + 2);
                byte d1 = byteAt(bb, ii + 3);

                int x1 = a1;
                int x2 = b1;
                int x3 = c1;
                int x4 = d1;

                // Convert the point to an x, y pair.
                nextX = (x1 - 96 & 0xc) << 7 | (x2 - 32) << 3 | (x4 - 32 & 0x38) >> 3;
                nextY =  (x1 - 96 & 0x03)  << 9 | (x3 - 32) << 3;
                nextY |=  (x4 - 32 & 7) ;
                point.x = nextX;
                point.y = nextY;
                //TODO: check if there is an obverse of X-96
                maxX = Math.max(maxX, point.x);
                maxY = Math.max(maxY, point.y);
                minX = Math.min(minX, point.x);
                minY = Math.min(minY, point.y);
                arrPoint.add(point);

                // Together with the loop increment this consumes all four bytes of the point.
                ii = ii + 3;
            } else {
                // relative move, each delta is a signed 9 bit value
                int dx = (a - 32) << 3;
                dx |= ((c - 32 & 0x38) >> 3);
                // Shifting left 7 puts bit 8 at bit 15, and the short cast plus the arithmetic
                // shift back sign-extends it. With a - 32 = 63 and c - 32 = 0x38, dx is 511, which
                // becomes -1.
                dx = (short) (dx << 7) >> 7;
                int dy = (b - 32) << 3;
                dy |= (c - 32 & 7);
                dy = (short) (dy << 7) >> 7;
                // Together with the loop increment this consumes the three bytes of a relative
                // move.
                ii = ii + 2;
                nextX += dx;
                nextY += dy;
                if (nextX > maxX)
                    maxX = nextX;
                if (nextX < minX)
                    minX = nextX;
                if (nextY > maxY)
                    maxY = nextY;
                if (nextY < minY)
                    minY = nextY;
                arrPoint.add(new Point(nextX, nextY));
            }

        }
        ///////////////////////////////////////
        StringBuilder strSignatureData1 = new StringBuilder();

        int arrPointSize = arrPoint.size();
        for (ii = 0; ii < arrPointSize; ii++) {
            int x = arrPoint.get(ii).x;
            if (x == -1) {
                realString.append("#,#:");
                strSignatureData1.append("#,#:");
            } else {
                // Mirrors y within [minY, maxY]. The next two lines shift both axes so the minimum
                // maps to 10. With minY 2 and maxY 50, y = 50 becomes 2 and then 10.
                int y = minY + (maxY - arrPoint.get(ii).y);
                x -= minX - 10;
                y -= minY - 10;
                // The raw string keeps the undecorated decoded coordinates and is used only for
                // logging.
                String rawData = String.format("%d,%d:", arrPoint.get(ii).x, arrPoint.get(ii).y );
                strSignatureData1.append(rawData);
                String data = String.format("%d,%d:", x,y);
                realString.append(data);
            }
        }
        // Offset subtracted here and there seems more or less arbitrary
        maxY -= (minY - 10);
        maxX -= (minX -10);
        resp.strSignature = realString.toString();
        Log.d("DECODE", "REAL:>" + realString.toString()+"<") ;
        Log.d("DECODE", "RAW:>" + strSignatureData1.toString()+"<") ;
        Log.d("DECODE", String.format("minX %d,maxX %d;minY %d maxY %d",
                minX, maxX, minY, maxY));
        return true;
    }
}
