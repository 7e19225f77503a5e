/*
 * Holds the mutable state of one unit, read and changed directly through public fields.
 * MoveCalculator uses x and y, spriteType, facing[0] and frame to pick sprite rectangles, unitType
 * to offset collision codes, and rotation as tryStep's fallback direction. nextId is static and
 * shared by all units.
 */
package game;

public class Unit implements GameConstants {
	public static short nextId=0;
	public int hitPoints=0;
	public int unitType=0;
	public int animationSet=0;
	public int spriteType=0;
	public int[] pathX=new int[]{0,0};
	public int[] pathY=new int[]{4,4};
	public int targetIndex=-1;

	public int frame=0;
	public int frameRepeat=0;
	public int loops=0;
	/**
	 * tick[0] counts up to tick[1]; each full cycle adds one frameRepeat.
	 */
	public int[] tick=new int[2];
	public short animState=0;
	public boolean active=false;

	public byte[] facing=new byte[2];

	public int state=0;
	public byte direction=0;
	public int[] velocity=new int[]{0,0};
	public boolean visible=false;

	public int[] position=new int[2];
	public int x;
	public int y;

	public int goalX;
	public int goalY;

	public int ox;
	public int oy;
	public int layer;
	public int depth;

	public byte team=1;
	public short rotation=0;
	public short scale=0;
    
}
