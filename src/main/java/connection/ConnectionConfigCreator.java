package connection;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionConfigCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {

        return new ConnectionConfig[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {

        int end = d4.b_2.r(parcel);
        int firstInt = 0;
        int secondInt = 0;
        int thirdInt = 0;
        long firstLong = 0L;
        long secondLong = 0L;
        String firstString = null;
        String secondString = null;
        int fourthInt = 0;
        int fifthInt = -1;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch ((char) header) {
                case '\u0001':
                    firstInt = d4.b_2.n(parcel, header);
                    break;
                case '\u0002':
                    secondInt = d4.b_2.n(parcel, header);
                    break;
                case '\u0003':
                    thirdInt = d4.b_2.n(parcel, header);
                    break;
                case '\u0004':
                    firstLong = d4.b_2.o(parcel, header);
                    break;
                case '\u0005':
                    secondLong = d4.b_2.o(parcel, header);
                    break;
                case '\u0006':
                    firstString = d4.b_2.e(parcel, header);
                    break;
                case '\u0007':
                    secondString = d4.b_2.e(parcel, header);
                    break;
                case '\b':
                    fourthInt = d4.b_2.n(parcel, header);
                    break;
                case '\t':
                    fifthInt = d4.b_2.n(parcel, header);
                    break;
                default:
                    d4.b_2.q(parcel, header);
            }
        }

        d4.b_2.j(parcel, end);

        return new ConnectionConfig(firstInt, secondInt, thirdInt, firstLong, secondLong, firstString, secondString, fourthInt, fifthInt);
    }
}
