/*
 * A received push, carried as a Parcelable between the push receiver, the notification intents and
 * PushConnector. The Parcel constructor reads the fields in exactly the order that writeToParcel
 * writes them. A new field must be added at the same position in both methods, or every later
 * field is read wrongly.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A received push. Its id is numeric text and is also the id of its notification; ResponseParser
 * sets an absent url or deeplink to "null".
 */
public class Message implements Parcelable {
    /**
     * Must stay numeric text, because UrlUtils turns it into an int for the notification id.
     */
    public String id;
    public String title;
    public String text;
    public String url;
    public String deeplink;
    public String channel;
    public int priority;
    /**
     * Written as a Serializable, so the map arrives back as a HashMap.
     */
    public HashMap<String, String> data = new HashMap<>();
    public ArrayList<MessageAction> actions = new ArrayList<>();
    /** The carousel's items: image urls and their deeplinks, at the same index. */
    public ArrayList<String> carouselImages = new ArrayList<>();
    /**
     * Kept the same length as carouselImages; ResponseParser appends to both lists once per
     * carousel item.
     */
    public ArrayList<String> carouselDeeplinks = new ArrayList<>();

    public Message() {
    }

    @SuppressWarnings("unchecked")
    protected Message(Parcel in) {
        id = in.readString();
        title = in.readString();
        text = in.readString();
        url = in.readString();
        deeplink = in.readString();
        channel = in.readString();
        priority = in.readInt();
        // The cast is unchecked because readSerializable returns a plain Serializable.
        data = (HashMap<String, String>) in.readSerializable();
        // Pairs with writeTypedList below; each action is rebuilt through MessageAction.CREATOR.
        actions = in.createTypedArrayList(MessageAction.CREATOR);
        carouselImages = in.createStringArrayList();
        carouselDeeplinks = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(deeplink);
        dest.writeString(channel);
        dest.writeInt(priority);
        dest.writeSerializable(data);
        dest.writeTypedList(actions);
        dest.writeStringList(carouselImages);
        dest.writeStringList(carouselDeeplinks);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
