/*
 * One history entry read block by block (commands 0x15 to 0x19) by DeviceInfoReader: the date of
 * block 0x15, then the words and bytes of blocks 0x16 to 0x19 in reply order.
 */
package lab;

import java.util.Date;
import java.util.List;

public final class HistoryRecord extends Measurement {

    public final int block2Word;
    public final int block2ByteA;
    public final int block2ByteB;
    public final int block3WordA;
    public final int block3WordB;
    public final int block4WordA;
    public final int block4WordB;
    public final int block5ByteA;
    public final int block5ByteB;

    public HistoryRecord(List<int[]> rawData, Date recordedDate, int block2Word, int block2ByteA, int block2ByteB,
                         int block3WordA, int block3WordB, int block4WordA, int block4WordB, int block5ByteA,
                         int block5ByteB) {
        super(rawData);
        this.date = recordedDate;
        this.block2Word = block2Word;
        this.block2ByteA = block2ByteA;
        this.block2ByteB = block2ByteB;
        this.block3WordA = block3WordA;
        this.block3WordB = block3WordB;
        this.block4WordA = block4WordA;
        this.block4WordB = block4WordB;
        this.block5ByteA = block5ByteA;
        this.block5ByteB = block5ByteB;
    }

}
