/*
 * One action button of a push, parcelled field by field in a fixed order. Its intent JSON travels
 * as text, because JSONObject is not Parcelable. The constructor reads back the same order that
 * writeToParcel writes.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action button of a push. ResponseParser sets absent strings to "null" (mode to "").
 */
public class MessageAction implements Parcelable {
    public String id;
    public String title;
    public String dismiss;
    public String url;
    public String mode;
    public String deeplink;
    /**
     * Optional; null when the server sent no intent object.
     */
    public JSONObject intent;

    public MessageAction() {
    }

    protected MessageAction(Parcel in) {
        id = in.readString();
        title = in.readString();
        dismiss = in.readString();
        url = in.readString();
        mode = in.readString();
        deeplink = in.readString();
        String json = in.readString();
        try {
            // A null string means no intent was written. Malformed text also yields null, so
            // unparcelling never fails on it.
            intent = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            intent = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(dismiss);
        dest.writeString(url);
        dest.writeString(mode);
        dest.writeString(deeplink);
        // Null is written as null, which the constructor above maps back to a null intent.
        dest.writeString(intent == null ? null : intent.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageAction> CREATOR = new Creator<MessageAction>() {
        @Override
        public MessageAction createFromParcel(Parcel in) {
            return new MessageAction(in);
        }

        @Override
        public MessageAction[] newArray(int size) {
            return new MessageAction[size];
        }
    };
}
