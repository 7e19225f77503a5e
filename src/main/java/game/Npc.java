/*
 * Adds spawn, repeat, twenty integer slot, kind and variant fields to Animation.
 */
package game;

public class Npc extends Animation
{
	public int scriptRepeats = 0;
	public int spawnIndex = -1;
	public int[] slots = new int[20];
	public int[] extraInts = new int[3];
	public int kind = 0;
	public int variant = 0;

}
