/*
 * Reads an Android font-family XML resource with a pull parser and returns one of two results. A
 * family that names an authority, package and query yields a FontProviderEntry. Any other family
 * yields a FontFamilyFiles built from its font children. Attributes are read by position from
 * TypedArrays built with androidx.core's FontFamily attribute sets, and each TypedArray is recycled after
 * reading. skipSubtree steps over elements that are not needed, and readBase64Arrays turns a
 * certificate resource into the decoded byte lists for the provider request.
 */
package app.fonts;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Xml;

import androidx.core.R;
import androidx.core.provider.FontRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.xmlpull.v1.XmlPullParserException;

public final class FontXmlParser {

    public static final class FontFamilyFiles implements FontFamilyResult {
        public final FontFileEntry[] fonts;

        public FontFamilyFiles(FontFileEntry[] fonts) {
            this.fonts = fonts;
        }
    }

    public static final class FontFileEntry {
        public final boolean italic;
        public final int resourceId;
        public final int ttcIndex;
        public final int weight;
        public final String variationSettings;

        public FontFileEntry(String fileName, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }
    }

    public static final class FontProviderEntry implements FontFamilyResult {
        public final FontRequest request;
        public final int style;
        public final int timeoutMs;

        public FontProviderEntry(FontRequest request, int style, int timeoutMs) {
            this.request = request;
            this.style = style;
            this.timeoutMs = timeoutMs;
        }
    }

    public interface FontFamilyResult {}

    /**
     * Advances to the first start tag (event 2) or to the end of the document (event 1). Reaching
     * the end first throws XmlPullParserException, and a root other than font-family makes require
     * throw. A file-based family with no font children returns null.
     */
    public static FontFamilyResult parseFontFamily(XmlResourceParser parser, Resources resources) throws XmlPullParserException, IOException {
        int type;
        do {
            type = parser.next();
        } while (type != 2 && type != 1);
        if (type != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        parser.require(2, null, "font-family");
        if (parser.getName().equals("font-family")) {
            TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamily);
            String authority = attributes.getString(0);
            String packageName = attributes.getString(4);
            String query = attributes.getString(5);
            int certificatesId = attributes.getResourceId(1, 0);
            int style = attributes.getInteger(2, 1);
            int timeoutMs = attributes.getInteger(3, 500);
            attributes.recycle();
            // If the authority, package or query is missing, the fonts are listed inline. The loop
            // runs to the family's end tag (event 3) and skips any child that is not a font
            // element.
            if (authority == null || packageName == null || query == null) {
                ArrayList<FontFileEntry> entries = new ArrayList<>();
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (parser.getName().equals("font")) {
                            TypedArray fontAttributes = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
                            // Each font attribute is looked up at a higher index first and falls
                            // back to a lower index when absent. For example, weight uses index 8,
                            // else index 1, and defaults to 400 when neither has a value.
                            int weightAttr = 8;
                            if (!fontAttributes.hasValue(8)) {
                                weightAttr = 1;
                            }
                            int weight = fontAttributes.getInt(weightAttr, 400);
                            // Italic is true only when the chosen attribute is exactly 1. Any
                            // other value, or no value, gives false.
                            boolean italic = true;
                            int italicAttr = 6;
                            if (!fontAttributes.hasValue(6)) {
                                italicAttr = 2;
                            }
                            if (1 != fontAttributes.getInt(italicAttr, 0)) {
                                italic = false;
                            }
                            int ttcIndexAttr = 9;
                            if (!fontAttributes.hasValue(9)) {
                                ttcIndexAttr = 3;
                            }
                            int variationAttr = 7;
                            if (!fontAttributes.hasValue(7)) {
                                variationAttr = 4;
                            }
                            String variationSettings = fontAttributes.getString(variationAttr);
                            int ttcIndex = fontAttributes.getInt(ttcIndexAttr, 0);
                            int fileAttr = 5;
                            if (!fontAttributes.hasValue(5)) {
                                fileAttr = 0;
                            }
                            int fontResourceId = fontAttributes.getResourceId(fileAttr, 0);
                            String fileName = fontAttributes.getString(fileAttr);
                            fontAttributes.recycle();
                            // Consumes the font element's children up to its end tag, so the outer
                            // loop resumes at the next sibling.
                            while (parser.next() != 3) {
                                skipSubtree(parser);
                            }
                            entries.add(new FontFileEntry(fileName, weight, italic, variationSettings, ttcIndex, fontResourceId));
                        } else {
                            skipSubtree(parser);
                        }
                    }
                }
                if (entries.isEmpty()) {
                    return null;
                }
                return new FontFamilyFiles(entries.toArray(new FontFileEntry[entries.size()]));
            }
            // A provider family ignores its children but still consumes them, so the parser
            // finishes on the family's end tag.
            while (parser.next() != 3) {
                skipSubtree(parser);
            }
            return new FontProviderEntry(new FontRequest(authority, packageName, query, readBase64Arrays(resources, certificatesId)), style, timeoutMs);
        }
        skipSubtree(parser);
        return null;
    }

    /**
     * Resource id 0 or an empty array returns an empty list. If the first item is a reference
     * (type 1), each item is read as its own string array and decoded into its own inner list, and
     * items whose id is 0 are skipped. Otherwise resId itself is one string array and yields a
     * single inner list. Strings are Base64-decoded with default flags, and a malformed string
     * makes Base64.decode throw IllegalArgumentException.
     */
    public static List<List<byte[]>> readBase64Arrays(Resources resources, int resId) {
        if (resId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(resId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList result = new ArrayList();
            if (typedArray.getType(0) == 1) {
                for (int index = 0; index < typedArray.length(); index++) {
                    int resourceId = typedArray.getResourceId(index, 0);
                    if (resourceId != 0) {
                        ArrayList decoded = new ArrayList();
                        for (String value : resources.getStringArray(resourceId)) {
                            decoded.add(Base64.decode(value, 0));
                        }
                        result.add(decoded);
                    }
                }
            } else {
                ArrayList decoded = new ArrayList();
                for (String value : resources.getStringArray(resId)) {
                    decoded.add(Base64.decode(value, 0));
                }
                result.add(decoded);
            }
            return result;
        } finally {
            // The array is recycled on every path, including the early empty return and decode
            // failures.
            typedArray.recycle();
        }
    }

    /**
     * Must be called with the parser on a start tag, and counts nesting until the matching end
     * tag. For <a><b/></a> starting on a, b's start raises depth to 2, b's end lowers it to 1, and
     * a's end reaches 0. The parser is left on a's end tag.
     */
    public static void skipSubtree(XmlResourceParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type != 2) {
                if (type == 3) {
                    depth--;
                }
            } else {
                depth++;
            }
        }
    }
}
