/*
 * Rebuilds a NumberFormatter from a Parcel written as tagged fields. The header gives the end
 * position, and each field header is then read and dispatched by its id. Unknown ids are skipped,
 * and ParcelReader.checkEnd confirms the read finished at that end position. Fields absent from
 * the parcel keep their defaults of 0, null or the shared empty list.
 */
package immutable.list;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import parcels.ParcelReader;

public final class RecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        ImmutableListIterator immutableListIterator = ImmutableList.EMPTY_ITERATOR;
        List list = RegularImmutableList.EMPTY_LIST;
        int firstInt = 0;
        int secondInt = 0;
        int thirdInt = 0;
        String firstString = null;
        String secondString = null;
        String thirdString = null;
        NumberFormatter nested = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The cast keeps the low 16 bits as the field id, so a header of 0x00100004 selects
            // case 4; the full int is still passed to the reader.
            switch ((char) readInt) {
                case 1:
                    firstInt = ParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    secondInt = ParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    firstString = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    secondString = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    thirdInt = ParcelReader.readInt(parcel, readInt);
                    break;
                case 6:
                    thirdString = ParcelReader.readString(parcel, readInt);
                    break;
                case 7:
                    nested = ParcelReader.readParcelable(parcel, readInt, NumberFormatter.CREATOR);
                    break;
                case 8:
                    // Reads a typed list of model.ResultItem through its CREATOR.
                    list = ParcelReader.readTypedList(parcel, readInt, model.ResultItem.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.checkEnd(parcel, end);
        // The constructor takes thirdString before thirdInt, an order that differs from the field
        // numbering.
        return new NumberFormatter(firstInt, secondInt, firstString, secondString, thirdString, thirdInt, list, nested);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new NumberFormatter[size];
    }
}
