package com.lormelix.mydu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable so that it can go into saved instance state and into
 * the intent for SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track named in the *_track_types resource arrays. */
	public enum TrackType {
		/** A file in the app's assets, under the playlist's folder. */
		FILE,
		/** A remote audio file. */
		URL,
		/** A live stream. */
		LIVE,
		/** A remote M3U or PLS list, replaced by its entries when the playlist is expanded. */
		PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	/** The asset file name for a FILE track, otherwise its URL. */
	public String source;
	public TrackType type;

	public AudioItem(String title, String description, String source, TrackType type) {
		this.title = title;
		this.description = description;
		this.source = source;
		this.type = type;
	}

	/** An item that is the same track as no real one. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/** True for the tracks that have a URL to share. */
	public boolean hasUrl() {
		return !isAsset() && source != null && source.length() > 0;
	}

	/** True for tracks fetched over the network (remote files, live streams and lists). */
	public boolean isRemote() {
		return !isAsset();
	}

	public boolean isAsset() {
		return type == TrackType.FILE;
	}

	/** Two items are the same track when they have the same type and source. */
	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type
				&& (source == null ? other.source == null : source.equals(other.source));
	}

	/** Like isSameTrack, but two nulls match too. */
	public static boolean tracksMatch(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(source);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			String description = in.readString();
			String source = in.readString();
			String type = in.readString();
			AudioItem item = new AudioItem(title, description, source,
					type == null ? null : TrackType.valueOf(type));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
