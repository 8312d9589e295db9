/*
 * Carries one address-book contact between Android components as a Parcelable: a name and its list
 * of numbers, written and read in that order.
 */
package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the device address book: its name and phone numbers.
 */
public class LocalContact implements Parcelable {
    private String name;
    private List<String> numbers;

    public LocalContact(String name, List<String> numbers) {
        this.name = name;
        this.numbers = numbers;
    }

    protected LocalContact(Parcel in) {
        name = in.readString();
        // readStringList fills the list it is given, so an empty ArrayList must exist before the
        // call.
        numbers = new ArrayList<>();
        in.readStringList(numbers);
    }

    public static final Creator<LocalContact> CREATOR = new Creator<LocalContact>() {
        @Override
        public LocalContact createFromParcel(Parcel in) {
            return new LocalContact(in);
        }

        @Override
        public LocalContact[] newArray(int size) {
            return new LocalContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: name first, then the numbers.
        out.writeString(name);
        out.writeStringList(numbers);
    }

    public String getName() {
        return name;
    }

    public List<String> getNumbers() {
        return numbers;
    }
}
