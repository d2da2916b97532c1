package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;

import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.common.TwConstants;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.LittleEndianUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.ProtocolException;

import lombok.SneakyThrows;

/**
 * This manages the cache of ICA objects. They may purely be in memory, or be saved off to the
 * disk cache.
 *
 */
public final class MemoryCache
{

    /**
     * Cache object ID for object bitmaps
     */
    public static final int ID_BITMAP = 1;

    /**
     * Cache object ID for font glyphs
     */
    public static final int ID_GLYPH  = 2;
    /**
     * Cache object ID for RGB palettes
     */
    public static final int ID_RGB_PALETTE = 3;
    /**
     * Cache object ID for index palettes
     */
    public static final int ID_INDEX_PALETTE = 4;
    /**
     * Cache object ID for clipping regions
     */
    public static final int ID_CLIPPING_REGION = 5;
    /**
     * Cache object ID for line strips
     */
    public static final int ID_LINE_STRIPS = 6;
    /**
     * Cache object ID for line segments
     */
    public static final int ID_LINE_SEGMENTS = 7;
    /**
     * Cache header data are four little endian bytes describing the length of the data
        */
    private static final int HEADER_SIZE = 4;

    // One cache "quad"
    private static final int QUAD_MASK = -4;

    /**
     * The accessible cache. This array is larger than the cache by one maximum sized object
     * plus some slack, so that persisting an entry or reading an object slightly longer than
     * the cache length works OK.
     */
    private byte[] dataStore;
    /**
     * The length of the memory cache, in bytes.
     */
    private int memoryCacheLength;
    /**
     * Mask for a memory index
     */
    private int memoryIndexMask;
    /**
     * Mask for a cache handle
     */
    private int handleMask;
    /**
     * The size of the maximum object in the cache
     */
    private int maxObjectSize;

    /**
     * Cache head location, relative to 0
     */
    private int headIndex; //current data head, relative to zero

    /**
     * Last cache head location, relative to 0
     */
    private int lastHeadIndex; //last data head, relative to zero

    /**
     * Cache tail handle
     */
    private int tailHandle; //current data tail

    /**
     * Cache head handle
     */
    private int headHandle; //current data head

    /**
     * map of current stored objects
     */
    private int[] map; //data orientation map

    /**
     * Separate cache for expanded bitmaps
     */
    private SoftReference<Bitmap>[] expandedBitmaps = new SoftReference[16];

    /**
     * Store which block in the expanded array the handle is in
     */
    private int[] expandedMap;

    /**
     * Store which cache handle the expanded block is for
     */
    private int[] inverseExpandedMap = new int[16];


    private static final int EXPANDED_BITMAP_MASK = 0x0F;
    private static final int EMPTY_EXPANDED_SLOT = -1;

    /**
     * The slot in the table that the oldest stored bitmap is in
     */
    private int oldestExpandedIndex=0;


    /**
     * Disk cache (if it has been enabled)
     */
    private DiskCache diskCache;

    /**
     * Objects size that is at least this long will be cached to disk
     */

    private int minDiskObjectLength = 0;

    /**
     * Our virtual driver object. We need to notify it of when we've read objects so it can
     * grant us permission to read more.
     */
    private ThinwireVirtualDriver driver;

    /**
     * A cache stream for reading from the cache.
     */
    private CacheStream cacheStream = new CacheStream();

    // Stats for profiling
    private int hits = 0, misses = 0;

    // Scratch point for reading object sizes
    private Point2 ptScratch = new Point2();

    /**
     * Turn on profiling of cache efficiency
     */
    private static final boolean PROFILE_CACHE = false;



    /**
     * Log some information about a cached item
     *
     * @param length the length of the item
     * @param newHead  current head
     * @param data the item being cached
     * @param newIndex the index of the item
     */
    private void TraceTwObject(int length, int newHead, byte[] data, int newIndex)
    {
        readUIntXY(data, newIndex + 2, ptScratch);
        LogHelper.debug(8L, new StringBuilder(128)
            .append("TW Object: Length: ")
            .append(length)
            .append(", Cache handle: ")
            .append(newHead)
            .append(".  Cache data index: ")
            .append(newIndex)
            .append(".  Codec: ")
            .append(BitmapDecoder.codecAsString((byte)(data[newIndex+1] >> 4 & 7)))
            .append(".  Color format: ")
            .append(TwConstants.ColorFormats.colorFormatAsString((byte)(data[newIndex + 1] & 0x0f)))
            .append(".  Size: ")
            .append(ptScratch.getX() + 1).append("x")
            .append(ptScratch.getY() + 1).toString()
        );
    }

