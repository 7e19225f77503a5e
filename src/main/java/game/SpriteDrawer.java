/*
 * Static helpers for drawing sprites and loading binary resources. Game transform indices 0..7 map
 * to MIDP Sprite transforms and matching 2x3 matrices. The readers share one layout: before each
 * array level comes a big-endian short count, then the elements follow. The file also holds
 * byte/number conversions and small math, search and random helpers. Readers print and swallow
 * exceptions, so callers get null or a partly filled result instead of an exception.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteDrawer implements GameConstants
{
	/**
	 * One generator feeds both randomRemainderSigned and randomBelow, so calls to either advance
	 * the same sequence.
	 */
	private static Random random = new Random();
	
	/**
	 * Indices 0..3 rotate by 0, 90, 180 and 270 degrees, and 4..7 mirror first and then rotate; FT
	 * and transformMatrices use the same order.
	 */
	public static final int[] spriteTransforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
    /**
     * Each row is the matching transformMatrices matrix flattened row by row, with six entries made only of 0, 1
     * and -1.
     */
    public static int[][] FT =
    {
        new int[] { 1, 0, 0, 0, 1, 0 }, new int[] { 0, -1, 0, 1, 0, 0 }, new int[] { -1, 0, 0, 0, -1, 0 }, new int[] { 0, 1, 0, -1, 0, 0 }, new int[] { -1, 0, 0, 0, 1, 0 }, new int[] { 0, -1, 0, -1, 0, 0 },
        new int[] { 1, 0, 0, 0, -1, 0 }, new int[] { 0, 1, 0, 1, 0, 0 }
    };

	  /**
	   * Each entry maps x' = m[0][0]*x + m[0][1]*y and y' = m[1][0]*x + m[1][1]*y, and its third
	   * column is zero. Under index 1, (1, 0) becomes (0, 1).
	   */
	  public static int[][][] transformMatrices = 
		{
	        new int[][]
	        {
	            new int[] { 1, 0, 0 }, new int[] { 0, 1, 0 }
	        }, new int[][]
	        {
	            new int[] { 0, -1, 0 }, new int[] { 1, 0, 0 }
	        }, new int[][]
	        {
	            new int[] { -1, 0, 0 }, new int[] { 0, -1, 0 }
	        }, new int[][]
	        {
	            new int[] { 0, 1, 0 }, new int[] { -1, 0, 0 }
	        }, new int[][]
	        {
	            new int[] { -1, 0, 0 }, new int[] { 0, 1, 0 }
	        }, new int[][]
	        {
	            new int[] { 0, -1, 0 }, new int[] { -1, 0, 0 }
	        }, new int[][]
	        {
	            new int[] { 1, 0, 0 }, new int[] { 0, -1, 0 }
	        }, new int[][]
	        {
	            new int[] { 0, 1, 0 }, new int[] { 1, 0, 0 }
	        }
		};

	public static int indexLoadAnimation = -1;
	public static int somethingWrongHappen =0;

	public static int numAnimation =0;

	/**
	 * Corners come as x,y pairs: (x, y), (right, y), (right, bottom), (x, bottom), with bottom at
	 * y - h + 1. For 10, 20, 4, 3 the result is 10,20, 13,20, 13,18, 10,18.
	 */
	public static int[] boxCorners(int x, int y, int w, int h)
	{
		final int box[] = new int[8];

		box[0] = x;			box[1] = y;
		box[2] = x + w - 1;	box[3] = y;
		box[4] = x + w - 1;	box[5] = y - h + 1;
		box[6] = x;			box[7] = y - h + 1;

		return box;
	}

   /**
    * The result takes the sign of nextInt, so it lies in -(bound-1)..bound-1. A bound of
    * 0 throws ArithmeticException.
    */
   public static int randomRemainderSigned(int bound) {
	   return random.nextInt() % bound;
   }
	

	/**
	 * Keeps a two-slot history in which the old a[1] is lost: with {3, 7} and val 9 the array
	 * becomes {9, 3}.
	 */
	public static void pushByte( byte a[], int val)
	{ 
		a[1] = a[0];
		a[0]=(byte)val;
	}
	
	/**
	 * Same shift as pushByte, for int arrays.
	 */
	public static void pushInt( int a[], int val)
	{
		a[1] = a[0];
		a[0]=val;
	}
	
	// integer square root, computed bit by bit
	public static int isqrt(long n){
		// Starting at 4^10 caps the result at 2047, so it equals floor(sqrt(n)) only for n below
		// 4,194,304; a negative n gives 0.
		int c = 1<<20;
		long x = n;
		int s = 0;
		// For n 10, c at 4 takes x to 6 and s to 4, then c at 1 takes x to 1 and s to 3, so the
		// method returns 3.
		while (c != 0) {
			int t = s + c;
			s >>= 1;
			if (t <= x) {
				x -= t;
				s += c;
			}
			c >>= 2;
		}

		return s;
	}
	
	public static int square(int values){
		// Wraps around for magnitudes above 46340.
		return values*values;
	}
	

	
	/**
	 * This and the next two scans return the first matching index, or -1 when nothing matches,
	 * including for an empty array.
	 */
	public static int indexOfByte(byte value, byte values[]){
		for (int i = 0; i < values.length; i++)
			if( value == values[i])
				return i;
		return -1;
	}
	
	public static int indexOfInt(int value, int values[]){
		for (int i = 0; i < values.length; i++)
			if( value == values[i])
				return i;
		return -1;
	}
	
	/**
	 * Each short widens to int before the compare, so a value outside the short range never
	 * matches.
	 */
	public static int indexOfShort(int value, short values[]){
		int i = 0;
		for (i = 0; i < values.length; i++)
			if( values[i] == value)
				return i;
		return -1;
	}
	
	/**
	 * On failure, the stack trace and the name are printed and null is returned.
	 */
	public static Image loadImage( String filename)
	{
		try
		{
			return Image.createImage(filename);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			System.out.println(filename);
		}

		return null;
	}
	
	// the transform argument does not change the decoded image
	public static Image decodeImage(byte[] buf,int transform){
		Image img = null;
		try
		{
			// A null buffer or undecodable data prints a trace and returns null.
			img = Image.createImage(buf,0,buf.length);
			switch( transform ){
			case 0 :
				return img;
			default:
				return img;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Per string, a signed byte gives its length in chars, and two bytes follow for each char. A
	 * negative count returns null; a read error returns the array filled so far.
	 */
	public static String[] readStringTable(InputStream in)
	{
		String t[] = null;
		StringBuffer buff = new StringBuffer();

		DataInputStream dis = new DataInputStream(in);
		char tmp[] = new char[1];
		int byteValue = 0;

		try
		{
			t = new String[dis.readShort()];
			byte charCount;
			for (int i = 0; i < t.length; i++)
			{
				charCount = dis.readByte();
				buff.delete(0, buff.length());
				for (byte ii = 0; ii < charCount; ii++)
				{
					// tmp[0] is built with +=, so it restarts at zero for each char; bytes 0x01
					// then 0x02 give char 0x0102.
					tmp[0] = 0;
					byteValue = (0xFF & dis.readByte());
					tmp[0] += byteValue << 8;
					byteValue = (0xFF & dis.readByte());
					tmp[0] += byteValue;
					buff.append(tmp[0]);
				}
				
				t[i] = new String(buff);
			}
			// The caller's stream is closed only when every string was read.
			in.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return t;
	}
	
	/**
	 * Same string layout as readStringTable, with a short count of rows and a short count before
	 * each row.
	 */
	public static String[][] readStringTable2D(InputStream in)
	{
		String t[][] = null;
		StringBuffer buff = new StringBuffer();

		DataInputStream dis = new DataInputStream(in);
		char tmp[] = new char[1];
		int byteValue = 0;

		try
		{
			t = new String[dis.readShort()][];
			byte charCount;
			for (int i = 0; i < t.length; i++)
			{
				t[i] = new String[dis.readShort()];
				for (int j = 0; j < t[i].length; j++)
				{
					charCount = dis.readByte();
					buff.delete(0, buff.length());
					
					for (byte ii = 0; ii < charCount; ii++)
					{
						tmp[0] = 0;
						byteValue = (0xFF & dis.readByte());
						tmp[0] += byteValue << 8;
						byteValue = (0xFF & dis.readByte());
						tmp[0] += byteValue;
						buff.append(tmp[0]);
					}
					
					t[i][j] = new String(buff);
				}
			}
			in.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * Writes the low numbytes bytes, most significant first: 0x010203 with numbytes 2 gives {0x02,
	 * 0x03}.
	 */
	public static byte[] longToBytes(long value, int numbytes)
	{
		byte[] bytes = null;

		bytes = new byte[numbytes];
		
		for (int i = numbytes - 1, j = 0; i >= 0; i--, j++)
			bytes[i] = (byte) ((value >> (8 * j)) & 0xFF);

		return bytes;

	}

	/**
	 * Lengths 1, 2 and 4 are sign-extended, length 8 fills the long and any other length gives 0;
	 * {0xFF, 0xFE} gives -2, and a null array gives -2147483647.
	 */
	public static long bytesToLong(byte bytes[])
	{
		long v = 0;

		if (bytes == null) return Integer.MAX_VALUE * -1;
		
		int len = bytes.length;

		for (int i = len - 1, j = 0; i >= 0; i--, j++)
			switch (len)
			{
			case 1:
				v += (byte) ((bytes[j] & 0xFF) << (8 * i));
				break;
			case 2:
				v += (short) ((bytes[j] & 0xFF) << (8 * i));
				break;
			case 4:
				v += ((bytes[j] & 0xFF) << (8 * i));
				break;
			case 8:
				v += ((long) (bytes[j] & 0xFF) << (8 * i));
				break;
			}
		return v;
	}

	/**
	 * Same length rules as bytesToLong, but bytes[0] is the least significant byte: {0x34, 0x12}
	 * gives 0x1234.
	 */
	protected static long bytesToInt(byte bytes[])
	{
		long v = 0;
		int len = bytes.length;

		for (int i = 0; i < len; i++)
			switch (len)
			{
			case 1:
				v += (byte) ((bytes[i] & 0xFF) << (8 * i));
				break;
			case 2:
				v += (short) ((bytes[i] & 0xFF) << (8 * i));
				break;
			case 4:
				v += ((bytes[i] & 0xFF) << (8 * i));
				break;
			case 8:
				v += ((long) (bytes[i] & 0xFF) << (8 * i));
				break;
			}
		return v;
	}

	 /**
	  * The layout is a block count, then per block a row count, then per row a length and its
	  * bytes. A count of zero or less leaves the result null.
	  */
	 public static byte[][][] readByteTable3D(InputStream in)
	  {
	    byte[][][] t = null;
	    int count = 0;
	    
	    try
	    {
	      DataInputStream dis = new DataInputStream(in);
	      count = dis.readShort();
	      if (count > 0)
	        t = new byte[count][][];
	      for (int i = 0; i < t.length; i++)
	      {
	        t[i] = new byte[dis.readShort()][]; 
	        for (int ii = 0; ii < t[i].length; ii++)
	        {
	          t[i][ii] = new byte[count = dis.readShort()];
	          for (int iii = 0; iii < count; iii++)
	            t[i][ii][iii] = dis.readByte();
	        }
	      }
	      in.close();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }

	    return t;
	  }

	  /**
	   * Same layout with short elements; a zero count gives an empty array, and in is left open
	   * for the caller.
	   */
	  public static short[][][] readShortTable3D(InputStream in)
	  {
	    short[][][] t = null;
	    int count = 0;
	    
	    try
	    {
	      DataInputStream dis = new DataInputStream(in);
	      count = dis.readShort();
	      if (count >= 0)
	        t = new short[count][][];

	      for (int i = 0; i < t.length; i++)
	      {
	        t[i] = new short[dis.readShort()][]; 
	        for (int ii = 0; ii < t[i].length; ii++)
	        {
	          t[i][ii] = new short[count = dis.readShort()];
	          for (int iii = 0; iii < count; iii++)
	            t[i][ii][iii] = dis.readShort();
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    
	    return t;
	  }

	  /**
	   * Same layout with int elements; in is closed on success, and on failure the last count read
	   * is printed.
	   */
	  public static int[][][] readIntTable3D(InputStream in)
	  {
	    int[][][] t = null;
	    short count = 0;
	    
	    try
	    {
	      DataInputStream dis = new DataInputStream(in);
	      count = dis.readShort();
	      if (count >= 0)
	        t = new int[count][][];

	      for (int i = 0; i < t.length; i++)
	      {
	        count = dis.readShort();
	        t[i] = new int[count][];
	        for (int ii = 0; ii < t[i].length; ii++)
	        {
	          count = dis.readShort();
	          t[i][ii] = new int[count];
	          for (int iii = 0; iii < count; iii++)
	            t[i][ii][iii] = dis.readInt();
	        }
	      }
	      in.close();
	    }
	    catch (Exception e)
	    {
	    	System.out.println("t = " + count);
	    	System.out.println("->" + in.toString());
	      e.printStackTrace();
	    }

	    return t;
	  }

	/**
	 * The resource is found through String's class, so a name without a leading slash resolves
	 * against that class's package; a missing resource returns null.
	 */
	public static byte[] readResourceBytes(final String name)
	{
		byte[] b = null;

		try
		{
			InputStream is = "".getClass().getResourceAsStream(name);
			DataInputStream dis = new DataInputStream(is);

			b = new byte[dis.readShort()];

			for (int r = 0; r < b.length; r++)
			{
				b[r] = dis.readByte();
			}

			is.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * A null stream or a count of zero or less returns null.
	 */
	public static int[] readIntArray(InputStream in)
	{
		int[] t = null;

		if (in == null)
		{
			return t;
		}

		DataInputStream dis = new DataInputStream(in);
		try
		{
			short count = dis.readShort();
			if (count > 0)
				t = new int[count];
			for (int i = 0; i < t.length; i++)
				t[i] = dis.readInt();
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return t;
	}

	public static InputStream getResourceStream(String name)
	{
		return "".getClass().getResourceAsStream(name);
	}

	/**
	 * Each row is a short length followed by that many shorts; in is not closed here.
	 */
	public static short[][] readShortTable2D(InputStream in)
	{
		short[][] t = null;

		try
		{
			DataInputStream dis = new DataInputStream(in);
			short count = dis.readShort();
			if (count >= 0)
				t = new short[count][];
			for (int i = 0; i < t.length; i++)
			{
				t[i] = new short[dis.readShort()];
				for (int ii = 0; ii < t[i].length; ii++)
					t[i][ii] = dis.readShort();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return t;
	}

	/**
	 * Same layout as readShortTable2D with int elements, but this method closes in on success.
	 */
	public static int[][] readIntTable2D(InputStream in)
	{
		int[][] t = null;

		try
		{
			DataInputStream dis = new DataInputStream(in);
			short count = dis.readShort();
			if (count >= 0)
				t = new int[count][];
			for (int i = 0; i < t.length; i++)
			{
				t[i] = new int[dis.readShort()];
				for (int ii = 0; ii < t[i].length; ii++)
					t[i][ii] = dis.readInt();
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return t;
	}

	/**
	 * transform is a game index 0..7 looked up in spriteTransforms. A null image draws nothing.
	 */
	public static void drawRegion(final Image src, final int xSrc, final int ySrc, final int wSrc, final int hSrc, final int x_dest,
			final int y_dest, final int anchor, final int transform, final Graphics g)
	{
		if (src == null) return;
		// A transform outside 0..7 throws ArrayIndexOutOfBoundsException.
		g.drawRegion(src, xSrc, ySrc, wSrc, hSrc, spriteTransforms[transform], x_dest, y_dest, anchor);
	}

	/**
	 * The clip stays on this rectangle after the call, so later drawing on g is confined to it
	 * until the clip is reset.
	 */
	public static void fillClipRect(int positionX, int positionY, int width, int height, int color, Graphics g)
	{
		g.setClip(positionX, positionY, width, height);
		g.setColor(color);
		g.fillRect(positionX, positionY, width, height);
		return;
	}

	
	/**
	 * Clearing the sign bit keeps the result within 0..bound-1. A bound of 0 is treated as 1
	 * and always yields 0.
	 */
	public static int randomBelow(int bound)
	  {
	    if (bound == 0) {
	      return (random.nextInt() & 0x7FFFFFFF) % (bound + 1);
	    }
	    return (random.nextInt() & 0x7FFFFFFF) % bound;
	  }

	  public static int sign(int value)
	  {
	    if (value > 0) {
	      return 1;
	    }
	    if (value < 0) {
	      return -1;
	    }
	    return 0;
	  }
	  

}
