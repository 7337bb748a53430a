package com.quavoto.inhalerlite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a device gallery bucket, as BucketGridFragment reads it from the media store. It
 * travels back to the pickers in the "selected_bucket_items" list: id is the media store image id
 * (thumbnail lookup, selection matching), path the full image file that is uploaded.
 */
public class BucketItem implements Parcelable {
	public int id;
	public String bucketId;
	public String path;
	public String thumbPath;
	public boolean selected = false;

	public static final Parcelable.Creator<BucketItem> CREATOR = new Parcelable.Creator<BucketItem>() {
		@Override
		public BucketItem createFromParcel(Parcel in) {
			return new BucketItem(in);
		}

		@Override
		public BucketItem[] newArray(int size) {
			return new BucketItem[size];
		}
	};

	public BucketItem() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private BucketItem(Parcel in) {
		id = in.readInt();
		bucketId = in.readString();
		path = in.readString();
		thumbPath = in.readString();
		selected = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(bucketId);
		out.writeString(path);
		out.writeString(thumbPath);
		out.writeInt(selected ? 1 : 0);
	}
}