    /**
     * Store an expanded bitmap in the expanded bitmap cache
     * @param handle the cache handle
     * @param image the image
     */
    private final void cacheBitmap(int handle, Bitmap image)
    {
        if (expandedMap[handle] == EMPTY_EXPANDED_SLOT)
        {
            // See if we have to expunge an old image.
            SoftReference<Bitmap> oldestSlot = expandedBitmaps[oldestExpandedIndex];
            if (oldestSlot != null)
            {
                Bitmap oldestImage = oldestSlot.get(); // See if it is still in use

                // Clear out the old mappings
                int oldestSlotHandle = inverseExpandedMap[oldestExpandedIndex];
                expandedMap[oldestSlotHandle] = EMPTY_EXPANDED_SLOT;
                if (oldestImage != null) oldestImage.release();
            }

            // Cache the image
            expandedBitmaps[oldestExpandedIndex] = new SoftReference<Bitmap>(image);

            // Update the tables
            expandedMap[handle] = oldestExpandedIndex;

            inverseExpandedMap[oldestExpandedIndex] = handle;
            oldestExpandedIndex++;
            oldestExpandedIndex &= EXPANDED_BITMAP_MASK;        // Wrap around pointer
        }
    }

    /**
     * Remove expanded bitmap from cache if it's there
     * @param handle identifying the expanded bitmap
     */
    private final void evictExpandedBitmap(int handle)
    {
        int slot = expandedMap[handle];
        if (slot != EMPTY_EXPANDED_SLOT)    // Is it in here?
        {
            SoftReference<Bitmap> oldestSlot= expandedBitmaps[slot];
            if (oldestSlot != null)
            {
                // Unmap its handle
                Bitmap oldestImage = oldestSlot.get();
                inverseExpandedMap[slot] = EMPTY_EXPANDED_SLOT;
                expandedMap[handle] = EMPTY_EXPANDED_SLOT;
                // And the image
                if (oldestImage != null) oldestImage.release();
                expandedBitmaps[slot] = null;
            }
        }
    }

    /**
     * Retrieve an expanded bitmap from the cache
     * @param handle of the required bitmap
     * @return reference to the expanded bitmap
     */
    private final Bitmap getBitmapFromCache(int handle)
    {
        int slot = expandedMap[handle];
        if (slot != EMPTY_EXPANDED_SLOT)
        {
            Bitmap b =  expandedBitmaps[slot].get();
            if (b == null) // Image has been reaped
            {
                // and mark its slot as empty
                expandedBitmaps[slot] = null;
                expandedMap[handle] = EMPTY_EXPANDED_SLOT;
            }
            return b;
        }
        return null;        // Wasn't there
    }


    /**
     * Read data length from the cache
     * @param index at which to read
     * @return length of the cache block
     */
    private int getObjectSize(int index)
    {
        return LittleEndianUtils.readInt32At(dataStore, index);
    }

    /**
     * Initialize the expanded image cache
     * @param expectedMapSize how big it's going to be
     */
    private void initExpandedCache(int expectedMapSize)
    {
        // Initialize the expanded image cache
        expandedMap = new int[expectedMapSize]; // size of expanded image map
        int i;
        for(i=0;i<expandedMap.length;i++)
        {
            expandedMap[i]= EMPTY_EXPANDED_SLOT;
        }

        for (i=0;i<inverseExpandedMap.length;i++)
        {
            inverseExpandedMap[i] = EMPTY_EXPANDED_SLOT;
            SoftReference<Bitmap> expImage = expandedBitmaps[i];
            if (expImage != null)
            {
                Bitmap image = expImage.get();
                if (image != null)
                {
                    image.release();
                }
                expandedBitmaps[i] = null;
            }
        }
    }


    /**
     * Find the header of the associated cached object.
     *
     * @param handle The cache handle
     * @return The offset of the object head in the cache
     */
    private int locateHeader(int handle)
    {
        int dataIndex = map[handle & handleMask]; //strip stoopit bits
        return (dataIndex & memoryIndexMask); //strip stoopit bits and evaluate binary offset
    }

