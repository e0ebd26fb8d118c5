/*
 * Reversibly scrambles text into uppercase hex and back, using a VB6-style 24-bit random sequence
 * and a repeating key. encrypt and decrypt both reset the shared vb6RndSeed field through rnd(-1)
 * and then randomize(seed) before each run, so equal seeds give equal keystreams. Each character
 * is shifted by one random byte plus one, then by one key character, with wraparound modulo 256.
 * Calls on one instance mutate the same seed field, so interleaved calls would disturb each
 * other's sequence.
 */
package dcs.mPOS.utils;

public class DcsEncrypt {

    /**
     * Initial generator state, used until the first rnd or randomize call changes vb6RndSeed.
     */
    private final long FIRST_VB6_SEED = new Long(327680);
    private final Integer MULTIPLIER = 16598013;
    private final Integer INCREMENT= 12820163;
    /**
     * Keeps the generator state at 24 bits, values 0 to 0xFFFFFF.
     */
    private final Integer MASK=0xffffff;

    private long vb6RndSeed = FIRST_VB6_SEED;
    private String _cryptoKey;

    public DcsEncrypt(String cryptoKey) {
        if (cryptoKey == null || cryptoKey.isEmpty())
            _cryptoKey = "caca";

        // A fixed suffix is appended to the caller's key, and the combined string's characters are
        // used cyclically by encrypt and decrypt.
        _cryptoKey = cryptoKey+ "CRYPTO_KEY_SUFFIX_PLACEHOLDER";

    }

    private static int getIntAt(int[] arr, int index) {
        // Combines four consecutive byte values big-endian into one int; with getFloat64 at index
        // 0 this yields the high 32 bits of a double.
        return (arr[index + 0] << 24) + (arr[index + 1] << 16) + (arr[index + 2] << 8) + arr[index + 3];
    }

    // Reseeds the generator the way VB6 Randomize does
    private void randomize(Double seed)
    {
        long mySeed;
        if (seed.doubleValue() == 0d)
        {
            mySeed = new Long(0);
        }
        else
        {
            long mymask = 0xffffffff;
            // Takes the double's high 32 bits, its sign, exponent and top mantissa bits.
            mySeed = getIntAt(getFloat64(seed), 0) & mymask ;
        }
        // XORs the upper and lower 16-bit halves of those 32 bits, places the result in bits 8 to
        // 23 and keeps the state's low 8 bits; a zero seed clears bits 8 to 23.
        vb6RndSeed = ( ( mySeed >> 16 & 0xffffffff ^ (mySeed & 0x0FFFF)  ) & 0x0FFFF ) << 8 | ( vb6RndSeed & 0xFF);
    }

    private static int[] getFloat64(Double value) {
        int[] float64Bytes = new int[8];
        long double64Long = Double.doubleToLongBits(value);
        float64Bytes[0] = (int)((double64Long >> 56) & 0xff);
        float64Bytes[1] = (int)((double64Long >> 48) & 0xff);
        float64Bytes[2] = (int)((double64Long >> 40) & 0xff);
        float64Bytes[3] = (int)((double64Long >> 32) & 0xff);
        float64Bytes[4] = (int)((double64Long >> 24) & 0xff);
        float64Bytes[5] = (int)((double64Long >> 16) & 0xff);
        float64Bytes[6] = (int)((double64Long >> 8) & 0xff);
        float64Bytes[7] = (int)((double64Long >> 0) & 0xff);
        return float64Bytes;
    }

    // VB6-compatible Rnd: 24-bit linear congruential generator
    private double rnd (double number) {
        // Argument 0 returns the current value without advancing; a negative argument first
        // reseeds from the argument's bits; any nonzero argument then advances the generator once.
        if (number != 0){
            if  (number <0) {
                long mySeed = getIntAt(getFloat64(number), 0);
                vb6RndSeed = (mySeed & 0x0FFFFFF) + ((mySeed &( ~0x0FFFFFF )) >> 24 );
            }
            vb6RndSeed = ( (vb6RndSeed * MULTIPLIER) + INCREMENT ) &  ( MASK );

        }
        // Result is state / 2^24, in [0, 1), so floor(rnd(1) * 256) is the state's top 8 bits, 0
        // to 255.
        return (new Double((double) vb6RndSeed) ) / (new Double(0x1000000)) ;
    }

    public String decrypt(String cypher, Double seed) {
        try
        {
            if (seed == null)
                seed = new Double(32768);

            String retVal = "";
            // Two hex digits per character; an odd-length input ignores its first digit.
            int lLen = cypher.length()/2;
            rnd(-1);
            randomize(seed);
            for(int i=0;i<lLen;i++)
            {
                // Reads pairs from the end because encrypt prepends each output pair, so i = 0
                // reads the last two digits.
                int pointer = cypher.length() - i * 2 - 2;
                int keyed = Integer.valueOf(cypher.substring(pointer , pointer + 2), 16);

                int keyed1 = keyed - (int)Math.floor(this.rnd(1) * 256D) -1 ;
                if (keyed1 < 0)
                    keyed1 += 256;

                // Key index starts at 1: with a key of length 4, i = 0 uses index 1 and i = 3
                // wraps to index 0, matching encrypt.
                pointer = (i + 1) % _cryptoKey.length();
                keyed1 = keyed1 - Character.codePointAt(_cryptoKey,pointer);

                if (keyed1 < 0)
                    keyed1 += 256;

                retVal += Character.toChars(keyed1)[0];
            }

            return retVal;
        }
        catch (Exception e) {
            // Bad hex, a null cypher or any other failure yields null instead of an exception.
            return null;
        }
    }

    public String encrypt(String cypher, Double seed) {

        try
        {
            if (seed == null)
                seed = new Double(32768);

            String retVal = "";
            rnd(-1);
            randomize(seed);
            for(int i=0;i<cypher.length();i++)
            {
                int keyed=Character.codePointAt(cypher,i);
                // Example: 'A' (65) with random byte 10 gives 76; a key character of 100 then
                // gives 176, written as "B0", and decrypt reverses it: 176 - 10 - 1 - 100 = 65.
                int keyed1 = keyed + (int) Math.floor(this.rnd(1)*256D)+ 1;
                if (keyed1 > 255)
                    keyed1 -= 256;

                int pointer = (i + 1) % _cryptoKey.length();
                keyed1 = keyed1 + Character.codePointAt(_cryptoKey,pointer);
                if (keyed1 > 255)
                    keyed1 -= 256;

                // Prepending reverses character order in the hex output, which decrypt undoes by
                // reading from the end.
                retVal = String.format("%02X", keyed1) + retVal;
            }

            return retVal;
        }

        catch (Exception e) {
            return null;
        }
    }

}
