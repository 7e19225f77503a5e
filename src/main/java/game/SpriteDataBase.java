/*
 * Extends SpriteDrawer with five per-animation tables of 58 slots each, every slot starting as an
 * empty inner array.
 */
package game;

public class SpriteDataBase extends SpriteDrawer
{
	public short animModules[][][] = new short[58][0][];
	public short[][][][] animFrameData = new short[58][0][][];
	public short[][][] bodyRects = new short[58][0][];
	public short[][][] hitRects = new short[58][0][];
	public short[][][][] animData = new short[58][0][][];
}
