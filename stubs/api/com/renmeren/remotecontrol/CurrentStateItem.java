package com.renmeren.remotecontrol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stands in for the device's remote-control library: the now-playing state an app hands the audio
 * service and the device broadcasts ("currentState"). Parcelable and read by Gson, so plain fields.
 */
public class CurrentStateItem implements Parcelable {
    public String playType;
    public boolean isPlaying;
    public String titleName;
    public String artistName;
    public String albumName;
    public ArrayList<String> thumbnail = new ArrayList<>();
    public String duration;
    public String curPosition;
    public String subAppCurrentData;
    public int buf;
    public int shuffleMode;
    public int repeatMode;
    public int favCnt;
    /** "key:value" entries. */
    public ArrayList<String> tempArr = new ArrayList<>();

    public CurrentStateItem() {
    }

    protected CurrentStateItem(Parcel in) {
        playType = in.readString();
        isPlaying = in.readInt() != 0;
        titleName = in.readString();
        artistName = in.readString();
        albumName = in.readString();
        thumbnail = in.createStringArrayList();
        duration = in.readString();
        curPosition = in.readString();
        subAppCurrentData = in.readString();
        buf = in.readInt();
        shuffleMode = in.readInt();
        repeatMode = in.readInt();
        favCnt = in.readInt();
        tempArr = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playType);
        dest.writeInt(isPlaying ? 1 : 0);
        dest.writeString(titleName);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeStringList(thumbnail);
        dest.writeString(duration);
        dest.writeString(curPosition);
        dest.writeString(subAppCurrentData);
        dest.writeInt(buf);
        dest.writeInt(shuffleMode);
        dest.writeInt(repeatMode);
        dest.writeInt(favCnt);
        dest.writeStringList(tempArr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CurrentStateItem> CREATOR = new Creator<CurrentStateItem>() {
        @Override
        public CurrentStateItem createFromParcel(Parcel in) {
            return new CurrentStateItem(in);
        }

        @Override
        public CurrentStateItem[] newArray(int size) {
            return new CurrentStateItem[size];
        }
    };
}
