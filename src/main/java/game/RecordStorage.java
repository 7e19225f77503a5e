/*
 * Wraps one named RMS record store so that each public call becomes an operation code handled by
 * perform. The constructor opens the store at once. After a close, perform reopens it on the next
 * call, so the object can still be used after closeStore.
 */
package game;

public class RecordStorage 
{
	private String storeName;
	private javax.microedition.rms.RecordStore store;
	private int recordCount;
	/**
	 * These are compile-time constants, so perform can use them as case labels.
	 */
	private final byte count = 0;
	private final byte add = 1;
	private final byte del = 2;
	private final byte get = 3;
	private final byte set = 4;
	private final byte close = 6;
	private final byte deleteStore = 7;
	private final byte open = 99;

	public RecordStorage(final String id)
	{
		storeName = id;
		perform(0, null, 0, 0, open);
	}

	public int getNumRecords()
	{
		// Refreshes recordCount from the store on every call.
		perform(0, null, 0, 0, count);
		return recordCount;
	}

	public void addRecord(byte[] val, int off, int len)
	{
		perform(0, val, off, len, add);
	}
	public void setRecord(int rid, byte[] val, int off, int len)
	{
		perform(rid, val, off, len, set);
	}

	/**
	 * RMS record ids start at 1; a missing id or any other error yields null.
	 */
	public byte[] getRecord(int rid)
	{
		return perform(rid, null, 0, 0, get);
	}

		public void closeStore()
	{
		perform(0, null, 0, 0, close);
	}

	/**
	 * Opens the store on first use. close releases it, and deleteStore also deletes it. Errors are
	 * printed and return null.
	 */
	private byte[] perform(int rid, byte[] data, int off, int len, int mode)
	{
		byte[] record = null;
		
		try
		{
			// This is handled before the lazy open below, so closing never opens the store just to
			// shut it.
			if ( (mode == deleteStore) || (mode == close))
			{
				if (store != null)
				{
					store.closeRecordStore();
					store = null; 
				}
				if (mode == deleteStore)
					javax.microedition.rms.RecordStore.deleteRecordStore(storeName);
				return null;
			}
			
			if (store == null)
			{
				store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
			}
			
			switch (mode)
			{
			case count:
				recordCount = store.getNumRecords();
				break;
			case add:
				store.addRecord(data, off, len);
				break;
			case del:
				store.deleteRecord(rid);
				break;
			case get:
				record = store.getRecord(rid);
				break;
			case set:
				store.setRecord(rid, data, off, len);
				break;
			default: break;
			}
		} catch (final Exception e) {e.printStackTrace();}
		// Only the get path sets record, so every other operation returns null.
		return record;
	}
}
