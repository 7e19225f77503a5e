package game;

public class RecordStorage 
{
	private String rms;
	private javax.microedition.rms.RecordStore cR;
	private int n;
	private final byte add = 0;
	private final byte ad = 1;
	private final byte del = 2;
	private final byte get = 3;
	private final byte set = 4;
	private final byte close = 6;
	private final byte resetrs = 7;
	private final byte deleterms = 99;

	public RecordStorage(final String id)
	{
		rms = id;
		// Mode 99 matches no case, so this only opens the store named id, creating it if absent.
		ru(add, null, 0, 0, deleterms);
	}

	public int getn()
	{
		// Refreshes n from the store on every call.
		ru(add, null, 0, 0, add);
		return n;
	}

	public void addRecord(byte[] val, int off, int len)
	{
		ru(add, val, off, len, ad);
	}
	public void setRecord(int rid, byte[] val, int off, int len)
	{
		ru(rid, val, off, len, set);
	}

	public byte[] getRecord(int rid)
	{
		return ru(rid, null, 0, 0, get);
	}

		public void closeStore()
	{
		ru(add, null, 0, 0, close);
	}

	/**
	 * Opens the store on first use. close releases it, and resetrs also deletes it. Errors are
	 * printed and return null.
	 */
	private byte[] ru(int rid, byte[] inpData, int off, int len, int mode)
	{
		byte[] outrecord = null;
		
		try
		{
			if ( (mode == resetrs) || (mode == close))
			{
				if (cR != null)
				{
					cR.closeRecordStore();
					cR = null; 
				}
				if (mode == resetrs)
					javax.microedition.rms.RecordStore.deleteRecordStore(rms);
				return null;
			}
			
			if (cR == null)
			{
				cR = javax.microedition.rms.RecordStore.openRecordStore(rms, true);
			}
			
			switch (mode)
			{
			case add:
				n = cR.getNumRecords();
				break;
			case ad:
				cR.addRecord(inpData, off, len);
				break;
			case del:
				cR.deleteRecord(rid);
				break;
			case get:
				outrecord = cR.getRecord(rid);
				break;
			case set:
				cR.setRecord(rid, inpData, off, len);
				break;
			default: break;
			}
		} catch (final Exception e) {e.printStackTrace();}
		return outrecord;
	}
}
