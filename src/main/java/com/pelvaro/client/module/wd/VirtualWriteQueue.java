package com.pelvaro.client.module.wd;

/**
 * Internal queue used by the winstation driver to queue virtual write requests.
 */
public class VirtualWriteQueue
{

    /**
     * Increment step for the queue internal table.
     */
    private static final int INCREMENT_CAPACITY = 5;

    /**
     * Initial queue capacity.
     */
    private static final int INITIAL_CAPACITY = 5;
    
    /**
     * Queue items.
     */
    private VirtualQueueItem[] items = new VirtualQueueItem[INITIAL_CAPACITY];

    /**
     * Number of items in the queue.
     */
    private volatile int count = 0;

    /**
     * Index in the queue for the head item.
     * The head item is the item returned by getHeadItem().
     */
    private volatile int head = 0;

    /**
     * Index in the queue one past the last valid item.
     */
    private volatile int tail = 0;
    
    /**
     * Grow an array by a given size.
     * @param array array of items to grow
     * @param size number of elements to grow by
     * @return array grown by the required size
     */
    private VirtualQueueItem[] grow(VirtualQueueItem[] array, int size)
    {
        int newSize = array.length + size;
        VirtualQueueItem[] newArray = new VirtualQueueItem[newSize];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }
    
    /**
     * Adds an ack item to the queue.
     * @param channel MS channel to ack for
     * @param bytesProcessed number of bytes processed
     */
    public synchronized void addAck(int channel, int bytesProcessed)
    {
        VirtualAckItem item = new VirtualAckItem(channel, bytesProcessed);

        // One item more
        ++this.count;

        // Grow queue if we stretch beyond the current maximum.
        if ((this.head + this.count) > this.items.length)
        {
            this.items = this.grow(this.items, VirtualWriteQueue.INCREMENT_CAPACITY);
        }

        this.items[this.tail++] = item;
    }

    /**
     *Add a high priority item to the queue. 
     * Enqueue a high priority item in front of any normal priority items
     * (otherwise at the end of the priority items).
     * @param item item to enqueue
     */
     public synchronized void addHighPriorityItem(VirtualQueueItem item)
     {
     
         if (!item.highPriority)
         {
			item.highPriority = true;
         }

         int highPriorityEnd = head + count;
         int i = head;
         // Looks for the first normal-priority item, so a new high-priority item goes after
         // earlier high-priority ones and keeps their order.
         while ((i < highPriorityEnd) && items[i].highPriority)
         {
             i++;
         }

         count++;

         if ((head + count) > items.length)
         {
             items = grow(items, INCREMENT_CAPACITY);
         }
         
         // Move any items to the right by one position
         System.arraycopy(items, i, items, i + 1, (count - (i - head)) - 1);
         items[i] = item;

         tail++;
     }

    /**
     * Adds a write item to the queue.
     * @param channel MS channel to write to.
     * @param data array of bytes to write
     * @param offset offset of the data to write
     * @param length number of bytes to write
     */
    public synchronized void addWrite(int channel, byte[] data, int offset, int length)
    {
        VirtualWriteItem writeItem = new VirtualWriteItem(channel, data, offset, length);

        // One item more
        ++this.count;

        // Grow queue if we stretch beyond the current maximum.
        if ((this.head + this.count) > this.items.length)
        {
            this.items = this.grow(this.items, VirtualWriteQueue.INCREMENT_CAPACITY);
        }

        this.items[this.tail++] = writeItem;
    }

    /**
     * Compacts the internal table to gain "head" room.
     * It would move items "up" in the table so that items can still be added at the tail end.
     */
    public synchronized void compact()
    {
        if (head == 0)
        {
            return;
        }
        
        if (count > 0)
        {
            // Create a new array holding the remaining items plus some spare room, and then copy them.
            VirtualQueueItem[] newArray = new VirtualQueueItem[this.count + VirtualWriteQueue.INCREMENT_CAPACITY];
            System.arraycopy(this.items, this.head, newArray, 0, this.count);
            items = newArray;
        }
        
        // When count is 0 the old array is kept and only the indices reset.
        head = 0;
        tail = count;
    }

    /**
     * Gets the number of items in the queue.
     * @return number of items in the queue.
     */
    public synchronized int getCount()
    {
        return this.count;
    }

    /**
     * Gets the head item.
     * @return the first element in the queue, or null if the queue is empty.
     */
    public VirtualQueueItem getHeadItem()
    {
        synchronized (this)
        {
            if (count > 0)
            {
                // A peek only; the caller must call incrementPosition to remove the item.
                return items[head];
            }
        }
        return null;
	}
	
	/**
	 * Increments the head item position
	 */
	public synchronized void incrementPosition()
	{
		if (count < 0)
		{
			throw new IllegalStateException("Count shouldn't be negative");
		}

		if (count == 0)
		{
			return;
		}
		// head is never moved past tail, which keeps tail - head equal to count as isEmpty checks.
		if (head < tail)
		{
			++head;
		}
		--count;
	}

    /**
     * Returns a flag indicating if the queue is empty.
     * @return true if the queue is empty, false otherwise.
     */
    public synchronized boolean isEmpty()
    {
        // Checks the invariant tail - head == count that the add, remove and compact methods all
        // keep.
        if (this.tail - this.head != this.count)
        {
            throw new IllegalStateException("Head/Tail and Count status mismatch:" +
                    "\nhead=" + this.head + ", tail=" + this.tail + ", count=" + this.count);
        }
        return (this.count == 0);
    }   
}
