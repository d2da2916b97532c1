/*
 * Parcelable value holders for five window events: a window created or closed by id, a server name
 * change, and a window name or icon change for a host id. Each class writes its fields in
 * writeToParcel and reads them back in the same order in a package-private Parcel constructor,
 * which its static CREATOR calls. This lets an instance be flattened into a Parcel and rebuilt
 * from it. Adding a field means changing both the write and the read in step.
 */
package com.pelvaro.client.module.vd.twi.callbacks;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class SeamlessVCCallbackClasses
{

    /**
     * CallbackType : tells which of the callback classes below a parcel carries.
     **/
    public enum CallbackType
    {
        CHANGE_ICON, CHANGE_WINDOW_NAME, CHANGE_SERVER_NAME, CLOSE_WINDOW, CREATE_WINDOW;
    }

    // Parcelable data for a created window

    public static class CreateWindow implements Parcelable
    {
        private                 long windowId;

        public long getWindowId()
        {
            return windowId;
        }

        /**
         * Creates the holder for a new window's id.
         */
        public CreateWindow(long id)
        {
            windowId = id;
        }

        /**
         * Must read exactly the one long that writeToParcel writes; reading anything more or less
         * would shift every later value in the parcel.
         */
        CreateWindow(Parcel in)
        {
            this.windowId = (Long) in.readLong();
        }

        @Override
        public int describeContents()
        {
            // No file descriptors are carried, so the contents flag is 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeLong(windowId);
        }

        /**
         * Android finds this field by name when unparceling, so it must stay public, static, final
         * and named CREATOR.
         */
        public static final Parcelable.Creator<CreateWindow> CREATOR = new Parcelable.Creator<CreateWindow>() {
            @Override
            public CreateWindow createFromParcel(Parcel in) {
                return new CreateWindow(in);
            }

            @Override
            public CreateWindow[] newArray(int size) {
                return new CreateWindow[size];
            }
        };

    }
    // Parcelable data for a closed window

    public static class CloseWindow implements Parcelable
    {
        private                 long windowId;

        public long getWindowId()
        {
            return windowId;
        }

        public CloseWindow(long id)
        {
            windowId = id;
        }

        /**
         * Reads back the single long written by writeToParcel.
         */
        CloseWindow(Parcel in)
        {
            this.windowId = (Long) in.readLong();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeLong(windowId);
        }

        /**
         * Used by Android to rebuild a CloseWindow from a parcel and to size arrays of them.
         */
        public static final Parcelable.Creator<CloseWindow> CREATOR = new Parcelable.Creator<CloseWindow>() {
            @Override
            public CloseWindow createFromParcel(Parcel in) {
                return new CloseWindow(in);
            }

            @Override
            public CloseWindow[] newArray(int size) {
                return new CloseWindow[size];
            }
        };

    }

    public static class ChangeServerName implements Parcelable
    {
        private                 String serverName;

        public String getServerName()
        {
            return serverName;
        }

        public ChangeServerName(String str)
        {
            serverName = str;
        }

        ChangeServerName(Parcel in)
        {
            // A null server name survives the round trip, since Parcel writeString records null
            // and readString returns it.
            this.serverName = (String) in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeString(serverName);
        }

        public static final Parcelable.Creator<ChangeServerName> CREATOR = new Parcelable.Creator<ChangeServerName>() {
            @Override
            public ChangeServerName createFromParcel(Parcel in) {
                return new ChangeServerName(in);
            }

            @Override
            public ChangeServerName[] newArray(int size) {
                return new ChangeServerName[size];
            }
        };

    }

    public static class ChangeWindowName implements Parcelable
    {
        private                 long    hostId;
        private                 String  windowName;

        public long getHostId()
        {
            return hostId;
        }

        public String getWindowName()
        {
            return windowName;
        }

        public ChangeWindowName(long hostId, String str)
        {
            this.hostId = hostId;
            windowName = str;
        }

        ChangeWindowName(Parcel in)
        {
            // Reads hostId before windowName, in the same order writeToParcel writes them;
            // changing only one side would misread the parcel.
            this.hostId = (Long) in.readLong();
            this.windowName = (String) in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeLong(hostId);
            out.writeString(windowName);
        }

        public static final Parcelable.Creator<ChangeWindowName> CREATOR = new Parcelable.Creator<ChangeWindowName>() {
            @Override
            public ChangeWindowName createFromParcel(Parcel in) {
                return new ChangeWindowName(in);
            }

            @Override
            public ChangeWindowName[] newArray(int size) {
                return new ChangeWindowName[size];
            }
        };
    }

    /**
     * Carries the Bitmap as a nested Parcelable, so the parcel holds the image data along with the
     * host id.
     */
    public static class ChangeIcon implements Parcelable
    {
        private                 long    hostId;
        private                 Bitmap  bitmap;

        public long getHostId()
        {
            return hostId;
        }

        public Bitmap getBitmap()
        {
            return bitmap;
        }

        public ChangeIcon(long hostId, Bitmap obj)
        {
            this.hostId = hostId;
            bitmap = obj;
        }

        ChangeIcon(Parcel in)
        {
            this.hostId = (Long) in.readLong();
            // Bitmap's class loader lets readParcelable find Bitmap's CREATOR; a null bitmap
            // written by writeToParcel comes back as null.
            this.bitmap = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeLong(hostId);
            // The flags are handed on to the Bitmap's own writeToParcel.
            out.writeParcelable(bitmap, flags);
        }

        public static final Parcelable.Creator<ChangeIcon> CREATOR = new Parcelable.Creator<ChangeIcon>() {
            @Override
            public ChangeIcon createFromParcel(Parcel in) {
                return new ChangeIcon(in);
            }

            @Override
            public ChangeIcon[] newArray(int size) {
                return new ChangeIcon[size];
            }
        };
    }

}