    /**
     * Setup a new cache entry.
     * @param payloadLength The length of the new entry.
     * @return The location in the memory store where the new entry should be written.
     */
    private int newCacheEntry(int payloadLength) {
        // Get an aligned cache index
        int nextIndex = (headIndex + 3) & QUAD_MASK; //cleanup to quad

        int handle = headHandle++ & handleMask;
        map[handle] = nextIndex;

        // Release if necessary the expanded image if one exists for this slot
        evictExpandedBitmap(handle);
        lastHeadIndex = headIndex;
        headIndex = nextIndex + HEADER_SIZE + payloadLength;

        return LittleEndianUtils.writeInt32At(dataStore, (nextIndex & memoryIndexMask), payloadLength);
    }

    /**
     * Handle completion of the writing of an object into the cache by copying it to the disk cache
     * and sending any disk cache notifications back to the server
     * @param objLen the object length to determine if it gets included in the disk cache
     */
    private void objectComplete(int objLen)
    {
        // If we have a disk cache configured and if we are configured to use it and if the object
        // is at least as long as the minimum length of a disk cache entry we want to cache it

        if ((diskCache != null) && (objLen >= minDiskObjectLength))
        {
            diskCache.completeEntry();
            // Tell the VD to send off any paging messages to the host
            driver.completeObjectRead();
        }
    }

    /**
     * Save an object in the cache
     * @param toPersist Handle to the cached object to persist
     */
    private void preserve(int toPersist)
    {
        int oh = locateHeader(toPersist);   // find it's head
        int payloadLength = getObjectSize(oh);
        int nh = newCacheEntry(payloadLength);
        // Copy the old bytes to the new. If we over-write the old bytes it does not matter,
        // they were persisted.
        System.arraycopy(dataStore, oh + HEADER_SIZE, dataStore, nh, payloadLength);
    }


    /**
     * Read a UINT_XY field. Fill in the point specified.
     * @param data The data to read from.
     * @param index The place to start reading.
     * @param pt The point to fill in with the X and Y values.
     */
    private void readUIntXY(byte[] data, int index, Point2 pt)
    {
        byte headByte = data[index];

        int length = (headByte & 0xff) >> 6;
        switch (length)
        {
        case 0 :
            pt.setY((headByte & 0x38 )>> 3);
            pt.setX(headByte & 0x07);
            break;

        case 1 :
            pt.setY((headByte & 0x3f));
            pt.setX(data[index + 1] & 0xff);
            break;

        case 2 :
            pt.setY((headByte & 0x3f) << 8);
            pt.setY(pt.getY() | (data[index + 1] & 0xff));
            pt.setX((data[index + 2] & 0xff) << 8);
            pt.setX(pt.getX() | (data[index + 3] & 0xff));
            break;

        case 3 :
            pt.setY((headByte & 0x3f) << 24);
            pt.setY(pt.getY() | ((data[index + 1] & 0xff) << 16));
            pt.setY(pt.getY() | ((data[index + 2] & 0xff) << 8));
            pt.setY(pt.getY() | (data[index + 3] & 0xff));
            pt.setX((data[index + 4] & 0xff) << 24);
            pt.setX(pt.getX() | ((data[index + 5] & 0xff) << 16));
            pt.setX(pt.getX() | ((data[index + 6] & 0xff) << 8));
            pt.setX(pt.getX() | (data[index + 7] & 0xff));
            break;
        }
    }

    private void undoNewCacheEntry()
    {
        headHandle--;
        headIndex = lastHeadIndex;
    }


    // Bitmap and expanded image management

    /**
     * Store a newly formed bitmap in the cache.
     * @param handle at which to store it
     * @param image the bitmap
     */
    final void storeBitmap(final int handle, Bitmap image)
    {
        final int fixedHandle = handle & handleMask;

        cacheBitmap(fixedHandle, image);
    }

