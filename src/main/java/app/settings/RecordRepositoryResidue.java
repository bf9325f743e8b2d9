/*
 * Members moved unchanged out of app/settings/RecordRepository.java: the constructors taking
 * (Bounds, Element[]) and (ModulusGF, int[]) and the polynomial methods add, isZero, subtract,
 * negate, multiply, getDegree, scale, getCoefficient, evaluate and toString, copies of zxing's
 * pdf417 ModulusPoly and DetectionResultColumn. zxing's ModulusGF methods, ModulusPoly,
 * BoundingBox and Codeword are package-private, so this file stays out of the build (see the README).
 */
package app.settings;

import com.google.zxing.pdf417.decoder.ec.ModulusGF;
import elements.Element;
import geometry.Bounds;

public class RecordRepositoryResidue {

    public final Object dataSource;
    public final Object payload;
    public final int kind;

    public RecordRepositoryResidue(Bounds bounds, Element[] elements) {
        this.kind = 3;
        this.dataSource = bounds;
        this.payload = elements;
    }

    /**
     * Throws on an empty array, so every polynomial has at least one coefficient and index 0
     * always exists for isZero and evaluate.
     */
    public RecordRepositoryResidue(ModulusGF modulusGF, int[] coefficients) {
        this.kind = 4;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.dataSource = modulusGF;
        int length = coefficients.length;
        // Strip leading zero coefficients, keeping a single zero for the zero polynomial
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero;
            // Scans to the first nonzero coefficient. For example {0,0,3,5} stops at index 2 and
            // keeps {3,5}, meaning 3x+5, while {0,0,0} runs to the end and becomes {0}.
            for (firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; firstNonZero++) {
            }
            if (firstNonZero == length) {
                this.payload = new int[]{0};
            } else {
                int newLength = length - firstNonZero;
                int[] trimmed = new int[newLength];
                System.arraycopy(coefficients, firstNonZero, trimmed, 0, newLength);
                this.payload = trimmed;
            }
        } else {
            // With no leading zero the caller's array is kept by reference, so changing it later
            // changes this polynomial.
            this.payload = coefficients;
        }
    }

    /**
     * Both polynomials must share an equal ModulusGF. If either is zero the other is returned as
     * is, without copying.
     */
    public final RecordRepository add(RecordRepository modulusPoly) {
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        if (!ModulusGF.equals((ModulusGF) modulusPoly.dataSource)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (isZero()) {
            return modulusPoly;
        } else {
            if (modulusPoly.isZero()) {
                return this;
            }
            int[] ai1 = (int[]) this.payload;
            int[] ai = (int[]) modulusPoly.payload;
            // After the swap ai1 is the longer array. Its extra leading coefficients are copied
            // unchanged, and the shorter one is added into the low-degree end.
            if (ai1.length <= ai.length) {
                int[] temp = ai;
                ai = ai1;
                ai1 = temp;
            }
            int[] ai2 = new int[ai1.length];
            int lengthDiff = ai1.length - ai.length;
            System.arraycopy(ai1, 0, ai2, 0, lengthDiff);
            for (int i = lengthDiff; i < ai1.length; i++) {
                // Example: {1,2,3} plus {4,5} gives lengthDiff 1, so the result is {1, 6, 8}. Each
                // sum is reduced modulo 929, and if leading terms cancel, the constructor trims
                // the zeros.
                ai2[i] = (ai[i - lengthDiff] + ai1[i]) % 929;
            }
            return new RecordRepository(ModulusGF, ai2);
        }
    }

    public final boolean isZero() {
        // Correct only because the constructor strips leading zeros, which leaves {0} as the only
        // array starting with 0.
        return ((int[]) this.payload)[0] == 0;
    }

    public final RecordRepository subtract(RecordRepository modulusPoly) {
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        if (!ModulusGF.equals((ModulusGF) modulusPoly.dataSource)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (modulusPoly.isZero()) {
            return this;
        } else {
            // Subtraction is done by adding the additive inverse from negate.
            return add(modulusPoly.negate());
        }
    }

    public final RecordRepository negate() {
        Object obj = this.payload;
        int[] iArr = new int[((int[]) obj).length];
        for (int i = 0; i < iArr.length; i++) {
            // Maps each c to (929 - c) mod 929, so 0 stays 0 and 5 becomes 924. This assumes
            // coefficients lie in 0 to 928.
            iArr[i] = (929 - ((int[]) obj)[i]) % 929;
        }
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        return new RecordRepository(ModulusGF, iArr);
    }

    public final RecordRepository multiply(RecordRepository modulusPoly) {
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        if (!ModulusGF.equals((ModulusGF) modulusPoly.dataSource)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (isZero() || modulusPoly.isZero()) {
            // Returns ModulusGF.c when either operand is zero.
            return ModulusGF.c;
        } else {
            int[] ai = (int[]) this.payload;
            int i = ai.length;
            int[] ai1 = (int[]) modulusPoly.payload;
            int i1 = ai1.length;
            // The product of lengths m and n has m + n - 1 coefficients. Each result slot
            // accumulates ModulusGF.b of a coefficient pair whose indices sum to it, reduced
            // modulo 929.
            int[] ai2 = new int[((i + i1) - 1)];
            for (int i2 = 0; i2 < i; i2++) {
                int i3 = ai[i2];
                for (int i4 = 0; i4 < i1; i4++) {
                    ai2[i2 + i4] = (ModulusGF.b(i3, ai1[i4]) + ai2[i2 + i4]) % 929;
                }
            }
            return new RecordRepository(ModulusGF, ai2);
        }
    }

    public final int getDegree() {
        return ((int[]) this.payload).length - 1;
    }

    public final RecordRepository scale(int val) {
        int[] ai;
        int i;
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        // A zero factor returns ModulusGF.c and a factor of 1 returns this instance. Any other
        // value builds a new array of ModulusGF.b(coefficient, val) results, with no trimming
        // beyond what the constructor does.
        if (val == 0) {
            return ModulusGF.c;
        }
        if (val == 1) {
            return this;
        }
        ai = (int[]) this.payload;
        i = ai.length;
        int[] ai1 = new int[i];
        for (int j = 0; j < i; j++) {
            ai1[j] = ModulusGF.b(ai[j], val);
        }
        return new RecordRepository(ModulusGF, ai1);
    }

    /**
     * Degree counts from the constant term, which is stored last. For {3,5}, degree 0 gives 5 and
     * degree 1 gives 3. A degree above getDegree gives a negative index and throws.
     */
    public final int getCoefficient(int degree) {
        int[] iArr = (int[]) this.payload;
        return iArr[iArr.length - 1 - degree];
    }

    /**
     * Has two shortcuts: at 0 it returns the constant term, and at 1 it returns the sum of all
     * coefficients modulo 929. For {3,5} at 1 that is 8.
     */
    public final int evaluate(int a) {
        int i = 1;
        if (a == 0) {
            return getCoefficient(0);
        }
        int length = ((int[]) this.payload).length;
        if (a == 1) {
            int sum = 0;
            int value = 0;
            int[] iArr2 = (int[]) this.payload;
            int length2 = iArr2.length;
            while (value < length2) {
                sum = (sum + iArr2[value]) % 929;
                value++;
            }
            return sum;
        }
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        int first = ((int[]) this.payload)[0];
        // Horner-style fold from the highest coefficient down: at each step the running value goes
        // through ModulusGF.b with a, the next coefficient is added, and the result is reduced
        // modulo 929.
        while (i < length) {
            first = (ModulusGF.b(a, first) + ((int[]) this.payload)[i]) % 929;
            i++;
        }
        return first;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder;
        // Only polynomials get a custom form. Other kinds fall back to Object.toString.
        switch (this.kind) {
            case 4:
                stringBuilder = new StringBuilder(getDegree() * 8);
                for (int degree = getDegree(); degree >= 0; degree--) {
                    int coefficient = getCoefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            stringBuilder.append(" - ");
                            coefficient = -coefficient;
                        } else if (stringBuilder.length() > 0) {
                            stringBuilder.append(" + ");
                        }
                        // Writes terms from highest degree down, skipping zero coefficients and
                        // omitting a coefficient of 1 unless the term is constant. {1,0,5} prints
                        // as "x^2 + 5".
                        if (degree == 0 || coefficient != 1) {
                            stringBuilder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                stringBuilder.append('x');
                            } else {
                                stringBuilder.append("x^");
                                stringBuilder.append(degree);
                            }
                        }
                    }
                }
                return stringBuilder.toString();
            default:
                break;
        }
        return super.toString();
    }

}
