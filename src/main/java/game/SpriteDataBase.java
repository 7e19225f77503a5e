package game;

public class SpriteDataBase extends SpriteDrawer
{
	/**
	 * Fifty-eight slots per table, each starting as an empty array.
	 */
	public short spriteFrames[][][] = new short[58][0][];
	public short[][][][] spriteParts = new short[58][0][][];
	public short[][][] tileFrames = new short[58][0][];
	public short[][][] tileParts = new short[58][0][];
	public short[][][][] tileDetails = new short[58][0][][];
}