    /**
     * Open a disk cache
     * @param diskCacheDir the disk cache directory
     * @param diskCacheSize the size of the cache
     * @return true if it was a successful open
     */
    boolean openDiskCache(String diskCacheDir, int diskCacheSize)
    {
        if (diskCacheSize < (maxObjectSize * 100))
        {
            return false;
        }

        DiskCache cache = new DiskCache (diskCacheDir, diskCacheSize);
        if (cache.open())
        {
            diskCache = cache;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Retrieve a bitmap from the cache.
     * @param handle the bitmap to retrieve
     * @return if the bitmap is present, the decompressed image
     */
    final Bitmap getBitmap(int handle)
    {
        int fixedHandle = handle & handleMask;

        // Read from the cache - this is a decompressed image
        Bitmap image = getBitmapFromCache(fixedHandle);

        return image;
    }


    /**
     * Configure the memory cache.
     * @param memoryCacheSize log2 of the memory cache size.
     * @param nPointerBits number of handle bits. This is the maximum size of the number of items
     * in the cache
     * @param newMaxObjectSize largest object the
     * memory cache is required to handle.
     * @param minDiskObjectLength  minimum size of an object to disk cache
     * @param driver the thinwire driver
     *
     */
    final void configure(int memoryCacheSize,
                         int nPointerBits,
                         int newMaxObjectSize,
                         int minDiskObjectLength,
                         ThinwireVirtualDriver driver)
    {
        maxObjectSize = newMaxObjectSize;
        this.minDiskObjectLength = minDiskObjectLength;
        this.driver = driver;
        memoryCacheLength = 1 << memoryCacheSize;
        memoryIndexMask =  memoryCacheLength - 1;

        int nTemp = 1 << nPointerBits;
        handleMask =  nTemp - 1;
        // Allocate enough room for the memory cache and room for an object after the cache.
        // This is so that we can persist an object AFTER the end of the cache without having
        // to check for cyclic wrap. We don't do this for the map because there is no way to
        // garbage an object over the end of the data map.
        dataStore = new byte[memoryCacheLength + maxObjectSize + 100];

        map = new int[nTemp];
        headIndex = 0;
        tailHandle = 0;
        headHandle = 0;

        // If we have a disk cache configured, set the size - add 12 bytes to the max object size
        // as the disk cache entries have 96 bits worth of header

        if (diskCache != null)
        {
            diskCache.setMaxEntrySize(maxObjectSize + 12);
        }
        // Init the expanded image cache
        initExpandedCache(nTemp);
    }

    @SneakyThrows
    boolean readDiskObject(TwTwoReadStream istream,
        WinstationDriver wsDriver, ThinwireVirtualDriver vdDriver)
    {
        if (diskCache == null)
        {
            /* Should never happen - the host shouldn't send us disk cache commands if we
               didn't report that we wanted one in the capabilities.
            */
            return true;
        }

        // If we have a disk cache configured and if we want to read it the we will read in all
        // of the paged data. Indicate so the host sends back at least one disk entries message
        // even if the disk cache is currently empty.

        // Load a disk object. Read the handle, data and the length.
        int size = istream.readVarUInt();
        int handle1 = istream.readInt4();
        int handle2 = istream.readInt4();

        if (size > maxObjectSize)
        {
            throw new ProtocolException("Disk object size far too large for me to cope with!");
        }

        // Allocate space from the cache
        int index = newCacheEntry(size);

        // Now read from the disk into the cache
        boolean result = diskCache.readEntry(handle1, handle2, dataStore, index, size, wsDriver);
        if (result == true)
        {
            // Close the disk cache entry, this closes the disk cache if this is the last entry
            // to be read

            diskCache.completeEntry();
        }
        else
        {
            // Didn't read in the data from the disk cache, undo the allocation
            undoNewCacheEntry();
            // Divert the read to be from the input stream rather than the disk cache
            // Must diver the stream read before dispatching the packet to the host,
            // we know we will be only after the commit works OK
            vdDriver.divert(diskCache.getDivertTarget(),
                size,
                handle1,
                handle2);
        }
        return result;
    }

    public int extendObject(TwTwoReadStream istream, boolean finish)
        throws IOException
    {
        // Find out how much data we were caching. Read the length. This length is in addition
        // to the length of data that has already been written into the cache.
        int extraLength = istream.readVarUInt();
        // Read back to see which was our previous command
        int handle = headHandle - 1;
        // Find out where we are in the cache
        int oh = locateHeader(handle);
        // Sanity check how much data will be writing and the length of the previous data written
        int selectedIndex = headIndex & memoryIndexMask;
        int currentObjectLength = LittleEndianUtils.readInt32At(dataStore, oh) ;

        int newObjectLength = currentObjectLength + extraLength;

        if (newObjectLength > maxObjectSize) // If object is too big
        {                                    // Log the split off
            // problem. Consume the rest of the object.
            istream.skipBytes(extraLength);
            throw new ProtocolException(
                "Object extra size far too large for me to cope with!");
        }

        // Now claim the extra cache space.  We will be still be within the storeage claimed by
        // extending the cache by MAX_OBJECT

        headIndex += extraLength;// Claim the extra space

        // If we appear to have written off the end of the cache, at least we will have done
        // so into the second cycle of the cache that we will not be able to write to soon.
        if (selectedIndex < oh) selectedIndex += memoryCacheLength;

        // Write the new object length back to the cache
        LittleEndianUtils.writeInt32At(dataStore, oh, newObjectLength);

        // Now read in the extension to the current object in the cache
        istream.readBytes(dataStore, (selectedIndex), extraLength);

        if (finish)                 // If the object is now complete
        {
            objectComplete(newObjectLength); // Do perfunctory bits.

            // Log the event
            if (LogHelper.shouldLog(3, 8L))
                TraceTwObject(newObjectLength, headHandle - 1, dataStore, oh + HEADER_SIZE);
        }
        return handle;
    }



    /**
     * Return a cache stream to read the cached object associated with a given
     * cache handle. You are only allowed one cache stream open at a time. This assumes
     * that the caller will only be using a cache stream when processing either a
     * paint image order or a draw path order.
     *
     * @param handle The handle.
     * @return A cache stream.
     */
    TwTwoReadStream openObjectStream(int handle)
    {
        int co = locateHeader(handle);
        int size = getObjectSize(co);

        cacheStream.reset(dataStore, co + HEADER_SIZE, size);
        return cacheStream;
    }


    /**
     * We use this to remove paged entries that the host has told us to purge.
     * @param istream stream of tw commands that this is parsing
     */
    @SneakyThrows
    void removeDiskEntries(TwTwoReadStream istream)
    {
        if (diskCache == null)
        {
            // Should never happen as we should never be told to remove entries if we never
            // enabled the capability
            return;
        }

        int count = istream.readUInt1();            // Size - max 255
        int handle1;
        int cacheControlBits;

        while (count > 0)
        {
            handle1 = istream.readInt4();       // Read the handle
            cacheControlBits = istream.readUInt1();   // Read the cache control bits
            diskCache.removeEntry(handle1, cacheControlBits);
            count--;
        }
    }

    /**
     * We also use this to write paged out entries out to disk.
     * @param istream stream of tw commands that this is using
     */
    @SneakyThrows
    void writeDiskEntries(TwTwoReadStream istream)
    {
        if (diskCache == null)
        {
            /* Should never happen - the host shouldn't send us disk cache commands if we
               didn't report that we wanted one in the capabilities.
            */
            return;
        }

        int count = istream.readUInt1();        // Size - max 255
        int cacheEntry;
        int handle1;
        int handle2;

        while (count > 0)
        {
            cacheEntry = istream.readUInt2();       // Read the handle to write out
            handle1 = istream.readInt4();           // Read the handle
            handle2 = istream.readInt4();           // Read the handle

            int co = locateHeader(cacheEntry);
            int size = getObjectSize(co);
            diskCache.writeEntry(handle1, handle2, dataStore, co + HEADER_SIZE, size);
            count--;
        }
    }


    public int newObject(TwTwoReadStream istream, boolean finish)
        throws IOException
    {
        int size = istream.readVarUInt();

        if (size > maxObjectSize)
        {
            // If object is too big. Log the split off problem.
            // Consume the rest of the object.
            istream.skipBytes(size);
            throw new ProtocolException("Object size far too large for me to cope with!");
        }

        int contentStart = newCacheEntry(size);



        istream.readBytes(dataStore, contentStart, size);
        if (finish)
        {
            objectComplete(size);

            if (LogHelper.shouldLog(3, 8L))
                TraceTwObject(size, headHandle - 1, dataStore, contentStart);
        }
        return headHandle - 1;
    }

    public void purge(TwTwoReadStream istream)
        throws IOException
    {
        int handleMap = 0;
        int mapCount = 0;
        int purge = istream.readVarUInt();


        while (purge > 0)
        {
            if (mapCount == 0)
            {
                mapCount = 8;
                handleMap = istream.readUInt1();
            }

            if ((handleMap & 1)!= 0)
            {
                preserve(tailHandle);
            }
            else
            {
                // Make sure the old handle does not refer to this new bitmap
                evictExpandedBitmap(tailHandle & handleMask);
            }

            mapCount--;
            handleMap = (handleMap >>>1);
            tailHandle++;
            purge--;
        }
    }
}
