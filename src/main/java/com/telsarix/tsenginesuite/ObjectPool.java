package com.telsarix.tsenginesuite;

import java.util.Date;

/** An object pool which manages one kind of object */
public class ObjectPool
{
	/**
	 * One pool slot. freeHint is the slot's current position in usemap, kept as the inverse of
	 * that permutation.
	 */
	private class ObjectShell
	{
		public ObjectShell(int freeHint)
		{
			this.freeHint = freeHint;
			this.object = null;
			this.timestamp = 0;
		}

		int freeHint;
		Instance object;
		long timestamp;
	}

	protected Instance instance;
	protected ObjectShell [] pool;
	/**
	 * usemap positions [0, index) hold slots in use, [index, lastIndex) idle slots with a live
	 * object, and [lastIndex, maxCount) empty slots.
	 */
	protected int [] usemap;
	protected int maxCount;
	protected int index;
	protected int lastIndex;
	protected long timeToLive;

	/**
	 * ObjectPool constructor
	 * @param instance store the class to be constructed
	 * @param maxCount max object count allocated in pool
	 * @param timeToLive idle time in seconds before a pooled object is finalized
	 */
	public ObjectPool(Instance instance, int maxCount, int timeToLive)
	{
		this.instance = instance;
		this.maxCount = maxCount;

		pool = new ObjectShell[maxCount];
		usemap = new int[maxCount];
		index = 0;
		lastIndex = 0;

		// Seconds to milliseconds, e.g. 30 becomes 30000.
		this.timeToLive = timeToLive * 1000;

		/* Initialize usemap */
		for(int i = 0; i < maxCount; i++)
		{
			pool[i] = new ObjectShell(i);
			usemap[i] = i;
		}
	}

	/**
	 * Acquire a object from pool and construct a object if there is none.
	 * @return acquired object
	 */
	public synchronized Instance acquireObject()
	{
		cleanIdle();

		/* Return a new object when reach to max count */
		if(index >= maxCount)
		{
			Instance ret = instance.newInstance();
			ret.setInstanceNumber(-1);
			return ret;
		}

		// No idle object, so build one in the first empty slot. index equals the old lastIndex
		// here, so the number given is that slot.
		if(index >= lastIndex)
		{
			Instance ret = instance.newInstance();
			pool[usemap[lastIndex++]].object = ret;
			ret.setInstanceNumber(usemap[index]);
		}

		return pool[usemap[index++]].object;
	}

	/**
	 * Release the object from pool, if this object are not belongs to this pool, finalize it.
	 * @param object used object
	 */
	public synchronized void releaseObject(Instance object)
	{
		cleanIdle();

		//TODO check release object
		int i = object.getInstanceNumber();
		/* If this object are not belongs to this pool, finalize it directly */
		if(i < 0)
		{
			object.finalizeInstance();
			return;
		}

		if(index <= 0)
			throw new IllegalStateException();

		// Swap slot i into position index and move the slot found there to i's old position,
		// keeping freeHint in step. E.g. usemap [0,1,2] with index 2: releasing 0 gives [1,0,2]
		// and index 1.
		int t1 = usemap[--index];
		int t2 = pool[i].freeHint;

		usemap[index] = i;
		usemap[t2] = t1;

		pool[i].freeHint = pool[t1].freeHint;
		pool[t1].freeHint = t2;

		/* Update TTL */
		pool[i].timestamp = new Date().getTime();
	}

	public synchronized void cleanIdle()
	{
		long diff;
		long now = new Date().getTime();

		// Scans from the longest-idle entry down toward index and stops at the first fresh one. A
		// timestamp in the future counts as expired.
		int i = lastIndex - 1;
		for(; i >= index; --i){
			diff = now - pool[usemap[i]].timestamp;
			if (diff >= 0 && diff < timeToLive)
				break;
			pool[usemap[i]].object.finalizeInstance();
			pool[usemap[i]].object = null;
		}
		lastIndex = i + 1;
	}
}
