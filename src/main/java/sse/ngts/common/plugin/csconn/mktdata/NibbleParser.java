/*
 * Copies a BeNetData into a buffer and reads it at half-byte granularity, decoding compact
 * variable-length numbers. A single flag records whether reading is byte-aligned; when it is not,
 * the low nibble of the last byte read waits in bChar. getByte, pos and skip all adjust for that
 * half byte, so byte and nibble reads can be mixed in any order. nextValue, nextValue2 and
 * getLongValue build numbers from getNibble.
 */
package sse.ngts.common.plugin.csconn.mktdata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.plugin.csconn.metadata.BeNetData;

public class NibbleParser
{
    public static final int MAX_NIBBLES = 16;

    private ByteBuffer buffer;

    /**
     * True when the next read starts on a byte boundary; false after getNibble returned a high
     * nibble whose low half is still held in bChar.
     */
    private boolean newChar = true;

    private byte bChar;

    public NibbleParser(BeNetData bnd)
    {
        this.buffer = ByteBuffer.allocate(bnd.length());

        bnd.fillBuffer(this.buffer);

        this.buffer.flip();//read mode
    }


    public void moveToNewByte()
    {
        if (!newChar)
        {
            newChar = true;
        }
    }


    public int pos()
    {
        if (newChar)
        {
            return buffer.position();
        } else
        {
            return buffer.position() - 1;
        }
    }

    public int remaining()
    {
        return buffer.remaining();
    }

    public void skip(int length)
    {
        if (newChar)
        {
            this.buffer.skip(length);
        } else
        {
            // The byte holding the pending nibble counts as the first skipped byte, so pos()
            // advances by exactly length in both branches.
            this.buffer.skip(length - 1);
            newChar = true;
        }
    }

    public short getShort()
    {
        byte[] tmp = new byte[2];

        get(tmp);

        return (short) (tmp[0] << 8 | 0xff & tmp[1]);
    }

    public void get(byte[] dst)
    {
        if (dst == null) return;

        for (int i = 0; i < dst.length; i++)
        {
            dst[i] = getByte();
        }
    }

    public byte getByte()
    {
        if (newChar)
        {
            return buffer.get();
        } else
        {
            // Unaligned, a byte is the pending low nibble followed by the high nibble of the next
            // buffer byte, and the parser stays unaligned afterwards.
            return (byte) ((getNibble() << 4) | getNibble());
        }
    }


    public int getUnsignedByte()
    {
        return 0xff & getByte();
    }


    public int getNibble()
    {
        if (newChar)
        {
            bChar = buffer.get();
            newChar = false;

            return (bChar & 0xF0) >>> 4;
        } else
        {
            newChar = true;

            return bChar & 0x0F;
        }
    }


    /**
     * The first nibble picks the layout: 0 is zero; 8-15 is positive with its low 3 bits as
     * trailing decimal zeros; 4-7 is negative with 2 bits of zeros. Nibbles 1-3 mean 3, 4 or 2
     * significant hex nibbles with 3, 3 or 5 zeros. After 4-15 a length nibble follows: 0-8 is
     * itself the value plus one, 9-14 means 1-6 hex nibbles follow, and 15 means 16. Example:
     * nibbles A,4 give 5 times 100 = 500.
     */
    public long nextValue()
    {
        int nibble = getNibble();

        if (nibble == 0) return 0;

        int bSpecialComb = 0, lTrailingZeroes = 0, lSigNibbles = 0;
        long lSigValue = 0;
        long lSign = 1;

        if (nibble >= 8)
        {
            lTrailingZeroes = nibble & 0x7; //3 bits used
        } else if (nibble >= 4)
        {
            lSign = -1;

            lTrailingZeroes = nibble & 0x3; //2 bits used
        } else
        {
            bSpecialComb = nibble & 0x3;

            if (bSpecialComb == 1)
            {
                lSigNibbles = 3;
                lTrailingZeroes = 3;
            } else if (bSpecialComb == 2)
            {
                lSigNibbles = 4;
                lTrailingZeroes = 3;
            } else if (bSpecialComb == 3)
            {
                lSigNibbles = 2;
                lTrailingZeroes = 5;
            }
        }


        if (lSigNibbles == 0)
        {
            nibble = getNibble();

            if (nibble <= 8)
            {
                lSigNibbles = 1;

                lSigValue = nibble + 1;

            } else if (nibble <= 14)
            {
                lSigNibbles = nibble - 8;

            } else
            {
                lSigNibbles = 16;
            }
        }

        if (lSigValue == 0)
        {
            lSigValue = getLongValue(lSigNibbles);
        }


        //trailing zeroes are restored by multiplying by 10
        while (lTrailingZeroes > 0)
        {
            lSigValue *= 10;
            lTrailingZeroes--;
        }

        return (lSign == 1L) ? lSigValue : -lSigValue;
    }

    /**
     * A first nibble of 8-15 stands alone for 0-7, so 0xB gives 3. A lower nibble starts an
     * 8-nibble big-endian value whose first two nibbles form the top byte, followed by three whole
     * bytes.
     */
    public long nextValue2()
    {
        int cNibble = getNibble();

        //max value 2,147,483,647
        if (cNibble < 8)
        {
            cNibble = cNibble << 4;
            cNibble = (cNibble | getNibble());

            long iNumOrdr = cNibble;

            iNumOrdr = iNumOrdr << 8;
            cNibble = getUnsignedByte();
            iNumOrdr = iNumOrdr | cNibble;

            iNumOrdr = iNumOrdr << 8;
            cNibble = getUnsignedByte();
            iNumOrdr = iNumOrdr | cNibble;

            iNumOrdr = iNumOrdr << 8;
            cNibble = getUnsignedByte();
            iNumOrdr = iNumOrdr | cNibble;

            return iNumOrdr;
        } else
        {
            return cNibble - 8;
        }
    }


    public long getLongValue(int nibbleSize)
    {
        long result = 0;

        for (int i = 0; i < nibbleSize; i++)
        {
            result = result << 4;
            result = result | getNibble();
        }
        return result;
    }

}
