/*
 * Holds a vehicle identification number split into its wmi, vds and vis parts, plus region, model
 * year, plant code and sequential number. getDisplayResult() renders them as two lines of text.
 */
package parsedresult;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class VinParsedResult extends ParsedResult {
    public final String vds;
    public final String vis;
    public final int modelYear;
    public final char plantCode;
    public final String sequentialNumber;
    public final String region;
    public final String wmi;

    public VinParsedResult(String wmi, String vds, String vis, String region, int modelYear, char plantCode, String sequentialNumber) {
        super(ParsedResultType.VIN);
        this.wmi = wmi;
        this.vds = vds;
        this.vis = vis;
        this.region = region;
        this.modelYear = modelYear;
        this.plantCode = plantCode;
        this.sequentialNumber = sequentialNumber;
    }

    @Override
    public final String getDisplayResult() {
        // Output is the three parts separated by spaces and a newline. Then come the region (left
        // out when null), model year, plant code and sequential number, each followed by a space
        // except the last, and a closing newline.
        StringBuilder result = new StringBuilder(50);
        result.append(this.wmi);
        result.append(' ');
        result.append(this.vds);
        result.append(' ');
        result.append(this.vis);
        result.append('\n');
        if (this.region != null) {
            result.append(this.region);
            result.append(' ');
        }
        result.append(this.modelYear);
        result.append(' ');
        result.append(this.plantCode);
        result.append(' ');
        result.append(this.sequentialNumber);
        result.append('\n');
        return result.toString();
    }
}
