/*
 * Finite-field arithmetic on ints from 0 to size - 1. The constructor builds expTable by repeated
 * doubling, reduced with primitivePoly, and fills logTable as its inverse. multiply and inverse
 * then add or negate logarithms wrapped by size - 1. The shared instances are created once, as
 * constants.
 */
package coding.galois;

import com.google.android.gms.internal.clearcut.f_2;

public final class GaloisField {
    public static final GaloisField FIELD_4201 = new GaloisField(4201, 4096, 1);
    public static final GaloisField FIELD_1033 = new GaloisField(1033, 1024, 1);
    public static final GaloisField FIELD_67 = new GaloisField(67, 64, 1);
    public static final GaloisField FIELD_19 = new GaloisField(19, 16, 1);
    public static final GaloisField FIELD_285 = new GaloisField(285, 256, 0);
    public static final GaloisField FIELD_301 = new GaloisField(301, 256, 1);
    public static final GaloisField FIELD_256 = FIELD_301;
    public static final GaloisField FIELD_64 = FIELD_67;
    public final int primitivePoly;
    public final int size;
    public final int generatorBase;
    public final int[] expTable;
    public final int[] logTable;
    public final f_2 zero;
    public final f_2 one;

    public GaloisField(int primitivePoly, int size, int generatorBase) {
        this.primitivePoly = primitivePoly;
        this.size = size;
        this.generatorBase = generatorBase;
        int[] iArr = new int[size];
        this.expTable = iArr;
        this.logTable = new int[size];
        int next = 1;
        for (int i = 0; i < size; i++) {
            iArr[i] = next;
            next *= 2;
            if (next >= size) {
                // Reduction step: in FIELD_19 (size 16) the sequence runs 1, 2, 4, 8, and then 16
                // becomes (16 ^ 19) & 15 = 3.
                next = (next ^ primitivePoly) & (size - 1);
            }
        }
        // The last exp entry is skipped, so every logarithm stored lies in 0 to size - 2.
        // logTable[0] keeps 0, which is why zero is handled before any lookup.
        for (int i2 = 0; i2 < size - 1; i2++) {
            this.logTable[iArr[i2]] = i2;
        }
        this.zero = new f_2(this, new int[]{0});
        this.one = new f_2(this, new int[]{1});
    }

    public final int inverse(int i) {
        if (i == 0) {
            throw new ArithmeticException();
        }
        int[] iArr = this.logTable;
        int i2 = iArr[i];
        // Negates the logarithm: in size 16, inverse(2) has log 1 and returns expTable[14].
        int i3 = (this.size - i2) - 1;
        return this.expTable[i3];
    }

    public final int multiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        int[] iArr = this.logTable;
        // The logarithms are summed and wrapped by size - 1. In size 16, multiply(2, 4) gives
        // expTable[3] = 8.
        int i3 = (iArr[x] + iArr[y]) % (this.size - 1);
        return this.expTable[i3];
    }

    @Override
    public final String toString() {
        return "GF(0x" + Integer.toHexString(this.primitivePoly) + "," + this.size + ")";
    }
}
